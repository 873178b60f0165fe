/*
 * Lets the user change stored "geotab" preferences in three ways: by typing a key and value in a
 * dialog, by fetching key=value lines from a web file, or by reading a local geotabDefault.txt.
 * create() builds the dialog and keeps the key field, the value field and the dialog itself in
 * static fields that the button listeners read when clicked. The web path (getParameterFromWeb)
 * and the manual path both end in set(), which checks the value's typed prefix and then writes or
 * deletes the preference. readLocal() feeds the same set() from a file and can also dump every
 * preference to geotabRegistry.txt. encryptValue() and decodeValue() are a time-keyed
 * encode/decode pair for short strings, checked by a character sum.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

public class ResetValue {
    /**
     * The inputs and the dialog are static so the anonymous listeners can reach them. They are
     * assigned only after create() has shown the dialog, so no listener may run before that.
     */
    static private EditText etkey;
    static private EditText etval;
    static private AlertDialog aDialog;
    /**
     * Builds and shows the dialog. Web loads a parameter file, Modify writes the typed key and
     * value through set(), and Cancel closes. After a successful Web or Modify, the INSTALL_REBOOT
     * message is shown.
     */
    public static void create(Activity act) {
        final Activity activity = act;
        View w = LayoutInflater.from(activity).inflate(R.layout.resetvalue, (ViewGroup) activity.findViewById(R.id.resetvalue_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(w);
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getString(R.string.RESVAL_WEB), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String file;
                // An empty key fetches geotabWeb.txt. Any other key has its first character
                // dropped, so the key "5site" fetches "site.txt".
                String key = etkey.getText().toString();
                if (key.isEmpty()) {
                    file = "geotabWeb.txt";
                } else {
                    file = key.substring(1) + ".txt";
                }
                if (getParameterFromWeb(aDialog.getContext(),file)) {
                    dialog.dismiss();
                    Util.showMessage(activity, activity.getResources().getString(R.string.RESVAL_TITLE), activity.getResources().getString(R.string.INSTALL_REBOOT), 2);
                }
            }
        });

        builder.setNegativeButton(activity.getResources().getString(R.string.RESVAL_MODIFY), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // Modify is enabled only for keys the watcher does not give to Web, such as "x" or
               // a lone digit "5". The value must follow set()'s letter-colon format.
               if (ResetValue.set(aDialog.getContext(), etkey.getText().toString(), etval.getText().toString())) {
                   dialog.dismiss();
                   Util.showMessage(activity, activity.getResources().getString(R.string.RESVAL_TITLE), activity.getResources().getString(R.string.INSTALL_REBOOT), 2);
               }
            }
        });

        builder.setNeutralButton(activity.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The watcher and the button states are set after the dialog is shown, so that its buttons
        // and views exist. Modify starts disabled because an empty key is a Web case.
        aDialog = Util.builderShow(builder);
        aDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        etkey = aDialog.findViewById(R.id.etKey);
        etval = aDialog.findViewById(R.id.etValue);
        etkey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                aDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                // The watcher defaults to Modify and then switches to Web for an empty key, or for
                // a digit followed by more text. So "" and "7abc" enable Web, while "7" and "abc"
                // enable Modify. The placeholder 'a' is a non-digit, so empty text is decided only
                // by the length test.
                int l = s.length();
                char c = 'a';
                if (l > 0) {
                    c = s.charAt(0);
                }
                if (l == 0 || ((c >= '0' && c <= '9') && l > 1)) {
                    aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    aDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
    /**
     * Downloads Info.resetValuePath + file and applies each non-comment line through set(). It
     * returns only the result of the last set() call, so a file with no usable lines, or whose
     * last value is badly formatted, gives false. Any exception is shown to the user and also
     * gives false.
     */
    private static boolean getParameterFromWeb(Context context,String file) {
        // Permits everything in the thread's StrictMode policy, so the blocking network read below
        // may run on the calling thread; from the dialog, that is the UI thread.
        StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(tp);
        BufferedReader reader = null;
        boolean result = false;
        try {
            URL url = new URL(Info.resetValuePath + file);
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#") || line.isEmpty()) continue;
                // A line without '=' throws in words[1] and ends the whole read through the catch.
                // Only the first '=' separates key and value.
                String[] words = line.split("=", 2);
                result = ResetValue.set(context, words[0], words[1]);
            }
            reader.close();
        } catch (Exception e) {
            Util.showMessage(e.toString());
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
        return result;
    }
    /**
     * Reverses encryptValue. Characters 0-8 hold the two-digit seconds followed by the time offset
     * by Licence.valCode[seconds]. Characters 9-17 hold the two-digit minutes followed by
     * checksum*10 offset by Licence.valCode[minutes]. The rest is hex pairs. Input shorter than 18
     * characters, with non-digits in the header, or with an odd-length tail throws.
     */
    public static String decodeValue(String code) {
        StringBuilder ord  = new StringBuilder("");
        String sh = code.substring(0,9);
        String sm = code.substring(9,18);
        String sl = code.substring(18);
        int    hd = Integer.parseInt(sh.substring(2));
        int    md = Integer.parseInt(sm.substring(2));
        int    kd = Integer.parseInt(sh.substring(0,2));
        int    vd = Integer.parseInt(sm.substring(0,2));
        int    m = Integer.parseInt(String.valueOf(hd - Licence.valCode[kd]));
        // Splits the decoded HHMMSS number. For example, 143025 gives h=14, then
        // m=(143025-140000)/100=30, then s=143025-140000-3000=25.
        int    h = m / 10000;
        m = (m - h*10000) /100;
        int s = Integer.parseInt(String.valueOf(hd - Licence.valCode[kd])) - (h*10000) - (m*100);
        // kd is reused here and now holds the checksum, which is the encoded number divided by 10.
        kd = Integer.parseInt(String.valueOf(md - Licence.valCode[vd])) / 10;
        int n = 0;
        int total = 0;
        int km = 0;
        // Uses the same shift schedule as encryptValue. Positions 0, 3, 6… use a seconds-based
        // shift; positions 1, 4, 7… use a minutes-based shift; both step by 7 and subtract 59 when
        // they pass 59, so 55 becomes 62, then 3. Positions 2, 5, 8… use an hour-based shift that
        // steps by 5 and subtracts 23 when it passes 23.
        int km1 = 7;
        int km2 = 59;
        int sm1 = s;
        int mm1 = m;
        int hm1 = h;
        for (int i = 0; i < sl.length(); i += 2) {
            String ss = sl.substring(i, i + 2);
            int j = n % 3;
            if (j == 0) {
                km = Integer.parseInt(ss, 16) - sm1;
                sm1 += km1;
                if (sm1 > km2) sm1 -= km2;
            } else if (j == 1) {
                km = Integer.parseInt(ss, 16) - mm1;
                mm1 += km1;
                if (mm1 > km2) mm1 -= km2;
            } else if (j == 2) {
                km = Integer.parseInt(ss, 16) - hm1;
                hm1 += 5;
                if (hm1 > 23) hm1 -= 23;
            }
            ord.append((char) km);
            total += km;
            n++;
        }
        // the character sum must match the encoded checksum
        if (total == kd) {
            return ord.toString();
        }
        return "";
    }
    /**
     * Encodes value keyed by the current clock time. With 14:30:25 and "AB", the checksum is
     * 65+66=131. sh1 is "25" followed by 143025+valCode[25], and sm1 is "30" followed by
     * 1310+valCode[30]. 'A'+25=90 gives "5a" and 'B'+30=96 gives "60". decodeValue expects each of
     * the two numbers to fill exactly seven digits.
     */
    public static String encryptValue(String value) {
        String sh = Util.getDate("HH:mm:ss");
        int h = Integer.parseInt(sh.substring(0, 2));
        int m = Integer.parseInt(sh.substring(3, 5));
        int s = Integer.parseInt(sh.substring(6, 8));
        int len = value.length();
        int kd = 0;
        int km1 = 7;
        int km2 = 59;
        for (int i = 0; i < len; i++) {
            kd += value.charAt(i);
        }
        // seconds + encoded time, then minutes + encoded checksum, then the shifted characters in hex
        String sh1 = String.format("%02d",s) + String.valueOf(h * 10000 + m * 100 + s + Licence.valCode[s]);
        String sm1 = String.format("%02d",m) + String.valueOf(kd * 10 + Licence.valCode[m]);
        String sl = "";
        String ss = "";
        int sm = s;
        int mm = m;
        int hm = h;
        for (int i = 0; i < len; i++) {
            int j = i % 3;
            if (j == 0) {
                ss = String.format("%02x", value.charAt(i) + sm);
                sm += km1;
                if (sm > km2) {
                    sm -= km2;
                }
            } else if (j == 1) {
                ss = String.format("%02x", value.charAt(i) + mm);
                mm += km1;
                if (mm > km2) {
                    mm -= km2;
                }
            } else if (j == 2) {
                ss = String.format("%02x", value.charAt(i) + hm);
                hm += 5;
                if (hm > 23) {
                    hm -= 23;
                }
            }
            sl += ss;
        }
        return sh1 + sm1 + sl;
    }
    /**
     * Checks the value's type prefix and writes the key into the "geotab" preferences. "A:text"
     * stores a string. "B:true" stores a boolean, and any other text gives false. "I:42" stores an
     * int and "F:1.5" a float. "K:..." stores the whole value including its prefix. "D" or "D:..."
     * deletes the key.
     */
    static boolean set(Context context,String key, String val) {
        // Only the format is rejected with false and a message. A well-formed value with another
        // letter, such as "X:1", returns true without storing anything. A bad number throws
        // NumberFormatException to the caller.
        if (val.isEmpty() || (val.charAt(0) != 'D' && val.length() == 1) || (val.length() > 1 && val.charAt(1) != ':')) {
            Util.showMessage(context.getResources().getString(R.string.RESVAL_WRONG_FORMAT));
            return false;
        }
        if (val.charAt(0) == 'A')
            Pref.setString(context, "geotab", key, val.substring(2).trim());
        else if (val.charAt(0) == 'B')
            Pref.setBoolean(context, "geotab", key, val.substring(2).trim().equalsIgnoreCase("true"));
        else if (val.charAt(0) == 'I')
            Pref.setInt(context, "geotab", key, Integer.parseInt(val.substring(2).trim()));
        else if (val.charAt(0) == 'F')
            Pref.setFloat(context, "geotab", key, Float.parseFloat(val.substring(2).trim()));
        else if (val.charAt(0) == 'K')
            Pref.setString(context, "geotab", key, val);
        else if (val.charAt(0) == 'D')
            Pref.deleteKey(context, "geotab", key);
        return true;
    }
    /**
     * Applies geotabDefault.txt from the GeotecDir folder, read as ISO-8859-1. Comment lines and
     * blank lines are skipped. A GETALLPREF line, in any case, writes every "geotab" preference as
     * key=value to geotabRegistry.txt. Key=value lines go through set(). The file is deleted only
     * after it has been read to the end without an IOException, so a failed read leaves it for the
     * next call.
     */
    static void readLocal(Context context) {
        String directory = Pref.getString(context, "geotab", "GeotecDir", "") ;
        Pref.getAll(context, "geotab");
        File file = new File(directory + "/geotabDefault.txt");
        if (!file.exists()) return;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "ISO8859_1");

            BufferedReader br = new BufferedReader(isr);
            String strLine = "";
            while ((strLine = br.readLine()) != null) {
                strLine = strLine.trim();
                if (strLine.startsWith("#") || strLine.isEmpty()) continue;
                if (strLine.toUpperCase().equals("GETALLPREF")) {
                    Map<String,?> map = Pref.getAll(context, "geotab");
                    if (map.size() > 0) {
                        File registry = new File(directory + "/geotabRegistry.txt");
                        FileOutputStream fos = new FileOutputStream(registry);
                        try {
                            for (Map.Entry<String, ?> entry : map.entrySet())
                                fos.write((entry.getKey() + "=" + entry.getValue().toString() + "\n").getBytes());
                        } finally {
                            fos.close();
                        }
                    }
                    continue;
                }
                // Unlike the web path, lines without '=' are skipped here. A bad number is logged
                // and reading continues with the next line.
                if (strLine.contains("=")) {
                    String[] words = strLine.split("=", 2);
                    try {
                        set(context,words[0],words[1]);
                    } catch (NumberFormatException e) {
                        Log.e("StyleFile class", "Bad value: " + strLine);
                    }
                }
            }
            br.close();
            file.delete();
        } catch (FileNotFoundException e1) {
            Log.e("StyleFile class", "File not found: " + e1.toString());
        } catch (IOException e2) {
            Log.e("StyleFile class", "Error reading file: " + e2.toString());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

/*
 * Static helpers shared by the app's screens: toast and dialog messages, a date-picker dialog that
 * writes a yyyy-MM-dd date into an EditText, lenient string-to-number conversions, number and date
 * pattern translation, placeholder substitution in text, whitespace-separated rectangle and point
 * parsing, zipping a file or folder, and restarting the activity. Most entry points fall back to
 * the context and activity held by Info. The message and calendar dialogs are shown through
 * builderShow, which resizes their buttons. The two static fields are shared state for
 * showCalendar only: one blocks a second calendar while the first is open, the other carries the
 * picked date from the picker listener to the OK button.
 */
package com.teldaro.geotab;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Util {
    /**
     * Set just before the calendar dialog is shown and cleared by its dismiss listener, so
     * repeated taps on a date field open at most one calendar at a time.
     */
    private static boolean alreadyOpenedCal = false;
    /**
     * Date picked in the calendar, kept as yyyy-MM-dd; seeded from the current argument, rewritten
     * on every picker change and copied into the EditText when OK is pressed.
     */
    private static String Datefinal = "";

    /**
     * Displays a new showDebug message
     *
     * @param context
     * @message message to display
     */
    public static void showDebug(Context context, final String message) {

        // Only shown while Info.debug is set; otherwise the call does nothing.
        if (Info.debug) {

            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Displays a new messages dialog
     *
     * @param context
     * @title message main title
     * @message message body
     * @action 1 to quit the application, 2 to restart it
     */
    @SuppressLint("PrivateApi")
    public static void showMessage(final Context context,
            final String title,
            final String message,
            final int action) {
        // The dialog is not cancelable, so the OK button is the only way to close it and run the
        // chosen action.
        final AlertDialog.Builder msg = new AlertDialog.Builder(context);
        msg.setTitle(title);
        msg.setMessage(message);
        msg.setCancelable(false);

        msg.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void
                    onClick(final DialogInterface dialog, final int id) {

                // Action 1 finishes the activity and removes its task, action 2 restarts the app
                // with a 2 ms delay, and any other value, such as the 0 passed by the shorter
                // overloads, just closes the dialog.
                if (action == 1) {

                    Info.getActivity().finishAndRemoveTask();

                } else if (action == 2) {

                    Util.restart(2);

                }

            }

        });

        builderShow(msg);

    }

    /**
     * This and the shorter overloads below pass action 0, so OK only closes the dialog; those
     * without a context use Info.getContext(), and showError sets the title to Error.
     */
    public static void showMessage(final Context context,
            final String title,
            final String message) { showMessage(context, title, message, 0); }

    public static void showMessage(final String title, final String message) { showMessage(Info.getContext(), title, message); }

    public static void showMessage(final String message) { showMessage(Info.getContext(), "", message); }

    public static void showError(final String message) { showMessage(Info.getContext(), "Error", message); }

    @SuppressLint("DefaultLocale")
    /**
     * Displays a new calendar dialog
     *
     * @param context
     * @param et Exit EditText
     * @param btn Exit button to activate when exiting the calendar (OK)
     * @param setDate picks a valid date
     * @param hms not used
     * @param minDate Minimum valid date in ISO format (may be null)
     * @param maxDate Maximum valid date in ISO format (may be null)
     * @param current Current date in ISO format
     */
    public static void showCalendar(final Context context,
            final EditText et,
            final Button btn,
            final boolean setDate,
            boolean hms,
            final String minDate,
            final String maxDate,
            final String current) {
        // A second call while a calendar is open returns at once without touching the EditText or
        // the button.
        if (alreadyOpenedCal) {
            return;
        }
        Date d = null;
        String dateTime = et.getText().toString();

        // An empty field falls back to the current time.
        if (dateTime.isEmpty()) {
            d = Calendar.getInstance().getTime();
        } else {
            dateTime = dateTime.replace("T", " ");

            if (dateTime.length() == 10) {
                dateTime = dateTime.concat(" 00:00");
            }

            // DateFormat.parse(String) may stop before the end of the text, so only the leading
            // yyyy-MM-dd is read and the time part added above or after the T does not matter.
            SimpleDateFormat parseFormat = new SimpleDateFormat(
                    "yyyy-MM-dd",
                    Locale.US);
            try {

                d = parseFormat.parse(dateTime);

            } catch (final ParseException e) {

                // Text that does not start with a date shows an error dialog but the calendar
                // still opens, with d left null.
                Util.showMessage(
                        context.getResources().getString(
                                R.string.INVALID_DATE) + dateTime,
                        e.toString());
                et.setFocusable(true);
            }
        }
        final SimpleDateFormat yi = new SimpleDateFormat("yyyy",
                Locale.US);
        final SimpleDateFormat mi = new SimpleDateFormat("MM",
                Locale.US);
        final SimpleDateFormat di = new SimpleDateFormat("dd",
                Locale.US);

        final Calendar date = Calendar.getInstance();

        if (d != null) {
            date.setTime(d);
        }

        final NumberFormat fmt = new DecimalFormat("00");

        // current must be eight digits in yyyyMMdd form with no separators: characters 0-3 are the
        // year, 4-5 the month 1-12 and the rest the day; a shorter or non-numeric string throws
        // here. Datefinal gets the same date with dashes and two-digit fields, so month 3 and day
        // 7 become 03 and 07.
        final int currentYear = Integer.parseInt(
                current.substring(0, 4));
        final int currentMonthOfYear = Integer.parseInt(
                current.substring(4, 6));
        final int currentDayOfMonth = Integer.parseInt(
                current.substring(6));

        Datefinal = currentYear + "-" + fmt.format(
                currentMonthOfYear) + "-" + fmt.format(
                        currentDayOfMonth);

        LayoutInflater l = (LayoutInflater) context.getSystemService(
                Service.LAYOUT_INFLATER_SERVICE);
        // Portrait and landscape use different layouts; both must hold llDateTime with the
        // DatePicker as its first child.
        final LinearLayout v = (LinearLayout) l.inflate(
                (Info.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT
                        ? R.layout.licencecalport
                        : R.layout.licencecalland),
                null,
                false);

        LinearLayout ll = (LinearLayout) v.findViewById(R.id.llDateTime);
        final DatePicker datePicker = (DatePicker) ll.getChildAt(0);
        // 1 is Calendar.SUNDAY, so weeks start on Sunday.
        datePicker.setFirstDayOfWeek(1);

        // minDate and maxDate use the same compact yyyyMMdd form as current, not a dashed string;
        // null or empty leaves that bound open. Calendar.getInstance() keeps the current time of
        // day on the bound, and the month is moved to the 0-based range Calendar expects.
        if (minDate != null && minDate.length() != 0) {

            int cYear = Integer.parseInt(
                    minDate.substring(0, 4));
            int cMonthOfYear = Integer.parseInt(
                    minDate.substring(4, 6));
            int cDayOfMonth = Integer.parseInt(
                    minDate.substring(6));
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, cYear);
            cal.set(Calendar.MONTH, cMonthOfYear - 1); // 0-11 so 1 less
            cal.set(Calendar.DAY_OF_MONTH, cDayOfMonth);
            datePicker.setMinDate(cal.getTimeInMillis());

        }

        // Decoded like the minimum bound; the picker then refuses any later day.
        if (maxDate != null && maxDate.length() != 0) {

            int cYear = Integer.parseInt(
                    maxDate.substring(0, 4));
            int cMonthOfYear = Integer.parseInt(
                    maxDate.substring(4, 6));
            int cDayOfMonth = Integer.parseInt(
                    maxDate.substring(6));
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, cYear);
            cal.set(Calendar.MONTH, cMonthOfYear - 1); // 0-11 so 1 less
            cal.set(Calendar.DAY_OF_MONTH, cDayOfMonth);
            datePicker.setMaxDate(cal.getTimeInMillis());

        }

        // With setDate the picker starts on current, not on the date read from the EditText;
        // picker months are 0-based, hence the minus one here and the plus one in the listener.
        // Without it the picker is hidden and OK writes current unchanged.
        if (setDate) {

            datePicker.init(currentYear,
                    currentMonthOfYear - 1,
                    currentDayOfMonth,
                    new OnDateChangedListener() {

                        public void onDateChanged(
                                final DatePicker view,
                                final int year,
                                final int monthOfYear,
                                final int dayOfMonth) {

                            Datefinal = year + "-" + fmt.format(
                                    monthOfYear + 1) + "-" + fmt.format(
                                            dayOfMonth);

                        }

                    });

        } else {

            datePicker.setVisibility(View.GONE);

        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(
                context);

        builder.setView(v);

        builder.setCancelable(false);
        // Raised before the dialog appears; the dismiss listener lowers it again whichever button
        // closes the dialog.
        alreadyOpenedCal = true;
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                alreadyOpenedCal = false;
            }

        });

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog,
                            final int id) {
                        // OK writes the last picked date and enables btn, which the Erase button
                        // disables again after clearing the field.
                        et.setText(Datefinal);
                        et.requestFocus();
                        btn.setEnabled(true);

                    }

                });

        builder.setNegativeButton(context.getResources().getString(
                R.string.CANCEL),
                new DialogInterface.OnClickListener() {

                    // Cancel leaves both the field and the button as they were.
                    public void
                            onClick(final DialogInterface dialog,
                                    final int id) {
                        // CANCEL
                    }

                });

        builder.setNeutralButton(context.getResources().getString(
                R.string.ERASE),
                new DialogInterface.OnClickListener() {

                    public void
                            onClick(final DialogInterface dialog,
                                    final int id) {
                        et.setText("");
                        et.requestFocus();
                        btn.setEnabled(false);
                    }

                });

        builderShow(builder);

    }

    /*
     * Show a builder with builtin set text size
     */
    @SuppressWarnings("deprecation")
    public static AlertDialog
            builderShow(final AlertDialog.Builder builder) {
        // The buttons are looked up only after show(), once the dialog's views exist.
        final AlertDialog msg = builder.show();

        // modify button size here

        final Button[] buttons = {
                msg.getButton(AlertDialog.BUTTON_POSITIVE),
                msg.getButton(AlertDialog.BUTTON_NEGATIVE),
                msg.getButton(AlertDialog.BUTTON_NEUTRAL)
        };

        for (final Button button : buttons) {

            // Each of the positive, negative and neutral buttons gets the text size from the
            // tvbtn_size_float integer resource, read through Info.getContext().
            button.setTextSize(Info.getContext(
                    ).getResources(
                            ).getInteger(
                                    R.integer.tvbtn_size_float));

        }

        return msg;

    }

    /*
     * Check if input is a number
     */
    public static boolean isValidNumber(final String s) {
        // Empty counts as valid, so optional numeric fields pass; commas are read as decimal
        // points, so "3,5" parses as 3.5.
        if (s.isEmpty()) {
            return true;
        }

        try {
            Double.parseDouble(s.replace(",", "."));
        } catch (NumberFormatException e) {
            // s is not numeric
            Util.showMessage("Not a valid number", e.toString());
            // Besides returning false, an invalid entry pops an error dialog, so each converter
            // below also shows it when given non-numeric text.
            return false;
        }
        return true;
    }

    /*
     * Convert input to a boolean
     */
    public static boolean toBoolean(final String s) {
        // Null, empty and non-numeric input all give true; only a value equal to zero gives false,
        // so "0", "0.0" and "0,0" are false while "2" or "abc" are true.
        return s == null ? true
                : (s.isEmpty() ? true
                        : (isValidNumber(s) ? (Double.valueOf(s.replace(",", ".")) == 0 ? false : true) : true)
                        );
    }

    public static int toInteger(final String s) {
        // Null, empty or non-numeric input gives -1, which a caller can't tell from a real -1. The
        // text is read as a double and truncated toward zero, so "3,9" gives 3 and "-2.9" gives
        // -2.
        return s == null ? -1 : (s.isEmpty() ? -1 : (isValidNumber(s) ? Double.valueOf(s.replace(",", ".")).intValue() : -1));
    }

    public static long toLong(final String s) {
        // Parsed with BigDecimal, so long values beyond double precision keep all their digits;
        // longValue drops the fraction, so "12,75" gives 12. Null, empty and invalid input give -1
        // as in toInteger.
        return s == null ? -1 : (s.isEmpty() ? -1 : (isValidNumber(s) ? new BigDecimal(s.replace(",", ".")).longValue() : -1));
    }

    public static float toFloat(final String s) {
        return s == null ? -1
                : (s.isEmpty() ? -1
                        : (isValidNumber(s) ? Float.valueOf(s.replace(",", ".")) : -1)
                        );
    }

    public static double toDouble(final String s) {
        return s == null ? -1
                : (s.isEmpty() ? -1
                        : (isValidNumber(s) ? Double.valueOf(s.replace(",", ".")) : -1)
                        );
    }

    public static String getDate(final String format) {

        // The pattern is applied in the default locale to the current time; getDate() with no
        // argument uses yyyy-MM-dd HH:mm:ss.
        final Date date = Calendar.getInstance().getTime();
        final SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        return dateFormat.format(date);
    }

    public static String getDate() {
        return getDate("yyyy-MM-dd HH:mm:ss");
    }

    /* replace field names with values */
    @SuppressWarnings("static-access")
    public static String replaceKeys(final Page pg,
            final String text0,
            final Cursor cur,
            final ResultSet dbCur) {
        // Replaces three kinds of placeholder in turn: $$name with application info from
        // getConcatText, and &&table.field or @@table.field with values from
        // Field.getTableFieldValue, which also gets both cursors. A placeholder may be followed by
        // double-quoted text, such as $$DATE"yyyy-MM-dd", which is cut out of the result and
        // passed on with the name. In "Page $$PAGE of $$PAGES" the two names are replaced one
        // after the other.
        String source = text0, dest = "", field = "", value = "";
        // 0 = Any appl. info, 1 = db.table.field, 2 = table.field, 3 =
        // computation, 4 = expression
        int type = 0, start, end, end2, loffset, adjustIndex, from;
        String marker = "", endMarker = "";
        String[] markers = {
                "$$", "&&", "@@"
        };

        // loffset is the marker width: the field name starts this many characters after the
        // marker's first character.
        loffset = 2;
        // type is raised after each marker, so markers[j] is handled as type j: $$ as 0, && as 1
        // and @@ as 2.
        for (int j = 0; j < 3; j++) {
            marker = markers[j];
            from = 0;
            if (type == 4) {
                loffset = 7;
            }
            // Each pass swaps one marker for its value and resumes the scan after the inserted
            // value, so markers inside inserted values are left as they are. A field name
            // runs from two characters past the marker to the first separator in the list below; a
            // double quote is not a separator.
            while ((start = source.indexOf(marker, from)) >= 0) {
                end2 = source.indexOf('"', start);
                if (end2 < start) {
                    end2 = -1;
                }
                // check for an end marker
                if (type == 4) {
                    // expression
                    endMarker = ")";
                    end = source.indexOf(endMarker.charAt(0));
                    end2 = -1;
                } else if (type != 3) {
                    // not a computation
                    endMarker = "";
                    // scan for next separator
                    for (adjustIndex = loffset; (adjustIndex + start) < source.length(); adjustIndex++) {
                        if (" +-*/()^';<=>|!{}[]~".contains(source.substring(adjustIndex + start, adjustIndex + start + 1))) {
                            break;
                        }
                    }
                    // end is the index of the separator, or source.length() when none follows; in
                    // "Page $$PAGE of" the marker at 5 and the space at 11 give end 11 and the
                    // name PAGE.
                    end = start + adjustIndex;
                } else {
                    // for equations, terminate with a |
                    endMarker = " |";
                    end = source.indexOf(endMarker);
                }

                String quoted;
                // A double quote before the separator means quoted text follows the name. In
                // $$DATE"yyyy-MM-dd" the quote is at 6 and the separator scan stops at the dash at
                // 11, so quoted becomes yyyy-MM-dd, end moves to 18 just past the closing quote,
                // and end2 at 6 bounds the name DATE.
                if (end2 > 0 && (end2 < end || end < 0)) {
                    // get rid of text, but remember it for the "instead of"
                    int ps, ps2;

                    ps = end2 + 1;
                    ps2 = source.indexOf('"', ps);
                    // Without a closing quote the quoted text runs up to the separator.
                    if (ps2 < 0 && end > 0) {
                        ps2 = end;
                    }
                    if (ps2 > end2) {
                        quoted = source.substring(ps, ps2);
                    } else {
                        quoted = source.substring(ps);
                    }
                    if (quoted.endsWith("\"")) {
                        quoted = quoted.substring(0, quoted.length() - 1);
                    }
                    // reset markers past text string
                    if (end > 0) {
                        end = ps2 + 1;
                    } else {
                        end = ps2;
                    }
                } else {
                    // Without quoted text the name ends at the separator.
                    quoted = "";
                    end2 = end;
                }

                // if it ends in EOL, leave off X characters (if any)
                if (end < 0 || end == source.length()) {
                    endMarker = "EOL";
                    end = source.length();
                }
                // if width not present
                if (end2 < 0) {
                    end2 = end;
                }
                int length = source.length();
                // Guards the substring against a range that runs past the name's bounds.
                if ((start + loffset) >= 0 && (start + loffset) <= end2 && end2 <= length) {
                    field = source.substring(start + loffset + 0, end2);
                }

                // form text
                switch (type) {
                case 3:
                    if (field.length() > 1) {
                        value = "" + parseEquation(field);
                    }
                    break;
                case 4:
                    // expression
                    value = decodeExpression(field);
                    break;
                case 2:
                case 1: {
                    // table field
                    String tableName, fieldName;
                    // The name needs a dot after at least one character; tableName is the text
                    // before the first dot and fieldName everything after it, so a.b.c gives table
                    // a and field b.c.
                    int dot = field.indexOf('.');

                    if (dot > 0) {
                        tableName = field.substring(0, dot);
                        fieldName = field.substring(dot + 1);
                        value = Field.getTableFieldValue(type,
                                tableName,
                                fieldName,
                                quoted,
                                cur,
                                dbCur);
                    }
                    break;
                }
                case 0:
                    // static field
                    value = getConcatText(pg, field, quoted);
                    break;
                }

                // keep the text before the marker
                if (start > -1) {
                    // The result is the text before the marker, the value, and, unless the
                    // placeholder reached the end, the text from end onward, which drops the name
                    // and any quoted text.
                    dest = source.substring(0, start);
                }
                dest = dest.concat(value);
                if (!endMarker.equals("EOL")) {
                    dest = dest + source.substring(end);
                }
                source = dest;
                from = start + value.length();
            }
            type++;
        }

        return source;

    }

    public static String replaceKeys(final Page pg,
            final String text0) { return replaceKeys(pg, text0, null, null); }

    public static String getConcatText(final Page pg,
            final String field,
            final String value) {
        String field2 = field.toUpperCase();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Application info from the page wins; only when it is null or empty are the built-in
        // names below tried. They match by substring on the upper-cased name, so order matters:
        // PAGES is tested before PAGE, which it contains.
        String text = pg.getApplInfo(field, "");

        if (text == null || text.isEmpty()) {
            if (field2.contains("$$")) {
                // not needed here
                return text;
            }

            if (field2.contains("DATE") || field2.contains("TIME")) {
                try {
                    // value is the quoted text from the placeholder, read as a date pattern
                    // through decodeDateFormat; empty gives yyyy-MM-dd HH:mm:ss. A pattern
                    // SimpleDateFormat rejects falls back on date and time, date only or time
                    // only, depending on which words the name holds.
                    final SimpleDateFormat dateFormat2 = new SimpleDateFormat(decodeDateFormat(value));
                    return dateFormat2.format(new Date());
                } catch (final Exception e) {
                    if (field2.contains("DATE") && field2.contains("TIME")) {
                        return dateFormat.format(new Date());
                    } else if (field2.contains("DATE")) {
                        final SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
                        return dateFormat2.format(new Date());
                    } else if (field2.contains("TIME")) {
                        final SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm:ss");
                        return dateFormat2.format(new Date());
                    }
                    return dateFormat.format(new Date());
                }
            } else if (field2.contains("USERNAME")) {
                return "USERNAME";
            } else if (field2.contains("APPENDIX")) {
                return Info.appendix;
            } else if (field2.contains("FIGURE")) {
                return Info.figure;
            } else if (field2.contains("NIL")) {
                return Info.nil;
            } else if (field2.contains("PAGES")) {
                return pg.nbrOfPages + "";
            } else if (field2.contains("PAGE")) {
                return pg.pageNbr + "";
            } else if (field2.contains("DATA_QUERY")) {
                return "";
            } else if (field2.contains("DATA_SOURCE")) {
                return "";
            } else if (field2.contains("MDB_FILE")) {
                // The file names are not returned at once; they go on to the _PATH and _NAME
                // trimming below.
                text = Info.databaseFileName;
            } else if (field2.contains("DATABASE_FILE")) {
                text = Info.databaseFileName;
            } else if (field2.contains("DATA_FILE")) {
                text = Info.databaseFileName;
            } else if (field2.contains("STYLE_FILE")) {
                text = Info.styleFileName;
            } else if (field2.contains("MARKER_FILE")) {
                text = Info.markerFileName;
            } else if (field2.contains("PATTERN_FILE")) {
                text = Info.patternFileName;
            } else if (field2.contains("LOGO")) {
                text = Info.logoFileName;
            }

            int pos;
            // _PATH keeps what precedes the last slash and _NAME what follows from it, slash
            // included, so /a/b/c.db gives /a/b or /c.db. A slash only at index 0, or none, leaves
            // the text whole.
            if (field2.contains("_PATH")) {
                pos = text.lastIndexOf('/');
                if (pos > 0) {
                    text = text.substring(0, pos);
                }
            } else if (field2.contains("_NAME")) {
                pos = text.lastIndexOf('/');
                if (pos > 0) {
                    text = text.substring(pos);
                }
            }
        }
        return text;
    }

    public static String formatNumber(final String format,
            final double number) {
        // The format goes through decodeFormat first. With %g a whole number prints without
        // decimals, so 4.0 gives 4; otherwise a pattern holding % and f or e is applied, so 0.00
        // becomes %.2f and 3.14159 gives 3.14 in a dot-decimal default locale. Anything else falls
        // back on String.valueOf.
        String f = decodeFormat(format);

        if (f.contains("%g")) {
            if (number == (long) number) {
                return String.format("%d", (long) number).trim();
            }
        }
        if (f.contains("%") && (f.contains("f") || f.contains("e"))) {
            return String.format(f, number).trim();
        }
        return String.valueOf(number).trim();
    }

    public static String formatNumber(final String format,
            final float number) {
        // Same rules as the double version, applied to a float.
        String f = decodeFormat(format);

        if (f.contains("%g")) {
            if (number == (long) number) {
                return String.format("%d", (long) number).trim();
            }
        }
        if (f.contains("%") && (f.contains("f") || f.contains("e"))) {
            return String.format(f, number).trim();
        }
        return String.valueOf(number).trim();
    }

    public static String formatNumber(final String format, final long number) {
        // For a long, %g always prints as %d. A pattern with d gets the long and one with e gets
        // it as a double, so 0.00e0 decodes to %.2e and 1500 prints as 1.50e+03 in a dot-decimal
        // locale; a decoded %.2f holds neither letter, so the plain value is returned.
        String f = decodeFormat(format);

        if (f.contains("%g")) {
            if (number == number) {
                return String.format("%d", number).trim();
            }
        }
        if (f.contains("%") && (f.contains("d") || f.contains("e"))) {
            return String.format(f, f.contains("d") ? (Object) number : (Object) (double) number).trim();
        }
        return String.valueOf(number).trim();
    }

    public static String formatNumber(final String format, final int number) {
        // Same as the long version, with %g always printing the int as an integer.
        String f = decodeFormat(format);

        if (f.contains("%g")) {
            return String.format("%d", number).trim();
        }

        if (f.contains("%") && (f.contains("d") || f.contains("e"))) {
            return String.format(f, f.contains("d") ? (Object) number : (Object) (double) number).trim();
        }
        return String.valueOf(number).trim();
    }

    @SuppressLint("DefaultLocale")
    public static String decodeFormat(final String df) {
        // Turns a sample such as 0.00 into a printf pattern, the digits after the decimal point or
        // comma setting the precision: 0.00 gives %.2f, 0,000 gives %.3f, 0.00e0 gives %.2e from
        // the digits between the point and the e, and 000 gives %.0f. Null or empty gives an empty
        // string.
        String s = df;
        if (s == null || s.isEmpty()) {
            return "";
        }

        if (s.contains("%")) {
            // already in correct format
            return s.replace(",", ".");
        }

        final int length = s.length();

        int p = s.indexOf('e');
        if (p < 0) {
            p = s.indexOf('E');
        }

        int r = s.indexOf('.');
        if (r < 0) {
            r = s.indexOf(',');
            if (r < 0) {
                // With no separator r points at the last character, so the precision works out to
                // 0.
                r = length - 1;
            }
        }

        try {
            if (p > 0) {
                // scientific notation
                s = String.format("%%.%de", Math.max(p - r - 1, 0));
            } else {
                s = String.format("%%.%df", Math.max(length - r - 1, 0));
            }
        } catch (final Exception ex) {
            s = "";
        }

        return s.replace(",", ".");

    }

    public static String decodeDateFormat(final String df) {
        // Maps a lower-case date mask to a SimpleDateFormat pattern: a becomes y, mm month, jj
        // day, hh24 hour of day, mn or mi minutes, so jj/mm/aaaa hh24:mi gives dd/MM/yyyy HH:mm.
        // Everything is lower-cased first, so any a in the mask turns into y. Null or empty gives
        // yyyy-MM-dd HH:mm:ss.
        String s = df;

        if (s == null || s.isEmpty()) {
            return "yyyy-MM-dd HH:mm:ss";
        }

        s = s.toLowerCase();
        s = s.replaceAll("a", "y");

        // lower case can matter
        s = s.replace("mm", "MM");
        s = s.replace("jj", "dd");
        s = s.replace("hh24", "HH");
        // This runs after mm became MM, so the minutes produced here stay lower case and are not
        // read as months.
        s = s.replace("mn", "mm");
        s = s.replace("mi", "mm");

        return s;

    }

    public static double parseEquation(final String eq) {
        double result = 0;

        // The whole text must be one plain number; anything Double.valueOf rejects gives 0.
        try {
            result = Double.valueOf(eq);
        } catch (final Exception e) {
        }

        return result;
    }

    /**
     * Tokens split on whitespace are read in the order top, left, bottom, right, so "10 20 30 40"
     * gives top 10, left 20, bottom 30 and right 40. Missing tokens leave 0, extra ones are
     * ignored, and a token that isn't a float, including the single empty token of a blank string,
     * throws NumberFormatException.
     */
    public static RectF readRect(final String rect) {
        RectF r = new RectF();
        int nbr = 0;

        String[] w = rect.trim().split("\\s+");
        for (String s : w) {
            if (nbr == 0) {
                r.top = Float.valueOf(s);
            }
            if (nbr == 1) {
                r.left = Float.valueOf(s);
            }
            if (nbr == 2) {
                r.bottom = Float.valueOf(s);
            }
            if (nbr == 3) {
                r.right = Float.valueOf(s);
            }

            nbr++;
        }
        return r;
    }

    /**
     * Reads x then y the same way, so "5 7" gives x 5 and y 7.
     */
    public static PointF readPoint(final String s) {
        PointF p = new PointF();
        int nbr = 0;

        String[] w = s.trim().split("\\s+");
        for (String x : w) {
            if (nbr == 0) {
                p.x = Float.valueOf(x);
            }
            if (nbr == 1) {
                p.y = Float.valueOf(x);
            }

            nbr++;
        }
        return p;
    }

    public static String decodeExpression(final String fieldName) {
        final String s = fieldName;

        // The name comes back unchanged.
        return s;

    }

    public static String filePath(final String filePathName) {
        String filePath = filePathName;
        // Keeps everything before the last slash: a/b/c.txt gives a/b, while /c.txt or a name with
        // no slash gives an empty string.
        final int lastSlash = filePath.lastIndexOf("/");

        if (lastSlash != -1) {
            filePath = filePath.substring(0, lastSlash);
        } else {
            filePath = "";
        }
        return filePath;
    }

    public static boolean zipFileAtPath(final String sourcePath,
            final boolean toSameFolder,
            final String destPath) {
        final int BUFFER = 2048;
        final File sourceFile = new File(sourcePath);

        // A folder is zipped recursively, one entry per file; a single file becomes one entry
        // named after its last path component. Any exception shows a dialog with its message and
        // returns false.
        try {
            BufferedInputStream origin = null;
            final FileOutputStream dest = new FileOutputStream(destPath);
            final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            if (sourceFile.isDirectory()) {
                // With toSameFolder the base length is the parent's, so entries start with the
                // folder's own name: zipping /sdcard/data stores /sdcard/data/a.txt as data\a.txt,
                // otherwise as a.txt. destPath is passed so the archive being written is skipped
                // when its path string matches a file inside the folder.
                zipSubFolder(out,
                        sourceFile,
                        (toSameFolder ? sourceFile.getParent() : sourceFile.toString()).length(),
                        destPath);
            } else {
                final byte data[] = new byte[BUFFER];
                final FileInputStream fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFFER);
                final ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            // Closing the ZipOutputStream finishes the archive and closes the file stream beneath
            // it.
            out.close();
        } catch (final Exception e) {
            Util.showMessage("Problème à la compression des fichiers",
                    e.getMessage());
            return false;
        }
        return true;
    }

    private static void zipSubFolder(ZipOutputStream out,
            File folder,
            int basePathLength,
            String excludeFile) throws IOException {
        final int BUFFER = 2048;

        // Walks the folder depth first, adding each file except excludeFile as one entry named by
        // its path minus the first basePathLength characters.
        final File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength, excludeFile);
            } else {
                if (!file.toString().equals(excludeFile)) {
                    String unmodifiedFilePath = file.getPath();

                    String relativePath = unmodifiedFilePath.substring(basePathLength);

                    final byte data[] = new byte[BUFFER];
                    FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                    origin = new BufferedInputStream(fi, BUFFER);

                    // The cut usually leaves a leading slash, which is dropped so entry names stay
                    // relative.
                    if (relativePath.substring(0, 1).equals("/")) {
                        relativePath = relativePath.substring(1);
                    }

                    // fix path for Windows
                    relativePath = relativePath.replace("/", "\\");
                    ZipEntry entry = new ZipEntry(relativePath);
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }
        }
    }

    public static String getLastPathComponent(String pathStr) {
        // split drops trailing empty strings, so a/b/ gives b and "/" alone gives an empty array,
        // hence the empty result.
        String segments[] = pathStr.split("/");
        if (segments.length == 0)
            return "";
        String lastPathComponent = segments[segments.length - 1];
        return lastPathComponent;
    }

    public static void restart(final int delay) {

        // From API 28 the activity is recreated in place and delay plays no part; below that an
        // alarm starts the Geotab activity delay milliseconds from now and the current activity
        // finishes, so the app comes back as a new instance.
        if (Build.VERSION.SDK_INT >= 28) {

            Info.getActivity().recreate();

        } else {

            final Context con = Info.getContext();
            PendingIntent intent;
            intent = PendingIntent.getActivity(con,
                    0,
                    new Intent(con, Geotab.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager mgr = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE);

            // RTC fires at wall-clock time and does not wake a sleeping device.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, intent);

            Info.getActivity().finish();

        }

    }
}

/*
 * Shows a modal AlertDialog for browsing the device storage and returning either a file whose name
 * ends with the given extension or a directory, through FileDialogListener. The constructor
 * requests storage permission and fixes the starting directory and the default root.
 * chooseFileOrDir then builds and shows the dialog. List clicks and the parent button change
 * mSelectedDir and call updateDirectory, which refills the static mFileList that the adapter is
 * bound to. updateDirectory relies on mListAdapter, mInputText and aDialog, so it only works after
 * chooseFileOrDir has shown the dialog.
 */
package com.teldaro.geotab;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileDialog {

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Selection modes compared against mSelType. SEL_DIR hides files from the list. SEL_FILE adds
     * the name box and returns a file on OK. Any other mode returns the current directory on OK.
     */
    public static final int SEL_FILE = 0;
    public static final int SEL_DIR = 1;
    public static final int CREATE_DIR = 2;
    /**
     * View id set on the parent-directory button so the list click listener can find it again
     * through the dialog's findViewById.
     */
    public static final int BTN_DIR_PARENT = 10;
    private String mSdcardDirectory;
    private String mDefaultFileName = "";
    private String mSelectedFileName = "";
    private String mSelectedDir = "";
    private TextView mTitleView;
    private TextView mPathView;
    private TextView mFileView;
    private EditText mInputText;
    private FileDialogListener mFileDialogListener = null;
    private ArrayAdapter<Item> mListAdapter = null;
    /**
     * Static, so the dialog and the list are shared by every FileDialog instance. The adapter is
     * built on this same list object, so it must be refilled in place rather than replaced once
     * the adapter exists.
     */
    private static AlertDialog aDialog;
    private static List<Item> mFileList = new ArrayList<>();
    private boolean mToUpper = false;

    private Context mContext;
    private String mTitle;
    private int mSelType;
    private String mExtension;

    /**
     * Only stores settings and computes directories; nothing is shown until chooseFileOrDir is
     * called.
     */
    @SuppressWarnings("unused")
    public FileDialog(Context context, String title, File path, String extension,
                      int selType, final FileDialogListener fileDialogListener) {


        mSdcardDirectory = "";
        mDefaultFileName = "";
        mSelectedFileName = "";
        mSelectedDir = "";
        mToUpper = false;
        mContext = context;
        mTitle = title;
        mSelType = selType;
        mExtension = extension;

        int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // requestPermissions is asynchronous and does not wait for the user's answer. When
        // permission is missing, context is cast to Activity, so it must be one.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    (Activity) context,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }

        // A null or empty path starts browsing at the external storage root, for example
        // "/storage/emulated/0".
        if (path == null || path.getPath().isEmpty()) {
            mSelectedDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            mSelectedDir = path.getAbsolutePath();
        }

        mSdcardDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Geotec";

        mFileDialogListener = fileDialogListener;

        // Canonicalising resolves symlinks and "." or ".." parts. If it fails, the message is
        // shown and the uncanonicalised path is kept.
        try {
            mSdcardDirectory = new File(mSdcardDirectory).getCanonicalPath();
        } catch (IOException ioe) {
            Util.showMessage("FileDialog error", ioe.toString());
        }

    }

    /**
     * Starts from dir, or from its nearest existing ancestor directory, loads that listing into
     * mFileList, and shows the dialog with its OK and Cancel buttons.
     */
    public void chooseFileOrDir(String dir) {

        String startDir = dir;
        File dirFile = new File(dir);

        // Climbs one parent per pass. For example, "/a/b/x.txt" becomes "/a/b" if that directory
        // exists, otherwise "/a", and so on.
        while (!dirFile.exists() || !dirFile.isDirectory()) {
            startDir = dirFile.getParent();
            dirFile = new File(startDir);
        }

        try {
            startDir = new File(startDir).getCanonicalPath();
        } catch (IOException ioe) {
            Util.showMessage("chooseFileOrDir", ioe.toString());
            return;
        }

        mSelectedDir = startDir;
        mFileList = getDirectories(startDir);

        // Handles a tap on a list row by moving into a subdirectory, moving up for "..", or
        // picking a file, and then refreshes the listing.
        class SimpleFileDialogOnClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int item) {

                String dirOld = mSelectedDir;

                // The row text comes from Item.toString, which is the bare file name.
                String temp = "" + ((AlertDialog) dialog).getListView().getAdapter().getItem(item);

                // Drops one trailing '/' so that the name can be appended to or compared with
                // mSelectedDir.
                if (temp.charAt(temp.length() - 1) == '/') temp = temp.substring(0, temp.length() - 1);

                // ".." cuts at the last '/': "/a/b" becomes "/a", and "/a" becomes "", which is
                // turned into "/".
                if (temp.equals("..")) {
                    mSelectedDir = mSelectedDir.substring(0, mSelectedDir.lastIndexOf("/"));

                    if ("".equals(mSelectedDir)) {
                        mSelectedDir = "/";
                    }
                } else {
                    mSelectedDir += "/" + temp;
                }
                // Entering a directory resets the name box to mDefaultFileName.
                mSelectedFileName = mDefaultFileName;

                // If the joined path is a file, the directory is restored and the tapped name
                // becomes the selected file. updateDirectory then writes that name into the box.
                if (new File(mSelectedDir).isFile()) {
                    mSelectedDir = dirOld;
                    mSelectedFileName = temp;
                }

                mPathView.setText(mSelectedDir);
                ImageButton btn = ((AlertDialog) dialog).findViewById(BTN_DIR_PARENT);
                // The parent button is hidden only when the current directory equals this fixed
                // path, so browsing stops going up there by that button.
                btn.setVisibility(mSelectedDir.equals("/storage/emulated/0/Geotec") ? View.GONE : View.VISIBLE);

                updateDirectory();
            }
        }

        AlertDialog.Builder dialogBuilder = createDirectoryChooserDialog(startDir, mFileList, new SimpleFileDialogOnClickListener());

        // In file mode, OK joins the current directory and the typed name, for example "/a" and
        // "x.csv" give "/a/x.csv". In other modes it returns the current directory. Without a
        // listener, OK does nothing.
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mFileDialogListener != null) {
                    if (mSelType == SEL_FILE) {
                        mSelectedFileName = (mInputText.getText()) + "";

                        // An empty name closes the dialog without calling the listener.
                        if (mSelectedFileName.isEmpty()) {
                            dialog.dismiss();
                        } else {
                            mFileDialogListener.fileSelected(new File(mSelectedDir + "/" + mSelectedFileName));
                        }
                    } else {
                        mFileDialogListener.fileSelected(new File(mSelectedDir));
                    }
                }
            }
        })
                .setNegativeButton(Info.getContext().getResources().getString(R.string.CANCEL), null);

        // aDialog is kept so that updateDirectory can toggle the same OK button on every
        // navigation.
        aDialog = Util.builderShow(dialogBuilder);
        // In directory mode OK is always enabled. In file mode it starts enabled only when a
        // default file name is set, and then follows the content of the name box.
        final Button okButton = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(mSelType != SEL_FILE || !mDefaultFileName.isEmpty());
        if (mSelType == SEL_FILE) {
            // Text set by updateDirectory also fires this watcher, so the OK state always tracks
            // the box, whether the user typed or a file was tapped.
            mInputText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    okButton.setEnabled(s.length() > 0);
                }
            });
        }
    }

    public void chooseFileOrDir() {
        chooseFileOrDir(mSdcardDirectory);
    }

    /**
     * Returns true only when the directory did not exist and mkdir succeeded. An existing path
     * returns false.
     */
    @SuppressWarnings("unused")
    private boolean createSubDir(String newDir) {
        File newDirFile = new File(newDir);
        if (!newDirFile.exists()) {
            return newDirFile.mkdir();
        }
        return false;
    }

    /**
     * Lists the entries of path, sorted by name ignoring case, as Items with an icon. Any
     * exception is shown as a message, and the entries collected up to that point are returned.
     */
    private List<Item> getDirectories(String path) {

        List<Item> dirs = new ArrayList<>();

        try {
            File dir = new File(path);
            dir.list();
            File[] listf = dir.listFiles();

            // Sorting is skipped for null or one-entry arrays, which need no ordering.
            if (listf != null && listf.length > 1) {
                Arrays.sort(listf, new Comparator<File>() {
                    @Override
                    public int compare(final File object1, final File object2) {
                        return object1.getName().compareToIgnoreCase(object2.getName());
                    }
                });
            }

            if (dir.exists() && dir.isDirectory()) {
                for (File f : listf) {
                    // Non-files, which are usually directories, are always kept. Files are kept
                    // only outside SEL_DIR mode and when their lowercased name ends with
                    // mExtension, so "DATA.CSV" matches ".csv" but not ".CSV".
                    if (!f.isFile() || (mSelType != FileDialog.SEL_DIR && (f.isFile() && f.getName().toLowerCase().endsWith(mExtension)))) {
                        String sDirName = f.getName();
                        boolean readable = f.canRead();
                        // A readable directory gets folder_icon, an unreadable one gets
                        // folder_icon_light, and a file gets file_icon.
                        int icon = f.isDirectory() ? readable ? R.mipmap.folder_icon : R.mipmap.folder_icon_light : R.mipmap.file_icon;
                        dirs.add(new Item(sDirName, icon, readable));
                    }
                }
            }
        } catch (Exception e) {
            Util.showMessage("GetDirectories", e.toString());
        }

        return dirs;
    }

    /**
     * Builds the dialog's custom title (heading, current path, name box in file mode, parent
     * button) and the single-choice list. The path shown is mSelectedDir, which chooseFileOrDir
     * has just set to startDir.
     */
    private AlertDialog.Builder createDirectoryChooserDialog(String title, List<Item> listItems, DialogInterface.OnClickListener onClickListener) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

        LinearLayout titleLayout = new LinearLayout(mContext);
        titleLayout.setOrientation(LinearLayout.VERTICAL);

        mTitleView = new TextView(mContext);
        mTitleView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        mTitleView.setPadding(0, 15, 0, 0);
        mTitleView.setTextSize(25);
        // Without a caller-supplied title, a default heading is chosen by mode.
        if (mTitle != null && !mTitle.isEmpty()) {
            mTitleView.setText(mTitle);
        } else {
            if (mSelType == SEL_FILE) {
                mTitleView.setText("Sélection d'un fichier:");
            } else {
                mTitleView.setText("Sélection d'un dossier:");
            }
        }
        titleLayout.addView(mTitleView);

        mPathView = new TextView(mContext);
        mPathView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mPathView.setPadding(15, 15, 10, 20);
        mPathView.setTextSize(15);
        mPathView.setText(mSelectedDir);
        titleLayout.addView(mPathView);

        // The name box and the spacer exist only in SEL_FILE mode. Other code touches mInputText
        // only in that mode.
        if (mSelType == FileDialog.SEL_FILE) {
            mInputText = new EditText(mContext);
            mInputText.setText(mDefaultFileName);
            titleLayout.addView(mInputText);

            int height = 20;
            Space msg = new Space(mContext);
            msg.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, height));
            titleLayout.addView(msg);
        }

        final ImageButton btn = new ImageButton(mContext);
        btn.setId(BTN_DIR_PARENT);
        btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btn.setBackgroundResource(R.mipmap.prev_folder);
        btn.setPadding(20, 20, 20, 20);
        btn.setVisibility(mSelectedDir.equals("/storage/emulated/0/Geotec") ? View.GONE : View.VISIBLE);
        // Moves one level up using the same "/a" to "/" rule as the ".." row, and clears the
        // selected file name so the name box is emptied and OK is disabled in file mode.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                mSelectedDir = mSelectedDir.substring(0, mSelectedDir.lastIndexOf("/"));

                if ("".equals(mSelectedDir)) {
                    mSelectedDir = "/";
                }

                mSelectedFileName = "";

                updateDirectory();
                mPathView.setText(mSelectedDir);
                btn.setVisibility(mSelectedDir.equals("/storage/emulated/0/Geotec") ? View.GONE : View.VISIBLE);
            }
        });
        titleLayout.addView(btn);

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        dialogBuilder.setCustomTitle(titleLayout);
        mListAdapter = createListAdapter(listItems);
        // -1 leaves no row checked. Each tap goes to onClickListener instead of closing the
        // dialog.
        dialogBuilder.setSingleChoiceItems(mListAdapter, -1, onClickListener);
        // Back and outside touches do not close the dialog. Only OK or Cancel do.
        dialogBuilder.setCancelable(false);

        return dialogBuilder;
    }

    /**
     * Refills the shared list in place and notifies the adapter. In file mode, it also pushes
     * mSelectedFileName into the name box and enables OK only for a non-empty name.
     */
    private void updateDirectory() {

        mFileList.clear();
        mFileList.addAll(getDirectories(mSelectedDir));
        mListAdapter.notifyDataSetChanged();

        if (mSelType == SEL_FILE) {
            mInputText.setText(mSelectedFileName);
            aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!mSelectedFileName.isEmpty());
        }
    }

    /**
     * The adapter is backed by mFileList itself, which is why updateDirectory mutates that list
     * instead of building a new one.
     */
    private ArrayAdapter<Item> createListAdapter(List<Item> items) {

        return new ArrayAdapter<Item>(mContext, android.R.layout.select_dialog_item, android.R.id.text1, mFileList) {


            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                // The item's icon is drawn left of the text. An icon of -1 would draw none.
                textView.setCompoundDrawablesWithIntrinsicBounds(mFileList.get(position).icon != -1 ? mFileList.get(position).icon : 0, 0, 0, 0);
                textView.setEllipsize(null);
                textView.setTextSize(20);
                textView.setCompoundDrawablePadding(15);
                return view;
            }
        };
    }

    /**
     * Receives the chosen file or directory when OK is pressed with a usable selection.
     */
    public interface FileDialogListener {
        void fileSelected(File file);
    }

    /**
     * One list row: the entry name and its drawable resource id.
     */
    private class Item {
        public String file;
        public int icon;

        public Item(String file, Integer icon, boolean readable) {
            this.file = file;
            this.icon = icon;
        }

        /**
         * ArrayAdapter displays this text, and the click listener reads it back as the name to
         * navigate to.
         */
        public String toString() {
            return file;
        }
    }
}

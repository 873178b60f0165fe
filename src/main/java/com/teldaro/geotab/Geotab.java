/*
 * Drives the main screen. On creation it loads saved settings into the shared Info state, asks for
 * storage and location permissions and checks the licence. It then runs first-time setup or loads
 * the style, marker, pattern, logo and database files named in Info. The style file becomes a Page
 * view that fills the activity. Most menu actions change static Info fields such as zoom, current
 * site, current boring and file names, then invalidate that Page so it redraws. File choices and
 * the current site and boring are saved through Pref; printing draws the Page into a one-page PDF
 * that can be shared by email.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Main activity. It owns the Page shown on screen and keeps the inflated menu so later handlers
 * can enable or disable its items.
 */
public class Geotab extends AppCompatActivity {

    /**
     * Set in onCreateOptionsMenu and null before then, which is why setGmapIcon checks it first.
     */
    private Menu mMenu;
    private Activity mActivity;
    private Context mContext;
    /**
     * Static, so it is shared by every instance. It is true while the site or boring pick list is
     * open, so a second tap on either item does not stack another list, and the list's dismiss
     * listener clears it.
     */
    private static boolean mAlreadyOpenedDdl;
    /**
     * Coordinates sent as string extras to the GMap activity; both start at "0.0".
     */
    private String mLongitude = "0.0";
    private String mLatitude = "0.0";
    private boolean mAskPermissionSDK30 = false;

    /**
     * View built from the style file, and null until a style file has been read. Handlers that
     * draw, print or read a logo check it before use.
     */
    public Page page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.GeotabThemeBlank);
        super.onCreate(savedInstanceState);
        mActivity = this;
        mContext = this;
        // Info receives this activity and loads saved values, device info, orientation and
        // language before the rest of onCreate reads Info fields such as geotecDir and dm.
        Info.setContext(this);
        ResetValue.readLocal(this);
        Info.getInfo(this);
        Info.setOrientation(this);
        Info.setLanguage(this, false);

        // Both storage permissions and fine location are requested together under code 111.
        // onRequestPermissionsResult reads the grant results by position, in this order.
        String[] permission = new String[]
                {"android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.ACCESS_FINE_LOCATION"};

        // If any permission is missing, the request starts and onCreate carries on without
        // waiting; the licence check then happens in onRequestPermissionsResult. With everything
        // granted, an invalid licence ends onCreate here, before any setup or file loading.
        if (!hasPermissions(Geotab.this, permission))
            ActivityCompat.requestPermissions(Geotab.this, permission, 111);
        else if (!Licence.isValid(Geotab.this, ""))
            return;

        if (!mAskPermissionSDK30) {
            // An empty geotecDir means no working directory has been set up yet, so first-time
            // setup runs, with a screen size warning first on small devices.
            if (Info.geotecDir.isEmpty()) {

                // check if device's screen size is appropriate for Geotab
                double x = Math.pow(Info.dm.widthPixels / Info.dm.xdpi, 2);
                double y = Math.pow(Info.dm.heightPixels / Info.dm.ydpi, 2);
                double screenInches = Math.sqrt(x + y);

                // Below 6.6 inches the message shows the measured size to two decimals, and setup
                // still runs once OK is pressed. The dialog cannot be cancelled, so OK is its only
                // exit.
                if (screenInches < 6.6) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Geotab.this);
                    builder.setCancelable(false);
                    builder.setTitle(getResources().getString(R.string.WARNING));
                    builder.setMessage(getResources().getString(R.string.INSTALL_SCREENSIZE) + String.format("%.2f", screenInches)
                            + getResources().getString(R.string.INSTALL_SCREENSIZE_IN))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Install.setup(Info.getActivity(), true);
                                }
                            });
                    Util.builderShow(builder);
                } else
                    Install.setup(Geotab.this, true);
            } else {
                // If the configured directory is gone from disk, the user can re-run setup or
                // close the activity. If it exists, the files named in Info are loaded.
                File tempFile = new File(Info.geotecDir);
                if (!tempFile.exists()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Geotab.this);
                    builder.setCancelable(false);
                    builder.setTitle(getResources().getString(R.string.WARNING));
                    builder.setMessage(getResources().getString(R.string.INSTALL_CHECK1) + Info.geotecDir + getResources().getString(R.string.INSTALL_CHECK2))
                            .setPositiveButton(getResources().getString(R.string.MENU_CREATE_GEOTEC), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Install.setup(Info.getActivity(), true);
                                }
                            });
                    builder.setNegativeButton(getResources().getString(R.string.CLOSE), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Geotab.this.finish();
                        }
                    });
                    Util.builderShow(builder);
                } else
                    readAllFiles();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(Info.getActivity());
            builder.setMessage(getResources().getString(R.string.INSTALL_PERMISSION1) + getResources().getString(R.string.INSTALL_PERMISSION2));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.INSTALL_SETTINGS), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                    Info.getActivity().finishAndRemoveTask();
                }
            });
            Util.builderShow(builder);
        }
    }


    // after user answer to the question :
    //			Allow Geotab to access photos, media, and files on your device?
    @Override
    public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grantResults) {

        // Only code 111, the one sent from onCreate, is handled.
        switch (request_code) {
            case 111: {
                // Empty arrays: the request was interrupted (asked again while one was pending, as
                // after a restart), which Android reports as a cancellation with nothing to check.
                if (grantResults.length == 0) break;
                // Index 0 is write storage and index 1 is read storage, following the array order
                // in onCreate. -1 is the value of PackageManager.PERMISSION_DENIED. The location
                // result at index 2 is not checked here.
                if (grantResults[0] == -1 || grantResults[1] == -1) {
                    Util.showMessage(Info.getContext(), "", getResources().getString(R.string.INSTALL_PERMISSION3), Toast.LENGTH_LONG);
                } else {
                    // With storage granted, the licence check runs. Its result is not used, and no
                    // files are loaded from this callback.
                    Licence.isValid(Geotab.this, "");
                }
            }
        }
    }

    /**
     * Returns false at the first permission not granted. A null context, a null list or an empty
     * list all count as granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
        }
        return true;
    }

    /**
     * Loads each file named in Info in a fixed order and blanks the name of any that is missing or
     * not a regular file, so empty names afterwards mark what the user still has to open. The
     * style file is read before the logo because the logo is read through the Page built from the
     * style.
     */
    public void readAllFiles() {

        // read styles file
        File akey = new File(Info.styleFileName);
        if (akey.exists() && akey.isFile()) {
            // A new Page is built from the style file and becomes the whole content view.
            page = new Page(mContext, akey);
            setContentView(page);
        } else
            Info.styleFileName = "";

        // read markers file
        File bkey = new File(Info.markerFileName);
        if (bkey.exists() && bkey.isFile())
            Marker.readFile(bkey);
        else
            Info.markerFileName = "";

        // read patterns file
        File ckey = new File(Info.patternFileName);
        if (ckey.exists() && ckey.isFile())
            Pattern.readFile(ckey);
        else
            Info.patternFileName = "";

        // read logo file
        File dkey = new File(Info.logoFileName);
        // Without a Page the logo name is cleared, even if the logo file exists.
        if (dkey.exists() && dkey.isFile() && page != null)
            Info.logo = page.readLogo(dkey);
        else
            Info.logoFileName = "";

        // The database template is only checked for existence here; a missing one has its name
        // blanked.
        File ekey = new File(Info.databaseTemplate);
        if (!(ekey.exists() && ekey.isFile()))
            Info.databaseTemplate = "";

        // read database file
        File fkey = new File(Info.databaseFileName);
        if (fkey.exists() && fkey.isFile()) {
            // A database is accepted only if it has a SITE table. A SONDAGE table sets
            // Info.frenchDatabase, and Sql.reset is called after that flag is set.
            Info.dbExists = Table.tableExists("SITE");
            if (Info.dbExists) {
                if (Table.tableExists("SONDAGE"))
                    Info.frenchDatabase = true;
                else
                    Info.frenchDatabase = false;
                Sql.reset();
            } else {
                // A file without a SITE table is dropped: its saved name in Pref is cleared along
                // with the current site and boring, and the title bar is refreshed to match.
                Info.databaseFileName = "";
                Pref.setString(mContext, "geotab", "DatabaseFileName", Info.databaseFileName);
                Info.currentSite = "";
                Info.currentBoring = "";
                resetTitleBar();
            }
        } else
            Info.databaseFileName = "";

        // Sql.updateDB runs whether or not a usable database file was found.
        Sql.updateDB();

        // One message lists every missing required file by appending one string resource per empty
        // name. The logo and the template are not part of this check.
        if (Info.databaseFileName.isEmpty() || Info.styleFileName.isEmpty() || Info.markerFileName.isEmpty() || Info.patternFileName.isEmpty()) {

            String msg = getString(R.string.OPEN_FILES);

            if (Info.databaseFileName.isEmpty())
                msg += getString(R.string.OPEN_DB);

            if (Info.styleFileName.isEmpty())
                msg += getString(R.string.OPEN_STY);

            if (Info.markerFileName.isEmpty())
                msg += getString(R.string.OPEN_MRK);

            if (Info.patternFileName.isEmpty())
                msg += getString(R.string.OPEN_PTN);

            Util.showMessage(Geotab.this, "", msg);
        }
    }

    /**
     * Lets the user pick a .db3 file, starting from the current database path. The choice is
     * applied in the callback, not when this method returns.
     */
    private void openDb3(final Context context, final Page page) {

        File mPath = new File(Info.databaseFileName);
        String title = context.getResources().getString(R.string.SELECT_DB);
        FileDialog fileDialog = new FileDialog(context, title, mPath, "db3", 0, new FileDialog.FileDialogListener() {

            @Override
            public void fileSelected(File file) {

                // Info is switched to the chosen file and to SQLite before Table.tableExists is
                // asked about SITE.
                Info.databaseFileName = file.getAbsolutePath();
                Info.dbType = Info.SQLITE;
                Info.dbExists = Table.tableExists("SITE");
                if (Info.dbExists) {
                    // If the new file's SONDAGE presence differs from the current frenchDatabase
                    // flag, a warning is shown and updateDB is skipped, and the flag stays as it
                    // was. Example: with frenchDatabase false, picking a file that has SONDAGE
                    // shows the language warning.
                    if (Info.frenchDatabase != Table.tableExists("SONDAGE")) {
                        String msg = mActivity.getResources().getString(R.string.DB_LANGUAGE1);
                        Util.showMessage(mActivity, "", msg, 2);
                    } else
                        Sql.updateDB();
                } else
                    Info.databaseFileName = "";

                // Whatever the outcome, any SQL Server connection is marked closed and the current
                // site and boring are cleared and saved. dbType is SQLITE at this point, so the
                // CurrentSite and CurrentBoring keys are the ones written.
                Info.sqlserverIsConnect = false;
                Info.currentSite = "";
                Info.currentBoring = "";
                Pref.setString(context, "geotab", Info.dbType == Info.SQLITE ? "CurrentSite" : "CurrentSiteMss", Info.currentSite);
                Pref.setString(context, "geotab", Info.dbType == Info.SQLITE ? "CurrentBoring" : "CurrentBoringMss", Info.currentBoring);

                Pref.setString(context, "geotab", "DatabaseFileName", Info.databaseFileName);
                // newDatabase is raised for other code to see, then the title bar is refreshed and
                // the page redrawn.
                Info.newDatabase = true;
                refreshPage(page);
            }
        });
        fileDialog.chooseFileOrDir();
    }

    /**
     * Refreshes the title bar and, when a Page exists, asks it to redraw.
     */
    private void refreshPage(Page page) {

        resetTitleBar();
        if (page != null)
            page.invalidate();
    }

    /**
     * For SQLite the subtitle is the database file name without its directory:
     * /sdcard/geotec/site.db3 shows site.db3, and a name with no slash shows whole, since
     * lastIndexOf returns -1. For SQL Server it is the server database name, and for dbType 0 it
     * is emptied; any other type leaves it unchanged. The title comes from Info.activityTitle in
     * every case.
     */
    private void resetTitleBar() {

        ActionBar actionBar = getSupportActionBar();
        if (Info.dbType == Info.SQLITE)
            actionBar.setSubtitle(Info.databaseFileName.substring(Info.databaseFileName.lastIndexOf('/') + 1));
        else if (Info.dbType == Info.SQLSERVER)
            actionBar.setSubtitle("SQL Server: " + Info.sqlserverDb);
        else if (Info.dbType == 0)
            actionBar.setSubtitle("");
        setTitle(Info.activityTitle());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar options and title are refreshed on resume only when Info.newData is set,
        // as it is after a site or boring is chosen or after printing.
        if (Info.newData) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            resetTitleBar();
        }
    }

    @Override
    public void onBackPressed() {

        // Back asks for confirmation: Yes finishes the activity and removes its task, No just
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(Geotab.this);
        builder.setMessage(getResources().getString(R.string.EXIT)).setNegativeButton(getResources().getString(R.string.NO), null)
                .setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Geotab.this.finishAndRemoveTask();
                    }
                });
        Util.builderShow(builder);
    }

    private boolean isBoringWithCoord() {

        String site = Info.currentSite.replace("'", "''");
        String sql = "Select AVG(LATITUDE) from " + Sql.BORING + " where " + Sql.SITE_NO + " = '" + site + "'";
        String tmp = Field.selectOneValue(sql);
        if (tmp.isEmpty())
            return false;
        else
            mLatitude = tmp;

        sql = "Select AVG(LONGITUDE) from " + Sql.BORING + " where " + Sql.SITE_NO + " = '" + site + "'";
        tmp = Field.selectOneValue(sql);
        if (tmp.isEmpty())
            return false;
        else
            mLongitude = tmp;

        return true;
    }

    /**
     * Enables the map item and makes its icon fully opaque (alpha 255). It does nothing before the
     * menu exists.
     */
    private void setGmapIcon() {

        if (mMenu != null) {
            mMenu.findItem(R.id.gmap).setEnabled(true);
            mMenu.findItem(R.id.gmap).getIcon().setAlpha(255);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.geotab, menu);
        mMenu = menu;

        setGmapIcon();

        // The download item is visible only while a newer version than the installed one is known.
        menu.findItem(R.id.download).setVisible(Info.appVersion < Info.newAvailableVersion);
        // A daysLeft of 999 shows the no-licence-needed icon, 1 to 7 pick a countdown icon and
        // other values the key icon. The check that follows then replaces any of these with
        // licence0 when days left is zero or less. Example: 0 first falls to the key icon by
        // default, then becomes licence0.
        int daysLeft = ((int) Licence.daysLeft());
        if (daysLeft != 999) {
            switch (daysLeft) {
                case 1:
                    menu.findItem(R.id.licence).setIcon(R.mipmap.licence1);
                    break;
                case 2:
                    menu.findItem(R.id.licence).setIcon(R.mipmap.licence2);
                    break;
                case 3:
                    menu.findItem(R.id.licence).setIcon(R.mipmap.licence3);
                    break;
                case 4:
                    menu.findItem(R.id.licence).setIcon(R.mipmap.licence4);
                    break;
                case 5:
                    menu.findItem(R.id.licence).setIcon(R.mipmap.licence5);
                    break;
                case 6:
                    menu.findItem(R.id.licence).setIcon(R.mipmap.licence6);
                    break;
                case 7:
                    menu.findItem(R.id.licence).setIcon(R.mipmap.licence7);
                    break;
                default:
                    menu.findItem(R.id.licence).setIcon(R.mipmap.licencekey);
                    break;
            }
        } else
            menu.findItem(R.id.licence).setIcon(R.mipmap.licencenotneed);
        if (Licence.daysLeft() <= 0)
            menu.findItem(R.id.licence).setIcon(R.mipmap.licence0);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        final int id = item.getItemId();
        // form_name is a fallback form. With no current site it is the site form; with a site but
        // no boring it is the boring form; with both set it stays empty. The boring, piezometer,
        // observation, DPT, stratigraphy, vane and sampling items open this fallback instead of
        // their own form when it is set.
        String form_name = "";

        if (Info.currentSite.isEmpty())
            form_name = Site.getFormName();
        else if (Info.currentBoring.isEmpty())
            form_name = Boring.getFormName();

        switch (id) {

            case R.id.about_geotab:
                About.create(Geotab.this);
                return true;
            // Closing SQL Server sets dbType to 0, enables only the connect item and clears the
            // current site and boring. A failed close is only printed.
            case R.id.close_sql:
                try {
                    Info.sqlserverConn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                Info.sqlserverIsConnect = false;
                Info.dbType = 0;
                mMenu.findItem(R.id.connect_sql).setEnabled(!Info.sqlserverIsConnect);
                mMenu.findItem(R.id.close_sql).setEnabled(Info.sqlserverIsConnect);
                Info.currentSite = "";
                Info.currentBoring = "";
                resetTitleBar();
                return true;
            case R.id.connect_sql:
                Login.create(Geotab.this, mActivity, mMenu, page, getSupportActionBar());
                return true;
            case R.id.create_geotec:
                Install.setup(Geotab.this, false);
                return true;
            case R.id.create_db:
                Install.project(mActivity);
                return true;
            case R.id.download:
                AlertDialog.Builder builder = new AlertDialog.Builder(Info.getContext());
                builder.setMessage(getResources().getString(R.string.UPDATE));
                // Screen orientation is frozen while this dialog is up and restored by
                // setOrientation on Yes or Cancel; a cancel by back or outside tap only dismisses.
                Info.freezeOrientation(Info.getContext());
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (Licence.connectLicense())
                            Licence.getGeotabAvailableVersion();
                        // The version becomes a four-character suffix for the APK file name: the
                        // decimal point is dropped and zeros are added on the right. Example: 2.5
                        // gives "25", padded to "2500". A version of 0 means none was found, and
                        // nothing is opened.
                        if (Licence.getCurrentVersion() != 0) {
                            String s = Float.toString(Licence.getCurrentVersion()).replace(".", "");
                            s += "0000".substring(0, 4 - s.length());
                            String tagsite = "https://downloads.example/wp-content/telechargements/Geotab" + s + ".apk";
                            Info.setOrientation(Info.getContext());
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tagsite));
                            ActivityCompat.startActivity(Info.getActivity(), browserIntent, null);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(Info.getContext().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Info.setOrientation(Info.getContext());
                        dialog.dismiss();
                    }
                });
                Util.builderShow(builder);
                return true;
            case R.id.open_marker:
                // A picked marker file is read at once, its name is saved in Pref and the page is
                // redrawn with redrawMode set. The pattern item below follows the same steps for
                // .ptn files.
                File gkey = new File(Info.markerFileName);
                String title = getResources().getString(R.string.SELECT_MARKERS);
                FileDialog fileDialog = new FileDialog(Geotab.this, title, gkey, "mrk", 0, new FileDialog.FileDialogListener() {

                    @Override
                    public void fileSelected(File file) {
                        Info.markerFileName = file.getAbsolutePath();
                        Marker.readFile(file);
                        Pref.setString(mContext, "geotab", "MarkerFileName", Info.markerFileName);
                        Info.redrawMode = true;
                        if (page != null)
                            page.invalidate();
                    }
                });
                fileDialog.chooseFileOrDir();
                return true;
            case R.id.open_pattern:
                File hkey = new File(Info.patternFileName);
                title = getResources().getString(R.string.SELECT_PATTERNS);
                fileDialog = new FileDialog(Geotab.this, title, hkey, "ptn", 0, new FileDialog.FileDialogListener() {

                    @Override
                    public void fileSelected(File file) {
                        Info.patternFileName = file.getAbsolutePath();
                        Pattern.readFile(file);
                        Pref.setString(mContext, "geotab", "PatternFileName", Info.patternFileName);
                        Info.redrawMode = true;
                        if (page != null)
                            page.invalidate();
                    }
                });
                fileDialog.chooseFileOrDir();
                return true;
            case R.id.open_style:
                // A new style file replaces the Page entirely, and the new view is the one later
                // handlers draw on and print.
                File ikey = new File(Info.styleFileName);
                title = getResources().getString(R.string.SELECT_STYLE);
                fileDialog = new FileDialog(Geotab.this, title, ikey, "sty", 0, new FileDialog.FileDialogListener() {

                    @Override
                    public void fileSelected(File file) {
                        Info.styleFileName = file.getAbsolutePath();
                        page = new Page(mContext, file);
                        setContentView(page);
                    }
                });
                fileDialog.chooseFileOrDir();
                return true;
            case R.id.open_logo:
                File key = new File(Info.logoFileName);
                title = getResources().getString(R.string.SELECT_LOGO);
                // The logo is read through the Page, so without one the user is told to open a
                // style first and nothing changes.
                fileDialog = new FileDialog(Geotab.this, title, key, "", 0, new FileDialog.FileDialogListener() {

                    @Override
                    public void fileSelected(File file) {
                        if (page == null) {
                            Util.showMessage(Geotab.this, "", getResources().getString(R.string.OPEN_STYLE));
                            return;
                        }
                        Info.logoFileName = file.getAbsolutePath();
                        Info.logo = page.readLogo(file);
                        Info.redrawMode = true;
                        page.invalidate();
                    }
                });
                fileDialog.chooseFileOrDir();
                return true;
            case R.id.open_db:
                openDb3(Geotab.this, page);
                return true;
            // Unlike the other cases this one breaks out of the switch, so
            // super.onOptionsItemSelected also runs after the export dialog is created.
            case R.id.export_project:
                Export.create(Geotab.this);
                break;
            case R.id.parameter:
                Param.create(Geotab.this);
                return true;
            // Each zoom item sets the scale type and redrawMode, then redraws if a Page exists.
            case R.id.zoom_50:
                Info.scaleType = Info.ZOOM_50;
                Info.redrawMode = true;
                if (page != null)
                    page.invalidate();
                return true;
            case R.id.zoom_100:
                Info.scaleType = Info.ZOOM_100;
                Info.redrawMode = true;
                if (page != null)
                    page.invalidate();
                return true;
            case R.id.zoom_200:
                Info.scaleType = Info.ZOOM_200;
                Info.redrawMode = true;
                if (page != null)
                    page.invalidate();
                return true;
            case R.id.zoom_400:
                Info.scaleType = Info.ZOOM_400;
                Info.redrawMode = true;
                if (page != null)
                    page.invalidate();
                return true;
            case R.id.fullwidth:
                Info.scaleType = Info.FULL_WIDTH;
                Info.redrawMode = true;
                if (page != null)
                    page.invalidate();
                return true;
            case R.id.fullheight:
                Info.scaleType = Info.FULL_HEIGHT;
                Info.redrawMode = true;
                if (page != null)
                    page.invalidate();
                return true;
            case R.id.spinner:
                // This item only checks the database and reports a missing SITE table; otherwise
                // it does nothing.
                Info.dbExists = Table.tableExists(Sql.SITE);
                if (!Info.dbExists)
                    Util.showMessage(Geotab.this, "", getResources().getString(R.string.OPEN_DATABASE));
                return true;
            case R.id.print_file:

                if (page == null) {
                    Util.showMessage(Geotab.this, "", getResources().getString(R.string.OPEN_STYLE));
                    return true;
                }

                // save current values to be reinitialized after printing
                boolean saveBitmapMode = Info.bitmapMode;
                int saveScaleType = Info.scaleType;

                // The Page is redrawn with previewMode and newData set before the question is
                // asked.
                Info.previewMode = true;
                Info.newData = true;
                // The preview is drawn at the 100 percent zoom.
                Info.scaleType = Info.ZOOM_100;
                page.invalidate();

                // The PDF is named site_boring_yyyyMMdd-HHmmss.pdf and placed in the directory
                // that Util.filePath derives from the database file name.
                final String pdf_file = Info.currentSite + "_" + Info.currentBoring + "_" + Util.getDate("yyyyMMdd-HHmmss") + ".pdf";
                File saveFileEmail = new File(Util.filePath(Info.databaseFileName), pdf_file);

                // The email box starts from the last saved choice, and its state is stored back
                // after the file is written.
                final CheckBox checkBoxEmail = new CheckBox(Geotab.this);
                checkBoxEmail.setText(getResources().getString(R.string.PRINT_EMAIL));
                checkBoxEmail.setTextSize(15f);
                checkBoxEmail.setChecked(Info.sendPreviewByEmail);

                LinearLayout layout = new LinearLayout(Geotab.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                layout.setLayoutParams(params);
                layout.setPadding(20, 20, 0, 0);
                layout.addView(checkBoxEmail);

                builder = new AlertDialog.Builder(Geotab.this);
                builder.setCancelable(false);

                String ask = getResources().getString(R.string.PRINT_CURRENT) + " PDF " + getResources().getString(R.string.PRINT_CURRENT2) + "\n\n" + saveFileEmail.getPath();
                builder.setMessage(ask);
                builder.setView(layout);
                builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The PDF page size is the Page size in millimetres plus shadow and both
                        // margins, plus the extra height for the height, times pixPerMM. Example:
                        // a 210 mm width with a 2 mm shadow, 10 mm margins and 4 pixels per mm
                        // gives (210 + 2 + 20) × 4 = 928.
                        int bitmapHeight = (int) ((page.pageHeightMM + page.shadowSizeMM + page.marginMM * 2f + page.extraHeightMM) * Info.pixPerMM);
                        int bitmapWidth = (int) ((page.pageWidthMM + page.shadowSizeMM + page.marginMM * 2f) * Info.pixPerMM);

                        PdfDocument pdfDocument = new PdfDocument();
                        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmapWidth, bitmapHeight, 1).create();
                        PdfDocument.Page page1 = pdfDocument.startPage(pageInfo);
                        // The Page paints straight onto the canvas of the single PDF page.
                        page.drawPage(page1.getCanvas());
                        pdfDocument.finishPage(page1);

                        // Try-with-resources closes the stream. The finally block closes the
                        // document and runs whether writing failed or not, so the email or
                        // completion step follows even after an error message.
                        try (FileOutputStream out = new FileOutputStream(saveFileEmail)) {
                            pdfDocument.writeTo(out);
                        } catch (IOException e) {
                            Util.showMessage(e.toString());
                        } finally {

                            pdfDocument.close();
                            Info.sendPreviewByEmail = checkBoxEmail.isChecked();

                            if (checkBoxEmail.isChecked())
                                sendBitmapByEmail(saveFileEmail);
                            else {
                                String msg = getResources().getString(R.string.PRINT_PDF_COMPLETED);
                                Util.showMessage(msg);
                            }
                        }

                        // Preview is turned off and the earlier scale restored, so the screen
                        // returns to its previous zoom.
                        Info.previewMode = false;
                        Info.newData = true;
                        Info.scaleType = saveScaleType;
                        page.invalidate();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        Info.bitmapMode = saveBitmapMode;
                        Info.scaleType = saveScaleType;
                        Info.previewMode = false;
                        Info.newData = true;
                        page.invalidate();
                    }
                });
                Util.builderShow(builder);
                return true;
            case R.id.licence:
                Licence.showInfo();
                return true;
            case R.id.gmap:

                // The map opens at the stored coordinates, which stay "0.0" unless replaced.
                Intent intent = new Intent(mContext, GMap.class);
                intent.putExtra("latitude", mLatitude);
                intent.putExtra("longitude", mLongitude);
                startActivity(intent);
                return true;
            case R.id.moretables:
                // In columnar mode the table list opens with no site or boring; otherwise the
                // table form opens for the current site, boring and sample.
                if (Info.formColumnar)
                    Form.startMoreTables(mContext, "", "");
                else
                    Form.startTableForm(mContext, "", Info.currentSite, Info.currentBoring, Info.currentSample);
                return true;
            case R.id.formsite:
                intent = new Intent(mContext, Form.class);
                intent.putExtra("form_name", Site.getFormName());
                mContext.startActivity(intent);
                return true;
            case R.id.formboring:
                intent = new Intent(mContext, Form.class);
                intent.putExtra("form_name", form_name.isEmpty() ? Boring.getFormName() : form_name);
                mContext.startActivity(intent);
                return true;
            case R.id.formpiezom:
                intent = new Intent(mContext, Form.class);
                intent.putExtra("form_name", form_name.isEmpty() ? Piezom.getFormName() : form_name);
                mContext.startActivity(intent);
                return true;
            case R.id.formobservation:
                // Observation uses its own starter when no fallback form is set.
                if (form_name.isEmpty())
                    Form.startObservation(mContext, Info.currentSite, Info.currentBoring);
                else {
                    intent = new Intent(mContext, Form.class);
                    intent.putExtra("form_name", form_name);
                    mContext.startActivity(intent);
                }
                return true;
            case R.id.formdpt:
                intent = new Intent(mContext, Form.class);
                intent.putExtra("form_name", form_name.isEmpty() ? Dpt.getFormName() : form_name);
                mContext.startActivity(intent);
                return true;
            case R.id.formstratig:
                intent = new Intent(mContext, Form.class);
                intent.putExtra("form_name", form_name.isEmpty() ? Stratig.getFormName() : form_name);
                mContext.startActivity(intent);
                return true;
            case R.id.formvane:
                intent = new Intent(mContext, Form.class);
                intent.putExtra("form_name", form_name.isEmpty() ? Vane.getFormName() : form_name);
                mContext.startActivity(intent);
                return true;
            case R.id.formsampling:
                intent = new Intent(mContext, Form.class);
                intent.putExtra("form_name", form_name.isEmpty() ? Sampling.getFormName() : form_name);
                mContext.startActivity(intent);
                return true;
            case R.id.query_site:
            case R.id.query_boring:

                // If a pick list is already open, the switch is left and the item passes to super.
                if (mAlreadyOpenedDdl)
                    break;

                if (page == null) {
                    Util.showMessage(Geotab.this, "", getResources().getString(R.string.OPEN_STYLE));
                    return true;
                }

                Info.dbExists = Table.tableExists(Sql.SITE);
                if (!Info.dbExists) {
                    Util.showMessage(Geotab.this, "", getResources().getString(R.string.OPEN_DATABASE));
                    return true;
                }

                String sql;
                // There are three lists: all sites; all site and boring pairs when no site is
                // chosen; or the borings of the current site, with single quotes doubled so the
                // name fits inside the SQL literal (O'Neil becomes O''Neil).
                if (id == R.id.query_site)
                    sql = "Select " + Sql.SITE_NO + " from " + Sql.SITE + " order by 1";
                else if (Info.currentSite.isEmpty())
                    sql = "Select " + Sql.SITE_NO + ", " + Sql.BORING_NO + " from " + Sql.BORING + " order by 1, 2";
                else
                    sql = "Select " + Sql.BORING_NO + " from " + Sql.BORING + " where " + Sql.SITE_NO + " = '" + Info.currentSite.replace("'", "''") + "' order by 1";
                final ArrayList<String> values = Field.getList(sql);
                // Entry 0 is the NEW item, so database rows start at index 1 in the click handler.
                values.add(0, getResources().getString(R.string.NEW));
                final CharSequence[] items = values.toArray(new CharSequence[values.size()]);

                builder = new AlertDialog.Builder(Geotab.this);
                builder.setCancelable(true);
                builder.setTitle(id == R.id.query_site ? getResources().getString(R.string.SITE_SITE_NO) : getResources().getString(R.string.BORING_BORING_NO));
                // The flag is set before the list is shown and cleared on dismiss; picking an item
                // or cancelling both dismiss the list, so either clears it.
                mAlreadyOpenedDdl = true;
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mAlreadyOpenedDdl = false;
                    }
                });
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        if (id == R.id.query_site) {

                            // Choosing from the site list always clears the boring. NEW clears the
                            // site too and opens the site form.
                            Info.currentBoring = "";

                            if (item == 0) {
                                Info.currentSite = "";
                                Intent intent = new Intent(mContext, Form.class);
                                intent.putExtra("form_name", Site.getFormName());
                                mContext.startActivity(intent);
                            } else
                                Info.currentSite = items[item].toString();

                            setGmapIcon();
                        } else if (id == R.id.query_boring) {

                            if (Info.currentSite.isEmpty()) {  // entries are "site -> boring"
                                // NEW with no chosen site only shows a message and returns,
                                // skipping the title refresh, the saves and the redraw below.
                                if (item == 0) {
                                    Info.currentBoring = "";
                                    Util.showMessage(page.getContext(), "", getResources().getString(R.string.BORING_NEW_MSG));
                                    return;
                                }

                                // The pair entry is split on " -> " into site then boring, so both
                                // are set at once.
                                String[] values = items[item].toString().split(" -> ");
                                Info.currentSite = values[0];
                                Info.currentBoring = values[1];
                            } else {
                                if (item == 0) {
                                    Info.currentBoring = "";
                                    Intent intent = new Intent(mContext, Form.class);
                                    intent.putExtra("form_name", Boring.getFormName());
                                    mContext.startActivity(intent);
                                } else
                                    Info.currentBoring = items[item].toString();
                            }
                        }

                        resetTitleBar();
                        // For non-SQLite databases the choice is also copied to the Mss fields.
                        // Each database type keeps its own keys in Pref, picked by dbType.
                        if (Info.dbType != Info.SQLITE) {
                            Info.currentSiteMss = Info.currentSite;
                            Info.currentBoringMss = Info.currentBoring;
                        }

                        Pref.setString(mContext, "geotab", Info.dbType == Info.SQLITE ? "CurrentSite" : "CurrentSiteMss", Info.currentSite);
                        Pref.setString(mContext, "geotab", Info.dbType == Info.SQLITE ? "CurrentBoring" : "CurrentBoringMss", Info.currentBoring);
                        // newData and redrawMode make the Page and, on resume, the action bar
                        // reflect the new selection.
                        Info.newData = true;
                        Info.redrawMode = true;
                        page.invalidate();
                    }
                });
                AlertDialog altdlg3 = builder.create();
                altdlg3.show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Language is re-applied on every configuration change, as in onCreate.
        Info.setLanguage(Info.getContext(), false);
    }

    /**
     * Shares the PDF through a chooser using a FileProvider content URI, and the read and write
     * grant flags let the receiving app open it. The authority string has to match the provider
     * registered in the app manifest. If the file is missing or unreadable, a message shows its
     * path and the activity finishes.
     */
    private void sendBitmapByEmail(File file) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        Uri uriFile;

        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.PREVIEW) + file.getName());
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.PREVIEW_GEOTAB));
        if (file.exists() && file.canRead()) {
            uriFile = FileProvider.getUriForFile(Geotab.this, "com.teldaro.geotab.provider", file);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooserIntent = Intent.createChooser(emailIntent, getResources().getString(R.string.LICENCE_EMAIL_LINK));
            startActivity(chooserIntent);
            return;
        }
        Util.showMessage(getResources().getString(R.string.PREVIEW_PROBLEM) + file.toString());
        this.finish();
    }
}

/*
 * Holds the application's global state as public static fields that other classes read and write
 * directly. getInfo fills most of them at startup from preferences, package info and display
 * metrics, and it must run before code reads those values. setContext records the current Context,
 * which getContext, getActivity, getOrientation, frenchSetting and activityTitle(Table) depend on.
 * The orientation and language helpers cast the Context they receive to Activity.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Info {


    public static Boolean sqlserverIsConnect = false;
    public static Connection sqlserverConn = null;
    public static String nil = "";

    public static Bitmap logo;

    /**
     * Uses the LANGUAGE string resource of the stored context, upper-cased; with no context set,
     * it falls back to "FRENCH". Any value containing "FR" counts as French.
     */
    public static boolean frenchSetting() {
        String language = (Info.getContext() != null) ? Info.getContext().getResources().getString(R.string.LANGUAGE).toUpperCase() : "FRENCH";
        return (language .contains("FR"));
    }
    public static final int FRENCH = 1;
    public static final int ENGLISH = 2;
    public static final int SQLITE = 1;
    public static final int SQLSERVER = 2;

    public static int dbType = SQLITE;
    public static boolean dbExists;

    public static String resetValuePath = "";
    public static String lAddr = "";
    public static String lName = "";
    public static String lUser = "";
    public static String lPwd = "";
    public static String licencePath = "";

    public static String databaseFileName = "";
    public static String styleFileName = "";
    public static String markerFileName = "";
    public static String patternFileName = "";
    public static String logoFileName = "";
    public static String geotecDir = "";
    public static String appendix = "";
    public static String figure = "";
    public static String sqlserverDb = "";
    public static String databaseBck = "";
    public static String databaseTemplate = "";
    public static String currentSite = "";
    public static String currentBoring = "";
    public static String currentSiteMss = "";
    public static String currentBoringMss = "";
    public static String currentSample = "";
    public static String currentPiezo = "";
    public static String currentTable = "";
    public static String appDate = "";
    public static String androidVersion = "";
    /**
     * Only replaced by getInfo when the package version name is found; otherwise it keeps this
     * initial value.
     */
    public static float appVersion = 8.11f;
    public static float databaseVersion = 8.11f;
    public static float newAvailableVersion = 8.11f;
    public static Page currentPage;
    public static double currentDepth;
    public static final int  FULL_PAGE = 1;
    public static final int  FULL_WIDTH = 2;
    public static final int  FULL_HEIGHT = 3;
    public static final int  ZOOM_50 = 4;
    public static int scaleType = FULL_PAGE;
    public static final int  NONE = 0;
    public static final int  ZOOM_100 = 5;
    public static final int  ZOOM_200 = 6;
    public static final int  ZOOM_400 = 7;
    public static int previousScaleType = FULL_PAGE;
    public static Marker[] markers;
    public static int nbrMarkers;
    public static Pattern[] patterns;
    public static int nbrPatterns;
    public static Unicode[] symbols;
    public static boolean usePatternFile;
    public static boolean useMarkerFile;

    public static final int  PORTRAIT = 1;
    public static final int  LANDSCAPE = 2;
    public static int currentOrientation = PORTRAIT;

    public static boolean newData;
    public static boolean newDatabase = true;
    public static boolean sendPreviewByEmail;
    public static boolean newStyle;
    public static boolean frenchDatabase = true;
    public static boolean frenchStyleFile = true;
    public static DisplayMetrics dm;
    public static Context currentContext;
    public static boolean redrawMode;
    public static boolean previewMode;
    public static boolean camExist = false;
    public static boolean debug;
    public static boolean enableGPS = false;
    public static boolean bitmapMode;
    public static boolean infoType;
    /**
     * pixPerMM is derived from pixPerInch, for example 160 / 25.4 ≈ 6.3 pixels per millimetre.
     */
    public static float pixPerMM;
    public static float pixPerInch;
    public static final float DEFAULT_DISPLAY_WIDTH  = 1280;
    public static final float DEFAULT_DISPLAY_HEIGHT = 752;
    public static final float DEFAULT_PIXEL_PER_INCH = 160;
    public static final float DEFAULT_ACTION_BAR_HEIGHT = 90;
    public static int[] colors;
    public static boolean formColumnar = true;
    public static boolean appMTQ = true;

    /**
     * Param.init runs before the preference reads. The later steps need a Context that supplies
     * resources, display metrics and a package manager.
     */
    public static void getInfo(Context context) {

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // Requires versionName to be a plain decimal number that Float.valueOf can parse.
            appVersion = Float.valueOf(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Util.showMessage(e.toString());
        }

        androidVersion = Build.VERSION.RELEASE;
        Param.init(context);
        // The timestamp is a fixed constant, so appDate is the same on every run; it is formatted
        // in the device's default time zone.
        long time = 1685563296808L;
        Date date = new Date(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        appDate = simpleDateFormat.format(date);

        geotecDir = Pref.getString(context, "geotab", "GeotecDir", "");
        resetValuePath = Pref.getString(context, "geotab", "ResetValuePath", "https://www.vendor.example/download/app/");
        databaseFileName = Pref.getString(context, "geotab", "DatabaseFileName", "");
        databaseTemplate = Pref.getString(context, "geotab", "DatabaseTemplate", "");
        logoFileName = Pref.getString(context, "geotab", "LogoFileName", "");
        styleFileName = Pref.getString(context, "geotab", "StyleFileName", "");
        markerFileName = Pref.getString(context, "geotab", "MarkerFileName", "");
        patternFileName = Pref.getString(context, "geotab", "PatternFileName", "");
        currentSite = Pref.getString(context, "geotab", "CurrentSite", "");
        currentBoring = Pref.getString(context, "geotab", "CurrentBoring", "");
        currentSiteMss = Pref.getString(context, "geotab", "CurrentSiteMss", "");
        currentBoringMss = Pref.getString(context, "geotab", "CurrentBoringMss", "");
        appendix = Pref.getString(context, "geotab", "Appendix", "");
        figure = Pref.getString(context, "geotab", "Figure", "");
        // Unlike the other strings, this one defaults to a single space.
        nil = Pref.getString(context, "geotab", "Nil", " ");
        infoType = Pref.getBoolean(context, "geotab", "InfoType", true);
        enableGPS = Pref.getBoolean(context, "geotab", "EnableGPS", true);
        bitmapMode = Pref.getBoolean(context, "geotab", "ParamBitmap", true);
        newAvailableVersion = Pref.getFloat(context,"geotab", "NewAvailableVersion", 0);
        formColumnar = Pref.getBoolean(context, "geotab", "FormColumnar", true);
        sendPreviewByEmail = Pref.getBoolean(context, "geotab", "SendPreviewByEmail", true);

        // Both fields start from the same stored value, defaulting to ZOOM_100.
        scaleType = previousScaleType = Pref.getInt(context, "geotab", "ScaleType", ZOOM_100);

        // Each value is read through Pref.getEncrypted with a stored default, and the four results
        // are joined below into licencePath.
        lAddr = Pref.getEncrypted(context, "geotab", "LAddr", "K:5587445552484181908a6955384f453e54867aa1664ca2759669798b7b");
        lName = Pref.getEncrypted(context, "geotab", "LName", "K:178884228118393726756d6c794846537b4885876a9c9b6b96a171a6a1");
        lUser = Pref.getEncrypted(context, "geotab", "LUser", "K:2668125422259584646e4d6c7248466c5b4863876a7a9b6b74a17184a17381656f9076");
        lPwd = Pref.getEncrypted(context, "geotab", "LPwd", "K:373448131338410360887b6f817e715c4e");
        // Builds a semicolon-separated connection string: the address, followed by databaseName,
        // user and password entries.
        licencePath = lAddr + ";databaseName=" + lName + ";user=" + lUser + ";password=" + lPwd;
        dm = context.getResources().getDisplayMetrics();
        // A zero or missing ydpi leaves pixPerInch at its previous value, which is 0 on the first
        // run.
        if ((dm != null) && (dm.ydpi > 0))
            pixPerInch = dm.ydpi;
        pixPerMM = pixPerInch / 25.4f;
        // Eleven fixed colours, indexed 0 to 10. An index of 11 or more would throw.
        colors = new int[11];
        colors[0] = Color.RED;
        colors[1] = Color.GREEN;
        colors[2] = Color.BLUE;
        colors[3] = Color.CYAN;
        colors[4] = Color.MAGENTA;
        colors[5] = Color.YELLOW;
        colors[6] = Color.BLACK;
        colors[7] = Color.DKGRAY;
        colors[8] = Color.GRAY;
        colors[9] = Color.LTGRAY;
        colors[10] = Color.WHITE;
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            // this device has a camera
            camExist=true;
        symbols = Unicode.init();
    }


    public static Page getPage() {
        return currentPage;
    }

    static public String activityTitle() {
        return (currentSite + "  " + currentBoring);
    }

    /**
     * The row number is 1-based, so currentRow 0 in a 5-row table shows "1", the OF string, then
     * "5". A null table gives an empty string.
     */
    static public String activityTitle(Table table) {
        if (table==null)
            return "";
        return (activityTitle() + "  " + (table.currentRow + 1) + getContext().getResources().getString(R.string.OF) + table.nbrRows());
    }

    static public void setContext(Context context) {
        currentContext  = context;
    }

    static public Context getContext() {
        return currentContext;
    }

    /**
     * Unwraps ContextWrapper layers recursively until an Activity is found. It returns null for
     * null or for any other Context type.
     */
    static public Activity getActivity(Context context) {
        if (context == null)
            return null;
        else if (context instanceof Activity)
            return (Activity) context;
        else if (context instanceof ContextWrapper)
            return getActivity(((ContextWrapper) context).getBaseContext());

        return null;
    }

    static public Activity getActivity() {
        return getActivity(getContext());
    }

    /**
     * Compares the display width and height in pixels. A square display counts as PORTRAIT.
     */
    public static int getOrientation(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return (size.x > size.y) ? LANDSCAPE : PORTRAIT;
    }

    public static int getOrientation() {
        return getOrientation(getContext());
    }

    /**
     * A negative orientation means "use Param.getOrientation()". A value of 0 follows the sensor,
     * and 1 or 2 lock it to portrait or landscape. Any other value leaves the requested
     * orientation unchanged. The context must be an Activity.
     */
    public static void setOrientation(Context context, int orientation) {
        Activity activity = (Activity) context;
        if (orientation < 0)
            orientation = Param.getOrientation();
        if (orientation == 0)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else if (orientation == PORTRAIT)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else if (orientation == LANDSCAPE)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    public static void setOrientation(Context context) {
        setOrientation(context, -1);
    }
    /**
     * The current orientation is measured through the stored context from getContext, not the
     * argument, and then locked on the given activity.
     */
    public static void freezeOrientation(Context context) {
        setOrientation(context, getOrientation());
    }

    /**
     * Param.getLanguage 0 follows the system language, FRENCH picks "fr" and ENGLISH picks "en".
     * Any other value sets no locale and does nothing.
     */
    public static void setLanguage(Context context, boolean restart) {
        Activity activity = (Activity) context;
        String startLanguageInternal = Resources.getSystem().getConfiguration().locale.getLanguage();
        int language = Param.getLanguage();
        Locale locale = null;
        if (language == 0)
            locale = new Locale(startLanguageInternal.toLowerCase());
        else if (language == FRENCH)
            locale = new Locale("fr");
        else if (language == ENGLISH)
            locale = new Locale("en");
        if (locale!= null) {
            Locale.setDefault(locale);
            Configuration config = context.getResources().getConfiguration();
            config.locale = locale;
            // The configuration is updated on the application context's resources, so the new
            // locale applies beyond this activity.
            context.getApplicationContext().getResources().updateConfiguration(config, null);
            // A restart opens the Geotab activity and finishes the current one, so its layout is
            // inflated again with the new locale.
            if (restart) {
                activity.startActivity(new Intent(context, Geotab.class));
                activity.finish();
            }
        }
    }
}

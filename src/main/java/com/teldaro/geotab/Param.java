/*
 * Keeps the viewer's display settings in static fields and loads them from the "geotab"
 * preferences with init. create builds a modal dialog to edit them. Radio buttons and check boxes
 * write the static fields at once, then re-sync their group through setLanguage, setOrientation,
 * setScaleType and setTopDepthType. The typed scale and top depth are read only when OK or Cancel
 * calls saveValues. On OK, saveValues compares the edited fields with the stored preferences to
 * decide what must be refreshed, then writes them back; on Cancel it reloads the stored values
 * with init.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class Param {
    /**
     * Activity from the last create call; saveValues uses it for preferences, the input method
     * service and the Info refresh calls.
     */
    private static Context mContext;
    /**
     * Fallback depth scale, used as the preference default and by getScale whenever the value is
     * zero or less.
     */
    private static final int DefaultDepthScale = 50;

    /**
     * Hold the values typed in the scale and top-depth fields; getScale and getTDepth overwrite
     * them from the text whenever it is not empty.
     */
    private static float mTopDepth, mDepthScale;
    private static boolean mBitmap, mShowFmtField;
    private static boolean mCalcXY;
    /**
     * Both take Imposed or Style; Style, 0, is also what the third language and orientation
     * buttons store.
     */
    private static int mScaleType, mTopDepthType;
    private static boolean mReverse;

    private static int mOrientation, mLanguage;
    /**
     * The dialog from create; every listener reaches its views through this field.
     */
    private static AlertDialog aDialog;
    /**
     * setLanguage sets this and create clears it after its own setup, so on OK it is true only if
     * a language button was clicked, even one that kept the same language.
     */
    private static boolean mChangeLanguage;
    private static final int Imposed = 1;
    private static final int Style = 0;

    /**
     * Reloads every persisted field except the format-field flag; missing keys fall back to Style,
     * true, the default scale, 0 or false. The Cancel path calls this to discard edits already
     * written to the fields.
     */
    public static void init(Context context) {
        mLanguage   = Pref.getInt(context, "geotab", "ParamLanguage", Style);
        mOrientation= Pref.getInt(context, "geotab", "ParamOrientation", Style);
        mBitmap     = Pref.getBoolean(context, "geotab", "ParamBitmap", true);
        mScaleType  = Pref.getInt(context, "geotab", "ParamScaleType", Style);
        mDepthScale = Pref.getFloat(context, "geotab", "ParamDepthScale", DefaultDepthScale);
        mTopDepthType= Pref.getInt(context, "geotab", "ParamTopDepthType", Style);
        mTopDepth    = Pref.getFloat(context, "geotab", "ParamTopDepth", 0);
        mCalcXY     = Pref.getBoolean(context, "geotab", "ParamCalcXY", true);
        mReverse    = Pref.getBoolean(context, "geotab", "ParamReverse", false);
    }
    public static int getLanguage() { return mLanguage; }
    public static int getOrientation() { return mOrientation; }
    public static boolean getBitmap() { return mBitmap; }
    public static int getScaleType() { return mScaleType; }
    /**
     * Returns 0 rather than the stored scale while the type is Style; with Imposed and 75 stored
     * it returns 75.
     */
    public static float getDepthScale() { return mScaleType == Style ? 0 : mDepthScale; }
    public static int getTopDepthType() { return mTopDepthType; }
    /**
     * Same rule as the scale: 0 under Style, otherwise the stored top depth.
     */
    public static float getTopDepth() { return mTopDepthType == Style ? 0 : mTopDepth; }
    public static boolean getCalcXY() { return mCalcXY; }
    public static boolean getReverse() { return mReverse; }
    
    /**
     * Builds and shows the dialog, wires each control to its static field, then syncs the controls
     * with the loaded values.
     */
    public static void create(Activity activity) {
        mContext = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.param, (ViewGroup)activity.findViewById(R.id.param_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // saveValues runs before dismiss because it reads the dialog's current focus and
                // its edit fields.
                saveValues(aDialog, true);
                dialog.dismiss();
           }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel also goes through saveValues; with false it hides the keyboard and calls
                // init, undoing clicks already stored in the fields.
                saveValues(aDialog, false);
                dialog.dismiss();
           }
        });
        builder.setNeutralButton(activity.getResources().getString(R.string.PARAM_SUPPORT), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens ResetValue without saving or reverting anything edited here.
                ResetValue.create(activity);
           }
        });
        // The view lookups below go through the dialog returned here.
        aDialog = Util.builderShow(builder);
        
        RadioButton rbLangFR = (RadioButton) aDialog.findViewById(R.id.rbLangFR);
        rbLangFR.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each language button stores its value, then setLanguage re-checks the three
                // buttons and marks the language as changed.
                mLanguage = Info.FRENCH;
                setLanguage(aDialog);
            }
        });
        RadioButton rbLangEN = (RadioButton) aDialog.findViewById(R.id.rbLangEN);
        rbLangEN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mLanguage = Info.ENGLISH;
                setLanguage(aDialog);
            }
        });
        RadioButton rbLangTab = (RadioButton) aDialog.findViewById(R.id.rbLangTab);
        rbLangTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mLanguage = Style;
                setLanguage(aDialog);
            }

        });
        RadioButton rbPortrait = (RadioButton) aDialog.findViewById(R.id.rbPortrait);
        rbPortrait.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mOrientation = Info.PORTRAIT;
                setOrientation(aDialog);
            }
        });
        RadioButton rbLandscape = (RadioButton) aDialog.findViewById(R.id.rbLandscape);
        rbLandscape.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mOrientation = Info.LANDSCAPE;
                setOrientation(aDialog);
           }

        });
        RadioButton rbOrientTab = (RadioButton) aDialog.findViewById(R.id.rbOrientTab);
        rbOrientTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mOrientation = Style;
                setOrientation(aDialog);
           }

        });
        final CheckBox cbBitmap = (CheckBox) aDialog.findViewById(R.id.cbBitmap);
        cbBitmap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles the field and forces the box to mirror it, so the field stays the source
                // of truth.
                mBitmap = !mBitmap;
                cbBitmap.setChecked(mBitmap);
            }
        });      

        final CheckBox cbFmtField = (CheckBox) aDialog.findViewById(R.id.cbFmtField);
        cbFmtField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mShowFmtField = !mShowFmtField;
                cbFmtField.setChecked(mShowFmtField);
            }      
        });

        RadioButton rbScaleImposed = (RadioButton) aDialog.findViewById(R.id.rbScaleImposed);
        rbScaleImposed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mScaleType = Imposed;
                setScaleType(aDialog);
           }
        });
        RadioButton rbScaleStyle = (RadioButton) aDialog.findViewById(R.id.rbScaleStyle);
        rbScaleStyle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mScaleType = Style;
                setScaleType(aDialog);
            }
        });
        final TextView tvScaleStyle = (TextView) aDialog.findViewById(R.id.tvScaleStyle);
        EditText etScale = (EditText) aDialog.findViewById(R.id.etScale);
        // The field starts with the stored scale even when the type is Style.
        etScale.setText(Util.formatNumber("%.1f", mDepthScale));
 
        RadioButton rbTopDepthImposed = (RadioButton) aDialog.findViewById(R.id.rbTopDepthImposed);
        rbTopDepthImposed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTopDepthType = Imposed;
                setTopDepthType(aDialog);
           }
        });
        RadioButton rbTopDepthStyle = (RadioButton) aDialog.findViewById(R.id.rbTopDepthStyle);
        rbTopDepthStyle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTopDepthType = Style;
               setTopDepthType(aDialog);
           }

        });
        final TextView tvTopDepthStyle = (TextView) aDialog.findViewById(R.id.tvTopDepthStyle);
        EditText etTopDepth = (EditText) aDialog.findViewById(R.id.etTopDepth);
        etTopDepth.setText(Util.formatNumber("%.2f", mTopDepth));
 
        // With a page open, the labels beside the Style buttons show that page's own scale and top
        // depth.
        Page page = Info.currentPage;
        if (page != null) {
            float depthPerPage = page.depthPerPage1;
            float deltaPage    = page.logTop1MM - page.logBottom1MM;                    
            // E.g. depthPerPage 2 and top minus bottom 40 gives 2 / 40 * 1000 = 50. Equal top and
            // bottom give a float Infinity or NaN, not an exception.
            float scale = depthPerPage / deltaPage * 1000;
            tvScaleStyle.setText("(" + Util.formatNumber("%.1f", scale) + ")");
            // LOG_TOP_DEPTH defaults to "0"; non-numeric text makes Float.valueOf throw
            // NumberFormatException.
            float topDepth = Float.valueOf(page.getApplInfo("LOG_TOP_DEPTH", "0"));
            tvTopDepthStyle.setText("(" + Util.formatNumber("%.2f", topDepth) + ")");
        }

        final CheckBox cbCalcXY = (CheckBox) aDialog.findViewById(R.id.cbCalcXY);
        cbCalcXY.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCalcXY = !mCalcXY;
                cbCalcXY.setChecked(mCalcXY);
            }      
        });
        // Initial state comes from the field, which init loaded from preferences.
        cbCalcXY.setChecked(mCalcXY);
        
        final CheckBox cbReverse = (CheckBox) aDialog.findViewById(R.id.cbReverse);
        cbReverse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mReverse = !mReverse;
                cbReverse.setChecked(mReverse);
            }      
        });
        cbReverse.setChecked(mReverse);
        
        // These calls sync the radio groups with the fields; setLanguage also sets
        // mChangeLanguage, which is cleared below.
        setLanguage(aDialog);
        setOrientation(aDialog);
        setScaleType(aDialog);
        setTopDepthType(aDialog);
        // The format-field and bitmap boxes start from the session values in Info, not from the
        // preferences init read.
        mShowFmtField = Info.infoType;
        mBitmap       = Info.bitmapMode;
        cbFmtField.setChecked(mShowFmtField);
        cbBitmap.setChecked(mBitmap);
        mChangeLanguage = false;
    }
    /**
     * Applies the edits when save is true, otherwise reloads the stored values. Each comparison
     * runs before the writes at the end, so the preferences still hold the old values.
     */
    private static void saveValues(Dialog dialog, boolean save) {
        // If any view has focus, its soft keyboard is hidden and a redraw is requested.
        View focus = dialog.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            Info.redrawMode = true;
        }
        if (save) {     // Display new parameters
            if (mChangeLanguage)    Info.setLanguage(mContext, true);               
            // Orientation is reapplied only when it differs from the stored value.
            if (mOrientation   != Pref.getInt(mContext, "geotab", "ParamOrientation", Style))
                Info.setOrientation(mContext);
            EditText etScale   = (EditText) dialog.findViewById(R.id.etScale);
            // An empty scale field forces Style, whichever button was chosen.
            if (etScale.getText().toString().isEmpty())    mScaleType = Style;
            if (mScaleType     != Pref.getInt(mContext, "geotab", "ParamScaleType", Style)) Info.newData = true;
            // getScale also stores the parsed value in mDepthScale, so this comparison and the
            // later write use the same number.
            if (getScale(dialog) != Pref.getFloat(mContext, "geotab", "ParamDepthScale", DefaultDepthScale)) Info.newData = true;
            
            EditText etTopDepth   = (EditText) dialog.findViewById(R.id.etTopDepth);
            // An empty top-depth field likewise forces Style.
            if (etTopDepth.getText().toString().isEmpty())    mTopDepthType = Style;
            if (mTopDepthType != Pref.getInt(mContext, "geotab", "ParamTopDepthType", Style)) Info.newData = true;
            if (getTDepth(dialog) != Pref.getFloat(mContext, "geotab", "ParamTopDepth", 0)) Info.newData = true;
            
            // When Info.currentPage is set, its bitmap is recycled and dropped so it gets rebuilt
            // in the new mode.
            if (mBitmap      != Pref.getBoolean(mContext, "geotab", "ParamBitmap", true)) {
                Page page = Info.currentPage; 
                Info.newData   = true;
                if ((page != null) && (page.bitmap != null) && !page.bitmap.isRecycled()) page.bitmap.recycle(); 
                // Info.bitmapMode still holds the old mode here; it is updated just below.
                Info.redrawMode  = !Info.bitmapMode;    
                if (page != null) page.bitmap = null;            
            }
            Info.infoType = mShowFmtField;
            Info.bitmapMode = mBitmap;
            // Writes the new values, so the next init or comparison sees them.
            Pref.setInt    (mContext, "geotab", "ParamLanguage", mLanguage);
            Pref.setInt    (mContext, "geotab", "ParamOrientation", mOrientation);
            Pref.setInt    (mContext, "geotab", "ParamScaleType", mScaleType);
            Pref.setInt    (mContext, "geotab", "ParamTopDepthType", mTopDepthType);
            Pref.setBoolean(mContext, "geotab", "ParamBitmap", mBitmap);
            Pref.setBoolean(mContext, "geotab", "InfoType", mShowFmtField);
            Pref.setFloat (mContext, "geotab", "ParamDepthScale", getScale(dialog));
            Pref.setFloat (mContext, "geotab", "ParamTopDepth", getTDepth(dialog));
            Pref.setBoolean(mContext, "geotab", "ParamCalcXY", mCalcXY);
            Pref.setBoolean(mContext, "geotab", "ParamReverse", mReverse);
            // Invalidates the page only when some step, here or earlier, left Info.newData true.
            if (Info.newData && Info.currentPage != null) Info.currentPage.invalidate();
         } else init(mContext);
    }

    /**
     * Checks exactly the button matching mLanguage and marks the language as changed.
     */
    private static void setLanguage(Dialog dialog) {
        RadioButton rbLangFR = (RadioButton) dialog.findViewById(R.id.rbLangFR);
        RadioButton rbLangEN = (RadioButton) dialog.findViewById(R.id.rbLangEN);
        RadioButton rbLangTab= (RadioButton) dialog.findViewById(R.id.rbLangTab);
        rbLangTab.setChecked(mLanguage == Style);
        rbLangFR.setChecked(mLanguage == Info.FRENCH);
        rbLangEN.setChecked(mLanguage == Info.ENGLISH);
        mChangeLanguage = true;
    }
    private static void setOrientation(Dialog dialog) {
        RadioButton rbPortrait  = (RadioButton) dialog.findViewById(R.id.rbPortrait);
        RadioButton rbLandscape = (RadioButton) dialog.findViewById(R.id.rbLandscape);
        RadioButton rbOrientTab = (RadioButton) dialog.findViewById(R.id.rbOrientTab);

        rbOrientTab.setChecked(mOrientation == Style);
        rbPortrait.setChecked(mOrientation == Info.PORTRAIT);
        rbLandscape.setChecked(mOrientation == Info.LANDSCAPE);
    }
    /**
     * Calling getScale here also commits the typed scale into mDepthScale and replaces a
     * non-positive value with 50.
     */
    static void setScaleType(Dialog dialog) {
        RadioButton rbScaleImposed  = (RadioButton) dialog.findViewById(R.id.rbScaleImposed);
        RadioButton rbScaleStyle = (RadioButton) dialog.findViewById(R.id.rbScaleStyle);

        rbScaleImposed.setChecked(mScaleType == Imposed);
        rbScaleStyle.setChecked(mScaleType == Style || getScale(dialog) <= 0);
    }
    static void setTopDepthType(Dialog dialog) {
        RadioButton rbTopDepthImposed = (RadioButton) dialog.findViewById(R.id.rbTopDepthImposed);
        RadioButton rbTopDepthStyle   = (RadioButton) dialog.findViewById(R.id.rbTopDepthStyle);

        rbTopDepthImposed.setChecked(mTopDepthType == Imposed);
        rbTopDepthStyle.setChecked(mTopDepthType == Style);
    }
    /**
     * Parses the field if it is not empty, otherwise keeps the last value; zero or less becomes
     * 50. E.g. "0" or "-3" gives 50, "75" gives 75.
     */
    private static float getScale(Dialog dialog) {
        EditText etScale = (EditText) dialog.findViewById(R.id.etScale);
        if (!etScale.getText().toString().isEmpty()) 
            mDepthScale  = Util.toFloat(etScale.getText().toString());
        if (mDepthScale <= 0) mDepthScale = DefaultDepthScale;
        return mDepthScale;
    }
    /**
     * Parses the field if it is not empty, otherwise keeps the last value; there is no range
     * check, so negatives pass through.
     */
    private static float getTDepth(Dialog dialog) {
        EditText etTopDepth = (EditText) dialog.findViewById(R.id.etTopDepth);
        if (!etTopDepth.getText().toString().isEmpty()) 
           mTopDepth = Util.toFloat(etTopDepth.getText().toString());
        return mTopDepth;
    }
}

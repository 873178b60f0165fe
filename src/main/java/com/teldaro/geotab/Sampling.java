/*
 * Drives the sample-entry form for the current site and boring: a Table of sample runs and
 * subsamples (tP) is shown one row at a time through views described by the Text entries in texts,
 * with a second table (tS) of property values for the current sample laid out as a grid below it.
 * onCreateView runs setTexts, getSamples and getProperties in that order, then showData copies the
 * current row into the views and shows or hides groups of views according to the sample state.
 * Edits flow back through the AutoCalcData focus listener, which writes the Field values, derives
 * linked depths, lengths, percentages and blow counts, and calls showData again. Navigation, add
 * and subsample actions save through Form.saveData before moving currentRow, and most tables,
 * arrays and flags are static, so they are shared with any other instance of the form.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/*SqLite registered Sampling form*/
public class Sampling extends Fragment
{
    /**
     * View references used as scratch slots by the builder and refresh methods; each assignment
     * replaces the previous one, so they hold only the last view found or created.
     */
    private ImageButton ddl;
    private TextView tv;
    private TextView tvb;
    private EditText et;
    private Button tb;
    private CheckBox cb;
    private RelativeLayout rlP, rlS;

    //STATIC
    private static final String mFormName = "Sampling";
    /**
     * Sample table name and its column list; getSamples discards tP when the loaded table has
     * fewer fields than this array, and staticFields hands out this same array. onCreateView
     * reassigns both to identical values each time.
     */
    private static String   tNameP = Sql.SAMPLE;
    private static String[] cNamesP = {Sql.SITE_NO, Sql.BORING_NO, Sql.SAMPLE_NO, Sql.GENERIC_NO, Sql.SUB_SAMPLE,
                                       Sql.STATE, "TYPE", Sql.SAMPLING_DATE, Sql.CALIBER, Sql.TUBE_NO,
                                       Sql.DEPTH, Sql.LENGTH, Sql.DEPTH_BOTTOM, Sql.RECOVERY, Sql.LENGTH_REC, "RQD",
                                       Sql.LENGTH_RQD, "N1", "N2", "N3", "N4", "N",
                                       Sql.REMARK_N, "DESCRIPTION"};
    /**
     * Property-value table and its columns; the first nbrHidden names are key columns filled from
     * the current sample row and never shown, while the remaining four line up, in this order,
     * with the four grid entries that follow BTN_COL_DEL in texts.
     */
    private static String   tNameS = Sql.PROPERTY_VALUE;
    private static String[] cNamesS = {Sql.SITE_NO, Sql.BORING_NO, Sql.SAMPLE_NO, Sql.DEPTH_TOP, Sql.DEPTH_BOTTOM,
                                       Sql.PROPERTY, Sql.VALUE1, Sql.VALUE2, Sql.REMARK};
    /**
     * Both lists are read in getSamples from SelectFields and SelGrid and appended to the sample
     * query; dynamicFields also drives the extra views numbered from LBL_FIRST and FLD_FIRST.
     */
    private static String[] dynamicFields;                              //selected fields
    private static String[] gridFields;                                 //suplementary fields for grid selection

    /**
     * View ids follow a numbering that showData relies on: each hundred block is one display
     * group, labels use offsets 0 to 49 in the block and edit texts the same offset plus 50. Block
     * 1 (tube, 130 and 180) shows only for intact samples, block 2 (caliber) for remoulded or
     * core, block 3 (recovery) for remoulded, intact or core, block 4 (blow counts) for remoulded
     * only and block 5 (RQD and second caliber) for core only; block 0 is always shown.
     */
    private static final int LBL_INCR          = 5;
    private static final int FLD_INCR          = 6;
    private static final int LBL_RUN_NO        = 11;
    private static final int FLD_RUN_NO        = 50;
    private static final int FLD_SS_NO         = 51;
    private static final int LBL_SS_NO         = 12;
    private static final int FLD_TYPE          = 52;
    private static final int BTN_SAME_PREVIOUS = 9;
    private static final int LBL_SAME_PREVIOUS = 8;
    private static final int LBL_SAMPLE_NO     = 13;
    private static final int LBL_SAMPLE_NO_VAL = 14;
    private static final int LBL_DATE          = 16;
    private static final int FLD_DATE          = 53;
    private static final int LBL_TYPE          = 15;
    private static final int FLD_CALIBER       = 280;
    private static final int LBL_CALIBER       = 230;
    private static final int FLD_CALIBER2      = 583;
    private static final int LBL_CALIBER2      = 533;
    private static final int LBL_TUBE          = 130;
    private static final int FLD_TUBE          = 180;
    private static final int LBL_DEPTH         = 17;
    private static final int FLD_DEPTH         = 54;
    private static final int LBL_DEPTH_BOTTOM  = 18;
    private static final int FLD_DEPTH_BOTTOM = 55;
    private static final int LBL_LENGTH        = 19;
    private static final int FLD_LENGTH        = 56;
    /**
     * Recovery ids sit at offsets 30 to 39 of block 3 (labels 330 to 339, fields 380 to 389);
     * showData hides offsets 30 to 39 of blocks 3 to 5 for subsamples, so recovery, blow counts
     * and RQD appear only on a run's main row.
     */
    private static final int LBL_REC           = 330;
    private static final int FLD_REC_LENGTH    = 380;
    private static final int LBL_REC_DIV       = 331;
    private static final int FLD_REC_LENGTH_ECH= 381;
    private static final int FLD_REC           = 382;
    private static final int LBL_REC_PERCENT   = 332;
    private static final int LBL_RQD           = 530;
    private static final int FLD_RQD_LENGTH    = 580;
    private static final int LBL_RQD_DIV       = 531;
    private static final int FLD_RQD_LENGTH_ECH= 581;
    private static final int FLD_RQD           = 582;
    private static final int LBL_RQD_PERCENT   = 532;
    private static final int LBL_NBLOWS        = 431;
    private static final int LBL_N             = 432;
    private static final int LBL_REM_N         = 433;
    private static final int FLD_REM_N         = 486;
    private static final int LBL_DESCRIPTION   = 40;
    private static final int FLD_DESCRIPTION   = 90;
    /**
     * Selected fields get consecutive ids upward from these two bases, so the index of a name in
     * dynamicFields added to LBL_FIRST or FLD_FIRST finds its label and edit text in showData.
     */
    private static final int LBL_FIRST         = 700;
    private static final int FLD_FIRST         = 800;      //selectable fields
    /**
     * Ids above BTN_COL_DEL belong to the property-value grid: AutoCalcData switches to tS for
     * them, and getSamples skips every entry from LBL_COL_DEL up. The header labels sit between
     * these two values, and BTN_EXPAND is placed only with grid row 0.
     */
    private static final int BTN_COL_DEL       = 999;
    private static final int LBL_COL_DEL       = 899;
    private static final int LBL_COL_PROP      = 905;
    private static final int FLD_COL_PROP      = 1005;
    private static final int LBL_COL_VALUE1    = 906;
    private static final int FLD_COL_VALUE1    = 1006;
    private static final int LBL_COL_VALUE2    = 907;
    private static final int FLD_COL_VALUE2    = 1007;
    private static final int LBL_COL_REMARK    = 908;
    private static final int FLD_COL_REMARK    = 1008;
    private static final int BTN_EXPAND        = 1095;
    private static final int FLD_N1            = 481;
    private static final int FLD_N2            = 482;
    private static final int FLD_N3            = 483;
    private static final int FLD_N4            = 484;
    private static final int FLD_N             = 485;
    /**
     * State button ids 1 to 4 double as the state codes returned by getState, while setState and
     * addNewRecord take a 0-based index into the four arrays below, so getState() - 1 converts one
     * into the other (grab 1 to index 0, core 4 to index 3).
     */
    private static final int TVB_SUB_SAMPLE    = 7;
    private static  final int TVB_STATE_GRA    = 1;
    private static  final int TVB_STATE_REM    = 2;
    private static  final int TVB_STATE_INT    = 3;
    private static  final int TVB_STATE_COR    = 4;
    /**
     * Per-state tables indexed 0 to 3 in the order grab, remoulded, intact, core: the letter
     * written to the STATE column, the button label, the default sample type and the default run
     * length used by addNewRecord. getSamples overwrites labels, types and lengths from the STATE
     * field's descriptions whenever a new table is loaded.
     */
    private static  String[] mStateCh = {"G", "R", "I", "C"};
    private static  String[] mStateLabel = {"", "", "", ""};
    private static String[] mStateType =      {"GB", "SS", "ST", "CR"};
    private static double[] mStateLength =    {0.3048, 0.6096, 0.6096, 1.524};
    /**
     * Index of the state used for the next new record; assigned by setState and by showData from
     * the state buttons.
     */
    private static int mStateIndex = TVB_STATE_GRA;
    private static final int nbrHidden = 5;                             //nbr of leading columns not shown in prop/val table

    /**
     * Set when another editing form is launched from the menu; onResume then restarts the activity
     * so this form reloads, and resets both.
     */
    private static boolean selectingFields, editingTable;

    private ArrayList<TextView> tvbStateArray = new ArrayList<>();

    /**
     * Orientation recorded when the table is loaded and after each visibility change;
     * setUserVisibleHint skips the save on hide when the orientation differs, that is when hiding
     * came with a rotation.
     */
    private static int frmOrientation;
    private int nbrRows = 0;
    private String sql = "";
    private static Table tP;                                            //Sample table
    private static Table tS;                                            //Property values table (property_value)
    private static Table tProp;                                         //Properties
    private static Text[] texts;
    /**
     * mHSV selects which container holds the grid, the plain layout or the one inside the
     * horizontal scroll view; mSamePrevious mirrors the SamePrevious preference and makes new runs
     * copy the length and type of the previous run.
     */
    private boolean newTable = false, mHSV = false, mSubSample = false, mSamePrevious = false;
    /**
     * mRunNo and mSubNo hold the run number and subsample letter of the row last shown or created,
     * and mSampleNo their concatenation; the unit codes are read from preferences in onCreateView
     * and after each menu action, and mFormat gives stored depths and lengths four decimals.
     */
    private String mSubNo = "", mRunNo = "", mSampleNo = "", mDepthUnits = "m4", mLengthUnits = "m4", mFormat = "%.4f",
                   mSampleType = "";
    private Context context;
    private View vp;
    private TextView tvbSubsample;
    /**
     * mSampleDepth and mSampleLength describe the run's main row as read from the database;
     * mSubSampleDepth and mSubSampleLength describe the current or last subsample and are
     * refreshed by showData, and together they decide where the next subsample starts and whether
     * one still fits.
     */
    private double mSampleDepth = 0, mSampleLength = 0.6096, mSubSampleDepth = 0, mSubSampleLength = 0.6096;

                                                                    //Recalculates dependent values when a field loses focus
    private View.OnFocusChangeListener AutoCalcData = new View.OnFocusChangeListener() {
        // Handles focus loss for every calculated field of both tables. The edited Field comes
        // from the view tag, the row from the view id, and one branch per field name writes the
        // field and the values derived from it; the final step stores plain fields as typed and
        // refreshes through showData. Early returns leave the table untouched when nothing
        // changed.
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Gaining focus does nothing; all work happens when the user leaves the field.
            if (hasFocus) { return; }

            // Main-form fields edit tP; grid fields, whose ids are all above BTN_COL_DEL, switch
            // to tS below.
            Table table = tP;
            EditText edit = (EditText) v;
            String value = edit.getText().toString();
            int id = edit.getId();

            // The increment box is not tied to a Field: a valid number is converted from the depth
            // display units to stored units and saved as the DepthIncrement preference, which
            // addNewRecord uses as the minimum step between runs.
            if (id == FLD_INCR)
            {
                if (Util.isValidNumber(value))
                {
                    float incr = Units.convertFrom(mDepthUnits, Util.toFloat(value));
                    Pref.setFloat(context, "geotab", "DepthIncrement", incr);
                    showData();
                }
                return;
            }

            // Edit texts carrying no Field in their tag are ignored.
            Field field = (Field) edit.getTag();
            if (field == null) { return; }
            if (id > BTN_COL_DEL) { table = tS; }          //prop/val table
            if (table == null) { return; }

            // Grid rows are decoded from the view id with Text.getRow; main-form edits always
            // target tP's current row. Rows outside the table stop here.
            int row = id > BTN_COL_DEL ? Text.getRow(id) : table.currentRow;
            if (row < 0 || row >= table.nbrRows()) { return; }

            // The old value is kept before the change check because, for depth and length fields,
            // the end of the method compares the stored result with it.
            String oldValue = field.values.get(row);
            if (!Text.hasChanged(edit, field, row)) { return; }

            // Run number edits skip all calculation and go straight to the generic update at the
            // end.
            if (!field.name.equals(Sql.GENERIC_NO))
            {
                // Grid value fields pass through Util.formatNumber with the property format that
                // showData stores in the TAG_TITLE tag, while remarks are stored unchanged; these
                // fields save, refresh and return here without reaching the depth logic.
                if (field.name.equals(Sql.VALUE1) || field.name.equals(Sql.VALUE2) || field.name.equals(Sql.REMARK))
                {
                    if (!field.name.equals(Sql.REMARK))
                    {
                        String format = (String) edit.getTag(R.id.TAG_TITLE);
                        if (!value.isEmpty() && !format.isEmpty())
                        { value = Util.formatNumber(format, Util.toDouble(value)); }
                    }
                    field.update(row, value);
                    Form.setSaveCancel(table);
                    showData();
                    return;
                }

                if (field.name.equals("TYPE"))
                {
                    // Type and caliber typed on the first row become preferences that addNewRecord
                    // reads as defaults for later records.
                    if (tP.currentRow == 0) { Pref.setString(context, "geotab", "SampleType", value); }
                }
                else if (field.name.equals(Sql.CALIBER))
                {
                    if (tP.currentRow == 0) { Pref.setString(context, "geotab", "SampleCaliber", value); }
                }
                else if (field.name.equals("N2") || field.name.equals("N3"))
                {                                                   //N = N2 + N3
                    // Example: N2 "12" with N3 "15" stores N as "27"; when the edited count or the
                    // other one is empty, N is cleared.
                    String sum = "";
                    if (!value.isEmpty())
                    {
                        String n2, n3;
                        if (field.name.equals("N2"))
                        {
                            n3 = table.getField("N3").values.get(row);
                            n2 = value;
                        }
                        else
                        {
                            n2 = table.getField("N2").values.get(row);
                            n3 = value;
                        }
                        if (!n2.isEmpty() && !n3.isEmpty()) { sum = "" + (Util.toInteger(n2) + Util.toInteger(n3)); }
                    }
                    table.getField("N").update(row, sum);
                }
                else
                {
                    // Top, length and bottom come from the stored row; the branches treat a value
                    // at or below -1 as missing, since they combine only values greater than -1.
                    // input is the typed number, or 0 for an empty or non-decimal field.
                    String text = "";
                    float depth = Util.toFloat(table.getField(Sql.DEPTH).values.get(row));
                    float length = Util.toFloat(table.getField(Sql.LENGTH).values.get(row));
                    float bottom = Util.toFloat(table.getField(Sql.DEPTH_BOTTOM).values.get(row));
                    float input = (field.getType() == Field.DECIMAL && !value.isEmpty()) ? Util.toFloat(value) : 0.0F;
                    boolean recalc = false;

                    // Top depth edited: an empty entry derives the top as bottom minus length when
                    // both exist, otherwise keeps the stored top. A typed value is converted from
                    // display units and ignored when within 0.001 of the stored top. The bottom
                    // then follows as top plus length, e.g. top 3.0 with length 0.6096 gives
                    // 3.6096, and every grid row takes the new top and bottom.
                    if (field.name.equals(Sql.DEPTH))
                    {
                        if (value.isEmpty())
                        {
                            if (bottom > -1.0F && length > -1.0F) { depth = bottom - length; }
                        }
                        else
                        {
                            float converted = Units.convertFrom(mDepthUnits, input);
                            if (Math.abs(depth - converted) < 0.001) { return; }
                            depth = converted;
                        }
                        table.getField(Sql.DEPTH).update(row, Util.formatNumber(mFormat, depth));
                        if (depth > -1.0F && length > -1.0F) { bottom = depth + length; }
                        if (bottom > -1.0F) { text = Util.formatNumber(mFormat, bottom); }
                        table.getField(Sql.DEPTH_BOTTOM).update(row, text);
                        if (tS != null && tS.nbrFields() > 0 && tS.nbrRows() > 0)
                        for (int j = 0; j < tS.nbrRows(); j++)
                        {
                            // Grid rows holding a value or remark are written with update and
                            // blank rows, as judged by isEmpty, with set; the bottom and length
                            // branches below use the same split.
                            if (!isEmpty(tS, j))
                            {
                                tS.getField(Sql.DEPTH_TOP).update(j, Util.formatNumber(mFormat, depth));
                                tS.getField(Sql.DEPTH_BOTTOM).update(j, text);
                            }
                            else
                            {
                                tS.getField(Sql.DEPTH_TOP).set(j, Util.formatNumber(mFormat, depth));
                                tS.getField(Sql.DEPTH_BOTTOM).set(j, text);
                            }
                        }
                    }
                    else if (field.name.equals(Sql.DEPTH_BOTTOM))
                    {
                        // Bottom edited: an empty entry restores top plus length; a typed bottom
                        // within 0.001 of the stored one is ignored. The new bottom goes to every
                        // grid row and the length becomes bottom minus top, e.g. top 3.0 and
                        // bottom 3.5 give 0.5, which then triggers the percentage update below.
                        if (value.isEmpty())
                        {
                            if (depth > -1.0F && length > -1.0F) { bottom = depth + length; }
                        }
                        else
                        {
                            float converted = Units.convertFrom(mDepthUnits, input);
                            if (Math.abs(bottom - converted) < 0.001) { return; }
                            bottom = converted;
                        }
                        table.getField(Sql.DEPTH_BOTTOM).update(row, Util.formatNumber(mFormat, bottom));
                        if (tS != null && tS.nbrFields() > 0 && tS.nbrRows() > 0)
                        for (int j = 0; j < tS.nbrRows(); j++)
                        {
                            if (!isEmpty(tS, j))
                            { tS.getField(Sql.DEPTH_BOTTOM).update(j, Util.formatNumber(mFormat, bottom)); }
                            else
                            { tS.getField(Sql.DEPTH_BOTTOM).set(j, Util.formatNumber(mFormat, bottom)); }
                        }
                        if (depth > -1.0F && bottom > -1.0F) { length = bottom - depth; }
                        // Without a usable length the field receives text, which is still empty in
                        // this branch.
                        table.getField(Sql.LENGTH).update(row, length > -1.0F ? Util.formatNumber(mFormat, length) : text);
                        recalc = true;
                    }
                    else if (field.name.equals(Sql.LENGTH))
                    {
                        // Length edited: an empty entry derives it as bottom minus top when the
                        // bottom lies below the top; a typed length uses the length units and is
                        // ignored within 0.001 of the stored one. The bottom becomes top plus
                        // length and is copied to the grid, and recalc updates the percentages.
                        if (value.isEmpty())
                        {
                            if (depth > -1.0F && bottom > depth) { length = bottom - depth; }
                        }
                        else
                        {
                            float converted = Units.convertFrom(mLengthUnits, input);
                            if (Math.abs(length - converted) < 0.001) { return; }
                            length = converted;
                        }
                        table.getField(Sql.LENGTH).update(row, Util.formatNumber(mFormat, length));
                        if (depth > -1.0F && length > -1.0F) { bottom = depth + length; }
                        if (bottom > -1.0F) { text = Util.formatNumber(mFormat, bottom); }
                        table.getField(Sql.DEPTH_BOTTOM).update(row, text);
                        if (tS != null && tS.nbrFields() > 0 && tS.nbrRows() > 0)
                        for (int j = 0; j < tS.nbrRows(); j++)
                        {
                            if (!isEmpty(tS, j)) { tS.getField(Sql.DEPTH_BOTTOM).update(j, text); }
                            else { tS.getField(Sql.DEPTH_BOTTOM).set(j, text); }
                        }
                        recalc = true;
                    }
                    else if (field.name.equals(Sql.LENGTH_REC))
                    {
                        // Recovered length edited: when empty it is rebuilt from the recovery
                        // percentage, e.g. 80 percent of 0.6096 gives 0.48768; otherwise the typed
                        // length is converted. Recovery is then recomputed with two decimals, e.g.
                        // 0.5 over 0.6096 gives 82.02, or cleared when the run length is 0.001 or
                        // less.
                        float lengthRec;
                        if (value.isEmpty())
                        {
                            float rec = Util.toFloat(table.getField(Sql.RECOVERY).values.get(row));
                            lengthRec = (rec > -1.0F && length >= 0.0F) ? rec * length / 100.0F : -1.0F;
                        }
                        else { lengthRec = Units.convertFrom(mLengthUnits, input); }
                        table.getField(Sql.LENGTH_REC).update(row, Util.formatNumber(mFormat, lengthRec));
                        table.getField(Sql.RECOVERY).update(row, lengthRec > -1.0F && length > 0.001 ?
                                                             Util.formatNumber("%.2f", lengthRec / length * 100.0F) : text);
                    }
                    else if (field.name.equals(Sql.RECOVERY))
                    {
                        // Recovery percentage edited: an empty entry clears recovery and the
                        // recovered length; otherwise the recovered length is percentage times run
                        // length over 100, e.g. 80 on 0.6096 gives 0.48768 written with the
                        // four-decimal format, and it stays empty when the run length is not
                        // positive.
                        if (value.isEmpty()) { table.getField(Sql.RECOVERY).update(row, ""); }
                        else if (length > 0.0F) { text = Util.formatNumber(mFormat, input * length / 100.0F); }
                        table.getField(Sql.LENGTH_REC).update(row, text);
                    }
                    else if (field.name.equals(Sql.LENGTH_RQD))
                    {
                        // The two RQD branches mirror the recovery pair with LENGTH_RQD and RQD,
                        // e.g. an RQD of 50 on a run length of 1.524 gives an RQD length of 0.762.
                        float lengthRqd;
                        if (value.isEmpty())
                        {
                            float rqd = Util.toFloat(table.getField("RQD").values.get(row));
                            lengthRqd = (rqd > -1.0F && length >= 0.0F) ? rqd * length / 100.0F : -1.0F;
                        }
                        else { lengthRqd = Units.convertFrom(mLengthUnits, input); }
                        table.getField(Sql.LENGTH_RQD).update(row, Util.formatNumber(mFormat, lengthRqd));
                        table.getField("RQD").update(row, lengthRqd > -1.0F && length > 0.001 ?
                                                     Util.formatNumber("%.2f", lengthRqd / length * 100.0F) : text);
                    }
                    else if (field.name.equals("RQD"))
                    {
                        if (value.isEmpty()) { table.getField("RQD").update(row, ""); }
                        else if (length > 0.0F) { text = Util.formatNumber(mFormat, input * length / 100.0F); }
                        table.getField(Sql.LENGTH_RQD).update(row, text);
                    }

                    // Only a changed run length on the main form recomputes the percentages from
                    // the stored recovered and RQD lengths, RQD only for core samples; lengths of
                    // 0.001 or less are skipped to avoid dividing by a near-zero length.
                    if (recalc && id < BTN_COL_DEL && length > 0.001)  //length changed: update percentages
                    {
                        float lengthRec = Util.toFloat(table.getField(Sql.LENGTH_REC).values.get(row));
                        if (lengthRec >= 0.0F)
                        { table.getField(Sql.RECOVERY).update(row, Util.formatNumber("%.2f", lengthRec / length * 100.0F)); }
                        if (getState() == TVB_STATE_COR)
                        {
                            float lengthRqd = Util.toFloat(table.getField(Sql.LENGTH_RQD).values.get(row));
                            if (lengthRqd >= 0.0F)
                            { table.getField("RQD").update(row, Util.formatNumber("%.2f", lengthRqd / length * 100.0F)); }
                        }
                    }
                }
            }

            // Fields whose names contain neither the depth nor the length column name are stored
            // as typed here; the depth and length family were already written in converted form
            // above, and for them an unchanged stored value with non-empty input ends the method
            // before the refresh.
            if (!field.name.contains(Sql.DEPTH) && !field.name.contains(Sql.LENGTH)) { field.update(row, value); }
            else if (Units.areEqual(field.values.get(row), oldValue) && !value.isEmpty()) { return; }

            Form.setSaveCancel(table);
            showData();
        }
    };

    /**
     * Builds the static descriptor array that getSamples, addDataRow and showData walk to create
     * and fill views; it reads resources, so it runs only once the fragment is attached, from
     * onCreateView. Several constructor arguments are ids of other entries, such as FLD_RUN_NO
     * naming LBL_RUN_NO, so an entry can only reference ids that are also created. The grid part
     * depends on position: addDataRow finds BTN_COL_DEL and takes the next four entries as the
     * PROPERTY, VALUE1, VALUE2 and REMARK columns, in the order of cNamesS after its first
     * nbrHidden names.
     */
    private void setTexts()
    {
        //types: 1 label, 2 edit text, 3 edit text with list, 6 check box, 8 text view button
        texts = new Text[]{
        //Main table
        new Text("", "", 8, TVB_STATE_GRA, 10, -1, 9, -1, 20, 25, 0, 0),
        new Text("", "", 8, TVB_STATE_REM, 4, 1, 1, TVB_STATE_GRA, 20, 0, 0, 0),
        new Text("", "", 8, TVB_STATE_INT, 4, 1, 1, TVB_STATE_REM, 20, 0, 0, 0),
        new Text("", "", 8, TVB_STATE_COR, 4, 1, 1, TVB_STATE_INT, 20, 0, 0, 0),
        new Text("", getResources().getString(R.string.SAMPLING_SAME_PREVIOUS),
                                                       6, BTN_SAME_PREVIOUS, 4, 1, 1, TVB_STATE_COR, 20, 0, 0, 0),
        new Text("", "", 1, LBL_SAME_PREVIOUS, 4, 1, 1, BTN_SAME_PREVIOUS, 0, 0, 0, 0),
        new Text(tNameP, Sql.GENERIC_NO, 1, LBL_RUN_NO, 3, 1, 5, 1, 0, 25, 0, 0),
        new Text(tNameP, Sql.GENERIC_NO, 2, FLD_RUN_NO, 4, LBL_RUN_NO, 5, LBL_RUN_NO, 100, 0, 0, 0, 5),
        new Text("", "", 1, LBL_INCR, 4, LBL_RUN_NO, 1, FLD_RUN_NO, 40, 0, 0, 0),                   //1st row
        new Text(tNameP, "DEPTH_INCR", 2, FLD_INCR, 4, LBL_INCR, 1, LBL_INCR, 5, 0, 0, 0),
        new Text("", "", 8, TVB_SUB_SAMPLE, 3, LBL_RUN_NO, 5, LBL_RUN_NO, 0, 25, 0, 0),
        new Text(tNameP, Sql.SUB_SAMPLE, 2, FLD_SS_NO, 4, TVB_SUB_SAMPLE, 1, TVB_SUB_SAMPLE, 5, 0, 0, 0, 2),
        new Text(tNameP, Sql.SAMPLE_NO, 1, LBL_SAMPLE_NO, 4, TVB_SUB_SAMPLE, 5, 5, 0, 0, 0, 0),
        new Text(tNameP, "", 1, LBL_SAMPLE_NO_VAL, 4, LBL_SAMPLE_NO, 7, 6, 0, 0, 0, 0, 5),
        new Text(tNameP, Sql.SAMPLING_DATE, 1, LBL_DATE, 3, TVB_SUB_SAMPLE, 5, TVB_SUB_SAMPLE, 0, 25, 0, 0),
        new Text(tNameP, Sql.SAMPLING_DATE, 3, FLD_DATE, 4, LBL_DATE, 5, FLD_RUN_NO, 0, 0, 0, 0, 8),
        new Text(tNameP, "TYPE", 1, LBL_TYPE, 3, LBL_DATE, 5, LBL_DATE, 0, 25, 0, 0),
        new Text(tNameP, "TYPE", 3, FLD_TYPE, 4, LBL_TYPE, 5, FLD_DATE, 0, 0, 0, 0, 3),
        new Text(tNameP, Sql.CALIBER, 1, LBL_CALIBER, 4, LBL_TYPE, 5, LBL_DEPTH_BOTTOM, 0, 0, 0, 0),
        new Text(tNameP, Sql.CALIBER, 3, FLD_CALIBER, 4, LBL_TYPE, 1, LBL_CALIBER, 5, 0, 0, 0, 4),
        new Text(tNameP, Sql.CALIBER, 1, LBL_CALIBER2, 4, LBL_TYPE, 5, LBL_DEPTH_BOTTOM, 0, 0, 0, 0, 0),
        new Text(tNameP, Sql.CALIBER, 3, FLD_CALIBER2, 4, LBL_TYPE, 1, LBL_CALIBER2, 5, 0, 0, 0, 4),
        new Text(tNameP, Sql.TUBE_NO, 1, LBL_TUBE, 4, LBL_TYPE, 5, LBL_DEPTH_BOTTOM, 0, 0, 0, 0, 0),
        new Text(tNameP, Sql.TUBE_NO, 2, FLD_TUBE, 4, LBL_TYPE, 1, LBL_TUBE, 5, 0, 0, 0, 6),
        new Text(tNameP, Sql.DEPTH, 1, LBL_DEPTH, 3, LBL_TYPE, 5, LBL_TYPE, 0, 25, 0, 0),           //2nd row
        new Text(tNameP, Sql.DEPTH, 2, FLD_DEPTH, 4, LBL_DEPTH, 5, FLD_DATE, 0, 0, 0, 0, 4),
        new Text(tNameP, Sql.DEPTH_BOTTOM, 1, LBL_DEPTH_BOTTOM, 4, LBL_DEPTH, 1, FLD_DEPTH, 40, 0, 0, 0),
        new Text(tNameP, Sql.DEPTH_BOTTOM, 2, FLD_DEPTH_BOTTOM, 4, LBL_DEPTH, 1, LBL_DEPTH_BOTTOM, 5, 0, 0, 0, 4),
        new Text(tNameP, Sql.LENGTH, 2, FLD_LENGTH, 4, LBL_DEPTH, 1, FLD_DEPTH_BOTTOM, 40, 0, 0, 0, 4),
        new Text(tNameP, Sql.RECOVERY, 1, LBL_REC, 3, LBL_DEPTH, 5, LBL_TYPE, 0, 25, 0, 0),         //3rd row
        new Text(tNameP, Sql.LENGTH_REC, 2, FLD_REC_LENGTH, 4, LBL_REC, 5, FLD_DATE, 0, 0, 0, 0, 4),
        new Text("", "/", 1, LBL_REC_DIV, 4, LBL_REC, 5, LBL_DEPTH_BOTTOM, 0, 0, 0, 0),
        new Text(tNameP, Sql.LENGTH, 2, FLD_REC_LENGTH_ECH, 4, LBL_REC, 5, FLD_DEPTH_BOTTOM, 0, 0, 0, 0, 4),
        new Text(tNameP, Sql.RECOVERY, 2, FLD_REC, 4, LBL_REC, 5, FLD_LENGTH, 0, 0, 0, 0, 4),
        new Text(tNameP, "", 1, LBL_NBLOWS, 3, LBL_REC, 5, LBL_TYPE, 0, 25, 0, 0),                   //4th row
        new Text(tNameP, "N1", 2, FLD_N1, 4, LBL_NBLOWS, 5, FLD_DATE, 0, 0, 0, 0, 2),
        new Text(tNameP, "N2", 2, FLD_N2, 4, LBL_NBLOWS, 1, FLD_N1, 5, 0, 0, 0, 2),
        new Text(tNameP, "N3", 2, FLD_N3, 4, LBL_NBLOWS, 1, FLD_N2, 5, 0, 0, 0, 2),
        new Text(tNameP, "N4", 2, FLD_N4, 4, LBL_NBLOWS, 1, FLD_N3, 5, 0, 0, 0, 2),
        new Text("", "N=", 1, LBL_N, 4, LBL_NBLOWS, 1, FLD_N4, 10, 0, 0, 0),
        new Text(tNameP, "N", 2, FLD_N, 4, LBL_NBLOWS, 1, LBL_N, 0, 0, 0, 0, 2),
        new Text(tNameP, "Rem.", 1, LBL_REM_N, 4, LBL_NBLOWS, 1, FLD_N, 20, 0, 0, 0),
        new Text(tNameP, Sql.REMARK_N, 3, FLD_REM_N, 4, LBL_REM_N, 1, LBL_REM_N, 5, 0, 40, 0, -40),
        new Text(tNameP, "RQD",  1, LBL_RQD, 3, LBL_NBLOWS, 5, LBL_TYPE, 0, 25, 0, 0),           //5th row
        new Text(tNameP, Sql.LENGTH_RQD, 2, FLD_RQD_LENGTH, 4, LBL_RQD, 5, FLD_DEPTH, 0, 0, 0, 0, 4),
        new Text("", "/", 1, LBL_RQD_DIV, 4, LBL_RQD, 5, LBL_DEPTH_BOTTOM, 0, 0, 0, 0),
        new Text(tNameP, Sql.LENGTH, 2, FLD_RQD_LENGTH_ECH, 4, LBL_RQD, 5, FLD_DEPTH_BOTTOM, 0, 0, 0, 0, 4),
        new Text(tNameP, "RQD", 2, FLD_RQD, 4, LBL_RQD, 5, FLD_LENGTH, 0, 0, 0, 0, 4),
        new Text(tNameP, "DESCRIPTION", 1, LBL_DESCRIPTION, 3, LBL_RQD, 5, LBL_TYPE, 0, 25, 0, 0), //6th row
        new Text(tNameP, "DESCRIPTION", 3, FLD_DESCRIPTION, 4, LBL_DESCRIPTION, 5,
                                                                      FLD_DATE, 0, 0, 40, 0, -80),
        new Text(tNameP, "", 1, LBL_FIRST, 3, LBL_DESCRIPTION, 5, LBL_DESCRIPTION, 0, 25, 0, 0),                //1st selected field
        new Text(tNameP, "", 2, FLD_FIRST, 4, LBL_FIRST, 5, FLD_DESCRIPTION, 0, 0, 0, 0),
        //Properties-values table
        new Text("", "", 6, BTN_COL_DEL, 10, -1, 9, -1, 10, 50, 0, 0),
        new Text(tNameS, Sql.PROPERTY, 2, FLD_COL_PROP, 8, BTN_COL_DEL, 1, BTN_COL_DEL, 10, 0, 0, 0, 8),
        new Text(tNameS, Sql.VALUE1, 2, FLD_COL_VALUE1, 8, BTN_COL_DEL, 1, FLD_COL_PROP, 10, 0, 0, 0, 4),
        new Text(tNameS, Sql.VALUE2, 2, FLD_COL_VALUE2, 8, BTN_COL_DEL, 1, FLD_COL_VALUE1, 10, 0, 0, 0, 4),
        new Text(tNameS, Sql.REMARK, 3, FLD_COL_REMARK, 8, BTN_COL_DEL, 1, FLD_COL_VALUE2, 10, 0, 40, 0, -80),
        new Text(tNameS, Sql.PROPERTY, 1, LBL_COL_PROP, 2, FLD_COL_PROP, 5, FLD_COL_PROP, 0, 0, 0, 0),
        new Text(tNameS, Sql.VALUE1, 1, LBL_COL_VALUE1, 2, FLD_COL_VALUE1, 7, FLD_COL_VALUE1, 0, 0, 0, 0),
        new Text(tNameS, Sql.VALUE2, 1, LBL_COL_VALUE2, 2, FLD_COL_VALUE2, 7, FLD_COL_VALUE2, 0, 0, 0, 0),
        new Text(tNameS, Sql.REMARK, 1, LBL_COL_REMARK, 2, FLD_COL_REMARK, 5, FLD_COL_REMARK, 0, 0, 0, 0),
        new Text("", "", 1, BTN_EXPAND, 10, -1, 11, -1, 0, 0, 0, 0)
        };
    }

    /**
     * Static accessors for the sample table name and its column list, usable without an instance.
     */
    public static String getTableName() { return tNameP; }
    public static String[] staticFields() { return cNamesP; }

    /**
     * Creates the form: reads unit and same-previous preferences, wires the navigation, save, add,
     * camera and drawing buttons, resets the static column arrays, then builds the descriptors,
     * the sample views and the property grid before the first refresh. The order matters because
     * getSamples walks texts and getProperties needs the row chosen by getSamples.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        vp = inflater.inflate(R.layout.sampling, container, false);
        // The container's context is stored here and in Info before any preference is read, since
        // every Pref call below uses it.
        Info.setContext(this.context = container.getContext());
        mDepthUnits = Pref.getString(context, "geotab", "SamplingDepthUnits", "m");
        mLengthUnits = Pref.getString(context, "geotab", "SamplingLengthUnits", "m");
        mSamePrevious = Pref.getBoolean(context, "geotab", "SamePrevious", false);

        ImageButton btn;
        // Previous and next move one row, clamped to the table; long presses jump to the first or
        // last row. Each move saves first through moveToRow.
        btn = (ImageButton) vp.findViewById(R.id.btnPrev);
        btn.setOnClickListener(new View.OnClickListener() {
           @Override public void onClick(View v) { moveToRow(Math.max(0, tP.currentRow - 1)); }
        });
        btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { return moveToRow(0); }
        });
        btn = (ImageButton) vp.findViewById(R.id.btnNext);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { moveToRow(Math.min(tP.nbrRows() - 1, tP.currentRow + 1)); }
        });
        btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { return moveToRow(tP.nbrRows() - 1); }
        });
        btn = (ImageButton) vp.findViewById(R.id.btnSave);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Save keeps the current row and refreshes whether or not the save succeeded.
                Form.saveData(vp);
                showData();
            }
        });
        btn = (ImageButton) vp.findViewById(R.id.btnAdd);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Add proceeds only after a successful save and sets the plus flag, which showData
                // uses to disable the fields until a state is chosen; with same-previous on,
                // setState is called at once with the current state's index (code minus one),
                // which consumes the flag and inserts the new record.
                if (!Form.saveData(vp)) { return; }
                Form.setPlus(true);
                if (mSamePrevious) { setState(getState() - 1); }
                showData();
            }
        });
        btn = (ImageButton) vp.findViewById(R.id.btnCamera);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Moving focus to the title makes the focused edit text lose focus, so
                // AutoCalcData commits any pending entry before the photo or drawing starts.
                tv = (TextView) vp.findViewById(R.id.tvFormTitle);     //just to remove focus from any Edittext on screen
                tv.requestFocus();
                Form.takePhoto(context);
            }
        });
        btn = (ImageButton) vp.findViewById(R.id.btnDraw);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                tv = (TextView) vp.findViewById(R.id.tvFormTitle);     //just to remove focus from any Edittext on screen
                tv.requestFocus();
                Form.createDrawing(context);
            }
        });

        //dimension arrays for a less cluttered code
        rlP = vp.findViewById(R.id.Sampling);
        // The static table names and column arrays are reassigned on each creation, restoring the
        // same values whatever another instance did with them.
        tNameP = Sql.SAMPLE;
        cNamesP = new String[]{Sql.SITE_NO, Sql.BORING_NO, Sql.SAMPLE_NO, Sql.GENERIC_NO, Sql.SUB_SAMPLE, Sql.STATE,
                               "TYPE", Sql.SAMPLING_DATE, Sql.CALIBER, Sql.TUBE_NO, Sql.DEPTH, Sql.LENGTH,
                               Sql.DEPTH_BOTTOM, Sql.RECOVERY, Sql.LENGTH_REC, "RQD", Sql.LENGTH_RQD, "N1",
                               "N2", "N3", "N4", "N", Sql.REMARK_N, "DESCRIPTION"};
        tNameS = Sql.PROPERTY_VALUE;
        cNamesS = new String[]{Sql.SITE_NO, Sql.BORING_NO, Sql.SAMPLE_NO, Sql.DEPTH_TOP, Sql.DEPTH_BOTTOM, Sql.PROPERTY,
                               Sql.VALUE1, Sql.VALUE2, Sql.REMARK};

        setTexts();

        // getSamples queries the database only when newTable is set; otherwise it reuses the
        // static tP left from an earlier instance and only rebuilds the views.
        getSamples();

        // A property table left from before is saved first; success sets newTable so
        // getProperties(false) rebuilds tS for the selected sample instead of reusing it.
        if (tS != null)
        if (Form.saveData(vp)) { newTable = true; }
        getProperties(false);

        setHasOptionsMenu(true);    //Include menu items

        showData();

        return vp;
    }

    /**
     * Applies state index 0 to 3 (grab, remoulded, intact, core) to the current row; any other
     * index writes an empty state. If the add button was pressed just before, the pending plus
     * flag is consumed here: a new run is inserted after the current row, at index 0 when the
     * table is empty and currentRow is -1, using the index just stored in mStateIndex for its
     * defaults, and the grid is reloaded for it.
     */
    private void setState(int state)
    {
        if (tP == null) { return; }

        String stateIn = "";
        if (state == 0) { stateIn = "G"; }
        else if (state == 1) { stateIn = "R"; }
        else if (state == 2) { stateIn = "I"; }
        else if (state == 3) { stateIn = "C"; }

        mStateIndex = state;

        if (Form.getPlus())     //In case button+ was pressed immediately before
        {
            Form.setPlus(false);
            tP.currentRow = Math.min(tP.nbrRows(), tP.currentRow + 1);
            addNewRecord(tP, tP.currentRow, false);
            getProperties(true);
        }

        tP.getField(Sql.STATE).update(tP.currentRow, stateIn);
        // Intact samples carry no caliber, so it is cleared when that state is chosen.
        if (stateIn.startsWith("I"))                      //no caliber for intact sample
        { tP.getField(Sql.CALIBER).update(tP.currentRow, ""); }

        Form.setSaveCancel(tP);

        // Only the first row's choice becomes the SampleState preference, the default state
        // addNewRecord falls back to.
        if (tP.currentRow == 0)                         //save for creating future blank record
        { Pref.setString(context, "geotab", "SampleState", stateIn); }

        showData();
    }

    /**
     * Maps the current row's STATE text to a button id 1 to 4. The grab test is a substring
     * search, so "G", "B", "V" and also the empty string count as grab ("GBV".indexOf("") is 0),
     * any other text counts as remoulded, and 0 is returned when there is no current row, which
     * leaves only group 0 visible in showData.
     */
    private int getState()
    {
        if (tP != null && (tP.currentRow >= 0) && (tP.currentRow < tP.nbrRows()))
        {
            String stateOut = tP.getField(Sql.STATE).values.get(tP.currentRow).toUpperCase();

            if ("GBV".indexOf(stateOut) > -1) { return TVB_STATE_GRA; }
            else if (stateOut.equals("R")) { return TVB_STATE_REM; }
            else if (stateOut.equals("I")) { return TVB_STATE_INT; }
            else if (stateOut.equals("C")) { return TVB_STATE_COR; }
            else { return TVB_STATE_REM; }      //default: remoulded
        }

    return 0;
    }

    /**
     * Rebuilds the main form. When newTable is set it composes the sample query, loads tP and
     * reads state labels, types and lengths from the STATE descriptions; it then picks the current
     * row, creates a view for every main-form entry of texts and records the state buttons for
     * later toggling.
     */
    private boolean getSamples()
    {
        // All existing views are removed first, since each call recreates them with the same ids.
        rlP. removeAllViewsInLayout();      //Clear present objects before creating new

        // The plus flag is cleared here and set again below only for an empty table.
        Form.setPlus(false);
        Form.setHeaderTitle(vp, getResources().getString(R.string.SAMPLING_Form));
        if (newTable)
        {
            frmOrientation = Info.getOrientation(context);
            int n = 0;
            for (String field: cNamesP)                 //loop through fields
            {
                // Bottom, recovered length and RQD length are computed in the query rather than
                // read, e.g. top 3.0 and length 0.6 give a bottom of 3.6, and a recovery of 80 on
                // that length gives 0.01 * 0.6 * 80 = 0.48.
                if (n == 0) { sql = "Select " + field; }
                else if (field.equals(Sql.DEPTH_BOTTOM)) { sql += ", " + Sql.DEPTH + " + " + Sql.LENGTH + " as " + field; }
                else if (field.equals(Sql.LENGTH_REC)) {
                    sql += ", 0.01 * " + Sql.LENGTH + " * " + Sql.RECOVERY + " as " + field; }
                else if (field.equals(Sql.LENGTH_RQD)) {
                    sql += ", 0.01 * " + Sql.LENGTH + " * RQD as " + field; }
                else { sql += ", " + field; }
                n++;
            }

            dynamicFields = SelectFields.getList(Sql.SAMPLE, cNamesP);

            for (String field: dynamicFields) { sql += ", " + field; }      //add selected fields to query

            gridFields = SelGrid.getList();
            for (String field: gridFields)
            {
                // A grid field already among the form's or the selected fields is not added again.
                // Names are compared whole, so a name contained in another column name is still added.
                if (!Arrays.asList(cNamesP).contains(field) && !Arrays.asList(dynamicFields).contains(field)) { sql += ", " + field; }        //add gridded fields to query
            }

            sql += Sql.from(tNameP) + Sql.where();
            // Rows are ordered by depth within site and boring, with the sample number breaking
            // ties, such as a run "12" and its subsample "12A" sharing the same top depth.
            sql += " order by " + Sql.SITE_NO + ", " + Sql.BORING_NO + ", " +
                    Sql.DEPTH + ", " + Sql.SAMPLE_NO;
            tP = new Table(tNameP, cNamesP, sql);

            if (tP.fields != null)
            for (int state = 0; state < mStateCh.length; state++)
            {
                // Each state letter's description is split on commas into label, type and default
                // length; empty items are skipped without taking a position, so "GRAB,GB,0.3" and
                // ",GRAB,GB,0.3" both give label GRAB, type GB and length 0.3. Items after the
                // third are ignored.
                String[] stateChFields = tP.getField(Sql.STATE).getDescription(mStateCh[state]).split(",");
                int nbr = 0;    //number of fields in stateGlossary
                for (String stateChField : stateChFields)
                {
                    if (stateChField == null || stateChField.isEmpty()) { continue; }
                    if (nbr == 0) { mStateLabel[state] = stateChField.toUpperCase(); }
                    else if (nbr == 1) { mStateType[state] = stateChField.toUpperCase(); }
                    else if (nbr == 2) { mStateLength[state] = Util.toFloat(stateChField); }
                    nbr++;
                }
            }
            // A state whose description gave no label falls back to the localized resource string,
            // upper-cased.
            if (mStateLabel[TVB_STATE_GRA - 1].isEmpty())
            { mStateLabel[TVB_STATE_GRA - 1] = getResources().getString(R.string.SAMPLING_STATE_GRAB).toUpperCase(); }
            if (mStateLabel[TVB_STATE_REM - 1].isEmpty())
            { mStateLabel[TVB_STATE_REM - 1] = getResources().getString(R.string.SAMPLING_STATE_REMO).toUpperCase(); }
            if (mStateLabel[TVB_STATE_INT - 1].isEmpty())
            { mStateLabel[TVB_STATE_INT - 1] = getResources().getString(R.string.SAMPLING_STATE_INTA).toUpperCase(); }
            if (mStateLabel[TVB_STATE_COR - 1].isEmpty())
            { mStateLabel[TVB_STATE_COR - 1] = getResources().getString(R.string.SAMPLING_STATE_CORE).toUpperCase(); }
        }

        // A failed load or a table lacking some expected columns leaves tP null, and showData then
        // returns early.
        if (tP == null || tP.nbrFields() < cNamesP.length) { tP = null; }

        if (tP != null && tP.nbrRows() == 0)
        {
            // With no rows, currentRow -1 together with the plus flag makes the next state button
            // create the first record.
            tP.currentRow = -1;         //trigger new sample
            Form.setPlus(true);
        }

        Form.setViewTag(vp, mFormName, tP, tS);

        if (tP != null && tP.fields != null)
        for (Field field: tP.fields)
        if (field.isAlias()) { field.setAlias(7.3F); }

        // Selects the row to show. With no current sample but a current depth, the first row whose
        // bottom (top plus length) reaches that depth is taken, e.g. rows 0 to 0.6 and 0.6 to 1.2
        // with depth 1.0 select the second; otherwise the first row matching the current sample
        // number, or row 0 when no sample is set. When nothing matches, currentRow keeps its
        // previous value.
        if (tP != null)
        for (int i = 0; i < tP.nbrRows(); i++)
        {
            if (Info.currentSample.isEmpty() && Info.currentDepth > 0)
            {
                float depth = Util.toFloat(tP.getField(Sql.DEPTH).values.get(i)) +
                              Util.toFloat(tP.getField(Sql.LENGTH).values.get(i));
                if (depth < Info.currentDepth) { continue; }    //record is above requested depth so look further
            }
            else
            {
                if ((!Info.currentSample.isEmpty()) &&
                    (!tP.getField(Sql.SAMPLE_NO).values.get(i).equals(Info.currentSample)))
                { continue; }
            }

            tP.currentRow = i;      //requested depth is in current run not the one by default (first one)
            break;
        }

        for (Text text: texts)
        {
            // Grid entries are built per row by addDataRow instead.
            if (text.id >= LBL_COL_DEL) { continue; }   //exclude Prop/Values table

            // The same-previous checkbox flips both the field and the SamePrevious preference on
            // each click.
            if (text.type == Text.CB && text.id == BTN_SAME_PREVIOUS)
            {
                cb = text.addCheckBox(context, tP);
                cb.setTextAppearance(android.R.style.TextAppearance_Medium);
                cb.setChecked(mSamePrevious);
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        mSamePrevious = !mSamePrevious;
                        ((CheckBox) v).setChecked(mSamePrevious);
                        Pref.setBoolean(Info.getContext(), "geotab", "SamePrevious", mSamePrevious);
                    }
                });
                rlP.addView(cb, text.setParams(context));
            }

            if (text.type == Text.TVB)
            {
                tvb = text.addTextViewButton(context);

                // The four state buttons get the labels read in getSamples. A tap first moves
                // focus away so AutoCalcData commits the edit in progress, then passes the result
                // of Text.listenTextViewButton to setState; a long press opens MultiLine on a
                // detached EditText tagged with the STATE field.
                if (text.id >= TVB_STATE_GRA && text.id <= TVB_STATE_COR)
                {
                    if (text.id == TVB_STATE_GRA) { tvb.setText(mStateLabel[0].toUpperCase()); }
                    else if (text.id == TVB_STATE_REM) { tvb.setText(mStateLabel[1].toUpperCase()); }
                    else if (text.id == TVB_STATE_INT) { tvb.setText(mStateLabel[2].toUpperCase()); }
                    else if (text.id == TVB_STATE_COR) { tvb.setText(mStateLabel[3].toUpperCase()); }

                    tvb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            ((TextView) vp.findViewById(R.id.tvFormTitle)).requestFocus();     //just to remove focus from any Edittext on screen
                            setState(Text.listenTextViewButton(tvbStateArray, v.getId()));
                        }
                    });
                    tvb.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override public boolean onLongClick(View v) {
                            ((TextView) vp.findViewById(R.id.tvFormTitle)).requestFocus();     //just to remove focus from any Edittext on screen
                            EditText stateEdit = new EditText(context);
                            stateEdit.setTag(tP.getField(Sql.STATE));
                            MultiLine.create(Info.getActivity(), stateEdit, true);
                            return true;
                        }
                    });
                }
                else if (text.id == TVB_SUB_SAMPLE)
                {
                    // Adding a subsample saves first, inserts the new row right after the current
                    // one and reloads the grid for it; showData disables this button when no
                    // subsample fits.
                    tvb.setText(getResources().getString(R.string.SAMPLING_SUBSAMPLE));

                    tvb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            if (!Form.saveData(vp)) { return; }     //Saving not successful

                            tP.currentRow = Math.min(tP.nbrRows(), tP.currentRow + 1);
                            addNewRecord(tP, tP.currentRow, true);
                            getProperties(true);
                            showData();
                        }
                    });
                }

                rlP.addView(tvb, text.setParams(context));
            }
            else if (text.type == Text.TV)
            {
                // Label texts are replaced with localized resource strings before their views are
                // created.
                if (text.id == LBL_INCR) { text.label = getResources().getString(R.string.INCREMENT); }
                else if (text.id == LBL_RUN_NO) { text.label = getResources().getString(R.string.SAMPLING_RUN_NO); }
                else if (text.id == LBL_SAMPLE_NO) { text.label = getResources().getString(R.string.SAMPLING_SAMPLE_NO); }
                else if (text.id == LBL_DATE) { text.label = getResources().getString(R.string.DATE); }
                else if (text.id == LBL_TYPE) { text.label = getResources().getString(R.string.TYPE); }
                else if (text.id == LBL_CALIBER || text.id == LBL_CALIBER2)
                { text.label = getResources().getString(R.string.CALIBER); }
                else if (text.id == LBL_TUBE) { text.label = getResources().getString(R.string.SAMPLING_TUBE); }
                else if (text.id == LBL_DEPTH) { text.label = getResources().getString(R.string.DEPTH); }
                else if (text.id == LBL_DEPTH_BOTTOM) { text.label = getResources().getString(R.string.TO); }
                else if (text.id == LBL_LENGTH) { text.label = getResources().getString(R.string.LENGTH); }
                else if (text.id == LBL_REC) { text.label = getResources().getString(R.string.SAMPLING_REC); }
                else if (text.id == LBL_RQD) { text.label = getResources().getString(R.string.SAMPLING_RQD); }
                else if (text.id == LBL_NBLOWS) { text.label = getResources().getString(R.string.SAMPLING_NBLOWS); }
                else if (text.id == LBL_DESCRIPTION) { text.label = getResources().getString(R.string.DESCRIPTION); }

                // Without selected fields the description label is the last row, so it gets a
                // bottom margin of 20.
                if ((text.id == LBL_DESCRIPTION) && (dynamicFields.length == 0)) { text.bottom = 20; }

                // The LBL_FIRST entry stands for all selected fields at once:
                // Text.addSelectedFields creates their labels and edit texts, numbered upward from
                // LBL_FIRST and FLD_FIRST, which is why the FLD_FIRST entry is skipped below.
                if (text.id == LBL_FIRST)
                {
                    Text.addSelectedFields(context, rlP, vp, tP, dynamicFields, texts, LBL_FIRST, FLD_FIRST);
                }
                else
                {
                    tv = text.addTextView(context, tP);
                    rlP.addView(tv, text.setParams(context));
                }
            }
            else if (text.type == Text.ET || text.type == Text.EB)
            {
                if (text.id != FLD_FIRST)
                {
                    // The increment box is created with no table and gets a conversion filter for
                    // depth units only, matching how AutoCalcData and showData treat it.
                    if (text.id == FLD_INCR)
                    {
                        et = text.addEditText(context, null, 3, 7.3F);
                        FieldFilter.conversionFilter(et, mDepthUnits, "");
                    }
                    else
                    {
                        et = text.addEditText(context, tP, 3);
                    }

                    // The run number cannot be typed into; a tap opens askForKey, which checks
                    // uniqueness in the boring. Rows whose flag bit 2 is clear get the new-sample
                    // prompt, others the modify prompt.
                    if (text.id == FLD_RUN_NO)
                    {
                        et.setFocusable(false);
                        et.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                boolean newRun = (tP.flags.get(tP.currentRow) & 2) == 0;
                                askForKey(newRun, null);
                            }
                        });
                    }
                    else if (text.id == FLD_REC_LENGTH_ECH || text.id == FLD_RQD_LENGTH_ECH) { et.setFocusable(false); }

                    // The calculation listener goes on the increment, run number, type and first
                    // caliber fields, on every depth, length, recovery and RQD field, and on the
                    // N2 and N3 counts that make up N.
                    if (text.id == FLD_INCR || text.id == FLD_RUN_NO || text.id == FLD_TYPE || text.id == FLD_CALIBER
                     || text.fName.contains(Sql.DEPTH) || text.fName.contains(Sql.LENGTH)
                     || text.fName.contains("REC") || text.fName.contains("RQD")
                     || text.id == FLD_N2 || text.id == FLD_N3)
                    { et.setOnFocusChangeListener(AutoCalcData); }

                    // Depth and length fields get unit-conversion filters for both unit settings.
                    if (text.fName.contains(Sql.DEPTH) || text.fName.contains(Sql.LENGTH))
                    { FieldFilter.conversionFilter(et, mDepthUnits, mLengthUnits); }

                    rlP.addView(et, text.setParams(context));

                    // List fields get a drop-down button placed beside them; other edit texts get
                    // a units label instead.
                    if (text.type == Text.EB)
                    {
                        Text ddlText = text.addDDL();
                        ImageButton btn = ddlText.addImageButton(context, et);
                        if ((text.id == FLD_DESCRIPTION))
                        {
                            // The description watcher refreshes the form once when
                            // SelGrid.doParentRefresh is set, clearing the flag so later typing
                            // does not refresh again.
                            et.addTextChangedListener(new TextWatcher() {
                                @Override public void onTextChanged(CharSequence s, int start, int before, int count)
                                {
                                    if (SelGrid.doParentRefresh)
                                    {
                                        SelGrid.doParentRefresh = false;
                                        showData();
                                    }

                                }
                                @Override public void afterTextChanged(Editable s) {}
                                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                            });
                            // A second image button beside the description opens the grid
                            // selector; the left offset of 5 separates it from the drop-down
                            // button.
                            ddlText.left = 5;
                            btn = ddlText.addImageButton(context, et, 1.0F, 1.0F, R.mipmap.ibgrid);
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    // Before the selector opens, focus is forced off and handed to
                                    // the run number so pending edits are committed and saved; the
                                    // selector opens only when tP exists.
                                    Text.forceEtOffFocus(Info.getActivity());
                                    et = vp.findViewById(FLD_RUN_NO);
                                    et.requestFocus();                                          //return focus back to Run number
                                    Form.saveData(vp);
                                    if (tP != null) { SelGrid.create(context, v, tP); }
                                    showData();
                                }
                            });
                        }
                        rlP.addView(btn, ddlText.setParams(context));
                    }
                    else { text.addUnitsRightOf(context, rlP); }
                }
            }
        }

        // The state buttons are collected in grab, remoulded, intact, core order, the order used
        // when Text.listenTextViewButton is called; this must follow view creation because the
        // buttons are found by id.
        tvbStateArray.clear();
        tvbStateArray.add((TextView) vp.findViewById(TVB_STATE_GRA));
        tvbStateArray.add((TextView) vp.findViewById(TVB_STATE_REM));
        tvbStateArray.add((TextView) vp.findViewById(TVB_STATE_INT));
        tvbStateArray.add((TextView) vp.findViewById(TVB_STATE_COR));
        tvbSubsample = vp.findViewById(TVB_SUB_SAMPLE);
        et = vp.findViewById(FLD_RUN_NO);
        et.requestFocus();                                          //return focus to Run number
    return true;
    }
                                                                    //Show properties-values table
    private boolean getProperties(boolean navigate)                 //navigate = true when moving to another row
    {
        // Rebuilds the grid for the current sample. Both possible containers are cleared and the
        // one matching mHSV becomes the target, and the current row's sample number becomes
        // Info.currentSample, the key of the grid queries. When rebuilding (new table, navigation
        // or no tS yet), tS starts as an empty table with the grid columns and receives one row
        // per ranked property of type 3, in rank then name order; the properties table is reloaded
        // in every case.
        Form.setViewTag(vp, mFormName, tP, tS);
        Form.clearLayout((RelativeLayout) vp.findViewById(R.id.Properties));
        Form.clearLayout((RelativeLayout) vp.findViewById(R.id.PropertiesHSV));

        rlS = vp.findViewById(mHSV ? R.id.PropertiesHSV : R.id.Properties);

        if ((tP != null) && (tP.nbrFields() > 2) && ((tP.currentRow >= 0) && (tP.currentRow < tP.nbrRows())))
        { Info.currentSample = tP.getField(Sql.SAMPLE_NO).values.get(tP.currentRow); }

        boolean rebuilt = newTable || navigate || tS == null;
        if (rebuilt)
        {                                       //create sql suited to requested table
            sql = Sql.make(tNameS, cNamesS);
            sql += " and " + Sql.SAMPLE_NO + " = '" + sqlText(Info.currentSample) + "'";
            sql += " and " + Sql.PROPERTY + " = 'TOTO_PI=3.1416'";   //sql impossible: empty table
            tS = new Table(tNameS, sql);
            newTable = false;
        } else { Util.showMessage("not (newTable || navigating)"); }

        tProp = new Table(Sql.PROPERTIES,
                "Select " + Sql.PROPERTY + ", TYPE, " + Sql.CATEGORY + ", " + Sql.UNITS + ", FORMAT, " +
                Sql.RANK + ", " + Sql.LIST + " from " + Sql.PROPERTIES + " where TYPE = '3' and " +
                Sql.RANK + " > 0 order by " + Sql.RANK + ", " + Sql.PROPERTY);     //properties of type 3, with rank
        // For each property, that sample's stored row, if any, is copied into the new tS row with
        // its keys and flags and marked unmodified; otherwise the row stays blank. Row i of tS
        // thus matches row i of tProp, which showData relies on to name each row: properties A
        // (rank 1) and B (rank 2) with only B stored give a blank row 0 and B's values in row 1.
        // Only the first stored match is copied.
        if (rebuilt && tProp.fields != null)
        for (int i = 0; i < tProp.nbrRows(); i++)
        {
            sql = Sql.make(tNameS, cNamesS);
            sql += " and " + Sql.SAMPLE_NO + " = '" + sqlText(Info.currentSample) + "'";
            sql += " and " + Sql.PROPERTY + " = '" + sqlText(tProp.getField(Sql.PROPERTY).get(i)) + "'";
            Table tSj = new Table(tNameS, cNamesS, sql);
            int row = tS.addRow();
            if (tSj.nbrRows() > 0 && tS != null && tS.fields != null)
            {
                int n = 0;
                for (Field field: tS.fields)
                {
                    field.values.set(row, tSj.fields[n].values.get(0));
                    field.keys.set(row, tSj.fields[n].keys.get(0));
                    field.modified.set(row, false);
                    n++;
                }
                if (tS.flags != null) { tS.flags.set(row, tSj.flags.get(0)); }
            }
        }

        //high of this table depends on number of rows
        Form.setViewTag(vp, mFormName, tP, tS);
        // With no tS one row of views is still built, so the header and expand button appear;
        // nbrRows ends as the count of rows created.
        int rowCount = (tS == null) ? 1 : tS.nbrRows();

        for (int i = 0; i < rowCount; i++) { nbrRows = addDataRow(i); }
    return true;
    }
                                                                    //Add row to prop-val table. Return next row
    private int addDataRow(int row)
    {
        // Builds one grid row of views from copies of the static descriptors, so the shared
        // entries keep their ids. The delete checkbox gets id Text.getId(row, -1), and each later
        // row is placed below the checkbox 100 ids lower, relying on Text.getId spacing rows by
        // 100.
        int n = Text.getIndex(texts, BTN_COL_DEL);
        int h = Text.getId(row, -1);
        Text text = new Text(texts[n]);
        text.id = h;
        if (row > 0) { text.verAlignId = text.id - 100; text.verAlignType = Text.BLW; text.top = 10; }
                                            //with property in row above
        if (text.type == Text.CB)                 //Delete row
        {
            cb = text.addCheckBox(context, tS);
            rlS.addView(cb, text.setParams(context));
        }
        // Only columns from nbrHidden on are shown; with n the index of BTN_COL_DEL, column i uses
        // texts[n + 1 + i - nbrHidden], so i = 5 takes FLD_COL_PROP and i = 8 FLD_COL_REMARK. The
        // first visible column aligns on the checkbox, the others on the previous column's id.
        for (int i = nbrHidden; i < cNamesS.length; i++)
        {
            text = new Text(texts[n + 1 - nbrHidden + i]);
            text.id = Text.getId(row, i);
            if (i == nbrHidden)
            { text.verAlignId = h; } else { text.verAlignId = text.id - 1; }
            if (text.type == Text.ET || text.type == Text.EB)
            {
                // The last column, the remark, gets 40 or -40 as its size argument depending on
                // mHSV; the other columns get 4.
                if (i == cNamesS.length - 1)
                    et = text.addEditText(context, tS, mHSV ? 40 : -40);
                else
                    et = text.addEditText(context, tS, 4);
                if (text.fName.equals(Sql.VALUE1) || text.fName.equals(Sql.VALUE2) || text.fName.equals(Sql.REMARK))
                { et.setOnFocusChangeListener(AutoCalcData); }

                // Property names are read-only: a tap opens that property's definition through
                // callProperties and a long press opens MultiLine on the name.
                if (text.fName.equals(Sql.PROPERTY))
                {
                    et.setFocusable(false);
                    et.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            callProperties(((EditText) v).getText().toString());
                        }
                    });
                    et.setOnLongClickListener(new View.OnLongClickListener() {
                       @Override
                       public boolean onLongClick(View v)
                       {
                           EditText et = (EditText) v;
                           MultiLine.create(Info.getActivity(), et, false);
                           return true;
                       }
                    });
                }

                rlS.addView(et, text.setParams(context));

                if (text.type == Text.EB)
                {
                    Text ddlText = text.addDDL();
                    ImageButton btn = ddlText.addImageButton(context, et);
                    rlS.addView(btn, ddlText.setParams(context));
                }
            }
        }

        // Header labels and the expand button are created once, with row 0. The expand button
        // toggles mHSV, swaps which container is visible and rebuilds the grid inside it.
        if (row == 0)                       //header
        for (Text htext: texts)             //id row = -1
        {
            if (htext == null) { continue; }

            // The descriptor's anchor id is saved and restored around view creation so the shared
            // static entry keeps its original value for later calls.
            int bi = htext.verAlignId;
            if (htext.type == Text.TV && htext.id > LBL_COL_DEL && htext.id < BTN_COL_DEL)
            {
                if (htext.id == LBL_COL_PROP)
                { htext.label = getResources().getString(R.string.SAMPLING_PROPERTY); }
                else if (htext.id == LBL_COL_VALUE1)
                { htext.label = getResources().getString(R.string.SAMPLING_VALUE1); }
                else if (htext.id == LBL_COL_VALUE2)
                { htext.label = getResources().getString(R.string.SAMPLING_VALUE2); }
                else if (htext.id == LBL_COL_REMARK) { htext.label = getResources().getString(R.string.REMARK); }
                tv = htext.addTextView(context, tS);

                rlS.addView(tv, htext.setParams(context));
            }
            else if (htext.id == BTN_EXPAND)
            {
                ImageButton btn = htext.addExpandButton(context, rlS, mHSV);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        mHSV = !mHSV;
                        HorizontalScrollView hsv = vp.findViewById(R.id.HSV);
                        RelativeLayout rlj = vp.findViewById(R.id.Properties);
                        rlj.setVisibility(mHSV ? View.GONE : View.VISIBLE);     //Show/hide this Rl
                        hsv.setVisibility(mHSV ? View.VISIBLE : View.GONE);         //show/hide this Hsv
                        getProperties(true);
                        showData();
                    }
                });
                rlS.addView(btn, htext.setParams(context));
            }
            htext.verAlignId = bi;
        }

        return row + 1;                 //next
    }

    /**
     * Tells whether a grid row is blank: true when the table has no rows or when VALUE1, VALUE2
     * and REMARK are all empty for that row. AutoCalcData uses it to choose between update and
     * set.
     */
    private static boolean isEmpty(Table table, int row)
    {
        if ((table == null && table.nbrFields() == 0) || table.nbrRows() == 0) { return true; }
    return
    !table.getField(Sql.VALUE1).get(row).isEmpty() || !table.getField(Sql.VALUE2).get(row).isEmpty()
    || !table.getField(Sql.REMARK).get(row).isEmpty() ? false : true;
    }

    /**
     * Returns where the trailing run of digits begins: "BH12" gives 2, "CF" gives 2 as it has no
     * trailing digits, "12" gives 0 and an empty string 0. addNewRecord splits run numbers there
     * into a fixed head and a number to increment.
     */
    private int firstDecimal(String field)
    {
        int i;
        for (i = field.length() - 1; i >= 0; i--)
        if ("0123456789".indexOf(field.charAt(i)) < 0)  { return i + 1; }

    return 0;
    }

    /**
     * Inserts a new run, or with newSS a new subsample, at position row of table and fills its
     * keys, depth, length, bottom, date, state, type and caliber. Defaults come from preferences
     * and from the per-state arrays at mStateIndex; from the second row on, the run's main row in
     * the database gives the start depth, length and type. Returns false, leaving the inserted row
     * with only its site and boring, when that lookup yields a negative depth or length.
     */
    private boolean addNewRecord(Table table, int row, boolean newSS)   //newSS if new subsample
    {
        if (table == null || table.fields == null) { return false; }

        int nr = table.addRow(row);
        // Site and boring keys of the new row come from Info.
        table.getField(Sql.SITE_NO).set(nr, Info.currentSite);
        table.getField(Sql.BORING_NO).set(nr, Info.currentBoring);

        //These defaults are those set by user (preferences), which are different from the hardcoded "default" values
        String defCaliber = Pref.getString(context, "geotab", "SampleCaliber", "");
        double defIncrem = Pref.getFloat(context, "geotab", "DepthIncrement", 0);
        String defState = Pref.getString(context, "geotab", "SampleState", "R");
        // Preference defaults: no caliber, no increment, remoulded state, and type CF or SS
        // depending on Info.frenchSetting.
        String defType = Pref.getString(context, "geotab", "SampleType", Info.frenchSetting() ? "CF" : "SS");

        String state = defState, type = defType, caliber = defCaliber;
        double length = 0.61;
        // A valid state index overrides the preferred state and type with its non-empty entries,
        // and its default length replaces 0.61 unless it is zero or negative.
        if (mStateIndex > -1 && mStateIndex < mStateCh.length)
        {
            state = mStateCh[mStateIndex].isEmpty() ? defState : mStateCh[mStateIndex];
            type = mStateType[mStateIndex].isEmpty() ? defType : mStateType[mStateIndex];
            length = mStateLength[mStateIndex];
            if (length <= 0) { length = 0.61; }
        }

        if (nr > 0)                         //use previous row record
        {
            // The new record follows the previous row: its run number and subsample letter are
            // taken, and the run's main row (the one with no subsample letter) is read from the
            // database for top depth, length and type.
            mRunNo = table.getField(Sql.GENERIC_NO).values.get(nr - 1);
            mSubNo = table.getField(Sql.SUB_SAMPLE).values.get(nr - 1);
            sql = "Select " + Sql.DEPTH + " from " + Sql.SAMPLE + Sql.where() + " and " +
                   Sql.GENERIC_NO + " = '" + sqlText(mRunNo) + "' and " + Sql.SUB_SAMPLE + " is null";
            mSampleDepth = Util.toFloat(Field.selectOneValue(sql));
            sql = "Select " + Sql.LENGTH + " from " + Sql.SAMPLE + Sql.where() + " and " +
                   Sql.GENERIC_NO + " = '" + sqlText(mRunNo) + "' and " + Sql.SUB_SAMPLE + " is null";
            mSampleLength = Util.toFloat(Field.selectOneValue(sql));
            sql = "Select TYPE from " + Sql.SAMPLE + Sql.where() + " and " +
                   Sql.GENERIC_NO + " = '" + sqlText(mRunNo) + "' and " + Sql.SUB_SAMPLE + " is null";
            mSampleType = Field.selectOneValue(sql);
            if (mSampleDepth < 0 || mSampleLength < 0) { return false; }
            float depth = Util.toFloat(table.getField(Sql.DEPTH).values.get(nr - 1));
            float length_ = Util.toFloat(table.getField(Sql.LENGTH).values.get(nr - 1));

            if (newSS)
            {
                // The first subsample is "A" and starts at the run top with the whole run length;
                // later ones take the next letter and start at the previous row's bottom with what
                // remains of the run, e.g. run top 3.0 with length 0.6096 and subsample A of
                // length 0.3 give B a top of 3.3 and a length of 0.3096.
                if (mSubNo.isEmpty())
                {
                    mSubNo = "A";
                    mSubSampleDepth = mSampleDepth;
                    mSubSampleLength = mSampleLength;
                }
                else
                {
                    mSubNo = (char) ((int) mSubNo.charAt(0) + 1) + "";
                    mSubSampleDepth = depth + length_;
                    mSubSampleLength = mSampleLength - (mSubSampleDepth - mSampleDepth);
                }
            }
            else
            {
                // A new run starts below the previous run's top by the larger of the increment
                // preference and the run length, e.g. top 3.0, length 0.6096 and increment 1.5
                // give 4.5; with no increment set it follows on at 3.6096.
                mSampleDepth += Math.max(defIncrem, mSampleLength);
            }
        }

        if (newSS)                                              //new subsample
        {
            // Subsample A leaves length and bottom blank and gets flag 1 without marking the table
            // modified; later letters get full values, flag 4 and a modified table. The sample
            // number joins run and letter, e.g. "12" and "B" give "12B".
            table.getField(Sql.GENERIC_NO).set(nr, mRunNo);
            table.getField(Sql.SUB_SAMPLE).set(nr, mSubNo);
            table.getField(Sql.SAMPLE_NO).set(nr, mRunNo + mSubNo);
            table.getField(Sql.DEPTH).set(nr, Util.formatNumber(mFormat, mSubSampleDepth));
            table.getField(Sql.LENGTH).set(nr, mSubNo.equals("A") ? "" : Util.formatNumber(mFormat, mSubSampleLength));
            table.getField(Sql.DEPTH_BOTTOM).set(nr, mSubNo.equals("A") ? "" :
                                                     Util.formatNumber(mFormat, mSubSampleDepth + mSubSampleLength));
            table.modified = !mSubNo.equals("A");
            table.flags.set(nr, (mSubNo.equals("A") ? 1 : 4));
        }
        else                                                    //new run
        {
            // Examples of the run increment: "CF09" becomes "CF10", "CF12" becomes "CF13", a
            // single digit "CF9" gives "CF10", "12" gives "13", a head without digits "CF" gives
            // "CF1", and an empty previous run gives "01". A new run clears the letter and its
            // sample number is the run number alone.
            mSubNo = "";
            int i = firstDecimal(mRunNo);
            String head = mRunNo.substring(0, firstDecimal(mRunNo));

            //increment the trailing number of the run, keeping its width
            mRunNo = head + String.format(mRunNo.length() > 0 ?
                                    (i < mRunNo.length() - 1 ? "%0" +
                                    Math.max(mRunNo.substring(i).length(), 1) + "d" : "%d"): "%02d",
                                    (!mRunNo.isEmpty() && head.isEmpty() ?
                                    Util.toInteger(mRunNo) : mRunNo.length() > head.length() ?
                                    Util.toInteger(mRunNo.substring(head.length())) : 0) + 1);

            table.getField(Sql.GENERIC_NO).set(nr, mRunNo);
            table.getField(Sql.SAMPLE_NO).set(nr, mRunNo); //NO SUBNO
            table.getField(Sql.DEPTH).set(nr, Util.formatNumber(mFormat, mSampleDepth));
            // With same-previous on, runs after the first copy the previous run's length;
            // otherwise the state's default length is used, and the bottom is the top plus that
            // length.
            table.getField(Sql.LENGTH).set(nr, Util.formatNumber(mFormat, nr > 0 && mSamePrevious ? mSampleLength : length));
            table.getField(Sql.DEPTH_BOTTOM).set(nr, Util.formatNumber(mFormat, mSampleDepth + (nr > 0 && mSamePrevious ?
                                                                  mSampleLength : length)));
        }

        // The sampling date is the current time to the minute.
        table.getField(Sql.SAMPLING_DATE).set(nr, Util.getDate("yyyy-MM-dd HH:mm"));
        table.getField(Sql.STATE).set(nr, state);
        // A run without same-previous, or the first row, takes the state's type; subsamples and
        // same-previous runs take the type of the run's main row read above.
        table.getField("TYPE").set(nr, mSubNo.isEmpty() && (nr <= 0 || !mSamePrevious) ? type : mSampleType);
        // Caliber is filled for remoulded and core states: the first row from the SampleCaliber
        // preference, later rows from the previous row.
        if ("RC".indexOf(state) > -1)
        {
            table.getField(Sql.CALIBER).set(nr, nr == 0 ? caliber : table.getField(Sql.CALIBER).values.get(nr - 1));
        }

    return true;
    }

    /**
     * Copies the current row into the views and sets their visibility and enabled state. Id groups
     * are shown by state, fields are disabled while the plus flag is pending, values are converted
     * to display units, the subsample button is enabled only where a subsample fits, and the grid
     * is filled with property names, hints and formatted values. It returns early without a
     * current site or a sample table.
     */
    private void showData()
    {
        boolean plus = Form.getPlus();

        if (Info.currentSite.isEmpty()) { return; }

        int state = getState();
        boolean show;
        if (tP == null) { return; }
        int row = tP.currentRow;
        if ((row >= 0) && (row < tP.nbrRows()))
        {
            // The run number and letter of the row set mSubSample, which hides the recovery, blow
            // count and RQD rows for subsamples.
            mRunNo = tP.getField(Sql.GENERIC_NO).values.get(row);
            mSubNo = tP.getField(Sql.SUB_SAMPLE).values.get(row);
        }
        mSubSample = !mSubNo.isEmpty();
        // While the plus flag is set, 0 is passed instead of the current state, and the returned
        // value becomes mStateIndex for the next new record.
        mStateIndex = Text.listenTextViewButton(tvbStateArray, plus ? 0 : state);
        int wgroup;          //Group is a set of 50 consecutive id

        for (int group = 0; group < 6; group++)
        for (int i = 0; i < 50; i++)                  //for each group, show or hide
        {
            // For a remoulded sample (state 2) groups 0, 2, 3 and 4 show while 1 and 5 hide; a
            // core sample shows 0, 2, 3 and 5; an intact one 0, 1 and 3. Each of the 50 offsets is
            // probed for a label, a field, its drop-down and its units view, and missing ids are
            // skipped.
            if (!(group == 0 || (group == 1 && state == TVB_STATE_INT)
               || (group == 2 && (state == TVB_STATE_REM || state == TVB_STATE_COR))
               || (group == 3 && (state >= TVB_STATE_REM))
               || (group == 4 && (state == TVB_STATE_REM))
               || (group == 5 && (state == TVB_STATE_COR)))) { wgroup = 1; } else { wgroup = 0; }

            tv = vp.findViewById(group * 100 + i);          //label
            if (tv != null)
            {
                tv.setVisibility(wgroup == 1 ? View.GONE : View.VISIBLE);
                // Ids 1 to 6, the state buttons and the increment label and box, stay enabled in
                // plus mode so a state can still be chosen.
                if (group * 100 + i > 6) { tv.setEnabled (!plus); }
                // Offsets 30 to 39 of groups 3 to 5 (recovery, blow counts, RQD and the second
                // caliber) are hidden for subsamples whatever the state.
                if (group > 2 && mSubSample && i >= 30 && i < 40)
                { tv.setVisibility(View.GONE); }
            }

            et = vp.findViewById(group * 100 + 50 + i);     //field
            if (et != null)
            {
                et.setVisibility(wgroup == 1 ? View.GONE : View.VISIBLE);
                if (group * 100 + 50 + i > 6) { et.setEnabled (!plus); }
                if (group > 2 && mSubSample && i >= 30 && i < 40)
                { et.setVisibility(View.GONE); }
            }
            ddl = vp.findViewById(group * 100 + Text.DDL_ID + 50 + i);   //ddl
            if (ddl != null)
            {
                ddl.setVisibility(wgroup == 1 ? View.GONE : View.VISIBLE);
                if (group * 100 + 50 + i > 6) { ddl.setEnabled (!plus); }
                if (group > 2 && mSubSample && i >= 30 && i < 40)
                { ddl.setVisibility(View.GONE); }
            }
            tv = vp.findViewById(group * 100 + Text.UNIT_ID + 50 + i);    //units
            if (tv != null)
            {
                tv.setVisibility(wgroup == 1 ? View.GONE : View.VISIBLE);
                if (group * 100 + 50 + i > 6) tv.setEnabled (!plus);
                if (group > 2 && mSubSample && i >= 30 && i < 40)
                { tv.setVisibility(View.GONE); }
            }
        }

        // Blank site or boring keys on the current row are filled from Info before values are
        // shown.
        if (tP != null && tP.nbrRows() > 0 && tP.nbrFields() > 0)
        {
            if (tP.getField(Sql.SITE_NO).get(tP.currentRow).isEmpty())
            { tP.getField(Sql.SITE_NO).set(tP.currentRow, Info.currentSite); }
            if (tP.getField(Sql.BORING_NO).get(tP.currentRow).isEmpty())
            { tP.getField(Sql.BORING_NO).set(tP.currentRow, Info.currentBoring); }

            for (Text text: texts)
            {
                if (text == null) { continue; }
                if (text.id > BTN_COL_DEL) { continue; }        //exclude tS table
                if ((text.type == Text.ET || text.type == Text.EB) && text.tName.equals(tP.name))
                {
                    et = vp.findViewById(text.id);
                    if (et == null) { continue; }
                    Field field = null;
                    String value= "";
                    // The increment box shows the preference converted to depth units, or nothing
                    // when it is zero or unset.
                    if (text.id == FLD_INCR)
                    {
                        float incr = Pref.getFloat(context, "geotab", "DepthIncrement", 0);
                        value = (incr <= 0) ? "" : Units.convertTo(mDepthUnits, Util.formatNumber(mFormat, incr));     //conversion
                    }
                    else
                    {
                        field = tP.getField(text.fName);                //desired field
                        if (field != null)
                        {
                            value = field.values.get(tP.currentRow);

                            if (text.fName.equals("SAMPLE_NO")) { Info.currentSample = value; }

                            if (field.isAlias() && (!value.isEmpty()))      // alias
                            { value = Util.formatNumber(mFormat, Util.toFloat(value)); }

                            // Decimal depth and length values are converted to their display
                            // units; the plain top depth and length also set mSubSampleDepth and
                            // mSubSampleLength in stored units for the subsample check below.
                            // Percentages show two decimals.
                            if (field.getType() == Field.DECIMAL && (!value.isEmpty()))
                            {
                                if (field.name.contains(Sql.DEPTH))
                                {
                                    if (field.name.equals(Sql.DEPTH))
                                    { mSubSampleDepth = Util.toFloat(value); }
                                    value = Units.convertTo(mDepthUnits, value);     //conversion
                                }
                                else if (field.name.contains(Sql.LENGTH))
                                {
                                    if (field.name.equals(Sql.LENGTH))
                                    { mSubSampleLength = Util.toFloat(value); }
                                    value = Units.convertTo(mLengthUnits, value);    //conversion
                                }
                                else if (field.name.equals(Sql.RECOVERY) || field.name.equals("RQD"))
                                {
                                    value = Util.formatNumber("%.2f", Util.toFloat(value));
                                }
                            }
                        }
                    }
                    et.setText(value);
                    // The units label beside a field shows depth units for the increment box and
                    // depth fields, and length units for length fields.
                    tv = vp.findViewById(text.id + Text.UNIT_ID);
                    if (tv != null) {
                        if (field == null || field.name.contains(Sql.DEPTH))
                        { tv.setText(Units.display(mDepthUnits)); }
                        else if (field.name.contains(Sql.LENGTH))
                        { tv.setText(Units.display(mLengthUnits)); }
                    }
                }
                // The bold label shows the current sample number next to its caption.
                if (text.type == Text.TV && text.id == LBL_SAMPLE_NO_VAL) {
                    tv = vp.findViewById(text.id);
                    tv.setTypeface(null, Typeface.BOLD);
                    tv.setText(tP.getField(Sql.SAMPLE_NO).get(tP.currentRow));
                }
            }
        }

        // Selected fields are found by their position in dynamicFields added to LBL_FIRST and
        // FLD_FIRST and are disabled while plus is pending.
        int index = 0;
        for (String field: dynamicFields)
        {
            tv = vp.findViewById(index + LBL_FIRST);
            if (tv != null) { tv.setEnabled(!plus); }
            et = vp.findViewById(index + FLD_FIRST);
            if (et != null)
            {
                if (tP != null)
                {
                    Field fld = tP.getField(field);     //desired field
                    if (fld != null)
                    {
                        if (tP.currentRow >= 0 && tP.currentRow < tP.nbrRows())
                        { fld.setText(et, tP.currentRow); }
                        et.setEnabled(!plus);
                    }
                }
                ddl = vp.findViewById(5000800 + index);         //PLUS_BUTTON + BASE
                if (ddl != null) { ddl.setEnabled(!plus); }
            }
            index++;
        }

        // The subsample button is considered only outside plus mode and on the last row of a run
        // group, the table's last row or a row whose next row has no subsample letter. It is
        // enabled when the run's main row has a stored top and length (always on row 0), and
        // disabled for a subsample whose bottom is within 0.005 of the run bottom: run 3.0 +
        // 0.6096 and subsample B 3.3 + 0.3096 both end at 3.6096, so the run is full.
        if (!plus && (row == tP.nbrRows() - 1 || tP.getField(Sql.SUB_SAMPLE).values.get(row + 1).isEmpty()))
        {   //current row is the last row or the next one is not a subsample
            mSampleDepth = Util.toFloat(Field.selectOneValue("Select " + Sql.DEPTH + " from " + Sql.SAMPLE + Sql.where() + " and " +
                                                             Sql.GENERIC_NO + " = '" + sqlText(mRunNo) + "' and " + Sql.SUB_SAMPLE + " is null"));
            //sample start depth and remaining samples
            mSampleLength = Util.toFloat(Field.selectOneValue("Select " + Sql.LENGTH + " from " + Sql.SAMPLE + Sql.where() + " and " +
                                                              Sql.GENERIC_NO + " = '" + sqlText(mRunNo) + "' and " + Sql.SUB_SAMPLE + " is null"));
            show = row > 0 ? (mSampleDepth >= 0 && mSampleLength >= 0) : true;
            if (!mSubNo.isEmpty()) { if (mSampleDepth + mSampleLength -
                    (mSubSampleDepth + mSubSampleLength) < 0.005) { show = false; } }
        }
        else { show = false; }

        // Enabled and disabled states of the subsample button also differ in color, underline and
        // weight.
        tvbSubsample.setEnabled(show);
        tvbSubsample.setTextColor(show ? Color.parseColor("#009688") : Color.LTGRAY);
        tvbSubsample.getPaint().setUnderlineText(show ? true : false);
        tvbSubsample.setTypeface(null, show ? Typeface.BOLD : Typeface.NORMAL);

        // The grid is hidden but keeps its space while plus is pending.
        rlS = vp.findViewById(mHSV ? R.id.PropertiesHSV : R.id.Properties);
        rlS.setEnabled(!plus);
        String value;
        rlS.setVisibility(plus ? View.INVISIBLE : View.VISIBLE);
        if (tS != null && tS.nbrRows() > 0)
        for (int i = 0; i < tS.nbrRows(); i++)
        {                                                       //fill blank values with defaults
            // Blank key columns of each grid row are filled from the current sample row, so new
            // property rows carry its site, boring, sample number, top and bottom.
            if (tS.getField(Sql.SITE_NO).get(i).isEmpty())
            { tS.getField(Sql.SITE_NO).set(i, tP.getField(Sql.SITE_NO).get(tP.currentRow)); }
            if (tS.getField(Sql.BORING_NO).get(i).isEmpty())
            { tS.getField(Sql.BORING_NO).set(i, tP.getField(Sql.BORING_NO).get(tP.currentRow)); }
            if (tS.getField(Sql.SAMPLE_NO).get(i).isEmpty())
            { tS.getField(Sql.SAMPLE_NO).set(i, tP.getField(Sql.SAMPLE_NO).get(tP.currentRow)); }
            if (tS.getField(Sql.DEPTH_TOP).get(i).isEmpty())
            { tS.getField(Sql.DEPTH_TOP).set(i, tP.getField(Sql.DEPTH).get(tP.currentRow)); }
            if (tS.getField(Sql.DEPTH_BOTTOM).get(i).isEmpty())
            { tS.getField(Sql.DEPTH_BOTTOM).set(i, tP.getField(Sql.DEPTH_BOTTOM).get(tP.currentRow)); }
            // Grid row i takes its property name, units, format and list type from row i of tProp,
            // the order getProperties built them in; the edit texts are found with Text.getId(i,
            // j) for each shown column j.
            if (i < tProp.nbrRows())
            {
                String property = tProp.getField(Sql.PROPERTY).get(i);
                String units = tProp.getField(Sql.UNITS).get(i);
                String format = tProp.getField("FORMAT").get(i);
                int list = Util.toInteger(tProp.getField(Sql.LIST).get(i));

                int j;
                for (j = nbrHidden; j < tS.nbrFields(); j++)
                {
                    et = vp.findViewById(Text.getId(i, j));         //Find prop/val/remark
                    if (et == null) { continue; }

                    Field field = tS.fields[j];             //Edittext
                    if (field == null) { continue; }

                    value = field.values.get(i);
                    if (field.name.equals(Sql.PROPERTY))
                    {
                        tS.getField(Sql.PROPERTY).set(i, property);
                        field.set(i, property);
                        value = property;
                    }
                    else if (field.name.equals(Sql.VALUE1) || field.name.equals(Sql.VALUE2))
                    {
                        // An empty value gets a hint derived from the format when Info.infoType is
                        // set: "%.2f" gives "N(.2)", "%.0f" gives "N()" and "%d" gives "N(d)". The
                        // format also goes into the TAG_TITLE tag, where AutoCalcData reads it,
                        // and stored values are displayed through it.
                        if (value.isEmpty() && !format.isEmpty())
                        {
                            String suffix = format.substring(1, format.length());
                            suffix = suffix.endsWith(".0f") ? suffix.substring(0, suffix.length() - 3) :
                                     suffix.endsWith("f") ? suffix.substring(0, suffix.length() - 1) : suffix;
                            et.setHint(Info.infoType ? Html.fromHtml("<small><i>N(" + suffix + ")</i></small>") : "");
                        }
                        et.setTag(R.id.TAG_TITLE, format);
                        if ((!format.isEmpty()) && (!value.isEmpty()))
                        { value = Util.formatNumber(format, Util.toFloat(value)); }
                    }
                    else if (field.name.equals(Sql.REMARK))
                    { field.setProperty(property); field.setListType(list); }
                    et.setText(value);
                }
                // After the loop j equals the column count, so this hides any view whose id sits
                // one column past the last.
                tv = vp.findViewById(Text.getId(i, j));
                if (tv != null) { tv.setVisibility(View.INVISIBLE); }
            }
        }

        // Toolbar icons are updated and, only when the page is visible to the user, the activity
        // title follows the current sample.
        Form.setIcons(vp, tP, tS);
        if (getUserVisibleHint()) { getActivity().setTitle(Info.activityTitle(tP)); }
    }
                                            //Moves to requested row
    private boolean moveToRow(int row)
    {
        // Saves before moving; a failed save leaves currentRow unchanged and returns false, which
        // the long-click handlers pass on, leaving the long press unconsumed. After a move the
        // grid is rebuilt for the new row's sample.
        boolean saved = Form.saveData(vp);
        if (!saved) { return false; }
        tP.currentRow = row;
        getProperties(true);
        showData();
    return true;
    }

    /**
     * Asks for a run number and writes it, with the current subsample letter appended, to the
     * current row. The dialog cannot be cancelled by back or outside touches and locks the screen
     * orientation until OK succeeds or Cancel is pressed. Input is limited to 20 characters,
     * filtered by FieldFilter.KeyFilter and requested in capitals, and strError, when given,
     * becomes the title.
     */
    private void askForKey(final boolean newSample, String strError)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!(strError == null || strError.isEmpty())) { builder.setTitle(strError); }
        builder.setCancelable(false);

        builder.setMessage(getResources().getString(newSample ? R.string.SAMPLING_KEY : R.string.SAMPLING_MODIFY));

        Info.freezeOrientation(context);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
                           InputType.TYPE_CLASS_TEXT); //To enforce caps
        input.setScaleX(0.92F);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), new FieldFilter.KeyFilter()});
        builder.setView(input);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                Info.setOrientation(context);
                dlg.dismiss();
            }
        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // Empty input reopens the dialog; a number already used as a sample number in this
                // site and boring reopens it with the duplicate message as title. Each retry
                // builds a fresh dialog.
                String runNo = input.getText().toString().toUpperCase().trim();
                String query = "Select " + Sql.GENERIC_NO + " from " + Sql.SAMPLE + " where " + Sql.SITE_NO + " = '" + sqlText(Info.currentSite) +
                        "' and " + Sql.BORING_NO + " = '" + sqlText(Info.currentBoring) + "' and " + Sql.SAMPLE_NO +
                        " = '" + sqlText(runNo) + "'";                   //Does this Run_no exist in current boring?
                if (runNo.isEmpty())
                { askForKey(newSample, null); }              //no input
                else if (Field.valueExists(query))
                {                                            //Run_no already exists in current boring
                    String error = getResources().getString(R.string.SAMPLING_DUPLICATE1) + runNo +
                               getResources().getString(R.string.SAMPLING_DUPLICATE2) + Info.currentBoring +
                               getResources().getString(R.string.DUPLICATE3);
                    askForKey(newSample, error);
                }
                else                                    //Run_no valid
                {
                    // For a valid number, e.g. run "15" on a row with letter "B", the sample
                    // number becomes "15B" on the row and on every grid row: rows with flag bit 2
                    // clear through set, others through update. When modifying an existing sample
                    // the change is saved at once and the grid reloaded.
                    Info.setOrientation(context);
                    mRunNo = runNo;
                    mSampleNo = mRunNo + mSubNo;        //runNo + subNo
                    tP.getField(Sql.GENERIC_NO).update(tP.currentRow, mRunNo);
                    tP.getField(Sql.SAMPLE_NO).update(tP.currentRow, mSampleNo);
                    Form.setSaveCancel(tP);
                    for (int i = 0; i < tS.nbrRows(); i++)
                    {
                        boolean updateSample = ((tS.flags.get(i) & 2) == 0);
                        if (updateSample) { tS.getField(Sql.SAMPLE_NO).set(i, mSampleNo); }
                        else { tS.getField(Sql.SAMPLE_NO).update(i, mSampleNo); }
                    }
                    Pref.setString(context, "geotab", "CurrentSample", mSampleNo);
                    Info.newData = true;
                    if (!newSample && Form.saveData(vp)) { getProperties(true); }
                    showData();
                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                Info.setOrientation(context);
                dlg.dismiss();
            }
        });

        Util.builderShow(builder);
    }

                                            /*menu*/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The stratum, QR code, property-value and property-editing menu items are made visible
        // for this form.
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.stratum).setVisible(true);
        menu.findItem(R.id.qrcode).setVisible(true);
        menu.findItem(R.id.prop_values).setVisible(true);
        menu.findItem(R.id.edit_properties).setVisible(true);
    }

    /**
     * Runs the chosen menu action; whatever the item, both unit preferences are then reread, the
     * conversion filters reapplied to the view tree and the form refreshed. Always returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.delete_data:
                askDeleteRecord();
                break;
            case R.id.trash:
                askTrashRecords();
                break;
            // Actions that open another form set selectingFields or editingTable, which make
            // onResume restart the activity on return; most of them save first and open nothing
            // when the save fails.
            case R.id.select_fields:
                if (Form.saveData(vp))
                { selectingFields = Form.startSelectFields(context, Sql.SAMPLE); }
                break;
            case R.id.complete_form:
                if (Form.saveData(vp))
                {
                    // Columnar mode opens the generic table editor, otherwise the table form for
                    // the current site, boring and sample.
                    if (Info.formColumnar)
                    { editingTable = Form.startMoreTables(context,Sql.SAMPLE, ""); }
                    else
                    { editingTable = Form.startTableForm(Info.getContext(),Sql.SAMPLE, Info.currentSite,Info.currentBoring,Info.currentSample); }
                }
                break;
            case R.id.prop_values:
                Text.forceEtOffFocus(Info.getActivity());
                Form.saveData(vp);
                editingTable = Form.startEditPropValues(context,
                        Info.currentSite, Info.currentBoring, Info.currentSample);
                break;
            case R.id.edit_properties:
                editingTable = Form.startEditProperties(context);
                break;
            case R.id.edit_lists:
                editingTable = Form.startEditLists(context, getTableName(), "");
                break;
            case R.id.stratum:
                if (!Form.saveData(vp))
                { Util.showMessage(context, "", getResources().getString(R.string.SAVE_ERROR)); }
                else {
                    SelGrid.create(context, null, tP);
                }
                break;
            // The QR code encodes site, boring, sample and the current date; the image is written
            // by saveImage, and an encoding error is shown as a message.
            case R.id.qrcode:
                // Encode content text
                String content = "NO_SITE :" + Info.currentSite + "_" + Info.currentBoring + "_" + Info.currentSample + "_" + Util.getDate("yyyyMMdd");
                try {
                    Bitmap b = encodeAsBitmap(content);
                    if(b != null){
                        saveImage(b);
                    }
                } catch (WriterException e) {
                    Util.showMessage(e.toString());
                }
                break;
        }
        mDepthUnits = Pref.getString(context, "geotab", "SamplingDepthUnits", "m");
        mLengthUnits = Pref.getString(context, "geotab", "SamplingLengthUnits", "m");
        FieldFilter.conversionFilter(vp, mDepthUnits, mLengthUnits);
        showData();
    return false;
    }

    /**
     * Opens the property editor filtered to the given property name; with an empty name only the
     * MoreTables name is set and nothing opens.
     */
    public void callProperties(String key)
    {
        MoreTables.setName(Sql.PROPERTIES);
        if (!key.isEmpty())
        {
            MoreTables.setSql("Select * from " + Sql.PROPERTIES + " where " + Sql.PROPERTY + " = '" + sqlText(key) + "'");
            editingTable = Form.startMoreTables(context, Sql.PROPERTIES, Sql.PROPERTY);
        }
    }

    /**
     * Doubles single quotes so a value can sit inside a quoted SQL literal, e.g. "A'B" becomes
     * "A''B"; String.valueOf turns null into the text "null".
     */
    private static String sqlText(String value)      //value as the content of a quoted SQL string literal
    {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into the directory of the database file, named
     * from site, boring, sample and date, and returns its absolute path, or an empty string after
     * an I/O error; the stream, once opened, is flushed and closed in the finally block.
     */
    public String saveImage(Bitmap image){
        String imageName = "QR_" + Info.currentSite + "_" + Info.currentBoring + "_" + Info.currentSample + "_" + Util.getDate("yyyyMMdd") + ".jpg";
        File pictureFileDir = new File(Util.filePath(Info.databaseFileName));
        BufferedOutputStream bos = null;
        try {
            File f = new File(pictureFileDir, imageName);
            f.createNewFile();
            bos = new BufferedOutputStream(new FileOutputStream(f));
            image.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            Util.showMessage(getResources().getString(R.string.SAMPLING_QRCODE) + f.getAbsolutePath());
            return f.getAbsolutePath();
        }
        catch (IOException e) {
            Util.showMessage(e.toString());
        } finally {
            try {
                if(bos != null){
                    bos.flush();
                    bos.close();
                }
            }
            catch (IOException e) {
                Util.showMessage(e.toString());
            }
        }
        return "";
    }

    /**
     * Renders contents as a QR code bitmap, one pixel per module, black for set and white for
     * clear, filled row by row. The requested 15 by 15 size is smaller than any QR symbol, so the
     * writer returns the symbol's own size with its quiet zone. Null contents give null, and any
     * exception from encoding is shown as a message and also gives null.
     */
    Bitmap encodeAsBitmap(String contents) throws WriterException {
        MultiFormatWriter writer = new MultiFormatWriter();
        if (contents == null) {
            return null;
        }
        try {
            BitMatrix result = writer.encode(contents, BarcodeFormat.QR_CODE, 15, 15, null);
            int w = result.getWidth();
            int h = result.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {
            Util.showMessage(e.toString());
            return null;
        }
    }

    /**
     * Deletes the grid rows whose selection bit 16 is set and that carry flag bit 2; the grid is
     * reloaded and the trash item hidden only when every such delete returned at least 1.
     * Answering no clears bit 16 on each selected row by subtraction, exact because the bit is
     * known to be set, and unchecks its box.
     */
    private void askTrashRecords()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.DELETE_MSG2) + tS.name + " ?");

        builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean d2 = true;
                for (int i = 0; i < tS.nbrRows(); i++)
                {
                    if ((tS.flags.get(i) & 16) != 0)            //selected row
                    {
                        if ((tS.flags.get(i) & 2) != 0)
                        { if (tS.deleteRow(i) < 1) { d2 = false; } }
                    }
                }

                if (d2)
                {
                    Form.getMenu().findItem(R.id.trash).setVisible(false);
                    Info.newData = true;
                    getProperties(true);
                    showData();
                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < tS.nbrRows(); i++)
                {
                    if ((tS.flags.get(i) & 16) != 0)            //unselect row
                    {
                        tS.flags.set(i, (tS.flags.get(i) - 16));

                        ((CheckBox) vp.findViewById(Text.getId(i, -1))).setChecked(false);
                    }
                }
                Form.getMenu().findItem(R.id.trash).setVisible(false);
            }
        });

        Util.builderShow(builder);
    }

    /**
     * Deletes, after confirmation, every grid row of the sample with flag bit 2 and then the
     * current sample row if it has that bit; the sample row is attempted only when all grid
     * deletes returned at least 1. After full success the table is cleared and reloaded from the
     * database through getSamples, then the grid and the views are rebuilt.
     */
    private void askDeleteRecord()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.DELETE_MSG) + tP.name + " ?");
        //show alert
        builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                boolean d1 = true, d2 = true;

                for (int i = 0; i < tS.nbrRows(); i++)
                {
                    if ((tS.flags.get(i) & 2) != 0 && (tS.deleteRow(i) < 1)) {d2 = false; }
                }

                if (d2 && ((tP.flags.get(tP.currentRow) & 2) != 0) &&
                    (tP.deleteRow(tP.currentRow) < 1)) { d1 = false; }
                if (d1 && d2)
                {
                    tP.clear();
                    Info.newData = true;
                    newTable = true;
                    getSamples();
                    getProperties(true);
                    showData();
                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){}
        });

        Util.builderShow(builder);
    }

    /**
     * On return from a form launched through the menu, the activity is finished and restarted with
     * the same intent plus form_name, so this form is reopened and reloads; both flags are reset
     * on every resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (editingTable || selectingFields)    //returning from these forms
        {
            Intent intent = getActivity().getIntent();
            intent.putExtra("form_name", mFormName);
            getActivity().finish();
            startActivity(intent);
        }
        selectingFields = false;
        editingTable = false;
    }

    /**
     * Registers this form and its view as current when it becomes visible. When the fragment is
     * resumed, showing it refreshes the data and title, while hiding it saves unless the
     * orientation changed since the last check; the orientation is then recorded. Before resume it
     * only sets newTable, so the next getSamples reloads from the database.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
        {
            Form.setCurrent(mFormName);
            Form.setView(vp);
        }

        if (isResumed())
        {
            if (tP == null) { return; }

            if (isVisibleToUser)
            {
                showData();
                if (tP != null && tP.nbrRows() > 0 && tP.nbrFields() > 0)
                { getActivity().setTitle(Info.activityTitle(tP)); }
            }
            else if ((frmOrientation == Info.getOrientation(context)) && (!Form.saveData(vp)))
            { Util.showMessage(context, "", getResources().getString(R.string.SAVE_ERROR)); }

            frmOrientation = Info.getOrientation(context);              //reset orientation value
        }
        else
        {
            newTable = true;
        }
    }

    /**
     * Factory that stores msg in the arguments bundle under "msg".
     */
    public static Sampling newInstance(String msg)
    {
        Sampling fragment = new Sampling();

        Bundle args = new Bundle();
        args.putString("msg", msg);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Name under which this form is registered with Form and passed back through the restart
     * intent.
     */
    public static String getFormName() { return mFormName; }
}

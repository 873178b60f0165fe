/*
 * Shows a modal dialog in which a soil layer is described by picking options, encodes those picks
 * into the PROP and CODE1 to CODE5 strings, and builds a readable description from them. Clay,
 * silt, sand and gravel each get a proportion rank in a radio grid. Four presence boxes and ten
 * groups of check boxes add further attributes. Each click updates the static flag arrays,
 * rebuilds the affected code string with a setCode method, then rewrites the DESCRIPTION field
 * through showDescription. With a calling form view it edits the current row of that table;
 * without one, createStrata first merges the sample rows below the last stratum into a new
 * stratigraphy row. All state is static, and create refuses to open a second dialog until
 * onDismiss clears alreadyOpened.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, so the dialog, the table it edits and every flag are shared by the whole
 * process. create must run before any other method, because the helpers read mDialog, mContext and
 * the view fields it sets.
 */
public class SelGrid
{
    /**
     * These constants serve as indices into mMatrix: the clay row passes MIN, silt MAX, sand SUM
     * and gravel NBR. SUM and MAX are also passed as the mode argument of Range.check, and NBR
     * sizes the three-entry sand, gravel and gradation arrays.
     */
    private static final int MIN = 0;
    private static final int MAX = 1;
    private static final int SUM = 2;
    private static final int NBR = 3;
    private static final int N = 4;
    /**
     * Proportion rank per fraction in "CMSG" order, 0 meaning absent and 1 to 4 ranking from main
     * component to trace. setCode1 writes the letters sorted by rank and addSoil words them by the
     * same digits.
     */
    private static int[] mMatrix = new int[N];
    /**
     * Presence flags in "QBOD" order, the order of cbPresence. setCode1 always gives each of these
     * letters the proportion digit 4.
     */
    private static boolean mPresence[] = new boolean[N];
    /**
     * In this array and the nine below, entry i matches the i-th check box of its group and is
     * written as digit i+1 after the group letter in a code string, for example mSand[2] true
     * gives "S3".
     */
    private static boolean[] mSand = new boolean[NBR];
    private static boolean[] mGravel = new boolean[NBR];
    private static boolean[] mGradation = new boolean[NBR];
    private static boolean[] mConsistency = new boolean[6];
    private static boolean[] mDensity = new boolean[5];
    private static boolean[] mPlasticity = new boolean[4];
    private static boolean[] mShape = new boolean[4];
    private static boolean[] mMoisture = new boolean[5];
    private static boolean[] mCarbonate = new boolean[3];
    private static boolean[] mOxidation = new boolean[2];
    /**
     * Size combinations indexed by the sand and gravel long-press menu item ids. 0 is undefined, 1
     * to 3 a single size, 4 to 6 two sizes. setCode2 and parseCode2 store in sSand and sGravel the
     * highest index whose letter plus entry appears in CODE2.
     */
    private static String[] mSize = {"-", "1", "2", "3", "12", "23", "13"};
    private static ImageButton[] ibPresence = new ImageButton[N];
    /**
     * True switches the layer to the consistency group and "C" in CODE3; false uses the density
     * group and "D". listenRadioButton, parseCode1 and getValues recompute it from the clay and
     * silt ranks, and the toggle button flips it by hand.
     */
    private static boolean mCohesive = false;
    /**
     * Written as a trailing "M" in CODE4. addPresence appends the maximum size only while this is
     * set.
     */
    private static boolean mMax = false;
    /**
     * Index into mSize for the current sand and gravel size choice, set from the long-press menus
     * and recomputed by setCode2 and parseCode2.
     */
    private static int sSand = 0;
    private static int sGravel = 0;
    /**
     * Bounds of the new stratum in strata mode. createStrata fills them, and saveValues refuses to
     * save when top is not below bottom.
     */
    private static float mDepthTop = 0f;
    private static float mDepthBottom = 0f;
    private static String mDepthUnits = "";
    /**
     * A single letter chosen in the spinner. While it is non-empty, setCode1 writes it alone with
     * proportion "1" and ignores the grid ranks. Any radio click clears it.
     */
    private static String mSpinCode = "";
    /**
     * Proportion digits, one per letter of mCode1 in the same order. For example "CSQ" with "124"
     * means clay rank 1, sand rank 2 and cobbles present as trace.
     */
    private static String mProp = "";
    /**
     * mCode1 to mCode5 hold the strings saved to CODE1 to CODE5. Each is rebuilt from the flag
     * arrays by its setCode method and decoded back into them by its parseCode method.
     */
    private static String mCode1 = "";
    private static String mCode2 = "";
    private static String mCode3 = "";
    private static String mCode4 = "";
    private static String mCode5 = ""; // Moisture, Carbonate, Oxidation
    /**
     * Text values of the current row, loaded by getValues and setTexts. createStrata builds them
     * by merging the sample rows.
     */
    private static String mCategory = "";
    private static String mDmax = "";
    private static String mCobbles = "";
    private static String mBoulders = "";
    private static String mOrganics = "";
    private static String mDebris = "";
    private static String mColor = "";
    private static String mStructure = "";
    private static String mInclusions = "";
    private static String mContamination = "";
    private static String mDescription = "";
    /**
     * One character per section in tvVisible order, '1' meaning expanded. It is stored in
     * preferences under "Visibility" and reset to ten ones when the stored value is shorter than
     * ten.
     */
    private static String mVisibility = "1111111111";
    /**
     * Snapshot of the text fields taken when the dialog opens. The cancel branch of saveValues
     * writes these back with Field.reset.
     */
    private static String oriCategory = "";
    private static String oriDmax = "";
    private static String oriCobbles = "";
    private static String oriBoulders = "";
    private static String oriOrganics = "";
    private static String oriDebris = "";
    private static String oriColor = "";
    private static String oriStructure = "";
    private static String oriInclusions = "";
    private static String oriContamination = "";
    private static String oriDescription = "";
    /**
     * Guards create against opening a second dialog. Only the dismiss listener sets it back to
     * false.
     */
    private static boolean alreadyOpened = false;
    /**
     * Read from Param.getReverse() at each open. It reorders the moisture, consistency or density,
     * and plasticity fragments in addDescription.
     */
    private static boolean moistureFirst = false;
    private static Dialog mDialog;
    private static Context mContext;
    /**
     * The form view that opened the dialog, or null for strata creation mode. On save, its tag is
     * taken as the EditText that receives the new description.
     */
    private static View vField;
    private static List<RadioButton> rbClay = new ArrayList<>();
    private static List<RadioButton> rbSilt = new ArrayList<>();
    private static List<RadioButton> rbSand = new ArrayList<>();
    private static List<RadioButton> rbGravel = new ArrayList<>();
    private static List<CheckBox> cbPresence = new ArrayList<>();
    private static List<CheckBox> cbSand = new ArrayList<>();
    private static List<CheckBox> cbGravel = new ArrayList<>();
    private static List<CheckBox> cbGradation = new ArrayList<>();
    private static List<CheckBox> cbConsistency = new ArrayList<>();
    private static List<CheckBox> cbDensity = new ArrayList<>();
    private static List<CheckBox> cbPlasticity = new ArrayList<>();
    private static List<CheckBox> cbShape = new ArrayList<>();
    private static List<CheckBox> cbMoisture = new ArrayList<>();
    private static List<CheckBox> cbCarbonate = new ArrayList<>();
    private static List<CheckBox> cbOxidation = new ArrayList<>();
    private static ToggleButton tbCohesive;
    private static EditText etCategory;
    private static EditText etCobbles;
    private static EditText etBoulders;
    private static EditText etOrganics;
    private static EditText etDebris;
    private static EditText etColor;
    private static EditText etStructure;
    private static EditText etInclusions;
    private static EditText etContamination;
    private static ArrayList<String> ddlCode1 = new ArrayList<>();
    private static ArrayList<String> ddlDescr = new ArrayList<>();
    private static Spinner spinCode1;
    private static TextView tvN;
    private static TextView tvProp;
    private static TextView tvInfo;
    private static TextView tvUnits;
    private static TextView tvOk;
    private static LinearLayout llDebris;
    private static CheckBox cbDmax;
    private static List<TextView> tvVisible = new ArrayList<>();
    private static EditText etDepth;
    private static EditText etDmax;
    private static EditText etDescr;
    private static Button btnStrata;
    private static Button btnCopy;
    private static Button btnRefresh;
    /**
     * tP is the table passed to create. tS exists only while a new stratum is being built. The
     * description helpers read tS when it is non-null and otherwise tP.
     */
    private static Table tP = null;
    private static Table tS = null;
    /**
     * Key columns and table name for the new stratum table. create resets them on each open, and
     * createStrata appends getList to them when it builds tS.
     */
    private static String[] cNamesS = {Sql.SITE_NO, Sql.BORING_NO, Sql.TYPE, Sql.DEPTH_TOP, Sql.DEPTH_BOTTOM};
    private static String tNameS = Sql.STRATIGRAPHY;
    /**
     * Counts of CMSG letters per proportion digit in the last code parsed by parseCode1. valToProp
     * uses them to weight rank 1.
     */
    private static int proportionOneCount = 0;
    private static int proportionTwoCount = 0;
    private static int proportionThreeCount = 0;
    private static int proportionFourCount = 0;

    /**
     * Field names the dialog reads and writes. setTexts walks this list to bind editors, and
     * createStrata passes it to Sql.make as the columns of tS.
     */
    public static String[] getList()
    {
        return new String[]{"PROP", "CODE1", "CODE2", "CODE3", "CODE4", "CODE5", Sql.CATEGORY,
                Sql.MAX_SIZE, Sql.COBBLES, Sql.BOULDERS, Sql.ORGANICS, "DEBRIS", Sql.COLOR, "STRUCTURE",
                "INCLUSIONS", "CONTAMINATION", "DESCRIPTION"};
    }

    /**
     * Set to true on every way the dialog closes (OK, cancel button and onCancel) so the caller
     * can tell that its data may have changed.
     */
    public static boolean doParentRefresh = false;

    /**
     * Opens the dialog for the current row of table. view is the calling form field, or null to
     * build a new stratum from the sample rows. It loads the codes, wires every control, shows the
     * dialog, then binds text editors or runs createStrata, and finally draws the grid and the
     * code line.
     */
    public static void create(Context context, View view, Table table)
    {
        // A null table opens nothing. A call while a dialog is already open is ignored, so the
        // static state is never shared by two dialogs.
        if (table == null) return;

        if (alreadyOpened) return;

        alreadyOpened = true;
        // Cleared again in saveValues, which runs on each closing path.
        Text.isSelGrid = true;
        mContext = context;
        Info.setContext(mContext);
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.selgrid);
        dialog.setCancelable(false);
        // A cancel event saves like OK, with saveValues(true), rather than restoring the original
        // values.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                doParentRefresh = true;
                saveValues(true);
            }
        });
        // Read on every open so a changed setting applies to the next description built.
        moistureFirst = Param.getReverse();
        mDialog = dialog;
        vField = view;
        tP = table;
        // Row index captured once; the listeners below keep using it even if table.currentRow
        // changes later.
        final int pos = table.currentRow;
        cNamesS = new String[]{Sql.SITE_NO, Sql.BORING_NO, Sql.TYPE, Sql.DEPTH_TOP, Sql.DEPTH_BOTTOM};
        tNameS = Sql.STRATIGRAPHY;
        String N = "";
        // Form mode: load the stored codes, then preselect one consistency and one density box
        // from the blow count N if the table has that column.
        if (vField != null) // Form sampling correction calculation mode
        {
            // setOri true records the original texts so that a cancel can restore them.
            getValues(true, false);
            Field field = table.getField("N");
            if (field != null)
            {
                // Consistency class from N, checked from the top. For example n = 12 fails n > 15
                // and passes n > 8, so mConsistency[3] is set. Flags already set by the parsed
                // CODE3 remain set.
                int n = Util.toInteger(field.get(table.currentRow));
                if (n > 30)
                    mConsistency[5] = true;
                else if (n > 15)
                    mConsistency[4] = true;
                else if (n > 8)
                    mConsistency[3] = true;
                else if (n > 4)
                    mConsistency[2] = true;
                else if (n > 2)
                    mConsistency[1] = true;
                else if (n > 0)
                    mConsistency[0] = true;

                // Density class from the same N. For example n = 12 passes n > 10, so mDensity[2]
                // is set. Both groups are filled, and mCohesive decides which one CODE3 keeps.
                if (n > 50)
                    mDensity[4] = true;
                else if (n > 30)
                    mDensity[3] = true;
                else if (n > 10)
                    mDensity[2] = true;
                else if (n > 4)
                    mDensity[1] = true;
                else if (n > 0)
                    mDensity[0] = true;

                // With a usable N the label is filled, and CODE3 is rebuilt from the new flags and
                // parsed back, so the preset class becomes part of the saved code.
                if (n >= 0)
                {
                    N = "N = " + n;
                    setCode3();
                    parseCode3();
                }
            }
        }

        // The toggle flips mCohesive by hand and redraws. Through setVisibility this swaps the
        // consistency section for the density section.
        tbCohesive = (ToggleButton) dialog.findViewById(R.id.tgCohesive);
        tbCohesive.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mCohesive = !mCohesive;
                showAll();
            }
        });
        btnCopy = (Button) dialog.findViewById(R.id.btnCopy);
        // Sample tables are keyed by DEPTH, other tables by DEPTH_TOP. Copy is disabled when that
        // depth is empty or the row is the first one, since there is no earlier row to copy from.
        Field field = table.getField(table.name.equals(Sql.SAMPLE) ? Sql.DEPTH : Sql.DEPTH_TOP);
        if (field.get(pos).isEmpty() || tP.currentRow == 0)
            btnCopy.setEnabled(false);
        // Copies the previous row without asking only when both the stored description and the
        // generated description are empty. In every other case askToReplace asks first.
        btnCopy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mDescription.isEmpty())
                {
                    if (!addDescription().isEmpty())
                        askToReplace();
                    else
                    {
                        // getPrevRowToCopy may skip a row for sub-samples and returns -1 when no
                        // earlier row exists.
                        int prev = getPrevRowToCopy();
                        if (prev < 0) return;
                        Field field = tP.getField("DESCRIPTION");
                        String s = field.get(prev);
                        if (s.isEmpty())
                        {
                            String msg = mContext.getResources().getString(R.string.DUPLICATE_NOVALUE);
                            Util.showMessage(msg);
                        } else
                        {
                            // setValues true loads the previous row's codes into the static state
                            // and copies its texts into the current row; setOri false keeps the
                            // original snapshot, so cancel still undoes the copy.
                            getValues(false, true);
                            showAll();
                        }
                    }
                } else
                    askToReplace();
            }
        });
        btnStrata = (Button) dialog.findViewById(R.id.btnStrata);
        tvInfo = (TextView) dialog.findViewById(R.id.tvInfo);
        etDepth = (EditText) dialog.findViewById(R.id.etDepth);
        tvUnits = (TextView) dialog.findViewById(R.id.tvUnits);
        // Strata mode: the depth editor and the strata button stay visible, in blue, and copying
        // is hidden because the row is new.
        if (view == null) // Strata creation mode
        {
            btnStrata.setTextColor(Color.BLUE);
            etDepth.setTextColor(Color.BLUE);
            tvUnits.setTextColor(Color.BLUE);
            btnCopy.setVisibility(View.GONE);
            tvInfo.setVisibility(View.GONE);
        } else if (table.getField(Sql.SAMPLE_NO) != null)
        {
            // Sample rows show their number and hide the depth controls, which are used only when
            // creating a stratum.
            field = table.getField(Sql.SAMPLE_NO);
            tvInfo.setText("No: " + field.get(pos));
            btnStrata.setVisibility(View.GONE);
            etDepth.setVisibility(View.GONE);
            tvUnits.setVisibility(View.GONE);
        } else if (table.getField(Sql.DEPTH_TOP) != null && table.getField(Sql.DEPTH_BOTTOM) != null)
        {
            // Rows with a top and bottom depth show the range converted to the preferred
            // stratigraphy units; only the depth editor is hidden.
            mDepthUnits = Pref.getString(Info.getContext(), "geotab", "StratigDepthUnits", "m");
            field = table.getField(Sql.DEPTH_TOP);
            String value1 = Units.convertTo(mDepthUnits, field.get(pos));
            field = table.getField(Sql.DEPTH_BOTTOM);
            String value2 = Units.convertTo(mDepthUnits, field.get(pos));
            tvInfo.setText(value1 + " - " + value2);
            tvUnits.setText(Units.display(mDepthUnits));
            btnStrata.setVisibility(View.GONE);
            etDepth.setVisibility(View.GONE);
        }

        // ddlCode1 and ddlDescr are parallel lists, with position i of one matching position i of
        // the other. Entry 0 is the blank code, and its description slot holds the current mCode1
        // so the closed spinner shows the current code; showCode1 refreshes that slot.
        spinCode1 = (Spinner) dialog.findViewById(R.id.spinCode1);
        String s1, s2, s3;
        ddlCode1.clear();
        ddlCode1.add("");
        ddlCode1.add("A");
        ddlCode1.add("E");
        ddlCode1.add("K");
        ddlCode1.add("P");
        ddlCode1.add("N");
        ddlCode1.add("F");
        ddlCode1.add("Y");
        ddlCode1.add("R");
        ddlCode1.add("W");
        ddlCode1.add("V");
        ddlDescr.clear();
        ddlDescr.add(mCode1);
        s1 = mContext.getResources().getString(R.string.PATTERN_A);
        s2 = mContext.getResources().getString(R.string.PATTERN_E);
        s3 = mContext.getResources().getString(R.string.PATTERN_K);
        String s4 = mContext.getResources().getString(R.string.PATTERN_P);
        String s5 = mContext.getResources().getString(R.string.PATTERN_N);
        String s6 = mContext.getResources().getString(R.string.PATTERN_F);
        String s7 = mContext.getResources().getString(R.string.PATTERN_Y);
        String s8 = mContext.getResources().getString(R.string.PATTERN_R);
        String s9 = mContext.getResources().getString(R.string.PATTERN_W);
        String s10 = mContext.getResources().getString(R.string.PATTERN_V);
        ddlDescr.add(s1);
        ddlDescr.add(s2);
        ddlDescr.add(s3);
        ddlDescr.add(s4);
        ddlDescr.add(s5);
        ddlDescr.add(s6);
        ddlDescr.add(s7);
        ddlDescr.add(s8);
        ddlDescr.add(s9);
        ddlDescr.add(s10);

        spinCode1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Object item = parent.getItemAtPosition(position);
                // Position 0 is ignored, so the showCode1 calls to setSelection(0, false) never
                // clear the grid through this listener.
                if (item != null && position > 0)
                    getSpinnerCode1(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        tvProp = (TextView) dialog.findViewById(R.id.tvProp);
        // These placeholder boxes are INVISIBLE rather than GONE, so they still take space;
        // setVisibility later switches some of them to GONE.
        dialog.findViewById(R.id.cbSand0).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.cbGravel0).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.cbGradation0).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.cbConsistency0).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.cbDensity0).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.cbDensity6).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.cbPlasticity0).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.cbShape0).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.cbMoisture0).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.cbCarbonate0).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.cbOxidation0).setVisibility(View.INVISIBLE);
        // The list order must match the ranks: showGrid checks entry i for rank i+1, while
        // listenRadioButton reads the rank from the first digit of the button's tag.
        rbClay.clear();
        rbClay.add((RadioButton) dialog.findViewById(R.id.rbC1));
        rbClay.add((RadioButton) dialog.findViewById(R.id.rbC2));
        rbClay.add((RadioButton) dialog.findViewById(R.id.rbC3));
        rbClay.add((RadioButton) dialog.findViewById(R.id.rbC4));

        for (RadioButton rb : rbClay)
        {
            rb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A plain click toggles: clicking the rank the row already has removes the
                    // fraction (see listenRadioButton).
                    listenRadioButton(rbClay, (RadioButton) v, MIN, false);
                }
            });
            // The long-press menu has one item. Choosing it passes fromMenu true, which applies
            // the rank even when the row already has it instead of clearing it.
            rb.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(final View v)
                {
                    PopupMenu popupMenu = new PopupMenu(mContext, v);
                    Menu menu = popupMenu.getMenu();
                    menu.add(Info.getContext().getResources().getString(R.string.SELGRID_CLAY_DESCR));
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            listenRadioButton(rbClay, (RadioButton) v, MIN, true);
                            return true;
                        }
                    });
                    popupMenu.show();
                    return true;
                }
            });
        }
        rbSilt.clear();
        rbSilt.add((RadioButton) dialog.findViewById(R.id.rbM1));
        rbSilt.add((RadioButton) dialog.findViewById(R.id.rbM2));
        rbSilt.add((RadioButton) dialog.findViewById(R.id.rbM3));
        rbSilt.add((RadioButton) dialog.findViewById(R.id.rbM4));

        for (RadioButton rb : rbSilt)
        {
            rb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listenRadioButton(rbSilt, (RadioButton) v, MAX, false);
                }
            });
            rb.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(final View v)
                {
                    PopupMenu popupMenu = new PopupMenu(mContext, v);
                    Menu menu = popupMenu.getMenu();
                    menu.add(Info.getContext().getResources().getString(R.string.SELGRID_SILT_DESCR));
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            listenRadioButton(rbSilt, (RadioButton) v, MAX, true);
                            return true;
                        }
                    });
                    popupMenu.show();
                    return true;
                }
            });
        }
        rbSand.clear();
        rbSand.add((RadioButton) dialog.findViewById(R.id.rbS1));
        rbSand.add((RadioButton) dialog.findViewById(R.id.rbS2));
        rbSand.add((RadioButton) dialog.findViewById(R.id.rbS3));
        rbSand.add((RadioButton) dialog.findViewById(R.id.rbS4));

        for (RadioButton rb : rbSand)
        {
            rb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listenRadioButton(rbSand, (RadioButton) v, SUM, false);
                }
            });
            rb.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(final View v)
                {
                    PopupMenu popupMenu = new PopupMenu(mContext, v);
                    Menu menu = popupMenu.getMenu();
                    // Item ids 0 to 6 are the mSize indices: 0 undefined, 1 to 3 single sizes, 4
                    // fine plus medium, 5 medium plus coarse, 6 fine plus coarse.
                    menu.add(0, 0, 0, Info.getContext().getResources().getString(R.string.SELGRID_NOT_DEFINED));
                    menu.add(0, 1, 0, Info.getContext().getResources().getString(R.string.SELGRID_FINE_SAND));
                    menu.add(0, 2, 0, Info.getContext().getResources().getString(R.string.SELGRID_MEDIUM_SAND));
                    menu.add(0, 3, 0, Info.getContext().getResources().getString(R.string.SELGRID_COARSE_SAND));
                    menu.add(0, 4, 0, Info.getContext().getResources().getString(R.string.SELGRID_FINE_MEDIUM));
                    menu.add(0, 5, 0, Info.getContext().getResources().getString(R.string.SELGRID_MEDIUM_COARSE));
                    menu.add(0, 6, 0, Info.getContext().getResources().getString(R.string.SELGRID_FINE_COARSE));
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Decodes the menu id into the three size flags. For example id 4 sets
                            // fine and medium and clears coarse, while id 0 clears all three.
                            sSand = item.getItemId();
                            mSand[0] = sSand == 1 || sSand == 4 || sSand == 6;
                            mSand[1] = sSand == 2 || sSand == 4 || sSand == 5;
                            mSand[2] = sSand == 3 || sSand == 5 || sSand == 6;
                            // The clicked rank is applied before CODE2 is rebuilt. setCode2 then
                            // also recomputes sSand from the new flags.
                            listenRadioButton(rbSand, (RadioButton) v, SUM, true);
                            setCode2();
                            return true;
                        }
                    });
                    popupMenu.show();
                    return true;
                }
            });
        }
        rbGravel.clear();
        rbGravel.add((RadioButton) dialog.findViewById(R.id.rbG1));
        rbGravel.add((RadioButton) dialog.findViewById(R.id.rbG2));
        rbGravel.add((RadioButton) dialog.findViewById(R.id.rbG3));
        rbGravel.add((RadioButton) dialog.findViewById(R.id.rbG4));

        for (RadioButton rb : rbGravel)
        {
            rb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listenRadioButton(rbGravel, (RadioButton) v, NBR, false);
                }
            });
            rb.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(final View v)
                {
                    PopupMenu popupMenu = new PopupMenu(mContext, v);
                    Menu menu = popupMenu.getMenu();
                    // The gravel menu offers no id 2, 4 or 5, so mGravel[1] is never set from
                    // here; setVisibility also hides the medium gravel box.
                    menu.add(0, 0, 0, Info.getContext().getResources().getString(R.string.SELGRID_NOT_DEFINED));
                    menu.add(0, 1, 0, Info.getContext().getResources().getString(R.string.SELGRID_FINE_GRAVEL));
                    menu.add(0, 3, 0, Info.getContext().getResources().getString(R.string.SELGRID_COARSE_GRAVEL));
                    menu.add(0, 6, 0, Info.getContext().getResources().getString(R.string.SELGRID_FINE_COARSE));
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            sGravel = item.getItemId();
                            mGravel[0] = sGravel == 1 || sGravel == 4 || sGravel == 6;
                            mGravel[1] = sGravel == 2 || sGravel == 4 || sGravel == 5;
                            mGravel[2] = sGravel == 3 || sGravel == 5 || sGravel == 6;
                            listenRadioButton(rbGravel, (RadioButton) v, NBR, true);
                            setCode2();
                            return true;
                        }
                    });
                    popupMenu.show();
                    return true;
                }
            });
        }

        cbDmax = (CheckBox) dialog.findViewById(R.id.cbDmax);

        // Toggles the maximum size flag. setCode4 adds or removes the trailing "M", and the
        // description shows or drops the maximum size after the cobbles or boulders.
        cbDmax.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearFocus();
                if (cbDmax == v)
                {
                    mMax = !mMax;
                    cbDmax.setChecked(mMax);
                }
                setCode4();
                showDescription();
            }
        });
        cbDmax.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                String message = Info.getContext().getResources().getString(R.string.SELGRID_DMAX_DESCR);
                Util.showMessage(message);
                return true;
            }
        });
        // Box order must follow "QBOD", because the click handler maps each box to mPresence
        // through the first letter of its tag.
        cbPresence.clear();
        cbPresence.add((CheckBox) dialog.findViewById(R.id.cbCobbles));
        cbPresence.add((CheckBox) dialog.findViewById(R.id.cbBoulders));
        cbPresence.add((CheckBox) dialog.findViewById(R.id.cbOrganics));
        cbPresence.add((CheckBox) dialog.findViewById(R.id.cbDebris));

        for (final CheckBox cb : cbPresence)
        {
            cb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    clearFocus();
                    for (CheckBox checkBox : cbPresence)
                    {
                        if (checkBox == v)
                        {
                            // A tag letter outside "QBOD" gives -1, and the range check below then
                            // leaves every flag alone.
                            int i = "QBOD".indexOf(checkBox.getTag().toString().charAt(0));
                            if (i >= 0 && i < mPresence.length)
                            {
                                if (mPresence[i] || isSelectionAllowed()) // Can only be deselected
                                    mPresence[i] = !mPresence[i];       // Else can be activated if available or first use
                                checkBox.setChecked(mPresence[i]);
                            }
                        }
                    }
                    // Presence letters are part of CODE1, so CODE1 is rebuilt first; showTexts
                    // then reloads the cobbles, boulders, organics and debris editors from the
                    // row.
                    setCode1();
                    showTexts();
                    showDescription();
                }
            });
            cb.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    longClick((CheckBox) v, mPresence);
                    return true;
                }
            });
        }

        cbSand.clear();
        cbSand.add((CheckBox) dialog.findViewById(R.id.cbSand1));
        cbSand.add((CheckBox) dialog.findViewById(R.id.cbSand2));
        cbSand.add((CheckBox) dialog.findViewById(R.id.cbSand3));

        // The last argument is the most boxes that may be checked at once: 2 here allows a range
        // such as fine to coarse, while 1 makes the group behave like radio buttons (gradation and
        // oxidation).
        for (CheckBox cb : cbSand)
            setCbClickListener(cb, cbSand, mSand, 2);

        cbGravel.clear();
        cbGravel.add((CheckBox) dialog.findViewById(R.id.cbGravel1));
        cbGravel.add((CheckBox) dialog.findViewById(R.id.cbGravel2));
        cbGravel.add((CheckBox) dialog.findViewById(R.id.cbGravel3));

        for (CheckBox cb : cbGravel)
            setCbClickListener(cb, cbGravel, mGravel, 2);

        cbGradation.clear();
        cbGradation.add((CheckBox) dialog.findViewById(R.id.cbGradation1));
        cbGradation.add((CheckBox) dialog.findViewById(R.id.cbGradation2));
        cbGradation.add((CheckBox) dialog.findViewById(R.id.cbGradation3));

        for (CheckBox cb : cbGradation)
            setCbClickListener(cb, cbGradation, mGradation, 1);

        cbConsistency.clear();
        cbConsistency.add((CheckBox) dialog.findViewById(R.id.cbConsistency1));
        cbConsistency.add((CheckBox) dialog.findViewById(R.id.cbConsistency2));
        cbConsistency.add((CheckBox) dialog.findViewById(R.id.cbConsistency3));
        cbConsistency.add((CheckBox) dialog.findViewById(R.id.cbConsistency4));
        cbConsistency.add((CheckBox) dialog.findViewById(R.id.cbConsistency5));
        cbConsistency.add((CheckBox) dialog.findViewById(R.id.cbConsistency6));

        for (CheckBox cb : cbConsistency)
            setCbClickListener(cb, cbConsistency, mConsistency, 2);

        cbDensity.clear();
        cbDensity.add((CheckBox) dialog.findViewById(R.id.cbDensity1));
        cbDensity.add((CheckBox) dialog.findViewById(R.id.cbDensity2));
        cbDensity.add((CheckBox) dialog.findViewById(R.id.cbDensity3));
        cbDensity.add((CheckBox) dialog.findViewById(R.id.cbDensity4));
        cbDensity.add((CheckBox) dialog.findViewById(R.id.cbDensity5));

        for (CheckBox cb : cbDensity)
            setCbClickListener(cb, cbDensity, mDensity, 2);

        tvN = (TextView) dialog.findViewById(R.id.tvN);
        tvN.setText(N);

        cbPlasticity.clear();
        cbPlasticity.add((CheckBox) dialog.findViewById(R.id.cbPlasticity1));
        cbPlasticity.add((CheckBox) dialog.findViewById(R.id.cbPlasticity2));
        cbPlasticity.add((CheckBox) dialog.findViewById(R.id.cbPlasticity3));
        cbPlasticity.add((CheckBox) dialog.findViewById(R.id.cbPlasticity4));

        for (CheckBox cb : cbPlasticity)
            setCbClickListener(cb, cbPlasticity, mPlasticity, 2);

        cbShape.clear();
        cbShape.add((CheckBox) dialog.findViewById(R.id.cbShape1));
        cbShape.add((CheckBox) dialog.findViewById(R.id.cbShape2));
        cbShape.add((CheckBox) dialog.findViewById(R.id.cbShape3));
        cbShape.add((CheckBox) dialog.findViewById(R.id.cbShape4));

        for (CheckBox cb : cbShape)
            setCbClickListener(cb, cbShape, mShape, 2);

        cbMoisture.clear();
        cbMoisture.add((CheckBox) dialog.findViewById(R.id.cbMoisture1));
        cbMoisture.add((CheckBox) dialog.findViewById(R.id.cbMoisture2));
        cbMoisture.add((CheckBox) dialog.findViewById(R.id.cbMoisture3));
        cbMoisture.add((CheckBox) dialog.findViewById(R.id.cbMoisture4));
        cbMoisture.add((CheckBox) dialog.findViewById(R.id.cbMoisture5));

        for (CheckBox cb : cbMoisture)
            setCbClickListener(cb, cbMoisture, mMoisture, 2);

        cbCarbonate.clear();
        cbCarbonate.add((CheckBox) dialog.findViewById(R.id.cbCarbonate1));
        cbCarbonate.add((CheckBox) dialog.findViewById(R.id.cbCarbonate2));
        cbCarbonate.add((CheckBox) dialog.findViewById(R.id.cbCarbonate3));

        for (CheckBox cb : cbCarbonate)
            setCbClickListener(cb, cbCarbonate, mCarbonate, 2);

        cbOxidation.clear();
        cbOxidation.add((CheckBox) dialog.findViewById(R.id.cbOxidation1));
        cbOxidation.add((CheckBox) dialog.findViewById(R.id.cbOxidation2));

        for (CheckBox cb : cbOxidation)
            setCbClickListener(cb, cbOxidation, mOxidation, 1);

        // The order here is the index used by mVisibility and setVisibility: 0 sand size, 1 gravel
        // size, and so on to 9 oxidation. Each header's tag must hold that index.
        tvVisible.clear();
        tvVisible.add((TextView) dialog.findViewById(R.id.tvSizeSand));
        tvVisible.add((TextView) dialog.findViewById(R.id.tvSizeGravel));
        tvVisible.add((TextView) dialog.findViewById(R.id.tvGradation));
        tvVisible.add((TextView) dialog.findViewById(R.id.tvConsistency));
        tvVisible.add((TextView) dialog.findViewById(R.id.tvDensity));
        tvVisible.add((TextView) dialog.findViewById(R.id.tvPlasticity));
        tvVisible.add((TextView) dialog.findViewById(R.id.tvShape));
        tvVisible.add((TextView) dialog.findViewById(R.id.tvMoisture));
        tvVisible.add((TextView) dialog.findViewById(R.id.tvCarbonate));
        tvVisible.add((TextView) dialog.findViewById(R.id.tvOxidation));

        for (TextView tv : tvVisible)
        {
            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Flips one character of the visibility string and stores it at once. For
                    // example n = 2 on "1111111111" gives "1101111111". fromUser true allows
                    // hiding a section that has checked boxes.
                    int n = Util.toInteger(view.getTag().toString());
                    int val = (mVisibility.charAt(n) == '1' ? 1 : 0);
                    val = 1 - val;
                    mVisibility = mVisibility.substring(0, n) + val + mVisibility.substring(n + 1);
                    Pref.setString(Info.getContext(), "geotab", "Visibility", mVisibility);
                    setVisibility(n, (val != 0), true);
                }
            });
            tv.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    String s;
                    // Help text is chosen by comparing the pressed view with each header found in
                    // the dialog; an unmatched view shows an empty message.
                    if (v == dialog.findViewById(R.id.tvSizeSand))
                        s = Info.getContext().getResources().getString(R.string.SELGRID_SIZE_SAND_DESCR);
                    else if (v == dialog.findViewById(R.id.tvSizeGravel))
                        s = Info.getContext().getResources().getString(R.string.SELGRID_SIZE_GRAVEL_DESCR);
                    else if (v == dialog.findViewById(R.id.tvGradation))
                        s = Info.getContext().getResources().getString(R.string.SELGRID_GRADATION0_DESCR);
                    else if (v == dialog.findViewById(R.id.tvConsistency))
                        s = Info.getContext().getResources().getString(R.string.SELGRID_CONSISTENCY0_DESCR);
                    else if (v == dialog.findViewById(R.id.tvDensity))
                        s = Info.getContext().getResources().getString(R.string.SELGRID_DENSITY0_DESCR);
                    else if (v == dialog.findViewById(R.id.tvPlasticity))
                        s = Info.getContext().getResources().getString(R.string.SELGRID_PLASTICITY0_DESCR);
                    else if (v == dialog.findViewById(R.id.tvShape))
                        s = Info.getContext().getResources().getString(R.string.SELGRID_SHAPE0_DESCR);
                    else if (v == dialog.findViewById(R.id.tvMoisture))
                        s = Info.getContext().getResources().getString(R.string.SELGRID_MOISTURE0_DESCR);
                    else if (v == dialog.findViewById(R.id.tvCarbonate))
                        s = Info.getContext().getResources().getString(R.string.SELGRID_CARBONATE0_DESCR);
                    else if (v == dialog.findViewById(R.id.tvOxidation))
                        s = Info.getContext().getResources().getString(R.string.SELGRID_OXIDATION0_DESCR);
                    else s = "";
                    Util.showMessage(s);
                    return true;
                }
            });
        }

        // Cancel restores the snapshot texts through saveValues(false) and closes whatever that
        // returns.
        final TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doParentRefresh = true;
                saveValues(false);
                dialog.dismiss();
            }
        });
        tvOk = (TextView) dialog.findViewById(R.id.tvOk);
        // OK closes only when saveValues succeeds. A depth not below the stratum top, or a failed
        // insert, keeps the dialog open.
        tvOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doParentRefresh = true;
                boolean b = saveValues(true);
                if (b)
                    dialog.dismiss();
            }
        });
        // Restores screen orientation handling and clears the reopen guard, whatever way the
        // dialog closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                Info.setOrientation(Info.getContext());
                alreadyOpened = false;
            }
        });

        // Orientation stays frozen while the dialog is open; onDismiss undoes this through
        // Info.setOrientation.
        Info.freezeOrientation(mContext);

        // The window attributes are copied and set back unchanged.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        // Strata mode builds the new row in tS and binds the editors to it; form mode binds them
        // to the current row of the table.
        if (vField == null)
        {
            createStrata();
        } else
            setTexts(table, pos);

        // Read after setTexts or createStrata so that the showGrid and showCode1 calls below draw
        // the sections with the stored layout.
        mVisibility = Pref.getString(mContext, "geotab", "Visibility", "1111111111");
        if (mVisibility.length() < 10)
            mVisibility = "1111111111";
        showGrid();
        showCode1();
        // The description is regenerated only when the stored text equals what the codes would
        // produce, so a hand-edited description is kept on open.
        if (mDescription.equals(addDescription()))
            showDescription();
        showTexts();
    }

    /**
     * For each text field in getList it finds the matching EditText and optional drop-down button
     * in the dialog. It binds them to the table's Field, copies the value at pos into the m field
     * and the editor, and skips PROP and the code fields.
     */
    private static void setTexts(Table table, int pos)
    {
        Dialog dlg = mDialog;
        String[] fieldNames = getList();
        // Each bound editor gets the next id from Text.GRID_ID upward, and its tag holds the
        // Field; these ids are what clearFocus looks up through Text.lastIdOnFocus.
        int id = Text.GRID_ID;
        int idBtnDDL = 0;
        for (String fieldName : fieldNames)
        {
            // The field can be null when the table lacks that column; the DESCRIPTION branch calls
            // setListType on it directly.
            Field field = table.getField(fieldName);
            int idEditText = 0;
            if (fieldName.equals(Sql.CATEGORY))
            {
                idBtnDDL = R.id.ibCategory;
                idEditText = R.id.etCategory;
            } else if (fieldName.equals(Sql.MAX_SIZE))
                idEditText = R.id.etDmax;
            else if (fieldName.equals(Sql.COBBLES))
            {
                idEditText = R.id.etCobbles;
                idBtnDDL = R.id.ibCobbles;
            } else if (fieldName.equals(Sql.BOULDERS))
            {
                idEditText = R.id.etBoulders;
                idBtnDDL = R.id.ibBoulders;
            } else if (fieldName.equals(Sql.ORGANICS))
            {
                idEditText = R.id.etOrganics;
                idBtnDDL = R.id.ibOrganics;
            } else if (fieldName.equals(Sql.DEBRIS))
            {
                idEditText = R.id.etDebris;
                idBtnDDL = R.id.ibDebris;
            } else if (fieldName.equals(Sql.COLOR))
            {
                idEditText = R.id.etColor;
                idBtnDDL = R.id.ibColor;
            } else if (fieldName.equals("STRUCTURE"))
            {
                idEditText = R.id.etStructure;
                idBtnDDL = R.id.ibStructure;
            } else if (fieldName.equals("INCLUSIONS"))
            {
                idEditText = R.id.etInclusions;
                idBtnDDL = R.id.ibInclusions;
            } else if (fieldName.equals("CONTAMINATION"))
            {
                idEditText = R.id.etContamination;
                idBtnDDL = R.id.ibContamination;
            } else if (fieldName.equals("DESCRIPTION"))
            {
                field.setListType(6); // 6 = description
                idEditText = R.id.etDescr;
            } else continue;
            String tableName;
            if (table == tP)
                tableName = Info.getContext().getResources().getString(R.string.SAMPLING_Form);
            else tableName = Info.getContext().getResources().getString(R.string.STRATIG_Form);

            final EditText et = (EditText) dlg.findViewById(idEditText);
            if (et != null)
            {
                et.setId(id++);
                et.setTag(field);
                et.setOnFocusChangeListener(Text.ChangeListener);
                et.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        clearFocus();
                        MultiLine.create(Info.getActivity(), et, false);
                        return true;
                    }
                });
                final ImageButton ib = (ImageButton) dlg.findViewById(idBtnDDL);
                if (ib != null)
                {
                    // The button's tag is its EditText, so Text.showDDL can write the chosen entry
                    // into that editor.
                    ib.setId(0);
                    ib.setTag(et);
                    ib.setScaleX(1.25f);
                    ib.setScaleY(1.25f);
                    // Widens the touch area of the small drop-down button by 20 inside the
                    // editor's parent layout.
                    ClickArea.expandClickArea(ib, (View) et.getParent(), 20);
                    ib.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Text.showDDL(mContext, v);
                        }
                    });
                }
                if (fieldName.equals(Sql.CATEGORY))
                {
                    etCategory = et;
                    mCategory = field.get(pos);
                } else if (fieldName.equals(Sql.MAX_SIZE))
                {
                    etDmax = et;
                    mDmax = field.get(pos);
                } else if (fieldName.equals(Sql.COBBLES))
                {
                    etCobbles = et;
                    mCobbles = field.get(pos);
                } else if (fieldName.equals(Sql.BOULDERS))
                {
                    etBoulders = et;
                    mBoulders = field.get(pos);
                } else if (fieldName.equals(Sql.ORGANICS))
                {
                    etOrganics = et;
                    mOrganics = field.get(pos);
                } else if (fieldName.equals(Sql.DEBRIS))
                {
                    etDebris = et;
                    mDebris = field.get(pos);
                } else if (fieldName.equals(Sql.COLOR))
                {
                    etColor = et;
                    mColor = field.get(pos);
                } else if (fieldName.equals("STRUCTURE"))
                {
                    etStructure = et;
                    mStructure = field.get(pos);
                } else if (fieldName.equals("INCLUSIONS"))
                {
                    etInclusions = et;
                    mInclusions = field.get(pos);
                } else if (fieldName.equals("CONTAMINATION"))
                {
                    etContamination = et;
                    mContamination = field.get(pos);
                } else if (fieldName.equals("DESCRIPTION"))
                {
                    etDescr = et;
                    // Compared before mDescription is replaced. A stored description that differs
                    // from the generated one is shown in red until showDescription next writes it
                    // in black.
                    if (!mDescription.equals(addDescription()))
                        etDescr.setTextColor(Color.RED);
                    mDescription = field.get(pos);
                }
                et.setText(field.get(pos));
            }
        }
    }

    /**
     * Removing focus from the editor that last had it fires its focus listener, so pending typing
     * is handled before codes or descriptions are rebuilt. Views that are not EditText are left
     * alone.
     */
    public static void clearFocus()
    {
        View v = mDialog.findViewById(Text.lastIdOnFocus);
        if (v instanceof EditText)
            ((EditText) v).clearFocus();
    }

    /**
     * Counts fractions with a rank and checked presence boxes. It returns false only when all four
     * fractions and all four presence flags are already in use.
     */
    private static boolean isSelectionAllowed()
    {
        int nbr = 0;
        for (int i = 0; i < mMatrix.length; i++)
            if (mMatrix[i] > 0)
                nbr++;
        for (int i = 0; i < mPresence.length; i++)
            if (mPresence[i])
                nbr++;
        return (nbr < 8);
    }

    /**
     * Applies a click on one row of the proportion grid. It resets the spinner code so the grid
     * defines CODE1, picks the new rank, recomputes mCohesive, then rebuilds CODE1 and CODE3 and
     * the description.
     */
    private static void listenRadioButton(List<RadioButton> rbList, RadioButton v, int imatrix, boolean fromMenu)
    {
        int val = mMatrix[imatrix];
        String tag = v.getTag().toString();
        // The first character of the tag, minus 48 ('0'), is the rank the button stands for, 1 to
        // 4.
        int n = (int) (tag.charAt(0)) - 48;
        int nbr = val;

        clearFocus();
        // The button is unchecked first and checked again below only if a rank is kept, so a click
        // that clears the row leaves the whole row empty.
        v.setChecked(false);
        // Clearing the spinner code hands CODE1 back to the grid; setSelection(0, false) does not
        // start the spinner listener's clearGrid.
        if (spinCode1.getSelectedItem() != null)
            spinCode1.setSelection(0, false);
        mSpinCode = "";

        boolean isEmpty = true;
        for (int i = 0; i < mMatrix.length; i++)
            if (mMatrix[i] > 0)
                isEmpty = false;
        // The first fraction chosen on an empty grid always becomes rank 1, whatever rank was
        // clicked. Clicking the current rank again clears the row, unless the choice came from the
        // menu.
        if (isEmpty)
            nbr = 1;
        else if (n == val && !fromMenu)
            nbr = 0;
        else if (val > 0 || isSelectionAllowed()) // Possible if already used or if available
        {
            // A third rank 1 is demoted. For example, with clay and silt at rank 1, clicking rank
            // 1 on sand counts nbrMax = 2 and gives sand rank 2. With only one other fraction at
            // rank 1, two rank-1 fractions are allowed.
            if (n == 1)
            {
                int nbrMax = 0;
                for (int i = 0; i < mMatrix.length; i++)
                    if (i != imatrix && mMatrix[i] == 1)
                        nbrMax += 1;
                // When the guard above is false, nbr keeps the row's old rank, so the click
                // changes nothing.
                nbr = (nbrMax > 1 ? 2 : n);
            } else nbr = n;
        }
        if (nbr > 0)
            rbList.get(nbr - 1).setChecked(true);
        mMatrix[imatrix] = nbr;
        n = mMatrix[0];
        // Cohesive when clay is the main fraction, or clay is rank 2 under silt at rank 1 with
        // neither sand nor gravel at rank 1. For example clay 2 and silt 1 gives true, and adding
        // sand at rank 1 gives false.
        mCohesive = n == 1 || (n == 2 && mMatrix[1] == 1 && mMatrix[2] != 1 && mMatrix[3] != 1);
        showGrid();
        setCode1();
        setCode3();
        showDescription();
    }

    /**
     * Binds one check box of a group so that a click goes to listenCheckBox with the group's list,
     * flag array and limit, and a long press shows the option's help text.
     */
    private static void setCbClickListener(CheckBox cb, final List<CheckBox> cbList, final boolean[] zs, final int nbrMax)
    {
        cb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listenCheckBox(cbList, (CheckBox) v, zs, nbrMax);
            }
        });
        cb.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                longClick((CheckBox) v, zs);
                return true;
            }
        });
    }

    /**
     * Android has already toggled the box when this runs. The flag array stays the reference: the
     * box is set from the flipped flag, and only the codes that use this array are rebuilt.
     */
    private static void listenCheckBox(List<CheckBox> cbList, CheckBox cbv, boolean[] zs, int nbrMax)
    {
        clearFocus();
        // Single-choice groups clear every other flag first. The tag digit minus 49 ('1') is the
        // box's index, so tag "2" keeps index 1.
        if (nbrMax == 1)
        {
            int i = (int) (cbv.getTag().toString().charAt(0)) - 49;
            for (int j = 0; j < zs.length; j++)
                if (j != i)
                    zs[j] = false;
        } else
        {
            // Counts boxes now checked, including this click. With limit 2 and two already
            // checked, a third gives n = 3, so the click is undone and no flag changes.
            int n = 0;
            for (CheckBox cb : cbList)
                if (cb.isChecked())
                    n++;
            if (n > nbrMax)
            {
                cbv.setChecked(false);
                return;
            }
        }

        // Only the clicked box flips its flag; clicking a checked box in a single-choice group
        // therefore clears the whole group.
        for (CheckBox cb : cbList)
        {
            if (cb == cbv) // New value of last clicked only
            {
                int i = (int) (cb.getTag().toString().charAt(0)) - 49;
                if (i >= 0 && i < zs.length)
                {
                    zs[i] = !zs[i];
                    cb.setChecked(zs[i]);
                }
            } else if (nbrMax == 1)
                cb.setChecked(false);
        }

        // The sand and gravel size choices decide whether the size sections are shown, so they
        // also rebuild CODE1, whose setCode1 ends with showCode1 and redraws the sections.
        if (zs == mSand || zs == mGravel || zs == mGradation)
            setCode2();
        if (zs == mSand || zs == mGravel)
            setCode1();
        if (zs == mConsistency || zs == mDensity)
            setCode3();
        if (zs == mPlasticity || zs == mShape)
            setCode4();
        if (zs == mMoisture || zs == mCarbonate || zs == mOxidation)
            setCode5();

        showDescription();
    }

    /**
     * Shows the help text for one option. Presence boxes are matched by tag letter, and the other
     * groups by tag digit within the group of the given array. An unmatched option shows an empty
     * message.
     */
    private static void longClick(CheckBox cb, boolean[] zs)
    {
        String s = "";
        int n = (int) (cb.getTag().toString().charAt(0)) - 48;
        if (zs == mPresence)
        {
            if (cb.getTag().toString().charAt(0) == 'Q')
                s = Info.getContext().getResources().getString(R.string.SELGRID_COBBLES_DESCR);
            else if (cb.getTag().toString().charAt(0) == 'B')
                s = Info.getContext().getResources().getString(R.string.SELGRID_BOULDERS_DESCR);
            else if (cb.getTag().toString().charAt(0) == 'O')
                s = Info.getContext().getResources().getString(R.string.SELGRID_ORGANICS_DESCR);
            else if (cb.getTag().toString().charAt(0) == 'D')
                s = Info.getContext().getResources().getString(R.string.SELGRID_DEBRIS_DESCR);
        } else if (zs == mSand)
        {
            if (n == 1)
                s = Info.getContext().getResources().getString(R.string.SELGRID_FINE_SAND);
            else if (n == 2)
                s = Info.getContext().getResources().getString(R.string.SELGRID_MEDIUM_SAND);
            else if (n == 3)
                s = Info.getContext().getResources().getString(R.string.SELGRID_COARSE_SAND);
        } else if (zs == mGravel)
        {
            if (n == 1)
                s = Info.getContext().getResources().getString(R.string.SELGRID_FINE_GRAVEL);
            else if (n == 3)
                s = Info.getContext().getResources().getString(R.string.SELGRID_COARSE_GRAVEL);
        } else if (zs == mGradation)
        {
            if (n == 1)
                s = Info.getContext().getResources().getString(R.string.SELGRID_GRADATION1_DESCR);
            else if (n == 2)
                s = Info.getContext().getResources().getString(R.string.SELGRID_GRADATION2_DESCR);
            else if (n == 3)
                s = Info.getContext().getResources().getString(R.string.SELGRID_GRADATION3_DESCR);
        } else if (zs == mConsistency)
        {
            if (n == 1)
                s = Info.getContext().getResources().getString(R.string.SELGRID_CONSISTENCY1_DESCR);
            else if (n == 2)
                s = Info.getContext().getResources().getString(R.string.SELGRID_CONSISTENCY2_DESCR);
            else if (n == 3)
                s = Info.getContext().getResources().getString(R.string.SELGRID_CONSISTENCY3_DESCR);
            else if (n == 4)
                s = Info.getContext().getResources().getString(R.string.SELGRID_CONSISTENCY4_DESCR);
            else if (n == 5)
                s = Info.getContext().getResources().getString(R.string.SELGRID_CONSISTENCY5_DESCR);
            else if (n == 6)
                s = Info.getContext().getResources().getString(R.string.SELGRID_CONSISTENCY6_DESCR);
        } else if (zs == mDensity)
        {
            if (n == 1)
                s = Info.getContext().getResources().getString(R.string.SELGRID_DENSITY1_DESCR);
            else if (n == 2)
                s = Info.getContext().getResources().getString(R.string.SELGRID_DENSITY2_DESCR);
            else if (n == 3)
                s = Info.getContext().getResources().getString(R.string.SELGRID_DENSITY3_DESCR);
            else if (n == 4)
                s = Info.getContext().getResources().getString(R.string.SELGRID_DENSITY4_DESCR);
            else if (n == 5)
                s = Info.getContext().getResources().getString(R.string.SELGRID_DENSITY5_DESCR);
        } else if (zs == mPlasticity)
        {
            if (n == 1)
                s = Info.getContext().getResources().getString(R.string.SELGRID_PLASTICITY1_DESCR);
            else if (n == 2)
                s = Info.getContext().getResources().getString(R.string.SELGRID_PLASTICITY2_DESCR);
            else if (n == 3)
                s = Info.getContext().getResources().getString(R.string.SELGRID_PLASTICITY3_DESCR);
            else if (n == 4)
                s = Info.getContext().getResources().getString(R.string.SELGRID_PLASTICITY4_DESCR);
            else if (n == 5)
                s = Info.getContext().getResources().getString(R.string.SELGRID_PLASTICITY5_DESCR);
        } else if (zs == mShape)
        {
            if (n == 1)
                s = Info.getContext().getResources().getString(R.string.SELGRID_SHAPE1_DESCR);
            else if (n == 2)
                s = Info.getContext().getResources().getString(R.string.SELGRID_SHAPE2_DESCR);
            else if (n == 3)
                s = Info.getContext().getResources().getString(R.string.SELGRID_SHAPE3_DESCR);
            else if (n == 4)
                s = Info.getContext().getResources().getString(R.string.SELGRID_SHAPE4_DESCR);
        } else if (zs == mMoisture)
        {
            if (n == 1)
                s = Info.getContext().getResources().getString(R.string.SELGRID_MOISTURE1_DESCR);
            else if (n == 2)
                s = Info.getContext().getResources().getString(R.string.SELGRID_MOISTURE2_DESCR);
            else if (n == 3)
                s = Info.getContext().getResources().getString(R.string.SELGRID_MOISTURE3_DESCR);
            else if (n == 4)
                s = Info.getContext().getResources().getString(R.string.SELGRID_MOISTURE4_DESCR);
            else if (n == 5)
                s = Info.getContext().getResources().getString(R.string.SELGRID_MOISTURE5_DESCR);
        } else if (zs == mCarbonate)
        {
            if (n == 1)
                s = Info.getContext().getResources().getString(R.string.SELGRID_CARBONATE1_DESCR);
            else if (n == 2)
                s = Info.getContext().getResources().getString(R.string.SELGRID_CARBONATE2_DESCR);
            else if (n == 3)
                s = Info.getContext().getResources().getString(R.string.SELGRID_CARBONATE3_DESCR);
            else if (n == 4)
                s = Info.getContext().getResources().getString(R.string.SELGRID_CARBONATE4_DESCR);
        } else if (zs == mOxidation)
        {
            if (n == 1)
                s = Info.getContext().getResources().getString(R.string.SELGRID_OXIDATION1_DESCR);
            else if (n == 2)
                s = Info.getContext().getResources().getString(R.string.SELGRID_OXIDATION2_DESCR);
        }
        Util.showMessage(s);
    }

    /**
     * Empties every code string and option flag for a fresh decode. mMax, mCohesive and the text
     * fields are left as they are.
     */
    private static void clearGrid()
    {
        mDescription = "";
        mCode5 = "";
        mCode4 = "";
        mCode3 = "";
        mCode2 = "";
        mCode1 = "";
        mProp = "";
        mSpinCode = "";
        sGravel = 0;
        sSand = 0;
        for (int i = 0; i < mMatrix.length; i++)
            mMatrix[i] = 0;
        for (int i = 0; i < mPresence.length; i++)
            mPresence[i] = false;
        for (int i = 0; i < mSand.length; i++)
            mSand[i] = false;
        for (int i = 0; i < mGravel.length; i++)
            mGravel[i] = false;
        for (int i = 0; i < mGradation.length; i++)
            mGradation[i] = false;
        for (int i = 0; i < mConsistency.length; i++)
            mConsistency[i] = false;
        for (int i = 0; i < mDensity.length; i++)
            mDensity[i] = false;
        for (int i = 0; i < mPlasticity.length; i++)
            mPlasticity[i] = false;
        for (int i = 0; i < mShape.length; i++)
            mShape[i] = false;
        for (int i = 0; i < mMoisture.length; i++)
            mMoisture[i] = false;
        for (int i = 0; i < mCarbonate.length; i++)
            mCarbonate[i] = false;
        for (int i = 0; i < mOxidation.length; i++)
            mOxidation[i] = false;
    }

    /**
     * Draws one collapsible section. state asks for it expanded, and fromUser false means the call
     * comes from the saved layout rather than a tap. The method also shows or hides the header
     * itself by the layer's content.
     */
    private static void setVisibility(int ind, boolean state, boolean fromUser)
    {
        if (ind < 0 || ind >= tvVisible.size()) return;
        List<CheckBox> cbList = null;
        if (ind == 0) cbList = cbSand;
        if (ind == 1) cbList = cbGravel;
        if (ind == 2) cbList = cbGradation;
        if (ind == 3) cbList = cbConsistency;
        if (ind == 4) cbList = cbDensity;
        if (ind == 5) cbList = cbPlasticity;
        if (ind == 6) cbList = cbShape;
        if (ind == 7) cbList = cbMoisture;
        if (ind == 8) cbList = cbCarbonate;
        if (ind == 9) cbList = cbOxidation;
        boolean[] bools = null;
        if (ind == 0) bools = mSand;
        if (ind == 1) bools = mGravel;
        if (ind == 2) bools = mGradation;
        if (ind == 3) bools = mConsistency;
        if (ind == 4) bools = mDensity;
        if (ind == 5) bools = mPlasticity;
        if (ind == 6) bools = mShape;
        if (ind == 7) bools = mMoisture;
        if (ind == 8) bools = mCarbonate;
        if (ind == 9) bools = mOxidation;
        // An index outside 0 to 9 or an unknown group draws nothing.
        if (bools == null || bools.length == 0) return;
        boolean isEmpty = true;
        for (boolean b : bools)
            if (b)
                isEmpty = false; // If at least one check box is checked
        if (!state && !fromUser && !isEmpty) state = true; // No forced hiding if exists
        if (state // It is not possible to view:
                && ((ind == 3 && !mCohesive) // mConsistency while mCohesive is not set
                || (ind == 4 && mCohesive))) // mDensity while mCohesive was set
            state = false;
        TextView tv = tvVisible.get(ind);
        // Drops the first two characters, which hold the arrow and space written below, so the
        // header text must be at least two characters long.
        String s = tv.getText().toString().substring(2);
        tv.setText((state ? "\u25BD" : "\u25B7") + " " + s);
        if (ind == 0) // S like Sand
        {
            tv.setVisibility(mCode1.contains("S") ? View.VISIBLE : View.GONE);
            mDialog.findViewById(R.id.cbSand0).setVisibility(mCode1.contains("S") ? View.INVISIBLE : View.GONE);
            if (state)
                state = mCode1.contains("S");
        }
        if (ind == 1) // G like Gravel
        {
            tv.setVisibility(mCode1.contains("G") ? View.VISIBLE : View.GONE);
            mDialog.findViewById(R.id.cbGravel0).setVisibility(mCode1.contains("G") ? View.INVISIBLE : View.GONE);
            if (state)
                state = mCode1.contains("G");
        }
        if (ind == 3) // Consistency when cohesive is selected
        {
            tv.setVisibility(mCohesive ? View.VISIBLE : View.GONE);
            mDialog.findViewById(R.id.cbConsistency0).setVisibility(mCohesive ? View.INVISIBLE : View.GONE);
        }
        if (ind == 4) // Density when cohesive is not
        {
            tv.setVisibility(mCohesive ? View.GONE : View.VISIBLE);
            mDialog.findViewById(R.id.cbDensity0).setVisibility(!mCohesive ? View.INVISIBLE : View.GONE);
            mDialog.findViewById(R.id.cbDensity6).setVisibility(state && !mCohesive ? View.INVISIBLE : View.GONE);
        }
        if (ind == 6) // Shape for Gravel, Cobbles and Boulders
        {
            tv.setVisibility(mCode1.contains("G") || mCode1.contains("Q") || mCode1.contains("B") ?
                    View.VISIBLE : View.GONE);
            mDialog.findViewById(R.id.cbShape0).setVisibility(mCode1.contains("G") ||
                    mCode1.contains("Q") || mCode1.contains("B") ?
                    View.INVISIBLE : View.GONE);
            if (state)
            {
                if (mCode1.contains("G") || mCode1.contains("Q") || mCode1.contains("B"))
                    state = true;
                else state = false;
            }
        }
        // Each box of the group follows the final state. The gravel group's second box (medium) is
        // always hidden, matching the gravel menu, which offers no medium entry.
        int k = 0;
        for (CheckBox cb : cbList)
        {
            cb.setVisibility(state ? View.VISIBLE : View.GONE);
            if (ind == 1 && k == 1)
                cb.setVisibility(View.GONE); // No medium size for gravel
            k++;
        }
    }

    /**
     * Pushes the static state into the controls. In each grid row the box for rank r is checked
     * and rank 0 checks none. Each radio list must have exactly four buttons, one per mMatrix
     * entry.
     */
    private static void showGrid()
    {
        for (int i = 0; i < mMatrix.length; i++)
        {
            rbClay.get(i).setChecked(i == mMatrix[0] - 1);
            rbSilt.get(i).setChecked(i == mMatrix[1] - 1);
            rbSand.get(i).setChecked(i == mMatrix[2] - 1);
            rbGravel.get(i).setChecked(i == mMatrix[3] - 1);
        }
        cbDmax.setChecked(mMax);
        for (int i = 0; i < mPresence.length; i++)
            cbPresence.get(i).setChecked(mPresence[i]);
        for (int i = 0; i < mSand.length; i++)
            cbSand.get(i).setChecked(mSand[i]);
        for (int i = 0; i < mGravel.length; i++)
            cbGravel.get(i).setChecked(mGravel[i]);
        for (int i = 0; i < mGradation.length; i++)
            cbGradation.get(i).setChecked(mGradation[i]);
        for (int i = 0; i < mConsistency.length; i++)
            cbConsistency.get(i).setChecked(mConsistency[i]);
        for (int i = 0; i < mDensity.length; i++)
            cbDensity.get(i).setChecked(mDensity[i]);
        for (int i = 0; i < mPlasticity.length; i++)
            cbPlasticity.get(i).setChecked(mPlasticity[i]);
        for (int i = 0; i < mShape.length; i++)
            cbShape.get(i).setChecked(mShape[i]);
        for (int i = 0; i < mMoisture.length; i++)
            cbMoisture.get(i).setChecked(mMoisture[i]);
        for (int i = 0; i < mCarbonate.length; i++)
            cbCarbonate.get(i).setChecked(mCarbonate[i]);
        for (int i = 0; i < mOxidation.length; i++)
            cbOxidation.get(i).setChecked(mOxidation[i]);
    }

    /**
     * Refreshes the cohesive label, rebuilds the spinner so its first entry shows the current
     * CODE1, shows PROP, and redraws all ten sections from mVisibility.
     */
    private static void showCode1()
    {
        tbCohesive.setText(Info.getContext().getResources().getString(mCohesive ?
                R.string.SELGRID_COHESIVE : R.string.SELGRID_COHESIONLESS));
        ddlDescr.set(0, mCode1);
        spinCode1.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, ddlDescr.toArray(new String[ddlDescr.size()])));
        spinCode1.setSelection(0, false);
        tvProp.setText(mProp);
        for (int i = 0; i < mVisibility.length(); i++)
            setVisibility(i, mVisibility.charAt(i) == '1', false);
    }

    /**
     * Regenerates the description and writes it into the DESCRIPTION field of the row being
     * edited, replacing any hand edit. It then shows that field in black, which clears the red set
     * by setTexts.
     */
    public static void showDescription()
    {
        Table table = tS;
        if (table == null)
            table = tP;
        etDescr.setTextColor(Color.BLACK);
        table.getField("DESCRIPTION").update(table.currentRow, addDescription());
        etDescr.setText(table.getField("DESCRIPTION").get(table.currentRow));
    }

    /**
     * Reloads the ten text editors from the row being edited, since presence clicks and copying
     * can change those fields outside the editors.
     */
    private static void showTexts()
    {
        Table table = tS;
        if (table == null)
            table = tP;
        int pos = table.currentRow;
        etCategory.setText(table.getField(Sql.CATEGORY).get(pos));
        etDmax.setText(table.getField(Sql.MAX_SIZE).get(pos));
        etCobbles.setText(table.getField(Sql.COBBLES).get(pos));
        etBoulders.setText(table.getField(Sql.BOULDERS).get(pos));
        etOrganics.setText(table.getField(Sql.ORGANICS).get(pos));
        etDebris.setText(table.getField("DEBRIS").get(pos));
        etColor.setText(table.getField(Sql.COLOR).get(pos));
        etStructure.setText(table.getField("STRUCTURE").get(pos));
        etInclusions.setText(table.getField("INCLUSIONS").get(pos));
        etContamination.setText(table.getField("CONTAMINATION").get(pos));
    }

    private static void showAll()
    {
        showGrid();
        showCode1();
        showTexts();
        showDescription();
    }

    /**
     * A spinner pick replaces the whole grid: all flags and codes are cleared, CODE1 becomes the
     * single letter with PROP "1", and the dialog is redrawn.
     */
    private static void getSpinnerCode1(int pos)
    {
        clearGrid();
        mSpinCode = ddlCode1.get(pos);
        mCode1 = mSpinCode;
        mProp = (pos == 0 ? "" : "1");
        showAll();
    }

    /**
     * Decodes CODE1 with PROP into the grid ranks, the presence flags, the spinner letter and the
     * per-rank counts.
     */
    private static void parseCode1()
    {
        mSpinCode = "";
        for (int i = 0; i < mMatrix.length; i++)
            mMatrix[i] = 0;
        proportionFourCount = 0;
        proportionThreeCount = 0;
        proportionTwoCount = 0;
        proportionOneCount = 0;
        for (int j = 0; j < mCode1.length(); j++)
        {
            char c = mCode1.charAt(j);
            String s = "4";
            // A letter without a matching PROP digit counts as rank 4. For example "CSQ" with "12"
            // treats Q as 4.
            if (j < mProp.length())
                s = mProp.substring(j, j + 1);
            int k = "CMSG".indexOf(c);
            if (k >= 0)
            {
                mMatrix[k] = Integer.parseInt(s);
                if (s.equals("1"))
                    proportionOneCount++;
                else if (s.equals("2"))
                    proportionTwoCount++;
                else if (s.equals("3"))
                    proportionThreeCount++;
                else if (s.equals("4"))
                    proportionFourCount++;
            }
            // Presence letters set their flag only when their digit is 4; they are set here but
            // never cleared, so callers start from clearGrid. Integer.parseInt throws if PROP
            // holds a non-digit there.
            k = "QBOD".indexOf(c);
            if (k >= 0 && Integer.parseInt(s) == 4) // mPresence = trace
                mPresence[k] = true;
            // A letter outside both sets is taken as the spinner code; with several, the last one
            // wins.
            if ("CMSGQBOD".indexOf(c) < 0)
                mSpinCode = String.valueOf(c);
        }

        int n = mMatrix[0];
        mCohesive = n == 1 || (n == 2 && mMatrix[1] == 1 && mMatrix[2] != 1 && mMatrix[3] != 1);
    }

    /**
     * Decodes CODE2 read left to right: a letter S, G or D selects the group, and each following
     * digit d sets index d-1. For example "S13G1D2" sets fine and coarse sand, fine gravel and
     * gradation 2. Flags are only added, never cleared.
     */
    private static void parseCode2()
    {
        char c2 = ' ';
        for (int j = 0; j < mCode2.length(); j++)
        {
            if ("SGD".indexOf(mCode2.charAt(j)) > -1)
                c2 = mCode2.charAt(j);
            else
            {
                // Any other character, minus 49 ('1'), gives an index; values outside the group's
                // array are skipped.
                int nbr = (int) (mCode2.charAt(j)) - 49;
                if (c2 == 'S' && nbr >= 0 && nbr < mSand.length)
                    mSand[nbr] = true;
                else if (c2 == 'G' && nbr >= 0 && nbr < mGravel.length)
                    mGravel[nbr] = true;
                else if (c2 == 'D' && nbr >= 0 && nbr < mGradation.length)
                    mGradation[nbr] = true;
            }
        }
        sGravel = 0;
        sSand = 0;
        // Searches mSize from the top index down. "S13" matches index 6 before "S1" could match
        // index 1, so sSand becomes 6. With no match the loop stops at 0.
        int k = mSize.length - 1;
        while (k > 0 && !mCode2.contains("S" + mSize[k]))
            k--;
        sSand = k;
        k = mSize.length - 1;
        while (k > 0 && !mCode2.contains("G" + mSize[k]))
            k--;
        sGravel = k;
    }

    /**
     * Same scheme as parseCode2 for CODE3: after "C" each digit sets a consistency index, after
     * "D" a density index.
     */
    private static void parseCode3()
    {
        char c2 = ' ';
        for (int j = 0; j < mCode3.length(); j++)
        {
            if ("CD".indexOf(mCode3.charAt(j)) > -1)
                c2 = mCode3.charAt(j);
            else
            {
                int nbr = (int) (mCode3.charAt(j)) - 49;
                if (c2 == 'C' && nbr >= 0 && nbr < mConsistency.length)
                    mConsistency[nbr] = true;
                else if (c2 == 'D' && nbr >= 0 && nbr < mDensity.length)
                    mDensity[nbr] = true;
            }
        }
    }

    /**
     * After "P" digits set plasticity, after "A" digits set shape. A trailing "M" reaches the
     * digit branch as 'M' minus 49 = 28, outside both arrays, so it is skipped there and turned
     * into mMax below.
     */
    private static void parseCode4()
    {
        char c2 = ' ';
        for (int j = 0; j < mCode4.length(); j++)
        {
            if ("PA".indexOf(mCode4.charAt(j)) > -1)
                c2 = mCode4.charAt(j);
            else
            {
                int nbr = (int) (mCode4.charAt(j)) - 49;
                if (c2 == 'P' && nbr >= 0 && nbr < mPlasticity.length)
                    mPlasticity[nbr] = true;
                else if (c2 == 'A' && nbr >= 0 && nbr < mShape.length)
                    mShape[nbr] = true;
            }
        }
        mMax = mCode4.contains("M");
    }

    /**
     * After "M" or "H" digits set moisture, after "C" carbonate, after "O" oxidation. setCode5
     * only ever writes "M" for moisture.
     */
    private static void parseCode5()
    {
        char c2 = ' ';
        for (int j = 0; j < mCode5.length(); j++)
        {
            if ("MHCO".indexOf(mCode5.charAt(j)) > -1)
                c2 = mCode5.charAt(j);
            else
            {
                int nbr = (int) (mCode5.charAt(j)) - 49;
                if ((c2 == 'M' || c2 == 'H') && nbr >= 0 && nbr < mMoisture.length)
                    mMoisture[nbr] = true;
                else if (c2 == 'C' && nbr >= 0 && nbr < mCarbonate.length)
                    mCarbonate[nbr] = true;
                else if (c2 == 'O' && nbr >= 0 && nbr < mOxidation.length)
                    mOxidation[nbr] = true;
            }
        }
    }

    /**
     * Rebuilds CODE1 and PROP, then redraws the code line. Grid fractions come first, ordered by
     * rank and then by CMSG within a rank, followed by the presence letters with digit 4.
     */
    private static void setCode1()
    {
        mCode1 = "";
        mProp = "";
        if (mSpinCode.isEmpty()) // No CODE1 given directly
        {
            for (int j = 1; j < 5; j++) // 1 to 4, sorted proportions
            {
                for (int i = 0; i < mMatrix.length; i++)
                {
                    if (mMatrix[i] == j)
                    {
                        mCode1 += "CMSG".charAt(i);
                        mProp += String.valueOf(j);
                    }
                }
            }
        } else
        {
            mCode1 += mSpinCode;
            mProp += "1";
        }
        for (int i = 0; i < mPresence.length; i++)
        {
            if (mPresence[i])
            {
                mCode1 += "QBOD".charAt(i);
                mProp += "4";
            }
        }
        if (!mProp.isEmpty() && mProp.startsWith("111")) // first code CMSG can't be 111 but 112
            mProp = mProp.replace("111", "112");
        // showCode1 also redraws every section, since sand, gravel and shape visibility follow the
        // letters in mCode1.
        showCode1();
    }

    /**
     * Rebuilds CODE2 from the sand, gravel and gradation flags, writing each group's letter once
     * before its digits. For example fine and coarse sand with gradation 2 gives "S13D2".
     */
    private static void setCode2()
    {
        mCode2 = "";
        int n = 0;
        for (int i = 0; i < mSand.length; i++)
        {
            if (mSand[i])
            {
                if (n == 0)
                    mCode2 += "S";
                mCode2 += i + 1;
                n++;
            }
        }
        n = 0;
        for (int i = 0; i < mGravel.length; i++)
        {
            if (mGravel[i])
            {
                if (n == 0)
                    mCode2 += "G";
                mCode2 += i + 1;
                n++;
            }
        }
        n = 0;
        for (int i = 0; i < mGradation.length; i++)
        {
            if (mGradation[i])
            {
                if (n == 0)
                    mCode2 += "D";
                mCode2 += i + 1;
                n++;
            }
        }

        // Same top-down search as in parseCode2, so sSand and sGravel stay in step with the flags.
        sGravel = 0;
        sSand = 0;
        int k = mSize.length - 1;
        while (k > 0 && !mCode2.contains("S" + mSize[k]))
            k--;
        sSand = k;
        k = mSize.length - 1;
        while (k > 0 && !mCode2.contains("G" + mSize[k]))
            k--;
        sGravel = k;
    }

    /**
     * Only the group matching mCohesive is encoded; flags in the other group stay set in memory
     * but are left out of CODE3.
     */
    private static void setCode3()
    {
        mCode3 = "";
        int n = 0;
        if (mCohesive)
        {
            for (int i = 0; i < mConsistency.length; i++)
            {
                if (mConsistency[i])
                {
                    if (n == 0)
                        mCode3 += "C";
                    mCode3 += i + 1;
                    n++;
                }
            }
        } else
        {
            for (int i = 0; i < mDensity.length; i++)
            {
                if (mDensity[i])
                {
                    if (n == 0)
                        mCode3 += "D";
                    mCode3 += i + 1;
                    n++;
                }
            }
        }
    }

    /**
     * Plasticity digits follow "P", shape digits follow "A", and mMax adds a final "M". For
     * example plasticity 2 with shape 1 and 3 and the maximum gives "P2A13M".
     */
    private static void setCode4()
    {
        mCode4 = "";
        int n = 0;
        for (int i = 0; i < mPlasticity.length; i++)
        {
            if (mPlasticity[i])
            {
                if (n == 0)
                    mCode4 += "P";
                mCode4 += i + 1;
                n++;
            }
        }
        n = 0;
        for (int i = 0; i < mShape.length; i++)
        {
            if (mShape[i])
            {
                if (n == 0)
                    mCode4 += "A";
                mCode4 += i + 1;
                n++;
            }
        }
        if (mMax)
            mCode4 += "M";
    }

    /**
     * Moisture digits follow "M", carbonate "C", oxidation "O". For example moisture 3 with
     * oxidation 1 gives "M3O1".
     */
    private static void setCode5()
    {
        mCode5 = "";
        int n = 0;
        for (int i = 0; i < mMoisture.length; i++)
        {
            if (mMoisture[i])
            {
                if (n == 0)
                    mCode5 += "M";
                mCode5 += i + 1;
                n++;
            }
        }
        n = 0;
        for (int i = 0; i < mCarbonate.length; i++)
        {
            if (mCarbonate[i])
            {
                if (n == 0)
                    mCode5 += "C";
                mCode5 += i + 1;
                n++;
            }
        }
        n = 0;
        for (int i = 0; i < mOxidation.length; i++)
        {
            if (mOxidation[i])
            {
                if (n == 0)
                    mCode5 += "O";
                mCode5 += i + 1;
                n++;
            }
        }
    }

    /**
     * Returns the noun for one code letter from string resources. Presence and spinner letters are
     * lowercased. C, M, S and G use their pattern text unchanged, and sand and gravel add their
     * sizes through addSize. Any other letter gives an empty string.
     */
    private static String addMaterial(char mat)
    {
        String s = "";
        if (mat == 'Q')
            s = mContext.getResources().getString(R.string.SELGRID_COBBLES).toLowerCase();
        if (mat == 'B')
            s = mContext.getResources().getString(R.string.SELGRID_BOULDERS).toLowerCase();
        if (mat == 'O')
            s = mContext.getResources().getString(R.string.PATTERN_O).toLowerCase();
        if (mat == 'D')
            s = mContext.getResources().getString(R.string.SELGRID_DEBRIS).toLowerCase();
        if (mat == 'A')
            s = mContext.getResources().getString(R.string.PATTERN_A).toLowerCase();
        if (mat == 'E')
            s = mContext.getResources().getString(R.string.PATTERN_E).toLowerCase();
        if (mat == 'K')
            s = mContext.getResources().getString(R.string.PATTERN_K).toLowerCase();
        if (mat == 'P')
            s = mContext.getResources().getString(R.string.PATTERN_P).toLowerCase();
        if (mat == 'N')
            s = mContext.getResources().getString(R.string.PATTERN_N).toLowerCase();
        if (mat == 'F')
            s = mContext.getResources().getString(R.string.PATTERN_F).toLowerCase();
        if (mat == 'Y')
            s = mContext.getResources().getString(R.string.PATTERN_Y).toLowerCase();
        if (mat == 'R')
            s = mContext.getResources().getString(R.string.PATTERN_R).toLowerCase();
        if (mat == 'W')
            s = mContext.getResources().getString(R.string.PATTERN_W).toLowerCase();
        if (mat == 'V')
            s = mContext.getResources().getString(R.string.PATTERN_V).toLowerCase();
        if ("CMSG".indexOf(mat) > -1)
        {
            if (mat == 'C')
                s += mContext.getResources().getString(R.string.PATTERN_C);
            if (mat == 'M')
                s += mContext.getResources().getString(R.string.PATTERN_M);
            if (mat == 'S')
                s += mContext.getResources().getString(R.string.PATTERN_S) + addSize(mat, false);
            if (mat == 'G')
                s += mContext.getResources().getString(R.string.PATTERN_G) + addSize(mat, false);
        }
        return s;
    }

    /**
     * Adjective form used for rank 2 fractions. Sand and gravel append their sizes, and letters
     * outside CMSG give an empty string.
     */
    private static String addAdjective(char mat)
    {
        if (mat == 'C')
            return mContext.getResources().getString(R.string.DESCR_ADJ_C);
        if (mat == 'M')
            return mContext.getResources().getString(R.string.DESCR_ADJ_M);
        if (mat == 'S')
            return mContext.getResources().getString(R.string.DESCR_ADJ_S) + addSize('S', true);
        if (mat == 'G')
            return mContext.getResources().getString(R.string.DESCR_ADJ_G) + addSize('G', true);
        return "";
    }

    /**
     * Words the grid fractions, by position and PROP digit: the first letter is the main noun, a
     * second rank 1 is joined with DESCR_AND, rank 2 becomes an adjective, 3 goes into the
     * DESCR_SOME list and 4 into the DESCR_TRACE list. Presence and spinner letters are skipped.
     */
    private static String addSoil()
    {
        char c, c2;
        String s = "", s1 = "", s2 = "", s3 = "";
        if (mCode1.isEmpty() || mProp.isEmpty()) return "";
        for (int j = 0; j < mCode1.length(); j++)
        {
            c = mCode1.charAt(j);
            c2 = '4';
            if (j < mProp.length())
                c2 = mProp.charAt(j);
            if ("CMSG".indexOf(c) > -1)
            {
                // Only position 1 can join as a second noun. A rank-1 letter at a later position
                // matches none of these branches and is left out.
                if (j == 0)
                    s += addMaterial(c);
                else if (j == 1 && c2 == '1')
                    s += mContext.getResources().getString(R.string.DESCR_AND) + addMaterial(c);
                else if (c2 == '2')
                {
                    String adj = addAdjective(c);
                    // Applied only when the first fraction is clay, replacing the ending "eux"
                    // with "euse" in the adjective.
                    if (mCode1.charAt(0) == 'C')
                        adj = adj.replace("eux", "euse");
                    // Lists grow as "a", then "a and b", then "a, b and c": each time, the earlier
                    // DESCR_AND is turned into a comma before the new item is joined. The "some"
                    // and "trace" lists below follow the same pattern.
                    if (s1.isEmpty()) // s1 = adjective
                        s1 += " " + adj;
                    else s1 = s1.replace(mContext.getResources().getString(R.string.DESCR_AND), ", ") +
                                mContext.getResources().getString(R.string.DESCR_AND) + adj;
                } else if (c2 == '3')
                {
                    if (s2.isEmpty()) // s2 = some
                        s2 += mContext.getResources().getString(R.string.DESCR_SOME) + addMaterial(c);
                    else s2 = s2.replace(mContext.getResources().getString(R.string.DESCR_AND), ", ") +
                                mContext.getResources().getString(R.string.DESCR_AND) + addMaterial(c);
                } else if (c2 == '4')
                {
                    if (s3.isEmpty()) // s3 = trace
                        s3 += mContext.getResources().getString(R.string.DESCR_TRACE) + addMaterial(c);
                    else s3 = s3.replace(mContext.getResources().getString(R.string.DESCR_AND), ", ") +
                                mContext.getResources().getString(R.string.DESCR_AND) + addMaterial(c);
                }
            }
        }
        // The adjectives follow the noun when Info.frenchSetting() is true and otherwise come
        // before it.
        if (!s1.isEmpty()) // s1 = adjective
            if (Info.frenchSetting()) // The adjective is placed after the noun
                s += s1;
            else s = s1.trim() + " " + s;
        if (!s2.isEmpty()) // s2 = 'some'
            s += s2;
        if (!s3.isEmpty()) // s3 = 'trace'
            s += s3;
        // Applied to the whole sentence after the parts are joined.
        s = s.replace("de argile", "d'argile");
        return toUpperCaseFirst(s);
    }

    /**
     * Capitalises the first character and trims only the rest, so leading spaces before the first
     * character stay. An empty string returns "".
     */
    public static String toUpperCaseFirst(String input)
    {
        if (input.isEmpty()) return "";
        return input.substring(0, 1).toUpperCase() + input.substring(1).trim();
    }

    /**
     * The category of the edited row followed by ". ", or "" when it is empty; it opens the
     * description.
     */
    private static String addCategory()
    {
        Table table = tS;
        if (table == null)
            table = tP;
        String s1 = table.getField(Sql.CATEGORY).get(table.currentRow);
        if (s1.isEmpty()) return "";
        return s1 + ". ";
    }

    /**
     * Words the spinner letters, which are neither grid fractions nor presence letters, joined
     * with commas and DESCR_AND and capitalised. It returns "" when there are none.
     */
    private static String addCode1()
    {
        char c, c2;
        String s = "";
        if (mCode1.isEmpty()) return "";
        for (int j = 0; j < mCode1.length(); j++)
        {
            c = mCode1.charAt(j);
            c2 = '4';
            if (j < mProp.length())
                c2 = mProp.charAt(j);
            if ("CMSG".indexOf(c) < 0 && "QBOD".indexOf(c) < 0)
            {
                if (s.isEmpty())
                    s += addMaterial(c);
                else s = s.replace(mContext.getResources().getString(R.string.DESCR_AND), ", ") +
                            mContext.getResources().getString(R.string.DESCR_AND) + addMaterial(c);
            }
        }
        if (!s.isEmpty()) // 1st letter in upper
            s = toUpperCaseFirst(s);
        return s;
    }

    /**
     * Joins the checked sand or gravel sizes with DESCR_TO; any argument other than 'S' reads the
     * gravel flags. A non-empty result is returned as " (" + sizes + ")" for either value of
     * addDot.
     */
    private static String addSize(int sg, boolean addDot)
    {
        String s = "";
        boolean[] bools = (sg == 'S' ? mSand : mGravel);
        if (bools[0]) s += mContext.getResources().getString(R.string.SELGRID_FINE).toLowerCase();
        if (bools[1]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_MEDIUM).toLowerCase();
        if (bools[2]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_COARSE).toLowerCase();
        if (!s.isEmpty())
        {
            if (!addDot && addDot)
                s += " ";
            else s = " (" + s + ")";
        }
        return s;
    }

    /**
     * Comma-led gradation fragment with the checked classes joined by DESCR_TO, or "" when none is
     * checked.
     */
    private static String addGradation()
    {
        String s = "";
        if (mGradation[0]) s += mContext.getResources().getString(R.string.SELGRID_GRADATION1).toLowerCase();
        if (mGradation[1]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_GRADATION2).toLowerCase();
        if (mGradation[2]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_GRADATION3).toLowerCase();
        if (!s.isEmpty())
        {
            // When Info.frenchSetting() is true, the gradation heading word comes before the
            // classes; otherwise only the classes are written.
            if (Info.frenchSetting())
                s = ", " + mContext.getResources().getString(R.string.SELGRID_GRADATION).toLowerCase() + " " + s;
            else s = ", " + s;
        }
        return s;
    }

    /**
     * Comma-led shape fragment built like addGradation, including the heading word when
     * Info.frenchSetting() is true.
     */
    private static String addShape()
    {
        String s = "";
        if (mShape[0]) s += mContext.getResources().getString(R.string.SELGRID_SHAPE1).toLowerCase();
        if (mShape[1]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_SHAPE2).toLowerCase();
        if (mShape[2]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_SHAPE3).toLowerCase();
        if (mShape[3]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_SHAPE4).toLowerCase();
        if (!s.isEmpty())
        {
            if (Info.frenchSetting())
                s = ", " + mContext.getResources().getString(R.string.SELGRID_SHAPE).toLowerCase() + " " + s;
            else s = ", " + s;
        }
        return s;
    }

    /**
     * Comma-led consistency fragment; addDescription uses it only while mCohesive is set.
     */
    private static String addConsistency()
    {
        String s = "";
        if (mConsistency[0]) s += mContext.getResources().getString(R.string.SELGRID_CONSISTENCY1).toLowerCase();
        if (mConsistency[1]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_CONSISTENCY2).toLowerCase();
        if (mConsistency[2]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_CONSISTENCY3).toLowerCase();
        if (mConsistency[3]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_CONSISTENCY4).toLowerCase();
        if (mConsistency[4]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_CONSISTENCY5).toLowerCase();
        if (mConsistency[5]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_CONSISTENCY6).toLowerCase();
        if (!s.isEmpty())
        {
            if (Info.frenchSetting())
                s = ", " + mContext.getResources().getString(R.string.SELGRID_CONSISTENCY).toLowerCase() + " " + s;
            else s = ", " + s;
        }
        return s;
    }

    /**
     * Comma-led density fragment without a heading word; addDescription uses it only while
     * mCohesive is false.
     */
    private static String addDensity()
    {
        String s = "";
        if (mDensity[0]) s += mContext.getResources().getString(R.string.SELGRID_DENSITY1).toLowerCase();
        if (mDensity[1]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_DENSITY2).toLowerCase();
        if (mDensity[2]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_DENSITY3).toLowerCase();
        if (mDensity[3]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_DENSITY4).toLowerCase();
        if (mDensity[4]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_DENSITY5).toLowerCase();
        if (!s.isEmpty()) s = ", " + s;
        return s;
    }

    /**
     * Comma-led plasticity fragment. The plasticity word comes before the classes when
     * Info.frenchSetting() is true and after them otherwise.
     */
    private static String addPlasticity()
    {
        String s = "";
        if (mPlasticity[0]) s += mContext.getResources().getString(R.string.SELGRID_PLASTICITY1).toLowerCase();
        if (mPlasticity[1]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_PLASTICITY2).toLowerCase();
        if (mPlasticity[2]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_PLASTICITY3).toLowerCase();
        if (mPlasticity[3]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_PLASTICITY4).toLowerCase();
        if (!s.isEmpty())
        {
            if (Info.frenchSetting())
                s = ", " + mContext.getResources().getString(R.string.SELGRID_PLASTICITY).toLowerCase() + " " + s;
            else s = ", " + s + " " + mContext.getResources().getString(R.string.SELGRID_PLASTICITY).toLowerCase();
        }
        return s;
    }

    /**
     * Comma-led moisture fragment of the checked classes, with no heading word.
     */
    private static String addMoisture()
    {
        String s = "";
        if (mMoisture[0]) s += mContext.getResources().getString(R.string.SELGRID_MOISTURE1).toLowerCase();
        if (mMoisture[1]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_MOISTURE2).toLowerCase();
        if (mMoisture[2]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_MOISTURE3).toLowerCase();
        if (mMoisture[3]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_MOISTURE4).toLowerCase();
        if (mMoisture[4]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_MOISTURE5).toLowerCase();
        if (!s.isEmpty()) s = ", " + s;
        return s;
    }

    /**
     * Comma-led carbonate fragment, always followed by the calcareous word when any class is
     * checked.
     */
    private static String addCarbonate()
    {
        String s = "";
        if (mCarbonate[0]) s += mContext.getResources().getString(R.string.SELGRID_CARBONATE1).toLowerCase();
        if (mCarbonate[1]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_CARBONATE2).toLowerCase();
        if (mCarbonate[2]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_CARBONATE3).toLowerCase();
        if (!s.isEmpty())
            s = ", " + s + " " + mContext.getResources().getString(R.string.SELGRID_CALCAREOUS).toLowerCase();
        return s;
    }

    /**
     * Comma-led oxidation fragment, with the checked classes joined by DESCR_TO.
     */
    private static String addOxidation()
    {
        String s = "";
        if (mOxidation[0]) s += mContext.getResources().getString(R.string.SELGRID_OXIDATION1).toLowerCase();
        if (mOxidation[1]) s += (s.isEmpty() ? "" : mContext.getResources().getString(R.string.DESCR_TO)) +
                mContext.getResources().getString(R.string.SELGRID_OXIDATION2).toLowerCase();
        if (!s.isEmpty()) s = ", " + s;
        return s;
    }

    /**
     * The row's color, lowercased after a comma, or "".
     */
    private static String addColor()
    {
        Table table = tS;
        if (table == null)
            table = tP;
        String s = table.getField(Sql.COLOR).get(table.currentRow);
        if (s.isEmpty()) return "";
        s = ", " + s.toLowerCase();
        return s;
    }

    /**
     * Words the presence letters of CODE1 in order, adding the row's cobbles, boulders or organics
     * value as a percentage and its debris text in parentheses. prefix true puts DESCR_PRESENCE in
     * front, for use after a soil name.
     */
    private static String addPresence(boolean prefix)
    {
        Table table = tS;
        if (table == null)
            table = tP;
        char c, c2;
        if (mCode1.isEmpty() || mProp.isEmpty()) return "";
        String s = "";
        for (int j = 0; j < mCode1.length(); j++)
        {
            c = mCode1.charAt(j);
            c2 = '4';
            if (j < mProp.length())
                c2 = mProp.charAt(j);
            if ("QBOD".indexOf(c) > -1)
            {
                if (s.isEmpty())
                    s += addMaterial(c);
                else s = s.replace(mContext.getResources().getString(R.string.DESCR_AND), ", ") +
                            mContext.getResources().getString(R.string.DESCR_AND) + addMaterial(c);
                // For example cobbles with COBBLES "10" add " (10%)" after the noun; an empty
                // field adds nothing.
                String f = "";
                if (c == 'Q')
                    f = table.getField(Sql.COBBLES).get(table.currentRow);
                if (c == 'B')
                    f = table.getField(Sql.BOULDERS).get(table.currentRow);
                if (c == 'O')
                    f = table.getField(Sql.ORGANICS).get(table.currentRow);
                if (!f.isEmpty())
                    s += " (" + f + "%)";
                if (c == 'D')
                {
                    f = table.getField(Sql.DEBRIS).get(table.currentRow);
                    if (!f.isEmpty())
                        s += " (" + f.toLowerCase() + ")";
                }
                // The maximum size is added once: after the boulders, or after the cobbles when
                // there are no boulders, and only with mMax set and MAX_SIZE filled. For example
                // MAX_SIZE "300" adds " < 300 mm".
                if ((c == 'Q' && !mCode1.contains("B")) || c == 'B')
                {
                    if (!s.isEmpty() && mMax)
                    {
                        f = table.getField(Sql.MAX_SIZE).get(table.currentRow);
                        if (!f.isEmpty())
                            s += " < " + f + " mm";
                    }
                }
            }
        }
        if (prefix && !s.isEmpty())
            s = mContext.getResources().getString(R.string.DESCR_PRESENCE) + s;
        return s;
    }

    private static String addStructure()
    {
        Table table = tS;
        if (table == null)
            table = tP;
        String s = table.getField("STRUCTURE").get(table.currentRow);
        if (s.isEmpty()) return "";
        s = ". " + toUpperCaseFirst(s);
        return s;
    }

    private static String addInclusions()
    {
        Table table = tS;
        if (table == null)
            table = tP;
        String s = table.getField("INCLUSIONS").get(table.currentRow);
        if (s.isEmpty()) return "";
        s = ". " + toUpperCaseFirst(s);
        return s;
    }

    private static String addContaminants()
    {
        Table table = tS;
        if (table == null)
            table = tP;
        String s = table.getField("CONTAMINATION").get(table.currentRow);
        if (s.isEmpty()) return "";
        s = ". " + toUpperCaseFirst(s);
        return s;
    }

    /**
     * Builds the full sentence from the codes and the row's texts. The category, spinner nouns and
     * soil come first; the attribute fragments are added only when that start is not empty.
     * Structure, presence, inclusions and contaminants follow, and the result is capitalised with
     * a final period.
     */
    private static String addDescription()
    {
        String s = "";
        s += addCategory();
        s += addCode1();
        s += addSoil();
        // isPresent is true when the category alone is set. Without a soil name, the presence
        // items become the subject, without a prefix, so the attributes below can follow them.
        boolean isPresent = !s.isEmpty();
        if (!isPresent)
            s += addPresence(isPresent);
        if (!s.isEmpty())
        {
            s += addGradation();
            s += addShape();
            s += addColor();
            s += addOxidation();
            // The two ifs together give the order "moisture, consistency or density, plasticity"
            // when moistureFirst is set, and "consistency or density, plasticity, moisture"
            // otherwise.
            if (moistureFirst)
                s += addMoisture() + (mCohesive ? addConsistency() : addDensity());
            else s += (mCohesive ? addConsistency() : addDensity()) + addPlasticity();
            if (moistureFirst)
                s += addPlasticity();
            else s += addMoisture();
            s += addCarbonate();
        }
        // Structure comes before presence, so a presence list with a prefix follows it.
        s += addStructure();
        if (isPresent)
            s += addPresence(isPresent);
        s += addInclusions();
        s += addContaminants();
        // An empty result stays "" with no period, which lets the copy button treat it as no
        // description.
        if (!s.isEmpty())
        {
            s = toUpperCaseFirst(s);
            if (!s.endsWith("."))
                s += ".";
        }
        return s;
    }

    /**
     * Loads the codes and texts of a tP row into the static state and decodes the codes into the
     * flag arrays. It always reads tP, never tS. setOri records the snapshot used by cancel.
     * setValues reads the previous row instead and copies its texts into the current row.
     */
    private static void getValues(boolean setOri, boolean setValues)
    {
        clearGrid();
        Table table = tP;
        int pos = table.currentRow;
        // When no earlier row exists, it returns after clearGrid, leaving every code and flag
        // empty.
        if (setValues)
        {
            pos = getPrevRowToCopy();
            if (pos < 0) return;
        }
        mProp = (table.getField("PROP").get(pos));
        mCode1 = (table.getField("CODE1").get(pos));
        mCode2 = (table.getField("CODE2").get(pos));
        mCode3 = (table.getField("CODE3").get(pos));
        mCode4 = (table.getField("CODE4").get(pos));
        mCode5 = (table.getField("CODE5").get(pos));
        mCategory = (table.getField(Sql.CATEGORY).get(pos));
        mDmax = (table.getField(Sql.MAX_SIZE).get(pos));
        mCobbles = (table.getField(Sql.COBBLES).get(pos));
        mBoulders = (table.getField(Sql.BOULDERS).get(pos));
        mOrganics = (table.getField(Sql.ORGANICS).get(pos));
        mDebris = (table.getField(Sql.DEBRIS).get(pos));
        mColor = (table.getField(Sql.COLOR).get(pos));
        mStructure = (table.getField("STRUCTURE").get(pos));
        mInclusions = (table.getField("INCLUSIONS").get(pos));
        mContamination = (table.getField("CONTAMINATION").get(pos));
        mDescription = (table.getField("DESCRIPTION").get(pos));

        if (setOri)
        {
            oriCategory = mCategory;
            oriDmax = mDmax;
            oriCobbles = mCobbles;
            oriBoulders = mBoulders;
            oriOrganics = mOrganics;
            oriDebris = mDebris;
            oriColor = mColor;
            oriStructure = mStructure;
            oriInclusions = mInclusions;
            oriContamination = mContamination;
            oriDescription = mDescription;
        }

        // Only the texts are written to the current row here; the copied codes stay in the static
        // state until saveValues writes them.
        if (setValues)
        {
            pos = table.currentRow;
            table.getField(Sql.CATEGORY).update(pos, mCategory);
            table.getField(Sql.MAX_SIZE).update(pos, mDmax);
            table.getField(Sql.COBBLES).update(pos, mCobbles);
            table.getField(Sql.BOULDERS).update(pos, mBoulders);
            table.getField(Sql.ORGANICS).update(pos, mOrganics);
            table.getField(Sql.DEBRIS).update(pos, mDebris);
            table.getField(Sql.COLOR).update(pos, mColor);
            table.getField("STRUCTURE").update(pos, mStructure);
            table.getField("INCLUSIONS").update(pos, mInclusions);
            table.getField("CONTAMINATION").update(pos, mContamination);
            table.getField("DESCRIPTION").update(pos, mDescription);
        }

        // Each parser only sets flags, so they rely on the clearGrid call at the start. parseCode1
        // also sets the counts that valToProp uses.
        parseCode1();
        parseCode2();
        parseCode3();
        parseCode4();
        parseCode5();
        // parseCode1 already sets mCohesive from the same rule; it is recomputed here after all
        // codes are decoded.
        int n = mMatrix[0];
        mCohesive = n == 1 || (n == 2 && mMatrix[1] == 1 && mMatrix[2] != 1 && mMatrix[3] != 1);
    }

    /**
     * Turns a rank into a percentage weight. Ranks 2, 3 and 4 give fixed 25, 15 and 5, and rank 0
     * gives 0. Rank 1 shares 100 among the weighted counts of the last parsed code.
     */
    private static float valToProp(int n)
    {
        if (n == 1)
        {
            double sum = proportionOneCount + (proportionTwoCount * 0.5) + (proportionThreeCount * 0.25) +
                    (proportionFourCount * 0.1);
            // For example one rank 1, one rank 2 and one rank 4 give sum = 1 + 0.5 + 0.1 = 1.6, so
            // rank 1 weighs 62.5. A sum below 1 gives 50.
            if (sum >= 1.0) return (float) (100.0 / sum);
            return 50f;
        } else if (n == 2)
            return 25f;
        else if (n == 3)
            return 15f;
        else if (n == 4)
            return 5f;
        return 0f;
    }

    /**
     * Index of the row to copy from, or -1. For sample tables, a current row with a SUB_SAMPLE
     * value whose previous row has none skips one more row: currentRow 3 then returns 1.
     */
    private static int getPrevRowToCopy()
    {
        int prev = tP.currentRow - 1;
        if (prev < 0) return -1;
        if (tP.name.equals(Sql.SAMPLE))
        {
            int pos = prev + 1;
            if (!tP.getField(Sql.SUB_SAMPLE).values.get(pos).isEmpty() && tP.getField(Sql.SUB_SAMPLE).values.get(prev).isEmpty())
            {
                if (--prev < 0)
                    return -1;
            }
        }
        return prev;
    }

    /**
     * Asks before a copy would replace the current description. YES runs the same copy as the copy
     * button; NO does nothing.
     */
    private static void askToReplace()
    {
        final AlertDialog.Builder dlgAlert;
        dlgAlert = new AlertDialog.Builder(mContext);
        dlgAlert.setCancelable(false);
        dlgAlert.setTitle(mContext.getResources().getString(R.string.WARNING));
        dlgAlert.setMessage(mContext.getResources().getString(R.string.MODIFY_MSG)).
                setPositiveButton(mContext.getResources().getString(R.string.YES), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        int prev = getPrevRowToCopy();
                        if (prev < 0) return;
                        Field field = tP.getField("DESCRIPTION");
                        String s = field.get(prev);
                        if (s.isEmpty())
                        {
                            String msg = mContext.getResources().getString(R.string.DUPLICATE_NOVALUE);
                            Util.showMessage(msg);
                        } else
                        {
                            getValues(false, true);
                            showAll();
                        }
                    }
                }
        );
        dlgAlert.setNegativeButton(mContext.getResources().getString(R.string.NO),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }
        );
        Util.builderShow(dlgAlert);
    }

    /**
     * Merges the comma-separated pieces of text into mainText, skipping any piece that mainText,
     * as it was on entry, already contains, ignoring case. For example "brown" with "grey, brown"
     * gives "brown and grey"; adding "red" then gives "brown, grey and red".
     */
    private static String concatText(String mainText, String text)
    {
        String separator = " and ";
        if (Info.frenchSetting()) separator = " et ";
        Info.frenchSetting();
        String lcMainText = mainText.toLowerCase();
        String[] words = text.split(", ");
        for (String s : words)
        {
            if (s != null && !s.isEmpty() && !s.equals(separator) && !lcMainText.contains(s.toLowerCase()))
            {
                String s2;
                // After a period, colon or trailing "of" the piece is appended after a space.
                // Otherwise the existing separators become commas and a new separator goes in
                // front of the piece, except when mainText is empty.
                if (mainText.endsWith(".") || mainText.endsWith(":") || mainText.endsWith("of"))
                    s2 = mainText + " ";
                else
                {
                    s2 = mainText.replace(separator, ", ");
                    if (!s2.isEmpty())
                        s2 += separator;
                }
                // A piece ending in a lowercase ASCII letter is lowercased entirely; other pieces
                // keep their case.
                char c = s.charAt(s.length() - 1);
                if (c >= 'a' && c <= 'z') s = s.toLowerCase();
                mainText = s2 + s;
            }
        }
        return mainText;
    }

    /**
     * Strata mode: merges every sample row from the bottom of the deepest existing stratum down to
     * the current sample into one new row in tS. Fraction ranks are weighted by sample length,
     * presence and maximum are set if any row has them, and texts are merged with concatText.
     */
    private static void createStrata()
    {
        mDebris = "";
        mDescription = "";
        mContamination = "";
        mInclusions = "";
        mStructure = "";
        mColor = "";
        mCategory = "";
        // Each Range collects one attribute row by row. Its getMax, getRange and check results are
        // written into the new row at the end.
        Range D = new Range();
        Range Q = new Range();
        Range B = new Range();
        Range O = new Range();
        Range S = new Range();
        Range G = new Range();
        Range Gr = new Range();
        Range A = new Range();
        Range C = new Range();
        Range De = new Range();
        Range P = new Range();
        Range M = new Range();
        Range K = new Range();
        Range O2 = new Range();

        tvN.setText("");
        btnStrata.setVisibility(View.VISIBLE);
        etDepth.setVisibility(View.VISIBLE);
        btnCopy.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        btnStrata.setTextColor(Color.BLUE);
        etDepth.setTextColor(Color.BLUE);
        tvUnits.setTextColor(Color.BLUE);
        clearGrid();
        mDepthUnits = Pref.getString(Info.getContext(), "geotab", "SamplingDepthUnits", "m");
        // The current sample closes the stratum at its DEPTH_BOTTOM. When its description is
        // empty, it is left out of the loop and its DEPTH becomes the bottom instead.
        int i, i2 = tP.currentRow;
        String s = tP.getField(Sql.DEPTH_BOTTOM).get(i2);
        String d = tP.getField("DESCRIPTION").get(i2);
        if (d.isEmpty())
        {
            i2 = i2 - 1;
            s = tP.getField(Sql.DEPTH).get(tP.currentRow);
        }
        mDepthBottom = Util.toFloat(s);
        etDepth.setText(Units.convertTo(mDepthUnits, s));
        tvUnits.setText(Units.display(mDepthUnits));
        String sqlBottom = Sql.STRATIGRAPHY;
        // The new stratum starts at the deepest bottom already stored, or at 0 when none is
        // stored.
        s = Field.selectOneValue("Select max(" + Sql.DEPTH_BOTTOM + ") from " + sqlBottom + Sql.where());
        if (s.isEmpty()) s = "0";

        mDepthTop = Util.toFloat(s);
        // An empty or inverted range disables the depth controls and OK; saveValues also refuses
        // to save it.
        if (mDepthTop >= mDepthBottom)
        {
            etDepth.setTextColor(Color.RED);
            btnStrata.setTextColor(Color.RED);
            tvUnits.setTextColor(Color.RED);
            etDepth.setEnabled(false);
            btnStrata.setEnabled(false);
            tvOk.setEnabled(false);
        }

        btnStrata.setText(Info.getContext().getResources().getString(R.string.
                SELGRID_NEW_STRATA) + Units.convertTo(mDepthUnits, s) + " " +
                Units.display(mDepthUnits) + " " + Info.getContext().getResources().getString(R.string.TO));
        // PropNow ends as the last non-empty spinner letter found among the merged rows and
        // becomes the stratum's spinner code.
        String PropNow = "";
        int DNbr = 0, QNbr = 0, BNbr = 0,
                ONbr = 0, DbNbr = 0;
        float total = 0, vv00 = 0, vv11 = 0, vv22 = 0, vv33 = 0;
        // Rows starting more than 0.001 above the stratum top, and rows with no positive length,
        // are skipped.
        for (i = 0; i <= i2; i++)
        {
            String so = tP.getField(Sql.DEPTH).get(i);
            String sh = tP.getField(Sql.LENGTH).get(i);
            float depth = Util.toFloat(so);
            float h = Util.toFloat(sh);
            if (depth + 0.001 < mDepthTop) continue;
            if (h <= 0) continue;
            mProp = (tP.getField("PROP").get(i));
            mCode1 = (tP.getField("CODE1").get(i));
            mCode2 = (tP.getField("CODE2").get(i));
            mCode3 = (tP.getField("CODE3").get(i));
            mCode4 = (tP.getField("CODE4").get(i));
            mCode5 = (tP.getField("CODE5").get(i));
            if (PropNow.isEmpty())
                PropNow = mSpinCode;
            parseCode1();
            parseCode2();
            parseCode3();
            parseCode4();
            parseCode5();
            if (!mSpinCode.isEmpty())
                PropNow = mSpinCode;
            float sum, v00, v11, v22, v33;

            // Rank weights are normalised to percentages and multiplied by the length h. For
            // example clay 1 with sand 2 gives 66.7 and 25, so 72.7% and 27.3%, times h.
            v00 = valToProp(mMatrix[0]);
            v11 = valToProp(mMatrix[1]);
            v22 = valToProp(mMatrix[2]);
            v33 = valToProp(mMatrix[3]);
            sum = v00 + v11 + v22 + v33;
            if (sum > 0)
            {
                v00 = v00 / sum * 100 * h;
                v11 = v11 / sum * 100 * h;
                v22 = v22 / sum * 100 * h;
                v33 = v33 / sum * 100 * h;
                vv00 += v00;
                vv11 += v11;
                vv22 += v22;
                vv33 += v33;
                total += h;
            }
            // Counts rows having each flag; any count above 0 sets the flag on the stratum.
            DNbr += (mMax ? 1 : 0);
            QNbr += (mPresence[0] ? 1 : 0);
            BNbr += (mPresence[1] ? 1 : 0);
            ONbr += (mPresence[2] ? 1 : 0);
            DbNbr += (mPresence[3] ? 1 : 0);
            // Raw field values and the decoded flag arrays are handed to the Range collectors for
            // this row.
            D.set(tP.getField(Sql.MAX_SIZE).get(i));
            Q.set(tP.getField(Sql.COBBLES).get(i));
            B.set(tP.getField(Sql.BOULDERS).get(i));
            O.set(tP.getField(Sql.ORGANICS).get(i));
            S.set(mSand);
            G.set(mGravel);
            Gr.set(mGradation);
            A.set(mShape);
            C.set(mConsistency);
            De.set(mDensity);
            P.set(mPlasticity);
            M.set(mMoisture);
            K.set(mCarbonate);
            O2.set(mOxidation);
            // Texts from all merged rows are joined, without repeating pieces already present.
            mCategory = (concatText(mCategory, tP.getField(Sql.CATEGORY).get(i)));
            mDebris = (concatText(mDebris, tP.getField(Sql.DEBRIS).get(i)));
            mColor = (concatText(mColor, tP.getField(Sql.COLOR).get(i)));
            mStructure = (concatText(mStructure, tP.getField("STRUCTURE").get(i)));
            mInclusions = (concatText(mInclusions, tP.getField("INCLUSIONS").get(i)));
            mContamination = (concatText(mContamination, tP.getField("CONTAMINATION").get(i)));
        }
        if (PropNow.isEmpty())
            PropNow = mSpinCode;
        // Clears the flags left from the last parsed row so that only the merged results below
        // fill them.
        clearGrid();

        if (!PropNow.isEmpty())
            mSpinCode = PropNow;
        mDescription = "";
        // For example two rows of length 1, clay 1 with sand 2 and then pure sand, give vv00 =
        // 72.7 and vv22 = 127.3 with total 2. Clay averages 36.4% and sand 63.6%, so both get rank
        // 1.
        if (total > 0)
        {
            float vv = Math.max(vv00, Math.max(vv11, Math.max(vv22, vv33)));
            mMatrix[0] = propToVal(vv00, total, vv);
            mMatrix[1] = propToVal(vv11, total, vv);
            mMatrix[2] = propToVal(vv22, total, vv);
            mMatrix[3] = propToVal(vv33, total, vv);
        }
        mMax = (DNbr > 0);
        mPresence[0] = (QNbr > 0);
        mPresence[1] = (BNbr > 0);
        mPresence[2] = (ONbr > 0);
        mPresence[3] = (DbNbr > 0);
        // A new table for the stratum with the key columns plus getList. When its fields are null,
        // no row is created and the dialog keeps the empty grid.
        tS = new Table(tNameS, Sql.make(tNameS, cNamesS, getList()));
        if (tS.fields != null)
        {
            int pos = tS.addRow();
            tS.currentRow = pos;
            tS.getField(Sql.SITE_NO).update(pos, Info.currentSite);
            tS.getField(Sql.BORING_NO).update(pos, Info.currentBoring);
            tS.getField(Sql.DEPTH_TOP).update(pos, mDepthTop + "");
            tS.getField(Sql.DEPTH_BOTTOM).update(pos, mDepthBottom + "");
            tS.getField(Sql.TYPE).update(pos, "S");
            tS.getField(Sql.MAX_SIZE).update(pos, D.getMax() + "");
            tS.getField(Sql.COBBLES).update(pos, Q.getRange());
            tS.getField(Sql.BOULDERS).update(pos, B.getRange());
            tS.getField(Sql.ORGANICS).update(pos, O.getRange());
            // Each check receives the cleared flag array before the setCode calls below encode
            // those arrays into the stratum's codes.
            S.check(mSand, SUM);
            G.check(mGravel, SUM);
            Gr.check(mGradation, MAX);
            C.check(mConsistency, SUM);
            De.check(mDensity, SUM);
            P.check(mPlasticity, SUM);
            A.check(mShape, SUM);
            M.check(mMoisture, SUM);
            K.check(mCarbonate, SUM);
            O2.check(mOxidation, MAX);
            tS.getField(Sql.CATEGORY).update(pos, mCategory);
            tS.getField(Sql.DEBRIS).update(pos, mDebris);
            tS.getField(Sql.COLOR).update(pos, mColor);
            tS.getField("STRUCTURE").update(pos, mStructure);
            tS.getField("INCLUSIONS").update(pos, mInclusions);
            tS.getField("CONTAMINATION").update(pos, mContamination);

            setCode1();
            setCode2();
            setCode3();
            setCode4();
            setCode5();
            // Binds the editors to the new stratum row, so edits and showDescription now go to tS
            // instead of tP.
            setTexts(tS, 0);
            showAll();
        }
    }

    /**
     * Commits or restores the edited row and ends the dialog session. It returns false only when
     * the new depth is not below the stratum top or the stratum insert fails; in both cases the
     * session stays open.
     */
    private static boolean saveValues(boolean ok)
    {
        Table table = tS;
        if (table == null)
            table = tP;
        int pos = table.currentRow;
        // A stratum whose top is not above its bottom takes the restore branch, even on OK.
        if (table == tS && mDepthTop >= mDepthBottom)
            ok = false;
        if (ok)
        {
            clearFocus();
            // The typed depth is converted back from display units. An empty field leaves
            // DEPTH_BOTTOM unchanged; otherwise it must be greater than the stratum top.
            String s = etDepth.getText().toString();
            s = Units.convertFrom(mDepthUnits, s);
            if (!s.isEmpty()) // If you have chosen a depth to create a new strata
            {
                if (Util.toFloat(s) <= mDepthTop)
                {
                    Util.showMessage(Info.getContext().getResources().getString(R.string.SELGRID_ERROR_STRATA));
                    return false;
                }
                table.getField(Sql.DEPTH_BOTTOM).update(pos, s);
            }
            // PROP and CODE1 to CODE5 are written only here. The texts and the description were
            // already written to the field by the editors and showDescription.
            table.getField("PROP").update(pos, mProp);
            table.getField("CODE1").update(pos, mCode1);
            table.getField("CODE2").update(pos, mCode2);
            table.getField("CODE3").update(pos, mCode3);
            table.getField("CODE4").update(pos, mCode4);
            table.getField("CODE5").update(pos, mCode5);
            // For the form's own table, the form gets its save and cancel state, and the calling
            // EditText receives the final description and focus. A new stratum is inserted
            // instead.
            if (table != tS)
            {
                Form.setSaveCancel(table);
                if (vField != null)
                {
                    EditText et1 = (EditText) vField.getTag();
                    if (et1 != null)
                    {
                        String s1 = table.getField("DESCRIPTION").get(pos);
                        et1.setText(s1);
                        et1.requestFocus();
                    }
                }
            } else if (table.insertRow(pos) < 0)
                return false;
        } else
        {
            // Cancel puts back the snapshot taken at open. The code fields were never written, so
            // they keep their stored values.
            table.getField(Sql.CATEGORY).reset(pos, oriCategory);
            table.getField(Sql.MAX_SIZE).reset(pos, oriDmax);
            table.getField(Sql.COBBLES).reset(pos, oriCobbles);
            table.getField(Sql.BOULDERS).reset(pos, oriBoulders);
            table.getField(Sql.ORGANICS).reset(pos, oriOrganics);
            table.getField(Sql.DEBRIS).reset(pos, oriDebris);
            table.getField(Sql.COLOR).reset(pos, oriColor);
            table.getField("STRUCTURE").reset(pos, oriStructure);
            table.getField("INCLUSIONS").reset(pos, oriInclusions);
            table.getField("CONTAMINATION").reset(pos, oriContamination);
            table.getField("DESCRIPTION").reset(pos, oriDescription);
            table.modified = false;
        }
        // Runs on each path that returns true: marks the data as changed and discards the stratum
        // table, so the next open starts in a clean state.
        Text.isSelGrid = false;
        Info.newData = true;
        if (tS != null)
            tS.clear();
        tS = null;
        return true;
    }

    // v is a length-weighted percentage sum, sum the total length
    private static int propToVal(float v, float sum, float max)
    {
        // val is the average percentage over the stratum. For example 36.4 gives 1, 15 gives 3 and
        // 0.5 gives 0, unless v is the largest share, which always gets rank 1 when non-zero.
        float val = v / sum;
        if (val >= 35 || (v > 0 && v == max)) return 1;
        if (val >= 20) return 2;
        if (val >= 10) return 3;
        if (val >= 1) return 4;
        return 0;
    }
}

/*
 * Shows one piezometer record at a time, with either its level readings or the boring's seals
 * below it, and turns readings into a pressure and a water level. getPiezos builds the query for
 * the piezometer table and lays out the upper form from the static texts list. getSealsLevels
 * loads the lower table and calls addDataRow once per row. showData copies the stored values into
 * the views with unit conversion and hides the views that do not belong to the piezometer type.
 * Edits come back through the AutoCalcData focus listener, which converts units, derives C,
 * pressure and level, marks the form dirty and redisplays it. State is shared through the static
 * tables tP and tS, the texts list and the Info globals. setTexts must run before either builder,
 * and getPiezos must run before getSealsLevels.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Piezom extends Fragment {
    private Context context;
    private View vp;
    private TextView tv, tvb;
    private EditText et;
    private ImageButton ddl;
    private RadioButton rb;
    /**
     * Holds the linear and polynomial radio buttons, filled in onCreateView after getPiezos has
     * created them, so that Text.listenRadioButton can check one and clear the other.
     */
    private RadioButton [] btnsPoly = new RadioButton[2];
    private CheckBox cb;
    /**
     * Mirrors the POLYNOMIAL column (index 20) of the current piezometer row. getPolynomial and
     * the electric pressure branch refresh it, and showData uses it to choose between showing CF
     * or showing A, B and C.
     */
    private boolean usePolynomial;
    /**
     * Count of lower-table rows laid out so far; addDataRow returns i + 1, so after getSealsLevels
     * it equals the row count, and the "+" handler uses it as the index of the next row.
     */
    private int nbrRows = 0;
    private String sql = "";
    /**
     * When true, getPiezos reloads tP from the database and getSealsLevels reloads tS;
     * setUserVisibleHint and askDeleteRecord set it, and getSealsLevels clears it after building a
     * new tS.
     */
    private boolean newTable = false;
    /**
     * Chooses the lower container: true uses the SealsHSV layout inside the horizontal scroll
     * view, false uses the plain Seals layout.
     */
    private boolean mHSV = false;
    private RelativeLayout rlP, rlS;
    private String mDepthUnits = "m";
    private String mLengthUnits = "m";
    /**
     * Format for computed levels, pressures and the tube top value, giving three decimals, e.g.
     * 97.5 becomes "97.500".
     */
    private String mFormat = "%.3f";
    private static final String mFormName = "Piezom";
    /**
     * Static, so the loaded records outlive the fragment's views; tS holds either level readings
     * or seals depending on displayLevels.
     */
    private static Table tP, tS;
    /**
     * Layout descriptions built by setTexts; getPiezos draws the entries with ids up to
     * LBL_COL_DEL, and addDataRow copies the entries after an LBL_NOTHING marker to build each
     * lower row.
     */
    private static Text[] texts;
    private static boolean selectingFields;
    private static boolean editingTable;
    /**
     * Screen orientation recorded when tP was loaded and on each visibility change;
     * setUserVisibleHint saves on hide only while the orientation is unchanged.
     */
    private static int frmOrientation;
    private static int mExtraMargin = 60;
    /**
     * Set by getPiezos for each decimal field with a precision above 19, so only the last such
     * field's keyboard is kept here; AutoCalcData passes it to CustomKeyboard.listen.
     */
    private static KeyboardView mKeyboardView;
    /**
     * User-selected extra piezometer columns appended after the fixed ones, so the fixed column
     * indices used everywhere stay valid; their edit fields use ids FLD_FIRST + index.
     */
    private static String[] dynamicFields;
    /**
     * The three type ids also act as the hundreds digit of the views that belong to each type
     * (100s open, 200s pneumatic, 300s electric), which is how showData hides the other types'
     * views; TVB_SEALS + getLevels() picks the seals or levels button.
     */
    private static final int TVB_TYPE_OPEN = 1, TVB_TYPE_PNEU = 2, TVB_TYPE_ELEC = 3, TVB_SEALS = 5, TVB_LEVELS = 6;
    /**
     * showData selects a button with getPolynomial() + RB_LIN, so 0 gives linear and 1 gives
     * polynomial.
     */
    private static final int RB_LIN = 300, RB_POL = 301;
    private static final int LBL_NO_PIEZO = 12, LBL_DATE_INSTALL = 13, LBL_FILTER_DESCR = 14, LBL_FILTER_DEPTH = 15, LBL_FILTER_LENGTH = 16, LBL_FILTER_DIAM = 17, LBL_REMARK = 18;
    /**
     * Ids in the 100s show only for an open piezometer and ids in the 200s only for a pneumatic
     * one; labels use j00 to j09 and fields use j50 to j59.
     */
    private static final int LBL_TUBE_DIAM = 100, LBL_TUBE_TOP = 101, LBL_CORRECTION = 200;
    private static final int LBL_R0 = 302, LBL_T0 = 303, LBL_B0 = 304, LBL_CT = 305, LBL_CF = 306, LBL_A = 307, LBL_B = 308, LBL_C = 309, LBL_NOTHING = 19, LBL_NOTHING1 = 20, LBL_NOTHING2 = 21;
    private static final int LBL_FIRST = 700;
    private static final int FLD_NO_PIEZO = 52, FLD_DATE_INSTALL = 53, FLD_FILTER_DEPTH = 56, FLD_FILTER_LENGTH = 55, FLD_FILTER_DIAM = 57, FLD_REMARK = 58;
    private static final int FLD_TUBE_DIAM = 150, FLD_TUBE_TOP = 151, FLD_CORRECTION = 250;
    private static final int FLD_R0 = 350, FLD_T0 = 351, FLD_B0 = 352, FLD_CT = 353, FLD_CF = 354, FLD_A = 355, FLD_B = 356, FLD_C = 357;
    /**
     * The three column sets (electric levels, other levels, seals) reuse the same id values, e.g.
     * 903 appears in all three; this works because addDataRow lays out only one set at a time.
     */
    private static final int LBL_COL_DATE = 903, LBL_COL_R1 = 904, LBL_COL_T1 = 905, LBL_COL_B1 = 906, LBL_COL_PRESSURE = 907, LBL_COL_LEVEL = 908, LBL_COL_REM1 = 909, LBL_COL_DEL = 899;
    private static final int FLD_COL_DATE = 1003, FLD_COL_R1 = 1004, FLD_COL_T1 = 1005, FLD_COL_B1 = 1006, FLD_COL_PRESSURE = 1007, FLD_COL_LEVEL = 1008, FLD_COL_REM1 = 1009, FLD_FIRST = 800;
    private static final int LBL_COL1_DATE = 903, LBL_COL1_R1 = 904, LBL_COL1_PRESSURE = 905, LBL_COL1_LEVEL = 906, LBL_COL1_REM1 = 907;
    private static final int FLD_COL1_DATE = 1003, FLD_COL1_R1 = 1004, FLD_COL1_PRESSURE = 1005, FLD_COL1_LEVEL = 1006, FLD_COL1_REM1 = 1007;
    private static final int LBL_COL2_TOP = 902, LBL_COL2_BOTTOM = 903, LBL_COL2_CODE = 904, LBL_COL2_MAT = 905;
    private static final int FLD_COL2_TOP = 1002, FLD_COL2_BOTTOM = 1003, FLD_COL2_CODE = 1004, FLD_COL2_MAT = 1005;
    /**
     * 999 is also the boundary that AutoCalcData and showData use: ids above it belong to
     * lower-table views, ids below it to the upper form.
     */
    private static final int BTN_COL_DEL = 999, BTN_COL_NEW = 1010, BTN_COL_NEW0 = 1090, BTN_EXPAND = 1095;
    private static final int BTN_COL1_DEL = 999, BTN_COL1_NEW = 1008;
    private static final int BTN_COL2_DEL = 999, BTN_COL2_NEW = 1006;
    /**
     * Number of leading key columns that are not shown in lower rows: 3 (site, boring, piezometer)
     * for levels, 2 (site, boring) for seals; addDataRow sets it and showData starts its column
     * loop there.
     */
    private static int nbrHidden = 3;
    private boolean displayLevels;
    /**
     * Filled in onCreateView in open, pneumatic, electric order, so the index returned by
     * Text.listenTextViewButton maps straight to setType's 0, 1, 2.
     */
    private static ArrayList<TextView> tvbTypeArray = new ArrayList<TextView>();
    private static ArrayList<TextView> tvbSealArray = new ArrayList<TextView>();
    private static final String tEnNameP = "PIEZOMETER";
    private static final String tEnNameS = "PIEZOMETRIC_LEVEL";
    private static final String tEnNameS2 = "PIEZOMETER_SEAL";
    private static final String tFrNameP = "PIEZOMETRE";
    private static final String tFrNameS = "NIVEAUX_PIEZO";
    private static final String tFrNameS2 = "BOUCHONS";
    /**
     * Columns are used by position throughout: 2 number, 3 type code, 5 filter depth, 9 tube top,
     * 11 inertia, 12 R0/L0, 13 T0, 14 B0, 15 TC, 16 CF, 17 to 19 A, B, C, 20 POLYNOMIAL. The
     * English and French lists must keep the same order.
     */
    private static final String[] cEnNamesP = new String[] {
            "SITE_NO", "BORING_NO", "PIEZO_NO", "TUBE_CODE", "INSTALLATION_DATE", "FILTER_DEPTH_BOTTOM", "FILTER_LENGTH", "FILTER_DIAMETER", "REMARK",
            "TUBE_DEPTH_TOP", "TUBE_DIAMETER", "INERTIA", "R0", "T0", "B0", "TC", "CF", "COEFF_A", "COEFF_B", "COEFF_C", "POLYNOMIAL" };
    private static final String[] cFrNamesP = new String[] {
            "NO_SITE", "NO_SONDAGE", "NO_PIEZO", "CODE_TUBE", "DATE_INSTALLATION", "PROF_BAS_CREPINE", "LONGUEUR_CREPINE", "DIAMETRE_CREPINE", "REMARQUE",
            "PROF_HAUT_TUBE", "DIAMETRE_TUBE", "CORRECTION_INERTIE", "L0", "T0", "B0", "CT", "CF", "COEFF_A", "COEFF_B", "COEFF_C", "POLYNOMIAL" };
    /**
     * Chosen when the class loads and chosen again in onCreateView, getPiezos and getNameS, so a
     * change of Info.frenchDatabase takes effect the next time the form is built.
     */
    private static String[] cNamesP = Info.frenchDatabase ? cFrNamesP : cEnNamesP;
    private static String tNameP = Info.frenchDatabase ? tFrNameP : tEnNameP;
    /**
     * Electric level columns: reading at 4, T1 at 5, B1 at 6, pressure at 7, level at 8;
     * AutoCalcData writes pressure and level to 7 and 8 for this layout.
     */
    private static final String[] cEnNamesS = new String[] {
            "SITE_NO", "BORING_NO", "PIEZO_NO", "PIEZO_DATE", "READING", "T1", "B1", "PRESSURE", "PIEZO_LEVEL", "MEASURE_REM1" };
    private static final String[] cFrNamesS = new String[] {
            "NO_SITE", "NO_SONDAGE", "NO_PIEZO", "DATE_PIEZO", "LECTURE", "T1", "B1", "PRESSION", "NIVEAU_PIEZO", "REM_MESURE1" };
    /**
     * Open and pneumatic level columns omit T1 and B1, so pressure sits at 5 and level at 6, which
     * are the indices AutoCalcData writes for these types.
     */
    private static final String[] cEnNamesS1 = new String[] {
            "SITE_NO", "BORING_NO", "PIEZO_NO", "PIEZO_DATE", "READING", "PRESSURE", "PIEZO_LEVEL", "MEASURE_REM1" };
    private static final String[] cFrNamesS1 = new String[] {
            "NO_SITE", "NO_SONDAGE", "NO_PIEZO", "DATE_PIEZO", "LECTURE", "PRESSION", "NIVEAU_PIEZO", "REM_MESURE1" };
    private static String[] cNamesS = Info.frenchDatabase ? cFrNamesS : cEnNamesS;
    private static String[] cNamesS1 = Info.frenchDatabase ? cFrNamesS1 : cEnNamesS1;
    private static String tNameS = Info.frenchDatabase ? tFrNameS : tEnNameS;
    /**
     * Seal columns: top depth at 2 and bottom depth at 3; addNewRecord copies a previous row's top
     * into a new row's bottom by these positions.
     */
    private static final String[] cFrNamesS2 = new String[] {
            "NO_SITE", "NO_SONDAGE", "PROF_HAUT", "PROF_BAS", "CODE", "MATERIAU" };
    private static final String[] cEnNamesS2 = new String[] {
            "SITE_NO", "BORING_NO", "DEPTH_TOP", "DEPTH_BOTTOM", "CODE", "MATERIAL" };
    private static String[] cNamesS2 = Info.frenchDatabase ? cFrNamesS2 : cEnNamesS2;
    private static String tNameS2 = Info.frenchDatabase ? tFrNameS2 : tEnNameS2;
    /**
     * Commits an edit when a field loses focus. When it gains focus, the listener only consults
     * the custom keyboard for high-precision fields. On loss of focus, it finds the table and row,
     * skips unchanged values, converts units, computes derived values, stores the text and
     * redisplays the form.
     */
    private View.OnFocusChangeListener AutoCalcData = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Table table = tP;
            final EditText et = (EditText) v;
            Field fld = (Field) et.getTag();
            // Views without a Field tag have nothing to store, so they are ignored.
            if (fld == null) return;
            String val = et.getText().toString();
            boolean b = true;
            // For fields with more than 19 decimals the keyboard listener is consulted on both
            // focus gain and loss, and a false result stops all further processing.
            if (fld.getType() == Field.DECIMAL && fld.getDecimal() > 19) b = CustomKeyboard.listen(v, mKeyboardView, hasFocus);
            // Gaining focus needs no work; the value is committed only when the field is left.
            if (hasFocus) return;
            if (!b) return;
            final int id = et.getId();
            // ids above the delete column belong to the seals/levels table
            if (id > BTN_COL_DEL) table = tS;
            if (table == null) return;
            // Upper-form fields always edit the current piezometer row, while lower fields encode
            // their row in the view id, which Text.getRow decodes; an out-of-range row leaves the
            // data untouched.
            int row = id > BTN_COL_DEL ? Text.getRow(id) : table.currentRow;
            if (row < 0 || row >= table.nbrRows()) return;
            // FLD_A is processed even when unchanged so that C is recomputed each time the A field
            // is left.
            if (!Text.hasChanged(et, fld, row) && id != FLD_A) return;
            // Kept before any conversion so that depth and length edits can later be compared in
            // stored units.
            String valOld = fld.values.get(row);

            int type = getType();

            // A new piezometer number is copied into every lower row whose flag lacks bit 2, the
            // same bit askForKey uses to tell new records, so unsaved readings stay attached to
            // the piezometer.
            if (fld.name.equals(Sql.PIEZO_NO)) {
                Info.currentPiezo = val;
                for (int i = 0; i < tS.nbrRows(); i++)
                    if ((tS.flags.get(i) & 2) == 0 && displayLevels) tS.fields[2].set(i, Info.currentPiezo);
            }
            else if (fld.name.contains(Sql.TUBE_DEPTH_TOP)) {
                // The tube top is typed as a positive value and stored negated; zero stays 0 to
                // avoid "-0". Example: typing 0.5 with metre units stores "-0.500", and showData
                // negates it back for display.
                float valA = val.isEmpty() ? 0 : Util.toFloat(val);
                valA = valA == 0 ? valA : -valA;
                valA = Units.convertFrom(mLengthUnits, valA);
                fld.update(row, Util.formatNumber(mFormat, valA));
            }
            else if (fld.name.contains(Sql.DEPTH)) {
                // Depth and length fields are converted from the display units chosen in
                // preferences into stored units before they are kept.
                fld.update(row, Units.convertFrom(mDepthUnits, val));
            }
            else if (fld.name.contains(Sql.LENGTH)) {
                fld.update(row, Units.convertFrom(mLengthUnits, val));
            }
            else if ((id == FLD_R0 || id == FLD_A || id == FLD_B) && type == TVB_TYPE_ELEC) {
                // C is derived from R0 (L0), A and B
                float L0 = Util.toFloat(tP.fields[12].values.get(tP.currentRow));
                float A = Util.toFloat(tP.fields[17].values.get(tP.currentRow));
                float B = Util.toFloat(tP.fields[18].values.get(tP.currentRow));
                if (fld.name.contains("R0") || fld.name.contains("L0")) L0 = Util.toFloat(val);
                else if (fld.name.contains("COEFF_A")) A = Util.toFloat(val);
                else if (fld.name.contains("COEFF_B")) B = Util.toFloat(val);

                // If any of L0, A or B reads as −1, C is blanked. The result is written straight
                // into the values list, so this alone does not change the field's state.
                if (L0 == -1 || A == -1 || B == -1) {
                    tP.fields[19].values.set(tP.currentRow, "");
                } else {
                    double C = -(A * L0 * L0 + B * L0);
                    String csv = Util.formatNumber("%.3f", C);
                    tP.fields[19].values.set(tP.currentRow, csv);
                }
            }
            // T1 and B1 feed the pressure; the remark (MEASURE_REM1, REM_MESURE1) also ends in 1.
            else if ((fld.name.endsWith("1") && !fld.name.contains("REM")) || fld.name.contains(Sql.READING)) {
                double pressure;
                float filterDepth = Util.toFloat(tP.fields[5].values.get(tP.currentRow));
                float tubeTop = Util.toFloat(tP.fields[9].values.get(tP.currentRow));
                if (type == TVB_TYPE_OPEN) {
                    // Open type: the water column (filter depth − tube top − reading) is projected
                    // by the boring dip and multiplied by 9.806 kPa per metre. Example: depth 10,
                    // tube top −0.5, reading 3, dip 90 gives (10 + 0.5 − 3)·1·9.806 = 73.545.
                    pressure = (filterDepth - tubeTop - Util.toFloat(val)) * Math.sin(Info.currentPage.boring.dip * Math.PI / 180) * 9.806;
                } else if (type == TVB_TYPE_PNEU) {
                    float inertia = Util.toFloat(tP.fields[11].values.get(tP.currentRow));
                    // Pneumatic type: the reading minus the inertia correction, with a negative
                    // inertia treated as 0. Example: reading 120, inertia 5 gives 115.
                    pressure = Util.toFloat(val) - Math.max(0, inertia);
                } else if (type == TVB_TYPE_ELEC) {
                    final float R0 = Util.toFloat(tP.fields[12].values.get(tP.currentRow));
                    final float T0 = Util.toFloat(tP.fields[13].values.get(tP.currentRow));
                    final float B0 = Util.toFloat(tP.fields[14].values.get(tP.currentRow));
                    final float Ct = Util.toFloat(tP.fields[15].values.get(tP.currentRow));
                    final float Cf = Util.toFloat(tP.fields[16].values.get(tP.currentRow));
                    final float A = Util.toFloat(tP.fields[17].values.get(tP.currentRow));
                    final float B = Util.toFloat(tP.fields[18].values.get(tP.currentRow));
                    final float C = Util.toFloat(tP.fields[19].values.get(tP.currentRow));
                    float R1 = Util.toFloat(tS.fields[4].values.get(row));
                    float T1 = Util.toFloat(tS.fields[5].values.get(row));
                    float B1 = Util.toFloat(tS.fields[6].values.get(row));
                    usePolynomial = Util.toInteger(tP.fields[20].values.get(tP.currentRow)) > 0;
                    // Without R0 there is no reference reading, so neither pressure nor level is
                    // written.
                    if (R0 == -1) return;
                    // The edited column's new text overrides the stored row value; any name other
                    // than T1 or B1 is taken as the reading.
                    if (fld.name.equals("T1")) T1 = Util.toFloat(val);
                    else if (fld.name.equals("B1")) B1 = Util.toFloat(val);
                    else R1 = Util.toFloat(val);
                    // Uses A·R1² + B·R1 + C when polynomial, else CF·(R1 − R0); temperature and
                    // barometric corrections are subtracted only when their inputs exist. Example:
                    // CF 0.5, R1 8000, R0 7800 gives 100; Ct 0.2, T1 12, T0 10 gives 99.6; B1 101,
                    // B0 100 gives 98.6.
                    pressure = usePolynomial ? A*R1*R1 + B*R1 + C : Cf * (R1 - R0);
                    if (T0 != -1 && T1 != -1 && Ct != -1) pressure -= Ct * (T1 - T0);
                    if (B0 != -1 && B1 != -1) pressure -= (B1 - B0);
                } else {
                    pressure = 0;
                }

                // Level is the ground elevation, less the vertical depth of the filter, plus the
                // pressure head. Example: ground 100, filter depth 10, dip 90, pressure 73.545
                // gives 100 − 10 + 7.5 = 97.500.
                double levelCalc = Info.currentPage.boring.groundElevation - filterDepth * Math.sin(Info.currentPage.boring.dip * Math.PI / 180) + pressure / 9.806;

                String level = Util.formatNumber(mFormat, levelCalc);
                String press = Util.formatNumber(mFormat, pressure);

                // Electric rows have T1 and B1 before pressure, so the result columns sit two
                // places further right than for the other types.
                if (type == TVB_TYPE_ELEC) {
                    table.fields[7].update(row, press);
                    table.fields[8].update(row, level);
                } else {
                    table.fields[5].update(row, press);
                    table.fields[6].update(row, level);
                }
            }

            // Depth and length values were already stored in converted form above; if they match
            // the old value per Units.areEqual, nothing is marked dirty. Every other field stores
            // its raw text here.
            if (fld.name.contains(Sql.DEPTH) || fld.name.contains(Sql.LENGTH)) {
                if (Units.areEqual(fld.values.get(row), valOld)) return;
            } else {
                fld.update(row, val);
            }
            // Shows the save and cancel state for the edited table, then redisplays so derived
            // columns such as C, pressure and level appear.
            Form.setSaveCancel(table);
            showData();
        }
    };

    // Text types: 1 label, 2 field, 3 drop-down list, 5 expand button, 6 check box, 7 radio button, 8 text view button
    private void setTexts () {
        texts = new Text[] {
                new Text(tNameP, cNamesP[3], 8, TVB_TYPE_OPEN, 10, -1, 9, -1, 20, 25, 0, 0),
                new Text(tNameP, cNamesP[3], 8, TVB_TYPE_PNEU, 4, TVB_TYPE_OPEN, 1, TVB_TYPE_OPEN, 20, 0, 0, 0),
                new Text(tNameP, cNamesP[3], 8, TVB_TYPE_ELEC, 4, TVB_TYPE_OPEN, 1, TVB_TYPE_PNEU, 20, 0, 0, 0),
                new Text(tNameP, cNamesP[19], 7, RB_LIN, 10, -1, 1, TVB_TYPE_ELEC, 20, 15, 0, 0),
                new Text(tNameP, cNamesP[19], 7, RB_POL, 3, RB_LIN, 5, RB_LIN, 0, 0, 0, 0),
                new Text(tNameP, cNamesP[2], 1, LBL_NO_PIEZO, 3, TVB_TYPE_OPEN, 9, -1, 20, 25, 0, 0),
                new Text(tNameP, cNamesP[2], 2, FLD_NO_PIEZO, 4, LBL_NO_PIEZO, 1, LBL_NO_PIEZO, 20, 0, 0, 0, 10),
                new Text(tNameP, cNamesP[4], 1, LBL_DATE_INSTALL, 3, LBL_NO_PIEZO, 9, -1, 20, 25, 0, 0),
                new Text(tNameP, cNamesP[4], 3, FLD_DATE_INSTALL, 4, LBL_DATE_INSTALL, 1, LBL_DATE_INSTALL, 20, 0, 0, 0, 8),
                new Text(tNameP, cNamesP[5], 1, LBL_FILTER_DESCR, 3, LBL_DATE_INSTALL, 9, -1, 20, 25, 0, 0),
                new Text(tNameP, cNamesP[5], 1, LBL_FILTER_DEPTH, 3, LBL_FILTER_DESCR, 9, -1, 20, 25, 0, 0),
                new Text(tNameP, cNamesP[5], 2, FLD_FILTER_DEPTH, 4, LBL_FILTER_DEPTH, 1, LBL_FILTER_DEPTH, 0, 0, 0, 0, 4),
                new Text(tNameP, cNamesP[6], 1, LBL_FILTER_LENGTH, 4, LBL_FILTER_DEPTH, 1, FLD_FILTER_DEPTH, 40, 0, 0, 0),
                new Text(tNameP, cNamesP[6], 2, FLD_FILTER_LENGTH, 4, LBL_FILTER_DEPTH, 1, LBL_FILTER_LENGTH, 0, 0, 0, 0, 3),
                new Text(tNameP, cNamesP[7], 1, LBL_FILTER_DIAM, 4, LBL_FILTER_DEPTH, 1, FLD_FILTER_LENGTH, 40, 0, 0, 0),
                new Text(tNameP, cNamesP[7], 2, FLD_FILTER_DIAM, 4, LBL_FILTER_DEPTH, 1, LBL_FILTER_DIAM, 0, 0, 0, 0, 3),
                new Text(tNameP, cNamesP[9], 1, LBL_TUBE_TOP, 3, LBL_FILTER_DEPTH, 9, -1, 20, 25, 0, 0),
                new Text(tNameP, cNamesP[9], 2, FLD_TUBE_TOP, 4, LBL_TUBE_TOP, 1, LBL_TUBE_TOP, 0, 0, 0, 0, 4),
                new Text(tNameP, cNamesP[10], 1, LBL_TUBE_DIAM, 4, LBL_TUBE_TOP, 1, FLD_TUBE_TOP, 40, 0, 0, 0),
                new Text(tNameP, cNamesP[10], 2, FLD_TUBE_DIAM, 4, LBL_TUBE_TOP, 1, LBL_TUBE_DIAM, 0, 0, 0, 0, 4),
                new Text(tNameP, cNamesP[11], 1, LBL_CORRECTION, 3, LBL_FILTER_DEPTH, 9, -1, 20, 25, 0, 0),
                new Text(tNameP, cNamesP[11], 2, FLD_CORRECTION, 4, LBL_CORRECTION, 1, LBL_CORRECTION, 20, 0, 0, 0, 4),
                new Text(tNameP, cNamesP[12], 1, LBL_R0, 3, LBL_FILTER_DEPTH, 9, -1, 20, 25, 0, 0),
                new Text(tNameP, cNamesP[12], 2, FLD_R0, 4, LBL_R0, 1, LBL_R0, 0, 0, 0, 0, 4),
                new Text(tNameP, cNamesP[13], 1, LBL_T0, 4, LBL_R0, 1, FLD_R0, 20, 0, 0, 0),
                new Text(tNameP, cNamesP[13], 2, FLD_T0, 4, LBL_R0, 1, LBL_T0, 0, 0, 0, 0, 3),
                new Text(tNameP, cNamesP[14], 1, LBL_B0, 4, LBL_R0, 1, FLD_T0, 30, 0, 0, 0),
                new Text(tNameP, cNamesP[14], 2, FLD_B0, 4, LBL_R0, 1, LBL_B0, 0, 0, 0, 0, 4),
                new Text(tNameP, cNamesP[15], 1, LBL_CT, 4, LBL_R0, 1, FLD_B0, 55, 0, 0, 0),
                new Text(tNameP, cNamesP[15], 2, FLD_CT, 4, LBL_R0, 1, LBL_CT, 0, 0, 0, 0, 5),
                new Text(tNameP, cNamesP[16], 1, LBL_CF, 3, LBL_R0, 9, -1, 20, 25, 0, 0),
                new Text(tNameP, cNamesP[16], 2, FLD_CF, 4, LBL_CF, 1, LBL_CF, 20, 0, 0, 0, 5),
                new Text(tNameP, cNamesP[17], 1, LBL_A, 3, LBL_R0, 9, -1, 20, 25, 0, 0),
                new Text(tNameP, cNamesP[17], 2, FLD_A, 4, LBL_A, 1, LBL_A, 0, 0, 0, 0, 6),
                new Text(tNameP, cNamesP[18], 1, LBL_B, 4, LBL_A, 1, FLD_A, 20, 0, 0, 0),
                new Text(tNameP, cNamesP[18], 2, FLD_B, 4, LBL_A, 1, LBL_B, 0, 0, 0, 0, 5),
                new Text(tNameP, cNamesP[19], 1, LBL_C, 4, LBL_A, 1, FLD_B, 20, 0, 0, 0),
                new Text(tNameP, cNamesP[19], 2, FLD_C, 4, LBL_A, 1, LBL_C, 0, 0, 0, 0, 5),
                new Text(tNameP, cNamesP[8], 1, LBL_REMARK, 3, LBL_A, 9, -1, 20, 25, 0, 0),
                new Text(tNameP, cNamesP[8], 3, FLD_REMARK, 4, LBL_REMARK, 1, LBL_REMARK, 20, 0, 40, 0, -80),
                new Text(tNameP, "", 1, LBL_FIRST, 3, LBL_REMARK, 5, LBL_REMARK, 0, 0, 0, 0),
                new Text(tNameP, "", 2, FLD_FIRST, 4, LBL_FIRST, 5, LBL_REMARK, 0, 0, 0, 0),
                new Text("", "", 8, TVB_SEALS, 3, LBL_REMARK, 9, -1, 20, 25, 0, 5),
                new Text("", "", 8, TVB_LEVELS, 4, TVB_SEALS, 1, TVB_SEALS, 20, 0, 0, 5),
                // levels of an electric piezometer
                new Text("", "", 1, LBL_NOTHING, 3, LBL_REMARK, 5, -1, 0, 25, 0, 0),
                new Text("", "", 6, BTN_COL_DEL, 10, -1, 9, -1, 10, 75, 0, 0),
                new Text(tNameS, cNamesS[3], 3, FLD_COL_DATE, 8, BTN_COL_DEL, 1, BTN_COL_DEL, 0, 0, 0, 0, 8),
                new Text(tNameS, cNamesS[4], 2, FLD_COL_R1, 8, BTN_COL_DEL, 1, FLD_COL_DATE, 20, 0, 0, 0, 4),
                new Text(tNameS, cNamesS[5], 2, FLD_COL_T1, 8, BTN_COL_DEL, 1, FLD_COL_R1, 10, 0, 0, 0, 3),
                new Text(tNameS, cNamesS[6], 2, FLD_COL_B1, 8, BTN_COL_DEL, 1, FLD_COL_T1, 10, 0, 0, 0, 4),
                new Text(tNameS, cNamesS[7], 2, FLD_COL_PRESSURE, 8, BTN_COL_DEL, 1, FLD_COL_B1, 10, 0, 0, 0, 4),
                new Text(tNameS, cNamesS[8], 2, FLD_COL_LEVEL, 8, BTN_COL_DEL, 1, FLD_COL_PRESSURE, 10, 0, 0, 0, 4),
                new Text(tNameS, cNamesS[9], 3, FLD_COL_REM1, 8, BTN_COL_DEL, 1, FLD_COL_LEVEL, 10, 0, 60, 0, -40),
                new Text("", "+", 1, BTN_COL_NEW, 8, BTN_COL_DEL, 1, FLD_COL_REM1, 20, 0, 0, 0),
                new Text(tNameS, cNamesS[3], 1, LBL_COL_DATE, 2, FLD_COL_DATE, 5, FLD_COL_DATE, 0, 0, 0, 0),
                new Text(tNameS, cNamesS[4], 1, LBL_COL_R1, 2, FLD_COL_R1, 7, FLD_COL_R1, 0, 0, 0, 0),
                new Text(tNameS, cNamesS[5], 1, LBL_COL_T1, 2, FLD_COL_T1, 7, FLD_COL_T1, 0, 0, 0, 0),
                new Text(tNameS, cNamesS[6], 1, LBL_COL_B1, 2, FLD_COL_B1, 7, FLD_COL_B1, 0, 0, 0, 0),
                new Text(tNameS, cNamesS[7], 1, LBL_COL_PRESSURE, 2, FLD_COL_PRESSURE, 7, FLD_COL_PRESSURE, 0, 0, 0, 0),
                new Text(tNameS, cNamesS[8], 1, LBL_COL_LEVEL, 2, FLD_COL_LEVEL, 7, FLD_COL_LEVEL, 0, 0, 0, 0),
                new Text(tNameS, cNamesS[9], 1, LBL_COL_REM1, 2, FLD_COL_REM1, 5, FLD_COL_REM1, 0, 0, 0, 0),
                // levels of an open or pneumatic piezometer
                new Text("", "", 1, LBL_NOTHING1, 3, LBL_REMARK, 5, -1, 0, 25, 0, 0),
                new Text("", "", 6, BTN_COL1_DEL, 10, -1, 9, -1, 10, 75, 0, 0),
                new Text(tNameS, cNamesS1[3], 3, FLD_COL1_DATE, 8, BTN_COL1_DEL, 1, BTN_COL1_DEL, 0, 0, 0, 0, 8),
                new Text(tNameS, cNamesS1[4], 2, FLD_COL1_R1, 8, BTN_COL1_DEL, 1, FLD_COL1_DATE, 20, 0, 0, 0, 4),
                new Text(tNameS, cNamesS1[5], 2, FLD_COL1_PRESSURE, 8, BTN_COL1_DEL, 1, FLD_COL1_R1, 10, 0, 0, 0, 4),
                new Text(tNameS, cNamesS1[6], 2, FLD_COL1_LEVEL, 8, BTN_COL1_DEL, 1, FLD_COL1_PRESSURE, 10, 0, 0, 0, 4),
                new Text(tNameS, cNamesS1[7], 3, FLD_COL1_REM1, 8, BTN_COL1_DEL, 1, FLD_COL1_LEVEL, 10, 0, 60, 0, -40),
                new Text("", "+", 1, BTN_COL1_NEW, 8, BTN_COL1_DEL, 1, FLD_COL1_REM1, 20, 0, 0, 0),
                new Text(tNameS, cNamesS1[3], 1, LBL_COL1_DATE, 2, FLD_COL1_DATE, 5, FLD_COL1_DATE, 0, 0, 0, 0),
                new Text(tNameS, cNamesS1[4], 1, LBL_COL1_R1, 2, FLD_COL1_R1, 7, FLD_COL1_R1, 0, 0, 0, 0),
                new Text(tNameS, cNamesS1[5], 1, LBL_COL1_PRESSURE, 2, FLD_COL1_PRESSURE, 7, FLD_COL1_PRESSURE, 0, 0, 0, 0),
                new Text(tNameS, cNamesS1[6], 1, LBL_COL1_LEVEL, 2, FLD_COL1_LEVEL, 7, FLD_COL1_LEVEL, 0, 0, 0, 0),
                new Text(tNameS, cNamesS1[7], 1, LBL_COL1_REM1, 2, FLD_COL1_REM1, 5, FLD_COL1_REM1, 0, 0, 0, 0),
                // seals
                new Text("", "", 1, LBL_NOTHING2, 3, LBL_REMARK, 5, -1, 0, 25, 0, 0),
                new Text("", "", 6, BTN_COL2_DEL, 10, -1, 9, -1, 10, 75, 0, 0),
                new Text(tNameS2, cNamesS2[2], 2, FLD_COL2_TOP, 8, BTN_COL2_DEL, 1, BTN_COL2_DEL, 0, 0, 0, 0, 4),
                new Text(tNameS2, cNamesS2[3], 2, FLD_COL2_BOTTOM, 8, BTN_COL2_DEL, 1, FLD_COL2_TOP, 10, 0, 0, 0, 4),
                new Text(tNameS2, cNamesS2[4], 3, FLD_COL2_CODE, 8, BTN_COL2_DEL, 1, FLD_COL2_BOTTOM, 10, 0, 0, 0, 3),
                new Text(tNameS2, cNamesS2[5], 3, FLD_COL2_MAT, 8, BTN_COL2_DEL, 1, FLD_COL2_CODE, 30, 0, 60, 0, -40),
                new Text("", "+", 1, BTN_COL2_NEW, 8, BTN_COL2_DEL, 1, FLD_COL2_MAT, 20, 0, 0, 0),
                new Text(tNameS2, cNamesS2[2], 1, LBL_COL2_TOP, 2, FLD_COL2_TOP, 7, FLD_COL2_TOP, 0, 0, 0, 0),
                new Text(tNameS2, cNamesS2[3], 1, LBL_COL2_BOTTOM, 2, FLD_COL2_BOTTOM, 7, FLD_COL2_BOTTOM, 0, 0, 0, 0),
                new Text(tNameS2, cNamesS2[4], 1, LBL_COL2_CODE, 2, FLD_COL2_CODE, 5, FLD_COL2_CODE, 0, 0, 0, 0),
                new Text(tNameS2, cNamesS2[5], 1, LBL_COL2_MAT, 2, FLD_COL2_MAT, 5, FLD_COL2_MAT, 0, 0, 0, 0),
                new Text("", "", 5, BTN_EXPAND, 10, -1, 11, -1, 0, 0, 0, 0)
        };
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the form, reads the depth and length unit preferences, wires the navigation and
        // action buttons, then builds the upper form and lower table and shows the data.
        vp = inflater.inflate(R.layout.piezom, container, false);
        Info.setContext(context = container.getContext());
        mDepthUnits = Pref.getString(context, "geotab", "PiezomDepthUnits", "m");
        mLengthUnits = Pref.getString(context, "geotab", "PiezomLengthUnits", "m");

        final ImageButton btnPrev = (ImageButton) vp.findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener (new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Steps back one record, stopping at the first.
                moveToRow(Math.max(0, tP.currentRow - 1));
            }
        });
        btnPrev.setOnLongClickListener (new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // A long press jumps to the first record.
                return moveToRow(0);
            }
        });
        final ImageButton btnNext = (ImageButton) vp.findViewById(R.id.btnNext);
        btnNext.setOnClickListener (new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Steps forward one record, clamped to the last row.
                moveToRow(Math.min(tP.nbrRows() - 1, tP.currentRow + 1));
            }
        });
        btnNext.setOnLongClickListener (new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // A long press jumps to the last record.
                return moveToRow(tP.nbrRows() - 1);
            }
        });
        final ImageButton btnSave = (ImageButton) vp.findViewById(R.id.btnSave);
        btnSave.setOnClickListener (new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Saves whatever is pending, then refreshes so formatted values and icons reflect
                // the saved state.
                Form.saveData(vp);
                showData();
            }
        });
        final ImageButton btnAdd = (ImageButton) vp.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener (new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A failed save cancels the add so pending edits are not lost.
                if (!Form.saveData(vp))
                    return;
                // The new record goes right after the current one, clamped to the row count.
                // Example: 3 rows with current row 2 gives row 3, an append.
                tP.currentRow = Math.min(tP.nbrRows(), tP.currentRow + 1);
                addNewRecord(tP, tP.currentRow);
                // Cleared so that getSealsLevels reads the new row's number back from tP and loads
                // a fresh lower table for it.
                Info.currentPiezo = "";
                getSealsLevels(true);

                showData();
            }
        });
        final ImageButton btnPhoto = (ImageButton) vp.findViewById(R.id.btnCamera);
        btnPhoto.setOnClickListener (new View.OnClickListener() {
            @Override public void onClick(View v) {
                Form.takePhoto(context);
            }
        });
        final ImageButton btnDraw = (ImageButton) vp.findViewById(R.id.btnDraw);
        btnDraw.setOnClickListener (new View.OnClickListener() {
            @Override public void onClick(View v) {
                Form.createDrawing(context);
            }
        });

        Form.setHeaderTitle(vp, getResources().getString(R.string.PIEZOM_Form));

        // Language-specific names are refreshed before setTexts because the layout entries copy
        // them.
        cNamesP = Info.frenchDatabase ? cFrNamesP : cEnNamesP;
        tNameP = Info.frenchDatabase ? tFrNameP : tEnNameP;
        cNamesS = Info.frenchDatabase ? cFrNamesS : cEnNamesS;
        cNamesS1 = Info.frenchDatabase ? cFrNamesS1 : cEnNamesS1;
        tNameS = Info.frenchDatabase ? tFrNameS : tEnNameS;
        cNamesS2 = Info.frenchDatabase ? cFrNamesS2 : cEnNamesS2;
        tNameS2 = Info.frenchDatabase ? tFrNameS2 : tEnNameS2;

        setTexts();

        // Read before getSealsLevels, which uses it to choose between level readings and seals.
        displayLevels = Pref.getBoolean(Info.getContext(), "geotab", "DisplayLevels", false);
        getPiezos();
        // The lists are static, so they are emptied before adding this view's buttons; the buttons
        // exist only after getPiezos has created them.
        tvbTypeArray.clear();
        tvbTypeArray.add((TextView) vp.findViewById(TVB_TYPE_OPEN));
        tvbTypeArray.add((TextView) vp.findViewById(TVB_TYPE_PNEU));
        tvbTypeArray.add((TextView) vp.findViewById(TVB_TYPE_ELEC));
        tvbSealArray.clear();
        tvbSealArray.add((TextView) vp.findViewById(TVB_SEALS));
        tvbSealArray.add((TextView) vp.findViewById(TVB_LEVELS));
        btnsPoly[0] = (RadioButton) vp.findViewById(RB_LIN);
        btnsPoly[1] = (RadioButton) vp.findViewById(RB_POL);

        // Without forcing, the existing tS is reused unless newTable was set.
        getSealsLevels(false);

        setHasOptionsMenu(true);
        showData();

        // switch to the horizontal scroll view when the last column overlaps its drop-down button
        vp.post (new Runnable() {
            @Override
            public void run() {
                if (getType() == TVB_TYPE_ELEC && displayLevels) {
                    int[] BTN_COL = new int[2];
                    int[] FLD_COL = new int[2];
                    EditText FLD = (EditText) vp.findViewById(FLD_COL_REM1);
                    ImageButton BTN = (ImageButton) vp.findViewById(Text.DDL_ID + FLD_COL_REM1);
                    FLD.getLocationOnScreen(FLD_COL);
                    BTN.getLocationOnScreen(BTN_COL);
                    if (FLD_COL[0] + 100 > BTN_COL[0]) {
                        mHSV = !mHSV;
                        HorizontalScrollView HSV = (HorizontalScrollView) vp.findViewById(R.id.HSV);
                        RelativeLayout Seals = (RelativeLayout) vp.findViewById(R.id.Seals);
                        Seals.setVisibility(mHSV ? View.GONE : View.VISIBLE);
                        HSV.setVisibility(mHSV ? View.VISIBLE : View.GONE);
                        getSealsLevels(false);
                        showData();
                    }
                }
            }
        });

        return vp;
    }

    @Override
    public void onStart () {
        super.onStart();
        if (getType() == TVB_TYPE_ELEC && displayLevels) {
            int[] BTN_COL = new int[2];
            int[] FLD_COL = new int[2];
            EditText FLD = (EditText) vp.findViewById(FLD_COL_REM1);
            ImageButton BTN = (ImageButton) vp.findViewById(Text.DDL_ID + FLD_COL_REM1);
            FLD.getLocationOnScreen(FLD_COL);
            BTN.getLocationOnScreen(BTN_COL);
            if (FLD_COL[0] > BTN_COL[0]) {
                FLD_COL[0]++;
            }
        }
    }

    /**
     * Maps the button index 0, 1, 2 to the type codes "T", "P", "E", stores it in the current
     * record and remembers it as the default that addNewRecord uses. Any other index stores "",
     * which getType reads as open. The lower table is rebuilt because its columns depend on the
     * type.
     */
    private void setType(final int type) {
        if (tP == null)
            return;
        String btnType = "";
        if (type == 0) btnType = "T";
        if (type == 1) btnType = "P";
        if (type == 2) btnType = "E";
        tP.fields[3].update(tP.currentRow, btnType);
        Pref.setString(Info.getContext(), "geotab", "PiezoType", btnType);
        Form.setSaveCancel(tP);

        getSealsLevels(true);
        showData();
    }

    /**
     * Classifies the stored type code: "P" is tested first, so a code with both P and E counts as
     * pneumatic; E or V is electric; anything else, empty included, is open. With no table it
     * returns 0, which matches no type button.
     */
    private int getType() {
        if (tP == null)
            return 0;
        String val = tP.fields[3].values.get(tP.currentRow).toUpperCase();
        if (val.contains("P")) return TVB_TYPE_PNEU;
        else if (val.contains("E") || val.contains("V")) return TVB_TYPE_ELEC;
        else return TVB_TYPE_OPEN;
    }

    /**
     * Index 0 from the seals/levels buttons shows seals, 1 shows levels; the choice is saved as a
     * preference and the lower table is reloaded for it.
     */
    private void setLevels(final int value) {
        displayLevels = value > 0;
        Pref.setBoolean(Info.getContext(), "geotab", "DisplayLevels", displayLevels);

        getSealsLevels(true);
        showData();
    }

    private int getLevels() {
        return displayLevels ? 1 : 0;
    }

    /**
     * Stores "1" or "0" in POLYNOMIAL and redisplays, which swaps the visible CF field for A, B
     * and C.
     */
    private void setPolynomial(final int value) {
        if (tP == null)
            return;
        usePolynomial = value > 0;
        tP.fields[20].update(tP.currentRow, usePolynomial ? "1" : "0");
        Form.setSaveCancel(tP);

        showData();
    }

    private int getPolynomial() {
        if (tP == null)
            return 0;
        // Invalid or negative values clamp to 0, which means linear.
        int pol = Math.max(0, Util.toInteger(tP.fields[20].values.get(tP.currentRow)));
        usePolynomial = pol > 0;
        return pol;
    }

    /**
     * Builds the piezometer query, loads or reuses tP, selects the current row, then lays out
     * every upper-form entry of texts with its labels and listeners. Always returns true.
     */
    private boolean getPiezos() {
        rlP = (RelativeLayout) vp.findViewById(R.id.Piezom);
        rlP.removeAllViewsInLayout();

        cNamesP = Info.frenchDatabase ? cFrNamesP : cEnNamesP;
        tNameP = Info.frenchDatabase ? tFrNameP : tEnNameP;

        boolean frFilter = Info.frenchDatabase;
        int i = 0;
        // COEFF_C is never read from its column: index length − 2 is replaced by an expression
        // that computes it from A, B and R0 (L0 in French). The English query is "Select SITE_NO,
        // …, COEFF_B, -(COEFF_A * R0 * R0 + COEFF_B * R0) as COEFF_C, POLYNOMIAL, …".
        for (String fName : cNamesP) {
            if (i == 0) sql = "Select " + fName;
            else if (i == cNamesP.length - 2) {
                // COEFF_C is computed from the other coefficients
                if (Info.frenchDatabase) {
                    sql += ", -(COEFF_A * L0 * L0 + COEFF_B * L0) as COEFF_C";
                } else {
                    sql += ", -(COEFF_A * R0 * R0 + COEFF_B * R0) as COEFF_C";
                }
            } else sql += ", " + fName;
            i++;
        }
        // Dynamic columns go after the fixed ones so the fixed positions stay valid.
        dynamicFields = SelectFields.getList(Sql.PIEZOMETER, cNamesP);
        for (String fName : dynamicFields)
            sql += ", " + fName;

        sql += Sql.from(tNameP);
        sql += Sql.where();
        sql += " order by 1, 2, 3";

        // tP is reloaded only when newTable is set; otherwise the static table from an earlier
        // view is reused.
        if (newTable) {
            frmOrientation = Info.getOrientation(context);
            tP = new Table(tNameP, cNamesP, sql);
        }

        // A table with fewer fields than expected is dropped; later code checks for a null tP.
        if (tP == null|| tP.nbrFields() < cNamesP.length)
            tP = null;

        Form.setViewTag(vp, mFormName, tP, tS);

        if (tP != null && tP.fields != null) {
            for (Field fld : tP.fields) {
                if (fld.isAlias())
                    fld.setAlias(7.5F);
            }
        }

        // An empty result gets one new record, so the form always has a current row.
        if (tP != null && tP.nbrRows() == 0)
            addNewRecord(tP);

        // Selects the row whose number matches Info.currentPiezo, or the first row when none is
        // set; with no match, currentRow stays as it was.
        if (tP != null) {
            for (int i2 = 0; i2 < tP.nbrRows(); i2++) {
                if (Info.currentPiezo.isEmpty() || tP.getField(Sql.PIEZO_NO).values.get(i2).equals(Info.currentPiezo)) {
                    tP.currentRow = i2;
                    break;
                }
            }
        }

        // Set by addSelectedFields to the last dynamic view so the seals/levels buttons can sit
        // below the dynamic fields.
        int verAlignId = 0;
        for (Text txt : texts) {
            // Lower-table templates (ids above 899) are laid out per row by addDataRow.
            if (txt.id > LBL_COL_DEL)
                continue;

            if (txt.type == Text.TVB) {
                if (txt.id >= TVB_TYPE_OPEN && txt.id <= TVB_TYPE_ELEC) {
                    tvb = txt.addTextViewButton(context);
                    if (txt.id == TVB_TYPE_OPEN)
                        tvb.setText(getResources().getString(R.string.PIEZOM_OPEN).toUpperCase());
                    else if (txt.id == TVB_TYPE_PNEU)
                        tvb.setText(getResources().getString(R.string.PIEZOM_PNEUMATIC).toUpperCase());
                    else if (txt.id == TVB_TYPE_ELEC)
                        tvb.setText(getResources().getString(R.string.PIEZOM_ELECTRIC).toUpperCase());
                    tvb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView tvFormTitle = (TextView) vp.findViewById(R.id.tvFormTitle);
                            // Taking focus away from the field being edited makes AutoCalcData
                            // commit it before the type changes.
                            tvFormTitle.requestFocus();
                            setType(Text.listenTextViewButton(tvbTypeArray, v.getId()));
                        }
                    });
                }
                else if (txt.id == TVB_SEALS || txt.id == TVB_LEVELS) {
                    // With dynamic fields present, the seals button is placed below them instead
                    // of at its default position.
                    if (txt.id == TVB_SEALS && verAlignId > 0) {
                        txt.verAlignId = verAlignId;
                        txt.verAlignType = Text.BLW;
                    }
                    tvb = txt.addTextViewButton(context);
                    if (txt.id == TVB_SEALS)
                        tvb.setText(getResources().getString(R.string.PIEZOM_SEALS).toUpperCase());
                    else if (txt.id == TVB_LEVELS)
                        tvb.setText(getResources().getString(R.string.PIEZOM_LEVELS).toUpperCase());
                    tvb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView tvFormTitle = (TextView) vp.findViewById(R.id.tvFormTitle);
                            tvFormTitle.requestFocus();
                            setLevels(Text.listenTextViewButton(tvbSealArray, v.getId()));
                        }
                    });
                }
                rlP.addView(tvb, txt.setParams(context));
            }
            else if (txt.type == 7) {
                rb = txt.addRadioButton(context);
                if (txt.id == RB_LIN || txt.id == RB_POL) {
                    if (txt.id == RB_LIN) {
                        rb.setText(getResources().getString(R.string.PIEZOM_LINEAR));
                    } else if (txt.id == RB_POL) {
                        rb.setText(getResources().getString(R.string.PIEZOM_POLYNOMIAL));
                    }
                    rb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView tvFormTitle = (TextView) vp.findViewById(R.id.tvFormTitle);
                            tvFormTitle.requestFocus();
                            setPolynomial(Text.listenRadioButton((RadioButton) v, btnsPoly));
                        }
                    });
                }
                rlP.addView(rb, txt.setParams(context));
            }
            else if (txt.type == Text.TV) {
                if (txt.id == LBL_NO_PIEZO) {
                    txt.label = getResources().getString(R.string.PIEZOM_NUMBER);
                } else if (txt.id == LBL_DATE_INSTALL) {
                    txt.label = getResources().getString(R.string.PIEZOM_DATE);
                } else if (txt.id == LBL_FILTER_DESCR) {
                    txt.label = getResources().getString(R.string.PIEZOM_FILTER_DESCR);
                } else if (txt.id == LBL_FILTER_DEPTH) {
                    txt.label = getResources().getString(R.string.DEPTH);
                } else if (txt.id == LBL_FILTER_LENGTH) {
                    txt.label = getResources().getString(R.string.LENGTH);
                } else if (txt.id == LBL_FILTER_DIAM) {
                    txt.label = getResources().getString(R.string.PIEZOM_FILTER_DIAM);
                }
                else if (txt.id == LBL_REMARK) {
                    txt.label = getResources().getString(R.string.REMARK);
                }
                else if (txt.id == LBL_TUBE_DIAM) {
                    txt.label = getResources().getString(R.string.PIEZOM_TUBE_DIAM);
                } else if (txt.id == LBL_TUBE_TOP) {
                    txt.label = getResources().getString(R.string.PIEZOM_TUBE_TOP);
                }
                else if (txt.id == LBL_CORRECTION) {
                    txt.label = getResources().getString(R.string.PIEZOM_INERTIA);
                }
                else if (txt.id == LBL_R0) {
                    txt.label = getResources().getString(R.string.PIEZOM_R0);
                } else if (txt.id == LBL_T0) {
                    txt.label = "T0";
                } else if (txt.id == LBL_B0) {
                    txt.label = "B0";
                } else if (txt.id == LBL_CT) {
                    txt.label = getResources().getString(R.string.PIEZOM_TC);
                } else if (txt.id == LBL_CF) {
                    txt.label = getResources().getString(R.string.PIEZOM_CF);
                }
                else if (txt.id == LBL_A) {
                    txt.label = "A";
                } else if (txt.id == LBL_B) {
                    txt.label = "B";
                } else if (txt.id == LBL_C) {
                    txt.label = "C";
                }
                // Without dynamic fields the remark label is the last upper row, so it gets a
                // bottom margin of 20.
                if (txt.id == LBL_REMARK && dynamicFields.length == 0) txt.bottom = 20;
                // The LBL_FIRST placeholder is expanded into one label and field per dynamic
                // column.
                if (txt.id == LBL_FIRST) {
                    verAlignId = Text.addSelectedFields(context, rlP, vp, tP, dynamicFields, texts, LBL_FIRST, FLD_FIRST);
                } else {
                    tv = txt.addTextView(context, tP);
                    rlP.addView(tv, txt.setParams(context));
                }
            }
            else if (txt.type == Text.ET || txt.type == Text.EB) {
                // Dynamic fields were already created by addSelectedFields.
                if (txt.id == FLD_FIRST) continue;
                et = txt.addEditText(context, tP, 3);
                // The piezometer number cannot be typed in place; a tap opens askForKey, which
                // checks for duplicates. A row whose flag lacks bit 2 is treated as a new record.
                if (txt.id == FLD_NO_PIEZO) {
                    et.setFocusable(false);
                    et.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int row = tP.currentRow;
                            final int flag = tP.flags.get(row);
                            final boolean newRecord = (flag & 2) == 0;
                            askForKey(newRecord, null);
                        }
                    });
                }
                // Only these upper fields get AutoCalcData: the number, the inputs of C, the tube
                // top and any depth or length column.
                if (txt.id == FLD_NO_PIEZO || txt.id == FLD_R0 || txt.id == FLD_A || txt.id == FLD_B || txt.id == FLD_TUBE_TOP
                        || txt.fName.contains(Sql.DEPTH) || txt.fName.contains(Sql.LENGTH)) {
                    et.setOnFocusChangeListener(AutoCalcData);
                }
                // Depth and length fields get an input filter for the chosen units.
                if (txt.fName.contains(Sql.DEPTH) || txt.fName.contains(Sql.LENGTH)) {
                    FieldFilter.conversionFilter(et, mDepthUnits, mLengthUnits);
                }
                if (tP != null) {
                    Field fld = tP.getField(txt.fName);
                    if (fld != null && fld.getType() == Field.DECIMAL && fld.getDecimal() > 19)
                        mKeyboardView = CustomKeyboard.create(context, vp, et);
                }
                rlP.addView(et, txt.setParams(context));
                // Plain fields get a units label on their right, while drop-down fields get a list
                // button instead.
                if (txt.type == Text.ET) {
                    txt.addUnitsRightOf(context, rlP);
                }
                else if (txt.type == Text.EB) {
                    Text ddl = txt.addDDL();
                    ImageButton btn = ddl.addImageButton(context, et);
                    rlP.addView(btn, ddl.setParams(context));
                }
            }
        }

        // Starts with focus on the piezometer number.
        et = (EditText) vp.findViewById(FLD_NO_PIEZO);
        et.requestFocus();

        return true;
    }

    /**
     * Rebuilds the lower table as level readings of the current piezometer or as the boring's
     * seals. Both containers are cleared first because an mHSV switch moves the rows. With
     * forceNew or newTable it reloads tS and appends a blank entry row. It then lays out one row
     * of views per record, or a single row when there is no table.
     */
    private boolean getSealsLevels(final boolean forceNew) {
        Form.clearLayout((RelativeLayout) vp.findViewById(R.id.Seals));
        Form.clearLayout((RelativeLayout) vp.findViewById(R.id.SealsHSV));
        rlS = (RelativeLayout) vp.findViewById(mHSV ? R.id.SealsHSV : R.id.Seals);

        // The current piezometer number comes from tP, so tP must be positioned before this runs.
        if (tP != null && tP.nbrFields() > 1 && tP.nbrRows() > tP.currentRow)
            Info.currentPiezo = tP.getField(Sql.PIEZO_NO).values.get(tP.currentRow);

        cNamesS = Info.frenchDatabase ? cFrNamesS : cEnNamesS;
        cNamesS1 = Info.frenchDatabase ? cFrNamesS1 : cEnNamesS1;
        tNameS = Info.frenchDatabase ? tFrNameS : tEnNameS;
        cNamesS2 = Info.frenchDatabase ? cFrNamesS2 : cEnNamesS2;
        tNameS2 = Info.frenchDatabase ? tFrNameS2 : tEnNameS2;

        final String[] cNames = getNameS();
        if (displayLevels) {
            sql = Sql.select(cNames);
            sql += Sql.from(tNameS);
            sql += Sql.where();
            // Levels are limited to the current piezometer, quoted with sqlEscapeString, and
            // ordered by the first four columns (site, boring, number, date).
            sql += " and " + cNames[2] + " = " + DatabaseUtils.sqlEscapeString(Info.currentPiezo) + " order by 1, 2, 3, 4";

            if (newTable || forceNew) {
                tS = new Table(tNameS, cNamesS, sql);
                // A blank record is always appended after loading, so the last row is an entry
                // row; for levels it gets the piezometer number and the current time.
                addNewRecord(tS);
                newTable = false;
            }
        }
        else {
            sql = Sql.make(tNameS2, cNamesS2);
            // Seals are ordered by top depth, deepest first, which lets addNewRecord chain each
            // new bottom to the previous top.
            sql += " order by " + Sql.SITE_NO + ", " + Sql.BORING_NO + ", " + Sql.DEPTH_TOP + " desc";

            if (newTable || forceNew) {
                tS = new Table(tNameS2, cNamesS2, sql);
                addNewRecord(tS);
                newTable = false;
            }
        }

        // Checked against the active column list, so a table missing columns is dropped and one
        // row of empty views is drawn.
        if (tS == null || tS.nbrFields() < cNames.length)
            tS = null;

        Form.setViewTag(vp, mFormName, tP, tS);

        int rows = tS == null ? 1 : tS.nbrRows();

        for (int i = 0; i < rows; i++) {
            nbrRows = addDataRow(i);
        }

        return true;
    }

    /**
     * Returns the columns of the current lower-table mode: electric levels, other levels or seals.
     * The language arrays are refreshed first.
     */
    private String[] getNameS() {
        cNamesS = Info.frenchDatabase ? cFrNamesS : cEnNamesS;
        cNamesS1 = Info.frenchDatabase ? cFrNamesS1 : cEnNamesS1;
        tNameS = Info.frenchDatabase ? tFrNameS : tEnNameS;
        cNamesS2 = Info.frenchDatabase ? cFrNamesS2 : cEnNamesS2;
        tNameS2 = Info.frenchDatabase ? tFrNameS2 : tEnNameS2;
        if (displayLevels)
            return getType() == TVB_TYPE_ELEC ? cNamesS : cNamesS1;
        return cNamesS2;
    }

    /**
     * Lays out lower row i: a delete checkbox, then one field per visible column copied from the
     * section's templates, and a "+" after the last column. The first row also adds column headers
     * and the expand button. Returns i + 1.
     */
    private int addDataRow(final int i) {
        final String[] cNames = getNameS();

        int iStart, iStop;
        // The section runs from the entry after its marker; for levels the end is the next
        // marker's index plus one, and for seals the end of the list.
        if (!displayLevels) {
            iStart = Text.getIndex(texts, LBL_NOTHING2) + 1;
            iStop = texts.length;
        } else if (getType() != TVB_TYPE_ELEC) {
            iStart = Text.getIndex(texts, LBL_NOTHING1) + 1;
            iStop = Text.getIndex(texts, LBL_NOTHING2);
            iStop++;
        } else {
            iStart = Text.getIndex(texts, LBL_NOTHING) + 1;
            iStop = Text.getIndex(texts, LBL_NOTHING1);
            iStop++;
        }
        nbrHidden = displayLevels ? 3 : 2;

        // Templates are copied because the static entries are reused by every row; each row after
        // the first aligns below the view whose id is 100 lower.
        Text txt = new Text(texts[iStart]);
        txt.id = Text.getId(i, -1);
        final int rowId = txt.id;
        if (i > 0) {
            txt.verAlignId = txt.id - 100;
            txt.verAlignType = Text.BLW;
            txt.top = 10;
        }

        if (txt.type == Text.CB) {
            cb = txt.addCheckBox(context, tS);
            rlS.addView(cb, txt.setParams(context));
        }

        // Maps column j to template iStart + 1 − nbrHidden + j. Example for electric levels
        // (nbrHidden 3): j 3 gives the date template and j 9 gives the remark at iStart + 7. For
        // seals (nbrHidden 2): j 2 gives the top depth and j 5 the material at iStart + 4.
        for (int j = nbrHidden; j < cNames.length; j++) {

            txt = new Text(texts[iStart + 1 - nbrHidden + j]);
            txt.id = Text.getId(i, j);
            // The first visible column aligns to the row's checkbox and each later column to the
            // view one id lower.
            if (j == nbrHidden) txt.verAlignId = rowId;
            else txt.verAlignId = txt.id - 1;
            if (txt.type == Text.ET || txt.type == Text.EB) {
                // The last column gets a size value of 40 inside the scroll view and −40
                // otherwise.
                if (j == cNames.length - 1) {
                    et = txt.addEditText(context, tS, mHSV ? 40 : -40);
                } else {
                    et = txt.addEditText(context, tS, 4);
                }
                // Depth, reading, T1 and B1 edits recompute through AutoCalcData; the remark also
                // matches endsWith("1"), and the listener itself excludes it from the pressure
                // calculation.
                if (txt.fName.contains(Sql.DEPTH) || txt.fName.endsWith("1") || txt.fName.contains(Sql.READING)) {
                    et.setOnFocusChangeListener(AutoCalcData);
                }
                if (txt.fName.contains(Sql.DEPTH)) {
                    FieldFilter.conversionFilter(et, mDepthUnits, "");
                }
                rlS.addView(et, txt.setParams(context));

                if (txt.type == Text.EB) {
                    Text ddl = txt.addDDL();
                    ImageButton btn = ddl.addImageButton(context, et);
                    rlS.addView(btn, ddl.setParams(context));
                }
                if (j == cNames.length - 1) {
                    Text plus = txt.addPlus();
                    tv = plus.addTextView(context);
                    tv.setTextSize(30.0F);
                    ClickArea.expandClickArea(tv, rlS);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ((et = Text.getFocusableField(v, vp)) != null)
                                et.requestFocus();
                            // Acts only when this row's flag is above 1. It saves first, then
                            // appends a record and its views, and focuses the new row's reading
                            // (column 4) for levels or its top depth (column 2) for seals.
                            if (tS != null && tS.flags.get(Text.getRow(v.getId())) > 1) {
                                if (!Form.saveData(vp))
                                    return;
                                addNewRecord(tS);
                                nbrRows = addDataRow(nbrRows);
                                showData();

                                et = (EditText) vp.findViewById(Text.getId(nbrRows - 1, displayLevels ? 4 : 2));
                                et.requestFocus();
                            }
                        }
                    });
                    rlS.addView(tv, plus.setParams(context));
                }
            }
        }

        // column headers and expand button are added with the first row only
        if (i == 0) {
            int iCurrent = -1;
            for (Text txt0 : texts) {
                iCurrent++;
                if (txt0 == null) continue;
                // Only the templates in this section are drawn, plus the shared expand button.
                if ((iCurrent < iStart || iCurrent > iStop) && txt0.id != BTN_EXPAND)
                    continue;
                // The header's alignment is pointed at a units label added above it, then restored
                // afterwards, because the static template is reused on the next rebuild.
                int idOld = txt0.verAlignId;
                if (txt0.type == Text.TV && txt0.id > LBL_COL_DEL && txt0.id < BTN_COL_DEL) {
                    txt0.verAlignId = txt0.addUnitsAbove(context, rlS, " ").id;
                    // Header text is matched by column name; the electric names cover the other
                    // level layout too, since both use the same column names.
                    if (txt0.fName.equals(cNamesS[3]))
                        txt0.label = getResources().getString(R.string.DATE);
                    else if (txt0.fName.equals(cNamesS[4]))
                        txt0.label = getResources().getString(R.string.PIEZOM_L1_ELEC);
                    else if (txt0.fName.equals(cNamesS[5]))
                        txt0.label = "T1";
                    else if (txt0.fName.equals(cNamesS[6]))
                        txt0.label = "B1";
                    else if (txt0.fName.equals(cNamesS[7]))
                        txt0.label = getResources().getString(R.string.PIEZOM_PRESSURE);
                    else if (txt0.fName.equals(cNamesS[8]))
                        txt0.label = getResources().getString(R.string.PIEZOM_LEVEL);
                    else if (txt0.fName.equals(cNamesS[9]))
                        txt0.label = getResources().getString(R.string.REMARK);
                    else if (txt0.fName.equals(cNamesS2[2]))
                        txt0.label = getResources().getString(R.string.DEPTH_TOP);
                    else if (txt0.fName.equals(cNamesS2[3]))
                        txt0.label = getResources().getString(R.string.DEPTH_BOTTOM);
                    else if (txt0.fName.equals(cNamesS2[4]))
                        txt0.label = getResources().getString(R.string.PIEZOM_CODE);
                    else if (txt0.fName.equals(cNamesS2[5]))
                        txt0.label = getResources().getString(R.string.PIEZOM_MAT);
                    tv = txt0.addTextView(context, tS);
                    rlS.addView(tv, txt0.setParams(context));
                }
                else if (txt0.id == BTN_EXPAND) {
                    // The expand button toggles between the plain and scrolling containers and
                    // rebuilds the rows inside the chosen one.
                    ImageButton btn = txt0.addExpandButton(context, rlS, mHSV);
                    btn.setOnClickListener (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mHSV = !mHSV;
                            HorizontalScrollView HSV = (HorizontalScrollView) vp.findViewById(R.id.HSV);
                            RelativeLayout Seals = (RelativeLayout) vp.findViewById(R.id.Seals);
                            Seals.setVisibility(mHSV ? View.GONE : View.VISIBLE);
                            HSV.setVisibility(mHSV ? View.VISIBLE : View.GONE);
                            getSealsLevels(false);
                            showData();
                        }
                    });
                    rlS.addView(btn, txt0.setParams(context));
                }
                txt0.verAlignId = idOld;
            }
        }
        return i + 1;
    }

    /**
     * Inserts a row at the given index and stamps it with the current site and boring. A
     * piezometer row gets number currentRow + 1 (e.g. row 2 gives "3"), the saved type default
     * "T", the current time and tube top 0. A seal row's bottom is the boring's total depth for
     * the first row (12.5 gives "12.500"), else the previous row's top. A level row gets the
     * number and the time. Always returns false.
     */
    private boolean addNewRecord (final Table t, final int row) {
        if (t == null || t.fields == null) return false;
        int currRow = t.addRow(row);
        t.fields[0].set(currRow, Info.currentSite);
        t.fields[1].set(currRow, Info.currentBoring);
        if (t == tP) {
            Info.currentPiezo = String.format("%01d", tP.currentRow + 1);
            t.fields[2].set(currRow, Info.currentPiezo);
            t.fields[3].set(currRow, Pref.getString(Info.getContext(), "geotab", "PiezoType", "T"));
            t.fields[4].set(currRow, Util.getDate("yyyy-MM-dd HH:mm"));
            t.fields[9].set(currRow, "0");
        }
        else if (t == tS) {
            if (!displayLevels) {
                if (currRow == 0) t.fields[3].set(currRow, Util.formatNumber("%.3f", Info.currentPage.boring.totalDepth));
                else t.fields[3].set(currRow, t.getField(cNamesS2[2]).values.get(currRow - 1));
            }
            else {
                t.fields[2].set(currRow, Info.currentPiezo);
                t.fields[3].set(currRow, Util.getDate("yyyy-MM-dd HH:mm"));
            }
        }

        return false;
    }

    /**
     * Appends at the end of the table.
     */
    private boolean addNewRecord (final Table t) {
        if (t == null) return false;
        return addNewRecord(t, t.nbrRows());
    }

    /**
     * Pushes the model into the views: the button states, type visibility, formatted upper values,
     * dynamic columns, lower values with unit headers, and the "+" on the last row only. It does
     * nothing until a site is selected.
     */
    private void showData() {
        if (Info.currentSite.isEmpty()) return;

        final int type = getType();
        Text.listenTextViewButton(tvbTypeArray, type);
        Text.listenTextViewButton(tvbSealArray, getLevels() + TVB_SEALS);
        Text.listenRadioButton((RadioButton) vp.findViewById(getPolynomial() + RB_LIN), btnsPoly);

        // views of each piezometer type are numbered by hundreds (labels j00, fields j50)
        for (int j = TVB_TYPE_OPEN; j < TVB_TYPE_ELEC + 1; j++) {
            for (int i = 0; i < 10; i++) {

                tv = (TextView) vp.findViewById(j * 100 + i);
                if (tv != null) tv.setVisibility(j == type ? View.VISIBLE : View.INVISIBLE);

                et = (EditText) vp.findViewById(j * 100 + 50 + i);
                if (et != null) et.setVisibility(j == type ? View.VISIBLE : View.INVISIBLE);

                ddl = (ImageButton) vp.findViewById(Text.DDL_ID + j * 100 + 50 + i);
                if (ddl != null) ddl.setVisibility(j == type ? View.VISIBLE : View.INVISIBLE);
                tv = (TextView) vp.findViewById(Text.UNIT_ID + j * 100 + 50 + i);
                if (tv != null) tv.setVisibility(j == type ? View.VISIBLE : View.INVISIBLE);
            }
        }
        // Electric linear mode shows CF; polynomial mode shows A, B and C (labels 307 to 309,
        // fields 355 to 357).
        if (type == TVB_TYPE_ELEC) {
            Text.listenRadioButton((RadioButton) vp.findViewById(getPolynomial() + RB_LIN), btnsPoly);
            tv = (TextView) vp.findViewById(LBL_CF);
            if (tv != null) tv.setVisibility(!usePolynomial ? View.VISIBLE : View.INVISIBLE);
            et = (EditText) vp.findViewById(FLD_CF);
            if (et != null) et.setVisibility(!usePolynomial ? View.VISIBLE : View.INVISIBLE);
            for (int i = 0; i < 3; i++) {
                tv = (TextView) vp.findViewById(LBL_A + i);
                if (tv != null) tv.setVisibility(usePolynomial ? View.VISIBLE : View.INVISIBLE);
                et = (EditText) vp.findViewById(FLD_A + i);
                if (et != null) et.setVisibility(usePolynomial ? View.VISIBLE : View.INVISIBLE);
            }
        }

        if (tP != null && tP.nbrRows() > 0 && tP.nbrFields() > 0) {
            for (Text txt : texts) {
                // Only editable upper fields of the piezometer table are filled here; lower fields
                // are handled below.
                if (txt == null || txt.id > BTN_COL_DEL) continue;
                if (txt.type != Text.ET && txt.type != Text.EB) continue;
                if (!txt.tName.equals(tP.name)) continue;
                if ((et = (EditText) vp.findViewById(txt.id)) == null)
                    continue;
                Field fld = tP.getField(txt.fName);
                if (fld == null) continue;
                String s = fld.values.get(tP.currentRow);
                if (fld.getType() == Field.DECIMAL && !s.isEmpty()) {
                    // Display formatting per column: the tube top is negated back and converted
                    // (stored "-0.500" shows as 0.500), depths and lengths are converted,
                    // diameters get no decimals, T0 one, inertia, R0 and B0 two, C three, TC, CF
                    // and B five, and high-precision fields use %g.
                    if (fld.name.contains(cNamesP[9])) {
                        float valOld = s.isEmpty() ? 0 : Util.toFloat(s);
                        valOld = valOld == 0 ? valOld : -valOld;
                        String value = Util.formatNumber("%.3f", valOld);
                        s = Units.convertTo(mLengthUnits, value);
                    }
                    else if (fld.name.contains(Sql.DEPTH)) {
                        s = Units.convertTo(mDepthUnits, s);
                    }
                    else if (fld.name.contains(Sql.LENGTH)) {
                        s = Units.convertTo(mLengthUnits, s);
                    }
                    else if (fld.name.contains("DIAMET")) {
                        s = Util.formatNumber("%.0f", Util.toFloat(s));
                    }
                    else if (fld.name.contains(cNamesP[13])) {
                        s = Util.formatNumber("%.1f", Util.toFloat(s));
                    }
                    else if (fld.name.contains(cNamesP[11]) || fld.name.contains(cNamesP[12]) || fld.name.contains(cNamesP[14])) {
                        s = Util.formatNumber("%.2f", Util.toFloat(s));
                    }
                    else if (fld.name.contains(cNamesP[19])) {
                        s = Util.formatNumber("%.3f", Util.toFloat(s));
                    }
                    else if (fld.name.contains(cNamesP[15]) || fld.name.contains(cNamesP[16]) || fld.name.contains(cNamesP[18])) {
                        s = Util.formatNumber("%.5f", Util.toFloat(s));
                    }
                    else if (fld.getDecimal() > 19) {
                        s = Util.formatNumber("%g", Util.toDouble(s));
                    }
                }

                et.setText(s);
                // Units labels use the field id plus Text.UNIT_ID; fields without one are skipped.
                tv = (TextView) vp.findViewById(Text.UNIT_ID + txt.id);
                if (tv == null) continue;
                if (fld != null && fld.name.contains(cNamesP[9]))
                    tv.setText(Units.display(mLengthUnits));
                else if (fld != null && (fld.name.contains(Sql.DEPTH)))
                    tv.setText(Units.display(mDepthUnits));
                else if (fld != null && (fld.name.contains(Sql.LENGTH)))
                    tv.setText(Units.display(mLengthUnits));
            }

            int i1 = 0;
            // Dynamic fields are shown unformatted in the order of dynamicFields.
            for (String fName : dynamicFields) {
                et = (EditText) vp.findViewById(i1 + FLD_FIRST);
                if (et != null && tP != null) {
                    Field fld = tP.getField(fName);
                    if (fld != null) {
                        final String s = fld.values.get(tP.currentRow);
                        et.setText(s);
                    }
                }
                i1++;
            }
        }

        if (tS != null && tS.nbrRows() > 0) {
            for (int i = 0; i < tS.nbrRows(); i++) {
                for (int j = nbrHidden; j < tS.nbrFields(); j++) {
                    // Views whose id has no match are skipped, which covers the hidden key columns
                    // and rows not yet laid out.
                    et = (EditText) vp.findViewById(Text.getId(i, j));
                    if (et == null)
                        continue;
                    Field fld = tS.fields[j];
                    if (fld == null)
                        continue;
                    String s = fld.values.get(i);
                    if (fld.getType() == Field.DECIMAL && !s.isEmpty()) {
                        if (fld.name.contains(Sql.DEPTH)) {
                            s = Units.convertTo(mDepthUnits, s);
                        }
                        else if (fld.name.contains(Sql.LENGTH)) {
                            s = Units.convertTo(mLengthUnits, s);
                        }
                        else if (fld.name.contains("LEVEL") || fld.name.contains("NIVEAU") || fld.name.contains(cNamesS[4])) {
                            s = Util.formatNumber("%.3f", Util.toFloat(s));
                        }
                        else if (fld.name.contains("PRESSURE") || fld.name.contains("MESURE") || fld.name.contains("B1")) {
                            s = Util.formatNumber("%.3f", Util.toFloat(s));
                        }
                        else if (fld.name.contains("T1")) {
                            s = Util.formatNumber("%.1f", Util.toFloat(s));
                        }
                    }
                    et.setText(s);
                    // Units go into the header row only, found at the first row's field id plus
                    // UNIT_ID minus 100.
                    if (i == 0) {
                        tv = (TextView) vp.findViewById(et.getId() + Text.UNIT_ID - 100);
                        if (tv == null) continue;
                        if (fld.name.contains(Sql.DEPTH)) {
                            tv.setText("(" + Units.display(mDepthUnits) + ")");
                        }
                        else if  (fld.name.equals(cNamesS[4])) {
                            // Reading units depend on the type: metres for open, kPa for
                            // pneumatic, none for electric.
                            if (getType() == TVB_TYPE_OPEN)
                                tv.setText("(m)");
                            if (getType() == TVB_TYPE_PNEU)
                                tv.setText("(kPa)");
                            if (getType() == TVB_TYPE_ELEC)
                                tv.setText("");
                        }
                        else if  (fld.name.equals(cNamesS[5])) {
                            tv.setText("(°)");
                        }
                        else if  (fld.name.equals(cNamesS[6]) || fld.name.equals(cNamesS[7])) {
                            tv.setText("(kPa)");
                        }
                        else if  (fld.name.contains(cNamesS[8])) {
                            tv.setText("(m)");
                        }
                    }
                }
                // the "+" button shows on the last row only
                tv = (TextView) vp.findViewById(Text.getId(i, tS.nbrFields()));
                if (tv != null) tv.setVisibility(i == tS.nbrRows() - 1 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        Form.setIcons(vp, tP, tS);

        // Only the visible page sets the activity title.
        if (getUserVisibleHint())
            getActivity().setTitle(Info.activityTitle(tP));
    }

    /**
     * Saves before moving; a failed save leaves the current row and the lower table unchanged and
     * returns false.
     */
    private boolean moveToRow (final int row) {
        if (!Form.saveData(vp))
            return false;

        tP.currentRow = row;
        getSealsLevels(true);
        showData();
        return true;
    }

    /**
     * Asks for a piezometer number, at most 20 characters, upper-cased and filtered. Empty input
     * or a number that already exists for this site and boring reopens the dialog, with the
     * duplicate message as its title. Otherwise it stores the number and copies it to unsaved
     * level rows. For an existing record it saves at once and reloads the lower table. Orientation
     * is frozen while the dialog is open and restored on each closing path.
     */
    private void askForKey (final boolean newRecord, final String hint) {
        final EditText input;
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        if (hint != null && !hint.isEmpty()) alert.setTitle(hint);
        alert.setCancelable(false);
        alert.setMessage(getResources().getString(newRecord ? R.string.PIEZOM_KEY : R.string.PIEZOM_MODIFY));

        Info.freezeOrientation(context);
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setScaleX(0.92f);
        input.setFilters(new InputFilter[]  {new InputFilter.LengthFilter(20), new FieldFilter.KeyFilter()});
        alert.setView(input);

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Info.setOrientation(context);
                dialog.dismiss();
            }
        });

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String id = input.getText().toString().toUpperCase().trim();

                // Looks for the same number under the current site and boring; every value is
                // quoted with sqlEscapeString.
                String sql = "Select " + Sql.PIEZO_NO + " from " + Sql.PIEZOMETER +
                        " where " + Sql.SITE_NO + " = " + DatabaseUtils.sqlEscapeString(Info.currentSite) +
                        " and " + Sql.BORING_NO + " = " + DatabaseUtils.sqlEscapeString(Info.currentBoring) +
                        " and " + Sql.PIEZO_NO + " = " + DatabaseUtils.sqlEscapeString(id);
                if (id.isEmpty()) {
                    askForKey(newRecord, null);
                }
                else if (Field.valueExists(sql)) {
                    String msg = getResources().getString(R.string.PIEZOM_DUPLICATE1) + id +
                            getResources().getString(R.string.PIEZOM_DUPLICATE2) + Info.currentBoring +
                            getResources().getString(R.string.DUPLICATE3);
                    askForKey(newRecord, msg);
                }
                else {
                    Info.setOrientation(context);
                    Info.currentPiezo = id;
                    tP.getField(Sql.PIEZO_NO).update(tP.currentRow, Info.currentPiezo);
                    if (displayLevels && tS != null) {
                        for (int i = 0; i < tS.nbrRows(); i++)
                            if ((tS.flags.get(i) & 2) == 0) tS.fields[2].set(i, Info.currentPiezo);
                    }

                    Form.setSaveCancel(tP);
                    // Remembered as a preference, and Info.newData is raised for the rest of the
                    // program.
                    Pref.setString(Info.getContext(), "geotab", "CurrentPiezo", Info.currentPiezo);
                    Info.newData = true;
                    // A new record is left unsaved so the user can finish it; an existing record
                    // is saved immediately because its key changed.
                    if (!newRecord) {
                        if (!Form.saveData(vp))
                            return;
                        getSealsLevels(true);
                    }
                    showData();
                }
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Info.setOrientation(context);
                dialog.dismiss();
            }
        });

        Util.builderShow(alert);
    }

    @Override
    public void onCreateOptionsMenu (final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        // Actions that open another screen save first and set a flag so onResume restarts the
        // activity. After any item, the unit preferences are read again, the conversion filters
        // are reapplied and the form is redisplayed; the method always returns false.
        switch (item.getItemId()) {
            case R.id.complete_form:
                if (Form.saveData(vp)) {
                    if (Info.formColumnar) {
                        editingTable = Form.startMoreTables(context, Sql.PIEZOMETER, "");
                    } else {
                        editingTable = Form.startTableForm(Info.getContext(),
                                Sql.PIEZOMETER, Info.currentSite, Info.currentBoring, Info.currentSample);
                    }
                }
                break;
            case R.id.edit_lists:
                editingTable = Form.startEditLists(context, getTableName(), "");
                break;
            case R.id.select_fields:
                if (Form.saveData(vp))
                    selectingFields = Form.startSelectFields(context, Sql.PIEZOMETER);
                break;
            case R.id.delete_data:
                askDeleteRecord();
                break;
            case R.id.trash:
                askTrashRecords();
                break;
        }
        mDepthUnits = Pref.getString(context, "geotab", "PiezomDepthUnits", "m");
        mLengthUnits = Pref.getString(context, "geotab", "PiezomLengthUnits", "m");

        FieldFilter.conversionFilter(vp, mDepthUnits, "");
        FieldFilter.conversionFilter(vp, "", mLengthUnits);

        showData();

        return false;
    }

    /**
     * Deletes the lower rows that are both marked (bit 16) and stored (bit 2). If any delete
     * reports fewer than one row, the menu and views are not refreshed. Answering no clears bit 16
     * from every marked row, unchecks its box and hides the trash item.
     */
    private void askTrashRecords() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(false);
        alert.setMessage(getResources().getString(R.string.DELETE_MSG2) + tS.name + " ?");
        alert.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean okToDel = true;
                for (int i = 0; i < tS.nbrRows(); i++) {
                    if (((tS.flags.get(i) & 16) != 0) && ((tS.flags.get(i) & 2) != 0) && tS.deleteRow(i) < 1) {
                        okToDel = false;
                    }
                }
                if (okToDel) {
                    Form.getMenu().findItem(R.id.trash).setVisible(false);
                    Info.newData = true;
                    getSealsLevels(true);
                    showData();
                }
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < tS.nbrRows(); i++) {
                    if ((tS.flags.get(i) & 16) != 0) {
                        // Subtracting 16 clears only that bit, since the flag is known to contain
                        // it.
                        tS.flags.set(i, tS.flags.get(i) - 16);
                        CheckBox cb = (CheckBox) vp.findViewById(Text.getId(i, -1));
                        cb.setChecked(false);
                    }
                }
                Form.getMenu().findItem(R.id.trash).setVisible(false);
            }
        });
        Util.builderShow(alert);
    }

    /**
     * Deletes the current piezometer after confirmation. In levels mode all its stored readings
     * are deleted first, and the piezometer row only if it is stored. On success tP is cleared and
     * both tables are reloaded from the database with newTable set.
     */
    private void askDeleteRecord() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setCancelable(false);
        alert.setMessage(getResources().getString(R.string.DELETE_MSG) + tP.name + " ?");
        alert.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                boolean okToDel = true;
                if (displayLevels) {
                    for (int i = 0; i < tS.nbrRows(); i++) {
                        if ((tS.flags.get(i) & 2) != 0 && tS.deleteRow(i) < 1)
                            okToDel = false;
                    }
                }
                // An unsaved record has nothing in the database, so only the in-memory reload
                // below removes it.
                if (okToDel && ((tP.flags.get(tP.currentRow) & 2) != 0)) {
                    okToDel = tP.deleteRow(tP.currentRow) >= 1;
                }
                if (okToDel) {
                    tP.clear();
                    Info.newData = true;

                    newTable = true;
                    getPiezos();
                    getSealsLevels( true);
                    showData();
                }
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });
        Util.builderShow(alert);
    }

    @Override public void onResume () {
        super.onResume();
        // Returning from the table editor or field selection restarts the activity with this
        // form's name, so the layout is rebuilt with any new columns or lists.
        if (editingTable || selectingFields) {

            Intent intent = getActivity().getIntent();
            intent.putExtra("form_name", mFormName);

            getActivity().finish();
            startActivity(intent);
        }
        selectingFields = false;
        editingTable = false;
    }

    /**
     * Makes this form the current one when shown. Once resumed, showing it updates the title, and
     * hiding it saves pending edits unless the orientation changed since the last check. Before
     * the fragment is resumed, it sets newTable so the next getPiezos reloads tP.
     */
    @Override
    public void setUserVisibleHint (boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)  {
            Form.setCurrent(mFormName);
            Form.setView(vp);
        }
        if (isResumed()) {
            if (tP == null) {
                return;
            }
            if (isVisibleToUser) {
                if (tP != null && tP.nbrRows() > 0 && tP.nbrFields() > 0) {
                    getActivity().setTitle(Info.activityTitle(tP));
                }
            } else {
                if (frmOrientation == Info.getOrientation(context)) {
                    if (!Form.saveData(vp))
                        Util.showMessage(getContext(), "", getResources().getString(R.string.SAVE_ERROR));
                }
            }
            frmOrientation = Info.getOrientation(context);
        }
        else newTable = true;
    }

    /**
     * Creates the fragment with the given text stored under "msg" in its arguments.
     */
    public static Piezom newInstance (final String text) {
        Piezom fragmentSecond = new Piezom();
        Bundle args = new Bundle();
        args.putString("msg", text);
        fragmentSecond.setArguments(args);

        return fragmentSecond;
    }

    /**
     * Returns the piezometer table name in the current database language; onOptionsItemSelected
     * passes it to the list editor.
     */
    public static String getTableName () {
        return tNameP;
    }

    /**
     * Returns the fixed piezometer columns in the current language, without the dynamic ones.
     */
    public static String[] staticFields() {
        return cNamesP;
    }

    public static String getFormName() {
        return mFormName;
    }
}

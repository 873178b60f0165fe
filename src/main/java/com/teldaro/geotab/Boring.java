/*
 * Android fragment form for one boring record, split into four tabs. The basic-data and
 * water-reading tabs edit the primary table tP, the casings tab edits a list of rows in tS, and
 * the trench tab edits tT; the boring's type decides which one of casings or trench is offered.
 * onCreateView builds the primary views from the descriptor array that setTexts fills, while
 * getCasings with addDataRow and getTrench build the secondary views only when setType switches to
 * those tabs. showData then shows the views of the current tab by id range and copies field values
 * into them, converting depths to the user's display units; edits flow back through focus
 * listeners and Form.saveData. The tables, the descriptor array and the current tab are static, so
 * they outlive the view and are shared by every instance; coordinate conversion relies on the
 * site's system and NAD read by showCurrentSystemAndZone.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Boring extends Fragment {

    /**
     * Name under which this form registers itself with Form, and which the restart intent in
     * onResume carries as "form_name" so the same form reopens.
     */
    private static final String mFormName = "Boring";

    /**
     * Names of the extra columns the user selected for the primary table (dynamicFields) and the
     * trench table (dynamicFields2); the j-th name is shown in the views with ids LBL_FIRST + j /
     * FLD_FIRST + j, or LBL_FIRST2 + j / FLD_FIRST2 + j.
     */
    private static String[] dynamicFields, dynamicFields2;

    public static String getFormName() {return mFormName;}

    /**
     * Each database language has its own table names; Info.frenchDatabase picks one set so that
     * SQL and field lookups use the names the database actually holds.
     */
    private static final String tFrNameP = "SONDAGE";
    private static final String tEnNameP = "BORING";
    private static final String tFrNameS = "TUBAGE";
    private static final String tEnNameS = "CASING";
    private static final String tFrNameT = "PUITS";
    private static final String tEnNameT = "TRENCH";

    /**
     * Static initializers read Info.frenchDatabase only once, when the class loads, so
     * onCreateView reassigns these names to follow the flag's current value.
     */
    private static String tNameP =  Info.frenchDatabase ? tFrNameP :  tEnNameP; // Primary Table Name
    private static String tNameS =  Info.frenchDatabase ? tFrNameS :  tEnNameS; // Secondary Table Name
    private static String tNameT =  Info.frenchDatabase ? tFrNameT :  tEnNameT; // Trench Table Name

    /**
     * Primary table name, which onOptionsItemSelected passes when the user opens list editing.
     */
    public static String getTableName() {return tNameP;}

    private View vp;
    private EditText editText;
    private ImageButton ddl;
    private TextView titleView, tvb;
    private RelativeLayout rlP, rlS;
    private CheckBox cb;
    private Context context;
    /**
     * Number of casing rows currently drawn; addDataRow returns the next row index, and the plus
     * button uses this value both to draw the new row and to find its field.
     */
    private int nbrRows = 0;
    /**
     * SQL text built when the casing table is reloaded.
     */
    private String sql = "";
    /**
     * Coordinate system and NAD of the current site, read by showCurrentSystemAndZone; calculate
     * shows an error and stops when either one is empty.
     */
    private String system = "";
    private String nad = "";
    /**
     * Zone used for X/Y to latitude/longitude conversion: the boring's own zone field if it is
     * filled, otherwise the site's zone.
     */
    private int zone = 0;
    /**
     * Set while the fragment is not resumed, so the next onCreateView, getCasings or getTrench
     * reloads its table from the database; each of them clears it after reloading.
     */
    private boolean newTable = false;
    /**
     * Raised when another activity is started to edit lists, select fields or complete tables;
     * onResume then restarts the activity so that changed lists and fields are reloaded.
     */
    private static boolean editingTable, selectingFields;
    /**
     * True when casing rows are drawn inside the horizontal scroll layout instead of the plain
     * casing layout; the expand button toggles it.
     */
    private boolean mHSV = false;
    private static int mExtraMargin = 60;
    private static int mTrenchMargin = 65;               // layout margins
    /**
     * Display unit for depths, read from preferences; values stored in fields are converted from
     * this unit on edit and to it on display.
     */
    private String mDepthUnits = "m";
    /**
     * Screen orientation recorded when the form was last shown; if it differs when the page is
     * hidden, setUserVisibleHint skips saving.
     */
    private static int frmOrientation;
    /**
     * Boring number captured when the page becomes visible or is resumed; the cancel menu item
     * restores Info.currentBoring to it.
     */
    private String previousBoring = "";
    private Button tb;

    private static final int nbrHidden = 2;

    /**
     * The French and English lists must stay positionally parallel, because the code reads columns
     * by index: 1 boring number, 2 type (isTrench reads fields[2]), 3 start date, 6 zone, 7 and 8
     * easting and northing, and 10 to 17 are copied into new records.
     */
    private static final String[] cFrNamesP = {
            "NO_SITE", "NO_SONDAGE", "TYPE",
            "DATE_DEBUT", "DATE_FIN", "LOCALISATION", "ZONE", "COORD_EST", "COORD_NORD", "NIVEAU_TN",
            "REFERENCE", "FOREUSE", "MARTEAU", "ENTREPRENEUR", "FOREUR", "CHARGE_PROJET",
            "EFFECTUE_PAR", "REMARQUE", "LONGITUDE", "LATITUDE",
            "DATE_NAPPE", "PROF_TUBAGE", "TEMPS_NAPPE", "PROF_NAPPE",
            "DATE_NAPPE_2", "PROF_TUBAGE_2", "TEMPS_NAPPE_2", "PROF_NAPPE_2",
            "PROF_MAX" };
    private static final String[] cEnNamesP = {
            "SITE_NO","BORING_NO","TYPE",
            "DATE_START","DATE_END","LOCATION","ZONE","EASTING","NORTHING","GROUND_ELEV",
            "REFERENCE","DRILL","HAMMER","CONTRACTOR","DRILLER","MANAGER",
            "CARRIED_OUT_BY","REMARK","LONGITUDE","LATITUDE",
            "WATER_DATE","CASING_DEPTH","WATER_DURATION","WATER_DEPTH",
            "STABLE_WATER_DATE","STABLE_CASING_DEPTH","STABLE_WATER_DURATION","STABLE_WATER_DEPTH",
            "TOTAL_DEPTH"};
    /**
     * Selects the same list as the pattern used for the table names, only written with the
     * condition reversed.
     */
    private static String[] cNamesP = !Info.frenchDatabase ? cEnNamesP :  cFrNamesP;

    /**
     * Exposes the primary column names so other classes can tell the fixed columns apart from
     * selectable ones.
     */
    public static String[] staticFields() { return cNamesP; }
    public static String[] staticFields2() { return cNamesP; } // fields names

    /**
     * Basic fields use ids 150 to 189, so showData treats them as type 1 fields.
     */
    private static final int FLD_BORING_NO = 150;
    private static final int FLD_TYPE = 151;
    private static final int FLD_DATE_START = 152;
    private static final int FLD_DATE_END = 153;
    private static final int FLD_LOCATION = 154;
    private static final int FLD_ZONE = 155;
    private static final int FLD_COORDX = 156;
    private static final int FLD_COORDY = 157;
    /**
     * The Z field uses 160, between the latitude and reference ids, so it still falls in the 150
     * to 189 range that showData treats as basic-tab fields.
     */
    private static final int FLD_COORDZ = 160;
    private static final int FLD_LONGITUDE = 158;
    private static final int FLD_LATITUDE = 159;
    private static final int FLD_REFERENCE = 161;
    private static final int FLD_EQUIPMENT = 162;
    private static final int FLD_HAMMER = 163;
    private static final int FLD_CONTRACTOR = 164;
    private static final int FLD_DRILLER = 165;
    private static final int FLD_MANAGER = 166;
    private static final int FLD_TECHNICIAN = 167;
    private static final int FLD_REMARK = 168;
    private static final int FLD_TOTAL_DEPTH = 169;
    /**
     * Water-reading fields use 250 to 257, which showData computes as 100 * TVB_WATER + 50 + i, so
     * they are shown only on the water tab.
     */
    private static final int FLD_WATER1_DATE = 250;
    private static final int FLD_WATER1_DEPTH = 251;
    private static final int FLD_WATER1_CASING = 252;
    private static final int FLD_WATER1_TIME = 253;
    private static final int FLD_WATER2_DATE = 254;
    private static final int FLD_WATER2_DEPTH = 255;
    private static final int FLD_WATER2_CASING = 256;
    private static final int FLD_WATER2_TIME = 257;

    /**
     * Casing column names; positions 2 to 8 are the editable columns drawn in each casing row,
     * while 0 and 1 hold the site and boring keys.
     */
    private static final String[] cFrNamesS = {
            "NO_SITE", "NO_SONDAGE", "PROF_HAUT", "PROF_BAS", "TYPE", "METHODE", "CALIBRE", "AVANCEMENT", "REMARQUE"};
    private static final String[] cEnNamesS = {
            "SITE_NO","BORING_NO","DEPTH_TOP","DEPTH_BOTTOM","TYPE","METHOD","CALIBER","DRIVING","REMARK"};
    private static String[] cNamesS = !Info.frenchDatabase ? cEnNamesS :  cFrNamesS;

    /**
     * Each casing column id is 1000 plus the column's index in cNamesS (DEPTH_TOP at index 2 gives
     * 1002); addDataRow gives each drawn copy an id from Text.getId(row, col).
     */
    private static final int FLD_COL_TOP = 1002;
    private static final int FLD_COL_BOTTOM = 1003;
    private static final int FLD_COL_TYPE = 1004;
    private static final int FLD_COL_METHOD = 1005;
    private static final int FLD_COL_CALIBER = 1006;
    private static final int FLD_COL_DRIVING = 1007;
    private static final int FLD_COL_REMARK = 1008;

    /**
     * Trench column names; the code reaches them by index, from 2 (length) to 13 (remark).
     */
    private static final String[] cFrNamesT = {
            "NO_SITE", "NO_SONDAGE", "LONGUEUR",
            "LARGEUR", "MODE_EXCAVATION", "EXCAVATION", "PAROIS", "REFUS",
            "PROF_VENUE", "VENUE_EAU", "PROF_HAUT_OXYDATION",
            "PROF_BAS_OXYDATION", "OXYDATION", "REMARQUE"};
    private static final String[] cEnNamesT = {
            "SITE_NO","BORING_NO","LENGTH",
            "WIDTH","EXCAVATION_METHOD","EXCAVATION","WALL","REFUSAL",
            "WATER_INFLOW_DEPTH","WATER_INFLOW_DESCR","OXIDATION_DEPTH_TOP",
            "OXIDATION_DEPTH_BOTTOM","OXIDATION_DESCR","REMARK"};
    private static String[] cNamesT = !Info.frenchDatabase ? cEnNamesT :  cFrNamesT; // Trench

    /**
     * Trench fields use 450 to 461 and their labels 401 to 412, matching the 100 * TVB_TRENCH
     * group that showData shows or hides.
     */
    private static final int FLD_LENGTH = 450;
    private static final int FLD_WIDTH = 451;
    private static final int FLD_EQUIPMENT2= 452;
    private static final int FLD_CONDITION = 453;
    private static final int FLD_STABILITY = 454;
    private static final int FLD_REFUSAL = 455;
    private static final int FLD_WATER_DEPTH = 456;
    private static final int FLD_WATER_REM = 457;
    private static final int FLD_OXY_TOP = 458;
    private static final int FLD_OXY_BOT = 459;
    private static final int FLD_OXY_REM = 460;
    private static final int FLD_REMARK2 = 461;

    /**
     * Template id of the per-row casing checkbox; AutoCalcData also uses 999 to route edits,
     * sending higher ids to the casing table and ids between 300 and 999 to the trench table.
     */
    private static final int BTN_COL_DEL = 999;

    /**
     * These ids serve both as the tab view ids and as dataType values 1 to 4; showData multiplies
     * the type by 100 to get each tab's label range (100 * type + i) and field range (100 * type +
     * 50 + i).
     */
    private static final int TVB_BASIC = 1;
    private static final int TVB_WATER = 2;
    private static final int TVB_CASING = 3;
    private static final int TVB_TRENCH = 4;
    /**
     * Ids of the two arrow buttons beside the coordinates; clicking one runs calculate, with
     * TVB_CALC_COORD converting latitude and longitude to X/Y.
     */
    private static final int TVB_CALC_COORD = 125;
    private static final int TVB_CALC_GEO = 126;

    /**
     * Basic-tab labels use 100 to 122, the label half of the range that showData shows only for
     * the basic tab.
     */
    private static final int LBL_BORING_NO = 100;
    private static final int LBL_TYPE = 101;
    private static final int LBL_DATE_START = 102;
    private static final int LBL_DATE_END = 103;
    private static final int LBL_LOCATION = 104;
    private static final int LBL_COORDINATE = 105;
    private static final int LBL_MTM_UTM = 106;
    private static final int LBL_NAD27_NAD83 = 107;
    private static final int LBL_ZONE = 108;
    private static final int LBL_COORDX = 109;
    private static final int LBL_COORDY = 110;
    private static final int LBL_LONGITUDE = 111;
    private static final int LBL_LATITUDE = 112;
    private static final int LBL_COORDZ = 113;
    private static final int LBL_REFERENCE = 114;
    private static final int LBL_EQUIPMENT = 115;
    private static final int LBL_HAMMER = 116;
    private static final int LBL_CONTRACTOR = 117;
    private static final int LBL_DRILLER = 118;
    private static final int LBL_MANAGER = 119;
    private static final int LBL_TECHNICIAN = 120;
    private static final int LBL_REMARK = 121;
    private static final int LBL_TOTAL_DEPTH = 122;
    /**
     * Water-tab labels use 200 to 209, the label half of the water group.
     */
    private static final int LBL_WATER1 = 200;
    private static final int LBL_WATER1_DATE = 202;
    private static final int LBL_WATER1_DEPTH = 203;
    private static final int LBL_WATER1_CASING = 204;
    private static final int LBL_WATER1_TIME = 205;
    private static final int LBL_WATER2 = 201;
    private static final int LBL_WATER2_DATE = 206;
    private static final int LBL_WATER2_DEPTH = 207;
    private static final int LBL_WATER2_CASING = 208;
    private static final int LBL_WATER2_TIME = 209;
    /**
     * Header of the casing group, whose id is in the 300 range.
     */
    private static final int LBL_CASINGS = 300;

    /**
     * Casing column headers are 900 plus the column index; addDataRow draws them only when it
     * builds row 0.
     */
    private static final int LBL_COL_TOP = 902;
    private static final int LBL_COL_BOTTOM = 903;
    private static final int LBL_COL_TYPE = 904;
    private static final int LBL_COL_METHOD = 905;
    private static final int LBL_COL_CALIBER = 906;
    private static final int LBL_COL_DRIVING = 907;
    private static final int LBL_COL_REMARK = 908;
    /**
     * Lower bound of the casing descriptors: onCreateView and getTrench skip every entry with an
     * id of 899 or more, leaving those entries to addDataRow.
     */
    private static final int LBL_COL_DEL = 899;
    /**
     * Button that switches the casing rows between the plain layout and the horizontal scroll
     * layout.
     */
    private static final int BTN_EXPAND = 1095;

    /**
     * Boundary of the trench group: onCreateView draws this header but skips ids 401 to 499, which
     * getTrench draws instead.
     */
    private static final int LBL_TRENCH = 400;
    private static final int LBL_LENGTH = 401;
    private static final int LBL_WIDTH = 402;
    private static final int LBL_EQUIPMENT2 = 403;
    private static final int LBL_CONDITION = 404;
    private static final int LBL_STABILITY = 405;
    private static final int LBL_REFUSAL = 406;
    private static final int LBL_WATER_DEPTH = 407;
    private static final int LBL_WATER_REM = 408;
    private static final int LBL_OXY_TOP = 409;
    private static final int LBL_OXY_BOT = 410;
    private static final int LBL_OXY_REM = 411;
    private static final int LBL_REMARK2 = 412;

    /**
     * Base ids for the selected extra fields; the j-th primary field uses LBL_FIRST + j and
     * FLD_FIRST + j, and the j-th trench field uses LBL_FIRST2 + j and FLD_FIRST2 + j.
     */
    private static final int LBL_FIRST = 500;
    private static final int FLD_FIRST = 600; // dynamic fields
    private static final int LBL_FIRST2 = 700; // dynamic fields
    private static final int FLD_FIRST2 = 800; // dynamic fields

    /**
     * Whether the current boring's type marks it as a trench (see isTrench); when true, the casing
     * tab is hidden and the trench tab is shown, and when false the reverse.
     */
    private static boolean mTrench;
    /**
     * Current tab, from 1 to 4, matching the TVB_ constants; it is static, so the chosen tab
     * survives view recreation and onResume redraws the same tab.
     */
    private static int dataType = 1;
    /**
     * Options menu saved by onCreateOptionsMenu; it is null before that call, and setGmapIcon then
     * does nothing.
     */
    private static Menu menuItem;
    /**
     * Primary, casing and trench tables; each is set to null when it has fewer fields than its
     * fixed column list, and every caller checks for null before using it.
     */
    private static Table tP, tS, tT;

    /**
     * GPS helper, created only while GPS is enabled; the gps menu item creates one if it is still
     * missing.
     */
    private Gps gps;
    private Location location;

    /**
     * The four tab views, in tab order, rebuilt by each onCreateView; showData reads indexes 2 and
     * 3 to show either the casing tab or the trench tab.
     */
    private static ArrayList<TextView> tvbDataTypeArray = new ArrayList<>();

    /**
     * Layout descriptors rebuilt by setTexts; addDataRow and getTrench change labels, padding and
     * anchors on these shared entries while drawing.
     */
    private static Text[] texts;

    // Stores the edited value into its field when the view loses focus, converting depths to the stored units
    private View.OnFocusChangeListener AutoCalcData = new View.OnFocusChangeListener() {
        // Runs only when a field loses focus, so a value is stored once the user leaves the field
        // and not after each keystroke.
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                return;
            }
            // Starts from the primary table; the id tests below may replace it with the trench or
            // casing table.
            Table table = tP;
            EditText text = (EditText) v;
            // The Field is attached to the view's tag when the view is created; a view without a
            // tag has nothing to store into.
            Field field = (Field) text.getTag();
            if (field == null) {
                return;
            }
            String value = text.getText().toString();
            int id = text.getId();
            // Routes the edit by view id, for example 251 (a water field) to tP, 456 (a trench
            // field) to tT, and ids above 999 (casing rows) to tS; an id of exactly 300 keeps the
            // default tP.
            if (id < 300) {
                table = tP;
            } else if (id > 300 && id < BTN_COL_DEL) {
                table = tT;
            } else if (id > BTN_COL_DEL) {
                table = tS;
            }
            if (table == null) {
                return;
            }
            int row;
            // A casing view encodes its row in its id, while the primary and trench forms always
            // edit their table's current row.
            if (id > BTN_COL_DEL) {
                row = Text.getRow(id);
            } else {
                row = table.currentRow;
            }
            // A row outside the table, for example from a stale view after a reload, is ignored.
            if (row >= 0 && row < table.nbrRows()) {
                // Unchanged text is skipped so the record is not marked as modified, but TYPE is
                // always processed because it decides whether the boring counts as a trench.
                if (!Text.hasChanged(text, field, row) && !field.name.equals("TYPE")) {
                    return;
                }
                // Depth text is typed in display units and converted back to stored units; if the
                // result matches the stored value, the edit stops there, so a rounding difference
                // from the unit round trip does not mark the row as changed.
                if (field.name.contains(Sql.DEPTH)) {
                    value = Units.convertFrom(mDepthUnits, value);
                    if (Units.areEqual(field.values.get(row), value)) {
                        return;
                    }
                }
                // After storing, a TYPE change recomputes mTrench, and the redraw that follows
                // swaps the visible casing or trench tab.
                field.update(row, value);
                if (field.name.equals("TYPE")) {
                    mTrench = isTrench();
                }
                // Enables the save and cancel controls for the edited table before the redraw.
                Form.setSaveCancel(table);
                showData();
            }
        }
    };

    /**
     * Fills the static descriptor array and must run after the table and column names are chosen
     * for the current language, because each entry reads tNameP, cNamesP and the other name lists
     * at the time of this call. Each entry gives a table name, a field name or fixed caption, a
     * view type code and a view id, followed by layout numbers used by setParams; several of those
     * numbers are ids of other entries used as anchors, so ids must stay unique. The seven casing
     * field entries must directly follow the BTN_COL_DEL entry, in column order, because
     * addDataRow finds them by their offset from it.
     */
    private void setTexts() {
        texts = new Text[] {
                new Text("", "", 8, TVB_BASIC, 10, -1, 9, -1, 20, 25, 0, 0),
                new Text("", "", 8, TVB_WATER, 4, TVB_BASIC, 1, TVB_BASIC, 20, 0, 0, 0),
                new Text("", "", 8, TVB_CASING, 4, TVB_BASIC, 1, TVB_WATER, 20, 0, 0, 0),
                new Text("", "", 8, TVB_TRENCH, 4, TVB_BASIC, 1, TVB_WATER, 20, 0, 0, 0),

                // PRIMARY TABLE (4 COLUMNS : 2 LABELS + 2 DATA)
                new Text(tNameP, cNamesP[1], 1, LBL_BORING_NO, 3, TVB_BASIC, 9, -1, 20, 25, 0, 0),
                new Text(tNameP, cNamesP[1], 2, FLD_BORING_NO, 4, LBL_BORING_NO, 5, LBL_BORING_NO, 100, 0, 0, 0, 10),
                new Text(tNameP, cNamesP[2], 1, LBL_TYPE, 4, LBL_BORING_NO, 1, FLD_BORING_NO, 20, 0, 0, 0),
                new Text(tNameP, cNamesP[2], 3, FLD_TYPE, 4, LBL_BORING_NO, 1, LBL_TYPE, 5, 0, 0, 0, 3),
                new Text(tNameP, cNamesP[3], 1, LBL_DATE_START, 3, LBL_BORING_NO, 5, LBL_BORING_NO, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[3], 3, FLD_DATE_START, 4, LBL_DATE_START, 5, FLD_BORING_NO, 0, 0, 0, 0, 8),
                new Text(tNameP, cNamesP[4], 1, LBL_DATE_END, 4, LBL_DATE_START, 5, LBL_TYPE, 0, 0, 0, 0),
                new Text(tNameP, cNamesP[4], 3, FLD_DATE_END, 4, LBL_DATE_START, 1, LBL_DATE_END, 5, 0, 0, 0, 8),
                new Text(tNameP, cNamesP[5], 1, LBL_LOCATION, 3, LBL_DATE_START, 5, LBL_BORING_NO, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[5], 3, FLD_LOCATION, 4, LBL_LOCATION, 5, FLD_BORING_NO, 0, 0, 40, 0, -80),
                new Text("", "", 1, LBL_COORDINATE, 3, LBL_LOCATION, 5, LBL_BORING_NO, 0, 25, 0, 0),   // Coordinates
                new Text("", "-----", 1, LBL_MTM_UTM, 4, LBL_COORDINATE, 5, FLD_BORING_NO, 5, 0, 0, 0),
                new Text("", "-----", 1, LBL_NAD27_NAD83, 4, LBL_COORDINATE, 1, LBL_MTM_UTM, 10, 0, 0, 0),
                new Text(tNameP, cNamesP[6], 1, LBL_ZONE, 4, LBL_COORDINATE, 5, LBL_COORDX, 0, 0, 0, 0),
                new Text(tNameP, cNamesP[6], 2, FLD_ZONE, 4, LBL_COORDINATE, 1, LBL_ZONE, 5, 0, 0, 0, 4),
                new Text(tNameP, cNamesP[18], 1, LBL_LONGITUDE, 3, LBL_COORDINATE, 5, LBL_BORING_NO, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[18], 2, FLD_LONGITUDE, 4, LBL_LONGITUDE, 5, FLD_BORING_NO, 0, 0, 0, 0, 7),
                new Text("", "  ➞  ", 8, TVB_CALC_GEO, 4, LBL_LONGITUDE, 1, FLD_LONGITUDE, 0, 0, 0, 0),
                new Text("", "  ➞  ", 8, TVB_CALC_COORD, 4, LBL_LONGITUDE, 1, FLD_LONGITUDE, 60, 0, 0, 0),
                new Text("", "X", 1, LBL_COORDX, 4, LBL_LONGITUDE, 1, TVB_CALC_COORD, 0, 0, 0, 0),
                new Text(tNameP, cNamesP[7], 2, FLD_COORDX, 4, LBL_LONGITUDE, 1, LBL_COORDX, 5, 0, 0, 0, 6),
                new Text(tNameP, cNamesP[19], 1, LBL_LATITUDE, 3, LBL_LONGITUDE, 5, LBL_BORING_NO, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[19], 2, FLD_LATITUDE, 4, LBL_LATITUDE, 5, FLD_BORING_NO, 0, 0, 0, 0, 7),
                new Text("", "Y", 1, LBL_COORDY, 4, LBL_LATITUDE, 5, LBL_COORDX, 0, 0, 0, 0),
                new Text(tNameP, cNamesP[8], 2, FLD_COORDY, 4, LBL_LATITUDE, 5, FLD_COORDX, 0, 0, 0, 0, 6),
                new Text(tNameP, cNamesP[10], 1, LBL_REFERENCE, 3, LBL_LATITUDE, 5, LBL_BORING_NO, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[10], 3, FLD_REFERENCE, 4, LBL_REFERENCE, 5, FLD_BORING_NO, 0, 0, 0, 0, 10),
                new Text("", "Z", 1, LBL_COORDZ, 4, LBL_REFERENCE, 7, LBL_COORDX, 0, 0, 0, 0),
                new Text(tNameP, cNamesP[9], 2, FLD_COORDZ, 4, LBL_REFERENCE, 5, FLD_COORDX, 0, 0, 0, 0, 6),
                new Text(tNameP, cNamesP[28], 1, LBL_TOTAL_DEPTH, 3, LBL_REFERENCE, 5, LBL_BORING_NO, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[28], 2, FLD_TOTAL_DEPTH, 4, LBL_TOTAL_DEPTH, 5, FLD_BORING_NO, 0, 0, 0, 0, 5),
                new Text(tNameP, cNamesP[11], 1, LBL_EQUIPMENT, 3, LBL_TOTAL_DEPTH, 5, LBL_BORING_NO, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[11], 3, FLD_EQUIPMENT, 4, LBL_EQUIPMENT, 5, FLD_BORING_NO, 0, 0, 0, 0, 20),
                new Text(tNameP, cNamesP[12], 1, LBL_HAMMER, 3, LBL_EQUIPMENT, 5, LBL_BORING_NO, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[12], 3, FLD_HAMMER, 4, LBL_HAMMER, 5, FLD_BORING_NO, 0, 0, 0, 0, 20),
                new Text(tNameP, cNamesP[13], 1, LBL_CONTRACTOR, 3, LBL_HAMMER, 5, LBL_BORING_NO, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[13], 3, FLD_CONTRACTOR, 4, LBL_CONTRACTOR, 5, FLD_BORING_NO, 0, 0, 0, 0, 20),
                new Text(tNameP, cNamesP[14], 1, LBL_DRILLER, 3, LBL_CONTRACTOR, 5, LBL_BORING_NO, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[14], 3, FLD_DRILLER, 4, LBL_DRILLER, 5, FLD_BORING_NO, 0, 0, 0, 0, 20),
                new Text(tNameP, cNamesP[15], 1, LBL_MANAGER, 3, LBL_DRILLER, 5, LBL_BORING_NO, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[15], 3, FLD_MANAGER, 4, LBL_MANAGER, 5, FLD_BORING_NO, 0, 0, 0, 0, 20),
                new Text(tNameP, cNamesP[16], 1, LBL_TECHNICIAN, 3, LBL_MANAGER, 5, LBL_BORING_NO, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[16], 3, FLD_TECHNICIAN, 4, LBL_TECHNICIAN, 5, FLD_BORING_NO, 0, 0, 0, 0, 20),
                new Text(tNameP, cNamesP[17], 1, LBL_REMARK, 3, LBL_TECHNICIAN, 5, LBL_BORING_NO, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[17], 3, FLD_REMARK, 4, LBL_REMARK, 5, FLD_BORING_NO, 0, 0, 40, 0, -80),
                new Text(tNameP, "", 1, LBL_FIRST, 3, LBL_REMARK, 5, LBL_REMARK, 0, 0, 0, 0),
                new Text(tNameP, "", 2, FLD_FIRST, 4, LBL_FIRST, 5, LBL_REMARK, 100, 0, 0, 0),

                // WATER GROUP
                new Text("", "", 1, LBL_WATER1, 3, TVB_BASIC, 5, TVB_BASIC, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[20], 1, LBL_WATER1_DATE, 3, LBL_WATER1, 5, LBL_WATER1, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[20], 3, FLD_WATER1_DATE, 4, LBL_WATER1_DATE, 5, LBL_WATER1, mExtraMargin + 100, 0, 0, 0, 8),
                new Text(tNameP, cNamesP[21], 1, LBL_WATER1_CASING, 3, LBL_WATER1_DATE, 5, LBL_WATER1, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[21], 2, FLD_WATER1_CASING, 4, LBL_WATER1_CASING, 5, FLD_WATER1_DATE, 0, 0, 0, 0, 4),
                new Text(tNameP, cNamesP[22], 1, LBL_WATER1_TIME, 3, LBL_WATER1_CASING, 5, LBL_WATER1, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[22], 2, FLD_WATER1_TIME, 4, LBL_WATER1_TIME, 5, FLD_WATER1_DATE, 0, 0, 0, 0, 4),
                new Text(tNameP, cNamesP[23], 1, LBL_WATER1_DEPTH, 3, LBL_WATER1_TIME, 5, LBL_WATER1, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[23], 2, FLD_WATER1_DEPTH, 4, LBL_WATER1_DEPTH, 5, FLD_WATER1_DATE, 0, 0, 0, 0, 4),
                new Text("", "", 1, LBL_WATER2, 3, LBL_WATER1_DEPTH, 5, LBL_WATER1, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[24], 1, LBL_WATER2_DATE, 3, LBL_WATER2, 5, LBL_WATER1, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[24], 3, FLD_WATER2_DATE, 4, LBL_WATER2_DATE, 5, FLD_WATER1_DATE, 0, 0, 0, 0, 8),
                new Text(tNameP, cNamesP[25], 1, LBL_WATER2_CASING, 3, LBL_WATER2_DATE, 5, LBL_WATER1, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[25], 2, FLD_WATER2_CASING, 4, LBL_WATER2_CASING, 5, FLD_WATER1_DATE, 0, 0, 0, 0, 4),
                new Text(tNameP, cNamesP[26], 1, LBL_WATER2_TIME, 3, LBL_WATER2_CASING, 5, LBL_WATER1, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[26], 2, FLD_WATER2_TIME, 4, LBL_WATER2_TIME, 5, FLD_WATER1_DATE, 0, 0, 0, 0, 4),
                new Text(tNameP, cNamesP[27], 1, LBL_WATER2_DEPTH, 3, LBL_WATER2_TIME, 5, LBL_WATER1, 0, 25, 0, 0),
                new Text(tNameP, cNamesP[27], 2, FLD_WATER2_DEPTH, 4, LBL_WATER2_DEPTH, 5, FLD_WATER1_DATE, 0, 0, 0, 0, 4),

                new Text("", "", 1, LBL_CASINGS, 3, TVB_BASIC, 5, TVB_BASIC, 0, 0, 0, 20),

                new Text("", "", 1, LBL_TRENCH, 3, TVB_BASIC, 5, TVB_BASIC, 0, 0, 0, 0), //==== TRENCH INFO==============================

                new Text(tNameT, cNamesT[2], 1, LBL_LENGTH, 10, -1, 9, -1, 20, 25, 0, 0),
                new Text(tNameT, cNamesT[2], 2, FLD_LENGTH, 4, LBL_LENGTH, 1, LBL_LENGTH, 5, 0, 0, 0, 4),
                new Text(tNameT, cNamesT[3], 1, LBL_WIDTH, 4, LBL_LENGTH, 1, FLD_LENGTH, 40, 0, 0, 0),
                new Text(tNameT, cNamesT[3], 2, FLD_WIDTH, 4, LBL_LENGTH, 1, LBL_WIDTH, 5, 0, 0, 0, 4),
                new Text(tNameT, cNamesT[7], 1, LBL_REFUSAL, 4, LBL_LENGTH, 1, FLD_WIDTH, 40, 0, 0, 0),
                new Text(tNameT, cNamesT[7], 3, FLD_REFUSAL, 4, LBL_LENGTH, 1, LBL_REFUSAL, 5, 0, 0, 0, 3),
                new Text(tNameT, cNamesT[4], 1, LBL_EQUIPMENT2, 3, LBL_LENGTH, 5, LBL_LENGTH, 0, 25, 0, 0),
                new Text(tNameT, cNamesT[4], 3, FLD_EQUIPMENT2, 4, LBL_EQUIPMENT2, 5, LBL_LENGTH, mTrenchMargin + 100, 0, 40, 0, -80),
                new Text(tNameT, cNamesT[5], 1, LBL_CONDITION, 3, LBL_EQUIPMENT2, 5, LBL_LENGTH, 0, 25, 0, 0),
                new Text(tNameT, cNamesT[5], 3, FLD_CONDITION, 4, LBL_CONDITION, 5, FLD_EQUIPMENT2, 0, 0, 40, 0, -80),
                new Text(tNameT, cNamesT[6], 1, LBL_STABILITY, 3, LBL_CONDITION, 5, LBL_LENGTH, 0, 25, 0, 0),
                new Text(tNameT, cNamesT[6], 3, FLD_STABILITY, 4, LBL_STABILITY, 5, FLD_EQUIPMENT2, 0, 0, 40, 0, -80),
                new Text(tNameT, cNamesT[8], 1, LBL_WATER_DEPTH, 3, LBL_STABILITY, 5, LBL_LENGTH, 0, 25, 0, 0),
                new Text(tNameT, cNamesT[8], 2, FLD_WATER_DEPTH, 4, LBL_WATER_DEPTH, 5, FLD_EQUIPMENT2, 0, 0, 0, 0, 4),
                new Text(tNameT, cNamesT[9], 1, LBL_WATER_REM, 3, LBL_WATER_DEPTH, 5, LBL_LENGTH, 0, 25, 0, 0),
                new Text(tNameT, cNamesT[9], 3, FLD_WATER_REM, 4, LBL_WATER_REM, 5, FLD_EQUIPMENT2, 0, 0, 40, 0, -80),
                new Text(tNameT, cNamesT[10], 1, LBL_OXY_TOP, 3, LBL_WATER_REM, 5, LBL_LENGTH, 0, 25, 0, 0),
                new Text(tNameT, cNamesT[10], 2, FLD_OXY_TOP, 4, LBL_OXY_TOP, 5, FLD_EQUIPMENT2, 0, 0, 0, 0, 4),
                new Text(tNameT, cNamesT[11], 1, LBL_OXY_BOT, 4, LBL_OXY_TOP, 1, FLD_OXY_TOP, 40, 0, 0, 0),
                new Text(tNameT, cNamesT[11], 2, FLD_OXY_BOT, 4, LBL_OXY_TOP, 1, LBL_OXY_BOT, 5, 0, 0, 0, 4),
                new Text(tNameT, cNamesT[12], 1, LBL_OXY_REM, 3, LBL_OXY_TOP, 5, LBL_LENGTH, 0, 25, 0, 0),
                new Text(tNameT, cNamesT[12], 3, FLD_OXY_REM, 4, LBL_OXY_REM, 5, FLD_EQUIPMENT2, 0, 0, 40, 0, -80),
                new Text(tNameT, cNamesT[13], 1, LBL_REMARK2, 3, LBL_OXY_REM, 5, LBL_LENGTH, 0, 25, 0, 0),
                new Text(tNameT, cNamesT[13], 3, FLD_REMARK2, 4, LBL_REMARK2, 5, FLD_EQUIPMENT2, 0, 0, 40, 0, -80),
                new Text(tNameP, "", 1, LBL_FIRST2, 3, LBL_REMARK2, 5, LBL_REMARK2, 0, 0, 0, 0),
                new Text(tNameP, "", 2, FLD_FIRST2, 4, LBL_FIRST2, 5, LBL_REMARK2, 0, 0, 0, 0),
                new Text("", "", 6, BTN_COL_DEL, 10, -1, 9, -1, 10, 75, 0, 0),
                new Text(tNameS, cNamesS[2], 2, FLD_COL_TOP, 8, BTN_COL_DEL, 1, BTN_COL_DEL, 0, 0, 0, 0, 4),
                new Text(tNameS, cNamesS[3], 2, FLD_COL_BOTTOM, 8, BTN_COL_DEL, 1, FLD_COL_TOP, 10, 0, 0, 0, 4),
                new Text(tNameS, cNamesS[4], 3, FLD_COL_TYPE, 8, BTN_COL_DEL, 1, FLD_COL_BOTTOM, 10, 0, 0, 0, 5),
                new Text(tNameS, cNamesS[5], 3, FLD_COL_METHOD, 8, BTN_COL_DEL, 1, FLD_COL_TYPE, 30, 0, 0, 0, 10),
                new Text(tNameS, cNamesS[6], 3, FLD_COL_CALIBER, 8, BTN_COL_DEL, 1, FLD_COL_METHOD, 30, 0, 0, 0, 2),
                new Text(tNameS, cNamesS[7], 3, FLD_COL_DRIVING, 8, BTN_COL_DEL, 1, FLD_COL_CALIBER, 30, 0, 0, 0, 2),
                new Text(tNameS, cNamesS[8], 3, FLD_COL_REMARK, 8, BTN_COL_DEL, 1, FLD_COL_DRIVING, 30, 0, 60, 0, -40),
                new Text(tNameS, cNamesS[2], 1, LBL_COL_TOP, 2, FLD_COL_TOP, 7, FLD_COL_TOP, 0, 0, 0, 0),
                new Text(tNameS, cNamesS[3], 1, LBL_COL_BOTTOM, 2, FLD_COL_BOTTOM, 7, FLD_COL_BOTTOM, 0, 0, 0, 0),
                new Text(tNameS, cNamesS[4], 1, LBL_COL_TYPE, 2, FLD_COL_TYPE, 5, FLD_COL_TYPE, 0, 0, 0, 0),
                new Text(tNameS, cNamesS[5], 1, LBL_COL_METHOD, 2, FLD_COL_METHOD, 5, FLD_COL_METHOD, 0, 0, 0, 0),
                new Text(tNameS, cNamesS[6], 1, LBL_COL_CALIBER, 2, FLD_COL_CALIBER, 5, FLD_COL_CALIBER, 0, 0, 0, 0),
                new Text(tNameS, cNamesS[7], 1, LBL_COL_DRIVING, 2, FLD_COL_DRIVING, 5, FLD_COL_DRIVING, 0, 0, 0, 0),
                new Text(tNameS, cNamesS[8], 1, LBL_COL_REMARK, 2, FLD_COL_REMARK, 5, FLD_COL_REMARK, 0, 0, 0, 0),

                new Text("", "", 5, BTN_EXPAND, 10, -1, 11, -1, 0, 0, 0, 0),
        };
    }

    /**
     * Builds the primary form, for the basic and water tabs, from the descriptors, loads or
     * creates the primary record, and shows the current tab; the casing and trench views are built
     * later by setType.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        vp = inflater.inflate(R.layout.boring, container, false);
        // The context comes from the container, so this fragment must be inflated into a parent
        // view.
        Info.setContext(context = container.getContext());

        // Depth display unit, read on each view creation and again after each menu action.
        mDepthUnits = Pref.getString(context, "geotab", "BoringDepthUnits", "m");

        if (Info.enableGPS) {
            gps = new Gps(context);
        }

        final ImageButton btnSave = vp.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Form.saveData(vp);
            }
        });

        // A new boring is added only after the current one saves; the key dialog then asks for its
        // number.
        final ImageButton btnAddNew = vp.findViewById(R.id.btnAdd);
        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Form.saveData(vp)) {
                    addNewRecord(tP);
                    askForKey(true, null);
                }
            }
        });

        final ImageButton btnCamera = vp.findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Form.takePhoto(context);
            }
        });

        final ImageButton btnTools = vp.findViewById(R.id.btnDraw);
        btnTools.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Form.createDrawing(context);

            }
        });

        Form.setHeaderTitle(vp, getResources().getString(R.string.BORING_Form));

        rlP = vp.findViewById(R.id.Boring); // relative layout

        // Reassigns the names for the current database language before setTexts reads them.
        cNamesP = Info.frenchDatabase ?  cFrNamesP : cEnNamesP;
        tNameP = Info.frenchDatabase ?  tFrNameP : tEnNameP;
        cNamesS = Info.frenchDatabase ?  cFrNamesS : cEnNamesS;
        tNameS = Info.frenchDatabase ?  tFrNameS : tEnNameS;
        cNamesT = Info.frenchDatabase ?  cFrNamesT : cEnNamesT;
        tNameT = Info.frenchDatabase ?  tFrNameT : tEnNameT;
        setTexts();

        // On a fresh load, the tab resets to basic, the orientation is recorded, and the primary
        // table is loaded with the fixed columns plus the user-selected ones.
        if (newTable) {
            dataType = TVB_BASIC;		// data type
            frmOrientation = Info.getOrientation(context);
            dynamicFields = SelectFields.getList(Sql.BORING, cNamesP);
            tP = new Table(tNameP, cNamesP, Sql.make(tNameP, cNamesP, dynamicFields));
            newTable = false;
        }

        // A table with fewer fields than the fixed column list cannot fill the form, so it is
        // dropped and the form shows empty views.
        if (tP == null || tP.nbrFields() < cNamesP.length) {
            tP = null;
        } // incompatible fields

        // Save the current table in vp
        Form.setViewTag(vp, mFormName, tP, null);

        // An empty table gets one blank record; the key dialog opens only if this page is the
        // current form, so a page that is only created in the background does not prompt.
        if (tP != null && tP.nbrRows() == 0) {
            addNewRecord(tP);
            if ((Form.getCurrent() == Form.getIndex(mFormName))) {
                askForKey(true, null);
            }
        }

        for (final Text tx : texts) {
            // Trench descriptors, ids 401 to 499, are drawn by getTrench into the secondary
            // layout.
            if ((tx.id > LBL_TRENCH) && (tx.id < LBL_FIRST)) {
                continue;
            }
            // Casing descriptors, ids 899 and above, are drawn row by row by addDataRow.
            if (tx.id >= LBL_COL_DEL) {
                continue;
            }
            if (tx.type == Text.TVB) {
                tvb = tx.addTextViewButton(context);
                // The two coordinate arrows are restyled as large plain glyphs, and clicking one
                // runs calculate in its direction.
                if ((tx.id == TVB_CALC_COORD) || (tx.id == TVB_CALC_GEO)) {
                    tvb.setTypeface(null, Typeface.NORMAL);
                    tvb.setY(55);
                    // Mirroring the geographic arrow around the Y axis makes it point the opposite
                    // way from the X/Y arrow, which uses the same glyph.
                    tvb.setRotationY(tx.id == TVB_CALC_GEO ? 180 : 0);
                    tvb.setScaleY(0.8f);
                    tvb.getPaint().setUnderlineText(false);
                    tvb.setTextSize(50);
                    tvb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            calculate(tx.id == TVB_CALC_COORD);
                        }
                    });
                }
                // The four tab buttons get upper-case titles; a click first moves focus to the
                // form title, so any field being edited loses focus and its listener stores the
                // value before setType switches tabs.
                if ((tx.id >= TVB_BASIC) && (tx.id <= TVB_TRENCH)) {
                    if (tx.id == TVB_BASIC) {
                        tvb.setText(getResources().getString(R.string.BORING_INFO).toUpperCase());
                    } else if (tx.id == TVB_WATER) {
                        tvb.setText(getResources().getString(R.string.BORING_WATER).toUpperCase());
                    } else if (tx.id == TVB_CASING) {
                        tvb.setText(getResources().getString(R.string.BORING_CASING).toUpperCase());
                    } else if (tx.id == TVB_TRENCH) {
                        tvb.setText(getResources().getString(R.string.TRENCH_Form).toUpperCase());
                    }
                    tvb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((TextView) vp.findViewById(R.id.tvFormTitle)).requestFocus();
                            // listenTextViewButton turns the clicked view id into the tab's
                            // zero-based index, which setType expects.
                            setType(Text.listenTextViewButton(tvbDataTypeArray, v.getId()));
                        }
                    });
                }
                rlP.addView(tvb, tx.setParams(context));
            } else if (tx.type == Text.TV) {
                // The trench's selected-field label is handled by getTrench.
                if (tx.id == LBL_FIRST2) {
                    continue;
                }
                if (tx.id == LBL_BORING_NO) {
                    tx.label = getResources().getString(R.string.BORING_BORING_NO);
                } else if (tx.id == LBL_TYPE) {
                    tx.label = getResources().getString(R.string.TYPE);
                } else if (tx.id == LBL_DATE_START) {
                    tx.label = getResources().getString(R.string.BORING_DATE_START);
                } else if (tx.id == LBL_DATE_END) {
                    tx.label = getResources().getString(R.string.BORING_DATE_END);
                } else if (tx.id == LBL_LOCATION) {
                    tx.label = getResources().getString(R.string.LOCATION);
                } else if (tx.id == LBL_COORDINATE) {
                    tx.label = getResources().getString(R.string.BORING_COORD);
                } else if (tx.id == LBL_ZONE) {
                    tx.label = getResources().getString(R.string.BORING_ZONE);
                } else if (tx.id == LBL_LONGITUDE) {
                    tx.label = getResources().getString(R.string.BORING_LONGITUDE);
                } else if (tx.id == LBL_LATITUDE) {
                    tx.label = getResources().getString(R.string.BORING_LATITUDE);
                } else if (tx.id == LBL_REFERENCE) {
                    tx.label = getResources().getString(R.string.BORING_REFERENCE);
                } else if (tx.id == LBL_TOTAL_DEPTH) {
                    tx.label = getResources().getString(R.string.BORING_TOTAL_DEPTH);
                } else if (tx.id == LBL_EQUIPMENT) {
                    tx.label = getResources().getString(R.string.BORING_EQUIPMENT);
                } else if (tx.id == LBL_HAMMER) {
                    tx.label = getResources().getString(R.string.BORING_HAMMER);
                } else if (tx.id == LBL_CONTRACTOR) {
                    tx.label = getResources().getString(R.string.BORING_CONTRACTOR);
                } else if (tx.id == LBL_DRILLER) {
                    tx.label = getResources().getString(R.string.BORING_DRILLER);
                } else if (tx.id == LBL_MANAGER) {
                    tx.label = getResources().getString(R.string.BORING_MANAGER);
                } else if (tx.id == LBL_TECHNICIAN) {
                    tx.label = getResources().getString(R.string.BORING_TECHNICIAN);
                } else if (tx.id == LBL_REMARK) {
                    tx.label = getResources().getString(R.string.REMARK);
                } else if (tx.id == LBL_WATER1) {
                    tx.label = getResources().getString(R.string.WATER_ONE);
                } else if (tx.id == LBL_WATER2) {
                    tx.label = getResources().getString(R.string.WATER_TWO);
                } else if ((tx.id == LBL_WATER1_DATE) || (tx.id == LBL_WATER2_DATE)) {
                    tx.label = getResources().getString(R.string.WATER_DATE);
                } else if ((tx.id == LBL_WATER1_CASING) || (tx.id == LBL_WATER2_CASING)) {
                    tx.label = getResources().getString(R.string.WATER_CASING);
                } else if ((tx.id == LBL_WATER1_DEPTH) || (tx.id == LBL_WATER2_DEPTH)) {
                    tx.label = getResources().getString(R.string.WATER_DEPTH);
                } else if ((tx.id == LBL_WATER1_TIME) || (tx.id == LBL_WATER2_TIME)) {
                    tx.label = getResources().getString(R.string.WATER_TIME);
                }
                // Without selected extra fields, the remark label takes extra bottom padding.
                if ((tx.id == LBL_REMARK) && (dynamicFields.length == 0)) {
                    tx.bottom = 20;
                } // padTop
                // The LBL_FIRST slot expands into label and field views for every selected primary
                // column, instead of a single view.
                if (tx.id == LBL_FIRST) {
                    Text.addSelectedFields(context, rlP, vp, tP, dynamicFields, texts, LBL_FIRST, FLD_FIRST);
                } else {
                    titleView = tx.addTextView(context, tP);
                    rlP.addView(titleView, tx.setParams(context));
                }
            } else if ((tx.type == Text.ET) || (tx.type == Text.EB)) {
                // Extra-field entries serve only as templates for addSelectedFields and get no
                // view of their own.
                if ((tx.id == FLD_FIRST2) || (tx.id == FLD_FIRST)) {
                    continue;
                } // Dynamic fields

                editText = tx.addEditText(context, tP, 3);
                // The boring number cannot be typed directly; tapping it opens the key dialog,
                // which checks for duplicates before changing it.
                if (tx.id == FLD_BORING_NO) {
                    editText.setFocusable(false);

                    editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            askForKey(false, null);
                        }
                    });
                } else if (tx.id == FLD_LATITUDE || tx.id == FLD_LONGITUDE) {
                    // Leaving a latitude or longitude field updates the map menu item, which needs
                    // both values, and then stores the field through Text.changeField.
                    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (!hasFocus) {
                                setGmapIcon();
                                Text.changeField(v, hasFocus);
                            }
                        }});
                }

                // A view has a single focus listener, so these fields use AutoCalcData for
                // storage, type tracking and depth conversion.
                if ((tx.id == FLD_TYPE) || tx.fName.contains(Sql.DEPTH)) {
                    editText.setOnFocusChangeListener(AutoCalcData);
                }

                // Depth fields get an input filter tied to the display unit.
                if (tx.fName.contains(Sql.DEPTH)) {
                    FieldFilter.conversionFilter(editText,mDepthUnits,"");
                }

                rlP.addView(editText, tx.setParams(context));

                // Fields with a choice list get a drop-down button beside them, while the others
                // get a units label on their right.
                if (tx.type == Text.EB) {
                    Text ddlText = tx.addDDL();
                    ImageButton ddlButton = ddlText.addImageButton(context, editText);
                    rlP.addView(ddlButton, ddlText.setParams(context));
                } else {
                    tx.addUnitsRightOf(context, rlP);
                }
            }
        }

        // The list is static, so it is cleared before the new view's tab buttons are added in tab
        // order.
        tvbDataTypeArray.clear();
        tvbDataTypeArray.add((TextView) vp.findViewById(TVB_BASIC));
        tvbDataTypeArray.add((TextView) vp.findViewById(TVB_WATER));
        tvbDataTypeArray.add((TextView) vp.findViewById(TVB_CASING));
        tvbDataTypeArray.add((TextView) vp.findViewById(TVB_TRENCH));

        setHasOptionsMenu(true);

        // mTrench must be known before showData, which uses it to choose between the casing and
        // trench tabs.
        mTrench = isTrench();

        showData();

        return vp;
    }

    /**
     * Saves pending edits, then redraws every casing row; it returns false and draws nothing if
     * the save fails. With reloadFields, or after newTable was set, it reloads tS from the
     * database and appends a blank row for new input.
     */
    private boolean getCasings(boolean reloadFields) {
        if (!Form.saveData(vp)) {
            return false;
        }
        RelativeLayout rlSecondary, rlSecondaryHSV;

        // Both casing layouts are cleared because the expand button may have moved the rows from
        // one layout to the other.
        rlSecondary = vp.findViewById(R.id.Casing);
        rlSecondaryHSV = vp.findViewById(R.id.CasingHSV);

        Form.clearLayout(rlSecondary);
        Form.clearLayout(rlSecondaryHSV);

        // The rows are drawn into whichever layout matches the current expand state.
        rlS = vp.findViewById(mHSV ? R.id.CasingHSV : R.id.Casing);

        // ---------------------  TUBAGE  ----------------------
        if (newTable || reloadFields) {
            // Rows are sorted by site, boring and top depth, so each row's top can follow the
            // previous row's bottom.
            sql = Sql.make(tNameS, cNamesS);
            sql += " order by " + Sql.SITE_NO + ", " + Sql.BORING_NO + ", " + Sql.DEPTH_TOP;
            tS = new Table(tNameS, cNamesS, sql);
            // A blank row is appended on every reload, so the list always ends with an empty row
            // for input.
            addNewRecord(tS);
            newTable = false;
        }

        if (tS == null || tS.nbrFields() < cNamesS.length) {
            tS = null;
        } // incompatible fields

        // The casing table goes in the second slot of the view tag, so that saves write casing
        // rows.
        Form.setViewTag(vp, mFormName, null, tS);

        // Without a usable table, one row of empty views is still drawn; nbrRows ends equal to the
        // count of rows drawn.
        int rowCount = tS == null ? 1 : tS.nbrRows();
        for (int i = 0; i < rowCount; i++) {
            nbrRows = addDataRow(i);
        }

        return true;

    }

    /**
     * Saves pending edits, then builds the trench views into rlS, which setType has just cleared;
     * it returns false and draws nothing if the save fails. With reloadFields or newTable, it
     * reloads tT with the fixed trench columns plus the user-selected ones.
     */
    private boolean getTrench(boolean reloadFields) {
        if (!Form.saveData(vp)) {
            return false;
        }

        if (newTable || reloadFields) {
            dynamicFields2 = SelectFields.getList(Sql.TRENCH, cNamesT);
            tT = new Table(tNameT, Sql.make(tNameT, cNamesT, dynamicFields2));
            newTable = false;
        }

        // A table with fewer fields than the trench column list is dropped, and an empty one gets
        // a blank record to edit.
        if (tT == null || tT.nbrFields() < cNamesT.length) tT = null;

        if (tT != null && tT.nbrRows() == 0) addNewRecord(tT);

        for (Text tx : texts) {
            // Skips the basic and water descriptors, the casing descriptors and the extra-field
            // templates; trench labels and fields remain.
            if ((tx.id <= LBL_TRENCH) || (tx.id >= LBL_COL_DEL) || (tx.id == FLD_FIRST) || (tx.id == FLD_FIRST2)) {
                continue;
            }

            if (tx.type == Text.TV) {
                if (tx.id == LBL_LENGTH) {
                    tx.label = getResources().getString(R.string.LENGTH);
                } else if (tx.id == LBL_WIDTH) {
                    tx.label = getResources().getString(R.string.TRENCH_WIDTH);
                } else if (tx.id == LBL_EQUIPMENT2) {
                    tx.label = getResources().getString(R.string.TRENCH_EQUIPMENT);
                } else if (tx.id == LBL_CONDITION) {
                    tx.label = getResources().getString(R.string.TRENCH_CONDITION);
                } else if (tx.id == LBL_STABILITY) {
                    tx.label = getResources().getString(R.string.TRENCH_STABILITY);
                } else if (tx.id == LBL_REFUSAL) {
                    tx.label = getResources().getString(R.string.TRENCH_REFUSAL);
                } else if (tx.id == LBL_WATER_DEPTH) {
                    tx.label = getResources().getString(R.string.TRENCH_WATER_DEPTH);
                } else if (tx.id == LBL_WATER_REM) {
                    tx.label = getResources().getString(R.string.TRENCH_WATER_REM);
                } else if (tx.id == LBL_OXY_TOP) {
                    tx.label = getResources().getString(R.string.TRENCH_OXY_TOP);
                } else if (tx.id == LBL_OXY_BOT) {
                    tx.label = getResources().getString(R.string.TO);
                } else if (tx.id == LBL_OXY_REM) {
                    tx.label = getResources().getString(R.string.TRENCH_OXY_REM);
                } else if (tx.id == LBL_REMARK2) {
                    tx.label = getResources().getString(R.string.REMARK);
                }

                // Without selected trench fields, the trench remark label takes extra bottom
                // padding.
                if ((tx.id == LBL_REMARK2) && (dynamicFields2.length == 0)) {
                    tx.bottom = 20;
                } // padTop

                // The LBL_FIRST2 slot expands into views for every selected trench column.
                if (tx.id == LBL_FIRST2) {
                    Text.addSelectedFields(context, rlS, vp, tT, dynamicFields2, texts, LBL_FIRST2, FLD_FIRST2);
                } else {
                    titleView = tx.addTextView(context, tT);
                    rlS.addView(titleView, tx.setParams(context));
                }
            } else if ((tx.type == Text.ET) || (tx.type == Text.EB)) {
                // Trench views are bound to tT, so their tags and AutoCalcData's id routing write
                // to the trench table.
                editText = tx.addEditText(context, tT, 4);

                // Trench depths store converted values through AutoCalcData and get the unit input
                // filter.
                if (tx.fName.contains(Sql.DEPTH)) {
                    editText.setOnFocusChangeListener(AutoCalcData);
                    FieldFilter.conversionFilter(editText,mDepthUnits,"");
                }

                rlS.addView(editText, tx.setParams(context));

                if (tx.type == Text.EB) {
                    Text ddlText = tx.addDDL();
                    ImageButton ddlButton = ddlText.addImageButton(context, editText);
                    rlS.addView(ddlButton, ddlText.setParams(context));
                } else {
                    tx.addUnitsRightOf(context, rlS);
                }
            }
        }

        // The trench table takes the first slot of the view tag, so saves on this tab write tT.
        Form.setViewTag(vp, mFormName, tT, null);

        return true;

    }

    /**
     * Enables the map menu item only when both the latitude and the longitude fields hold text,
     * drawing its icon at full alpha (255) or dimmed (68).
     */
    public void setGmapIcon() {
        if (menuItem != null) {
            final EditText latView = (EditText) vp.findViewById(FLD_LATITUDE);
            final EditText lonView = (EditText) vp.findViewById(FLD_LONGITUDE);
            final boolean latAndLon = !latView.getText().toString().isEmpty() && !lonView.getText().toString().isEmpty();
            menuItem.findItem(R.id.gmap).setEnabled(latAndLon);
            menuItem.findItem(R.id.gmap).getIcon().setAlpha(latAndLon ? 255 : 68);
        }
    }

    /**
     * Decides trench status from the type column (index 2) of the current primary row,
     * upper-cased: any value containing one of the listed codes anywhere counts, so "tp" gives
     * "TP" and true, while an empty or missing type gives false.
     */
    private boolean isTrench() {
        String type = "";
        if ((tP != null) && (tP.nbrRows() > 0) && (tP.nbrFields() > 0)) {
            type = tP.fields[2].values.get(tP.currentRow).toUpperCase();
        }
        return type.contains("TR") || type.contains("TE") || type.contains("PU") || type.contains("PE") ||
                type.contains("TP") || type.contains("TM") || type.contains("HA");
    }

    /**
     * Switches to the zero-based tab index, draws that tab's secondary views and refreshes.
     * Example: from basic (dataType 1), index 2 gives reloadFields true and dataType 3, the
     * casings tab. A casing request for a trench boring, or a trench request for a non-trench
     * boring, falls back to basic.
     */
    private void setType(int index) {
        boolean reloadFields = ((dataType - 1) != index);
        dataType = index + 1;
        if (((dataType == TVB_CASING) && mTrench) || ((dataType == TVB_TRENCH) && !mTrench))
            dataType = TVB_BASIC;
        // The secondary layout is cleared on every switch, so the casing or trench views of the
        // previous tab disappear.
        rlS = vp.findViewById(R.id.Casing);
        Form.clearLayout(rlS);
        if (dataType == TVB_CASING) {
            getCasings(reloadFields);
        } else if (dataType == TVB_TRENCH) {
            // The trench tab builds its views in the same secondary layout that the casing tab
            // uses.
            getTrench(reloadFields);
        } else if (Form.saveData(vp)) {
            // Basic and Water edit the boring row, so the view's saves go back to tP.
            Form.setViewTag(vp, mFormName, tP, null);
        }
        // The chosen tab is stored in preferences.
        Pref.setInt(Info.getContext(),"geotab","DataType",dataType);
        Form.setSaveCancel(tP);
        showData();
    }

    private int getType() {
        return dataType;
    }

    private int addDataRow(int currentRowIndex) {
        // Finds the checkbox descriptor; the seven casing column descriptors follow it in the
        // array, in column order.
        int dataRowSiblings = Text.getIndex(texts, BTN_COL_DEL);

        // Copies are drawn so the shared descriptors keep their template ids; the checkbox takes
        // column -1 of this row.
        Text text = new Text(texts[dataRowSiblings]);
        int siblingId = text.id = Text.getId(currentRowIndex, -1);
        // From the second row on, the checkbox is placed below the view whose id is 100 lower,
        // which this code takes as the previous row's checkbox.
        if (currentRowIndex > 0) {
            text.verAlignId = text.id - 100;
            text.verAlignType = Text.BLW;
            text.top = 10;
        }
        // The checkbox marks a row for the trash action (see askTrashRecords).
        if (text.type == Text.CB) {
            cb = text.addCheckBox(context, tS);
            rlS.addView(cb, text.setParams(context));
        }
        // Draws columns 2 to 8; index dataRowSiblings + currentCol - 1 maps column 2 to the entry
        // right after the checkbox, and column 8 to the seventh.
        for (int currentCol = 2; currentCol < cNamesS.length; currentCol++) {
            Text nameText = texts[dataRowSiblings + 1 - 2 + currentCol];
            text = new Text(nameText);
            text.id = Text.getId(currentRowIndex, currentCol);
            // The first field aligns with the row's checkbox and every later field with the column
            // just before it, so column ids within a row must be consecutive.
            if (currentCol == 2) {
                text.verAlignId = siblingId;
            } else {
                text.verAlignId = text.id - 1;
            }

            if ((text.type == Text.ET) || (text.type == Text.EB)) {
                // The last column, the remark, takes a width value that depends on whether the
                // rows sit in the scroll layout; the other columns use 4.
                if (currentCol == cNamesS.length - 1) {
                    editText = text.addEditText(context, tS, mHSV ? 40 : -40);
                } else {
                    editText = text.addEditText(context, tS, 4);
                }
                // Casing depths store converted values through AutoCalcData and get the unit input
                // filter.
                if (text.fName.contains(Sql.DEPTH)){
                    editText.setOnFocusChangeListener(AutoCalcData);
                    FieldFilter.conversionFilter(editText,mDepthUnits,"");
                }
                rlS.addView(editText, text.setParams(context));

                if (text.type == Text.EB) {
                    Text ddlText = text.addDDL();
                    ImageButton ddlButton = ddlText.addImageButton(context, editText);
                    rlS.addView(ddlButton, ddlText.setParams(context));
                }
                // A plus label follows the remark of each row; showData keeps it visible only on
                // the last row.
                if (currentCol == cNamesS.length - 1) {
                    Text plusText = text.addPlus();
                    titleView = plusText.addTextView(context);
                    titleView.setTextSize(30);
                    ClickArea.expandClickArea(titleView, rlS);
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Moving focus into a field makes the field being edited lose focus,
                            // so its listener stores its value before the check below.
                            editText = Text.getFocusableField(v, vp);
                            if (editText != null) {
                                editText.requestFocus();
                            }
                            if (tS != null) {

                                // The plus label's id gives its row; a new row is added only when
                                // that row's flag is above 1, and only after the current data
                                // saves.
                                final int position = Text.getRow(v.getId());
                                final int flag = tS.flags.get(position);

                                if (flag > 1) {
                                    if (!Form.saveData(vp)) {
                                        return;
                                    }
                                    addNewRecord(tS);
                                    nbrRows = addDataRow(nbrRows);
                                    showData();
                                    // Focus moves to column 3 (the bottom depth) of the new last
                                    // row, since its top was already copied from the previous
                                    // row's bottom.
                                    editText = vp.findViewById(Text.getId(nbrRows - 1, 3));
                                    editText.requestFocus();
                                }
                            }
                        }
                    });
                    rlS.addView(titleView, plusText.setParams(context));
                }
            }
        }
        // Column headers and the expand button are drawn only once, with the first row.
        if (currentRowIndex == 0) {
            for (Text txt : texts) {
                if (txt == null) {
                    continue;
                }
                // Header drawing moves each header's anchor to the units label placed above it;
                // the original anchor is restored afterwards, because the shared descriptors are
                // reused on the next redraw.
                int padAboveId = txt.verAlignId;
                // Ids between 899 and 999 select the casing column headers, 902 to 908.
                if ((txt.type == Text.TV) && (txt.id > LBL_COL_DEL) && (txt.id < BTN_COL_DEL)) {
                    txt.verAlignId = txt.addUnitsAbove(context, rlS, " ").id;

                    if (txt.id == LBL_COL_TOP) {
                        txt.label = getResources().getString(R.string.DEPTH_TOP);
                    } else if (txt.id == LBL_COL_BOTTOM) {
                        txt.label = getResources().getString(R.string.DEPTH_BOTTOM);
                    } else if (txt.id == LBL_COL_CALIBER) {
                        txt.label = getResources().getString(R.string.CALIBER);
                    } else if (txt.id == LBL_COL_DRIVING) {
                        txt.label = getResources().getString(R.string.CASINGS_MODE);
                    } else if (txt.id == LBL_COL_TYPE) {
                        txt.label = getResources().getString(R.string.CASINGS_TYPE);
                    } else if (txt.id == LBL_COL_METHOD) {
                        txt.label = getResources().getString(R.string.CASINGS_METHOD);
                    } else if (txt.id == LBL_COL_REMARK) {
                        txt.label = getResources().getString(R.string.REMARK);
                    }
                    titleView = txt.addTextView(context, tS);
                    rlS.addView(titleView, txt.setParams(context));
                } else if (txt.id == BTN_EXPAND) {
                    ImageButton btnExpand = txt.addExpandButton(context, rlS, mHSV);
                    btnExpand.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View v) {
                                                         // Toggles between the plain and scrolling casing
                                                         // layouts, swaps which container is visible, and
                                                         // redraws the rows without reloading the table.
                                                         mHSV = !mHSV;
                                                         HorizontalScrollView hsv = (HorizontalScrollView) vp.findViewById(R.id.HSV);
                                                         RelativeLayout rlnhsv = (RelativeLayout) vp.findViewById(R.id.Casing);
                                                         rlnhsv.setVisibility(mHSV ? View.GONE : View.VISIBLE);
                                                         hsv.setVisibility(mHSV ? View.VISIBLE : View.GONE);
                                                         getCasings(false);
                                                         showData();
                                                     }
                                                 }
                    );
                    rlS.addView(btnExpand, txt.setParams(context));
                }
                txt.verAlignId = padAboveId;
            }
        }
        // Returns the index that the next row will use, which callers keep in nbrRows.
        return currentRowIndex + 1;
    }

    /**
     * Appends a record to the given table and makes it current; it returns false in every case.
     * Site and boring keys come from Info. The new primary record copies some values from row 0
     * and stamps the start date, while a new casing row starts its top depth at zero or at the
     * previous row's bottom.
     */
    private boolean addNewRecord(Table table) {
        if ((table == null) || (table.fields == null)) {
            return false;
        }

        // For the primary table, the loop below sets every column again, so only the values it
        // writes remain.
        int row = table.addRow();

        table.getField(Sql.SITE_NO).set(row, Info.currentSite);
        table.getField(Sql.BORING_NO).set(row, Info.currentBoring);

        if (table == tP) {
            if (table.nbrRows() > 0) {
                int column = 0;
                for (Field field : table.fields) {
                    // Columns 0 (site), 2 (type), 6 (zone) and 10 to 17 (reference through
                    // carried-out-by) are copied from row 0, the first record; every other column,
                    // including the boring number at column 1, is cleared so the key dialog can
                    // fill it.
                    boolean sameValue = ((column == 0) || (column == 2) || (column == 6)
                            || ((column >= 10) && (column <= 17)));
                    field.set(row, sameValue ? field.get(0) : "");
                    // Column 3, the start date, gets the current date and time in "yyyy-MM-dd
                    // HH:mm" form.
                    if (column == 3){
                        field.set(row, Util.getDate("yyyy-MM-dd HH:mm"));
                    } // DateTime
                    column++;
                }
            }
        } else if (table == tS) {
            // Column 2 of a casing row, the top depth, starts at zero formatted with three
            // decimals.
            table.fields[2].set(row, Util.formatNumber("%.3f",0));
            // A later row starts where the previous one ended: if row 0's bottom is 3.5, row 1's
            // top becomes 3.5.
            if (row > 0) {
                table.getField(cNamesS[2]).set(row, table.getField(cNamesS[3]).values.get(row - 1));
            } // top = previous bottom
        }
        table.currentRow = row;
        return false;
    }

    // Shows the current boring data in the views of the selected data type
    private void showData() {

        // INVISIBLE keeps the hidden tab's space, so the remaining tabs stay where they are.
        tvbDataTypeArray.get(2).setVisibility(mTrench ? View.INVISIBLE : View.VISIBLE);
        tvbDataTypeArray.get(3).setVisibility(!mTrench ? View.INVISIBLE : View.VISIBLE);

        Text.listenTextViewButton(tvbDataTypeArray, getType());  /// Labels 1,2,3,4

        // Each tab owns the label ids 100 * type + i and the field ids 100 * type + 50 + i, for i
        // from 0 to 39 (water fields, for example, are 250 to 289); only the current tab's views
        // stay visible, and drop-down buttons and unit labels follow their fields at fixed id
        // offsets.
        for (int type = 1; type <= 4; type++) {
            for (int i = 0; i < 40; i++) {
                titleView = (TextView) vp.findViewById(100 * type + i);
                if (titleView != null) {
                    titleView.setVisibility(type == dataType ? View.VISIBLE : View.GONE);
                }
                editText = (EditText) vp.findViewById(100 * type + 50 + i);
                if (editText != null) {
                    editText.setVisibility(type == dataType ? View.VISIBLE : View.GONE);
                }
                ddl = (ImageButton) vp.findViewById(Text.DDL_ID + 100 * type + 50 + i);
                if (ddl != null) {
                    ddl.setVisibility(type == dataType ? View.VISIBLE : View.GONE);
                }
                // Unit labels of other tabs become INVISIBLE instead of GONE.
                titleView = (TextView) vp.findViewById(100 * type + Text.UNIT_ID + 50 + i);
                if (titleView != null) {
                    titleView.setVisibility(type == dataType ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }

        // Selected extra primary fields belong to the basic tab.
        for (int j = 0; j < dynamicFields.length; j++) {
            titleView = (TextView) vp.findViewById(LBL_FIRST + j);
            if (titleView != null) {
                titleView.setVisibility(dataType == TVB_BASIC ? View.VISIBLE : View.GONE);
            }
            editText = (EditText) vp.findViewById(FLD_FIRST + j);
            if (editText != null) {
                editText.setVisibility(dataType == TVB_BASIC ? View.VISIBLE : View.GONE);
            }
            ddl = (ImageButton) vp.findViewById(Text.DDL_ID + FLD_FIRST + j);
            if (ddl != null) {
                ddl.setVisibility(dataType == TVB_BASIC ? View.VISIBLE : View.GONE);
            }
            titleView = (TextView) vp.findViewById(Text.UNIT_ID + FLD_FIRST + j);
            if (titleView != null) {
                titleView.setVisibility(dataType == TVB_BASIC ? View.VISIBLE : View.INVISIBLE);
            }
        }

        // Without a current site, visibility is updated but values, icons and the menu are left as
        // they are.
        if (Info.currentSite.isEmpty()) {
            return;
        }

        if ((tP != null) && (tP.nbrRows() > 0) && (tP.nbrFields() > 0)) {
            // The basic and water tabs both show the primary record; the basic tab first refreshes
            // the coordinate system, NAD and zone, which may fill the zone field before it is
            // displayed below.
            if (dataType < TVB_CASING) {
                if (dataType == TVB_BASIC) {
                    showCurrentSystemAndZone();
                }
                for (Text txt : texts) {
                    if (txt == null || txt.id > BTN_COL_DEL) {
                        continue;
                    }

                    // The basic tab fills ids 100 to 199 and the water tab ids 200 to 299; only
                    // editable fields are filled.
                    if (((dataType == TVB_BASIC) && ((txt.id < 100) || (txt.id >= 200))) ||
                            ((dataType == TVB_WATER) && ((txt.id < 200) || (txt.id >= 300))) ||
                            ((txt.type != Text.ET) && (txt.type != Text.EB))) {
                        continue;
                    }
                    if (txt.tName.equals(tP.name)) {
                        editText = vp.findViewById(txt.id);
                        if (editText != null) {
                            Field field = tP.getField(txt.fName);
                            if (field != null) {
                                final String value = field.values.get(tP.currentRow);
                                String result = value;
                                // Decimal values are reformatted for display: latitude and
                                // longitude get eight decimals, so "45.5" shows as "45.50000000",
                                // and depths are converted to the display unit.
                                if (field.getType() == Field.DECIMAL) {
                                    if (!value.isEmpty()) {
                                        if (field.name.contains("ITUDE")) {
                                            result = Util.formatNumber("%.8f", Util.toDouble(result));
                                        }
                                        if (field.name.contains(Sql.DEPTH)) {
                                            result = Units.convertTo(mDepthUnits, result);
                                        }
                                    }
                                }

                                editText.setText(result);
                                titleView = vp.findViewById(txt.id + Text.UNIT_ID);
                                // Unit labels beside depth and water-casing fields show the
                                // current display unit.
                                if ((titleView != null) && (field.name.contains(Sql.DEPTH) || field.name.contains("WATER_CASING")
                                        || field.name.contains("TUBAGE_NAPPE"))) {
                                    titleView.setText(Units.display(mDepthUnits));
                                }
                            }
                        }
                    }
                }
                // Selected extra primary fields show their raw stored values, without unit
                // conversion.
                int f = 0;
                for (String fld : dynamicFields) {
                    editText = (EditText) vp.findViewById(FLD_FIRST + f);
                    if ((editText != null) && (tP != null)) {
                        Field field = tP.getField(fld);
                        if (field != null) {
                            final String value = field.values.get(tP.currentRow);
                            editText.setText(value);
                        }
                    }
                    f++;
                }
            }
        }
        // Fills every casing row, converting decimal depths to the display unit.
        if ((tS != null) && (dataType == TVB_CASING)) {
            for (int i = 0; i < tS.nbrRows(); i++) {
                int col;
                for (col = 2; col < tS.nbrFields(); col++) {
                    editText = (EditText) vp.findViewById(Text.getId(i, col));
                    if (editText != null) {
                        Field field = tS.fields[col];
                        if (field != null) {
                            final String value = field.values.get(i);
                            String result = value;
                            if (field.getType() == Field.DECIMAL && !value.isEmpty() && field.name.contains(Sql.DEPTH)){
                                result = Units.convertTo(mDepthUnits,value);
                            }

                            editText.setText(result);

                            // The first row also sets the column header unit labels, showing the
                            // unit in parentheses for depth columns and nothing for the others.
                            if (i == 0) {
                                titleView = (TextView) vp.findViewById(editText.getId() + Text.UNIT_ID - 100);
                                if (titleView != null) {
                                    if (field.name.contains(Sql.DEPTH)) {
                                        titleView.setText("(" + Units.display(mDepthUnits) + ")");
                                    } else {
                                        titleView.setText("");
                                    }

                                }

                            }
                        }
                    }
                }
                // After the column loop, col equals the field count; the view in that next column
                // slot of each row is visible only on the last row.
                titleView = (TextView) vp.findViewById(Text.getId(i, col));
                if (titleView != null) {
                    titleView.setVisibility(i == tS.nbrRows() - 1 ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
        // Fills the trench record's fields the same way as the primary ones, with depth conversion
        // and unit labels.
        if ((tT != null) && (tT.nbrRows() > 0) && (tT.nbrFields() > 0) && (dataType == TVB_TRENCH)) {
            for (Text txt : texts) {
                if (txt == null) {
                    continue;
                }
                if ((txt.id > BTN_COL_DEL) || ((txt.type != Text.ET) && (txt.type != Text.EB))) {
                    continue;
                }
                if (txt.tName.equals(tT.name)) {
                    editText = vp.findViewById(txt.id);
                    if (editText != null) {
                        Field field = tT.getField(txt.fName);
                        if (field != null) {/// handle fields
                            final String value = field.values.get(tT.currentRow);
                            String result = value;
                            if (field.getType() == Field.DECIMAL && !value.isEmpty() && field.name.contains(Sql.DEPTH)){
                                result = Units.convertTo(mDepthUnits,value);
                            }
                            editText.setText(result);

                            titleView = vp.findViewById(txt.id + Text.UNIT_ID);
                            if ((titleView != null) && field.name.contains(Sql.DEPTH)) {
                                titleView.setText(Units.display(mDepthUnits));
                            }
                        }
                    }
                }
            }
            // Selected extra trench fields show raw values.
            int fld = 0;
            for (String str : dynamicFields2) {
                // FLD_FIRST2 is the first trench selected field.
                editText = (EditText) vp.findViewById(fld++ + FLD_FIRST2);
                if ((editText != null) && (tT != null)) {
                    Field field = tT.getField(str);
                    if (field != null) {
                        final String value = field.values.get(tT.currentRow);
                        editText.setText(value);
                    }
                }
            }
        }
        setGmapIcon();

        // Icons and menu follow the table being edited: tP for basic and water, tS in the second
        // slot for casings, and tT for trench.
        if ((dataType == TVB_BASIC) || (dataType == TVB_WATER)) {
            Form.setIcons(vp, tP, null);
            Form.resetMenu(Form.getMenu(),tP,null);
        } else if (dataType == TVB_CASING) {
            Form.setIcons(vp, null, tS);
            Form.resetMenu(Form.getMenu(), null, tS);
        } else if (dataType == TVB_TRENCH) {
            Form.setIcons(vp, tT, null);
            Form.resetMenu(Form.getMenu(),tT,null);
        }

        // The activity title changes only while this page is the one the user sees.
        if (getUserVisibleHint()) {
            getActivity().setTitle(Info.activityTitle());
        }

    }

    /**
     * Shows a dialog that asks for a new or changed boring number. firstTime means the record is
     * new: cancelling then closes the activity. Otherwise cancelling only closes the dialog. The
     * orientation is frozen while the dialog is open and restored on each exit path, and the
     * dialog reopens itself on empty or duplicate input.
     */
    private void askForKey(final boolean firstTime, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if ((title != null) && (!title.isEmpty())) {
            builder.setTitle(title);
        }
        // The dialog cannot be dismissed by tapping outside it, so the user has to choose a
        // button.
        builder.setCancelable(false);
        String msg = getResources().getString(firstTime ? R.string.BORING_KEY : R.string.BORING_MODIFY);
        builder.setMessage(msg);

        Info.freezeOrientation(context);
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setScaleX(0.92f);
        // Input is limited to 20 characters, passes FieldFilter.KeyFilter, and uses a capitals
        // keyboard without suggestions.
        InputFilter[] filters = new InputFilter[2];
        filters[0] = new InputFilter.LengthFilter(20);
        filters[1] = new FieldFilter.KeyFilter();
        input.setFilters(filters);
        builder.setView(input);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Info.setOrientation(context);
                if (firstTime) {
                    Info.newData = true;
                    getActivity().finish();
                } else
                    dialog.dismiss();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                boolean ok = true;
                // Keys are compared and stored upper-case and trimmed.
                String value = input.getText().toString().toUpperCase().trim();

                // Single quotes are doubled for SQL, so B'1 is searched as 'B''1'; the query finds
                // the key among the current site's borings.
                String query = "Select " + Sql.BORING_NO + " from " + Sql.BORING +
                        " where " + Sql.SITE_NO + " = '" + Info.currentSite +
                        "' and " + Sql.BORING_NO + " = '" + value.replace("'", "''") + "'";

                // An empty entry reopens the same dialog.
                if (value.isEmpty()){
                    askForKey(firstTime,null);
                } else {

                    // A number already used on this site reopens the dialog, with a message naming
                    // the number and the site.
                    if (Field.valueExists(query)) {
                        String msg1 = getResources().getString(R.string.BORING_DUPLICATE1);
                        String msg2 = getResources().getString(R.string.BORING_DUPLICATE2);
                        String msg3 = getResources().getString(R.string.DUPLICATE3);
                        String message = msg1 + value + msg2 + Info.currentSite + msg3;
                        askForKey(firstTime, message);
                        ok = false;
                    }

                    if (ok) {
                        Info.setOrientation(context);
                        Info.currentBoring = value;

                        // Writes the new key into the current record, stores it in preferences
                        // under a key that depends on the database type, and enables saving.
                        Field field = tP.getField(Sql.BORING_NO);
                        field.update(tP.currentRow, Info.currentBoring);

                        Pref.setString(Info.getContext(), "geotab", Info.dbType == Info.SQLITE ? "CurrentBoring" : "CurrentBoringMss", Info.currentBoring);
                        Form.setSaveCancel(tP);

                        Info.newData = true;
                        showData();

                        // Renaming an existing boring, or numbering any record after the first,
                        // saves and closes the activity; the first record of an empty table stays
                        // open for data entry.
                        if (!firstTime || tP.currentRow > 0) {
                            if (!Form.saveData(vp)) {
                                return;
                            }
                            getActivity().finish();
                        }
                    }
                }
                // Runs after every OK, including the branches that reopen the dialog.
                getActivity().setTitle(Info.activityTitle());
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Info.setOrientation(context);
                if (firstTime) {
                    Info.newData = true;
                    getActivity().finish();
                } else
                    dialog.dismiss();
            }
        });

        Util.builderShow(builder);
    }

    /**
     * Reads the site's coordinate system and NAD into system and nad, which calculate requires.
     * A value matching neither option leaves the label as it was.
     */
    private void showCurrentSystemAndZone() {
        // The system label shows MTM, UTM or "---"; the NAD query below works the same way, with
        // "83" checked before "27".
        system = Field.selectOneValue("Select " + Sql.COORD_SYST + " from SITE where " + Sql.SITE_NO + " = '" + Info.currentSite + "'");
        titleView = vp.findViewById(LBL_MTM_UTM);
        if (system.isEmpty()) {
            titleView.setText("---");
        } else if (system.contains("MTM")) {
            titleView.setText("MTM");
        }
        else if (system.contains("UTM")) {
            titleView.setText("UTM");
        }

        nad = Field.selectOneValue("Select " + Sql.NAD + " from SITE where " + Sql.SITE_NO + " = '" + Info.currentSite + "'");
        titleView = vp.findViewById(LBL_NAD27_NAD83);
        if (nad.isEmpty()) {
            titleView.setText("---");
        }
        else if (nad.contains("83")) {
            titleView.setText("NAD83");
        }
        else if (nad.contains("27")) {
            titleView.setText("NAD27");
        }

        // An empty boring zone falls back to the site's zone, which is also written into an
        // existing boring's empty zone field.
        zone = 0;
        editText = vp.findViewById(FLD_ZONE);
        if (editText.getText().toString().isEmpty()) {  // not Boring Zone
            zone = Util.toInteger(Field.selectOneValue("Select ZONE from site where " + Sql.SITE_NO + " = '" + Info.currentSite + "'")); // from site table
            if (!Info.currentBoring.isEmpty() && zone > 0) {     // Boring table ------------
                Field fld = (Field) editText.getTag();
                if (fld == null) {
                    return;
                }
                // Only the stored value is updated here; showData fills the field afterwards.
                String value = fld.values.get(tP.currentRow);
                if (value.isEmpty()) {
                    fld.update(tP.currentRow, Util.formatNumber("%d", zone));
                    Form.setSaveCancel(tP);
                }
            }
        } else {
            // Integer.valueOf needs the field text to be a plain integer.
            zone = Integer.valueOf(editText.getText().toString());
        }
    }

    /**
     * Converts between latitude/longitude and projected X/Y for the current record: toXY computes
     * zone, easting and northing from latitude and longitude, otherwise latitude and longitude are
     * computed from X, Y and the zone. Non-empty field texts are stored first, so values typed
     * without leaving the field are used. It needs system and nad from showCurrentSystemAndZone,
     * and it redraws at the end.
     */
    public void calculate(boolean toXY) {
        // Geographic output needs a zone, so the zone field is stored and parsed first.
        if (!toXY) {
            editText = vp.findViewById(FLD_ZONE);
            if (!editText.getText().toString().isEmpty()) {
                this.tP.getField("ZONE").update(this.tP.currentRow, editText.getText().toString());
            }
            zone = Util.toInteger(this.tP.getField("ZONE").values.get(this.tP.currentRow));
        }
        // "ZONE", "LATITUDE" and "LONGITUDE" are identical in both languages, so literals work
        // here, while easting and northing are reached through cNamesP[7] and cNamesP[8].
        editText = vp.findViewById(FLD_COORDX);
        if (!editText.getText().toString().isEmpty()) {
            this.tP.getField(cNamesP[7]).update(this.tP.currentRow, editText.getText().toString());
        }
        editText = vp.findViewById(FLD_COORDY);
        if (!editText.getText().toString().isEmpty()) {
            this.tP.getField(cNamesP[8]).update(this.tP.currentRow, editText.getText().toString());
        }
        editText = vp.findViewById(FLD_LONGITUDE);
        if (!editText.getText().toString().isEmpty()) {
            this.tP.getField("LONGITUDE").update(this.tP.currentRow, editText.getText().toString());
        }

        editText = vp.findViewById(FLD_LATITUDE);
        if (!editText.getText().toString().isEmpty()) {
            this.tP.getField("LATITUDE").update(this.tP.currentRow, editText.getText().toString());
        }

        if (system.isEmpty()) {
            Util.showMessage(vp.getContext(),getResources().getString(R.string.BORING_CALC_ERROR),getResources().getString(R.string.BORING_COORD_ERROR));
            return;
        }
        if (nad.isEmpty()) {
            Util.showMessage(vp.getContext(),getResources().getString(R.string.BORING_CALC_ERROR),getResources().getString(R.string.BORING_NAD_ERROR));
            return;
        }

        // Both latitude and longitude must be present; Position returns the zone it computed,
        // which replaces the stored one.
        if (toXY) {
            if (!tP.getField("LATITUDE").values.get(tP.currentRow).isEmpty() &&
                    !tP.getField("LONGITUDE").values.get(tP.currentRow).isEmpty()) {
                Location location = new Location("noGPSLocation");
                location.setLatitude(Util.toDouble(this.tP.getField("LATITUDE").values.get(this.tP.currentRow)));
                location.setLongitude(Util.toDouble(this.tP.getField("LONGITUDE").values.get(this.tP.currentRow)));
                Position pos = new Position(location, this.system, this.nad);
                this.tP.getField("ZONE").update(this.tP.currentRow, String.valueOf(pos.zone));
                this.tP.getField(cNamesP[7]).update(this.tP.currentRow, String.valueOf(pos.easting));
                this.tP.getField(cNamesP[8]).update(this.tP.currentRow, String.valueOf(pos.northing));
                Form.setSaveCancel(this.tP);
            } else {
                Util.showMessage(vp.getContext(),getResources().getString(R.string.BORING_CALC_ERROR),getResources().getString(R.string.BORING_GEOM_ERROR));
            }
        } else {
            // A zone of 0 or less, which is what parsing an empty or non-numeric zone gives, stops
            // the conversion with a message.
            if (zone <= 0) {
                Util.showMessage(vp.getContext(),getResources().getString(R.string.BORING_CALC_ERROR),getResources().getString(R.string.BORING_ZONE_ERROR));
            } else if (!this.tP.getField(cNamesP[7]).values.get(this.tP.currentRow).isEmpty() &&
                    !this.tP.getField(cNamesP[8]).values.get(this.tP.currentRow).isEmpty()) {
                double x = Util.toDouble(this.tP.getField(cNamesP[7]).values.get(this.tP.currentRow));
                double y = Util.toDouble(this.tP.getField(cNamesP[8]).values.get(this.tP.currentRow));
                Position pos = new Position(x, y, 0.0D, zone);
                Location location = pos.getLocation(system, nad);
                this.tP.getField("LATITUDE").update(this.tP.currentRow, String.valueOf(location.getLatitude()));
                this.tP.getField("LONGITUDE").update(this.tP.currentRow, String.valueOf(location.getLongitude()));
                Form.setSaveCancel(this.tP);
            }  else {
                Util.showMessage(getResources().getString(R.string.BORING_CALC_ERROR),getResources().getString(R.string.BORING_XY_ERROR));
            }
        }
        this.showData();
    }

    /**
     * Stores a GPS fix in the current record and in the latitude and longitude fields, remembers
     * it as the last fix for the duplicate check, and converts it to X/Y when Param.getCalcXY is
     * set; a null fix changes nothing.
     */
    private void saveLocation(Context context, Location location) {
        if (location == null) {
            return;
        }
        tP.getField("LATITUDE").update(tP.currentRow, String.valueOf(location.getLatitude()));
        tP.getField("LONGITUDE").update(tP.currentRow, String.valueOf(location.getLongitude()));

        editText = (EditText) vp.findViewById(FLD_LONGITUDE);
        editText.setText(tP.getField("LONGITUDE").get(tP.currentRow));
        editText = (EditText) vp.findViewById(FLD_LATITUDE);
        editText.setText(tP.getField("LATITUDE").get(tP.currentRow));

        Pref.setString(context, "geotab", "LastLat", String.valueOf(location.getLatitude()));
        Pref.setString(context, "geotab", "LastLon", String.valueOf(location.getLongitude()));

        if (Param.getCalcXY()) {
            calculate(true);
        }

    }

    /**
     * Saves the menu for later icon updates, shows the map and GPS items, and reflects whether GPS
     * is enabled.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menuItem = menu;
        menu.findItem(R.id.gmap).setVisible(true);
        // The map icon starts dimmed; setGmapIcon then raises it if both coordinates exist.
        menu.findItem(R.id.gmap).getIcon().setAlpha(68);
        setGmapIcon();
        menu.findItem(R.id.gps).setVisible(true);
        menu.findItem(R.id.gps).setEnabled(Info.enableGPS);
        menu.findItem(R.id.gps).getIcon().setAlpha(Info.enableGPS ? 255 : 68);
        menu.findItem(R.id.enable_gps).setVisible(true);
        menu.findItem(R.id.enable_gps).setChecked(Info.enableGPS);
    }

    /**
     * Handles form menu actions, then rereads the depth unit, reapplies the unit filters and
     * redraws after every item; it returns false, so the item is not reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.edit_lists) {
            // The flag makes onResume restart the activity when the user returns from list
            // editing.
            editingTable = Form.startEditLists(context, getTableName(), "");

        } else if (itemId == R.id.select_fields) {
            // Field selection starts only after a successful save, for the trench or boring table
            // depending on the tab.
            if (Form.saveData(vp)) {
                selectingFields = Form.startSelectFields(context, dataType == TVB_TRENCH ? Sql.TRENCH : Sql.BORING);
            }
        } else if (itemId == R.id.complete_form) {
            if (Form.saveData(vp)) {
                if (Info.formColumnar) {
                    editingTable = Form.startMoreTables(context, dataType == TVB_TRENCH ? Sql.TRENCH : Sql.BORING, "");
                } else {
                    editingTable = Form.startTableForm(Info.getContext(), (dataType == TVB_TRENCH ? Sql.TRENCH : Sql.BORING), Info.currentSite, Info.currentBoring,Info.currentSample);
                }
            }
        } else if (itemId == R.id.trash) {
            askTrashRecords();


        } else if (itemId == R.id.delete_data) {
            askDeleteRecord();

        } else if (itemId == R.id.enable_gps) {
            // Toggles GPS, stores the choice in preferences, and creates or stops the GPS helper.
            Info.enableGPS = !Info.enableGPS;
            item.setChecked(Info.enableGPS);
            Pref.setBoolean(context, "geotab", "EnableGPS", Info.enableGPS);
            menuItem.findItem(R.id.gps).setEnabled(Info.enableGPS);
            menuItem.findItem(R.id.gps).getIcon().setAlpha(Info.enableGPS ? 255 : 68);
            if (Info.enableGPS) {
                gps = new Gps(context);
            } else
                gps.stopUsingGPS();

        } else if (itemId == R.id.gps) {
            if (!Info.enableGPS) {
                Util.showMessage(context, getResources().getString(R.string.GPS_ERROR2), getResources().getString(R.string.GPS_ACTIVATE2));
                return true;
            } else {
                // The helper is created when it is missing, for example when GPS was enabled in
                // preferences after this view was built.
                if (gps == null) {
                    gps = new Gps(context);
                }
                location = gps.getLocation();
                if (!gps.isEnabled()) {
                    Util.showMessage(context, getResources().getString(R.string.GPS_ERROR), getResources().getString(R.string.GPS_ACTIVATE));
                } else if (location == null) {
                    Util.showMessage(context, "", getResources().getString(R.string.GPS_LOCATE));
                } else {
                    String lastLat = Pref.getString(context, "geotab", "LastLat", "");
                    String lastLon = Pref.getString(context, "geotab", "LastLon", "");
                    String currentLat = String.valueOf(location.getLatitude());
                    String currentLon = String.valueOf(location.getLongitude());

                    // A fix whose text matches the last saved one exactly, for example latitude
                    // "45.5" both times, asks for confirmation before it is saved again.
                    if (lastLat.equals(currentLat) && lastLon.equals(currentLon)) {
                        String msg = getResources().getString(R.string.GPS_IDENTICAL) + currentLat + "  Longitude: " + currentLon;
                        msg += getResources().getString(R.string.GPS_IDENTICAL2) + lastLat + "  Longitude: " + lastLon;
                        msg += getResources().getString(R.string.GPS_SAVE_NEW);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(msg);
                        builder.setCancelable(false);
                        builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveLocation(context, location);
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        Util.builderShow(builder);

                    } else {
                        saveLocation(context, location);
                    }
                }
            }
        } else if (itemId == R.id.gmap) {
            // Opens the map at the latitude and longitude currently shown, only when both are
            // filled.
            EditText latView = vp.findViewById(FLD_LATITUDE);
            EditText lonView = vp.findViewById(FLD_LONGITUDE);
            if (!latView.getText().toString().isEmpty() && !lonView.getText().toString().isEmpty()) {
                Intent nextActivity = new Intent(context, GMap.class);
                nextActivity.putExtra("latitude", latView.getText().toString());
                nextActivity.putExtra("longitude", lonView.getText().toString());
                startActivity(nextActivity);
            }
        } else if (itemId == R.id.cancel) {
            // Cancel restores the boring number captured when the page was shown.
            Info.currentBoring = previousBoring;
        }

        // The unit may have been changed by another screen, so it is read again before the redraw.
        mDepthUnits = Pref.getString(context, "geotab", "BoringDepthUnits", "m");

        FieldFilter.conversionFilter(vp,mDepthUnits,"");

        showData();

        return false;
    }

    /**
     * Asks whether to delete the casing rows marked with bit 0x10 of their flag; on yes, only
     * marked rows that also have bit 2 are deleted from the database, and the list is reloaded. On
     * no, the 0x10 bit is cleared and the row checkboxes are unchecked.
     */
    private void askTrashRecords() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.DELETE_MSG2) + tS.name + " ?");
        builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean deleted = true;
                for (int row = 0; row < tS.nbrRows(); row++) {
                    if ((tS.flags.get(row) & 0x10) == 0) {
                        continue;
                    }
                    // deleteRow returning less than 1 counts as a failure; the menu and the list
                    // are then left as they are.
                    if ((tS.flags.get(row) & 2) != 0 && tS.deleteRow(row) < 1) {
                        deleted = false;
                    }
                } // for row
                if (deleted) {
                    Form.getMenu().findItem(R.id.trash).setVisible(false); // Make invisible after delete
                    Info.newData = true;
                    getCasings(true);
                    showData();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int row = 0; row < tS.nbrRows(); row++) {
                    if ((tS.flags.get(row) & 0x10) != 0) {
                        // Subtracting 0x10 clears the bit, because this branch runs only when the
                        // bit is set.
                        tS.flags.set(row, tS.flags.get(row) - 0x10);
                        ((CheckBox) vp.findViewById(Text.getId(row, -1))).setChecked(false);
                    }
                } // for row
                Form.getMenu().findItem(R.id.trash).setVisible(false); // Make invisible after cancel
            }
        });
        Util.builderShow(builder);
    }

    /**
     * Asks whether to delete the shown record: tT on the trench tab, otherwise tP. Row 0 is
     * deleted from the database only when bit 2 of its flag is set. The in-memory table is then
     * cleared and the activity closes, with the current boring reset for the basic and water tabs.
     */
    private void askDeleteRecord() {
        final Table t =  dataType == 4 ? tT : tP;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.DELETE_MSG) + t.name + " ?");
        builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean deleted = true;
                if (t.nbrRows() > 0) {
                    if ((t.flags.get(0) & 2) != 0) {
                        if (t.deleteRow(0) < 1) {
                            deleted = false;
                        }
                    }
                }
                if (deleted) {
                    t.clear();
                    Info.newData = true;
                    if ((dataType == TVB_BASIC) || (dataType == TVB_WATER))  {
                        Info.currentBoring = "";
                    }
                    getActivity().finish();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        Util.builderShow(builder);
    }

    /**
     * Returning from list editing or field selection restarts the activity with this form's name,
     * so the changed lists and fields are loaded; then the current tab is redrawn without a
     * reload, because setType sees the same index.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (editingTable || selectingFields) {
            Intent refresh = getActivity().getIntent();
            refresh.putExtra("form_name", getFormName());
            getActivity().finish();
            startActivity(refresh);
        } // restart the Activity
        selectingFields = false;
        editingTable = false;
        setType(dataType - 1);
    }

    /**
     * Called when the pager shows or hides this page. A visible page registers as the current
     * form; if the fragment is resumed, showing it refreshes keys, coordinates and the tab, and
     * hiding it saves pending edits. When the fragment is not resumed, newTable is set so the next
     * view creation reloads the table.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            Form.setCurrent(mFormName);
            Form.setView(vp);
        }
        if (this.isResumed()) {
            previousBoring = Info.currentBoring;
            if (tP == null) {
                return;
            } else if (isVisibleToUser) {
                if (!Info.currentSite.isEmpty() && tP.getField(Sql.SITE_NO).get(tP.currentRow).isEmpty()) {
                    tP.getField(Sql.SITE_NO).set(tP.currentRow, Info.currentSite);
                }
                if (Info.currentBoring.isEmpty()) {
                    askForKey(true, null);
                }
                getActivity().setTitle(Info.activityTitle());
                showCurrentSystemAndZone();
                onResume();
            } else {
                // Saving on hide is skipped when the orientation changed since the page was last
                // shown; a failed save shows a message.
                if ((frmOrientation == Info.getOrientation(context)) && (!Form.saveData(vp))) {
                    Util.showMessage(getContext(), "", getResources().getString(R.string.SAVE_ERROR));
                }
            }
            frmOrientation = Info.getOrientation(context);
        } else {
            newTable = true;
            previousBoring = Info.currentBoring;
        }
    }

    /**
     * Creates the fragment with the given text stored in its arguments under the key "msg".
     */
    public static Boring newInstance(String text) {

        Boring f = new Boring();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }
}

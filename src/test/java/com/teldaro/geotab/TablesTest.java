/*
 * Drives the app's table screens through Robolectric on the English template database, as a user
 * would: opening them from menus, typing, clicking and picking from drop-downs. Each change is
 * then read straight from the database file with SQL. Every test begins with start, which resets
 * the app's static state and answers the first-start dialogs. The helper next, or run when the
 * test needs the controller, takes the activity the app started last and brings it to the screen.
 * The other helpers act on or read back what is shown. When a screen is paused before a child
 * screen opens and resumed after it closes, the resume may start a fresh copy, which next then
 * catches.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tables, queries, lists and properties screens, each opened where the app opens it, on the
 * English template database; every change is read back from the database file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class TablesTest {

    /** A device's first start: setup's CREATE, then the restart it asks for. */
    private static Geotab start() {
        // A first start is a new process, but the sandbox and the app's static state outlive a
        // test: Pref keeps the context it met first, and the selections, query and table stay.
        ReflectionHelpers.setStaticField(Pref.class, "mContext", RuntimeEnvironment.getApplication());
        // Clearing the remembered sample, table and where clause and raising newTable makes every
        // test begin the way a fresh process would, whatever the test before it left behind.
        Info.currentSample = "";
        Info.currentTable = "";
        MoreTables.setWhere("");
        MoreTables.newTable = true;
        // Each yes() presses the positive button of whatever alert dialog is latest and then idles
        // the looper, so the second call acts on the dialog the first one led to. The activity
        // returned is the one Info reports, not the one built on this line.
        Robolectric.buildActivity(Geotab.class).setup();
        yes();
        yes();
        return (Geotab) Info.getActivity();
    }

    /**
     * Runs the tasks queued on the main looper, so posted handler work and dialog callbacks finish
     * before the next step or assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, run to the screen. */
    private static <T extends Activity> T next(Class<T> type) {
        return run(type).get();
    }

    private static <T extends Activity> ActivityController<T> run(Class<T> type) {
        // Takes the intent of the activity the app started last. If nothing was started it is null
        // and the next line throws, rather than failing with a clear assertion message.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built with the app's own intent so its extras reach it, and setup
        // carries it through create, start and resume. Returning the controller lets a test pause
        // and later resume it around a child screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The rows of a query on the database file, one "a|b|c" string a row. */
    private static String db(String sql) {
        // Opens its own read-write connection on every call and closes it afterwards, so it sees
        // whatever the app has written to the file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READWRITE);
        StringBuilder out = new StringBuilder();
        // Only text beginning with the exact, case-sensitive word Select is run as a query.
        // Anything else is executed as a statement and returns an empty string.
        if (!sql.startsWith("Select")) db.execSQL(sql);
        else try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // The first column of the first row gets no separator, the first column of each
                // later row gets ;, and the other columns get |. For rows (C1, First) and (C2,
                // Second) this builds C1|First;C2|Second. A SQL NULL comes back from getString as
                // null and is appended as the word null.
                for (int i = 0; i < c.getColumnCount(); i++)
                    out.append(i == 0 ? (out.length() == 0 ? "" : ";") : "|").append(c.getString(i));
            }
        }
        db.close();
        return out.toString();
    }

    /** Types into a field as a user does: focus, text, leave. */
    private static void type(View v, String text) {
        // Focusing the field before setting the text, and clearing focus after, lets any
        // focus-change listener the app attaches see the field entered and left around the new
        // text. setText alone would not give it that.
        EditText et = (EditText) v;
        et.requestFocus();
        et.setText(text);
        et.clearFocus();
    }

    private static void pick(String item) {
        // Acts on the most recent popup menu shown. The title must match exactly, and the popup's
        // own click listener is called as a tap would call it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem m = popup.getMenu().getItem(i);
            if (m.getTitle().toString().equals(item)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(m);
                popup.dismiss();
                return;
            }
        }
        // An item that is not in the popup fails the test with its name.
        throw new AssertionError(item + " not offered");
    }

    private static String text(Activity a, int id) {
        // Throws if no view has the id or it is not an EditText.
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void yes() {
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling after the click lets the button's handler, and any dialog it opens, finish before
        // the caller goes on.
        dialog.getButton(button).performClick();
        idle();
    }

    /** A site S1 with a boring B1, made current through the main menu's choosers. */
    private static Geotab startOnBoring() {
        // The rows are written straight into the file, then chosen through the site and boring
        // choosers so the app's own current selection points at them.
        Geotab geotab = start();
        db("Insert into SITE (SITE_NO, UNIT_SYSTEM) values ('S1', 'SI')");
        db("Insert into BORING (SITE_NO, BORING_NO, TOTAL_DEPTH) values ('S1', 'B1', 10)");
        shadowOf(geotab).clickMenuItem(R.id.query_site);
        // Each chooser list is clicked at position 1, and the looper idled, so the choice is
        // applied before the next menu opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        shadowOf(geotab).clickMenuItem(R.id.query_boring);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        return geotab;
    }

    /** The views of a screen, depth first. */
    private static List<View> views(View root) {
        // Pre-order recursion: a group comes before its children, and a leaf gives a one-element
        // list.
        List<View> all = new ArrayList<>();
        all.add(root);
        // The instanceof test sits in the loop condition, so a view that is not a group ends the
        // loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    /** The edit text bound to a column. */
    private static EditText field(Activity a, String column) {
        // The match must be an EditText tagged with a Field of that column name and be shown, so a
        // copy of the column in a hidden part of the layout is skipped. The first match in
        // depth-first order wins.
        for (View v : views(a.getWindow().getDecorView()))
            if (v instanceof EditText && v.getTag() instanceof Field && ((Field) v.getTag()).name.equals(column) && v.isShown())
                return (EditText) v;
        throw new AssertionError(column + " not shown");
    }

    /** The row of a grid whose first cell reads the given text. */
    private static ViewGroup row(Activity a, String first) {
        // Takes the first TableRow whose first child is a TextView reading exactly the given text.
        // The tests pass column names here and then reach the row's other cells by child index.
        for (View v : views(a.getWindow().getDecorView()))
            if (v instanceof TableRow && ((TableRow) v).getChildAt(0) instanceof TextView
                    && ((TextView) ((TableRow) v).getChildAt(0)).getText().toString().equals(first))
                return (ViewGroup) v;
        throw new AssertionError(first + " not listed");
    }

    /** What the latest drop-down offers; it is closed. */
    private static String offered() {
        // Titles are joined with commas in menu order, so the items City and Port give City,Port.
        // The popup is dismissed so that a later check sees a fresh one.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < popup.getMenu().size(); i++)
            items.append(i == 0 ? "" : ",").append(popup.getMenu().getItem(i).getTitle());
        popup.dismiss();
        return items.toString();
    }

    private static String message() {
        // Throws if there is no alert dialog or it has no message.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** TableForm from the main menu, set to show a grid (not the columnar form). */
    private static TableForm tableForm() {
        // With FormColumnar false, the tables menu item starts TableForm rather than MoreTables.
        // commit writes synchronously, so the flag is in place before start() runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("geotab", 0).edit().putBoolean("FormColumnar", false).commit();
        shadowOf(start()).clickMenuItem(R.id.moretables);
        return next(TableForm.class);
    }

    /** MoreTables from the main menu, on a table picked from its drop-down. */
    private static ActivityController<MoreTables> moreTablesOn(Geotab geotab, String table) {
        // The tests read view 51 back as the table name, and the view at 51 + Text.DDL_ID opens
        // the popup of table names that pick answers.
        shadowOf(geotab).clickMenuItem(R.id.moretables);
        ActivityController<MoreTables> more = run(MoreTables.class);
        more.get().findViewById(51 + Text.DDL_ID).performClick();
        pick(table);
        return more;
    }

    @Test
    public void moreTablesEditsAnyTableFromTheMainMenu() {
        Geotab geotab = start();
        MoreTables more = moreTablesOn(geotab, "CLIENT").get();
        // The key is typed in lower case and later read back as C1. btnAdd keeps C1 and opens a
        // second record, and Next from C1 finds C2 afterwards, so C2 is stored by the time Prev
        // returns to C1.
        type(more.findViewById(500), "c1");
        type(more.findViewById(501), "First");
        more.findViewById(R.id.btnAdd).performClick();
        type(more.findViewById(500), "C2");
        type(more.findViewById(501), "Second");
        more.findViewById(R.id.btnPrev).performClick();
        assertEquals("C1", text(more, 500));
        type(more.findViewById(501), "First, edited");
        more.findViewById(R.id.btnNext).performClick();
        assertEquals("C1|First, edited;C2|Second", db("Select CLIENT_NO, DESCRIPTION from CLIENT order by 1"));
        // After Next the record shown is C2, so deleting it after the confirmation leaves only the
        // edited C1.
        shadowOf(more).clickMenuItem(R.id.delete_data);
        yes();
        assertEquals("C1|First, edited", db("Select CLIENT_NO, DESCRIPTION from CLIENT"));
        // Home closes the editor. The later open then shows CLIENT in field 51, with the remaining
        // record's description.
        shadowOf(more).clickMenuItem(android.R.id.home);
        // The next open falls back to the table used last.
        shadowOf(geotab).clickMenuItem(R.id.moretables);
        more = next(MoreTables.class);
        assertEquals("CLIENT", text(more, 51));
        assertEquals("First, edited", text(more, 501));
    }

    @Test
    public void moreTablesEditsATableWithLowerCaseColumns() {
        Geotab geotab = start();
        // The table is made straight in the file with quoted lower-case column names. The select *
        // result ends in null because author is never filled.
        db("CREATE TABLE NOTE (\"note_no\" NVARCHAR(8) NOT NULL, \"remark\" NVARCHAR(80), \"author\" NVARCHAR(40), PRIMARY KEY (note_no))");
        MoreTables more = moreTablesOn(geotab, "NOTE").get();
        type(more.findViewById(500), "N1");
        type(more.findViewById(501), "First");
        more.findViewById(R.id.btnAdd).performClick();
        more.findViewById(R.id.btnPrev).performClick();
        type(more.findViewById(501), "First, edited");
        more.findViewById(R.id.btnNext).performClick();
        assertEquals("N1|First, edited|null", db("Select * from NOTE"));
    }

    @Test
    public void tableFormEditsTheGridFromTheMainMenu() {
        TableForm grid = tableForm();
        ((ViewGroup) grid.findViewById(R.id.tableSelection)).getChildAt(2).performClick();
        // The click on child 2 of the tableSelection container opens the table popup answered
        // here.
        pick("CLIENT");
        // Grid fields are numbered by block plus row: 2000 and 3000 are row 0's CLIENT_NO and
        // DESCRIPTION, and 2001 and 3001 are row 1's, as the read-back shows.
        type(grid.findViewById(2000), "c1");
        type(grid.findViewById(3000), "First");
        // Save and add row stores row 0 and appends an empty row 1. Row 0 is edited again later,
        // and a single tvSave then writes both rows.
        grid.findViewById(R.id.tvSaveAndAddRow).performClick();
        type(grid.findViewById(2001), "C2");
        type(grid.findViewById(3001), "Second");
        type(grid.findViewById(3000), "First, edited");
        grid.findViewById(R.id.tvSave).performClick();
        assertEquals("C1|First, edited;C2|Second", db("Select CLIENT_NO, DESCRIPTION from CLIENT order by 1"));
        // 1000 is row 0's deletion box. With it ticked, tvSave deletes C1 once the confirmation is
        // accepted, instead of saving.
        grid.findViewById(1000).performClick();
        grid.findViewById(R.id.tvSave).performClick();
        yes();
        assertEquals("C2|Second", db("Select CLIENT_NO, DESCRIPTION from CLIENT"));
    }

    @Test
    public void tableFormLeftBeforeATableIsChosen() {
        TableForm grid = tableForm();
        // With no table picked, save and add row has nothing to act on. What matters is that back
        // still finishes the screen afterwards.
        grid.findViewById(R.id.tvSaveAndAddRow).performClick();
        grid.onBackPressed();
        assertTrue(grid.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void formQueryNarrowsMoreTablesToTheMatchingRows() {
        Geotab geotab = start();
        db("Insert into CLIENT (CLIENT_NO, DESCRIPTION) values ('C1', 'Port'), ('C2', 'City'), ('C3', 'Port')");
        ActivityController<MoreTables> more = moreTablesOn(geotab, "CLIENT");
        more.get().findViewById(R.id.btnQuery).performClick();
        // The editor is paused before FormQuery opens and resumed after the query runs. The resume
        // is followed by a new MoreTables start, which next catches.
        more.pause();
        FormQuery query = next(FormQuery.class);
        // FLD_ID + 1 is the condition field of the second column, DESCRIPTION, so Port selects C1
        // and C3.
        EditText condition = query.findViewById(FormQuery.FLD_ID + 1);
        type(condition, "Port");
        // Native graphics measure the typed value as the screen does: the field shows all of it.
        shadowOf(Looper.getMainLooper()).idle();
        // The width minus both total paddings is the area left for text, and it must hold the
        // measured width of Port.
        assertTrue(condition.getWidth() - condition.getTotalPaddingLeft() - condition.getTotalPaddingRight() >= condition.getPaint().measureText("Port"));
        query.findViewById(R.id.btnQuery).performClick();
        more.resume();
        MoreTables result = next(MoreTables.class);
        // Only C1 and C3 match. The result opens on C1, and one Next reaches C3, the last match,
        // which disables Next.
        assertEquals("C1", text(result, 500));
        result.findViewById(R.id.btnNext).performClick();
        assertEquals("C3", text(result, 500));
        assertFalse(result.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void selectFieldsAddsAFieldToTheSiteForm() {
        Geotab geotab = startOnBoring();
        shadowOf(geotab).clickMenuItem(R.id.formsite);
        ActivityController<Form> form = run(Form.class);
        shadowOf(form.get()).clickMenuItem(R.id.select_fields);
        form.pause();
        SelectFields select = next(SelectFields.class);
        ViewGroup region = row(select, "REGION_NO");
        // Child 1 of a row is the checkbox and child 6 the title field. Ticking REGION_NO and
        // titling it Region stores HIDE 0 and TITLE Region under RNAME GEOTAB.
        region.getChildAt(1).performClick();
        type(region.getChildAt(6), "Region");
        select.findViewById(R.id.tvOk).performClick();
        assertEquals("0|Region", db("Select HIDE, TITLE from REPORT_COL where RNAME = 'GEOTAB' and TNAME = 'SITE' and CNAME = 'REGION_NO'"));
        // Resuming the paused site form is followed by a new Form start, and that form now shows
        // REGION_NO for typing.
        form.resume();
        Form site = next(Form.class);
        type(field(site, "REGION_NO"), "NORTH");
        site.findViewById(R.id.btnSave).performClick();
        assertEquals("NORTH", db("Select REGION_NO from SITE"));
    }

    @Test
    public void selGridDescribesASample() {
        Geotab geotab = startOnBoring();
        db("Insert into SAMPLE (SITE_NO, BORING_NO, SAMPLE_NO, STATE, TYPE, DEPTH, LENGTH) values ('S1', 'B1', '1', 'R', 'SS', 0, 0.6)");
        shadowOf(geotab).clickMenuItem(R.id.formsampling);
        Form form = next(Form.class);
        EditText description = field(form, "DESCRIPTION");
        // The drop-down button beside DESCRIPTION opens the description grid dialog rather than a
        // list.
        form.findViewById(description.getId() + Text.DDL_ID).performClick();
        Dialog grid = ShadowDialog.getLatestDialog();
        // Going by the assertions, these three clicks and OK give the text Sandy clay, firm. in
        // the field, and PROP 12, CODE1 CS and CODE3 C3 in the saved row.
        grid.findViewById(R.id.rbC1).performClick();
        grid.findViewById(R.id.rbS2).performClick();
        grid.findViewById(R.id.cbConsistency3).performClick();
        grid.findViewById(R.id.tvOk).performClick();
        // Idling lets the OK handler fill the field before the form is saved.
        idle();
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("Sandy clay, firm.", description.getText().toString());
        assertEquals("12|CS|C3|Sandy clay, firm.", db("Select PROP, CODE1, CODE3, DESCRIPTION from SAMPLE"));
    }

    @Test
    public void editListsAddsAColouredValueToAFieldList() {
        Geotab geotab = start();
        MoreTables more = moreTablesOn(geotab, "CLIENT").get();
        shadowOf(more).clickMenuItem(R.id.edit_lists);
        EditLists lists = next(EditLists.class);
        // 9000 opens row 0's column drop-down, and the pick REMARK becomes its CNAME. 4000 and
        // 5000 are that row's value and description.
        lists.findViewById(9000).performClick();
        pick("REMARK");
        type(lists.findViewById(4000), "A");
        type(lists.findViewById(5000), "Alpha");
        // 10000 opens row 0's colour dialog. After the view 2009 in it is clicked and OK is
        // pressed, row 0's colour field 7000 shows 9127187, the number later stored in COLOR.
        lists.findViewById(10000).performClick();
        AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        colours.findViewById(2009).performClick();
        press(colours, AlertDialog.BUTTON_POSITIVE);
        assertEquals("9127187", text(lists, 7000));
        // 8000 is the pattern field. TNAME CLIENT is never typed: it comes from the table open in
        // MoreTables.
        type(lists.findViewById(8000), "12");
        lists.findViewById(R.id.tvOk).performClick();
        assertEquals("CLIENT|REMARK|A|Alpha|9127187|12", db("Select TNAME, CNAME, CVALUE, DESCR, COLOR, PATTERN from LIST_ENG where TNAME = 'CLIENT'"));
    }

    @Test
    public void propertiesAreDefinedAndTheirValuesEditedPerSample() {
        Geotab geotab = startOnBoring();
        db("Insert into SAMPLE (SITE_NO, BORING_NO, SAMPLE_NO, STATE, TYPE, DEPTH, LENGTH) values ('S1', 'B1', '1', 'R', 'SS', 1.5, 0.6)");
        db("Insert into PROPERTY_VALUE (SITE_NO, BORING_NO, SAMPLE_NO, PROPERTY, DEPTH_TOP, DEPTH_BOTTOM, VALUE1) values ('S1', 'B1', '1', 'VOC', 1.5, 2.1, 7)");
        shadowOf(geotab).clickMenuItem(R.id.formsampling);
        Form form = next(Form.class);
        shadowOf(form).clickMenuItem(R.id.edit_properties);
        EditProperties properties = next(EditProperties.class);
        // Row 2 comes after the properties already defined. Only a name and a category are typed,
        // and OK stores PH with the type 3, format %7.3f, rank 1 and list 2 the screen fills in.
        type(properties.findViewById(2002), "PH");
        type(properties.findViewById(3002), "CHEM");
        properties.findViewById(R.id.tvOk).performClick();
        assertEquals("PH|3|CHEM|%7.3f|1|2", db("Select PROPERTY, TYPE, CATEGORY, FORMAT, RANK, LIST from PROPERTIES where PROPERTY = 'PH'"));
        shadowOf(form).clickMenuItem(R.id.prop_values);
        EditPropValues values = next(EditPropValues.class);
        // The values screen opens on the form's sample, and its one VOC row is edited in place.
        // Saving turns VALUE1 from 7 into 7.25 while the depths stay 1.5 and 2.1.
        assertEquals("1", text(values, 8000));
        type(values.findViewById(5000), "7.25");
        values.findViewById(R.id.tvSave).performClick();
        assertEquals("1.5|2.1|7.25", db("Select DEPTH_TOP, DEPTH_BOTTOM, VALUE1 from PROPERTY_VALUE"));
    }

    @Test
    public void multiLineEditsALongTextOnALongPress() {
        Geotab geotab = start();
        MoreTables more = moreTablesOn(geotab, "CLIENT").get();
        type(more.findViewById(500), "C1");
        // A long press on field 502, which holds REMARK here, opens the multi-line editor. The
        // newline in the text survives OK and Save into the row.
        more.findViewById(502).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etMultiLine)).setText("Gate code 12\nCall first");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        more.findViewById(R.id.btnSave).performClick();
        assertEquals("C1|Gate code 12\nCall first", db("Select CLIENT_NO, REMARK from CLIENT"));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void moreTablesNeedsTheKeyLocksItOnceSavedAndSavesBeforeLeaving() {
        Geotab geotab = start();
        MoreTables more = moreTablesOn(geotab, "CLIENT").get();
        // Saving without a key shows the FIELD_REQUIRED message and writes nothing. Once C1 is
        // saved, the key field is disabled, so the key cannot be changed afterwards.
        type(more.findViewById(501), "No key");
        more.findViewById(R.id.btnSave).performClick();
        assertTrue(message().contains(more.getString(R.string.FIELD_REQUIRED)));
        assertEquals("", db("Select * from CLIENT"));
        type(more.findViewById(500), "C1");
        more.findViewById(R.id.btnSave).performClick();
        assertFalse(more.findViewById(500).isEnabled());
        // Field selection saves the record first.
        type(more.findViewById(501), "Edited");
        shadowOf(more).clickMenuItem(R.id.select_fields);
        assertEquals("C1|Edited", db("Select CLIENT_NO, DESCRIPTION from CLIENT"));
        // The started activity is only inspected, not built, so the editor stays open for the
        // cancel that follows.
        assertEquals(SelectFields.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // A form closed by cancel leaves the next one a table to load.
        shadowOf(more).clickMenuItem(R.id.cancel);
        assertTrue(more.isFinishing());
        shadowOf(geotab).clickMenuItem(R.id.moretables);
        assertEquals("C1", text(next(MoreTables.class), 500));
    }

    @Test
    public void moreTablesOpensOnTheRecordOfTheFormThatCallsIt() {
        Geotab geotab = startOnBoring();
        db("Insert into SAMPLE (SITE_NO, BORING_NO, SAMPLE_NO, STATE, TYPE, DEPTH, LENGTH) values ('S1', 'B1', '1', 'R', 'SS', 1.5, 0.6)");
        shadowOf(geotab).clickMenuItem(R.id.formboring);
        // complete_form on the boring form opens MoreTables on BORING at the current boring, and
        // its field 501 shows B1.
        shadowOf(next(Form.class)).clickMenuItem(R.id.complete_form);
        MoreTables more = next(MoreTables.class);
        assertEquals("BORING", text(more, 51));
        assertEquals("B1", text(more, 501));
        shadowOf(more).clickMenuItem(android.R.id.home);
        // A property's name in the sample form opens its definition.
        shadowOf(geotab).clickMenuItem(R.id.formsampling);
        // The view at Text.getId(1, 5) in the sample form opens MoreTables on a single property,
        // LEL, so Next starts disabled.
        next(Form.class).findViewById(Text.getId(1, 5)).performClick();
        more = next(MoreTables.class);
        assertEquals("LEL", text(more, 500));
        assertFalse(more.findViewById(R.id.btnNext).isEnabled());
    }

    @Test
    public void moreTablesAndTableFormSwitchToEachOtherOnTheSameTable() {
        Geotab geotab = start();
        db("Insert into CLIENT (CLIENT_NO, DESCRIPTION) values ('C1', 'Port')");
        MoreTables more = moreTablesOn(geotab, "CLIENT").get();
        // frm_datasheet finishes the columnar editor and starts TableForm on the same table, where
        // Port sits in row 0's description.
        shadowOf(more).clickMenuItem(R.id.frm_datasheet);
        assertTrue(more.isFinishing());
        TableForm grid = next(TableForm.class);
        assertEquals("Port", text(grid, 3000));
        // frm_columnar goes back to MoreTables on the same record and stores FormColumnar true in
        // the geotab preferences.
        shadowOf(grid).clickMenuItem(R.id.frm_columnar);
        assertEquals("Port", text(next(MoreTables.class), 501));
        assertTrue(Pref.getBoolean(grid, "geotab", "FormColumnar", false));
    }

    @Test
    public void tableFormKeepsItsTableAndQueryThroughARestartAndSortsTheResult() {
        // Setting the grid flag before start makes the tables menu open TableForm straight away.
        RuntimeEnvironment.getApplication().getSharedPreferences("geotab", 0).edit().putBoolean("FormColumnar", false).commit();
        Geotab geotab = start();
        db("Insert into PROPERTIES (PROPERTY, TYPE, RANK) values ('PH', '3', 2)");
        shadowOf(geotab).clickMenuItem(R.id.moretables);
        ActivityController<TableForm> grid = run(TableForm.class);
        ((ViewGroup) grid.get().findViewById(R.id.tableSelection)).getChildAt(2).performClick();
        pick("PROPERTIES");
        // The query form's ninth condition field, FLD_ID + 8, takes 2, and the result holds two
        // rows, PH and LEL.
        grid.get().findViewById(R.id.btnQuery).performClick();
        grid.pause();
        FormQuery query = next(FormQuery.class);
        type(query.findViewById(FormQuery.FLD_ID + 8), "2");
        query.findViewById(R.id.btnQuery).performClick();
        grid.resume();
        TableForm result = next(TableForm.class);
        // The view tagged PROPERTY-0 opens a sort popup. Descending puts PH before LEL, and the
        // blank entry row comes last as row 2.
        for (View v : views(result.getWindow().getDecorView()))
            if ("PROPERTY-0".equals(v.getTag())) v.performClick();
        pick(result.getString(R.string.DESCENDING));
        assertEquals("PH", text(result, 2000));
        assertEquals("LEL", text(result, 2001));
        assertEquals("", text(result, 2002));
        // The blank entry row cannot be ticked for deletion.
        result.findViewById(1002).performClick();
        assertFalse(((CheckBox) result.findViewById(1002)).isChecked());
        // With nothing ticked or changed, Save stays disabled.
        assertFalse(result.findViewById(R.id.tvSave).isEnabled());
    }

    @Test
    public void formQueryRefusesAnEmptyResultListsValuesUnderTheOtherConditionsAndRecallsTheLast() {
        Geotab geotab = start();
        db("Insert into CLIENT (CLIENT_NO, DESCRIPTION) values ('C1', 'Port'), ('C2', 'City'), ('C3', 'Port')");
        ActivityController<MoreTables> more = moreTablesOn(geotab, "CLIENT");
        more.get().findViewById(R.id.btnQuery).performClick();
        FormQuery query = next(FormQuery.class);
        // C9 matches no client, so the query form shows QUERY_NORETURN and leaves the where clause
        // empty. Resuming the editor therefore starts nothing new.
        type(query.findViewById(FormQuery.FLD_ID), "C9");
        query.findViewById(R.id.btnQuery).performClick();
        assertEquals(query.getString(R.string.QUERY_NORETURN), message());
        assertEquals("", MoreTables.getWhere());
        more.pause().resume();
        // No restart: the last activity started is still the start's permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        more.get().findViewById(R.id.btnQuery).performClick();
        query = next(FormQuery.class);
        // DDL_ID + 1 offers the distinct DESCRIPTION values of the rows the other conditions
        // allow: City,Port with no condition, and only City once CLIENT_NO is C2.
        query.findViewById(FormQuery.DDL_ID + 1).performClick();
        assertEquals("City,Port", offered());
        type(query.findViewById(FormQuery.FLD_ID), "C2");
        query.findViewById(FormQuery.DDL_ID + 1).performClick();
        assertEquals("City", offered());
        query.findViewById(R.id.btnQuery).performClick();
        // The stored clause starts with a space and quotes the value, ready to be appended to a
        // select.
        assertEquals(" WHERE CLIENT_NO = 'C2'", MoreTables.getWhere());
        more.get().findViewById(R.id.btnQuery).performClick();
        query = next(FormQuery.class);
        // In a fresh query form, btnF7 recalls the last condition, C2, into the CLIENT_NO field.
        query.findViewById(R.id.btnF7).performClick();
        assertEquals("C2", text(query, FormQuery.FLD_ID));
    }

    @Test
    public void selectFieldsForcesTheFormsOwnFieldsOrdersByRankAndResets() {
        Geotab geotab = startOnBoring();
        shadowOf(geotab).clickMenuItem(R.id.formsite);
        Form form = next(Form.class);
        shadowOf(form).clickMenuItem(R.id.select_fields);
        SelectFields select = next(SelectFields.class);
        // SITE_NO is one of the site form's own fields, so its box comes ticked and cannot be
        // changed.
        CheckBox siteNo = (CheckBox) row(select, "SITE_NO").getChildAt(1);
        assertTrue(siteNo.isChecked() && !siteNo.isEnabled());
        // Child 2 of each row is the rank. REGION_NO gets 5 and CLIENT_NO gets 4, so getList
        // returns only the two ticked extras, CLIENT_NO first.
        for (String[] field : new String[][] {{"REGION_NO", "5"}, {"CLIENT_NO", "4"}}) {
            row(select, field[0]).getChildAt(1).performClick();
            type(row(select, field[0]).getChildAt(2), field[1]);
        }
        select.findViewById(R.id.tvOk).performClick();
        assertArrayEquals(new String[] {"CLIENT_NO", "REGION_NO"}, SelectFields.getList("SITE", Site.staticFields()));
        // Opened from a table editor, visibility and rank are not offered.
        MoreTables more = moreTablesOn(geotab, "SITE").get();
        shadowOf(more).clickMenuItem(R.id.select_fields);
        select = next(SelectFields.class);
        // Opened from MoreTables, the checkbox and the rank are disabled. Reset with confirmation
        // then deletes every REPORT_COL row for SITE.
        assertFalse(row(select, "REGION_NO").getChildAt(1).isEnabled());
        assertFalse(row(select, "REGION_NO").getChildAt(2).isEnabled());
        select.findViewById(R.id.tvReset).performClick();
        yes();
        assertEquals("", db("Select * from REPORT_COL where TNAME = 'SITE'"));
    }

    @Test
    public void selGridAveragesTheDescribedSamplesIntoAStratumThenDescribesIt() {
        Geotab geotab = startOnBoring();
        db("Insert into SAMPLE (SITE_NO, BORING_NO, SAMPLE_NO, STATE, TYPE, DEPTH, LENGTH, PROP, CODE1, DESCRIPTION) values"
                + " ('S1', 'B1', '1', 'R', 'SS', 0, 0.6, '1', 'C', 'Clay.'), ('S1', 'B1', '2', 'R', 'SS', 0.6, 0.6, '12', 'CS', 'Sandy clay.')");
        shadowOf(geotab).clickMenuItem(R.id.formsampling);
        Form form = next(Form.class);
        // Next moves to sample 2, and the stratum dialog spans both samples. The depth reads
        // 1.200, which is sample 2's depth 0.6 plus its length 0.6.
        form.findViewById(R.id.btnNext).performClick();
        shadowOf(form).clickMenuItem(R.id.stratum);
        Dialog grid = ShadowDialog.getLatestDialog();
        assertEquals("1.200", ((EditText) grid.findViewById(R.id.etDepth)).getText().toString());
        // Idling after OK lets the stratum row be written before it is read.
        grid.findViewById(R.id.tvOk).performClick();
        idle();
        // Clay is the main part of both samples, sand a second one in half of them.
        assertEquals("0|1.2|S|13|CS|Clay, some sand.", db("Select DEPTH_TOP, DEPTH_BOTTOM, TYPE, PROP, CODE1, DESCRIPTION from STRATIGRAPHY"));
        // The stratigraphy form opens the grid on its rows too.
        shadowOf(geotab).clickMenuItem(R.id.formstratig);
        form = next(Form.class);
        // On the stratum form the drop-down beside Text.getId(0, 5) opens the same grid. With rbG2
        // added, PROP 13 becomes 123, CODE1 CS becomes CGS and the text becomes Gravelly clay,
        // some sand.
        form.findViewById(Text.getId(0, 5) + Text.DDL_ID).performClick();
        grid = ShadowDialog.getLatestDialog();
        grid.findViewById(R.id.rbG2).performClick();
        grid.findViewById(R.id.tvOk).performClick();
        idle();
        // The form is closed with Home before the stratum row is read back.
        shadowOf(form).clickMenuItem(android.R.id.home);
        assertEquals("123|CGS|Gravelly clay, some sand.", db("Select PROP, CODE1, DESCRIPTION from STRATIGRAPHY"));
    }

    @Test
    public void selGridPreselectsFromNTakesAPatternCodeAndCancelKeepsTheRow() {
        Geotab geotab = startOnBoring();
        db("Insert into SAMPLE (SITE_NO, BORING_NO, SAMPLE_NO, STATE, TYPE, DEPTH, LENGTH, N, PROP, CODE1, DESCRIPTION) values"
                + " ('S1', 'B1', '1', 'R', 'SS', 0, 0.6, 12, '1', 'C', 'Old.')");
        shadowOf(geotab).clickMenuItem(R.id.formsampling);
        Form form = next(Form.class);
        EditText description = field(form, "DESCRIPTION");
        form.findViewById(description.getId() + Text.DDL_ID).performClick();
        Dialog grid = ShadowDialog.getLatestDialog();
        // The sample's N of 12 is shown on the grid, and consistency 4 is ticked from it before
        // any click.
        assertEquals("N = 12", ((TextView) grid.findViewById(R.id.tvN)).getText().toString());
        assertTrue(((CheckBox) grid.findViewById(R.id.cbConsistency4)).isChecked());
        // rbM1 is clicked and then Cancel, so the field keeps Old. and the row is not touched.
        grid.findViewById(R.id.rbM1).performClick();
        grid.findViewById(R.id.tvCancel).performClick();
        idle();
        assertEquals("Old.", description.getText().toString());
        form.findViewById(description.getId() + Text.DDL_ID).performClick();
        grid = ShadowDialog.getLatestDialog();
        ((Spinner) grid.findViewById(R.id.spinCode1)).setSelection(1);
        idle();
        grid.findViewById(R.id.tvOk).performClick();
        idle();
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("1|A|Asphalt.", db("Select PROP, CODE1, DESCRIPTION from SAMPLE"));
    }

    @Test
    public void editListsKeepsAnIncompleteRowErasesAColourAndDeletesTickedRows() {
        Geotab geotab = start();
        db("Insert into LIST_ENG (TNAME, CNAME, CVALUE, DESCR, RANK, COLOR) values ('CLIENT', 'REMARK', 'A', 'Alpha', 1, 255), ('CLIENT', 'REMARK', 'B', 'Beta', 2, null)");
        MoreTables more = moreTablesOn(geotab, "CLIENT").get();
        shadowOf(more).clickMenuItem(R.id.edit_lists);
        EditLists lists = next(EditLists.class);
        // Row 2 comes after the two inserted rows. A value with no column name makes OK show
        // FIELD_REQUIRED and keeps the screen open.
        type(lists.findViewById(4002), "C");
        lists.findViewById(R.id.tvOk).performClick();
        assertEquals(lists.getString(R.string.FIELD_REQUIRED), message());
        assertFalse(lists.isFinishing());
        type(lists.findViewById(3002), "REMARK");
        type(lists.findViewById(5002), "Gamma");
        // The neutral button of row 0's colour dialog erases the colour, so A's 255 is stored as
        // null.
        lists.findViewById(10000).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        lists.findViewById(R.id.tvOk).performClick();
        assertTrue(lists.isFinishing());
        assertEquals("A|null;B|null;C|null", db("Select CVALUE, COLOR from LIST_ENG where TNAME = 'CLIENT' order by 1"));
        shadowOf(more).clickMenuItem(R.id.edit_lists);
        lists = next(EditLists.class);
        // Reopened, row 2 reads B. Ticking its box 1002 turns OK into DELETE, and confirming
        // removes B alone.
        assertEquals("B", text(lists, 4002));
        lists.findViewById(1002).performClick();
        assertEquals("DELETE", ((TextView) lists.findViewById(R.id.tvOk)).getText().toString());
        lists.findViewById(R.id.tvOk).performClick();
        yes();
        assertEquals("A;C", db("Select CVALUE from LIST_ENG where TNAME = 'CLIENT' order by 1"));
    }

    @Test
    public void propertyValuesAreEnteredPerSampleAndFollowTheSampleDepths() {
        Geotab geotab = startOnBoring();
        db("Insert into SAMPLE (SITE_NO, BORING_NO, SAMPLE_NO, STATE, TYPE, DEPTH, LENGTH) values ('S1', 'B1', '1', 'R', 'SS', 1.5, 0.6), ('S1', 'B1', '2', 'R', 'SS', 2.1, 0.6)");
        shadowOf(geotab).clickMenuItem(R.id.formsampling);
        Form form = next(Form.class);
        // The sample form shows VOC at Text.getId(0, 5) and its value at getId(0, 6). Saving
        // stores a value row spanning the sample, 1.5 to 2.1, that is, depth 1.5 plus length 0.6.
        assertEquals("VOC", text(form, Text.getId(0, 5)));
        type(form.findViewById(Text.getId(0, 6)), "3.5");
        form.findViewById(R.id.btnSave).performClick();
        assertEquals("1|VOC|1.5|2.1|3.5", db("Select SAMPLE_NO, PROPERTY, DEPTH_TOP, DEPTH_BOTTOM, VALUE1 from PROPERTY_VALUE"));
        // A value whose sample has moved shows and saves the sample's depths.
        db("Update SAMPLE set DEPTH = 1.4 where SAMPLE_NO = '1'");
        db("Insert into PROPERTY_VALUE (SITE_NO, BORING_NO, SAMPLE_NO, PROPERTY, DEPTH_TOP, DEPTH_BOTTOM, VALUE1) values ('S1', 'B1', '2', 'LEL', 2.1, 2.7, 10)");
        shadowOf(form).clickMenuItem(R.id.prop_values);
        EditPropValues values = next(EditPropValues.class);
        assertEquals("1.400", text(values, 3000));
        assertEquals(Color.RED, ((EditText) values.findViewById(3000)).getCurrentTextColor());
        values.findViewById(R.id.tvSave).performClick();
        assertEquals("1|1.4|2;2|2.1|2.7", db("Select SAMPLE_NO, DEPTH_TOP, DEPTH_BOTTOM from PROPERTY_VALUE order by 1"));
        shadowOf(form).clickMenuItem(R.id.prop_values);
        values = next(EditPropValues.class);
        // 1001 ticks row 1. Save asks first, then deletes that row, leaving only the VOC value.
        values.findViewById(1001).performClick();
        values.findViewById(R.id.tvSave).performClick();
        yes();
        assertEquals("VOC", db("Select PROPERTY from PROPERTY_VALUE"));
    }

    @Test
    public void editPropertiesNeedsANameAndDeletesTickedProperties() {
        Geotab geotab = startOnBoring();
        shadowOf(geotab).clickMenuItem(R.id.formsampling);
        Form form = next(Form.class);
        shadowOf(form).clickMenuItem(R.id.edit_properties);
        EditProperties properties = next(EditProperties.class);
        assertEquals("LEL", text(properties, 2000));
        // Record and add with a name already defined adds no row 3. With both names cleared, OK
        // refuses with FIELD_REQUIRED and the screen stays.
        type(properties.findViewById(2002), "LEL");
        properties.findViewById(R.id.tvRecordAndAddRow).performClick();
        assertNull(properties.findViewById(2003));           // a name already defined is not added
        type(properties.findViewById(2002), "");
        type(properties.findViewById(2000), "");
        properties.findViewById(R.id.tvOk).performClick();
        assertEquals(properties.getString(R.string.FIELD_REQUIRED), message());
        assertFalse(properties.isFinishing());
        type(properties.findViewById(2000), "LEL");
        // With LEL restored, ticking row 1 deletes the other property after the confirmation.
        properties.findViewById(1001).performClick();
        properties.findViewById(R.id.tvOk).performClick();
        yes();
        assertEquals("LEL", db("Select PROPERTY from PROPERTIES"));
    }

    @Test
    public void multiLineCustomisesAFieldAndEditsItsList() {
        Geotab geotab = start();
        MoreTables more = moreTablesOn(geotab, "CLIENT").get();
        more.findViewById(501).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Customize shows the field's settings. Clicking cbActive and setting the label Name store
        // HIDE 0 and TITLE Name for DESCRIPTION.
        dialog.findViewById(R.id.tvbCustomize).performClick();
        dialog.findViewById(R.id.cbActive).performClick();
        ((EditText) dialog.findViewById(R.id.etLabel)).setText("Name");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("0|Name", db("Select HIDE, TITLE from REPORT_COL where RNAME = 'GEOTAB' and TNAME = 'CLIENT' and CNAME = 'DESCRIPTION'"));
        more.findViewById(502).performLongClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The list button on the REMARK field shows a list editor in the dialog. After the neutral
        // and then the positive button, LIST_ENG holds G with Gate for CLIENT REMARK.
        dialog.findViewById(R.id.tvbList).performClick();
        ((EditText) dialog.findViewById(4000)).setText("G");
        ((EditText) dialog.findViewById(5000)).setText("Gate");
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("CLIENT|REMARK|G|Gate", db("Select TNAME, CNAME, CVALUE, DESCR from LIST_ENG where TNAME = 'CLIENT'"));
    }

    @Test
    public void multiLineOnAPropertyNameHidesThePropertyFromTheSamples() {
        Geotab geotab = startOnBoring();
        db("Insert into SAMPLE (SITE_NO, BORING_NO, SAMPLE_NO, STATE, TYPE, DEPTH, LENGTH) values ('S1', 'B1', '1', 'R', 'SS', 1.5, 0.6)");
        shadowOf(geotab).clickMenuItem(R.id.formsampling);
        Form form = next(Form.class);
        form.findViewById(Text.getId(0, 5)).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A long press on the property name shows its label with the unit. Clicking cbActive and
        // OK sets the property's RANK to 0, and its format stays %.2e.
        assertEquals("VOC (ppm)", ((EditText) dialog.findViewById(R.id.etLabel)).getText().toString());
        dialog.findViewById(R.id.cbActive).performClick();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("0|%.2e", db("Select RANK, FORMAT from PROPERTIES where PROPERTY = 'VOC'"));
    }
}

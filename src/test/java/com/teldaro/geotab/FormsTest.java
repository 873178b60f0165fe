/*
 * Robolectric tests that drive Geotab's data-entry forms end to end and check what each save
 * writes to the SQLite database file. Each test calls start to run setup as on a first start, then
 * opens forms from Geotab's menu or a page tap, answers key dialogs, types into views by id and
 * presses save. Values are read back through q's own read-only connection, and redrawn checks that
 * a save set Info.newData and that drawing the page cleared it. The dialog helpers act on the
 * latest alert dialog, so calls must follow the order in which dialogs appear.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Data entry: each job starts Geotab, creates the Geotec folder through setup, opens a
 * form from Geotab's menu or page and types into its views; saved values are read back from the
 * database file and the page is drawn again with them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class FormsTest {

    /**
     * Reassigned by start, because the activity built first is replaced when Geotab restarts after
     * setup.
     */
    private Geotab geotab;

    /**
     * Each test is a device's first start. Pref keeps the context of the first start in this JVM,
     * so the preferences a test leaves there are removed before and after it.
     */
    @Before
    @After
    public void freshDevice() {
        // Info.getContext() stays null until an activity has run in this JVM, so before the first
        // test there is nothing to clear.
        if (Info.getContext() != null)
            for (String k : Pref.getAll(null, "geotab").keySet()) Pref.deleteKey(null, "geotab", k);
    }

    /**
     * Runs every task posted to the main looper, so dialogs, clicks and posted work finish before
     * the next assertion.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Only the most recently shown alert dialog is reachable, so each caller must act after the
     * dialog it means has opened.
     */
    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Presses the positive button, then lets the looper run whatever that click posted.
     */
    private static void ok(AlertDialog d) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

    /**
     * Drains the queue of started activities until one for class c turns up; intents for other
     * classes are consumed on the way, and null comes back when none matches.
     */
    private static Intent next(Class<?> c) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        return null;
    }

    /** A first start: setup's CREATE copies the templates and Geotab restarts. */
    private void start() {
        // setup() runs the create-start-resume cycle; the two dialogs it leaves are confirmed in
        // order before the restarted activity is taken from Info.
        geotab = Robolectric.buildActivity(Geotab.class).setup().get();
        ok(dialog());
        ok(dialog());
        geotab = (Geotab) Info.getActivity();
        // The file setup leaves is the English Geotec database.
        assertTrue(Info.databaseFileName.endsWith("Geotec_en.db3"));
    }

    /** Draws Geotab's page, as the device does whenever Geotab shows again. */
    private static Page redraw() {
        Page page = Info.currentPage;
        // createBitmap rejects a zero width or height, so the page must already be laid out; the
        // bitmap is thrown away and only the drawing's effects count.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        return page;
    }

    /** A save asked for a redraw: the page draws again and reads the boring back. */
    private static Page redrawn() {
        // A save sets Info.newData and drawing clears it, so the two asserts check both halves.
        assertTrue(Info.newData);
        Page page = redraw();
        assertFalse(Info.newData);
        return page;
    }

    private Form form(Intent intent) {
        // idle lets the form's posted start-up work, such as its key dialog, appear before the
        // caller looks for it.
        Form f = Robolectric.buildActivity(Form.class, intent).setup().get();
        idle();
        return f;
    }

    /** Opens the form of a Geotab menu item. */
    private Form menu(int item) {
        // Drawing first mirrors the device, where the page is shown before any menu item is
        // chosen.
        redraw();
        shadowOf(geotab).clickMenuItem(item);
        return form(next(Form.class));
    }

    /** Taps a view of the form's current page. */
    private static void click(int id) { Form.getView().findViewById(id).performClick(); idle(); }

    /** Types into a field of the form's current page, then leaves it. */
    private static void type(int id, String text) { type((EditText) Form.getView().findViewById(id), text); }

    private static void type(EditText et, String text) {
        // Focus is taken before the text changes and dropped after, so the field goes through the
        // same enter, edit and leave sequence as a user's edit.
        et.requestFocus();
        et.setText(text);
        et.clearFocus();
    }

    private static String text(int id) { return ((TextView) Form.getView().findViewById(id)).getText().toString(); }

    /** Answers the open key dialog. */
    private static void key(String text) {
        // The dialog's view is expected to be an EditText; the cast fails for any other layout.
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        ok(d);
    }

    /** Reads one value back from the database file ("" for no row or NULL). */
    private static String q(String sql) {
        // Opened and closed on every call, so each query sees the file as it stands at that
        // moment.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            // moveToFirst is false on an empty result, which gives "" just as a NULL first column
            // does.
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        } finally {
            db.close();
        }
    }

    /** Site S1 and boring B1, entered through their forms. */
    private void boring1() {
        // Keys typed in lower case come back upper case, as the SITE and BORING rows read back
        // show.
        Form f = menu(R.id.formsite);
        key("s1");
        click(R.id.btnSave);
        f.finish();
        f = menu(R.id.formboring);
        key("b1");
        click(R.id.btnSave);
        f.finish();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void siteIsCreatedEditedRenamedAndDeleted() {
        start();
        Form f = menu(R.id.formsite);
        key("s1");
        // Ids are used as they stand; the SITE row read back shows 156 holds the zone and 158 the
        // location.
        type(156, "8");
        type(158, "Quarry");
        click(153);     // UTM
        click(155);     // NAD27
        click(R.id.btnSave);
        // UNIT_SYSTEM reads SI though no unit system was chosen, so SI is a new site's default.
        assertEquals("S1|8|UTM|NAD27|SI|Quarry", q("select SITE_NO||'|'||ZONE||'|'||COORD_SYST||'|'||NAD||'|'||UNIT_SYSTEM||'|'||LOCATION from SITE"));
        redrawn();
        f.finish();

        shadowOf(geotab).clickMenuItem(R.id.query_site);
        shadowOf(dialog()).clickOnItem(0);     // New
        f = form(next(Form.class));
        // S1 is refused: the key dialog comes back with a title naming the clash, and the next
        // answer is taken as a fresh key.
        key("s1");
        assertEquals("Site S1 already exists. Please enter another one.", shadowOf(dialog()).getTitle().toString());
        key("s2");
        click(R.id.btnSave);
        // Nothing was clicked for S2, so MTM and NAD83 are the defaults.
        assertEquals("MTM|NAD83", q("select COORD_SYST||'|'||NAD from SITE where SITE_NO='S2'"));
        // 150 asks for a new key; answering it renames S2 to S3, closes the form and makes S3 the
        // current site.
        click(150);
        key("s3");
        assertTrue(f.isFinishing());
        assertEquals("S1,S3", q("select group_concat(SITE_NO) from SITE"));
        assertEquals("S3", Info.currentSite);

        // The site form reopens on the current site S3, so Delete removes S3, leaves S1 and clears
        // the current site.
        f = menu(R.id.formsite);
        shadowOf(f).clickMenuItem(R.id.delete_data);
        ok(dialog());
        assertTrue(f.isFinishing());
        assertEquals("S1", q("select group_concat(SITE_NO) from SITE"));
        assertEquals("", Info.currentSite);
        redrawn();
    }

    @Test
    public void boringIsCreatedEditedRenamedAndDeletedWithItsTabs() {
        start();
        Form f = menu(R.id.formsite);
        key("s1");
        click(R.id.btnSave);
        f.finish();
        f = menu(R.id.formboring);
        key("b1");
        // Tabs are clicked by ids 1 to 4, named Basic, Water, Casing and Trench in the comments
        // below.
        type(151, "SS");
        type(154, "North field");
        type(160, "101.5");
        click(2);       // Water
        type(251, "1.2");
        click(3);       // Casing
        type(1003, "2.5");
        type(1004, "NW");
        // The + on row 0 adds row 1 starting at row 0's bottom, so 2.5 shows as "2.500"; row 1's
        // ids sit 100 above row 0's.
        click(1009);    // + on row 0
        assertEquals("2.500", text(1102));
        type(1103, "4");
        click(R.id.btnSave);
        // No total depth was typed, so TOTAL_DEPTH 4 comes from the casing's deepest bottom.
        assertEquals("SS|North field|101.5|1.2|4", q("select TYPE||'|'||LOCATION||'|'||GROUND_ELEV||'|'||WATER_DEPTH||'|'||TOTAL_DEPTH from BORING"));
        assertEquals("0-2.5NW,2.5-4", q("select group_concat(DEPTH_TOP||'-'||DEPTH_BOTTOM||ifnull(TYPE,'')) from CASING"));
        assertEquals(4f, redrawn().boring.totalDepth, 0);
        // Ticking a row and confirming Trash deletes only that row, leaving 2.5 to 4.
        click(999);     // tick row 0
        shadowOf(f).clickMenuItem(R.id.trash);
        ok(dialog());
        assertEquals("2.5-4", q("select group_concat(DEPTH_TOP||'-'||DEPTH_BOTTOM) from CASING"));

        // Add asks for a new boring key; B1 is refused within site S1, and T1 is created with the
        // type shown in the form, SS, after which the form closes.
        click(1);       // Basic
        click(R.id.btnAdd);
        key("b1");
        assertEquals("Boring B1 already exists in site S1. Please enter another one.", shadowOf(dialog()).getTitle().toString());
        key("t1");
        assertTrue(f.isFinishing());
        assertEquals("SS", q("select TYPE from BORING where BORING_NO='T1'"));

        f = menu(R.id.formboring);
        // Typing TR as the type hides the Casing tab, leaving the Trench tab in use.
        type(151, "TR");
        assertEquals(View.INVISIBLE, Form.getView().findViewById(3).getVisibility());
        click(4);       // Trench
        type(450, "3.5");
        type(456, "1.1");
        click(R.id.btnSave);
        assertEquals("T1|3.5|1.1", q("select BORING_NO||'|'||LENGTH||'|'||WATER_INFLOW_DEPTH from TRENCH"));
        click(1);
        // Renaming from the Basic tab carries the TRENCH row with the boring, so it reads T2
        // afterwards.
        click(150);
        key("t2");
        assertTrue(f.isFinishing());
        assertEquals("B1,T2", q("select group_concat(BORING_NO) from BORING"));
        assertEquals("T2", q("select BORING_NO from TRENCH"));

        // Delete from the Trench tab removes only the TRENCH row; the next Delete, from the
        // reopened form, removes boring T2 itself and clears the current boring.
        f = menu(R.id.formboring);
        click(4);
        shadowOf(f).clickMenuItem(R.id.delete_data);
        ok(dialog());
        assertEquals("0", q("select count(*) from TRENCH"));
        f = menu(R.id.formboring);
        shadowOf(f).clickMenuItem(R.id.delete_data);
        ok(dialog());
        assertEquals("B1", q("select group_concat(BORING_NO) from BORING"));
        assertEquals("", Info.currentBoring);
    }

    private static String samples() {
        // Each run reads as number:state and type@depth+length/N, with - for no length and nothing
        // for no N.
        return q("select group_concat(SAMPLE_NO||':'||STATE||TYPE||'@'||DEPTH||'+'||ifnull(LENGTH,'-')||'/'||ifnull(N,'')) from SAMPLE");
    }

    @Test
    public void samplesAreEnteredFromAPageTap() {
        start();
        boring1();
        Page page = redraw();
        Graph g = page.getGraph(Sql.SAMPLE);
        // A down and an up 50 ms apart at the centre of the sample graph's rectangle make the tap
        // that opens the Sampling form.
        float x = g.rect.centerX(), y = g.rect.centerY();
        long t = SystemClock.uptimeMillis();
        page.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        form(next(Form.class));
        assertEquals("Sampling", Form.getName(Form.getCurrent()));

        click(2);       // REMOULDED makes run 01
        // Blow counts 3, 5 and 7 give N = 12, the sum of the last two, as the SAMPLE row shows.
        type(481, "3");
        type(482, "5");
        type(483, "7");
        type(1006, "12.5");     // VOC
        click(R.id.btnSave);
        click(R.id.btnAdd);
        click(4);       // CORE makes run 02 below 01
        type(56, "1.5");
        click(R.id.btnSave);
        // Run 01 lies at 0 with length 0.6096 (2 ft); run 02 starts at 0.6096 with length 1.5, so
        // the total depth is 0.6096 + 1.5 = 2.1096.
        assertEquals("01:RSS@0+0.6096/12,02:CCR@0.6096+1.5/", samples());
        // The VOC value is stored as a PROPERTY_VALUE row spanning its run, 0 to 0.6096.
        assertEquals("01|VOC|12.5|0|0.6096", q("select SAMPLE_NO||'|'||PROPERTY||'|'||VALUE1||'|'||DEPTH_TOP||'|'||DEPTH_BOTTOM from PROPERTY_VALUE"));
        assertEquals("2.1096", q("select TOTAL_DEPTH from BORING"));
        assertEquals(2.1096f, redrawn().boring.totalDepth, 1e-4);

        click(R.id.btnPrev);
        assertEquals("01", Info.currentSample);
        assertEquals("3", text(481));
        click(7);       // sub-sample 01A, without a bottom yet
        assertEquals("01A", Info.currentSample);
        type(90, "Silty sand");
        click(R.id.btnSave);
        // Saving 01A without a length is refused with the SAMPLING_LENGTH message, and no 01A row
        // is written.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.SAMPLING_LENGTH), shadowOf(dialog()).getMessage().toString());
        ok(dialog());
        assertEquals("", q("select SAMPLE_NO from SAMPLE where SAMPLE_NO='01A'"));
        // With length 0.2, 01A saves; the next sub-sample 01B starts at 0.2 and takes the rest of
        // run 01, 0.6096 - 0.2 = 0.4096.
        type(56, "0.2");
        click(R.id.btnSave);
        click(7);
        click(R.id.btnSave);
        assertEquals("Silty sand", q("select DESCRIPTION from SAMPLE where SAMPLE_NO='01A'"));
        assertEquals("0.2+0.4096", q("select DEPTH||'+'||LENGTH from SAMPLE where SAMPLE_NO='01B'"));
        // Next moves from run 01's sub-samples on to run 02.
        click(R.id.btnNext);
        assertEquals("02", Info.currentSample);
    }

    private static String strata() {
        // Each layer reads top-bottom and type, then the code and property from the grid, then the
        // description.
        return q("select group_concat(DEPTH_TOP||'-'||DEPTH_BOTTOM||TYPE||':'||ifnull(CODE1||PROP,'')||'/'||ifnull(DESCRIPTION,'')) from STRATIGRAPHY");
    }

    @Test
    public void strataAreEnteredAndBuiltFromSamples() {
        start();
        boring1();
        Form f = menu(R.id.formsampling);
        // Run 01 gets a description; Stratum then builds layer 0 over the run, rounded to 0.61,
        // coded C1 from the grid, whose description Clay replaces the sample's text.
        click(2);
        type(90, "Grey clay");
        click(R.id.btnSave);
        shadowOf(f).clickMenuItem(R.id.stratum);
        Dialog grid = ShadowDialog.getLatestDialog();
        grid.findViewById(R.id.rbC1).performClick();
        grid.findViewById(R.id.tvOk).performClick();
        idle();
        // OK closes the grid dialog.
        assertFalse(grid.isShowing());
        assertEquals("0-0.61S:C1/Clay.", strata());
        f.finish();

        f = menu(R.id.formstratig);
        assertEquals("0.610", text(1103));     // the new layer starts at the last bottom
        // Layer 1 gets bottom 2 and Sand; + adds layer 2 starting at 2, typed R with bottom 3.
        type(1104, "2");
        type(1105, "Sand");
        click(1106);    // +
        type(1202, "R");
        type(1204, "3");
        click(R.id.btnSave);
        click(5001105);         // the soil grid of layer 2
        grid = ShadowDialog.getLatestDialog();
        grid.findViewById(R.id.rbS1).performClick();
        grid.findViewById(R.id.tvOk).performClick();
        idle();
        click(R.id.btnSave);
        assertEquals("0-0.61S:C1/Clay.,0.61-2S:S1/Sand.,2-3R:/", strata());
        // The R layer's top, 2, becomes ROCK_DEPTH and the deepest bottom, 3, TOTAL_DEPTH.
        assertEquals("2|3", q("select ROCK_DEPTH||'|'||TOTAL_DEPTH from BORING"));
        Page page = redrawn();
        assertEquals(2f, page.boring.rockDepth, 0);
        assertEquals(3f, page.boring.totalDepth, 0);
    }

    /** Presses keys of the piezometer's scientific keyboard, as a finger would. */
    private static void keys(Form f, String text) {
        KeyboardView k = f.findViewById(R.id.keyboardview);
        assertEquals(View.VISIBLE, k.getVisibility());
        // Each character is matched against every key's first code, and each match is tapped at
        // its centre, offset by the view's padding; a character with no key is skipped without
        // failing.
        for (char c : text.toCharArray())
            for (Keyboard.Key key : k.getKeyboard().getKeys())
                if (key.codes[0] == c) {
                    float x = k.getPaddingLeft() + key.x + key.width / 2f, y = k.getPaddingTop() + key.y + key.height / 2f;
                    long t = SystemClock.uptimeMillis();
                    k.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    k.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                    idle();
                }
    }

    /** Site S1, boring B1 at ground elevation 100 with a total depth of 12. */
    private void boring100() {
        boring1();
        Form f = menu(R.id.formboring);
        // 160 takes the ground elevation and 169 the total depth.
        type(160, "100");
        type(169, "12");
        click(R.id.btnSave);
        f.finish();
    }

    @Test
    public void piezometerWithSealsAndLevels() {
        start();
        boring100();
        Form f = menu(R.id.formpiezom);
        // A new piezometer is numbered 1.
        assertEquals("1", text(52));
        click(3);       // electric
        type(56, "10");
        type(350, "8000");
        type(351, "10");
        type(353, "0.1");
        type(352, "100");
        click(301);     // polynomial
        EditText a = Form.getView().findViewById(355);
        a.requestFocus();
        keys(f, "1e-6");
        a.clearFocus();
        type(356, "0.01");
        // C = -(1e-6 × 8000² + 0.01 × 8000) = -(64 + 80) = -144.
        assertEquals("-144.000", text(357));   // C = -(A R0^2 + B R0)
        click(R.id.btnSave);
        // A is stored as the text 1.0e-06, and POLYNOMIAL 1 records the choice made at 301.
        assertEquals("1|E|10|8000|1.0e-06|0.01|1", q("select PIEZO_NO||'|'||TUBE_CODE||'|'||FILTER_DEPTH_BOTTOM||'|'||R0||'|'||COEFF_A||'|'||COEFF_B||'|'||POLYNOMIAL from PIEZOMETER"));

        assertEquals("12.000", text(1003));    // the first seal ends at the total depth
        // Row 0 becomes 8 to 12 with code B; its + adds row 1 ending at 8, whose top is typed as
        // 5.
        type(1002, "8");
        type(1004, "B");
        click(1006);
        type(1102, "5");
        click(R.id.btnSave);
        assertEquals("8-12B,5-8", q("select group_concat(DEPTH_TOP||'-'||DEPTH_BOTTOM||ifnull(CODE,'')) from PIEZOMETER_SEAL"));

        click(6);       // levels
        // Reading 9000 gives 1e-6 × 9000² + 0.01 × 9000 - 144 = 81 + 90 - 144 = 27, which the
        // corrections bring down by 1.2 to 25.8; the level is the filter elevation 100 - 10 = 90
        // plus 25.8 / 9.806 = 2.631, so 92.631.
        type(1004, "9000");
        type(1005, "12");
        type(1006, "101");
        type(1009, "dry");
        assertEquals("25.800", text(1007));
        assertEquals("92.631", text(1008));
        click(R.id.btnSave);
        assertEquals("1|9000|25.8|92.631|dry", q("select PIEZO_NO||'|'||READING||'|'||PRESSURE||'|'||PIEZO_LEVEL||'|'||MEASURE_REM1 from PIEZOMETRIC_LEVEL"));
        redrawn();
    }

    @Test
    public void levelsFollowANewPiezoNumber() {
        start();
        boring100();
        menu(R.id.formpiezom);
        type(56, "10");
        click(6);       // levels
        type(1004, "3");
        click(52);      // the piezometer's number, given after its levels
        key("P1");
        // The level typed before the rename is saved under the new number P1.
        click(R.id.btnSave);
        assertEquals("P1|3", q("select PIEZO_NO||'|'||READING from PIEZOMETRIC_LEVEL"));
    }

    @Test
    public void dptAndVaneTestsWithTheirPoints() {
        start();
        boring1();
        Form f = menu(R.id.formdpt);
        // The DPT increment defaults to 0.3048, one foot in metres.
        assertEquals("0.3048", text(154));
        type(152, "63.5");
        type(153, "0.76");
        // Point 0 lies at depth 0 with 4 blows; + adds the next point one increment deeper.
        type(1003, "4");
        click(1005);
        assertEquals("0.3048", text(1102));    // next point one increment down
        type(1103, "7");
        click(R.id.btnSave);
        assertEquals("0.3048|63.5|0.76", q("select DEPTH_INCR||'|'||DYN_HAMMER||'|'||FALL from DPT"));
        assertEquals("0:4,0.3048:7", q("select group_concat(DEPTH||':'||NB) from DPT_POINT"));
        // The deepest point, 0.3048, becomes the total depth.
        assertEquals(0.3048f, redrawn().boring.totalDepth, 1e-4);
        f.finish();

        f = menu(R.id.formvane);
        type(154, "V-12");
        type(155, "1.25");
        type(1002, "1.5");
        type(1003, "24.5");
        type(1004, "8.2");
        click(1006);
        type(1102, "2.5");
        type(1103, "30");
        click(R.id.btnSave);
        assertEquals("V-12|1.25", q("select APPARATUS_NO||'|'||APPARATUS_K from VANE where CARRIED_OUT_DATE is not null"));
        // Point 1 has no SUR, so its entry ends at 30; the deepest point, 2.5, sets the total
        // depth.
        assertEquals("1.5:24.5:8.2,2.5:30", q("select group_concat(DEPTH||':'||SU||ifnull(':'||SUR,'')) from VANE_POINT"));
        assertEquals(2.5f, redrawn().boring.totalDepth, 0);
    }

    @Test
    public void observationsOfABoring() {
        start();
        boring1();
        redraw();
        shadowOf(geotab).clickMenuItem(R.id.formobservation);
        // Observation is its own activity, built from the intent Geotab started.
        Observation o = Robolectric.buildActivity(Observation.class, next(Observation.class)).setup().get();
        idle();
        // Row ids step by one per row: 2000, 3000 and 4000 hold row 0's top, bottom and remark,
        // 2001 and 4001 row 1's.
        type((EditText) o.findViewById(2000), "0.5");
        type((EditText) o.findViewById(3000), "1");
        type((EditText) o.findViewById(4000), "Water seep");
        // Save-and-add stores row 0 and opens row 1; the final save stores row 1 with no bottom
        // and closes the activity.
        o.findViewById(R.id.tvSaveAndAddRow).performClick();
        type((EditText) o.findViewById(2001), "3");
        type((EditText) o.findViewById(4001), "Boulder");
        o.findViewById(R.id.tvSave).performClick();
        assertTrue(o.isFinishing());
        assertEquals("0.5-1Water seep,3-Boulder", q("select group_concat(DEPTH_TOP||'-'||ifnull(DEPTH_BOTTOM,'')||REMARK) from OBSERVATION"));
        redrawn();
    }

    @Test
    public void formMenuUnitsCancelTrashDeleteAndSave() {
        start();
        boring1();
        Form f = menu(R.id.formsampling);
        click(2);
        type(1006, "12.5");
        type(1106, "40");       // LEL
        click(R.id.btnSave);
        // Depth in feet and length in centimetres: the depth unit is kept as a preference, and run
        // 01's 0.6096 m length shows as 61 cm.
        shadowOf(f).clickMenuItem(R.id.depth_ft);
        shadowOf(f).clickMenuItem(R.id.length_cm);
        assertEquals("ft", Pref.getString(f, "geotab", "SamplingDepthUnits", ""));
        assertEquals("61", text(56));
        // 10 ft is stored as 3.048 m and 50 cm as 0.5 m, so the total depth rises to 3.048 + 0.5 =
        // 3.548.
        type(54, "10");         // ft
        type(56, "50");         // cm
        click(R.id.btnSave);
        assertEquals("3.048+0.5", q("select DEPTH||'+'||LENGTH from SAMPLE"));
        assertEquals("3.548", q("select TOTAL_DEPTH from BORING"));
        // Shortening the run to 20 cm stores 0.2.
        type(56, "20");
        click(R.id.btnSave);
        assertEquals("0.2", q("select LENGTH from SAMPLE"));
        assertEquals("3.548", q("select TOTAL_DEPTH from BORING"));    // raised, never lowered
        assertEquals(3.548f, redrawn().boring.totalDepth, 1e-4);

        // Ticking a value shows Trash; confirming it removes VOC and keeps LEL.
        click(999);     // tick the VOC value
        assertTrue(Form.getMenu().findItem(R.id.trash).isVisible());
        shadowOf(f).clickMenuItem(R.id.trash);
        ok(dialog());
        assertEquals("LEL", q("select group_concat(PROPERTY) from PROPERTY_VALUE"));

        // Cancel, once confirmed, closes the form without storing the typed N1 of 9.
        type(481, "9");
        shadowOf(f).clickMenuItem(R.id.cancel);
        ok(dialog());
        assertTrue(f.isFinishing());
        assertEquals("", q("select ifnull(N1,'') from SAMPLE"));

        f = menu(R.id.formsampling);
        // Deleting the run also deletes its property values.
        shadowOf(f).clickMenuItem(R.id.delete_data);
        ok(dialog());
        assertEquals("0|0", q("select (select count(*) from SAMPLE)||'|'||(select count(*) from PROPERTY_VALUE)"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void keysAreCheckedWithinTheirParent() {
        start();
        boring1();
        redraw();
        shadowOf(geotab).clickMenuItem(R.id.query_site);
        shadowOf(dialog()).clickOnItem(0);     // New
        form(next(Form.class));
        key("");        // an empty key is asked again
        // The empty answer is refused with the SITE_KEY message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.SITE_KEY), shadowOf(dialog()).getMessage().toString());
        key("s2");
        click(R.id.btnSave);
        Form f = menu(R.id.formboring);
        key("b1");      // B1 of S1 leaves B1 free in S2
        click(R.id.btnSave);
        assertEquals("S1,S2", q("select group_concat(SITE_NO) from BORING where BORING_NO='B1'"));
        f.finish();

        f = menu(R.id.formsampling);
        // Runs 01 and 02 are made; renaming 02 as 01 is refused within boring B1, and 7 is taken
        // instead.
        click(2);
        click(R.id.btnSave);
        click(R.id.btnAdd);
        click(2);
        click(R.id.btnSave);
        click(50);      // rename run 02 as 01
        key("01");
        assertEquals("Run 01 already exists in boring B1. Please enter another one.", shadowOf(dialog()).getTitle().toString());
        key("7");
        assertEquals("01,7", q("select group_concat(SAMPLE_NO) from SAMPLE"));
    }

    @Test
    public void saveRaisesTheTotalDepthAndSetsTheRockDepthOnce() {
        start();
        boring1();
        menu(R.id.formstratig);
        // Row 0 ends at 5; row 1, typed R, ends at 6, so the rock depth is 5 and the total depth
        // 6.
        type(1004, "5");
        click(1006);
        type(1102, "R");
        type(1104, "6");
        click(R.id.btnSave);
        assertEquals("5|6", q("select ROCK_DEPTH||'|'||TOTAL_DEPTH from BORING"));
        redrawn();
        type(1002, "R");        // a shallower rock layer leaves the rock depth
        type(1104, "5.5");      // a higher bottom leaves the total depth
        click(R.id.btnSave);
        assertEquals("5|6", q("select ROCK_DEPTH||'|'||TOTAL_DEPTH from BORING"));
        redrawn();
        click(1106);
        type(1202, "T");        // a T layer counts through its top
        type(1203, "9");
        click(R.id.btnSave);
        assertEquals("0,5,9", q("select group_concat(DEPTH_TOP) from STRATIGRAPHY"));
        assertEquals("9", q("select TOTAL_DEPTH from BORING"));
        assertEquals(9f, redrawn().boring.totalDepth, 0);
    }

    @Test
    public void piezometerPressureAndLevelByType() {
        start();
        boring100();
        Form f = menu(R.id.formpiezom);
        type(56, "10");
        type(151, "0.5");       // tube top, stored negated
        click(R.id.btnSave);
        assertEquals("-0.5", q("select TUBE_DEPTH_TOP from PIEZOMETER"));
        click(6);
        type(1004, "3");        // open: (10 + 0.5 - 3) x 9.806
        assertEquals("73.545", text(1005));
        // The open level is 100 + 0.5 - 3 = 97.5.
        assertEquals("97.500", text(1006));
        click(2);               // pneumatic: reading less the inertia
        type(250, "1.5");
        type(1004, "50");
        assertEquals("48.500", text(1005));
        // The filter bottom at depth 10 lies at elevation 90, so the level is 90 + 48.5 / 9.806 =
        // 90 + 4.946 = 94.946.
        assertEquals("94.946", text(1006));
        click(3);               // electric, linear: CF (R1 - R0), with the T and B corrections
        type(350, "8000");
        type(354, "0.02");
        type(351, "10");
        type(353, "0.1");
        type(352, "100");
        type(1004, "9000");
        type(1005, "12");
        type(1006, "101");
        // 0.02 × (9000 - 8000) = 20, less corrections of 1.2, gives 18.8; the level is 90 + 18.8 /
        // 9.806 = 91.917.
        assertEquals("18.800", text(1007));
        click(R.id.btnSave);
        assertEquals("9000|18.8|91.917", q("select READING||'|'||PRESSURE||'|'||PIEZO_LEVEL from PIEZOMETRIC_LEVEL"));
        f.finish();
    }

    @Test
    public void depthsFollowTheSiteUnitSystem() {
        start();
        Form f = menu(R.id.formsite);
        key("s1");
        // IMP makes the site imperial, after which Units converts to feet: 3.048 m is 10 ft, feet
        // stay as typed and 12 in is 1 ft.
        type(157, "IMP");
        click(R.id.btnSave);
        assertTrue(Units.isImperial());
        assertEquals("10.000", Units.convertFrom("m", "3.048"));
        assertEquals("12", Units.convertFrom("ft", "12"));
        assertEquals("1.000", Units.convertFrom("in", "12"));
        f.finish();
        f = menu(R.id.formboring);
        key("b1");
        click(R.id.btnSave);
        f.finish();
        // With sampling depths set to metres, 3.048 typed is stored as 10, since this site keeps
        // feet.
        Pref.setString(geotab, "geotab", "SamplingDepthUnits", "m");
        f = menu(R.id.formsampling);
        click(2);
        type(54, "3.048");      // metres on an imperial site are kept in feet
        click(R.id.btnSave);
        assertEquals("10", q("select DEPTH from SAMPLE"));
        f.finish();
        f = menu(R.id.formdpt);
        // DPT points are converted the same way, 3.048 m to 10 ft.
        type(1002, "3.048");
        type(1003, "4");
        click(R.id.btnSave);
        assertEquals("10", q("select DEPTH from DPT_POINT"));
    }
}

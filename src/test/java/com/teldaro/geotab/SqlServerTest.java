/*
 * Robolectric tests of Geotab's SQL Server mode against a TdsStandIn server loaded from
 * src/main/sql/Geotec_en.sql for each test. start() resets the statics that outlive a test and
 * runs the first-start setup. A test then logs in through the connect menu's dialog, may seed rows
 * over Info.sqlserverConn, and picks a style so the site and boring lists work. It then drives
 * Form activities by clicking menu items and typing into fields. Results are read back over the
 * same connection with query(), or from the Info statics and the activity's page. stop() closes
 * the connection and server and clears the shared preferences.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.teldaro.geotab.stubs.TdsStandIn;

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

import java.io.File;
import java.sql.ResultSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SQL Server mode: Geotab reaches the TDS stand-in (stubs/) through jTDS, from its own menu and forms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class SqlServerTest {

    /**
     * The server under test, whose port fill() writes into the login dialog.
     */
    private TdsStandIn mServer;
    /**
     * The activity left running after setup's restart, taken from Info rather than from the first
     * controller.
     */
    private Geotab mApp;

    @Before
    public void start() throws Exception {
        // The server reports its port through getPort(), so the 0 passed here is never used as an
        // address by the tests.
        mServer = TdsStandIn.start(0, "GEOTEC", "geotab", "secret", new File("src/main/sql/Geotec_en.sql"));
        // A new process: the statics an earlier test left behind start over.
        java.lang.reflect.Field prefs = Pref.class.getDeclaredField("mContext");
        prefs.setAccessible(true);
        prefs.set(null, RuntimeEnvironment.getApplication());
        // A failed or earlier login would otherwise leave the mode, flag and connection of another
        // test.
        Info.dbType = Info.SQLITE;
        Info.sqlserverIsConnect = false;
        Info.sqlserverConn = null;
        // First start: setup's CREATE lays out the Geotec folder and restarts the app.
        Robolectric.buildActivity(Geotab.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        mApp = (Geotab) Info.getActivity();
    }

    @After
    public void stop() throws Exception {
        // Null when a test never connected successfully.
        if (Info.sqlserverConn != null) Info.sqlserverConn.close();
        mServer.close();
        // Pref keeps this test's context for the next test class: leave its settings empty.
        RuntimeEnvironment.getApplication().getSharedPreferences("geotab", 0).edit().clear().commit();
        Info.dbType = Info.SQLITE;
        Info.sqlserverIsConnect = false;
    }

    @Test
    public void connectRefusesAWrongPasswordThenShowsTheDatabase() throws Exception {
        login("wrong");
        // The server's refusal reaches the user verbatim after the "Connection error: " prefix.
        assertEquals("Connection error: Login failed for user 'geotab'.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Info.sqlserverIsConnect);

        login("secret");
        assertTrue(Info.sqlserverIsConnect);
        // A good login is expected to set dbType to 2.
        assertEquals(2, Info.dbType);
        assertEquals("SQLServer: GEOTEC", mApp.getSupportActionBar().getSubtitle().toString());
        // Connect stays disabled while a connection is open.
        assertFalse(shadowOf(mApp).getOptionsMenu().findItem(R.id.connect_sql).isEnabled());
    }

    @Test
    public void createsASiteABoringAndSamplesFromTheForms() throws Exception {
        login("secret");
        withStyle();
        Form form = pickNew(R.id.query_site, "s1");
        // Field ids such as 159 are the form's own view ids. The typed values reappear in the
        // query assertions below.
        type(form, 159, "First site");
        save(form);
        // The lower-case "f1" is stored as "F1", just as "s1" becomes "S1".
        form = pickNew(R.id.query_boring, "f1");
        type(form, 160, "101.5");
        type(form, 169, "6.5");
        save(form);
        // Drawing between the boring and sampling forms matches a device redrawing the page on
        // return.
        draw();
        form = open(R.id.formsampling);
        form.findViewById(2).performClick();          // remoulded: the first run
        type(form, 90, "Grey silty clay");
        // btnAdd starts a second run. The query shows it starting at the first run's depth plus
        // length: 0.0000 + 0.6096 = 0.6096.
        form.findViewById(R.id.btnAdd).performClick();
        form.findViewById(2).performClick();
        type(form, 90, "Sand");
        save(form);

        // COORD_SYST and UNIT_SYSTEM were never typed here, yet they are expected to be stored as
        // MTM and SI.
        assertEquals("S1|First site|MTM|SI", query("Select SITE_NO, DESCRIPTION, COORD_SYST, UNIT_SYSTEM from SITE"));
        assertEquals("S1|F1|101.500|6.500", query("Select SITE_NO, BORING_NO, GROUND_ELEV, TOTAL_DEPTH from BORING"));
        assertEquals("01|R|SS|0.0000|0.6096|Grey silty clay\n02|R|SS|0.6096|0.6096|Sand",
                query("Select SAMPLE_NO, STATE, TYPE, DEPTH, LENGTH, DESCRIPTION from SAMPLE order by DEPTH"));
    }

    @Test
    public void picksAndEditsWhatTheServerHolds() throws Exception {
        login("secret");
        seed();
        withStyle();
        pick(R.id.query_site, "S1");
        pick(R.id.query_boring, "F1");
        assertEquals("S1", Info.currentSite);
        assertEquals("F1", Info.currentBoring);

        Form form = open(R.id.formsite);
        type(form, 159, "Renamed site");
        save(form);
        form = open(R.id.formboring);
        type(form, 160, "99.25");
        save(form);
        draw();
        form = open(R.id.formsampling);
        type(form, 90, "Brown sand");
        save(form);

        assertEquals("Renamed site", query("Select DESCRIPTION from SITE"));
        // TOTAL_DEPTH keeps the seeded 4, so saving the boring form changes only the edited value.
        assertEquals("99.250|4.000", query("Select GROUND_ELEV, TOTAL_DEPTH from BORING"));
        // Still one row: editing the seeded sample updates it instead of adding another.
        assertEquals("01|Brown sand", query("Select SAMPLE_NO, DESCRIPTION from SAMPLE"));
    }

    @Test
    public void thePageReadsTheBoringFromTheServer() throws Exception {
        login("secret");
        seed();
        withStyle();
        pick(R.id.query_site, "S1");
        pick(R.id.query_boring, "F1");
        draw();
        // What the page read from the server for the boring is checked, not the drawing (without
        // Borehole.sty among the assets the page has its built-in layout).
        assertEquals(4f, mApp.page.boring.totalDepth, 0.001f);
        assertEquals(101.5f, mApp.page.boring.groundElevation, 0.001f);
        assertEquals(1.2f, mApp.page.boring.rockDepth, 0.001f);
        // The dip of 90 is not in the seeded row, so the page is expected to supply it.
        assertEquals(90f, mApp.page.boring.dip, 0.001f);
    }

    @Test
    public void closeSqlClosesTheConnection() throws Exception {
        login("secret");
        shadowOf(mApp).clickMenuItem(R.id.close_sql);
        // Info keeps the closed connection object, so isClosed() can be checked on it.
        assertTrue(Info.sqlserverConn.isClosed());
        assertFalse(Info.sqlserverIsConnect);
        // After closing, dbType is expected to be 0, and the subtitle and menu return to their
        // disconnected state.
        assertEquals(0, Info.dbType);
        assertEquals("", mApp.getSupportActionBar().getSubtitle().toString());
        assertTrue(shadowOf(mApp).getOptionsMenu().findItem(R.id.connect_sql).isEnabled());
    }

    // Login: an unknown database is refused by the server, and the app stays off line.
    @Test
    public void anUnknownDatabaseIsRefused() {
        shadowOf(mApp).clickMenuItem(R.id.connect_sql);
        Dialog login = fill("secret");
        ((EditText) login.findViewById(R.id.etDBName)).setText("OTHER");
        login.findViewById(R.id.tvConnectDB).performClick();
        idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Connection error: Cannot open database \"OTHER\" requested by the login."));
        assertFalse(Info.sqlserverIsConnect);
        // The test expects 1 here, unlike 2 after a good login and 0 after closing.
        assertEquals(1, Info.dbType);
    }

    // The duplicate-key check asks the server (Field.valueExists), so a taken site number is refused.
    @Test
    public void aSiteNumberTheServerHoldsIsRefused() throws Exception {
        login("secret");
        seed();
        withStyle();
        pickNew(R.id.query_site, "S1");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        // The number prompt shows again, naming the refused key, and no site becomes current.
        assertTrue(shadowOf(again).getTitle().toString().contains("S1"));
        assertEquals("", Info.currentSite);
    }

    // Login names the tables after the server's database, whatever a local .db3 had set before.
    @Test
    public void loginTakesTheLanguageOfTheServerDatabase() {
        Info.frenchDatabase = true;
        // Cleared so the table names must be derived again at login, not kept from the French
        // setting.
        Sql.reset();
        login("secret");
        assertTrue(Info.sqlserverIsConnect);
        assertFalse(Info.frenchDatabase);
        assertEquals("BORING", Sql.BORING);
    }

    // Table on SQL Server: keys from sp_pkeys, computed columns as aliases, CHECK upper, NOT NULL,
    // and the formatted values of the rows.
    @Test
    public void tablesTakeTheirRulesFromTheServerMetadata() throws Exception {
        login("secret");
        seed();
        // DEPTH + LENGTH has no base column, so the test expects it to be treated as an alias.
        Table t = new Table(Sql.SAMPLE, new String[0], "Select SAMPLE_NO, DEPTH, LENGTH, DEPTH + LENGTH as DEPTH_BOTTOM, SAMPLING_DATE from SAMPLE where SITE_NO = 'S1'");
        assertTrue(t.getField("SAMPLE_NO").isKey());
        assertTrue(t.getField("SAMPLE_NO").isNotNull());
        assertTrue(t.getField("SAMPLE_NO").isUpper());
        assertFalse(t.getField("DEPTH").isKey());
        assertTrue(t.getField("DEPTH_BOTTOM").isAlias());
        assertEquals(3, t.getField("DEPTH").getType());
        assertEquals(4, t.getField("SAMPLING_DATE").getType());
        // Values come back formatted: the length to four decimals, the date without seconds.
        assertEquals("0.6096", t.getField("LENGTH").get(0));
        assertEquals("2024-05-13 10:30", t.getField("SAMPLING_DATE").get(0));
        // A lower-case name is found, so the lookup does not depend on case.
        assertTrue(Table.tableExists("sample"));
        assertFalse(Table.tableExists("NO_SUCH_TABLE"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog fill(String password) {
        // Fills whichever dialog opened last, which must be the login dialog from the connect
        // menu.
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.etIp)).setText("127.0.0.1:" + mServer.getPort());
        ((EditText) login.findViewById(R.id.etDBName)).setText("GEOTEC");
        ((EditText) login.findViewById(R.id.etLoginUserName)).setText("geotab");
        ((EditText) login.findViewById(R.id.etLoginPassword)).setText(password);
        return login;
    }

    private void login(String password) {
        shadowOf(mApp).clickMenuItem(R.id.connect_sql);
        // tvConnectDB is the login dialog's connect button. Idling runs the connection attempt and
        // shows its result.
        fill(password).findViewById(R.id.tvConnectDB).performClick();
        idle();
    }

    // A site F1 boring with one sample, written through the stand-in.
    private static void seed() throws Exception {
        // Written over the app's own connection, so login("secret") must come first.
        java.sql.Statement s = Info.sqlserverConn.createStatement();
        s.executeUpdate("INSERT INTO SITE (SITE_NO, DESCRIPTION, COORD_SYST, NAD, UNIT_SYSTEM) VALUES ('S1', 'First site', 'MTM', 'NAD83', 'SI')");
        s.executeUpdate("INSERT INTO BORING (SITE_NO, BORING_NO, GROUND_ELEV, TOTAL_DEPTH, ROCK_DEPTH) VALUES ('S1', 'F1', 101.5, 4, 1.2)");
        s.executeUpdate("INSERT INTO SAMPLE (SITE_NO, BORING_NO, SAMPLE_NO, GENERIC_NO, STATE, TYPE, SAMPLING_DATE, DEPTH, LENGTH, DESCRIPTION)"
                + " VALUES ('S1', 'F1', '01', '01', 'R', 'SS', '2024-05-13 10:30', 0, 0.6096, 'Clay')");
        s.close();
    }

    private static String query(String sql) throws Exception {
        // Columns are joined with "|" and rows with a newline. No rows gives "", and an SQL NULL
        // is appended as the text "null".
        ResultSet rs = Info.sqlserverConn.createStatement().executeQuery(sql);
        StringBuilder b = new StringBuilder();
        while (rs.next()) {
            if (b.length() > 0) b.append('\n');
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) b.append(i > 1 ? "|" : "").append(rs.getString(i));
        }
        rs.close();
        return b.toString();
    }

    // The site and boring lists need a page, so a style is picked from the style menu: the one
    // setup copied, or while Borehole.sty is not among the assets an empty one (built-in layout).
    private void withStyle() throws Exception {
        File style = new File(Info.geotecDir, "style/Borehole.sty");
        // An empty file is enough for the style menu to list it.
        if (!style.exists()) assertTrue(style.createNewFile());
        shadowOf(mApp).clickMenuItem(R.id.open_style);
        AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
        click(files, "style");
        click(files, "Borehole.sty");
        files.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void click(AlertDialog list, String item) {
        // Directory entries carry a "/" that is stripped before comparing, so "style" matches
        // "style/". An AssertionError is thrown when nothing matches.
        ListAdapter items = list.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().replace("/", "").equals(item)) {
                shadowOf(list).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(item + " is not listed");
    }

    private void pick(int menu, String item) {
        shadowOf(mApp).clickMenuItem(menu);
        click(ShadowAlertDialog.getLatestAlertDialog(), item);
        idle();
    }

    // "New" in the site or boring list opens the form, whose first question is the new number.
    private Form pickNew(int menu, String number) {
        shadowOf(mApp).clickMenuItem(menu);
        // Item 0 of the list is "New". Choosing it starts a Form activity, which is built from the
        // intent the app recorded.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Form form = Robolectric.buildActivity(Form.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        idle();
        // The dialog asking for the new number. editIn finds the first EditText in its view tree.
        AlertDialog key = ShadowAlertDialog.getLatestAlertDialog();
        editIn(key.getWindow().getDecorView()).setText(number);
        key.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return form;
    }

    private Form open(int menu) {
        shadowOf(mApp).clickMenuItem(menu);
        Form form = Robolectric.buildActivity(Form.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        idle();
        return form;
    }

    // As a user types: focus the field, type, leave it.
    private static void type(Form form, int id, String text) {
        EditText field = (EditText) form.findViewById(id);
        // Asserting requestFocus() catches a field the form does not let the user enter.
        assertTrue(field.requestFocus());
        field.setText(text);
        field.clearFocus();
    }

    private static void save(Form form) {
        // Home is the form's save-and-leave action. isFinishing() confirms the form accepted it.
        shadowOf(form).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(form.isFinishing());
    }

    // The page is drawn again on the way back to it, as the device redraws it.
    private void draw() {
        // A 1280 × 736 bitmap, about the screen below the action bar at the configured size.
        mApp.page.draw(new Canvas(Bitmap.createBitmap(1280, 736, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Depth-first search returning the first EditText found, or null when the tree holds none.
     */
    private static EditText editIn(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText edit = editIn(((ViewGroup) view).getChildAt(i));
                if (edit != null) return edit;
            }
        }
        return null;
    }
}

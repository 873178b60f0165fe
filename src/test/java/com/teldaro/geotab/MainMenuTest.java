/*
 * Exercises each item of Geotab's options menu, and the dialogs and file branches they depend on,
 * against the activity left after a first start. firstStart clears Pref's and FileProvider's
 * static caches, builds the activity, presses CREATE and then the restart confirmation, and takes
 * the restarted activity from Info. Tests drive the UI through helpers that click menu items,
 * dialog buttons and list items, each followed by idling the main looper so posted work runs.
 * page() loads the STYLE text so a page exists, and select() inserts database rows before picking
 * a site and boring. closeDialogs dismisses every dialog after each test.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;
import com.teldaro.geotab.stubs.ShadowPdfDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each item of Geotab's options menu, used from the running app after its first start
 * has made the Geotec folder (setup's CREATE, then the restart). print_file runs on the
 * PdfDocument stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-mdpi", shadows = ShadowPdfDocument.class)
public class MainMenuTest {

    /** A page, a depth column and a stratigraphy column (English database). */
    private static final String STYLE = "X3D_VERSION = {8.08}\nX3D_LANGUAGE = {ENG}\nX3D_PAGE_INFO {\nPAGE_DIM = {265 190}\n"
            + "PAGE_MARGIN = {2}\nX3D_GRAPH_INFO {\nGRAPH_ID = {0}\nGRAPH_PID = {0}\nGRAPH_NAME = {PAGE}\nGRAPH_RECT = {265 0 0 190}\n"
            + "X3D_X_AXIS {\nX3D_Y_AXIS {\nX3D_GRAPH_INFO {\nGRAPH_ID = {1}\nGRAPH_PID = {0}\nGRAPH_NAME = {DEPTH}\n"
            + "GRAPH_RECT = {218 5 18 20}\nX3D_X_AXIS {\nX3D_Y_AXIS {\nAXIS_USER_RANGE = {0 10 1 0.2}\nX3D_GRAPH_INFO {\n"
            + "GRAPH_ID = {2}\nGRAPH_PID = {1}\nGRAPH_NAME = {STRATIGRAPHY}\nGRAPH_RECT = {218 20 18 140}\nGRAPH_NBR_SHAPE = {0}\n"
            + "X3D_X_AXIS {\nX3D_Y_AXIS {\nAXIS_USER_RANGE = {0 10 1 0.2}\nX3D_OBJECT_END\n";

    /**
     * The running activity under test; firstStart sets it to the restarted one, and tests that
     * restart the app reassign it.
     */
    private Geotab a;

    @Before
    public void firstStart() {
        // Pref and FileProvider hold what they met first; each test has a new application and folders.
        ReflectionHelpers.setStaticField(Pref.class, "mContext", RuntimeEnvironment.getApplication());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Robolectric.buildActivity(Geotab.class).setup();
        button(BUTTON_POSITIVE);    // setup's CREATE
        button(BUTTON_POSITIVE);    // "Geotab will restart": readAllFiles runs in the new activity
        // The activity built above is replaced by the restart, so the live one has to come from
        // Info rather than from buildActivity.
        a = (Geotab) Info.getActivity();
        // Draining the started-activity queue afterwards means later checks of
        // getNextStartedActivity see only what the test itself triggered.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        while (shadowOf(a).getNextStartedActivity() != null) ;
    }

    // ------------------------------------------------------------------------------------ jobs

    @Test
    public void openFilesLoadTheirFileSaveThePrefAndRedraw() throws Exception {
        // page() writes and opens the style first, so each open item below has a page to apply to,
        // and its returned path is what StyleFileName must hold.
        String style = page();
        assertEquals(style, pref("StyleFileName"));
        // Each file holds a single entry, so nbrMarkers must be 1 and patterns[0] must be the one
        // pattern, named INTACT.
        write("style/T.mrk", "8.08 2\n*****\n1\nDOT\nFilled circle\n1\n4\n-0.5 0.5 -0.5 0.5\n1 0 2 0\n1\n0 0\n");
        write("style/T.ptn", "8.08 2\n*****\n1\nINTACT\n45 deg hatch\n5 5\n-\n1 1\n1 0 0\n45 2 0\n");
        menu(R.id.open_marker);
        pick("style", "T.mrk");
        assertEquals(1, Info.nbrMarkers);
        assertEquals(Info.geotecDir + "/style/T.mrk", pref("MarkerFileName"));
        menu(R.id.open_pattern);
        pick("style", "T.ptn");
        assertEquals("INTACT", Info.patterns[0].name);
        assertEquals(Info.geotecDir + "/style/T.ptn", pref("PatternFileName"));
        // A 6x4 PNG is written, so a logo width of 6 tells that this file is the one that was
        // loaded.
        try (FileOutputStream out = new FileOutputStream(Info.geotecDir + "/logo.png")) {
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // redrawMode is cleared first so that a true value afterwards can only come from
        // open_logo.
        Info.redrawMode = false;
        menu(R.id.open_logo);
        pick("logo.png");
        assertEquals(6, Info.logo.getWidth());
        assertEquals(Info.geotecDir + "/logo.png", pref("LogoFileName"));
        assertTrue(Info.redrawMode);
        menu(R.id.open_db);
        // pick enters data, then Geotec_en, before clicking the file; the action bar subtitle then
        // shows just the file name.
        pick("data", "Geotec_en", "Geotec_en.db3");
        assertEquals(Info.geotecDir + "/data/Geotec_en/Geotec_en.db3", pref("DatabaseFileName"));
        assertEquals("Geotec_en.db3", a.getSupportActionBar().getSubtitle());
    }

    @Test
    public void querySiteAndBoringPickOrCreate() {
        page();
        // select adds S1 with boring B1 and picks both; the title joins site and boring with two
        // spaces.
        select("S1", "B1");
        assertEquals("S1", pref("CurrentSite"));
        assertEquals("B1", pref("CurrentBoring"));
        assertEquals("S1  B1", a.getTitle().toString());
        menu(R.id.query_site);
        // Item 0 of the site list is the NEW entry; choosing it starts the site form and empties
        // both currentSite and CurrentBoring.
        assertEquals(a.getString(R.string.NEW), dialog().getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals(Site.getFormName(), shadowOf(a).getNextStartedActivity().getStringExtra("form_name"));
        assertEquals("", Info.currentSite);
        assertEquals("", pref("CurrentBoring"));
    }

    @Test
    public void zoomPinchAndDragRescaleAndMoveThePage() {
        page();
        draw();
        // A draw follows each zoom before scaleFactor is read; zoom_200 must leave the scale at 2
        // and ScaleType 6 in the geotab prefs.
        menu(R.id.zoom_200);
        draw();
        assertEquals(2f, scale(), 0);
        assertEquals(6, Pref.getInt(a, "geotab", "ScaleType", 0));
        menu(R.id.zoom_50);
        draw();
        assertEquals(.5f, scale(), 0);
        menu(R.id.fullwidth);
        draw();
        // fullwidth is checked against the page's own widthScaleFactor, read by reflection, rather
        // than against a fixed number.
        assertEquals((float) ReflectionHelpers.getField(a.page, "widthScaleFactor"), scale(), 0);
        menu(R.id.zoom_400);
        draw();
        // drag: 300 ms from down to up moves the page by the finger's way
        touch(MotionEvent.ACTION_DOWN, 600, 400);
        touch(MotionEvent.ACTION_MOVE, 500, 350);
        // The move and the up are 300 ms apart, so this counts as a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touch(MotionEvent.ACTION_UP, 500, 350);
        // The finger went from (600, 400) to (500, 350), so the translation is 500 - 600 = -100 in
        // x and 350 - 400 = -50 in y.
        assertEquals(-100f, (float) ReflectionHelpers.getField(a.page, "translateX"), 0);
        assertEquals(-50f, (float) ReflectionHelpers.getField(a.page, "translateY"), 0);
        // pinch: two fingers moving apart zoom in up to the limit; the menu's scale is dropped
        menu(R.id.zoom_100);
        draw();
        // All the pinch events are stamped from one start time t, and each move is passed a time
        // 20 ms later than the one before.
        long t = SystemClock.uptimeMillis();
        pinch(t, MotionEvent.ACTION_DOWN, 500, 500);
        // ACTION_POINTER_DOWN, with pointer index 1 shifted into the index bits, puts the second
        // finger down at y 600, 100 px below the first.
        pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500, 600);
        // Each step moves the fingers 40 px further apart each; at i = 5 they sit at y 300 and
        // 800, a gap of 500 px against the starting 100.
        for (int i = 1; i <= 5; i++) pinch(t + 20 * i, MotionEvent.ACTION_MOVE, 500 - 40 * i, 600 + 40 * i);
        assertTrue(scale() > 1.5f);
        // A scaleType of 0 shows that the pinch dropped the zoom_100 choice made from the menu.
        assertEquals(0, Info.scaleType);
    }

    @Test
    public void printWritesThePdfBesideTheDatabaseAndSharesIt() throws Exception {
        page();
        select("S1", "B1");
        menu(R.id.print_file);
        // find returns the first CheckBox in the print dialog's view tree, used here as the e-mail
        // option; unticked, only the file and the completion message are expected.
        CheckBox email = find(dialog().getWindow().getDecorView(), CheckBox.class);
        email.setChecked(false);
        button(BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.PRINT_PDF_COMPLETED), message());
        // The PDF is written into the folder of the English database, data/Geotec_en, not into the
        // Geotec root.
        File[] pdf = new File(Info.geotecDir + "/data/Geotec_en").listFiles((d, n) -> n.endsWith(".pdf"));
        assertEquals(1, pdf.length);
        // The name is site, boring, eight digits, a dash and six digits, as in
        // S1_B1_12345678-123456.pdf.
        assertTrue(pdf[0].getName().matches("S1_B1_\\d{8}-\\d{6}\\.pdf"));
        // The first four bytes are read as ISO-8859-1, so each byte maps to one char, and they
        // must be the %PDF header.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf[0].toPath()), 0, 4, StandardCharsets.ISO_8859_1));

        menu(R.id.print_file);
        find(dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        button(BUTTON_POSITIVE);
        // With the box ticked, the started intent carries the ACTION_SEND intent in its
        // EXTRA_INTENT extra.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through the app's FileProvider authority; the path shows the Geotec
        // folder under the provider's external root.
        assertEquals("com.teldaro.geotab.provider", uri.getAuthority());
        assertTrue(uri.getPath().matches("/external/Geotec/data/Geotec_en/S1_B1_\\d{8}-\\d{6}\\.pdf"));
    }

    @Test
    public void parametersAreSavedAndThePageRedrawn() {
        page();
        menu(R.id.parameter);
        AlertDialog p = dialog();
        // bitmap and hints are read first because the clicks below toggle them, so their expected
        // saved values are the opposites.
        boolean bitmap = Info.bitmapMode, hints = Info.infoType;
        // One click each selects a radio button or toggles a check box; CalcXY and Reverse are
        // expected to end as false and true.
        for (int id : new int[]{R.id.rbLandscape, R.id.rbScaleImposed, R.id.rbTopDepthImposed, R.id.cbCalcXY, R.id.cbReverse, R.id.cbBitmap, R.id.cbFmtField})
            p.findViewById(id).performClick();
        ((EditText) p.findViewById(R.id.etScale)).setText("100");
        ((EditText) p.findViewById(R.id.etTopDepth)).setText("2,5");
        // newData is cleared first so that a true value after OK can only come from this dialog.
        Info.newData = false;
        button(BUTTON_POSITIVE);
        assertTrue(Info.newData);
        draw();
        Map<String, ?> prefs = Pref.getAll(a, "geotab");
        // ParamOrientation 2 goes with rbLandscape, which must also request sensor-landscape
        // orientation.
        assertEquals(2, prefs.get("ParamOrientation"));
        assertEquals(1, prefs.get("ParamScaleType"));
        assertEquals(100f, prefs.get("ParamDepthScale"));
        assertEquals(1, prefs.get("ParamTopDepthType"));
        assertEquals(2.5f, prefs.get("ParamTopDepth"));
        assertEquals(false, prefs.get("ParamCalcXY"));
        assertEquals(true, prefs.get("ParamReverse"));
        assertEquals(!bitmap, prefs.get("ParamBitmap"));
        assertEquals(!hints, prefs.get("InfoType"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(0.1f, a.page.depthPerMM, 1e-6);   // 100 / 1000 after the next reset
    }

    @Test
    public void languageSwitchesTheInterfaceAndHoldsAfterTheRestart() {
        assertEquals("English", a.getString(R.string.LANGUAGE));
        // language() returns the activity that the restart starts, and its resources already use
        // French.
        Geotab fr = language(R.id.rbLangFR);
        assertEquals("Français", fr.getString(R.string.LANGUAGE));
        assertTrue(Info.frenchSetting());
        // a later start of the app keeps the choice
        Geotab again = Robolectric.buildActivity(Geotab.class).setup().get();
        assertEquals("Annuler", again.getString(R.string.CANCEL));
        // a is pointed at the newest activity so that language() clicks its menu and reads its
        // restart intent.
        a = again;
        assertEquals("English", language(R.id.rbLangEN).getString(R.string.LANGUAGE));
    }

    @Test
    public void supportModifyWritesATypedPref() {
        support("EnableGPS", "B:false");
        support("ScaleType", "I:7");
        support("ParamTopDepth", "F:1.5");
        support("Figure", "A: Fig. ");
        support("Appendix", "A:x");
        // A bare D removes the key, so Appendix ends up absent even though it was set just before.
        support("Appendix", "D");
        Map<String, ?> prefs = Pref.getAll(a, "geotab");
        assertEquals(false, prefs.get("EnableGPS"));
        assertEquals(7, prefs.get("ScaleType"));
        assertEquals(1.5f, prefs.get("ParamTopDepth"));
        assertEquals("Fig.", prefs.get("Figure"));
        assertFalse(prefs.containsKey("Appendix"));
        // The restart confirmation is pressed only after all the writes; Info.figure and enableGPS
        // then show that the restarted app read them.
        button(BUTTON_POSITIVE);    // the restart reads them
        assertEquals("Fig.", Info.figure);
        assertFalse(Info.enableGPS);
    }

    @Test
    public void supportWebAppliesTheLinesOfTheServersFile() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The served file mixes a comment line, typed lines and a blank line; only the typed lines
        // are expected to end up as prefs.
        serve(server, "/app/geotabWeb.txt", "# from the web\nNil=A:web\n\nScaleType=I:6\nFormColumnar=B:false\n");
        serve(server, "/app/extra.txt", "Figure=A:fig\n");
        server.start();
        try {
            // ResetValuePath is set to the server's /app/ folder, and the app is restarted before
            // the Web requests are made.
            support("ResetValuePath", "A:http://127.0.0.1:" + server.getAddress().getPort() + "/app/");
            button(BUTTON_POSITIVE);
            a = (Geotab) Info.getActivity();
            // An empty key fetches geotabWeb.txt; the key 9extra, a digit followed by a name, is
            // expected to fetch extra.txt.
            support("", null);
            support("9extra", null);
        } finally {
            // Stopping in finally frees the server even when a step before it fails.
            server.stop(0);
        }
        Map<String, ?> prefs = Pref.getAll(a, "geotab");
        assertEquals("web", prefs.get("Nil"));
        assertEquals(6, prefs.get("ScaleType"));
        assertEquals(false, prefs.get("FormColumnar"));
        assertEquals("fig", prefs.get("Figure"));
    }

    @Test
    public void readLocalAppliesGeotabDefaultAtStartAndDeletesIt() throws Exception {
        // The file mixes a comment, valid lines, an integer line with the bad value abc, a
        // GETALLPREF line and a line without '='; the test checks that the valid lines apply and
        // that the file is deleted.
        File defaults = write("geotabDefault.txt", "# site defaults\nNil=A:loc\nScaleType=I:abc\nFormColumnar=B:false\nGETALLPREF\nno equals sign\n");
        Robolectric.buildActivity(Geotab.class).setup();
        assertEquals("loc", Info.nil);
        assertFalse(Info.formColumnar);
        assertFalse(defaults.exists());
        // The registry file lists prefs as key=value lines, and Nil and GeotecDir must be among
        // them.
        String registry = new String(Files.readAllBytes(new File(Info.geotecDir, "geotabRegistry.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(registry.contains("Nil=loc\n"));
        assertTrue(registry.contains("GeotecDir=" + Info.geotecDir + "\n"));
    }

    @Test
    public void aboutShowsVersionAndPathsAndOpensTheEula() throws Exception {
        menu(R.id.about_geotab);
        assertTrue(message().startsWith("Geotab 8.120\n"));
        assertTrue(message().contains(Info.databaseFileName));
        button(BUTTON_NEUTRAL);
        // Opening the EULA is awaited until some activity has been started; if none comes, view
        // stays null and the next assertion fails.
        Intent view = await(() -> shadowOf(a).peekNextStartedActivity() != null) ? shadowOf(a).getNextStartedActivity() : null;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.teldaro.geotab.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/EULA-Geotab-en.pdf"));
        // The PDF is copied into the app's external files folder before it is shown, and the copy
        // must start with %PDF.
        byte[] eula = Files.readAllBytes(new File(a.getExternalFilesDir(null), "EULA-Geotab-en.pdf").toPath());
        assertEquals("%PDF", new String(eula, 0, 4, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void licenceWithoutServerEndsInTheCodesOwnPaths() {
        // the licence item: no licence held, so only the information and no reactivate or give back
        menu(R.id.licence);
        assertTrue(message().startsWith("Android ID: "));
        assertEquals(View.GONE, dialog().getButton(BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog().getButton(BUTTON_POSITIVE).getVisibility());
        // download: the server gives no version, so no browser opens
        menu(R.id.download);
        button(BUTTON_POSITIVE);
        assertNull(shadowOf(a).getNextStartedActivity());

        // answering the permission question runs the check, which opens the activation dialog
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0a9e21b47d68");
        // The same grant flow as on first start; an ANDROID_ID is set first so the check has an id
        // to use.
        a.onRequestPermissionsResult(111, shadowOf(a).getLastRequestedPermission().requestedPermissions, new int[]{0, 0, 0});
        AlertDialog activation = dialog();
        assertFalse(activation.getButton(BUTTON_POSITIVE).isEnabled());
        // Tapping the end-date field opens a calendar dialog, and button() then presses that
        // calendar's OK, since it is the latest dialog.
        activation.findViewById(R.id.etDateEnd).performClick();
        button(BUTTON_POSITIVE);    // the calendar's OK: a return date
        assertTrue(activation.getButton(BUTTON_POSITIVE).isEnabled());
        // The calendar is kept so the await below can tell when a newer dialog has replaced it.
        AlertDialog calendar = dialog();
        activation.getButton(BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> dialog() != calendar));
        // With no user code typed, the check ends in the LICENCE_NO_USER message.
        assertEquals(a.getString(R.string.LICENCE_NO_USER), message());
        ((EditText) activation.findViewById(R.id.etUserCode)).setText("acme1");
        activation.getButton(BUTTON_POSITIVE).performClick();
        // With a code, the app tries the server; with none reachable it ends in the
        // connect-problem message, which includes the ID followed by the manual-code text.
        assertTrue(await(() -> message().startsWith(a.getString(R.string.LICENCE_CONNECT_PROBLEM))));
        assertTrue(message().contains("5f3c0a9e21b47d68" + a.getString(R.string.LICENCE_CODE_MANUAL)));
        // OK with the code field empty only asks for a code.
        button(BUTTON_POSITIVE);    // no code typed
        assertEquals(a.getString(R.string.LICENCE_CODE_ENTER), message());

        // giving back (and reactivating, which gives back first) meet the same unreachable server
        Licence.create(a, 0);
        // The dialog that Licence.create(a, 0) opens is the one used here for giving the licence
        // back.
        AlertDialog giveBack = dialog();
        ((EditText) giveBack.findViewById(R.id.etUserCode)).setText("acme1");
        giveBack.getButton(BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> message().startsWith(a.getString(R.string.LICENCE_CONNECT_PROBLEM_PUT))));
        button(BUTTON_NEUTRAL);     // Close
        // Close finishes the activity, and no LicenceToken pref is left behind.
        assertTrue(a.isFinishing());
        assertFalse(Pref.keyExists(a, "geotab", "LicenceToken"));
    }

    @Test
    public void spinnerWithoutDatabaseAndBackAskBeforeLeaving() throws Exception {
        // An empty .db3 file is refused, so DatabaseFileName stays empty and the spinner item can
        // only ask for a database to be opened.
        write("plain.db3", "");
        menu(R.id.open_db);
        pick("plain.db3");
        assertEquals("", pref("DatabaseFileName"));
        menu(R.id.spinner);
        assertEquals(a.getString(R.string.OPEN_DATABASE), message());
        // Back shows the EXIT question, and its OK finishes the activity.
        a.onBackPressed();
        idle();
        assertEquals(a.getString(R.string.EXIT), message());
        button(BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aTapOnAColumnOpensItsForm() {
        page();
        select("S1", "");
        draw();
        // With a site but no boring, tapping graphs[1] opens the boring form; once a boring is
        // chosen, tapping graphs[2] opens the stratigraphy form.
        tap(column(1));
        assertEquals(Boring.getFormName(), shadowOf(a).getNextStartedActivity().getStringExtra("form_name"));
        select("S1", "B1");
        tap(column(2));
        assertEquals(Stratig.getFormName(), shadowOf(a).getNextStartedActivity().getStringExtra("form_name"));
    }

    // ------------------------------------------------------------------ branches they rest on

    @Test
    public void fileDialogListsFoldersAndFilesOfItsExtensionOnly() throws Exception {
        write("t/a.mrk", "");
        write("t/B.MRK", "");
        write("t/c.ptn", "");
        new File(Info.geotecDir, "t/sub").mkdirs();
        menu(R.id.open_marker);
        assertTrue(items().contains("t"));
        shadowOf(dialog()).clickOnItem(items().indexOf("t"));
        // Matching ignores the case of the extension, so B.MRK is listed and c.ptn is not, and the
        // sub folder is listed as well.
        assertEquals(Arrays.asList("a.mrk", "B.MRK", "sub"), items());
        // OK stays disabled until a file is clicked; item 1 here is B.MRK.
        assertFalse(dialog().getButton(BUTTON_POSITIVE).isEnabled());
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(dialog().getButton(BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void openDbRefusesAFileWithoutSiteAndWarnsOfTheOtherLanguage() throws Exception {
        write("plain.db3", "");
        menu(R.id.open_db);
        pick("plain.db3");
        assertEquals("", pref("DatabaseFileName"));
        // A database with SITE and SONDAGE tables is accepted but warns with DB_LANGUAGE1; the
        // English database that select writes to has BORING instead.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Info.geotecDir + "/fr.db3", null);
        db.execSQL("create table SITE (SITE_NO text)");
        db.execSQL("create table SONDAGE (SITE_NO text)");
        db.close();
        menu(R.id.open_db);
        pick("fr.db3");
        assertEquals(a.getString(R.string.DB_LANGUAGE1), message());
        assertEquals(Info.geotecDir + "/fr.db3", pref("DatabaseFileName"));
    }

    @Test
    public void supportFormatAndButtons() {
        menu(R.id.parameter);
        // Param's neutral button opens the support dialog.
        button(BUTTON_NEUTRAL);
        AlertDialog r = dialog();
        EditText key = r.findViewById(R.id.etKey);
        // The buttons follow the key: an empty key or one starting with a digit enables Web
        // (positive), while any other key enables Modify (negative) and disables Web.
        assertTrue(r.getButton(BUTTON_POSITIVE).isEnabled());     // empty key: Web
        key.setText("Nil");
        assertTrue(r.getButton(BUTTON_NEGATIVE).isEnabled());     // a key: Modify
        assertFalse(r.getButton(BUTTON_POSITIVE).isEnabled());
        key.setText("5x");
        assertTrue(r.getButton(BUTTON_POSITIVE).isEnabled());     // digit and name: Web
        key.setText("Nil");
        // A value with an unknown letter and no colon, a dash in place of the colon, or an empty
        // value is refused with RESVAL_WRONG_FORMAT and writes nothing.
        for (String bad : new String[]{"X", "A-x", ""}) {
            ((EditText) r.findViewById(R.id.etValue)).setText(bad);
            r.getButton(BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals(a.getString(R.string.RESVAL_WRONG_FORMAT), message());
        }
        assertFalse(Pref.keyExists(a, "geotab", "Nil"));
    }

    @Test
    public void everyStringHasItsFrenchWithTheSameJoins() throws Exception {
        // Both strings.xml files must declare the same names in the same order.
        List<String> en = names("values"), fr = names("values-fr");
        assertEquals(en, fr);
        Resources e = resources(Locale.ENGLISH), f = resources(Locale.FRENCH);
        for (String name : en) {
            int id = e.getIdentifier(name, "string", a.getPackageName());
            String x = e.getString(id), y = f.getString(id);
            // For each string, English and French must have the same amount of leading whitespace,
            // the same trailing whitespace and the same number of % signs, so joined or formatted
            // texts line up in both languages.
            assertEquals(name, x.length() - x.replaceAll("^\\s+", "").length(), y.length() - y.replaceAll("^\\s+", "").length());
            assertEquals(name, x.replaceAll("^[\\s\\S]*?(\\s*)$", "$1"), y.replaceAll("^[\\s\\S]*?(\\s*)$", "$1"));
            // The -1 limit keeps trailing empty parts, so a % at the very end still counts: "a%b%"
            // gives 3 parts.
            assertEquals(name, x.split("%", -1).length, y.split("%", -1).length);
        }
        assertTrue(f.getString(R.string.LANGUAGE).toUpperCase().contains("FR"));
        assertFalse(e.getString(R.string.LANGUAGE).toUpperCase().contains("FR"));
    }

    @After
    public void closeDialogs() {
        // dialogs clear the app's "already open" flags when they go
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        // Idling runs what the dismiss listeners post before the next test starts.
        idle();
    }

    // ---------------------------------------------------------------------------------- helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void button(int which) {
        // Clicks a button of the latest dialog, then runs whatever that click posted.
        dialog().getButton(which).performClick();
        idle();
    }

    private static String message() {
        CharSequence m = shadowOf(dialog()).getMessage();
        // Gives an empty string when the latest dialog has no message, so string checks never meet
        // null.
        return m == null ? "" : m.toString();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    private String pref(String key) {
        return Pref.getString(a, "geotab", key, null);
    }

    private static File write(String name, String text) throws Exception {
        File f = new File(Info.geotecDir, name);
        f.getParentFile().mkdirs();
        // ISO-8859-1 turns each char into one byte.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    private static List<String> items() {
        ListAdapter adapter = dialog().getListView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).toString());
        return names;
    }

    /** In the open file dialog: into each folder, then the file, then OK. */
    private static void pick(String... names) {
        AlertDialog d = dialog();
        // indexOf is worked out again after each click, because the list is rebuilt for the folder
        // just entered.
        for (String name : names) shadowOf(d).clickOnItem(items().indexOf(name));
        d.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    /** open_style with a small style of this class; returns its path. */
    private String page() {
        try {
            write("style/T.sty", STYLE);
        } catch (Exception e) {
            // The checked exception is wrapped so that tests without a throws clause can call
            // page().
            throw new AssertionError(e);
        }
        menu(R.id.open_style);
        pick("style", "T.sty");
        assertNotNull(a.page);
        return Info.geotecDir + "/style/T.sty";
    }

    /** Rows in the project database, then query_site and query_boring as a user picks them. */
    private void select(String site, String boring) {
        // Opens the database Info currently uses with flags 0, which is OPEN_READWRITE; insert or
        // ignore lets this run more than once.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Info.databaseFileName, null, 0);
        db.execSQL("insert or ignore into SITE (SITE_NO) values (?)", new Object[]{site});
        // The boring row is always B1, so even select(site, "") leaves a boring in the database.
        db.execSQL("insert or ignore into BORING (SITE_NO, BORING_NO) values (?, ?)", new Object[]{site, "B1"});
        db.close();
        menu(R.id.query_site);
        shadowOf(dialog()).clickOnItem(items().indexOf(site));
        idle();
        if (!boring.isEmpty()) {
            menu(R.id.query_boring);
            shadowOf(dialog()).clickOnItem(items().indexOf(boring));
            idle();
        }
    }

    private void draw() {
        // Draws into a bitmap the size of the page, so the page's own drawing code runs as it
        // would on screen.
        a.page.draw(new Canvas(Bitmap.createBitmap(a.page.getWidth(), a.page.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private float scale() {
        return ReflectionHelpers.getField(a.page, "scaleFactor");
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        a.page.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void pinch(long down, int action, float y0, float y1) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pp[1].id = 1;
        pc[0].x = pc[1].x = 600;
        pc[0].y = y0;
        pc[1].y = y1;
        // ACTION_DOWN carries only the first pointer; every later event carries both.
        int n = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        // Both pointers sit at x 600; the event time is 20 ms after the down value passed in, and
        // x and y precision are 1.
        a.page.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private RectF column(int graph) {
        Object[] graphs = ReflectionHelpers.getField(a.page, "graphs");
        // With STYLE loaded, indexes 1 and 2 are used as the depth and the stratigraphy column.
        return ((Graph) graphs[graph]).rect;
    }

    private void tap(RectF r) {
        // A down and then an up at the rectangle's centre, with no move between them, make a tap.
        touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
    }

    /** Param with one language ticked, OK, then the Geotab it starts. */
    private Geotab language(int radio) {
        menu(R.id.parameter);
        dialog().findViewById(radio).performClick();
        button(BUTTON_POSITIVE);
        Intent restart = shadowOf(a).getNextStartedActivity();
        // The restart intent must target Geotab and the old activity must be finishing; the new
        // activity is then built from that intent.
        assertEquals(Geotab.class.getName(), restart.getComponent().getClassName());
        assertTrue(a.isFinishing());
        return Robolectric.buildActivity(Geotab.class, restart).setup().get();
    }

    /** Param's Support button, then Modify with a value, or Web with none. */
    private void support(String key, String value) {
        menu(R.id.parameter);
        button(BUTTON_NEUTRAL);
        AlertDialog r = dialog();
        ((EditText) r.findViewById(R.id.etKey)).setText(key);
        if (value != null) ((EditText) r.findViewById(R.id.etValue)).setText(value);
        // Modify is the negative button and Web the positive; either one must end in the reboot
        // notice.
        button(value != null ? BUTTON_NEGATIVE : BUTTON_POSITIVE);
        assertTrue(message().endsWith(a.getString(R.string.INSTALL_REBOOT)));
    }

    private static List<String> names(String folder) throws Exception {
        org.w3c.dom.NodeList list = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/res/" + folder + "/strings.xml")).getElementsByTagName("string");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) names.add(((org.w3c.dom.Element) list.item(i)).getAttribute("name"));
        return names;
    }

    private Resources resources(Locale locale) {
        Configuration c = new Configuration(a.getResources().getConfiguration());
        // A copied configuration with the locale set gives resources in that language without
        // changing the activity's own.
        c.setLocale(locale);
        return a.createConfigurationContext(c).getResources();
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, x -> {
            byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
            // Sending the length in the headers gives the client a fixed-length body.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // A depth-first search that returns the first view of the type, or null if there is none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** Lets a background task (AsyncTask, as the app uses) finish and post its result. */
    private static boolean await(BooleanSupplier done) {
        // Up to 400 rounds of 50 ms, about 20 seconds, each idling the main looper so the task's
        // posted result gets handled.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
            idle();
        }
        return done.getAsBoolean();
    }
}

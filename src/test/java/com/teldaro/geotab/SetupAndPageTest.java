/*
 * Robolectric tests of Geotab's first start and its boring-log page. install() drives the setup
 * dialogs that lay out the Geotec folder. enterBoring() writes one site, one borehole, five strata
 * and six samples straight into the SQLite file at Info.databaseFileName, then selects them
 * through Pref. The tests then check the static Info state the activity leaves behind, or draw the
 * page onto a Canvas and search the text that ShadowCanvas recorded, or build a Page from a style
 * file that holds no graphs.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class SetupAndPageTest {

    /**
     * Pref keeps the context it found when its class was first loaded; Robolectric keeps app classes
     * loaded from one test to the next, so each test hands Pref its own new application.
     */
    @Before
    public void freshPreferences() throws Exception {
        // mContext is static, so set(null, …) replaces the class-wide value rather than a field of
        // an instance.
        java.lang.reflect.Field context = Pref.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(null, RuntimeEnvironment.getApplication());
    }

    /** A device's first start: CREATE in Install's setup dialog, then OK on its restart message. */
    static ActivityController<Geotab> install() {
        ActivityController<Geotab> controller = Robolectric.buildActivity(Geotab.class).setup();
        // The first positive button is CREATE. Idling the main looper runs the posted work, so the
        // restart message exists before its own positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** A site with one borehole, its strata and samples, entered in the project's database. */
    static void enterBoring() {
        // OPEN_READWRITE without the create flag opens only an existing file, so this depends on
        // install() having made the database first.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO SITE (SITE_NO, LOCATION, UNIT_SYSTEM) VALUES (?, ?, ?)", new Object[]{"DEMO-01", "Riverside", "MET"});
        db.execSQL("INSERT INTO BORING (SITE_NO, BORING_NO, LOCATION, GROUND_ELEV, TOTAL_DEPTH, DATE_START) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{"DEMO-01", "BH-1", "North bank", 100.0, 7.6, "2024-05-14"});
        // Each row follows the placeholder order DEPTH_TOP, DEPTH_BOTTOM, TYPE, DESCRIPTION,
        // CODE1, PROP. The layers run back to back from 0.0 to 7.6, the borehole's TOTAL_DEPTH.
        Object[][] strata = {
                {0.0, 0.3, "S", "Topsoil, dark brown, with roots.", "V", "1"},
                {0.3, 2.1, "S", "Brown silty sand, some gravel, loose, moist.", "SMG", "123"},
                {2.1, 4.8, "S", "Grey silty clay, trace of sand, firm, wet.", "CMS", "124"},
                {4.8, 6.2, "S", "Till: gravel and sand, dense, grey.", "YG", "12"},
                {6.2, 7.6, "R", "Limestone bedrock, grey, fractured.", "LS", ""}};
        for (Object[] s : strata)
            db.execSQL("INSERT INTO STRATIGRAPHY (SITE_NO, BORING_NO, DEPTH_TOP, DEPTH_BOTTOM, TYPE, DESCRIPTION, CODE1, PROP) VALUES ('DEMO-01', 'BH-1', ?, ?, ?, ?, ?, ?)", s);
        // Each row follows SAMPLE_NO, TYPE, STATE, DEPTH, LENGTH, RECOVERY, N. The null N of
        // samples 3 and 6 is bound as SQL NULL.
        Object[][] samples = {
                {"1", "SS", "R", 0.6, 0.6, 80, 8}, {"2", "SS", "R", 1.5, 0.6, 65, 12}, {"3", "ST", "I", 2.6, 0.6, 95, null},
                {"4", "SS", "R", 3.8, 0.6, 70, 6}, {"5", "SS", "R", 5.2, 0.6, 40, 45}, {"6", "CR", "C", 6.3, 1.2, 92, null}};
        for (Object[] s : samples)
            db.execSQL("INSERT INTO SAMPLE (SITE_NO, BORING_NO, SAMPLE_NO, TYPE, STATE, DEPTH, LENGTH, RECOVERY, N) VALUES ('DEMO-01', 'BH-1', ?, ?, ?, ?, ?, ?, ?)", s);
        // Closed before the activity opens the same file with its own connection.
        db.close();
        // Stores the keys just inserted as the current site and borehole under the "geotab"
        // preferences.
        Pref.setString(Info.getContext(), "geotab", "CurrentSite", "DEMO-01");
        Pref.setString(Info.getContext(), "geotab", "CurrentBoring", "BH-1");
    }

    /**
     * Returns only the first line, or null for an empty file. try-with-resources closes the reader
     * either way.
     */
    static String firstLine(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        }
    }

    @Test
    public void firstStartInstallsTemplatesAndLoadsThem() throws IOException {
        Geotab activity = install().get();
        for (String name : new String[]{"style/Borehole.sty", "style/Trench.sty", "style/Geotec8.mrk", "style/Geotec8.ptn", "data/Geotec_en/Geotec_en.db3"})
            assertTrue(name, new File(Info.geotecDir, name).isFile());
        assertTrue(Info.styleFileName.endsWith("/Geotec/style/Borehole.sty"));
        assertSame(activity.page, Info.currentPage);
        // Graph index 5 of the loaded style is expected to be the strata column.
        assertEquals("STRATIGRAPHY", activity.page.getGraph(5).name);
        assertTrue(activity.page.getGraph("DEPTH").isDepth);
        // Every marker and pattern the count line announces is loaded.
        assertEquals(firstLine(Info.markerFileName), "8.08 " + Info.nbrMarkers);
        assertEquals(firstLine(Info.patternFileName), "8.08 " + Info.nbrPatterns);
        assertTrue(Info.dbExists && !Info.frenchDatabase);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when the last dialog is not an OPEN_FILES prompt left showing.
        assertFalse(last.isShowing() && String.valueOf(shadowOf(last).getMessage()).startsWith(activity.getString(R.string.OPEN_FILES)));
    }

    @Test
    public void boringLogPageDrawsStrataAndSamples() {
        ActivityController<Geotab> controller = install();
        enterBoring();
        // A value that holds the field marker is put in as it is, and the scan goes on after it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE BORING SET LOCATION = 'North bank && ramp'");
        // A column of the user's own, shown after the symbols: on a soil layer, and on one without a code.
        db.execSQL("UPDATE STRATIGRAPHY SET COLOR = 'BROWN' WHERE DEPTH_TOP = 0.3");
        db.execSQL("UPDATE STRATIGRAPHY SET CODE1 = NULL, COLOR = 'GREY' WHERE DEPTH_TOP = 2.1");
        db.close();
        // Recreating makes the activity reload the edited database. Idling lets its posted work
        // finish before the page is read.
        Page page = controller.recreate().get().page;
        shadowOf(Looper.getMainLooper()).idle();
        Graph symbols = page.getGraph(4);
        // Builds a COLOR shape on graph 4, then keeps only that graph's first shape followed by
        // this one. The user's column is then drawn after the symbols.
        Shape color = new Shape(symbols);
        color.id = 2;
        color.name = "COLOR";
        color.series = color.title = "";
        symbols.shapes = new Shape[]{symbols.shapes[0], color};
        // The 1300 × 1800 bitmap is large enough to hold the whole printed page.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1300, 1800, Bitmap.Config.ARGB_8888));
        page.draw(canvas);      // as the screen shows it (the page, drawn into its own bitmap)
        page.drawPage(canvas);  // as it is printed, so what it draws is recorded on this canvas
        assertEquals(7.6f, page.boring.totalDepth, 0.001f);
        StringBuilder drawn = new StringBuilder();
        ShadowCanvas shadow = shadowOf(canvas);
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) drawn.append(shadow.getDrawnTextEvent(i).text).append('\n');
        // "95.20" is the ground elevation 100.0 minus 4.80, the top of the till. "92" is sample
        // 6's recovery and "45" is sample 5's N. "GREY" shows that a layer whose CODE1 was set to
        // NULL still draws its COLOR.
        for (String text : new String[]{"Borehole: BH-1", "Location: North bank && ramp", "Depth", "95.20", "4.80", "silty clay", "Limestone", "End of borehole", "SS-1", "CR-6", "92", "45", "BROWN", "GREY"})
            assertTrue(text, drawn.indexOf(text) >= 0);
        // The surrounding newlines require "10" to be one whole drawn text, not part of "100" or
        // "1.0". So the axis must run past the total depth of 7.6.
        assertTrue(("\n" + drawn).contains("\n10\n"));     // the depth axis is labelled down to its end
    }

    @Test
    public void styleWithoutGraphsFallsBackToTheDefaultPage() throws IOException {
        File style = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Empty.sty");
        // A version line and an unclosed page block with no graph definitions.
        java.nio.file.Files.write(style.toPath(), "X3D_VERSION = {8.08}\nX3D_PAGE_INFO {\nPAGE_DIM = {265 190}\n".getBytes());
        Info.styleFileName = style.getPath();
        Page page = new Page(RuntimeEnvironment.getApplication(), style);
        assertNotNull(page.getGraph("STRATIGRAPHIE"));
        // After the fallback, Info.styleFileName is expected to be cleared rather than left naming
        // the empty style.
        assertEquals("", Info.styleFileName);
    }
}

/*
 * Drives the app under Robolectric the way a user would, through the first-start setup dialog and
 * the create_db menu dialog, then checks the project database on disk and the static fields of
 * Info and Sql. Other tests skip the screens: they copy a template asset into the files folder and
 * read it through Table, Field and Sql. The state shared between tests lives in static fields of
 * Info, Sql and Pref, so each test sets what it reads, and clearSettings empties the geotab
 * preferences both before and after every test. Each dialog is found as the latest one after the
 * main looper is idled, so the steps must follow the order in which the app shows its dialogs.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The template databases (src/main/sql) and the new-project job (menu create_db, Install.project). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class DatabaseTest {

    /** Pref keeps the first context it is given, so its settings would outlive a test: a clean device before and after. */
    @Before
    @After
    public void clearSettings() {
        Info.setContext(RuntimeEnvironment.getApplication());
        // Keys are deleted one at a time from the set read beforehand; with nothing stored the
        // loop does nothing.
        for (String key : Pref.getAll(null, "geotab").keySet()) Pref.deleteKey(null, "geotab", key);
    }

    private static AlertDialog latest() {
        // Idling first lets posted work open its dialog, so the latest dialog is the one that the
        // last action led to.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click makes the next dialog, or the restart the click posts, happen
        // before the caller looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A first start: the setup dialog's CREATE, then OK on its message, which restarts Geotab. */
    private static ActivityController<Geotab> startAfterSetup() {
        // setup() runs the activity through create, start and resume, which leaves the setup
        // dialog on top; the second dialog is the message that follows CREATE.
        ActivityController<Geotab> controller = Robolectric.buildActivity(Geotab.class).setup();
        ok(latest());
        ok(latest());
        return controller;
    }

    /** The menu's create_db item, its dialog filled as a user would, then CREATE; returns the message. */
    private static String createDb(Geotab activity, String name, int template, boolean current) {
        shadowOf(activity).clickMenuItem(R.id.create_db);
        AlertDialog project = latest();
        // template is the id of the dialog's source button (for example R.id.frenchDB), clicked
        // before the name is typed.
        project.findViewById(template).performClick();
        ((CheckBox) project.findViewById(R.id.prjCurrent)).setChecked(current);
        ((EditText) project.findViewById(R.id.prjName)).setText(name);
        ok(project);
        // The message is read whether the job succeeded or refused, so callers can compare it with
        // either kind of string.
        return shadowOf(latest()).getMessage().toString();
    }

    /** A copy of a template asset, opened as the app opens a database. */
    private static void openTemplate(String lang) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Info.setContext(app);
        Info.getInfo(app);
        // For lang "en" the file is Geotec_en.db3 in the app's files folder, named after the asset
        // it is copied from.
        File file = new File(app.getFilesDir(), "Geotec_" + lang + ".db3");
        Install.pushFile(file.getName(), file.getPath(), true);
        Info.databaseFileName = file.getPath();
        Info.dbType = Info.SQLITE;
        Info.dbExists = true;
        Info.frenchDatabase = lang.equals("fr");
        // Sql.reset comes last, after the path, type and language are in place.
        Sql.reset();
    }

    @Test
    public void createDbMakesAProjectDatabaseFromTheTemplate() {
        ActivityController<Geotab> controller = startAfterSetup();
        String message = createDb(controller.get(), "SITE1", R.id.frenchDB, true);

        File db = new File(Info.geotecDir + "/data/SITE1/SITE1.db3");
        assertTrue(db.isFile());
        // On success the message is PROJECT_NEW, then a blank line, then DB_LANGUAGE1.
        assertEquals(string(R.string.PROJECT_NEW) + "\n\n" + string(R.string.DB_LANGUAGE1), message);
        ok(latest());   // restart with the new project as the current database
        assertEquals(db.getPath(), Info.databaseFileName);
        assertTrue(Info.frenchDatabase);
        // The French template gives French table names, so the sample table is ECHANTILLON.
        assertEquals("ECHANTILLON", Sql.SAMPLE);
    }

    @Test
    public void createDbFromAnotherDatabaseAndItsRefusals() {
        Geotab activity = startAfterSetup().get();
        String data = Info.geotecDir + "/data";
        // The other-database source with no file chosen is refused with PROJECT_NO_OTHER.
        assertEquals(string(R.string.PROJECT_NO_OTHER), createDb(activity, "SITE2", R.id.otherDB, false));

        // The template chosen with the folder button, through the file dialog.
        shadowOf(activity).clickMenuItem(R.id.create_db);
        AlertDialog project = latest();
        project.findViewById(R.id.otherDB).performClick();
        project.findViewById(R.id.selDir).performClick();
        AlertDialog files = latest();
        // The file dialog is walked one level at a time (data, then the Geotec_en folder, then the
        // file), and the adapter is read again on each pass because every click lists a new
        // folder.
        for (String item : new String[] {"data", "Geotec_en", "Geotec_en.db3"}) {
            ListAdapter list = files.getListView().getAdapter();
            for (int i = 0; i < list.getCount(); i++)
                if (list.getItem(i).toString().equals(item)) shadowOf(files).clickOnItem(i);
        }
        ok(files);
        ((EditText) project.findViewById(R.id.prjName)).setText("SITE2");
        ok(project);
        assertEquals(string(R.string.PROJECT_NEW), shadowOf(latest()).getMessage().toString());
        // Equal lengths show that the chosen English database was copied, not a template.
        assertEquals(new File(data + "/Geotec_en/Geotec_en.db3").length(), new File(data + "/SITE2/SITE2.db3").length());

        // An empty name is refused.
        assertEquals(string(R.string.PROJECT_NO_NAME), createDb(activity, "", R.id.geotecDB, false));
        // A name that already has a folder is refused with PROJECT_RENAME, and that folder still
        // holds only its one database.
        assertEquals(string(R.string.PROJECT_RENAME), createDb(activity, "SITE2", R.id.geotecDB, false));
        assertEquals(1, new File(data + "/SITE2").list().length);
    }

    @Test
    public void tableAndFieldReadTheTemplatesTypesAndKeys() throws IOException {
        for (String lang : new String[] {"en", "fr"}) {
            openTemplate(lang);
            // Every table of both templates must give each field a type from TEXT to DATE, and
            // every table but SYS_USER must have at least one key field.
            for (String name : Table.listOfTables()) {
                boolean key = false;
                for (Field field : new Table(name).fields) {
                    assertTrue(lang + " " + name + "." + field.name, field.getType() >= Field.TEXT && field.getType() <= Field.DATE);
                    key |= field.isKey();
                }
                assertEquals(lang + " " + name, !name.equals("SYS_USER"), key);
            }
        }
        // Table built from a query: the first two columns map to ECHANTILLON's own fields, and
        // PROF_BAS is an expression, so it is taken as an alias.
        Table sample = new Table(Sql.SAMPLE, "Select NO_ECHANTI, PROF, PROF + LONGUEUR as PROF_BAS from ECHANTILLON");
        assertTrue(sample.fields[0].isKey() && sample.fields[0].isUpper() && sample.fields[0].isNotNull());
        assertEquals(8.4f, sample.fields[1].getDecimal(), 0);
        assertTrue(sample.fields[2].isAlias());

        // Reopened in English, so Sql.SITE and the other names refer to the English tables.
        openTemplate("en");
        Table site = new Table(Sql.SITE);
        Field siteNo = site.getField("SITE_NO");
        assertEquals(Field.TEXT, siteNo.getType());
        assertEquals(20, siteNo.getPrecision());
        assertTrue(siteNo.isKey() && siteNo.isUpper() && siteNo.isNotNull());
        assertEquals(8, site.getField("LATITUDE").getScale());
        Table boring = new Table(Sql.BORING);
        assertTrue(boring.getField("SITE_NO").isKey() && boring.getField("BORING_NO").isKey());
        assertFalse(boring.getField("TYPE").isKey());
        // Its foreign key names the parent table, whose values the field lists.
        Sql.execute("Insert into SITE (SITE_NO) values ('S1')");
        assertEquals("[S1]", boring.getField("SITE_NO").listParent().toString());
        assertEquals(11.3f, boring.getField("EASTING").getDecimal(), 0);
        assertEquals(Field.DATE, boring.getField("DATE_START").getType());
        assertEquals(Field.NUMBER, boring.getField("ZONE").getType());
        Field coeffA = new Field(Sql.PIEZOMETER, "COEFF_A");
        assertEquals(Field.DECIMAL, coeffA.getType());
        assertEquals(19.9f, coeffA.getDecimal(), 0);
    }

    @Test
    public void languageIsDetectedBySondage() throws IOException {
        Geotab activity = Robolectric.buildActivity(Geotab.class).setup().get();
        for (String lang : new String[] {"fr", "en"}) {
            openTemplate(lang);
            // The language flag is set to the wrong value first, so the assertion shows that
            // readAllFiles worked it out from the database itself, as the boring table's name then
            // shows.
            Info.frenchDatabase = !lang.equals("fr");
            activity.readAllFiles();
            assertEquals(lang.equals("fr"), Info.frenchDatabase);
            assertEquals(lang.equals("fr") ? "SONDAGE" : "BORING", Sql.BORING);
        }
    }

    @Test
    public void updateDbRunsNoMigrationOnATemplateAndMigratesAnOlderVersion() throws IOException {
        // Both calls to Field.selectOneValue run the same query; equal results before and after
        // updateDB show that no migration changed the schema.
        String schema = "Select SQL from SQLITE_MASTER order by NAME";
        for (String lang : new String[] {"en", "fr"}) {
            openTemplate(lang);
            String before = Field.selectOneValue(schema);
            Sql.updateDB();
            // A template is already at the latest version, 8.12.
            assertEquals(8.12f, Info.databaseVersion, 0);
            assertEquals(before, Field.selectOneValue(schema));
            // SYS_USER keeps its one row, so no version row was added.
            assertEquals("1", Field.selectOneValue("Select count(*) from SYS_USER"));
        }

        // 8.115 is before the casing rebuild of 8.1159: only that block runs, then the version row is added.
        Sql.execute("Update SYS_USER set VERSION_NO = 8.115");
        // A step that fails (the casing table is missing) leaves the version as it was, so the
        // update runs again at the next start.
        Sql.execute("Drop table TUBAGE");
        Sql.updateDB();
        // The highest version row is still 8.115, so the failed step added no row.
        assertEquals("8.115", Field.selectOneValue("Select max(VERSION_NO) from SYS_USER"));
        Sql.updateDB();
        // Info.databaseVersion still reads 8.115 after the run that succeeds, while the table's
        // highest row becomes 8.12 below.
        assertEquals(8.115f, Info.databaseVersion, 0);
        // The rebuilt table starts with the NO_SITE column, and its keys are checked through Table
        // below.
        assertTrue(Field.selectOneValue("Select SQL from SQLITE_MASTER where NAME = 'TUBAGE'").startsWith("CREATE TABLE TUBAGE (\"NO_SITE\""));
        assertEquals("8.12", Field.selectOneValue("Select max(VERSION_NO) from SYS_USER"));
        Table casing = new Table(Sql.CASING);
        assertTrue(casing.getField("NO_SITE").isKey() && casing.getField("PROF_HAUT").isKey());
    }
}

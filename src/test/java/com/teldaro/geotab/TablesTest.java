package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class TablesTest {

    /** A device's first start: setup's CREATE, then the restart it asks for. */
    private static Geotab start() {
        // Pref keeps the context it met first, and the sandbox outlives a test.
        ReflectionHelpers.setStaticField(Pref.class, "mContext", RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Geotab.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return (Geotab) Info.getActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, run to the screen. */
    private static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The rows of a query on the database file, one "a|b|c" string a row. */
    private static String db(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READWRITE);
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++)
                    out.append(i == 0 ? (out.length() == 0 ? "" : ";") : "|").append(c.getString(i));
            }
        }
        db.close();
        return out.toString();
    }

    /** Types into a field as a user does: focus, text, leave. */
    private static void type(View v, String text) {
        EditText et = (EditText) v;
        et.requestFocus();
        et.setText(text);
        et.clearFocus();
    }

    private static void pick(String item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem m = popup.getMenu().getItem(i);
            if (m.getTitle().toString().equals(item)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(m);
                popup.dismiss();
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void moreTablesEditsAnyTableFromTheMainMenu() {
        Geotab geotab = start();
        shadowOf(geotab).clickMenuItem(R.id.moretables);
        MoreTables more = next(MoreTables.class);
        more.findViewById(51 + Text.DDL_ID).performClick();
        pick("CLIENT");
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
        shadowOf(more).clickMenuItem(R.id.delete_data);
        yes();
        assertEquals("C1|First, edited", db("Select CLIENT_NO, DESCRIPTION from CLIENT"));
        shadowOf(more).clickMenuItem(android.R.id.home);
        // The next open falls back to the table used last.
        shadowOf(geotab).clickMenuItem(R.id.moretables);
        more = next(MoreTables.class);
        assertEquals("CLIENT", text(more, 51));
        assertEquals("First, edited", text(more, 501));
    }

    @Test
    public void tableFormEditsTheGridFromTheMainMenu() {
        RuntimeEnvironment.getApplication().getSharedPreferences("geotab", 0).edit().putBoolean("FormColumnar", false).commit();
        Geotab geotab = start();
        shadowOf(geotab).clickMenuItem(R.id.moretables);
        TableForm grid = next(TableForm.class);
        ((ViewGroup) grid.findViewById(R.id.tableSelection)).getChildAt(2).performClick();
        pick("CLIENT");
        type(grid.findViewById(2000), "c1");
        type(grid.findViewById(3000), "First");
        grid.findViewById(R.id.tvSaveAndAddRow).performClick();
        type(grid.findViewById(2001), "C2");
        type(grid.findViewById(3001), "Second");
        type(grid.findViewById(3000), "First, edited");
        grid.findViewById(R.id.tvSave).performClick();
        assertEquals("C1|First, edited;C2|Second", db("Select CLIENT_NO, DESCRIPTION from CLIENT order by 1"));
        grid.findViewById(1000).performClick();
        grid.findViewById(R.id.tvSave).performClick();
        yes();
        assertEquals("C2|Second", db("Select CLIENT_NO, DESCRIPTION from CLIENT"));
    }
}

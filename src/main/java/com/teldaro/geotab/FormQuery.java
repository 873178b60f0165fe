/*
 * Builds a query form with one row per field of a table: a label, an input box and a drop-down of
 * distinct existing values. It turns the filled boxes into a WHERE clause that is handed to
 * MoreTables. onCreate builds the rows and stores the table, layout and query in static fields
 * that the static showDDL and doWhere read. The query button checks that the condition returns
 * rows, saves the entered values in preferences and closes. The F7 button reloads the saved values
 * into the boxes.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class FormQuery extends Activity {

    /**
     * Id bases for the three views of row i: LABEL_ID+i, FLD_ID+i and DDL_ID+i. This lets any of
     * them be mapped back to its row index by subtracting the base.
     */
    public final static int LABEL_ID = 1000;
    public final static int FLD_ID = 2000;
    public final static int DDL_ID = 3000;
    /**
     * Static state set in onCreate and read by the static helpers, so those helpers only work
     * after this activity has built its rows.
     */
    private static TableLayout tl;
    private static Table tP;
    private static String sql = "";
    private static String mTable = "";
    private static boolean withNo_Site = false;
    /**
     * Set while a value popup is open, so that a second tap on any drop-down button does nothing.
     * It is cleared on popup dismissal and when the form closes.
     */
    private static boolean alreadyOpenedDdl = false;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mTable = intent.getStringExtra("table_name");

        setContentView(R.layout.formquery);

        // The field list comes from the table's default condition given by Sql.where. For example,
        // table "SAMPLE" gives "Select * from SAMPLE" plus that clause.
        sql = "Select * from " + mTable + Sql.where(new Table(mTable));
        // Records whether that default condition mentions the site number column.
        withNo_Site = sql.contains(Sql.SITE_NO);

        tP = new Table(mTable, sql);

        // With no fields, the layout stays empty and none of the buttons get listeners.
        if (tP.nbrFields() == 0) return;

        ImageButton btnExit = findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alreadyOpenedDdl = false;
                finish();
            }
        });

        ImageButton btnQuery = findViewById(R.id.btnQuery);
        btnQuery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A condition that is rejected, has no rows or fails clears the shared WHERE
                // clause before the form closes.
                if (!selectCondition(tP)) {
                    MoreTables.setWhere("");
                }

                alreadyOpenedDdl = false;

                finish();
            }
        });

        // Refills every box from values saved by an earlier successful query.
        ImageButton btnF7 = findViewById(R.id.btnF7);
        btnF7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setBackCOndition(tP);
            }
        });

        TextView tvFormTitle = findViewById(R.id.tvFormTitle);
        tvFormTitle.setText("Conditions " + tP.name);

        tl = findViewById(R.id.formquerytablelayout);

        // Row i creates label LABEL_ID+i, box FLD_ID+i and button DDL_ID+i. doWhere, showDDL and
        // the save loops look them up by these ids.
        Field[] lstFld = tP.fields;
        for (int i = 0; i < tP.nbrFields(); i++) {
            TableRow row = new TableRow(this);

            TextView tvFname = new TextView(this);
            tvFname.setText(lstFld[i].name);
            tvFname.setId(LABEL_ID + i);
            tvFname.setPadding(0, 0, 10, 0);
            tvFname.setBackgroundColor(Color.WHITE);
            tvFname.setTextAppearance(android.R.style.TextAppearance_Medium);
            row.addView(tvFname);

            final EditText et = new EditText(this);
            et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            et.setSelectAllOnFocus(true);
            et.setId(FLD_ID + i);
            // Upper-case text fields get caps input. Decimal and integer fields allow signs, and
            // dates get the datetime keyboard. Any other type keeps the EditText default.
            if ((lstFld[i].getType() == Field.TEXT)
                    && lstFld[i].isUpper()) {
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            } else if (lstFld[i].getType() == Field.TEXT)
                et.setInputType(InputType.TYPE_CLASS_TEXT);
            if (lstFld[i].getType() == Field.DECIMAL)
                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            if (lstFld[i].getType() == Field.NUMBER)
                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            if (lstFld[i].getType() == Field.DATE)
                et.setInputType(InputType.TYPE_CLASS_DATETIME);

            // The site, boring and sample fields start with the current selection from Info, so
            // the query is scoped to it by default.
            if (lstFld[i].name.equals(Sql.SITE_NO)) {
                et.setText(Info.currentSite);
            } else if (lstFld[i].name.equals(Sql.BORING_NO)) {
                et.setText(Info.currentBoring);
            } else if (lstFld[i].name.equals(Sql.SAMPLE_NO)) {
                et.setText(Info.currentSample);
            }

            row.addView(et);

            ImageButton ddl = new ImageButton(this);
            ddl.setId(DDL_ID + i);
            ddl.setTranslationY(10);
            ClickArea.expandClickArea(ddl, (View) et.getParent(), 20);
            ddl.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            showDDL(Info.getContext(), v);
                        }
                    });
            ddl.setBackgroundResource(R.mipmap.ibddl);
            row.addView(ddl);

            tl.addView(row);
        }

        Info.freezeOrientation(this);

        // Stretches the window to fill the screen in both directions.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Pops up the distinct non-null values of the row's field, filtered by every other filled box,
     * and copies the chosen value into the box.
     */
    private static void showDDL(Context ctx, View view) {
        if (alreadyOpenedDdl) return;
        alreadyOpenedDdl = true;

        final int id = view.getId();
        // Row ids are recovered from the button id. For example, button 3002 gives label 1002 and
        // box 2002.
        TextView et = tl.findViewById(id - DDL_ID + LABEL_ID);

        final EditText finalEt = tl.findViewById(id - DDL_ID + FLD_ID);

        // Passing the label id makes doWhere leave out this row's own box, so its current text
        // does not narrow its own list.
        String sWhere = doWhere(tP, et.getId());
        // Appends to an existing WHERE with " and ", otherwise starts one. For example, "Select
        // distinct DEPTH from T WHERE SITE = 'A' and DEPTH is not null order by 1".
        String sql_ddl = "Select distinct " + et.getText().toString() + " from " + mTable
                + sWhere + (sWhere.isEmpty() ? " where " : " and ")
                + et.getText().toString() + " is not null order by 1";

        ArrayList<String> data = Field.getList(sql_ddl);

        PopupMenu popupMenu = new PopupMenu(ctx, view);
        for (int i = 0; i < data.size(); i++) {
            popupMenu.getMenu().add(data.get(i));
        }

        popupMenu.setOnDismissListener(
                new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        alreadyOpenedDdl = false;
                    }
                });

        popupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        String clicked = item.toString();
                        finalEt.setText(clicked);
                        return true;
                    }
                });

        popupMenu.show();
    }

    /**
     * Runs a SELECT of the first field with the WHERE built from all boxes. It returns true only
     * if that query returns rows, after saving each box's value under "Query_<table>_<field>".
     * Zero rows, no connection or an error give false.
     */
    private boolean selectCondition(Table myTable) {
        sql = "Select " + myTable.fields[0].name + " from " + myTable.name;

        // The clause is stored in MoreTables before it is checked. The query button clears it
        // again when false is returned.
        MoreTables.setWhere(doWhere(myTable, -1));
        sql += MoreTables.getWhere();
        Cursor c = null;

        if (Info.dbType == Info.SQLITE) {
            SQLiteDatabase sqLiteDatabase = null;
            try {
                sqLiteDatabase = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READONLY);
                if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                    c = sqLiteDatabase.rawQuery(sql, null);

                    if (c != null) {
                        // Zero rows only shows a message. Nothing is saved and false is returned.
                        if (c.getCount() == 0) {
                            Util.showMessage(getResources().getString(R.string.QUERY_NORETURN));
                        } else {
                            SharedPreferences settings2 = getSharedPreferences("geotab", 0);
                            SharedPreferences.Editor editor = settings2.edit();

                            // Each key is first removed from the "geotab" preferences, then
                            // rewritten only for a non-empty box. A cleared box therefore drops
                            // its old saved value.
                            for (int i = 0; i < myTable.nbrFields(); i++) {
                                String key = "Query_" + myTable.name + "_" + myTable.fields[i].name;
                                if (settings2.contains(key)) {
                                    editor.remove(key);
                                    editor.apply();
                                }
                                String value = ((EditText) tl.findViewById(i + FLD_ID)).getText().toString();
                                if (!value.isEmpty()) {
                                    Pref.setString(this, "geotab", key, value);
                                }
                            }
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
                Util.showMessage("Error with where condition for " + myTable.name, ex.toString());
            } finally {
                if (c != null) c.close();
                if (sqLiteDatabase != null) sqLiteDatabase.close();
            }
        } else if (Info.dbType == Info.SQLSERVER) {
            try {
                if (Info.sqlserverIsConnect) {
                    // The same check as the SQLite branch, done on the open SQL Server connection.
                    // If it is not connected, false is returned with no message.
                    Statement st = Info.sqlserverConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    ResultSet rs = st.executeQuery(sql);

                    if (rs.next()) {
                        // rs.next() has already succeeded here, so at least one row exists before
                        // Sql.countNbrRows is asked.
                        if (Sql.countNbrRows(rs) == 0) {
                            Util.showMessage(getResources().getString(R.string.QUERY_NORETURN));
                            rs.close();
                            st.close();
                        } else {
                            SharedPreferences settings2 = getSharedPreferences("geotab", 0);
                            SharedPreferences.Editor editor = settings2.edit();

                            for (int i = 0; i < myTable.nbrFields(); i++) {
                                String key = "Query_" + myTable.name + "_" + myTable.fields[i].name;

                                if (settings2.contains(key)) {
                                    editor.remove(key);
                                    editor.apply();
                                }

                                String value = ((EditText) tl.findViewById(i + FLD_ID)).getText().toString();

                                if (!value.isEmpty()) {
                                    Pref.setString(this, "geotab", key, value);
                                }
                            }
                            rs.close();
                            st.close();
                            return true;
                        }
                    } else {
                        rs.close();
                        st.close();
                    }
                }
            } catch (SQLException ex) {
                Util.showMessage("Error with where condition for " + myTable.name, ex.toString());
            }
        }

        return false;
    }

    /**
     * Copies the saved "Query_<table>_<field>" values back into the boxes. The default "" clears
     * any box that has no saved value.
     */
    private void setBackCOndition(Table myTable) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();

        for (int i = 0; i < myTable.nbrFields(); i++) {
            String key = "Query_" + myTable.name + "_" + myTable.fields[i].name;

            String value = Pref.getString(this, "geotab", key, "");

            ((EditText) tl.findViewById(i + FLD_ID)).setText(value);
        }
    }

    /**
     * Joins one condition per non-empty box with " WHERE " first and " AND " after. mode -1 keeps
     * every box. Any other value skips the row whose label id equals mode. Column names come from
     * the label texts.
     */
    public static String doWhere(Table myTable, int mode) {
        String where = "";

        for (int i = 0; i < myTable.nbrFields(); i++) {
            String val;
            Field[] fields = myTable.fields;

            TextView tvLbl = tl.findViewById(i + LABEL_ID);
            EditText et = tl.findViewById(i + FLD_ID);

            if (et.getText().toString().isEmpty()) continue;

            if (mode == -1 || tvLbl.getId() != mode) {
                where += (where.isEmpty() ? " WHERE " : " AND ");

                // Field types: 1 text, 2 and 3 numeric, 4 prefix match
                switch (fields[i].getType()) {
                    // Text values are quoted with each apostrophe doubled, so "O'Neil" becomes
                    // 'O''Neil'.
                    case 1:
                        where += tvLbl.getText().toString() + " = '" + et.getText().toString().replace("'", "''") + "'";
                        break;
                    // Numeric types go through numericLiteral, so "12.50" is written unquoted as
                    // 12.50.
                    case 2:
                    case 3:
                        where += tvLbl.getText().toString() + " = " + numericLiteral(et.getText().toString());
                        break;
                    // Matches values that start with the text: "AB" gives like 'AB%'.
                    case 4:
                        where += tvLbl.getText().toString() + " like '" + et.getText().toString().replace("'", "''") + "%'";
                        break;
                }
            }
        }

        return where;
    }

    /**
     * Returns a parsable number as plain digits, so " 1e3 " gives 1000. Any other text is returned
     * as a quoted string with apostrophes doubled, so "x'y" gives 'x''y'.
     */
    private static String numericLiteral(String text) {
        try {
            return new BigDecimal(text.trim()).toPlainString();
        } catch (NumberFormatException e) {
            return "'" + text.replace("'", "''") + "'";
        }
    }
}

/*
 * Shows one database table or view as a single-record form, with a label and edit box for each
 * column, and lets the user pick the table from a popup list and then move, add, save, query and
 * delete rows. onCreate builds the table-picker row from the texts templates. getTable then loads
 * a Table into the static table field and builds one label and edit box per field, and showData
 * copies the current row into those boxes. Selection state lives in static fields (table name,
 * where clause, one-shot SQL, newTable), so other code can set it through the static setters
 * before the activity starts or resumes. When newTable is true, the next getTable call builds a
 * fresh Table, and finish and dismiss set it back to true so the next open reloads.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MoreTables extends AppCompatActivity {

    private static final String mFormName = "MoreTables";

    /**
     * Set from the results of Form.startFormQuery, Form.startEditLists and Form.startSelectFields.
     * onResume reads them to decide whether to restart the activity.
     */
    private static boolean queryTable;
    private static boolean editingTable;
    private static boolean selectingFields;
    private static boolean mUsingQuery;

    /**
     * One-shot statement set by setSql. getTable uses it for the next fresh load and then clears
     * it, so later loads build their own statement.
     */
    private static String mSql = "";
    /**
     * Extra where clause from setWhere. When it is non-empty it replaces the computed filter in
     * the built statement. Choosing a table in the popup resets it to empty.
     */
    private static String mWhere = "";

    /**
     * Name of the table being shown. It comes from the intent, the popup, setName or the fallbacks
     * in getTable, and dismiss clears it.
     */
    private static String mTableName = "";
    /**
     * Only tested for being non-empty, which enables the special where clause for the REPORT_COL
     * and LIST_LAN tables.
     */
    private static String mWhereName = "";
    /**
     * When non-empty, limits the LIST_LAN query to rows for this one column name.
     */
    private static String mFieldName = "";
    private static Menu mMenu;
    /**
     * Decide which names the table popup lists. They are restored from preferences in onCreate and
     * toggled by the list_tables and list_views menu items, whose handlers never leave both false.
     */
    private static boolean mListOfTables;
    private static boolean mListOfViews;

    // A new table has been selected, get a fresh copy
    public static boolean newTable = true;

    /**
     * Static, so the loaded rows outlive a restart of the activity. getTable replaces it only when
     * newTable is true, and finish sets it to null.
     */
    private static Table table;
    /**
     * Found in the layout. It carries the table tag and is the root passed to every Form.saveData
     * and Form.setIcons call.
     */
    private View headerView;
    /**
     * A second, separately inflated copy of the layout. It is used only to supply a title view and
     * a context for the delete dialog.
     */
    private View formView;
    private RelativeLayout tableSelectionLayout;
    private TextView textView;
    private EditText editText;
    private View currentField;
    private RelativeLayout selectLayout;

    // Field ids
    private static final int FLD_NAME = 51;
    /**
     * Ids below LBL_FIRST belong to the picker row built in onCreate. Per-field labels take
     * LBL_FIRST + column and edit boxes FLD_FIRST + column, so column 3 has label 103 and box 503,
     * a gap of 400 that getTable uses for alignment.
     */
    private static final int LBL_NAME = 1;
    private static final int LBL_FIRST = 100;
    private static final int FLD_FIRST = 500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each extra read here replaces the static value, including one set earlier through
        // setName or setWhere's companions.
        Intent intent = getIntent();
        if (intent != null) {
            mTableName = intent.getStringExtra("table_name");
            mWhereName = intent.getStringExtra("where_name");
            mFieldName = intent.getStringExtra("field_name");
        }

        Info.setContext(this);
        Info.setLanguage(Info.getContext(), false);
        setContentView(R.layout.moretables);
        setTitle(Info.activityTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Form.setCurrent(mFormName);

        formView = LayoutInflater.from(this).inflate(R.layout.moretables, null, false);
        headerView = findViewById(R.id.headerView);

        Form.setView(headerView);

        tableSelectionLayout = (RelativeLayout) findViewById(R.id.tableSelection);

        ImageButton btnPrev = (ImageButton) findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A short press steps one row back, clamped at row 0, and a long press jumps to
                // the first row. moveToRow saves first and stays put if saving fails.
                MoreTables.this.moveToRow(Math.max(0, table.currentRow - 1));
            }
        });
        btnPrev.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return MoreTables.this.moveToRow(0);
            }
        });
        ImageButton btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward, clamped at the last row. With 5 rows and row 4 current, min(4, 5)
                // keeps row 4.
                MoreTables.this.moveToRow(Math.min(table.nbrRows() - 1, table.currentRow + 1));
            }
        });
        btnNext.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return MoreTables.this.moveToRow(table.nbrRows() - 1);
            }
        });

        ImageButton btnSave = (ImageButton) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the edits, then redraws the current row and header icons whatever saveData
                // returned.
                Form.saveData(headerView, table, null);
                showData();
            }
        });

        ImageButton btnAdd = (ImageButton) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed save cancels the add. The new row goes right after the current one:
                // with 3 rows and row 2 current, min(3, 3) = 3 appends it at the end and makes
                // index 3 current.
                if (!Form.saveData(headerView, table, null)) return;
                table.currentRow = Math.min(table.nbrRows(), table.currentRow + 1);
                addNewRecord(table, table.currentRow);
                showData();
            }
        });

        ImageButton btnCamera = (ImageButton) findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Form.takePhoto(v.getContext());
            }
        });

        ImageButton btnDraw = (ImageButton) findViewById(R.id.btnDraw);
        btnDraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Form.createDrawing(v.getContext());
            }
        });

        // Query button needed here
        ImageButton btnQuery = (ImageButton) findViewById(R.id.btnQuery);
        btnQuery.setVisibility(View.VISIBLE);
        btnQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query form starts only when there are no unsaved changes. Its result flag,
                // together with a non-empty where clause, makes onResume reload.
                if (!Form.isDataModified(table, null)) queryTable = Form.startFormQuery(v.getContext(), mTableName);
            }
        });

        // The defaults list tables only.
        mListOfTables = Pref.getBoolean(this, "geotab", "ListOfTables", true);
        mListOfViews = Pref.getBoolean(this, "geotab", "ListOfViews", false);
        //
        // Create the table selection label and the table name edittext
        // with its drop-down button for the text items below LBL_FIRST
        //
        for (Text text : texts) {
            // Only the picker row items (ids LBL_NAME and FLD_NAME) are built here. Items from
            // LBL_FIRST up are templates that getTable copies for each field.
            if (text.id >= LBL_FIRST) continue;
            if (text.type == Text.TV) {
                // Add the current label to the layout
                if (text.id == LBL_NAME) text.label = getResources().getString(R.string.SELECT_Table);
                textView = text.addTextView(this);
                tableSelectionLayout.addView(textView, text.setParams(this));
            }
            else if (text.type == Text.ET || text.type == Text.EB) {
                editText = text.addEditText(this, null, 15, 30);
                editText.setText(mTableName);
                // The name box is not focusable, so the name changes only through the popup button
                // beside it.
                editText.setFocusable(false);
                tableSelectionLayout.addView(editText, text.setParams(this));
                if (text.type == Text.EB) {
                    Text ddlText = text.addDDL();
                    ImageButton imageButton = ddlText.addImageButton(this, editText);
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final EditText editText = (EditText) view.getTag();
                            Field field = (Field) editText.getTag();
                            ArrayList<String> list;
                            // With both flags set, tables and views are listed together. Views
                            // alone lists views, and every other combination falls back to tables.
                            if (mListOfTables && mListOfViews) {
                                list = Table.listOfTablesAndViews();
                            }
                            else if (mListOfViews) {
                                list = Table.listOfViews();
                            }
                            else {
                                list = Table.listOfTables();
                            }
                            // If there are no names to list, the distinct values of the field
                            // tagged on the edit box are offered instead, when such a field
                            // exists.
                            if (list.size() == 0 && field != null) {
                                list = field.listDistinct();
                            }
                            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
                            for (int i = 0; i < list.size(); i++) {
                                popupMenu.getMenu().add(list.get(i).toString());
                            }
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    // Choosing a name drops any where clause and forces a fresh
                                    // Table, so the new table loads with its default filter and
                                    // its field views are rebuilt.
                                    String fName = menuItem.toString();
                                    mWhere = "";
                                    newTable = true;
                                    mTableName = fName;
                                    editText.setText(mTableName);
                                    MoreTables.this.getTable();
                                    MoreTables.this.showData();
                                    return true;
                                }
                            });
                            popupMenu.show();
                        }
                    });
                    tableSelectionLayout.addView(imageButton, ddlText.setParams(this));
                }
            }
        }
        // Create and retrieve data for form
        getTable();
        // Update and show data values from database
        showData();
    }

    public static String getTableName() {
        return mTableName;
    }

    /**
     * Takes effect at the next fresh load, in place of the computed where clause.
     */
    public static void setWhere(String where) {
        mWhere = where;
    }

    public static String getWhere() {
        return mWhere;
    }

    public static void setName(String name) {
        mTableName = name;
    }

    /**
     * Used once by the next fresh load in getTable, then cleared there.
     */
    public static void setSql(String sql) {
        mSql = sql;
    }

    public static String getSql() {
        return mSql;
    }

    /**
     * Clears the field area, loads a fresh Table when newTable is set, then creates a label and
     * edit box per field. It returns false with the area left empty when the table does not exist
     * or has fewer than three fields. Callers ignore the result, and showData copes with a null
     * table.
     */
    private boolean getTable() {
        //
        // It all starts here for this form
        //
        selectLayout = (RelativeLayout) findViewById(R.id.Select);
        // This runs again after each popup choice and each delete, so the previous field views
        // must be removed first or they would remain.
        Form.clearLayout(selectLayout);

        String sql;
        //
        // If a new table is to be displayed, for example, after a
        // new table is selected, get a new table object
        //
        if (newTable) {
            //
            // Fall back to the current table, then to the previously used one
            //
            if (mTableName.isEmpty()) mTableName = Info.currentTable;
            if (mTableName.isEmpty()) {
                mTableName = Pref.getString(this, "geotab", "PreviousTable", "");
            }
            // A name that matches no table stops here without touching the static table.
            if (!Table.exists(mTableName)) return false;
            if (!mSql.isEmpty()) {
                //
                // Use given sql statement
                //
                table = new Table(mTableName, mSql);
                //
                // Don't reuse the statement
                //
                mSql = "";
            }
            else if (mWhere.isEmpty() && !mWhereName.isEmpty() && (mTableName.equals(Sql.REPORT_COL) || mTableName.equals(Sql.LIST_LAN))) {
                //
                // REPORT_COL && LIST_LAN Tables require a where clause
                //
                String where;
                // With current table T and field name F, the statement becomes Select * from
                // LIST_LAN where TNAME = 'T' AND CNAME = 'F' order by RANK. The leading quote of
                // where closes the T literal, and the quote before order by closes F. With no
                // field name, that same quote closes T.
                if (mTableName.equals(Sql.LIST_LAN) && mFieldName != null && !mFieldName.isEmpty()) {
                    where = "' AND " + Sql.CNAME + " = '" + sqlLiteral(mFieldName);
                } else {
                    where = "";
                }
                // sqlLiteral doubles quotes inside the values, so a value it's appears as 'it''s'
                // in the statement.
                sql = "Select * from " + mTableName + " where " + Sql.TNAME + " = '" + sqlLiteral(Info.currentTable) + where + "' order by " + Sql.RANK;
                table = new Table(mTableName, sql);
            }
            //
            // Build sql statement for table
            //
            else {
                // A plain Table of this name is read only to learn its field list. Tables with two
                // fields or fewer get no statement and leave table null.
                Table fieldTable = new Table(mTableName);
                if (fieldTable.nbrFields() > 2) {
                    sql = "";
                    for (Field field : fieldTable.fields) {
                        // Every field is named explicitly, comma separated, so fields A, B and C
                        // give Select A, B, C from T.
                        if (sql.isEmpty()) sql = "Select " + field.getName();
                        else sql += ", " + field.getName();
                    }
                    if (sql.isEmpty()) sql = "Select * ";
                    sql += " from " + mTableName;
                    // Sql.isNoSite supplies the where clause first. Only when it returns empty is
                    // a filter chosen: SAMPLE and PIEZOMETER use Sql.where(), and other tables use
                    // one built from their fields.
                    String where = Sql.isNoSite(fieldTable);
                    if (where.isEmpty()) {
                        if (fieldTable.name.equals(Sql.SAMPLE) || fieldTable.name.equals(Sql.PIEZOMETER)) {
                            where = Sql.where();
                        }
                        else {
                            where = Sql.where(fieldTable);
                        }
                    }
                    // A where clause set from outside replaces the computed one entirely. The
                    // order by 1, 2, 3 needs at least three columns, which matches the nbrFields()
                    // > 2 test above.
                    sql += mWhere.isEmpty() ? where : mWhere;
                    sql += " order by 1, 2, 3";
                    table = new Table(mTableName, sql);
                    // fieldTable was needed only for its field list and is cleared once the real
                    // table exists.
                    fieldTable.clear();
                }
                else {
                    table = null;
                }
            }
            // The name is stored as PreviousTable, the last fallback when no name is given on a
            // later open.
            if (table != null) Pref.setString(this, "geotab", "PreviousTable", mTableName);
        }
        // This check also covers the path where newTable is false and the existing static table is
        // reused.
        if (table == null || table.nbrFields() < 3) {
            table = null;
            return false;
        }
        // newTable is cleared only on success, so a failed load is tried again at the next call.
        newTable = false;
        //
        // Set the view's tag to the Table object so that it can be retrieved later.
        //
        Form.setViewTag(headerView, mFormName, table, null);
        // An empty table gets one blank record so the form has a row to show.
        if (table.nbrRows() == 0) {
            addNewRecord(table);
        }
        //
        // Find row for current sample or piezometer and move to it
        //
        for (int i = 0; i < table.nbrRows(); i++) {
            // Every row is checked and the last match wins. Tables other than SAMPLE and
            // PIEZOMETER keep their current row.
            if (table.name.equals(Sql.SAMPLE) && table.getField(Sql.SAMPLE_NO).values.get(i).equals(Info.currentSample)) {
                table.currentRow = i;
            }
            else if (table.name.equals(Sql.PIEZOMETER) && table.getField(Sql.PIEZO_NO).values.get(i).equals(Info.currentPiezo)) {
                table.currentRow = i;
            }
        }
        //
        // Find the first label and text default textview
        //
        int i0 = Text.getIndex(texts, LBL_FIRST);
        int i1 = Text.getIndex(texts, FLD_FIRST);
        //
        // Create each field for the given record
        //
        Field field;
        for (int col = 0; col < table.nbrFields(); col++) {
            field = table.fields[col];
            //
            // Prepare the numeric format or the list type of the field
            //
            if (field.getType() == Field.DECIMAL) {
                field.setFormat();
            }
            else if (field.getType() == Field.TEXT) {
                field.setListType();
            }
            //
            // An EditText is needed preceded by a TextView for the label
            //
            texts[i0].fName = texts[i1].fName = field.name;
            //
            // Create label for current field
            //
            Text label = new Text(texts[i0]);
            // Labels get ids 100, 101 and so on in column order, and the alignment below depends
            // on that sequence.
            label.id = LBL_FIRST + col;
            // The name is capitalised and cut to 12 characters plus a dot: sample_description
            // becomes Sample_descr., while site_no stays Site_no.
            label.label = field.name.substring(0, 1).toUpperCase() + field.name.substring(1).toLowerCase();
            if (label.label.length() > 12) {
                label.label = label.label.substring(0, 12);
                label.label = label.label.concat(".");
            }
            //
            // Align vertically if second or greater row
            //
            if (col > 0) {
                // Each label after the first is placed below the previous label, whose id is one
                // less.
                label.verAlignId = label.id - 1;
                label.verAlignType = Text.BLW;
            }
            label.top = 25;
            //
            // Create the label for the current field
            //
            textView = label.addTextView(this, table);
            //
            // Add the current label to the layout
            //
            selectLayout.addView(textView, label.setParams(this));

            Text text = new Text(texts[i1]);
            // Edit boxes get ids 500, 501 and so on. showData finds them again through FLD_FIRST +
            // col.
            text.id = FLD_FIRST + col;
            // With isNext, the box sits right of its own label with a left offset of 20. Otherwise
            // it is placed relative to view id 100, the first label, with a left offset of 100.
            if (text.isNext) {
                text.horAlignType = Text.RO;
                text.horAlignId = label.id;
                text.left = 20;
            }
            else {
                text.horAlignType = Text.AL;
                text.horAlignId = 100;
                text.left = 100;
            }
            if (col > 0) {
                // id - 400 is the label of the same column, for example 503 - 400 = 103, so the
                // box lines up with its own label row.
                text.verAlignId = text.id - 400;
                text.verAlignType = Text.ABL;
            }
            //
            // Create the edittext with given size if string
            //
            editText = text.addEditText(this, table, Text.getSize(field.getLength()));
            //
            // Disable edit if a view
            //
            if (table.isView()) {
                editText.setFocusable(false);
            }
            //
            // Add the edittext to the layout
            //
            selectLayout.addView(editText, text.setParams(this));
            //
            // If updateable, add ddl button so enumerated field can be updated
            //
            if (!table.isView() && !field.isKey() && (field.getType() == Field.DATE || field.getType() == Field.TEXT || field.name.equals(Sql.COLOR) || field.name.equals(Sql.LIST))) {
                // A picker button is added only for editable non-key fields that are dates, text,
                // or the COLOR or LIST columns. Every other field gets its units to the right of
                // the box instead.
                Text ddlText = text.addDDL();
                //
                // Add the button to the edittext
                //
                ImageButton imageButton = ddlText.addImageButton(this, editText);
                //
                // If updateable, make DDL accessible
                //
                if (field.getType() == Field.DATE) {
                    // Handlers are chosen in the same order as the test: dates first, then text
                    // and LIST, then COLOR. A COLOR field of type TEXT therefore gets the list
                    // picker.
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Text.showCalendar(view.getContext(), view);
                        }
                    });
                }
                else if (field.getType() == Field.TEXT || field.name.equals(Sql.LIST)) {
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Text.showDDL(view.getContext(), view);
                        }
                    });
                }
                else if (field.name.equals(Sql.COLOR)) {
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The edit box comes from the button's tag. An empty value starts the
                            // picker at -1, and any other text must parse as an integer.
                            editText = (EditText) v.getTag();
                            String sColor = editText.getText().toString();
                            int color = sColor.isEmpty() ? -1 : Integer.parseInt(sColor);
                            PickColor pickColor = new PickColor(v.getContext(), color, new PickColor.PickColorListener() {
                                @Override
                                public void colorSelected(int color) {
                                    // The chosen color is converted by Attrib.colorToXVT and
                                    // stored both in the box and in the field at the current row.
                                    // Form.setSaveCancel is then called with the field's table.
                                    EditText editText = (EditText) v.getTag();
                                    String sNewColor = String.valueOf(Attrib.colorToXVT(color));
                                    editText.setText(sNewColor);
                                    Field field = (Field) editText.getTag();
                                    field.update(table.currentRow, sNewColor);
                                    Form.setSaveCancel(field.getTable());
                                }
                            });
                            pickColor.chooseColor(Info.getActivity(v.getContext()));
                        }
                    });
                }
                //
                // Add the button to the layout
                //
                selectLayout.addView(imageButton, ddlText.setParams(this));
            }
            else {
                text.addUnitsRightOf(this, selectLayout);
            }
        }
        return true;
    }

    private static String sqlLiteral(String value) {
        // Doubles each single quote so a value can sit inside a quoted SQL literal. A null value
        // becomes an empty string.
        return value == null ? "" : value.replace("'", "''");
    }

    private boolean addNewRecord(Table table) {
        // Appends the new row at index nbrRows(), after the last row.
        return addNewRecord(table, table.nbrRows());
    }

    private boolean addNewRecord(Table table, int row) {
        //
        // Add an empty row
        //
        if (table == null || table.fields == null) return false;
        // The indexes 0 to 2 below rely on getTable having required at least three fields. The new
        // row is prefilled from the current context by position: SITE_NO in column 0, BORING_NO in
        // column 1, and SAMPLE_NO or PIEZO_NO in column 2. Column 2 is left alone in the SAMPLE or
        // PIEZOMETER table itself.
        int newRow = table.addRow(row);
        //
        // Set field values depending on which sub-form it is
        //
        if (table.fields[0].name.equals(Sql.SITE_NO)) {
            table.fields[0].set(newRow, Info.currentSite);
        }
        if (table.fields[1].name.equals(Sql.BORING_NO)) {
            table.fields[1].set(newRow, Info.currentBoring);
        }
        if (table.fields[2].name.equals(Sql.SAMPLE_NO) && !table.name.equals(Sql.SAMPLE)) {
            table.fields[2].set(newRow, Info.currentSample);
        }
        else if (table.fields[2].name.equals(Sql.PIEZO_NO) && !table.name.equals(Sql.PIEZOMETER)) {
            table.fields[2].set(newRow, Info.currentPiezo);
        }
        return false;
    }

    private void showData() {
        //
        // Put the current row on the form
        //
        editText = (EditText) findViewById(FLD_NAME);
        // The picker box, found by its id FLD_NAME, is kept in step with mTableName.
        if (editText != null) editText.setText(mTableName);
        if (table != null) {
            for (int col = 0; col < table.nbrFields(); col++) {
                // Looks up each edit box by FLD_FIRST + col, the ids given in getTable.
                editText = (EditText) findViewById(FLD_FIRST + col);
                if (editText != null) {
                    Field field = table.fields[col];
                    if (field != null) {
                        field.setText(editText, table.currentRow);
                        //
                        // Enable/Disable primary key
                        //
                        if (field.isKey()) {
                            // A key field is editable only while bit value 2 of the current row's
                            // flags is clear. The delete menu item applies the opposite test.
                            boolean enabled = false;
                            if ((table.flags.get(table.currentRow) & 2) == 0) {
                                enabled = true;
                            }
                            editText.setEnabled(enabled);
                            editText.setFocusable(enabled);
                            editText.setFocusableInTouchMode(enabled);
                        }
                    }
                }
            }
        }
        //
        // Update the header icons
        //
        Form.setIcons(headerView, table, null);
        //
        // Set the title of the activity
        //
        setTitle(Info.activityTitle(table));
    }

    private boolean moveToRow(int row) {
        // Refuses to move when the current edits cannot be saved. Returning false also leaves a
        // long press unconsumed.
        if (!Form.saveData(headerView, table, null)) return false;
        table.currentRow = row;
        showData();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is kept so the list_views handler can update the list_tables check mark.
        mMenu = menu;
        Form.setMenu(menu);
        inflater.inflate(R.menu.form, menu);
        menu.findItem(R.id.obs).setVisible(false);
        menu.findItem(R.id.complete_form).setVisible(false);
        menu.findItem(R.id.select_fields).setTitle(getResources().getString(R.string.MENU_FORMAT_FIELDS));
        menu.findItem(R.id.depth_m).setVisible(false);
        menu.findItem(R.id.depth_ft).setVisible(false);
        menu.findItem(R.id.length_m).setVisible(false);
        menu.findItem(R.id.length_ft).setVisible(false);
        menu.findItem(R.id.length_in).setVisible(false);
        menu.findItem(R.id.length_cm).setVisible(false);
        //
        // Additional menu options
        //
        menu.findItem(R.id.list_tables).setVisible(true);
        menu.findItem(R.id.list_views).setVisible(true);
        menu.findItem(R.id.frm_datasheet).setVisible(true);
        menu.findItem(R.id.list_tables).setChecked(mListOfTables);
        menu.findItem(R.id.list_views).setChecked(mListOfViews);
        //
        // Enable/disable delete current row
        //
        menu.findItem(R.id.delete_data).setEnabled(table != null && table.nbrRows() > table.currentRow && (table.flags.get(table.currentRow) & 2) != 0);
        //
        // Enable cancel if the data has been modified
        //
        menu.findItem(R.id.cancel).setEnabled(table != null && !table.isView() && table.modified);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button saves and closes like Back, but without the keyboard check.
                dismiss(false);
                break;
            case R.id.select_fields:
                // Field formatting starts only after a successful save. Its result flag makes
                // onResume restart the activity.
                if (Form.saveData(headerView, table, null)) {
                    selectingFields = Form.startSelectFields(this, mTableName, true);
                }
                break;
            case R.id.frm_datasheet:
                // The datasheet form opens only for a named table with no unsaved edits, and the
                // columnar preference is then stored as false. This activity finishes in every
                // case.
                if (!mTableName.isEmpty() && !Form.isDataModified(table, null)) {
                    Form.startTableForm(Info.getContext(), mTableName, Info.currentSite, Info.currentBoring, Info.currentSample);
                    Info.formColumnar = false;
                    Pref.setBoolean(Info.getContext(), "geotab", "FormColumnar", Info.formColumnar);
                }
                finish();
                return true;
            case R.id.list_tables:
                // Turning tables off is undone unless views are listed. For example, with tables
                // on and views off, the toggle gives false, which is forced back to true.
                mListOfTables = !mListOfTables;
                if (!mListOfViews) mListOfTables = true;
                item.setChecked(mListOfTables);
                Pref.setBoolean(this, "geotab", "ListOfTables", mListOfTables);
                return true;
            case R.id.list_views:
                // Turning views off forces tables on. Both flags are stored because either may
                // change, and the list_tables check mark is synced through mMenu.
                mListOfViews = !mListOfViews;
                if (!mListOfViews) mListOfTables = true;
                item.setChecked(mListOfViews);
                mMenu.findItem(R.id.list_tables).setChecked(mListOfTables);
                Pref.setBoolean(this, "geotab", "ListOfTables", mListOfTables);
                Pref.setBoolean(this, "geotab", "ListOfViews", mListOfViews);
                return true;
            case R.id.edit_lists:
                // Opening list editing sets editingTable, which makes onResume restart this
                // activity.
                editingTable = Form.startEditLists(this, mTableName, "");
                return true;
            case R.id.cancel:
                // Cancel current form
                checkForSavingData();
                return true;
            case R.id.delete_data:
                askDeleteRecord();
                return true;
            default:
                break;
        }
        //
        // Item not processed above
        //
        return false;
    }

    @Override
    public void onBackPressed() {
        // On the numeric keyboard, the back key is the Escape key.
        // If keyboard is active, don't exit the form
        boolean key = false;
        // The focused view's tag is read as a Field. Back is swallowed only for a decimal field
        // with getDecimal() above 19.0 while the custom keyboard is active. Otherwise Back saves
        // and closes.
        if (getCurrentFocus() != null) {
            Field field = (Field) getCurrentFocus().getTag();
            if (field != null && field.getType() == Field.DECIMAL && field.getDecimal() > 19.0F && CustomKeyboard.active) {
                key = true;
            }
        }
        dismiss(key);
    }

    private void dismiss(boolean back) {
        // When back is true the keypress belongs to the keyboard, so nothing is saved or closed.
        if (back) return;
        //
        // Save data and close current activity
        //
        if (!Form.saveData(headerView, table, null)) return;
        // A failed save keeps the activity open. On success the name and Info.currentTable are
        // cleared, so an open without a name falls back to the stored PreviousTable.
        newTable = true;
        Info.currentTable = "";
        mTableName = "";
        finish();
    }

    /**
     * Drops the static table, so the next open loads a fresh one, and the page bitmap so the page
     * is redrawn. It is invalidated now unless in bitmap mode or new data is pending.
     */
    @Override
    public void finish() {
        super.finish();
        Info.redrawMode = true;
        Page page = Info.currentPage;
        table = null;
        newTable = true;
        if (page != null) {
            // The bitmap is recycled before the reference is dropped, so its pixel memory is
            // released at once.
            if (page.bitmap != null) {
                page.bitmap.recycle();
                page.bitmap = null;
            }
            if (!Info.bitmapMode && !Info.newData) {
                page.invalidate();
            }
        }
    }

    public static String getFormName() {
        return mFormName;
    }

    public void checkForSavingData() {
        // Remove focus from form and edittexts before checking the flags
        TextView textView = (TextView) formView.findViewById(R.id.tvFormTitle);
        textView.requestFocus();
        //
        // Ask before discarding modified data
        //
        if (table != null && table.modified) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(false);
            dialog.setMessage(getResources().getString(R.string.CANCEL_MSG));
            dialog.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            Util.builderShow(dialog);
        }
        else finish();
    }

    private void askDeleteRecord() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(formView.getContext());
        dialog.setCancelable(false);
        dialog.setMessage(getResources().getString(R.string.DELETE_MSG) + table.name + " ?");
        dialog.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                boolean deleted = true;
                // Rows without bit value 2 in their flags are not passed to deleteRow, yet they
                // still count as deleted. A deleteRow result below 1 leaves everything as it was.
                if ((table.flags.get(table.currentRow) & 2) != 0) {
                    if (table.deleteRow(table.currentRow) < 1) {
                        deleted = false;
                    }
                }
                if (deleted) {
                    // After a delete the whole table is reloaded through getTable. Info.newData is
                    // set, which finish checks before invalidating the page.
                    table.clear();
                    Info.newData = true;
                    newTable = true;
                    MoreTables.this.getTable();
                    MoreTables.this.showData();
                }
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        Util.builderShow(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from a query that produced a where clause, from list editing or from field
        // selection restarts this activity with newTable set, so the table and its field views are
        // rebuilt. The intent carries the form and table names.
        if ((queryTable && !mWhere.isEmpty()) || editingTable || selectingFields) {
            queryTable = false;
            newTable = true;
            Intent intent = getIntent();
            intent.putExtra("form_name", "MoreTables");
            intent.putExtra("table_name", mTableName);
            finish();
            startActivity(intent);
        }
        // These two flags are cleared on every resume so a later return does not restart again.
        // queryTable is cleared only when a restart happens.
        selectingFields = false;
        editingTable = false;
    }

    //
    // Array of text items to build the form
    //
    private static Text[] texts = {
        // Table Name
        new Text("", "Table", 1, LBL_NAME, 10, -1, 9, -1, 20, 25, 0, 20),
        new Text("", "Table", 3, FLD_NAME, 4, LBL_NAME, 1, 1, 5, 0, 0, 0),

        new Text(mTableName, "", 1, LBL_FIRST, 10, -1, 9, -1, 20, 25, 0, 0),
        new Text(mTableName, "", 3, FLD_FIRST, 4, LBL_FIRST, 5, 5, 100, 0, 0, 0),

    };
}

/*
 * Shows every row of the properties table as an editable grid row and lets the user add entries
 * one at a time, edit them in place, or tick rows for deletion, writing changes back through
 * Table. onCreate wires the buttons and calls createEditProperties. That method queries the rows,
 * appends one blank default row with addRow, and builds a TableRow for each row with addObjetRow.
 * Views are found again by id, each column having a base id plus the row index, so the grid and tR
 * must stay in step row for row. All state lives in static fields shared by these methods, and the
 * last row is the blank entry awaiting input.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class EditProperties extends Activity {
    /**
     * Scratch references reused while building each row; each holds only the view or field
     * assigned last.
     */
    private static Field fld;
    private static EditText et;
    private static TextView tv;
    private static TextView tvRecordAndAddRow;
    private static TextView tvOk;
    private static ImageButton ddl;
    private static TableLayout tl;
    /**
     * Model of the queried rows; its row indices match the id offsets of the views in tl.
     */
    private static Table tR;
    private static String mTableName = "";
    private static ScrollView sv;
    private static ScrollView svDiag;
    private static CheckBox cb;
    private static TextView tvDelete;
    private static final int mTitle = 100;
    /**
     * Base ids: the view for row i gets base + i, so row 3's category EditText is 3003, which is
     * how setField and the checkbox listeners find it again.
     */
    private static final int mDeleteId = 1000;
    private static final int mPropertyId = 2000;
    private static final int mCategoryId = 3000;
    private static final int mUnitsId = 4000;
    private static final int mFormatId = 5000;
    private static final int mRankId = 6000;
    private static final int mListId = 7000;
    private static final int mDdlId = 8000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Info.setContext(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.editproperties);

        // finish() only schedules the activity to close; the rest of onCreate still runs.
        if (!Table.tableExists(Info.currentTable)) finish();

        Intent intent = getIntent();
        if (intent != null) {
            // Kept in a static field so the rebuild after deletion can pass the same name again.
            mTableName = intent.getStringExtra("table_name");
        }
        sv = findViewById(R.id.VSV_Prop);
        TextView tvTitleTable = findViewById(R.id.titleTable);
        tvTitleTable.setTextAppearance(android.R.style.TextAppearance_Medium);
        tvTitleTable.setText(getString(R.string.MENU_EDIT_PROPS));
        tvRecordAndAddRow = findViewById(R.id.tvRecordAndAddRow);
        tvRecordAndAddRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveAndAddRow(sv);
            }
        });

        tvOk = findViewById(R.id.tvOk);
        tvOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The label doubles as the mode. A checkbox listener in addObjetRow swaps it to
                // the upper-cased DELETE text while any box is ticked, so the same button either
                // saves and closes or asks to delete.
                if (tvOk.getText().toString().equals("OK")) {
                    // The activity closes only when save passes validation.
                    if (save()) finish();
                } else askToDeleteRows();
            }
        });
        TextView tvCancel = findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        createEditProperties(null, sv, mTableName);
    }


    /**
     * Queries the properties sorted by name into tR and builds the header only if no view with id
     * mTitle is already in the layout, so a rebuild after deletion does not duplicate it. It then
     * appends the blank entry and one grid row per table row. If the query yields no fields,
     * nothing is built.
     */
    private static void createEditProperties(final AlertDialog dialog, final View container, String tableName) {
        String sql = "Select " + Sql.PROPERTY + ", TYPE, " + Sql.CATEGORY + ", " + Sql.UNITS +
                ", FORMAT, " + Sql.RANK + ", " + Sql.LIST + " from " + Sql.PROPERTIES + " where " + Sql.PROPERTY + " like \"%\" order by " + Sql.PROPERTY;
        tR = new Table(Sql.PROPERTIES, sql);
        if (tR.fields != null) {
            tl = container.findViewById(R.id.tableLayout_Prop);
            tv = tl.findViewById(mTitle);
            if (tv == null) {
                TableRow row = new TableRow(Info.getContext());
                tv = new TextView(Info.getContext());
                tv.setId(mTitle);
                tv.setTextAppearance(android.R.style.TextAppearance_Large);
                tv.setText(Html.fromHtml("&#x1F5D1"));
                tv.setPadding(10, 5, 0, 5);
                row.addView(tv);
                tv = new TextView(Info.getContext());
                tv.setId(mTitle + 1);
                tv.setTextAppearance(android.R.style.TextAppearance_Medium);
                tv.setGravity(Gravity.CENTER);
                // The asterisk marks the one column that save and saveAndAddRow require to be
                // filled.
                tv.setText(Sql.PROPERTY + "*");
                row.addView(tv);
                tv = new TextView(Info.getContext());
                tv.setId(mTitle + 2);
                tv.setTextAppearance(android.R.style.TextAppearance_Medium);
                tv.setGravity(Gravity.CENTER);
                tv.setText(Sql.CATEGORY);
                row.addView(tv);
                tv = new TextView(Info.getContext());
                tv.setId(mTitle + 3);
                tv.setTextAppearance(android.R.style.TextAppearance_Medium);
                tv.setGravity(Gravity.CENTER);
                tv.setText(Sql.UNITS);
                row.addView(tv);
                tv = new TextView(Info.getContext());
                tv.setId(mTitle + 4);
                tv.setTextAppearance(android.R.style.TextAppearance_Medium);
                tv.setGravity(Gravity.CENTER);
                tv.setText("FORMAT");
                row.addView(tv);
                tv = new TextView(Info.getContext());
                tv.setId(mTitle + 5);
                tv.setTextAppearance(android.R.style.TextAppearance_Medium);
                tv.setGravity(Gravity.CENTER);
                tv.setText(Sql.RANK);
                row.addView(tv);
                tv = new TextView(Info.getContext());
                tv.setId(mTitle + 6);
                tv.setTextAppearance(android.R.style.TextAppearance_Medium);
                tv.setGravity(Gravity.CENTER);
                tv.setText(Sql.LIST);
                row.addView(tv);
                tl.addView(row);
            }
            // The blank row is added to tR before the loop, so nbrRows counts it and it becomes
            // the last grid row.
            addRow();
            for (int i = 0; i < tR.nbrRows(); i++) {
                addObjetRow(container, i);
            }
        }
    }

    /**
     * Builds the grid row for tR row index: a delete checkbox, six EditTexts preloaded from the
     * fields and capped at each field's length, and a drop-down button.
     */
    private static void addObjetRow(final View container, final int index) {
        final int length = tR.nbrRows();
        TableRow row = new TableRow(Info.getContext());
        // Even indices get light grey and odd ones white, so rows 0 and 2 are grey and row 1 is
        // white.
        row.setBackgroundColor(((index % 2) == 0) ? 0xFFEEEEEE : Color.WHITE);
        cb = new CheckBox(Info.getContext());
        cb.setId(index + mDeleteId);
        cb.setTag(row);
        cb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean action = false;
                // Rescans every checkbox, not just the clicked one, so the button reads DELETE
                // while any row is ticked and reverts to OK once none are.
                for (int i = 0; i < tR.nbrRows(); i++) {
                    CheckBox cb = container.findViewById(i + mDeleteId);
                    if (cb.isChecked()) {
                        action = true;
                        break;
                    }
                }
                tvOk.setText(action ? Info.getContext().getResources().getString(R.string.DELETE).toUpperCase() : "OK");
            }
        });

        // The last row is the blank entry, which has nothing to delete; saveAndAddRow reveals its
        // box once the entry is stored.
        cb.setVisibility((index + 1 == length) ? View.INVISIBLE : View.VISIBLE);
        row.addView(cb);

        et = new EditText(Info.getContext());
        et.setId(index + mPropertyId);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        fld = tR.getField(Sql.PROPERTY);
        et.setMinWidth(200);
        et.setText(fld.get(index));
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(fld.getLength());
        // setFilters replaces any existing filters, so the length cap is the only filter on each
        // EditText.
        et.setFilters(FilterArray);
        row.addView(et);

        et = new EditText(Info.getContext());
        et.setId(index + mCategoryId);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        fld = tR.getField(Sql.CATEGORY);
        et.setMinWidth(200);
        et.setText(fld.get(index));
        FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(fld.getLength());
        et.setFilters(FilterArray);
        row.addView(et);

        et = new EditText(Info.getContext());
        et.setId(index + mUnitsId);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        fld = tR.getField(Sql.UNITS);
        et.setMinWidth(100);
        et.setText(fld.get(index));
        FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(fld.getLength());
        et.setFilters(FilterArray);
        row.addView(et);

        et = new EditText(Info.getContext());
        et.setId(index + mFormatId);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        fld = tR.getField("FORMAT");
        et.setMinWidth(100);
        et.setText(fld.get(index));
        FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(fld.getLength());
        et.setFilters(FilterArray);
        row.addView(et);

        et = new EditText(Info.getContext());
        et.setId(index + mRankId);
        // Rank and list accept digits only.
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        fld = tR.getField(Sql.RANK);
        et.setMinWidth(100);
        et.setText(fld.get(index));
        FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(fld.getLength());
        et.setFilters(FilterArray);
        row.addView(et);

        et = new EditText(Info.getContext());
        et.setId(index + mListId);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        // Not focusable, so the list value cannot be typed and is set through the drop-down button
        // instead.
        et.setFocusable(false);
        fld = tR.getField(Sql.LIST);
        // The Field in the tag identifies the source field; FieldFilter.conversionFilter reads an
        // EditText's Field from its tag in the same way.
        et.setTag(tR.getField(Sql.LIST));
        et.setMinWidth(100);
        et.setText(fld.get(index));
        FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(fld.getLength());
        et.setFilters(FilterArray);
        row.addView(et);

        ddl = new ImageButton(Info.getContext());
        ddl.setId(index + mDdlId);
        // The button carries its own row's list EditText in the tag, so the clicked view passed to
        // Text.showDDL leads to that EditText.
        ddl.setTag(et);
        ddl.setY(20);
        ddl.setBackgroundResource(R.mipmap.ibddl);
        ddl.setScaleX(0.8f);
        ddl.setScaleY(0.8f);
        ClickArea.expandClickArea(ddl, (View) et.getParent(), 20);
        ddl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Text.showDDL(Info.getContext(), view);
            }
        });
        row.addView(ddl);
        tl.addView(row);
    }

    /**
     * Closes without calling save, so unsaved edits are dropped.
     */
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Appends a row to tR prefilled with defaults and sets its flag to 1. It changes only the
     * model, so a grid row must follow via addObjetRow, as the createEditProperties loop and
     * saveAndAddRow do.
     */
    private static void addRow() {
        tR.nbrRows();
        int row = tR.addRow();
        tR.getField(Sql.PROPERTY).set(row, "");
        tR.getField("TYPE").set(row, "3");
        tR.getField(Sql.CATEGORY).set(row, "");
        tR.getField(Sql.UNITS).set(row, "");
        tR.getField("FORMAT").set(row, "%7.3f");
        tR.getField(Sql.RANK).set(row, "1");
        tR.getField(Sql.LIST).set(row, "2");
        tR.flags.set(row, 1);
    }

    /**
     * Copies one grid row's six EditTexts into tR row row through Field.update. When the property
     * name is empty it returns false and leaves the row untouched, which is how the blank last
     * entry is skipped.
     */
    private static boolean setField(int row) {

        EditText etProperty = tl.findViewById(row + mPropertyId);
        if (etProperty.getText().toString().isEmpty()) return false;

        EditText etCategory = tl.findViewById(row + mCategoryId);
        EditText etUnits = tl.findViewById(row + mUnitsId);
        EditText etFormat = tl.findViewById(row + mFormatId);
        EditText etRank = tl.findViewById(row + mRankId);
        EditText etList = tl.findViewById(row + mListId);

        tR.getField(Sql.PROPERTY).update(row, etProperty.getText().toString());
        tR.getField(Sql.CATEGORY).update(row, etCategory.getText().toString());
        tR.getField(Sql.UNITS).update(row, etUnits.getText().toString());
        tR.getField("FORMAT").update(row, etFormat.getText().toString());
        tR.getField(Sql.RANK).update(row, etRank.getText().toString());
        tR.getField(Sql.LIST).update(row, etList.getText().toString());
        return true;
    }

    /**
     * Stores the blank last entry and opens a new one. Order matters: the entry is inserted and
     * flagged 2 while it is still last, and its checkbox is found through nbrRows() - 1 before
     * addRow grows tR. With 4 rows, for example, row 3 is inserted, checkbox 1003 is shown, and a
     * new row 4 appears in both tR and the grid.
     */
    private static void saveAndAddRow(ScrollView container) {

        if (setField(tR.nbrRows() - 1)) {
            // A negative result stops here, before the checkbox is shown or a new row is added.
            if (tR.insertRow(tR.nbrRows() - 1) < 0) return;
            tR.flags.set(tR.nbrRows() - 1, 2);
            cb = container.findViewById(tR.nbrRows() + mDeleteId - 1);
            cb.setVisibility(View.VISIBLE);
            addRow();
            addObjetRow(container, tR.nbrRows() - 1);
            container.fullScroll(View.FOCUS_DOWN);
        } else
            Util.showMessage(Info.getContext().getResources().getString(R.string.FIELD_REQUIRED));
    }


    /**
     * Validates, copies every grid row into tR and saves it; returns false without saving when any
     * row other than the last lacks a property name.
     */
    private static boolean save() {

        String value;

        // Every entry except an empty last one needs a property name.
        tR.nbrRows();
        for (int i = 0; i < tR.nbrRows(); i++) {
            EditText etProperty = tl.findViewById(i + mPropertyId);
            value = etProperty.getText().toString();
            if (i == tR.nbrRows() - 1 && value.isEmpty()) continue; // Skip last empty entry.
            if (value.isEmpty()) {
                Util.showMessage(Info.getContext().getResources().getString(R.string.FIELD_REQUIRED));
                return false;
            }
        }

        // The blank last row makes setField return false, so it is not copied.
        for (int i = 0; i < tR.nbrRows(); i++) {
            setField(i);
        }
        tR.modified = true;
        tR.save();
        return true;
    }

    /**
     * Deletes the checked rows from tR and empties every grid row, checked or not. The rebuild
     * that follows can then create views with the same ids without the old views being found
     * first.
     */
    private static void deleteCheckedRow() {

        for (int i = 0; i < tR.nbrRows(); i++) {
            cb = (tl.findViewById(i + mDeleteId));
            if (cb.isChecked()) tR.deleteRow(i);
            TableRow row = (TableRow) cb.getTag();
            row.removeAllViews();
        }
    }

    /**
     * Asks for confirmation and cannot be dismissed without a choice. On yes it deletes, resets
     * the button to OK and rebuilds the grid from a fresh query; on no it does nothing.
     */
    private static void askToDeleteRows() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Info.getContext());
        builder.setMessage(Info.getContext().getResources().getString(R.string.FIELD_ASK_DELETE));
        builder.setCancelable(false);
        builder.setPositiveButton(Info.getContext().getResources().getString(R.string.YES).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCheckedRow();
                        tvOk.setText("OK");
                        createEditProperties(null, sv, mTableName);
                    }
                });

        builder.setNegativeButton(Info.getContext().getResources().getString(R.string.NO).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        Util.builderShow(builder);
    }
}

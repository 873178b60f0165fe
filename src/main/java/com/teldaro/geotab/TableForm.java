/*
 * Shows one database table or view as an editable grid. Picking a name from the drop-down builds a
 * select: its where clause comes from the current site, boring and sample, and its order by comes
 * from the sort choices made in the header. The screen then draws a header row, one row of edit
 * boxes per record and a blank row at the end for new data. Every widget, the loaded Table and
 * both sort lists are static, so createForm, addObjetRow and FocusChange rely on onCreate having
 * set sv, and on createForm having set tl and tR. Edits go back into the Table when a box loses
 * focus, and the save, delete, query and field-selection actions reload or restart the screen.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TableForm extends AppCompatActivity {

    /**
     * Id bases for generated views. Header cells count up from 200, row checkboxes use row + 1000,
     * and edit boxes use column * 1000 + 2000 + row, so the row can be read back as id modulo
     * 1000.
     */
    private static final int mTitle  = 200;
    private static final int mDeleteId = 1000;
    private static final int mColId = 2000;

    /**
     * Intent values kept in static fields so the static builders and listeners can read them
     * without an activity reference.
     */
    private static String mFormName = "";
    private static String mCurrentSite = "";
    private static String mCurrentBoring = "";
    private static String mCurrentSample = "";
    /**
     * Only "m" shows metres in the header; any other value is labelled as feet.
     */
    private static String mDepthUnits = "m";

    private static TableLayout tl;
    private static TextView tv, tvSaveAndAddRow, tvSave;
    private static EditText et;
    private static ImageButton ddl;
    private static CheckBox cb;
    private static ScrollView sv;
    private static LinearLayout lTblS;
    private static Menu mMenu;
    /**
     * Recomputed by every row checkbox click; true while at least one row is ticked for deletion.
     */
    private static boolean trashIsChecked = false;

    /**
     * mOrderBy holds "name-code" sort entries in priority order, and mTitleSymbol holds header
     * texts that carry a sort arrow; onCreate empties both.
     */
    private static List<String> mOrderBy = new ArrayList<>();
    private static List<String> mTitleSymbol = new ArrayList<>();

    /**
     * The loaded table. Null means the next createForm builds its where clause from scratch and
     * applies no order by.
     */
    private static Table tR;
    /**
     * Set when another screen is started from here; onResume restarts this activity if either flag
     * is set.
     */
    private static boolean selectingFields = false;
    private static boolean queryTable = false;
    private static boolean mListOfTables;
    private static boolean mListOfViews;

    public static String getFormName() { return mFormName; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        if (i != null) {
            mFormName = i.getStringExtra("table_name");
            // The literal extra "table_name" is treated the same as no table chosen.
            mFormName = mFormName.equals("table_name") ? "" : mFormName;
            mCurrentSite = i.getStringExtra("current_site");
            mCurrentBoring = i.getStringExtra("current_boring");
            mCurrentSample = i.getStringExtra("current_sample");
        }

        Info.setContext(this);
        this.setContentView(R.layout.tableform);
        this.setTitle(Info.activityTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mOrderBy.clear();
        mTitleSymbol.clear();

        // The depth unit preference is stored per form, under the form name followed by
        // "DepthUnits".
        mDepthUnits = Pref.getString(Info.getContext(), "geotab", mFormName + "DepthUnits", "m");

        sv = (ScrollView) this.findViewById(R.id.VerticalScrollView);
        lTblS = (LinearLayout) this.findViewById(R.id.tableSelection);

        // Hides every navigation button except Query, which is the only one this grid uses.
        ImageButton ib;
        ib = (ImageButton) this.findViewById(R.id.btnPrev);
        ib.setVisibility(View.GONE);

        ib = (ImageButton) this.findViewById(R.id.btnNext);
        ib.setVisibility(View.GONE);

        ib = (ImageButton) this.findViewById(R.id.btnSave);
        ib.setVisibility(View.GONE);

        ib = (ImageButton) this.findViewById(R.id.btnAdd);
        ib.setVisibility(View.GONE);

        ib = (ImageButton) this.findViewById(R.id.btnCamera);
        ib.setVisibility(View.GONE);

        ib = (ImageButton) this.findViewById(R.id.btnDraw);
        ib.setVisibility(View.GONE);

        ib = (ImageButton) this.findViewById(R.id.btnQuery);
        ib.setVisibility(View.VISIBLE);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The query form opens only when there are no unsaved edits; queryTable is then
                // checked in onResume.
                if (!Form.isDataModified(tR, null))
                    queryTable = Form.startFormQuery(view.getContext(), mFormName);
            }
        });

        tv = new TextView(Info.getContext());
        tv.setText(getResources().getString(R.string.SELECT_Table));
        tv.setTextAppearance(android.R.style.TextAppearance_Medium);
        tv.setPadding(30, 30, 10, 30);
        lTblS.addView(tv);

        mListOfTables = Pref.getBoolean(this, "geotab", "ListOfTables", true);
        mListOfViews = Pref.getBoolean(this, "geotab", "ListOfViews", false);

        // Name of table or view to display
        et = new EditText(Info.getContext());
        et.setText(mFormName);
        et.setFocusable(false);
        lTblS.addView(et);
        // Width is set after addView because getLayoutParams is only available once the view has a
        // parent.
        et.getLayoutParams().width = (300);

        // Drop-down button listing the tables and views
        ddl = new ImageButton(Info.getContext());
        // The button finds its text box through the tag, so the click listener needs no field
        // reference.
        ddl.setTag(et);
        ddl.setY(30);
        ddl.setBackgroundResource(R.mipmap.ibddl);
        ddl.setScaleX(1.0f);
        ddl.setScaleY(1.0f);
        ClickArea.expandClickArea(ddl, (View)et.getParent(), 20);
        ddl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final EditText et = (EditText) view.getTag();
                Field f = (Field) et.getTag();
                ArrayList<String> list;
                // Both preferences on gives tables and views, views alone gives views, and every
                // other case falls back to tables.
                if (mListOfTables && mListOfViews)
                    list = Table.listOfTablesAndViews();
                else if (mListOfViews)
                    list = Table.listOfViews();
                else
                    list = Table.listOfTables();
                // An empty list falls back to the distinct values of the Field tagged on the box,
                // when one is present.
                if (list.size() == 0 && f != null)
                    list = f.listDistinct();

                PopupMenu popup = new PopupMenu(view.getContext(), view);
                for (int i = 0; i < list.size(); i++)
                    popup.getMenu().add(list.get(i).toString());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Clearing tR drops the previous table's sort and where state before
                        // createForm loads the new name.
                        tR = null;
                        mFormName = item.toString();
                        et.setText(mFormName);
                        createForm(sv);
                        return true;
                    }
                });
                popup.show();
            }
        });
        lTblS.addView(ddl);

        tvSaveAndAddRow = (TextView) this.findViewById(R.id.tvSaveAndAddRow);
        tvSaveAndAddRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moving focus off the current box first runs FocusChange, so the last typed value
                // is in tR before save.
                Text.forceEtOffFocus(Info.getActivity());
                if (tR != null && tR.save()) {
                    addRow();
                    // The row added by addRow is the last one, so it is drawn at index nbrRows() -
                    // 1 and the view scrolls down to it.
                    addObjetRow(sv, tR.nbrRows() - 1);
                    sv.fullScroll(View.FOCUS_DOWN);
                    // Disable button SAVE
                    tvSave.setEnabled(false);
                    tvSave.setTextColor(Color.LTGRAY);
                    Info.newData = true;
                }
            }
        });

        tvSave = (TextView) this.findViewById(R.id.tvSave);
        tvSave.setEnabled(false);
        tvSave.setTextColor(Color.LTGRAY);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button serves both Save and Delete; the checkbox listener switches its
                // label, and the label decides which action runs.
                if (tvSave.getText().toString().toUpperCase().equals(Info.getContext().getResources().getString(R.string.SAVE).toUpperCase())) {
                    if (tR.save()) {
                        tvSave.setEnabled(false);
                        tvSave.setTextColor(Color.LTGRAY);
                        Info.newData = true;
                    }
                } else {
                    askToDeleteRows();
                }
            }
        });

        TextView tvCancel = (TextView) this.findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // tR is null here, so the first draw uses no order by.
        tR = null;
        if (!mFormName.isEmpty())
            createForm(sv);
    }

    public static void createForm(View v) {

        // The sort is only applied when redrawing an already loaded table; a new table starts
        // unsorted.
        String orderBy = "";
        if (tR != null)
            orderBy = getOrderBy(mOrderBy);

        // A where clause set by the query form takes precedence over the site and boring filter.
        String where = !MoreTables.getWhere().isEmpty() ? MoreTables.getWhere() : makeWhere(tR, mFormName);
        tR = new Table(mFormName, "Select * from " + mFormName + where + orderBy);
        Form.setHeaderTitle(v, Info.activityTitle() + "           " + mFormName);

        if (tR == null || tR.fields == null)
            return;
        tl = (TableLayout) v.findViewById(R.id.tableView_layout);
        Form.clearLayout(tl);

        tv = (TextView)tl.findViewById(mTitle);
        int ctrlID = 0;
        TableRow tr = new TableRow(Info.getContext());

        // The first header cell is a trash-can symbol placed above the checkbox column.
        if (tv == null) {
            tv = new TextView(Info.getContext());
            tv.setId(mTitle);
            tv.setTextAppearance(android.R.style.TextAppearance_Large);
            tv.setText(Html.fromHtml("&#x1F5D1"));
            tv.setPadding(10, 5, 0, 5);
            tr.addView(tv);
        }

        for (Field field : tR.fields) {

            // Site and boring columns are hidden here and in addObjetRow, so header cells and row
            // cells stay in the same order.
            if (field.name.equals(Sql.SITE_NO)
                  || field.name.equals(Sql.BORING_NO))
                continue;

            tv = new TextView(Info.getContext());
            tv.setId(ctrlID++ + mTitle);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium);
            tv.setGravity(Gravity.CENTER);
            String text = "";
            boolean isBold = false;
            // Depth and length headers are padded, marked with * when not null, and given the unit
            // suffix. For example, a not-null field "Depth" in metres reads "  Depth* (m) ".
            if (field.name.contains(Sql.DEPTH) || field.name.contains(Sql.LENGTH)) {
                isBold = true;
                text = "  " + field.name;
                if (field.isNotNull())
                    text += "*";
                text += mDepthUnits.equals("m") ? " (m) " : " (ft) ";
            } else
                text = field.name;

            text += field.isNotNull() && !isBold ? "*" : "";
            tv.setText(getColName(mTitleSymbol, text));
            // The tag "name-3" for decimals or "name-0" otherwise is added by setPopup to the menu
            // choice (1 ascending, 2 descending). This gives codes 1 and 2 for text sorts and 4
            // and 5 for numeric sorts.
            tv.setTag(field.getName() + "-" + (field.getType() == Field.DECIMAL ? "3" : "0"));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView tv = (TextView) v;
                    setPopup(Info.getContext(), sv, tv, mOrderBy, mTitleSymbol, getFormName(), true);
                }
            });

            tr.addView(tv);

            // Text and date columns also have a drop-down button in each row, so an empty header
            // cell keeps the columns lined up.
            if (field.getType() == Field.TEXT || field.getType() == Field.DATE) {
                tv = new TextView(Info.getContext());
                tv.setId(ctrlID++ + mTitle);
                tv.setTextAppearance(android.R.style.TextAppearance_Medium);
                tv.setGravity(Gravity.CENTER);
                tv.setText(" ");
                tr.addView(tv);
            }
        }
        tl.addView(tr);

        // The blank entry row is appended to tR before drawing, so the loop draws it as the last
        // row.
        addRow();
        for (int row = 0; row < tR.nbrRows(); row++)
            addObjetRow(v, row);
    }

    private static void addObjetRow(final View vw, int row) {

        tR.nbrRows();

        TableRow tr = new TableRow(Info.getContext());
        // Rows alternate colours: even rows are light grey and odd rows are white.
        tr.setBackgroundColor(row % 2 == 0 ? 0xffeeeeee : Color.WHITE);

        cb = new CheckBox(Info.getContext());
        cb.setId(row + mDeleteId);
        cb.setTag(tr);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Every checkbox is re-read on each click, so the Save/Delete state always
                // reflects the whole grid.
                trashIsChecked = false;
                for (int i = 0; i < tR.nbrRows(); i++) {
                    CheckBox cb = (CheckBox) vw.findViewById(i + mDeleteId);
                    // addRow sets flag 1 on the blank entry row, so that row can never be ticked.
                    int flag = tR.flags.get(i);
                    if (flag == 1 || flag == 4)
                        cb.setChecked(false);  // Rows flagged 1 or 4 cannot be deleted
                    if (cb.isChecked())
                        trashIsChecked = true;
                }
                String str = trashIsChecked ? Info.getContext().getResources().getString(R.string.DELETE)
                        : Info.getContext().getResources().getString(R.string.SAVE);
                tvSave.setText(str.toUpperCase());
                // The button stays enabled while rows are ticked or the table holds unsaved edits.
                tvSave.setEnabled(trashIsChecked || tR.modified);
                tvSave.setTextColor(trashIsChecked || tR.modified ? 0xff009688 : Color.LTGRAY);
            }
        });
        tr.addView(cb);

        int ctrlID = 0;
        for (Field field : tR.fields) {

            if (field.name.equals(Sql.SITE_NO)
                    || field.name.equals(Sql.BORING_NO))
                continue;

            boolean isList = field.getType() == Field.TEXT;
            et = new EditText(Info.getContext());
            // For example, column 2 in row 5 gets id 2*1000 + 2000 + 5 = 4005, and FocusChange
            // reads back 4005 % 1000 = 5.
            et.setId(ctrlID * 1000 + mColId + row);
            // Decimal fields need a second slot, for the precision and scale filter that is added
            // below.
            InputFilter[] inputFilters = new InputFilter[field.getType() == Field.DECIMAL ? 2 : 1];
            inputFilters[0] = new InputFilter.LengthFilter(field.getLength());
            et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            // Width is the field length times 25 for text or 10 otherwise, capped at 600. A
            // 10-character text gives 250; an 80-digit number gives 800, capped to 600.
            et.setMinWidth(Math.min(Math.max(1, field.getLength()) * (isList ? 25 : 10), 600));
            et.setText(field.get(row));
            et.setTag(field);
            et.setOnFocusChangeListener(isValueChanged);

            if (field.getType() == Field.NUMBER || field.getType() == Field.DECIMAL) {
                et.setInputType(InputType.TYPE_CLASS_NUMBER | (field.getType() == Field.DECIMAL ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
                // Depth and length values are stored in one unit and shown converted to the chosen
                // depth units.
                if (field.name.contains(Sql.DEPTH) || field.name.contains(Sql.LENGTH))
                        et.setText(Units.convertTo(mDepthUnits, field.get(row)));
                inputFilters[0] = new InputFilter.LengthFilter(field.getLength());
                if (field.getType() == Field.DECIMAL)
                    inputFilters[1] = new FieldFilter.DecimalFilter(field.getPrecision(), field.getScale());
            } else if (field.getType() == Field.TEXT) {
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | (field.isKey() ? InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS : 0));
            } else if (field.getType() == Field.DATE) {
                et.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // Dates are not typed in; they are set only through the calendar button.
                et.setFocusable(false);
            }
            et.setFilters(inputFilters);

            tr.addView(et);

            // Add down button
            if (field.getType() == Field.TEXT || field.getType() == Field.DATE) {
                ddl = new ImageButton(Info.getContext());
                // The id encodes the row and column. For row 3, column 4 it is 304 + DDL_ID, and
                // the listener recovers row (304)/100 = 3 while the column stays below 100.
                ddl.setId(row * 100 + Text.DDL_ID + ctrlID);
                ddl.setTag(et);
                ddl.setY(20);
                ddl.setBackgroundResource(field.getType() == Field.TEXT ? R.mipmap.ibddl : R.mipmap.calendar);
                ddl.setScaleX(0.8f);
                ddl.setScaleY(0.8f);
                ClickArea.expandClickArea(ddl, (View)et.getParent(), 20);
                ddl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Field f = (Field) ((EditText) view.getTag()).getTag();
                        // Sets the table's current row before showing the list or calendar, which
                        // then fill in this row's box.
                        tR.currentRow = (view.getId() - Text.DDL_ID) / 100;
                        if (f.getType() == Field.TEXT)
                            Text.showDDL(Info.getContext(), view);
                        else
                            Text.showCalendar(Info.getContext(), view);
                    }
                });
                tr.addView(ddl);
            }
            // Counted only for shown columns, matching the header and the edit-box ids.
            ++ctrlID;
        }
        tl.addView(tr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        // The menu is kept so the list_views handler can also update the list_tables check mark.
        mMenu = menu;
        Form.setMenu(menu);
        inflater.inflate(R.menu.form, menu);
        menu.findItem(R.id.obs).setVisible(false);
        menu.findItem(R.id.complete_form).setVisible(false);
        menu.findItem(R.id.select_fields).setVisible(true);
        menu.findItem(R.id.depth_m).setVisible(false);
        menu.findItem(R.id.depth_ft).setVisible(false);
        menu.findItem(R.id.length_m).setVisible(false);
        menu.findItem(R.id.length_ft).setVisible(false);
        menu.findItem(R.id.length_cm).setVisible(false);
        menu.findItem(R.id.length_in).setVisible(false);
        menu.findItem(R.id.list_tables).setVisible(true);
        menu.findItem(R.id.list_views).setVisible(true);
        menu.findItem(R.id.frm_columnar).setVisible(true);
        // The check marks reflect the preferences loaded in onCreate.
        menu.findItem(R.id.list_tables).setChecked(mListOfTables);
        menu.findItem(R.id.list_views).setChecked(mListOfViews);
        menu.findItem(R.id.delete_data).setVisible(false);
        menu.findItem(R.id.cancel).setVisible(false);
        menu.findItem(R.id.edit_lists).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.edit_lists:
                Form.startEditLists(this, mFormName, "");
                return true;
            case R.id.frm_columnar:
                // Switches to the columnar form only when a table is open and nothing is unsaved;
                // this screen closes in either case.
                if (!mFormName.isEmpty() && !Form.isDataModified(tR, null)) {
                    Info.formColumnar = true;
                    Pref.setBoolean(Info.getContext(), "geotab", "FormColumnar", Info.formColumnar);
                    MoreTables.newTable = true;
                    Form.startMoreTables(Info.getContext(), mFormName);
                }
                finish();
                return true;
            case R.id.list_tables:
                // Tables can only be turned off while views are on, so at least one list stays
                // selected.
                mListOfTables = !mListOfTables;
                if (!mListOfViews)
                    mListOfTables = true;
                item.setChecked(mListOfTables);
                Pref.setBoolean(this, "geotab", "ListOfTables", mListOfTables);
                return true;
            case R.id.list_views:
                // Turning views off forces tables back on, and both preferences are saved to keep
                // them consistent.
                mListOfViews = !mListOfViews;
                if (!mListOfViews)
                    mListOfTables = true;
                item.setChecked(mListOfViews);
                mMenu.findItem(R.id.list_tables).setChecked(mListOfTables);
                Pref.setBoolean(this, "geotab", "ListOfTables", mListOfTables);
                Pref.setBoolean(this, "geotab", "ListOfViews", mListOfViews);
                return true;
            case R.id.select_fields:
                // Field selection opens only after a successful save; onResume then restarts this
                // screen.
                if (tR != null && tR.save())
                    selectingFields = Form.startSelectFields(this, mFormName, true);
                break;
            case android.R.id.home:
                dismiss(false);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        Field field;
        boolean decimalEditing = false;
        // Back is ignored while a decimal field whose getDecimal() exceeds 19 is being edited with
        // the custom keyboard active.
        if (getCurrentFocus() != null) {
            field = (Field) getCurrentFocus().getTag();
            decimalEditing = field != null && field.getType() == Field.DECIMAL && field.getDecimal() > 19f
                    && CustomKeyboard.active;
        }
        dismiss(decimalEditing);
    }

    private void dismiss(boolean isEditingDecimal) {
        if (isEditingDecimal)
            return;
        // The screen closes only when there is no table or the save succeeds; a failed save keeps
        // the user here.
        if (tR == null || tR.save()) {
            Info.currentTable = "";
            mFormName = "";
            finish();
        }
    }

    /**
     * Shared by every edit box, so all edits go through FocusChange.
     */
    private static final View.OnFocusChangeListener isValueChanged = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            FocusChange(view, tvSave,  hasFocus);
        }
    };

    public static void FocusChange(View v, TextView tvSave, boolean hasFocus) {
        // Work is done only when focus leaves a box, which is when its value is final.
        if (hasFocus)
            return;

        EditText et = (EditText) v;
        int id = et.getId();
        // Same as id % 1000, which for addObjetRow ids is the row index used for the value lookups
        // below.
        int col = (id - id / 1000 * 1000);
        Field field = (Field) et.getTag();

        // On a change the raw text is stored and Save is enabled. Depth and length values are then
        // converted and stored again.
        if (Text.hasChanged(et, field, col)) {
            field.update(col, et.getText().toString());
            tvSave.setEnabled(true);
            tvSave.setTextColor(0xff009688);
            // Depth values are stored converted back from the displayed units
            String value = et.getText().toString();
            if (!value.isEmpty() && (field.name.contains(Sql.DEPTH) || field.name.contains(Sql.LENGTH))) {
                value = Units.convertFrom(mDepthUnits, value);
                // When the converted value equals the stored one, the stored value from before the
                // edit is kept.
                if (Units.areEqual(field.values.get(col), value))
                    return;
            }
            field.update(col, value);
        }
    }

    /**
     * Removes the Table rows whose checkbox, found at i + deleteID, is ticked, and empties each
     * row's views; the caller redraws afterwards.
     */
    public static void deleteCheckedRow(Table tR, TableLayout obs_body_layout, int deleteID) {
        for (int i = 0; i < tR.nbrRows(); i++) {
            CheckBox cb = (CheckBox) obs_body_layout.findViewById(i + deleteID);
            if (cb.isChecked())
                tR.deleteRow(i);
            ((TableRow) cb.getTag()).removeAllViews();
        }
    }

    private static void refreshForm(ScrollView sv, String formName) {
        // Observations are not redrawn; property values and this grid are rebuilt by their own
        // builders.
        if (formName.equals(Sql.OBSERVATION))
            return;
        else if (formName.equals(Sql.PROPERTY_VALUE))
            EditPropValues.createEditProperties(sv);
        else if (formName.equals("TableForm"))
            TableForm.createForm(sv);
    }

    /**
     * Shared sort popup for a header cell: None, Ascending or Descending, with ids 0 to 2. It
     * updates orderBy and the header arrow, then redraws the form that owns the cell.
     */
    public static void setPopup(Context context, final ScrollView sv, final TextView tvc, final List<String> orderBy,
                                final List<String> titleSymbol, final String formName, final boolean fromTableForm) {

        PopupMenu popup = new PopupMenu(context, tvc);
        popup.getMenu().add(0,0,0, context.getResources().getString(R.string.NONE));
        popup.getMenu().add(0,1,0, context.getResources().getString(R.string.ASCENDING));
        popup.getMenu().add(0,2,0, context.getResources().getString(R.string.DESCENDING));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // tag[0] is the field name and tag[1] is 0 or 3, as set in createForm.
                String[] tag = ((String)tvc.getTag()).split("-");
                // An existing entry for the column is replaced at the same index, keeping its sort
                // priority. None removes it.
                for (int i = 0; i < orderBy.size(); i++) {
                    if (orderBy.get(i).contains(tag[0])) {
                        orderBy.remove(i);
                        if (item.getItemId() != 0)
                            orderBy.add(i, tag[0] + "-" + (item.getItemId() + Integer.parseInt(tag[1])));
                        setHeaderSymbol(tvc, titleSymbol, item.getItemId());
                        refreshForm(sv, !fromTableForm ? formName : "TableForm");
                        return true;
                    }
                }
                // A column not yet sorted is appended, so it sorts after those chosen earlier.
                if (item.getItemId() != 0)
                    orderBy.add(tag[0] + "-" + (item.getItemId() + Integer.parseInt(tag[1])));
                setHeaderSymbol(tvc, titleSymbol, item.getItemId());
                refreshForm(sv, !fromTableForm ? formName : "TableForm");

                return true;
            }
        });
        popup.show();
    }

    /**
     * Builds an " order by" clause, with a leading space, from "name-code" entries in list order.
     * An empty list gives an empty string.
     */
    public static String getOrderBy(List<String> orderBy) {
        String orderStr = "";
        boolean first = true;
        for (int i = 0; i < orderBy.size(); i++) {
            String[] tag = orderBy.get(i).split("-");
            if (tag.length != 2)
                continue;
            orderStr += first ? "" : ", ";
            // Codes above 3 sort numerically, 4 ascending; the others sort case-insensitively, 1
            // ascending. For example, ["depth-4", "name-2"] gives " order by cast(depth as number)
            // asc , LOWER(name) desc ".
            orderStr += Integer.parseInt(tag[1]) > 3 ? "cast(" + tag[0] + " as number)"
                    : "LOWER(" + tag[0] + ")";
            orderStr += (Integer.parseInt(tag[1]) > 3 ? (tag[1].equals("4") ? " asc " : " desc ")
                    : (tag[1].equals("1") ? " asc " : " desc "));
            first = false;
        }
        return !orderStr.isEmpty() ? (" order by " + orderStr) : orderStr;
    }

    /**
     * Builds the where clause. Site, boring and sample tables are always filtered by the current
     * site. Other tables are filtered only on the site and boring columns they actually have.
     */
    public static String makeWhere(Table tR, String tableName) {
        String where = "";
        boolean createdTable = false;

        if (tableName.equals(Sql.SITE) ||
            tableName.equals(Sql.BORING) ||
            tableName.equals(Sql.SAMPLE)) {

            where = " where " + Sql.SITE_NO + " = '" + sqlEscape(mCurrentSite) + "'";
            // Boring and sample tables are also narrowed to the current boring when one is set.
            if (tableName.equals(Sql.BORING) || tableName.equals(Sql.SAMPLE))
                if (!mCurrentBoring.isEmpty())
                    where += " AND " + Sql.BORING_NO + " = '" + sqlEscape(mCurrentBoring) + "'";
            // Only site and boring tables with a sample column reach this; it adds the current
            // sample when one is set.
            if (Field.exists(tableName, Sql.SAMPLE_NO) && !tableName.equals(Sql.SAMPLE)) {
                if (!mCurrentSample.isEmpty())
                    where += " AND " + Sql.SAMPLE_NO + " = '" + sqlEscape(mCurrentSample) + "'";
            }
        }
        else {

            // A temporary Table is made just to build the clause, and cleared afterwards when
            // created here.
            if (tR == null) {
                tR = new Table(tableName);
                createdTable = true;
            }
            where = Sql.isNoSite(tR);

            // A site column replaces the Sql.isNoSite result with a filter on the current site.
            if (Field.exists(tableName, Sql.SITE_NO))
                where = " where " + Sql.SITE_NO + " = '" + sqlEscape(mCurrentSite) + "'";
            if (!mCurrentBoring.isEmpty() && Field.exists(tableName, Sql.BORING_NO))
                where += " AND " + Sql.BORING_NO + " = '" + sqlEscape(mCurrentBoring) + "'";

            if (createdTable)
                tR.clear();
        }
        return where;
    }

    // Doubles single quotes so a value cannot close the SQL string literal
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Strips any ▲ or ▼ from the header text and appends ▲ for item 1, ▼ for item 2 or nothing for
     * 0. It then records the result in titleSymbol.
     */
    public static void setHeaderSymbol(TextView tvc, List<String> titleSymbol, int itemId) {
        String[] colName = new String[2];
        String text = tvc.getText().toString().trim();
        if (text.contains("▲"))
            colName = text.split("▲");
        else if (text.contains("▼"))
            colName = text.split("▼");
        else
            colName[0] = text;
        text = colName[0];
        text += itemId == 0 ? "" : (itemId == 1 ? "▲" : "▼");

        boolean found = false;
        // The first entry containing the column name is replaced in place, or removed when no
        // arrow remains.
        for (int i = 0; i < titleSymbol.size(); i++) {
            if (titleSymbol.get(i).contains(colName[0])) {
                titleSymbol.remove(i);
                if ((text.contains("▲") || text.contains("▼")))
                    titleSymbol.add(i, text);
                found = true;
                break;
            }
        }
        // A column with no entry yet is appended, even when no arrow was chosen.
        if (!found)
            titleSymbol.add(text);
    }

    /**
     * Returns the saved header text, arrow included, for a column whose bare name matches. This
     * keeps sort arrows when the header is rebuilt.
     */
    public static String getColName(List<String> titleSymbol, String name) {
        for (int i = 0; i < titleSymbol.size(); i++) {
            String[] colName;
            String text = titleSymbol.get(i).trim();
            String sign = text.contains("▼") ? "▼" : (text.contains("▲") ? "▲" : "");
            colName = text.split(sign);
            if (colName[0].equals(name.trim()))
                return titleSymbol.get(i);
            else if (titleSymbol.get(i).contains("(ft)") && name.contains("(m)")
                    || titleSymbol.get(i).contains("(m)") && name.contains("(ft)")) {
                // When only the unit differs, such as "(ft)" saved and "(m)" now, the entry is
                // renamed to the new text with its arrow kept.
                name = name + (titleSymbol.get(i).contains("▼") ? "▼" : (titleSymbol.get(i).contains("▲") ? "▲" : ""));
                titleSymbol.remove(i);
                titleSymbol.add(i, name);
            }
        }
        return name;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a query that produced a where clause, or after field selection, the activity
        // restarts with the same extras so it reloads from onCreate.
        if ((queryTable && !MoreTables.getWhere().isEmpty()) || selectingFields) {
            queryTable = false;
            Intent intent = getIntent();
            intent.putExtra("table_name", mFormName);
            intent.putExtra("current_site", mCurrentSite);
            intent.putExtra("current_boring", mCurrentBoring);
            intent.putExtra("current_sample", mCurrentSample);
            finish();
            startActivity(intent);
        }
        selectingFields = false;
    }

    private static void addRow() {
        // Adds the blank entry row, pre-filled with the current site and boring because those
        // columns are hidden from editing.
        int row = tR.addRow();
        if (tR.getField(Sql.SITE_NO) != null)
            tR.getField(Sql.SITE_NO).set(row, mCurrentSite);
        if (tR.getField(Sql.BORING_NO) != null)
            tR.getField(Sql.BORING_NO).set(row, mCurrentBoring);
        // Flag 1 marks the entry row, which the checkbox listener refuses to tick.
        tR.flags.set(row, 1);
    }

    private static void deleteCheckedRow() {
        // Walks from the last row down, so deleting row i does not shift the indexes still to be
        // checked.
        for (int i = tR.nbrRows() - 1; i >= 0; i--) {
            cb = (CheckBox) tl.findViewById(i + mDeleteId);
            if (cb.isChecked()) {
                tR.deleteRow(i);
                Info.newData = true;
            }
            ((TableRow) cb.getTag()).removeAllViews();
        }
    }

    private void askToDeleteRows() {

        // Called when the button reads DELETE; it confirms before removing ticked rows.
        AlertDialog.Builder askDelete = new AlertDialog.Builder(Info.getContext());
        askDelete.setMessage(Info.getContext().getResources().getString(R.string.FIELD_ASK_DELETE));
        askDelete.setCancelable(false);
        askDelete.setPositiveButton(Info.getContext().getResources().getString(R.string.YES).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // On Yes the ticked rows are deleted, the button is reset to a greyed SAVE, and
                // the grid is redrawn with the current sort and filter.
                deleteCheckedRow();
                tvSave.setText(Info.getContext().getResources().getString(R.string.SAVE).toUpperCase());
                tvSave.setTextColor(Color.LTGRAY);
                tvSave.setEnabled(false);
                createForm(sv);
                trashIsChecked = false;
            }
        });
        askDelete.setNegativeButton(Info.getContext().getResources().getString(R.string.NO).toUpperCase(), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
           }
        });
        Util.builderShow(askDelete);
    }
}

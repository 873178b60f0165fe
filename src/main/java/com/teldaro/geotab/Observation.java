/*
 * Shows the observation rows (top depth, bottom depth and remark) of one site and boring as an
 * editable table, and saves or deletes them. onCreate keeps the caller's context and view, reads
 * the depth units and the site and boring, and calls createObservation. That method queries the
 * rows, builds the header once, appends a blank row for new data and adds one row of views per
 * table row. Edits reach the Table fields on focus loss through AutoCalcData, which enables the
 * save button. All state sits in static fields shared by the methods and listeners, and every exit
 * path restores the caller's context and view and hands newData to Info.
 */
package com.teldaro.geotab;

import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Each view's id is a column base plus the row index, so the listeners can recover the row from
 * the id alone.
 */
public class Observation extends AppCompatActivity {

    private static TableLayout tl;
    private static EditText et;
    private static ImageButton ddl;
    private static CheckBox cb;

    private static TextView tv, tvSaveAndAddRow, tvSave;

    private static final String mFormName = "OBSERVATION";

    /**
     * The caller's context and view, kept so that every exit path can restore them before
     * finish().
     */
    private static Context pContext;
    private static View pView;
    private static Field fld;
    private static Table tR;

    /**
     * Column id bases. A row index is added to each, so row 3's remark is 4003, and the row comes
     * back as id % 1000.
     */
    private static final int mDeleteId = 1000;
    private static final int mDepthTopId = 2000;
    private static final int mDepthbottomId = 3000;
    private static final int mRemarkId = 4000;

    /**
     * Id of the trash-can header cell. Its presence shows the header was already built, and save()
     * gives it focus.
     */
    private static final int mTitle = 100;

    private static final int mDdlId = 5000;

    private static Menu mMenu;

    private static ScrollView sv;

    /**
     * Sort columns and header symbols chosen through TableForm.setPopup, read by getOrderBy and
     * getColName, and cleared on each onCreate.
     */
    private static List<String> mOrderBy = new ArrayList<>();
    private static List<String> mTitleSymbol = new ArrayList<>();

    /**
     * Set once anything has been saved or deleted. It is passed to Info.newData on exit so the
     * caller knows to refresh.
     */
    private static boolean newData;
    private static boolean trashIsChecked = false;

    private static String mCurrentSite = "";
    private static String mCurrentBoring = "";
    /**
     * Display units for the depth columns, "m" or "ft", stored under the OBSERVATIONDepthUnits
     * preference.
     */
    private static String mDepthUnits = "m";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Info's context is swapped to this activity here and must be swapped back on every exit,
        // or later calls would use a finished activity.
        pContext = Info.getContext();
        Info.setContext(this);
        pView = Form.getView();
        newData = false;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.tableform);

        // The units are read before any rows are built, because addObjetRow converts every stored
        // depth into them.
        mDepthUnits = Pref.getString(Info.getContext(), "geotab", "OBSERVATIONDepthUnits", "m");

        mOrderBy.clear();
        mTitleSymbol.clear();

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.headerView);
        rl.setVisibility(View.GONE);

        // With no current table there is nothing to show, so the caller's state is restored and
        // the activity closes at once.
        if(!Table.tableExists(Info.currentTable)){
            Info.setContext(pContext);
            Form.setView(pView);
            finish();
            return;
        }

        Intent pIntent = getIntent();
        if (pIntent != null) { // Get the current_site
            mCurrentSite = pIntent.getStringExtra("current_site");
            mCurrentBoring = pIntent.getStringExtra("current_boring");
        }
        sv = (ScrollView) findViewById(R.id.VerticalScrollView);

        tvSaveAndAddRow = (TextView)findViewById(R.id.tvSaveAndAddRow);
        tvSaveAndAddRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveAndAddRow(sv);
            }
        });

        tvSave = (TextView)findViewById(R.id.tvSave);
        // Save starts greyed out and is enabled only by setSaveCancel or by a checked delete box.
        tvSave.setEnabled(false);
        tvSave.setTextColor(Color.LTGRAY);

        tvSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button's label decides the action. SAVE stores the edits and leaves only if
                // storing succeeds, and any other label (DELETE) asks to delete the checked rows.
                if(tvSave.getText().toString().toUpperCase().equals(Info.getContext().getResources().getString(R.string.SAVE).toUpperCase())) {
                    if(save()) {
                        Info.newData = newData;
                        Info.setContext(pContext);
                        Form.setView(pView);
                        finish();
                    }
                }
                else
                    askToDeleteRows();
            }
        });

        TextView tvCancel = (TextView)findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel leaves without saving, but still reports any data already saved through
                // save-and-add-row or deletion.
                Info.newData = newData;
                Info.setContext(pContext);
                Form.setView(pView);
                finish();
            }
        });
        createObservation(sv);
    }

    /**
     * Builds or rebuilds the whole table from the database, so it also runs after a unit change
     * and after a deletion.
     */
    public void createObservation(View ThisView){
        // On the first load tR is still null, so rows are sorted by top depth. Later loads use the
        // user's chosen sort columns.
        String orderby = (tR == null)
                ? " order by " + Sql.DEPTH_TOP
                : TableForm.getOrderBy(mOrderBy);

        // Quotes are doubled so they stay inside the SQL string literals
        String mSql = "Select " + Sql.SITE_NO + ", " + Sql.BORING_NO + ", " + Sql.DEPTH_TOP + ", " + Sql.DEPTH_BOTTOM
                + ", " + Sql.REMARK + " from " + Sql.OBSERVATION + " where " + Sql.SITE_NO + " = " + "'"
                + String.valueOf(mCurrentSite).replace("'", "''") + "' AND " + Sql.BORING_NO + " = " + "'"
                + String.valueOf(mCurrentBoring).replace("'", "''") + "'" + orderby;

        // A fresh Table replaces the old one each time, so unsaved edits in the old one are
        // dropped unless saved first.
        tR = new Table(Sql.OBSERVATION, mSql);
        Info.getActivity().setTitle(Info.activityTitle() + "           " + Sql.OBSERVATION); // 11 spaces

        // A query that yields no fields leaves the layout untouched.
        if (tR == null || tR.fields == null) // nothing to display
            return;

        tl = (TableLayout) ThisView.findViewById(R.id.tableView_layout);
        Form.clearLayout(tl);

        tv = (TextView) tl.findViewById(mTitle);
        // Form.clearLayout may keep the header row, so it is rebuilt only when the title id cannot
        // be found.
        if (tv == null) { // only do once
            TableRow tr = new TableRow(Info.getContext());

            tv = new TextView(Info.getContext());
            tv.setId(mTitle);
            tv.setTextAppearance(android.R.style.TextAppearance_Large);
            tv.setFocusable(true);
            tv.setFocusableInTouchMode(true);
            tv.setText(Html.fromHtml("&#x1F5D1")); // trash can
            tv.setPadding(10, 5, 0, 5);
            tr.addView(tv);

            // depth_top
            tv = new TextView(Info.getContext());
            tv.setId(mTitle + 1);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium);
            tv.setGravity(Gravity.CENTER);

            String dgt = "  " + Info.getContext().getResources().getString(R.string.DEPTH_TOP)
                    + "*" + (mDepthUnits.equals("m") ? " (m) " : " (" + Units.display("ft") + ")");
            tv.setText(TableForm.getColName(mTitleSymbol, dgt));
            tv.setTag(Sql.DEPTH_TOP + "-3");

            // Tapping a header opens the sort and symbol popup, which writes into mOrderBy and
            // mTitleSymbol for the next rebuild.
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TableForm.setPopup(Info.getContext(), sv, (TextView)v,
                            mOrderBy, mTitleSymbol, getFormName(), false);
                }
            });
            tr.addView(tv);

            // depth_bottom
            tv = new TextView(Info.getContext());
            tv.setId(mTitle + 2);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium);
            tv.setGravity(Gravity.CENTER);

            dgt = "  " + Info.getContext().getResources().getString(R.string.DEPTH_BOTTOM)
                    + (!mDepthUnits.equals("m") ? " (" + Units.display("ft") + ")" : " (m) ");
            tv.setText(TableForm.getColName(mTitleSymbol, dgt));
            tv.setTag(Sql.DEPTH_BOTTOM + "-3");

            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TableForm.setPopup(Info.getContext(), sv, (TextView)v,
                            mOrderBy, mTitleSymbol, getFormName(), false);
                }
            });
            tr.addView(tv);

            // Remark
            tv = new TextView(Info.getContext());
            tv.setId(mTitle + 3);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium);
            tv.setGravity(Gravity.CENTER);
            String str = Info.getContext().getResources().getString(R.string.REMARK);
            tv.setText(TableForm.getColName(mTitleSymbol, str));
            tv.setTag(Sql.REMARK + "-0");
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TableForm.setPopup(Info.getContext(), sv, (TextView)v,
                            mOrderBy, mTitleSymbol, getFormName(), false);
                }
            });
            tr.addView(tv);
            tl.addView(tr);
        }
        // Add a blank row for new data
        addRow();

        for (int i = 0; i < tR.nbrRows(); i++)
            addObjetRow(ThisView, i);
    }

    // Adds the views of one data row to the table layout
    private void addObjetRow(View tableView, final int i){
        // The last row is the blank one from addRow. For example, with 3 stored rows nbrRows is 4
        // and only row 3 gets a hidden delete box.
        int nbrRows = tR.nbrRows(); // last row is for new record
        TableRow tr = new TableRow(Info.getContext());

        // Rows alternate shading by index, light grey for even rows and white for odd ones.
        int bgColor = (i % 2 == 0) ? 0xffeeeeee : 0xffffffff;
        tr.setBackgroundColor(bgColor);
        // Delete check box
        cb = new CheckBox(Info.getContext());
        cb.setId(mDeleteId + i);
        // The box carries its own TableRow so deleteCheckedRow can empty that row's views.
        cb.setTag(tr);
        cb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every box is rescanned on each click. Boxes on rows flagged 1 (the new blank row
                // from addRow) or 4 are forced off, so they can never trigger a delete.
                trashIsChecked = false;
                for (int i = 0; i < tR.nbrRows(); i++) {
                    CheckBox box = (CheckBox) tableView.findViewById(mDeleteId + i);
                    int f = tR.flags.get(i);
                    if (f == 1 || f == 4)
                        box.setChecked(false);
                    if (box.isChecked())
                        trashIsChecked = true;
                }
                // The same button toggles between DELETE, when any box is checked, and SAVE when
                // none are, disabled unless edits are pending.
                tvSave.setText(trashIsChecked ? Info.getContext().getResources().getString(R.string.DELETE).toUpperCase()
                        : Info.getContext().getResources().getString(R.string.SAVE).toUpperCase());
                // With no box checked, save stays enabled only if the table has unsaved edits.
                tvSave.setEnabled(trashIsChecked || tR.modified);
                tvSave.setTextColor(trashIsChecked || tR.modified ? 0xff009688 : Color.LTGRAY);
            }
        });
        cb.setVisibility((i == nbrRows - 1) ? View.INVISIBLE : View.VISIBLE);
        tr.addView(cb);

        // depth_top
        et = new EditText(Info.getContext());
        et.setId(mDepthTopId + i);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        fld = tR.getField(Sql.DEPTH_TOP);
        et.setMinWidth(120);
        // Stored depths are converted into the display units for editing, and AutoCalcData
        // converts them back on exit.
        et.setText(Units.convertTo(mDepthUnits, fld.get(i)));
        et.setTag(fld);
        et.setOnFocusChangeListener(AutoCalcData);

        // The length and decimal filters come from the field's own length, precision and scale, so
        // input can't outgrow the column.
        InputFilter[] filters =  {new InputFilter.LengthFilter(fld.getLength()),
                new FieldFilter.DecimalFilter(fld.getPrecision(), fld.getScale())};
        et.setFilters(filters);
        tr.addView(et);

        // depth_bottom
        et = new EditText(Info.getContext());
        et.setId(mDepthbottomId + i);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        fld = tR.getField(Sql.DEPTH_BOTTOM);
        et.setMinWidth(120);

        FieldFilter.conversionFilter(et, mDepthUnits, "");

        et.setText(Units.convertTo(mDepthUnits, fld.get(i)));
        et.setTag(fld);
        et.setOnFocusChangeListener(AutoCalcData);

        InputFilter[] filters1 =  {new InputFilter.LengthFilter(fld.getLength()),
                new FieldFilter.DecimalFilter(fld.getPrecision(), fld.getScale())};
        et.setFilters(filters1);
        tr.addView(et);
        // remark
        et = new EditText(Info.getContext());
        et.setId(mRemarkId + i);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        fld = tR.getField(Sql.REMARK);
        et.setMinWidth(600);
        // The remark is shown as stored, with no unit conversion.
        et.setText(fld.get(i));
        et.setTag(fld);

        // A long press opens a multi-line editor on the remark instead of the single-line field.
        et.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EditText ed = (EditText) v;
                ed.requestFocus();
                MultiLine.create((Activity) Info.getContext(), ed, false);
                return true;
            }
        });

        et.setOnFocusChangeListener(AutoCalcData);

        InputFilter[] filters2 =  {new InputFilter.LengthFilter(fld.getLength())};
        et.setFilters(filters2);
        tr.addView(et);

        ddl = new ImageButton(Info.getContext());
        // 5005000 + i still gives i under % 1000, the same row-index rule as the column ids.
        ddl.setId(5005000 + i);
        // The button's tag is the remark field it fills, so Text.showDDL knows where to put the
        // chosen item.
        ddl.setTag(et);
        ddl.setY(20);
        ddl.setBackgroundResource(R.mipmap.ibddl);
        ddl.setScaleX(.8f);
        ddl.setScaleY(.8f);
        // The button's touch area is grown by 20 inside the remark's parent row to make it easier
        // to hit.
        ClickArea.expandClickArea(ddl, (View) et.getParent(), 20);

        ddl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Text.showDDL(Info.getContext(), v);
            }
        });
        tr.addView(ddl);
        tl.addView(tr);
    }

    /**
     * Hands focus changes to TableForm.FocusChange together with the shared save button.
     */
    private static View.OnFocusChangeListener isValueChanged = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            TableForm.FocusChange(v, tvSave, hasFocus);
        }
    };

    /**
     * Commits an edited cell to its Table field when the cell loses focus. Gaining focus does
     * nothing.
     */
    private View.OnFocusChangeListener AutoCalcData = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus)
                return;
            Table t = tR;
            EditText ed = (EditText) v;
            Field fld = (Field) ed.getTag();
            if (fld == null)
                return;
            String value = ed.getText().toString();
            int index = ed.getId();
            if (t == null)
                return;
            // The row is the id modulo 1000. For example, id 3002 is bottom depth in row 2, and
            // ids that map outside the table are ignored.
            int r = index % 1000;
            if (r >= 0 && r < t.nbrRows()) {
                if (!Text.hasChanged(ed, fld, r))
                    return; // Nothing changed, get out
                // Depth text is converted back to stored units and compared with areEqual.
                // Re-entering the same depth in feet then doesn't mark the row modified through
                // rounding.
                if(fld.name.contains(Sql.DEPTH)) {
                    value = Units.convertFrom(mDepthUnits, value);
                    if (Units.areEqual(fld.values.get(r), value))
                        return;
                }
                fld.update(r, value);
                // The save button is enabled only after a real change has been written to the
                // field.
                setSaveCancel(t);
            }
        }
    };

    /**
     * Enables save unless the table is a view or has no changes. A null table falls through and
     * enables it.
     */
    public static void setSaveCancel(Table t) {
        if (t != null) if (t.isView() || !t.modified) return;

        if (tvSave != null) {
            tvSave.setEnabled(true);
            tvSave.setTextColor(0xff009688);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is kept so the unit check marks can be refreshed after a unit switch.
        mMenu = menu;
        Form.setMenu(menu);
        inflater.inflate(R.menu.form, menu);
        // Exactly one depth unit item is checked, matching mDepthUnits. The next lines hide the
        // menu items that don't apply to this form.
        mMenu.findItem( R.id.depth_m).setChecked(mDepthUnits.equals("m"));
        mMenu.findItem( R.id.depth_ft).setChecked(mDepthUnits.equals("ft"));
        mMenu.findItem( R.id.obs).setVisible(false);
        mMenu.findItem( R.id.complete_form).setVisible(false);
        mMenu.findItem( R.id.select_fields).setVisible(true);
        mMenu.findItem( R.id.length_m).setVisible(false);
        mMenu.findItem( R.id.length_ft).setVisible(false);
        mMenu.findItem( R.id.length_cm).setVisible(false);
        mMenu.findItem( R.id.length_in).setVisible(false);
        mMenu.findItem( R.id.list_tables).setVisible(false);
        mMenu.findItem( R.id.list_views).setVisible(false);
        mMenu.findItem( R.id.frm_columnar).setVisible(false);
        mMenu.findItem( R.id.delete_data).setVisible(false);
        mMenu.findItem( R.id.cancel).setVisible(false);
        mMenu.findItem( R.id.edit_lists).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.select_fields:
                Form.startSelectFields(Info.getContext(), getFormName());
                break;

            case R.id.edit_lists:
                Form.startEditLists(Info.getContext(), getFormName(), "");
                break;

            case R.id.depth_m:
                // Focus is forced off first so the pending cell edit is committed with the old
                // units before they change.
                Text.forceEtOffFocus(Info.getActivity());
                mDepthUnits = "m";
                Pref.setString(Info.getContext(), "geotab", "OBSERVATIONDepthUnits", mDepthUnits);
                FieldFilter.conversionFilter((View) tl.getParent().getParent(), mDepthUnits, "");
                // The table is saved and then rebuilt, so every row is shown again in the new
                // units.
                save();
                createObservation(sv);
                break;

            case R.id.depth_ft:
                Text.forceEtOffFocus(Info.getActivity());
                mDepthUnits = "ft";
                Pref.setString(Info.getContext(), "geotab", "OBSERVATIONDepthUnits", mDepthUnits);

                FieldFilter.conversionFilter(tl, mDepthUnits, "");
                save();
                createObservation(sv);
                break;

            default:
                return false; // System handled
        }
        // The check marks are refreshed only for handled items, since the default case returns
        // before this.
        mMenu.findItem( R.id.depth_m).setChecked(mDepthUnits.equals("m"));
        mMenu.findItem( R.id.depth_ft).setChecked(mDepthUnits.equals("ft"));
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back acts as save-and-leave, and stays on the form if saving fails.
        if(save()) {
            Info.newData = newData;
            Info.setContext(pContext);
            Form.setView(pView);
            finish();
        }
    }

    // Appends a blank row to the table for new data
    private static void addRow(){
        int row = tR.nbrRows();
        row = tR.addRow();
        tR.getField(Sql.SITE_NO).set(row, mCurrentSite); // uses values from the previous form
        tR.getField(Sql.BORING_NO).set(row, mCurrentBoring); // uses values from the previous form
        tR.getField(Sql.DEPTH_TOP).set(row, "");
        tR.getField(Sql.DEPTH_BOTTOM).set(row, "");
        tR.getField(Sql.REMARK).set(row, "");
        tR.flags.set(row, 1);
    }

    // Only used when tvSaveAndAddRow is clicked. Adds one row at a time.
    private void saveAndAddRow(ScrollView sv){
        // don't add if there is no depth_top entry in the last row
        Field fld = tR.getField(Sql.DEPTH_TOP);
        if(fld.get(tR.nbrRows() - 1).isEmpty()) {
            return;
        }
        if(save()){
            newData = true;
            // The former blank row is now stored, so its delete box is shown before the next blank
            // row is built.
            cb = (CheckBox) sv.findViewById(mDeleteId + tR.nbrRows() -1);
            cb.setVisibility(View.VISIBLE);
            addRow();
            addObjetRow(sv, tR.nbrRows() -1);
            // The view scrolls to the bottom so the new blank row is visible.
            sv.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

    /**
     * Saves the whole table and returns whether it succeeded. On success it greys out the save
     * button and sets newData.
     */
    private boolean save() {
        TextView tv;
        tv = (TextView) sv.findViewById(mTitle);
        tv.requestFocus(); // To close keyboard
        // Setting modified makes tR.save() write even when no cell edit was recorded, such as the
        // blank row from save-and-add-row.
        tR.modified = true; // Force table to be saved
        if(tR.save()) {
            tvSave.setEnabled(false);
            tvSave.setTextColor(Color.LTGRAY);
            newData = true;
            return true;
        }
        return false;
    }

    /**
     * Walks every row by index, deletes those whose box is checked, and empties each row's views.
     * newData is set only when deleteRow returns non-zero.
     */
    private void deleteCheckedRow(){
        for (int i = 0; i < tR.nbrRows(); i++) {
            cb = (CheckBox) tl.findViewById(mDeleteId + i);
            if (cb.isChecked())
                if(tR.deleteRow(i) != 0L)
                    newData = true;
            // This TableRow is the row view stored in the box's tag, not the Table in the field of
            // the same name.
            TableRow tR = (TableRow) cb.getTag();
            tR.removeAllViews();
        }
    }

    /**
     * Asks before deleting. It can't be dismissed by tapping outside, so the user must answer Yes
     * or No.
     */
    private void askToDeleteRows(){
        AlertDialog.Builder builder = new AlertDialog.Builder(Info.getContext());
        String IMPORTANT = Info.getContext().getResources().getString(R.string.FIELD_ASK_DELETE);
        builder.setMessage(IMPORTANT);
        builder.setCancelable(false);

        builder.setPositiveButton(Info.getContext().getResources().getString(R.string.YES).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // After deleting, the button goes back to a disabled SAVE and the table is
                        // reloaded, so the remaining rows are renumbered from 0.
                        deleteCheckedRow();
                        tvSave.setText(Info.getContext().getResources().getString(R.string.SAVE).toUpperCase());
                        tvSave.setTextColor(Color.LTGRAY);
                        tvSave.setEnabled(false);
                        Info.newData = newData;
                        createObservation(sv);
                        trashIsChecked = false;
                    }});

        builder.setNegativeButton(Info.getContext().getResources().getString(R.string.NO).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    // No leaves the checked boxes and the DELETE label as they were.
                    public void onClick(DialogInterface dialog, int id) {}});
        Util.builderShow(builder);
    }

    /**
     * The form key passed to the sort popup, field selection and list editing.
     */
    public static String getFormName(){
        return mFormName;
    }
}

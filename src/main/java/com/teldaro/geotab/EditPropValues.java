/*
 * Shows and edits the property-value records of one site and boring as a grid of editable rows,
 * optionally narrowed to the current sample by a stored preference. onCreate reads the site,
 * boring and sample from the intent, wires the Save, Save-and-add-row and Cancel buttons, then
 * calls createEditProperties, which loads the records into the static Table tR and builds one
 * TableRow per record through addObjetRow. All state lives in static fields shared by these
 * methods, and widgets are found again by ids of the form column base plus row index. Saving
 * copies each row's widgets back into tR through setField before tR.save(); checking any row's box
 * turns Save into a Delete button whose confirmation removes the checked rows and rebuilds the
 * grid.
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
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field is static, so all instances of this activity share one set of state; onCreate resets
 * the sort lists and the delete flag but keeps tR from any earlier load.
 */
public class EditPropValues extends AppCompatActivity {

    private static final String mFormName = Sql.PROPERTY_VALUE;
    private static String mCurrentSite = "";
    private static String mCurrentBoring = "";
    private static String mCurrentSample = "";
    /**
     * Filled by the shared TableForm header popup and read back by TableForm.getOrderBy and
     * getColName whenever the grid is rebuilt, so the chosen sort survives a rebuild inside one
     * activity.
     */
    private static List<String> mOrderBy = new ArrayList<String>();
    private static List<String> mTitleSymbol = new ArrayList<String>();
    /**
     * Scratch references reused by each widget builder; after a build they point to the last
     * widget created, not to any particular cell.
     */
    private static TextView tv;
    private static EditText et;
    private static CheckBox cb;
    private static Table tR;
    private static Field fld;
    /**
     * The initializer is replaced in onCreate by the stored preference, which defaults to false
     * there.
     */
    private static boolean mQueryCurrentSample = true;
    /**
     * Depths from the sample table are rounded to three decimals with this pattern before being
     * compared with or written to the depth cells.
     */
    private static String mFormat = "%.3f";

    public static String getFormName() {
        return mFormName;
    }

    private static TextView tvSave;
    private static TextView tvSaveAndAddRow;
    private static TableLayout tl;
    private static ScrollView sv;

    /**
     * Header views use ids 100 to 106 plus 200, all below the first per-row base, so they never
     * clash with row widgets.
     */
    private static final int mTitle= 100;
    /**
     * Each column owns a block of 1000 ids and a cell's id is base plus row index, so row 4's
     * property cell is 2004; ids stay distinct only while there are fewer than 1000 rows.
     */
    private static final int mDeleteId = 1000;
    private static final int mPropertyId = 2000;
    private static final int mDepthTopId = 3000;
    private static final int mDepthbottomId = 4000;
    private static final int mValue1Id = 5000;
    private static final int mValue2Id = 6000;
    private static final int mRemarkId = 7000;
    private static final int mSampleNoId = 8000;
    /**
     * True while at least one delete checkbox is checked; it decides whether the Save button acts
     * as Delete.
     */
    private static boolean trashIsChecked = false;
    /**
     * Snapshot of Save's enabled state taken when the first delete box gets checked, so unchecking
     * every box can restore it.
     */
    private static boolean mSaveWasEnabled = false;

    // escapes single quotes for use inside an SQL string literal
    private static String quote(String value) {
        // A null value passes through as null, which string concatenation then writes into the
        // query as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Info.setContext(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.tableform);

        ((RelativeLayout) findViewById(R.id.headerView)).setVisibility(View.GONE);

        if (Table.tableExists(Info.currentTable) == false) {
            finish();
        }

        Intent intent = getIntent();
        if(intent != null) {
            // getStringExtra returns null for a missing extra, so an absent site, boring or sample
            // reaches the queries through quote as null.
            mCurrentSite = intent.getStringExtra("current_site");
            mCurrentBoring  = intent.getStringExtra("current_boring");
            mCurrentSample = intent.getStringExtra("current_sample");
        }
        // When true, only rows of the current sample are loaded, the sample column is hidden, and
        // setField writes mCurrentSample into every row.
        mQueryCurrentSample = Pref.getBoolean(Info.getContext(), "geotab", "mQueryCurrentSample", false);

        // These statics outlive earlier instances of the activity, so they are reset before the
        // grid is built.
        mOrderBy.clear();
        mTitleSymbol.clear();
        trashIsChecked = false;

        sv = findViewById(R.id.VerticalScrollView);
        tvSaveAndAddRow = findViewById(R.id.tvSaveAndAddRow);
        // The button starts hidden; its listener is still wired so that showing it enables
        // appending rows.
        tvSaveAndAddRow.setVisibility(View.GONE);
        tvSaveAndAddRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndAddRow(sv);
            }
        });


        tvSave = (TextView) findViewById(R.id.tvSave);
        // Save starts disabled and grey; it is enabled by the shared focus-change listener on
        // edits, or by addObjetRow when a depth cell had to be corrected.
        tvSave.setEnabled(false);
        tvSave.setTextColor(Color.LTGRAY);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button serves as Save and Delete; its label is compared upper-cased on
                // both sides because the SAVE label is set both with and without upper-casing
                // elsewhere.
                if (tvSave.getText().toString().toUpperCase().equals(Info.getContext().getResources().getString(R.string.SAVE).toUpperCase())) {
                    // The activity closes only when save() passes validation; otherwise it stays
                    // open after showing the required-field message.
                    if (save()) {
                        finish();
                    }
                } else {
                    askToDeleteRows();
                }
            }
        });

        TextView tvCancel = (TextView) findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditPropValues.this.finish();
            }
        });

        createEditProperties(sv);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static view references so they no longer keep this destroyed activity's views
        // reachable.
        tvSave = null;
        tvSaveAndAddRow = null;
        tl = null;
        sv = null;
        tv = null;
        et = null;
        cb = null;
    }

    public static void createEditProperties(View view) {
        // The WHERE clause below always ends with a closing quote, so this fragment first closes
        // the boring literal and then opens the sample literal; with boring B1 and sample S2 the
        // clause ends in BORING_NO = 'B1' AND SAMPLE_NO = 'S2', and without it in BORING_NO =
        // 'B1'.
        String sampleSql = !mQueryCurrentSample
                ? ""
                : "' AND " + Sql.SAMPLE_NO + " = '" + quote(mCurrentSample);

        // Only the first load in the process, when tR is still null, sorts by top depth; later
        // rebuilds take their ORDER BY from the header sort choices in mOrderBy.
        String order_by = tR == null
                ? " order by " + Sql.DEPTH_TOP
                : TableForm.getOrderBy(mOrderBy);

        // Each call replaces tR with a fresh query result, so a rebuild shows what the database
        // holds and drops unsaved edits held in the old table.
        tR = new Table(Sql.PROPERTY_VALUE,
                "Select " + Sql.SITE_NO + ", " + Sql.BORING_NO + ", " + Sql.SAMPLE_NO + ", " + Sql.PROPERTY + ", " +
                        "" + Sql.DEPTH_TOP + ", " + Sql.DEPTH_BOTTOM + ", " + Sql.VALUE1 + ", " + Sql.VALUE2 + ", " + Sql.REMARK +
                        " from " + Sql.PROPERTY_VALUE +
                        " where " + Sql.SITE_NO + " = '" + quote(mCurrentSite) + "' AND " +
                        Sql.BORING_NO + " = '" + quote(mCurrentBoring) + sampleSql + "'" +
                        order_by);

        String activityName = Info.activityTitle();
        Info.getActivity().setTitle(activityName + (!mQueryCurrentSample ? "" : "   " + mCurrentSample) + "           " + Info.getContext().getResources().getString(R.string.PROPERTY_VALUE_FORM));

        // Without field metadata no row can be built, so the method returns before the layout is
        // cleared and the old grid stays visible.
        if (tR == null || tR.fields == null) {
            return;
        }

        tl = view.findViewById(R.id.tableView_layout);
        Form.clearLayout(tl);

        // header row
        tv = (TextView) tl.findViewById(mTitle);
        if(tv == null) {
            TableRow trTitle = new TableRow(Info.getContext());

            tv = new TextView(Info.getContext());
            tv.setId(mTitle);
            tv.setTextAppearance(android.R.style.TextAppearance_Large);
            // An HTML character reference labels the column above the per-row delete checkboxes.
            tv.setText(Html.fromHtml("&#x1F5D1"));
            tv.setPadding(10, 5, 0, 5);
            trTitle.addView(tv);

            // The sample column header appears only when rows are not already limited to one
            // sample, matching the optional sample cell in addObjetRow.
            if(mQueryCurrentSample == false) {
                tv = new TextView(Info.getContext());
                tv.setId(200);
                tv.setTextAppearance(android.R.style.TextAppearance_Medium);
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // Each header tag holds the column name, a dash and a number that the TableForm
                // popup reads; this header uses 0 for text columns and 3 for numeric ones.
                tv.setTag(Sql.SAMPLE_NO + "-" + 0);
                String s = Info.getContext().getResources().getString(R.string.SAMPLING_SAMPLE_NO) + "*";
                tv.setText(TableForm.getColName(mTitleSymbol, s));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = Info.getContext();
                        // Every header shares the same listener body: the popup updates mOrderBy
                        // and mTitleSymbol and is given the scroll view and form name for its
                        // work.
                        TableForm.setPopup(context, sv, (TextView) v, mOrderBy, mTitleSymbol, getFormName(), false);
                    }
                });
                trTitle.addView(tv);
            }

            tv = new TextView(Info.getContext());
            tv.setId(101);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            String s = Info.getContext().getResources().getString(R.string.SAMPLING_PROPERTY) + "*";
            tv.setText(TableForm.getColName(mTitleSymbol, s));
            tv.setTag(Sql.PROPERTY + "-" + 0);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = Info.getContext();
                    TableForm.setPopup(context, sv, (TextView) v, mOrderBy, mTitleSymbol, getFormName(), false);
                }
            });
            trTitle.addView(tv);

            tv = new TextView(Info.getContext());
            tv.setId(102);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            s = Info.getContext().getResources().getString(R.string.DEPTH_TOP) + "*";
            tv.setText(TableForm.getColName(mTitleSymbol, s));
            tv.setTag(Sql.DEPTH_TOP + "-" + 3);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = Info.getContext();
                    TableForm.setPopup(context, sv, (TextView) v, mOrderBy, mTitleSymbol, getFormName(), false);
                }
            });
            trTitle.addView(tv);

            tv = new TextView(Info.getContext());
            tv.setId(103);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            s = Info.getContext().getResources().getString(R.string.DEPTH_BOTTOM);
            tv.setText(TableForm.getColName(mTitleSymbol, s));
            tv.setTag(Sql.DEPTH_BOTTOM + "-" + 3);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = Info.getContext();
                    TableForm.setPopup(context, sv, (TextView) v, mOrderBy, mTitleSymbol, getFormName(), false);
                }
            });
            trTitle.addView(tv);

            tv = new TextView(Info.getContext());
            tv.setId(104);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            s = Info.getContext().getResources().getString(R.string.SAMPLING_VALUE1);
            tv.setText(TableForm.getColName(mTitleSymbol, s));
            tv.setTag(Sql.VALUE1 + "-" + 3);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = Info.getContext();
                    TableForm.setPopup(context, sv, (TextView) v, mOrderBy, mTitleSymbol, getFormName(), false);
                }
            });
            trTitle.addView(tv);

            tv = new TextView(Info.getContext());
            tv.setId(105);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            s = Info.getContext().getResources().getString(R.string.SAMPLING_VALUE2);
            tv.setText(TableForm.getColName(mTitleSymbol, s));
            tv.setTag(Sql.VALUE2 + "-" + 3);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = Info.getContext();
                    TableForm.setPopup(context, sv, (TextView) v, mOrderBy, mTitleSymbol, getFormName(), false);
                }
            });
            trTitle.addView(tv);

            tv = new TextView(Info.getContext());
            tv.setId(106);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            s = Info.getContext().getResources().getString(R.string.REMARK);
            tv.setText(TableForm.getColName(mTitleSymbol, s));
            tv.setTag(Sql.REMARK + "-" + 0);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = Info.getContext();
                    TableForm.setPopup(context, sv, (TextView) v, mOrderBy, mTitleSymbol, getFormName(), false);
                }
            });
            trTitle.addView(tv);

            tl.addView(trTitle);
        }

        // One widget row is built per record of tR, in query order, so row index i matches tR row
        // i and the ids built from it.
        for (int i = 0; i < tR.nbrRows(); i++) {
            addObjetRow(view, i);
        }
    }

    private static void addObjetRow(View view, int row) {
        int nbrRows = tR.nbrRows();
        TableRow tr = new TableRow(Info.getContext());
        // Even rows get a light grey background and odd rows white, giving alternating stripes.
        tr.setBackgroundColor(row % 2 == 0 ? 0xFFEEEEEE : Color.WHITE);

        fld = tR.getField(Sql.SAMPLE_NO);
        // Looks up the matching sample's depth and length; with several matches the shallowest
        // comes first and only that first record is used.
        String query = "Select " + Sql.DEPTH + ", " + Sql.LENGTH + " from " + Sql.SAMPLE +
                " where " + Sql.SITE_NO + " = '" + quote(mCurrentSite) + "' AND " + Sql.BORING_NO + " = '" + quote(mCurrentBoring) + "' AND " + Sql.SAMPLE_NO + " = '" + quote(fld.get(row)) + "' " +
                " order by " + Sql.DEPTH;
        Table sample = new Table(Sql.SAMPLE, query);
        float depth = -1;
        float depth_bottom = -1;
        if (row != tR.nbrRows()) {
            depth = Util.toFloat(sample.getField(Sql.DEPTH).get(0));
            float f = Util.toFloat(sample.getField(Sql.LENGTH).get(0));
            // The bottom depth is the sample depth plus its length, rounded through the
            // three-decimal format; for depth 1.2 and length 0.35 the float sum is formatted as
            // 1.550 and parsed back to 1.55.
            depth_bottom = depth + f;
            depth_bottom = Util.toFloat(Util.formatNumber(mFormat, depth_bottom));
        }

        cb = new CheckBox(Info.getContext());
        cb.setId(mDeleteId + row);
        cb.setTag(tr);
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is recomputed over all rows on each click. The button shows DELETE and is
                // enabled while at least one box is checked, and reverts to a disabled grey SAVE
                // when none is, unless Save was enabled before the first box was checked.
                boolean wasChecked = trashIsChecked;
                trashIsChecked = false;
                for(int i = 0; i < tR.nbrRows(); i++) {
                    CheckBox tmp = (CheckBox) view.findViewById(mDeleteId + i);
                    if(tmp.isChecked()) {
                        trashIsChecked = true;
                        break;
                    }
                }
                if (!wasChecked && trashIsChecked) {
                    mSaveWasEnabled = tvSave.isEnabled();
                }
                tvSave.setText(trashIsChecked
                        ? Info.getContext().getResources().getString(R.string.DELETE).toUpperCase()
                        : Info.getContext().getResources().getString(R.string.SAVE));
                tvSave.setEnabled(trashIsChecked || mSaveWasEnabled);
                tvSave.setTextColor((trashIsChecked || mSaveWasEnabled)
                        ? 0xFF009688
                        : Color.LTGRAY);
            }
        });
        // A checkbox is hidden only on the last row when its flag is 1, the mark addRow gives a
        // blank row not yet inserted; saveAndAddRow shows it again once that row is stored.
        cb.setVisibility((row == nbrRows - 1 && tR.flags.get(row) == 1) ? View.INVISIBLE : View.VISIBLE);
        tr.addView(cb);

        // The sample cell exists only when rows are not limited to the current sample; setField
        // looks it up by id only in that same case.
        if(mQueryCurrentSample == false) {
            et = new EditText(Info.getContext());
            et.setId(mSampleNoId + row);
            et.setInputType(InputType.TYPE_CLASS_TEXT);
            et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);

            fld = tR.getField(Sql.SAMPLE_NO);
            et.setMinWidth(175);
            et.setText(fld.get(row));
            et.setTag(fld);
            et.setOnFocusChangeListener(isValueChanged);
            tr.addView(et);
        }

        //colum property//
        et = new EditText(Info.getContext());
        et.setId(mPropertyId + row);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);

        fld = tR.getField(Sql.PROPERTY);
        et.setMinWidth(175);
        et.setText(fld.get(row));
        et.setTag(fld);
        et.setOnFocusChangeListener(isValueChanged);
        // The length filter keeps typed text within the column length reported by the field.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(fld.getLength());
        et.setFilters(filterArray);
        tr.addView(et);

        //colum depth top//
        et = new EditText(Info.getContext());
        et.setId(mDepthTopId + row);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);

        fld = tR.getField(Sql.DEPTH_TOP);
        et.setMinWidth(120);
        et.setText(fld.get(row));
        et.setTag(fld);
        et.setOnFocusChangeListener(isValueChanged);
        filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(fld.getLength());
        et.setFilters(filterArray);
        // When the stored top depth differs from the sample's depth by more than 0.001, the sample
        // depth is shown in red instead and Save is enabled, so saving writes it; stored 1.0
        // against sample depth 1.2 shows 1.200.
        if(row != tR.nbrRows() && Math.abs((depth - Util.toFloat(fld.get(row)))) > .001) {
            et.setTextColor(Color.RED);
            et.setText(Util.formatNumber(mFormat, depth));
            tvSave.setEnabled(true);
            tvSave.setTextColor(0xFF009688);
        }
        tr.addView(et);

        //colum depth bottom//
        et = new EditText(Info.getContext());
        et.setId(mDepthbottomId + row);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);

        fld = tR.getField(Sql.DEPTH_BOTTOM);
        et.setMinWidth(120);
        et.setText(fld.get(row));
        et.setTag(fld);
        et.setOnFocusChangeListener(isValueChanged);
        filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(fld.getLength());
        et.setFilters(filterArray);
        // Same correction for the bottom depth, compared against sample depth plus length.
        if(row != tR.nbrRows() && Math.abs((depth_bottom - Util.toFloat(fld.get(row)))) > .001) {
            et.setTextColor(Color.RED);
            et.setText(Util.formatNumber(mFormat, depth_bottom));
            tvSave.setEnabled(true);
            tvSave.setTextColor(0xFF009688);
        }
        tr.addView(et);

        //colum value1//
        et = new EditText(Info.getContext());
        et.setId(mValue1Id + row);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);

        fld = tR.getField(Sql.VALUE1);
        et.setMinWidth(180);
        et.setText(fld.get(row));
        et.setTag(fld);
        et.setOnFocusChangeListener(isValueChanged);
        filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(fld.getLength());
        et.setFilters(filterArray);
        tr.addView(et);

        //colum value2//
        et = new EditText(Info.getContext());
        et.setId(mValue2Id + row);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);

        fld = tR.getField(Sql.VALUE2);
        et.setMinWidth(180);
        et.setText(fld.get(row));
        et.setTag(fld);
        et.setOnFocusChangeListener(isValueChanged);
        filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(fld.getLength());
        et.setFilters(filterArray);
        tr.addView(et);

        //colum remark//
        et = new EditText(Info.getContext());
        et.setId(mRemarkId + row);
        // Suggestions are turned off only for the free-text remark column.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);

        fld = tR.getField(Sql.REMARK);
        et.setMinWidth(300);
        et.setText(fld.get(row));
        et.setTag(fld);
        et.setOnFocusChangeListener(isValueChanged);
        filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(fld.getLength());
        et.setFilters(filterArray);
        tr.addView(et);

        tl.addView(tr);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private static void addRow() {
        int rows = tR.nbrRows();
        // The new blank row gets flag 1, which addObjetRow reads to hide its delete checkbox until
        // the row has been inserted.
        int row = tR.addRow();

        // The sample value is blanked only when the sample column is shown; otherwise setField
        // fills it from mCurrentSample at save time.
        if(!mQueryCurrentSample) {
            tR.getField(Sql.SAMPLE_NO).set(row, "");
        }
        tR.getField(Sql.PROPERTY).set(row, "");
        tR.getField(Sql.DEPTH_TOP).set(row, "");
        tR.getField(Sql.DEPTH_BOTTOM).set(row, "");
        tR.getField(Sql.VALUE1).set(row, "");
        tR.getField(Sql.VALUE2).set(row, "");
        tR.getField(Sql.REMARK).set(row, "");
        tR.flags.set(row, 1);
    }

    /**
     * Copies one widget row into tR and returns true, or returns false and changes nothing when
     * the property cell is empty; save() relies on this to skip a trailing blank row.
     */
    private static boolean setField(int row) {
        EditText et = (EditText) tl.findViewById(mPropertyId + row);
        if(et.getText().toString().isEmpty()) {
            return false;
        }

        EditText sampleNo = (EditText) tl.findViewById(mSampleNoId + row);
        EditText depthTop = (EditText) tl.findViewById(mDepthTopId + row);
        EditText depthbottom = (EditText) tl.findViewById(mDepthbottomId + row);
        EditText value1 = (EditText) tl.findViewById(mValue1Id + row);
        EditText value2 = (EditText) tl.findViewById(mValue2Id + row);
        EditText remark = (EditText) tl.findViewById(mRemarkId + row);

        // Site and boring always come from the activity's current values, not from the grid, so
        // every saved row belongs to the site and boring being shown.
        tR.getField(Sql.SITE_NO).update(row, mCurrentSite);
        tR.getField(Sql.BORING_NO).update(row, mCurrentBoring);
        // The sample cell is read only when the sample column exists; in the other branch sampleNo
        // may be null but is never used.
        tR.getField(Sql.SAMPLE_NO).update(row, !mQueryCurrentSample ? sampleNo.getText().toString() : mCurrentSample);
        tR.getField(Sql.PROPERTY).update(row, et.getText().toString());
        tR.getField(Sql.DEPTH_TOP).update(row, depthTop.getText().toString());
        tR.getField(Sql.DEPTH_BOTTOM).update(row, depthbottom.getText().toString());
        tR.getField(Sql.VALUE1).update(row, value1.getText().toString());
        tR.getField(Sql.VALUE2).update(row, value2.getText().toString());
        tR.getField(Sql.REMARK).update(row, remark.getText().toString());
        return true;
    }

    /**
     * Shared by every editable cell; TableForm.FocusChange receives the Save button so edits can
     * enable it.
     */
    private static final View.OnFocusChangeListener isValueChanged = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            TableForm.FocusChange(v, tvSave, hasFocus);
        }
    };

    private static void saveAndAddRow(ScrollView view) {
        // The last row is the one being entered; only when it has a property is it inserted,
        // otherwise a required-field message is shown and nothing is added.
        if(setField(tR.nbrRows() - 1)) {
            long i = tR.insertRow(tR.nbrRows() - 1);
            if(i >= 0) {
                // Flag 2 marks the row as inserted; it is set only when insertRow reports a
                // non-negative result.
                tR.flags.set(tR.nbrRows() - 1, 2);
            }
            // Read before addRow, so this is the checkbox of the row just inserted, made visible
            // now that the row can be deleted.
            cb = (CheckBox) view.findViewById(mDeleteId + tR.nbrRows() - 1);
            cb.setVisibility(View.VISIBLE);
            addRow();
            addObjetRow(view, tR.nbrRows() - 1);
            // Scrolls to the bottom so the newly appended blank row is in view.
            view.fullScroll(View.FOCUS_DOWN);
        } else {
            String msg = Info.getContext().getResources().getString(R.string.FIELD_REQUIRED);
            Util.showMessage(msg);
        }
    }

    private static boolean save() {
        EditText lastROw;
        int nbrRows = tR.nbrRows();
        // Every row except the last must have a property; the last row may be blank, in which case
        // setField skips it, so with three rows only rows 0 and 1 can stop the save.
        for(int i = 0; i < tR.nbrRows(); i++) {
            lastROw = (EditText) tl.findViewById(mPropertyId + i);
            if(i != tR.nbrRows() - 1 ||  !lastROw.getText().toString().isEmpty()) {
                if(lastROw.getText().toString().isEmpty()) {
                    Util.showMessage(Info.getContext().getResources().getString(R.string.FIELD_REQUIRED));
                    return false;
                }
            }
        }

        for(int i = 0; i < tR.nbrRows(); i++) {
            setField(i);
        }
        // The modified flag is set before tR.save() for every save, whether or not a cell was
        // changed.
        tR.modified = true;
        tR.save();
        return true;
    }

    private static void deleteCheckedRow() {
        int i;
        // Every row's widgets are removed, checked or not, because the confirmation handler
        // rebuilds the whole grid from a fresh query afterwards.
        for(i = 0; i < tR.nbrRows(); i++) {
            cb = (CheckBox) tl.findViewById(mDeleteId + i);
            if(cb.isChecked()) {
                tR.deleteRow(i);
            }
            // The checkbox tag holds its own TableRow, set in addObjetRow, which is how the row is
            // reached here.
            TableRow view = (TableRow) cb.getTag();
            view.removeAllViews();
        }
    }

    private void askToDeleteRows() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Info.getContext());
        builder.setMessage(Info.getContext().getResources().getString(R.string.FIELD_ASK_DELETE));
        // The dialog cannot be dismissed without choosing, so the checked rows stay as they are
        // until YES or NO is pressed.
        builder.setCancelable(false);

        builder.setPositiveButton(
                Info.getContext().getResources().getString(R.string.YES).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // After deleting, Save returns to a disabled grey SAVE and the grid is
                        // requeried and rebuilt, which keeps the current header sort because tR is
                        // no longer null.
                        deleteCheckedRow();
                        tvSave.setText(Info.getContext().getResources().getString(R.string.SAVE).toUpperCase());
                        tvSave.setTextColor(Color.LTGRAY);
                        tvSave.setEnabled(false);
                        createEditProperties(sv);
                        // Cleared after the rebuild, since the new rows start with no checkbox
                        // checked.
                        trashIsChecked = false;
                    }
                });

        builder.setNegativeButton(
                Info.getContext().getResources().getString(R.string.NO).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    // Choosing NO leaves the checked boxes and the Delete label unchanged.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        Util.builderShow(builder);
    }
}

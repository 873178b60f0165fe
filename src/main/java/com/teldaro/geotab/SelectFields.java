/*
 * This activity lets the user choose which columns of the current table are shown, and set each
 * column's rank, list setting, decimal format and title. These settings are stored as
 * Sql.REPORT_COL rows under report name GEOTAB. onCreate makes sure a REPORT header row exists,
 * loads the column rows ordered by rank, adds a default row for each table field that has none,
 * and builds one TableRow of widgets per field. Each widget id is a block base plus the report row
 * index, so save() can find every row's widgets again and write their values back. Fields named by
 * the current form's static fields are forced: their box is shown checked and they cannot be
 * edited.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectFields extends Activity {

    /**
     * The context, the tables and the form flag are static so the anonymous listeners can reach
     * them. onDestroy clears mContext only if it still refers to this instance.
     */
    private static Context mContext;
    private static Table reportTable;
    private TextView titleView;
    private EditText editText;
    private TableLayout contentLayout;
    private static Table currentTable;
    private static boolean mFromTableForm;
    /**
     * These are the id block bases. The checkbox, rank, list, drop-down, format and title widgets
     * of one field share the same report row index, which is what save() rebuilds ids from. The
     * name label alone uses the display count.
     */
    private final int mNameId   = 1000;
    private final int mActiveId = 2000;
    private final int mRankId   = 3000;
    private final int mFormatId = 4000;
    private final int mListId   = 5000;
    private final int mDdlId    = 6000;
    private final int mTitleId  = 7000;
    /**
     * Columns selected from REPORT_COL; FORMAT has no Sql constant, so it is written literally.
     */
    private static String[] cNamesP;
    private String[] mStaticFields;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Intent intent = getIntent();
        // Opened from the table form, the active checkbox and the rank box are disabled, while
        // list, format and title stay editable.
        if (intent != null)
            mFromTableForm = intent.getBooleanExtra("from_table_form", false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.selectfields);
        if (!Table.tableExists(Info.currentTable)) finish();
        cNamesP = new String[] {Sql.RNAME,Sql.TNAME,Sql.CNAME,Sql.COL_NO,Sql.DATATYPE,Sql.LENGTH,Sql.WIDTH,
                                Sql.HIDE,Sql.RANK,"FORMAT",Sql.LIST,Sql.TITLE};
        currentTable = new Table(Info.currentTable.toUpperCase());
        // A table with no fields returns before any button listener is set.
        if (currentTable.nbrFields() == 0) return;
        reportTable = new Table(Sql.REPORT,"Select * from " + Sql.REPORT + " where " + Sql.TNAME + " = '" + currentTable.name + "' and " + Sql.RNAME + " = 'GEOTAB'");
        // Creates the GEOTAB header row in REPORT for this table when none exists. The flag is set
        // to 1 before insertRow, the same value given to new column rows below.
        if (reportTable.fields != null && reportTable.nbrRows() == 0) {
            int row = reportTable.addRow();
            reportTable.getField(Sql.RNAME).set(row,"GEOTAB");
            reportTable.getField(Sql.TNAME).set(row,currentTable.name);
            reportTable.flags.set(row,1);
            reportTable.insertRow(row);
            reportTable.clear();
        }
        // reportTable is reused for the column rows ordered by rank; the widget ids follow their
        // row indexes.
        reportTable = new Table(Sql.REPORT_COL,Sql.select(cNamesP) + " from " + Sql.REPORT_COL + " where " + Sql.TNAME + " = '" + currentTable.name + "' and " + Sql.RNAME + " = 'GEOTAB' order by " +  Sql.RANK);
        if (reportTable.fields == null) return;
        // Forced names depend on the current form's name. The result is null for a form that is
        // not listed.
        mStaticFields = getStaticFields(Form.getName(Form.getCurrent()));
        TextView tv = (TextView) findViewById(R.id.titleTable);
        tv.setTextAppearance(android.R.style.TextAppearance_Medium);
        tv.setText(getString(R.string.MENU_SELECT_FIELDS) + " " + currentTable.name);
        tv = (TextView)findViewById(R.id.tvReset);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(getResources().getString(R.string.RESET_MSG) + currentTable.name + " ?");
                builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes every REPORT_COL row for this table under all report names, not
                        // only GEOTAB. Reopening the screen shows the defaults again.
                        Sql.execute("Delete from " + Sql.REPORT_COL + " where " + Sql.TNAME + " = '" + currentTable.name + "'");
                        finish();
                    }

                });
                builder.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                Util.builderShow(builder);
            }
        });
        tv = (TextView)findViewById(R.id.tvOk);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK saves and closes. Cancel closes without saving, which also drops any default
                // rows added in memory.
                save();
                finish();
            }
        });
        tv = (TextView)findViewById(R.id.tvCancel);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        contentLayout = (TableLayout) findViewById(R.id.content_field);
        tv = (TextView)findViewById(R.id.tvField);
        tv.setPadding(10,5,0,5);
        tv.setTextAppearance(android.R.style.TextAppearance_Medium);
        tv = (TextView)findViewById(R.id.tvActive);
        tv.setTextAppearance(android.R.style.TextAppearance_Medium);
        tv = (TextView)findViewById(R.id.tvRank);
        tv.setTextAppearance(android.R.style.TextAppearance_Medium);
        tv = (TextView)findViewById(R.id.tvFormat);
        tv.setTextAppearance(android.R.style.TextAppearance_Medium);
        tv = (TextView)findViewById(R.id.tvList);
        tv.setTextAppearance(android.R.style.TextAppearance_Medium);
        tv = (TextView)findViewById(R.id.tvDdl);
        tv.setTextAppearance(android.R.style.TextAppearance_Medium);
        tv = (TextView)findViewById(R.id.tvTitle);
        tv.setTextAppearance(android.R.style.TextAppearance_Medium);
        int firstFocus = -1;
        int count = 0;
        for (Field field : currentTable.fields) {
            boolean forced;
            if (mStaticFields != null && Arrays.asList(mStaticFields).contains(field.name))
                forced = true;
            else
                forced = false;
            TableRow rowTotal = new TableRow(this);
            // Rows alternate between light grey and white by display position.
            rowTotal.setBackgroundColor(count % 2 == 0 ? 0xffeeeeee : 0xffffffff);
            TableRow.LayoutParams rowLP = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            rowLP.gravity = Gravity.CENTER;
            // Looks up this field's row by column name. If there is none, a default row is
            // appended: hidden (HIDE "1"), with column number and rank equal to its row index,
            // LIST "2", length and width from the field's precision, the field's format, and a
            // title with only the first letter upper case, so DEPTH becomes "Depth".
            int row = 0;
            for (; row < reportTable.nbrRows(); row++)
                if (reportTable.getField(Sql.CNAME).values.get(row).equals(field.name))
                    break;
            if (row == reportTable.nbrRows()) {
                row = reportTable.addRow();
                reportTable.flags.set(row, 1);
                reportTable.getField(Sql.RNAME).set(row, "GEOTAB");
                reportTable.getField(Sql.TNAME).set(row, currentTable.name);
                reportTable.getField(Sql.CNAME).set(row, field.name);
                reportTable.getField(Sql.COL_NO).set(row, row + "");
                reportTable.getField(Sql.DATATYPE).set(row, field.getType() + "");
                reportTable.getField(Sql.LENGTH).set(row, field.getPrecision() + "");
                reportTable.getField(Sql.WIDTH).set(row, field.getPrecision() + "");
                reportTable.getField(Sql.HIDE).set(row, "1");
                reportTable.getField(Sql.RANK).set(row, row + "");
                reportTable.getField("FORMAT").set(row, field.getFormat());
                reportTable.getField(Sql.LIST).set(row, "2");
                reportTable.getField(Sql.TITLE).set(row, field.name.substring(0, 1).toUpperCase() + field.name.substring(1).toLowerCase());
            }
            TextView textView = new TextView(this);
            textView.setTextAppearance(android.R.style.TextAppearance_Medium);
            textView.setPadding(10, 5, 0, 5);
            textView.setId(mNameId + count);
            textView.setText(field.name);
            textView.setEnabled(!forced);
            rowTotal.addView(textView);
            CheckBox checkBox = new CheckBox(this);
            checkBox.setLayoutParams(rowLP);
            checkBox.setId(mActiveId + row);
            // Each widget's tag is the report Field it edits. The box is checked when HIDE is "0"
            // or the field is forced, so checked means the column is shown.
            checkBox.setTag(reportTable.getField(Sql.HIDE));
            checkBox.setChecked(forced || reportTable.getField(Sql.HIDE).values.get(row).equals("0"));
            checkBox.setText("");
            checkBox.setEnabled(!forced && !mFromTableForm);
            if (firstFocus < 0 && !forced) firstFocus = count;
            rowTotal.addView(checkBox);
            editText = new EditText(this);
            editText.setId(mRankId + row);
            // Ranks are limited to two characters and further filtered by DecimalFilter(3, 0).
            InputFilter[] FilterArray = new InputFilter[2];
            FilterArray[0] = new InputFilter.LengthFilter(2);
            FilterArray[1] = new FieldFilter.DecimalFilter(3, 0);
            editText.setFilters(FilterArray);
            editText.setTag(reportTable.getField(Sql.RANK));
            editText.setText(reportTable.getField(Sql.RANK).get(row));
            editText.setEnabled(!forced && !mFromTableForm);
            rowTotal.addView(editText);
            editText = new EditText(this);
            editText.setId(mListId + row);
            // The list box cannot take focus; its value is changed through the drop-down button,
            // which keeps the list box in its tag and is passed to Text.showDDL.
            editText.setFocusable(false);
            FilterArray = new InputFilter[2];
            FilterArray[0] = new InputFilter.LengthFilter(2);
            FilterArray[1] = new FieldFilter.DecimalFilter(3, 0);
            editText.setFilters(FilterArray);
            editText.setTag(reportTable.getField(Sql.LIST));
            editText.setText(reportTable.getField(Sql.LIST).get(row));
            editText.setEnabled(!forced);
            // The list box is disabled for forced fields and for types 2, 3 and 4.
            editText.setEnabled(!forced && !(field.getType() == Field.DECIMAL || field.getType() == Field.NUMBER || field.getType() == Field.DATE));
            rowTotal.addView(editText);
            ImageButton ddl = new ImageButton(mContext);
            ddl.setId(mDdlId + row);
            ddl.setTag(editText);
            ddl.setY(20);
            ddl.setBackgroundResource(R.mipmap.ibddl);
            ddl.setScaleX(0.8f);
            ddl.setScaleY(0.8f);
            // Widens the button's touch area within the row by 20.
            ClickArea.expandClickArea(ddl, (View) editText.getParent(), 20);
            // The drop-down is hidden for the same three types whose list box is disabled.
            ddl.setVisibility(field.getType() == Field.DECIMAL || field.getType() == Field.NUMBER || field.getType() == Field.DATE ? View.INVISIBLE : View.VISIBLE);
            ddl.setEnabled(!forced);
            ddl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Text.showDDL(mContext, v);
                }
            });
            rowTotal.addView(ddl);
            editText = new EditText(this);
            editText.setId(mFormatId + row);
            FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(6);
            editText.setFilters(FilterArray);
            editText.setTag(reportTable.getField("FORMAT"));
            editText.setText(reportTable.getField("FORMAT").get(row));
            // The format box takes up to 6 characters and is editable only for DECIMAL fields.
            editText.setEnabled(!forced && field.getType() == Field.DECIMAL);
            rowTotal.addView(editText);
            editText = new EditText(this);
            editText.setId(mTitleId + row);
            FilterArray = new InputFilter[2];
            FilterArray[0] = new InputFilter.LengthFilter(20);
            FilterArray[1] = new FieldFilter.KeyFilter();
            editText.setFilters(FilterArray);
            editText.setTag(reportTable.getField(Sql.TITLE));
            // A stored title containing "--" is shown empty.
            String t = reportTable.getField(Sql.TITLE).get(row);
            if (t.contains("--")) t = "";
            editText.setText(t);
            editText.setEnabled(!forced);
            rowTotal.addView(editText);
            contentLayout.addView(rowTotal);
            count = count + 1;
        }
    }
	public static String[] getStaticFields(String type) {
        if (type.equals("Site"))
            return Site.staticFields();
        else if (type.equals("Boring"))
            return Boring.staticFields();
        else if (type.equals("Sampling"))
            return Sampling.staticFields();
        else if (type.equals("Stratig"))
            return Stratig.staticFields();
        else if (type.equals("Vane"))
            return Vane.staticFields();
        else if (type.equals("Dpt"))
            return Dpt.staticFields();
        else if (type.equals("Piezom"))
            return Piezom.staticFields();
        else if (type.equals("Trench"))
            return Boring.staticFields2();
        return null;
 	}
    /**
     * Returns the GEOTAB column names saved for table, ordered by rank, and drops names that no
     * longer exist in the table. With a forced array, only shown columns (HIDE = 0) are kept and
     * the forced names are removed. With null, every saved column is returned, hidden or not.
     */
    public static String[] getList(String table,String [] forced) {
        ArrayList<String> alist = new ArrayList<>();
        String sql = "Select " + Sql.CNAME + " from " + Sql.REPORT_COL + " where " + Sql.TNAME + " = '" + table + "' and " + Sql.RNAME + " = 'GEOTAB'";
        if (forced != null) sql += " and " + Sql.HIDE + " = 0";
        sql += " order by " + Sql.RANK;
        for (String f : Field.getList(sql)) {
            if ((forced != null && Arrays.asList(forced).indexOf(f) != -1) || !Field.exists(table, f)) continue;
            alist.add(f);
        }
        return alist.toArray(new String[0]);
    }
	@Override
	protected void onDestroy() {
        if (mContext == this) mContext = null;
        super.onDestroy();
	}
	@Override
	public void onBackPressed() {
        super.onBackPressed();
        finish();
	}
	/**
	 * Walks indexes up to the larger of the field count and the report row count. An index with no
	 * checkbox is skipped, such as a report row for a column no longer in the table. A checked box
	 * writes HIDE "0" and an unchecked one "1"; the four text values are written with update().
	 * The table is then marked modified and saved.
	 */
	private void save() {
        int nbrFields = Math.max(currentTable.nbrFields(),reportTable.nbrRows());
        CheckBox cbx;
        for (int i = 0; i < nbrFields; i++) {
            EditText  text1,text2,text3,text4;
            cbx           = contentLayout.findViewById(mActiveId+i);
            if (cbx == null) continue;
            text1         = contentLayout.findViewById(mRankId+i);
            text2         = contentLayout.findViewById(mFormatId+i);
            text3         = contentLayout.findViewById(mListId+i);
            text4         = contentLayout.findViewById(mTitleId+i);
            reportTable.getField(Sql.HIDE).update(i,cbx.isChecked() ? "0" : "1");
            reportTable.getField(Sql.RANK).update(i,text1.getText().toString());
            reportTable.getField("FORMAT").update(i,text2.getText().toString());
            reportTable.getField(Sql.LIST).update(i, text3.getText().toString());
            reportTable.getField(Sql.TITLE).update(i, text4.getText().toString());
        }
        reportTable.modified = true;
        reportTable.save();
    }
}

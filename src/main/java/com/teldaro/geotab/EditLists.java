/*
 * Edits the rows of the list table Sql.LIST_LAN that share one table name, and optionally one
 * field name. It runs either as a full-screen activity or inside a caller's AlertDialog, whose
 * scroll view is passed to createTableLayout. createTableLayout loads the matching rows into the
 * static Table tR, appends one blank row, and builds one TableRow of editors per record. Each
 * editor's view id is a column base plus the row index, and that is how every other method finds a
 * cell again. saveAndAddRow validates and inserts the blank row and then appends a new one; save
 * validates every row and writes them through tR.save; askToDeleteRows removes checked rows and
 * rebuilds the grid. All state is static, so one editor is live at a time, and a non-null
 * multiLineDiag selects dialog mode in every method.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The activity swaps the global Info context to itself while open and puts the previous one back
 * on each exit path: a missing table, OK after a successful save, Cancel and Back.
 */
public class EditLists extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The caller's context is kept so it can be restored when this screen finishes, while
        // setContext(this) lets the static methods reach this activity through Info.getContext.
        pContext = Info.getContext();
        Info.setContext(this); 

        // Do not open Keyboard automatically
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.editlists);

        // Nothing is shown when the current table is missing, and the saved context is restored
        // before finishing, as on the other exit paths.
        if(!Table.tableExists(Info.currentTable))
        {
            Info.setContext(pContext);
            finish();
            return;
        }


        // createTableLayout calls replace on both names, so both extras are expected to be set; an
        // empty field_name lists every field of the table.
        Intent intent = getIntent(); 
        if(intent != null)
        {
            mWhereName = intent.getStringExtra("where_name");
            mFieldName = intent.getStringExtra("field_name");
        }

        // sv is static so that saveAndAddRow and the rebuild after a delete reach the same scroll
        // view.
        sv = this.findViewById(R.id.VSV);

        TextView tv = findViewById(R.id.titleTable);   
        tv.setTextAppearance(android.R.style.TextAppearance_Medium); 
        tv.setText(getString(R.string.MENU_EDIT_LISTS) + getString(R.string.OF) + mWhereName); 

        tvRecordAndAddRow = findViewById(R.id.tvRecordAndAddRow);
        tvRecordAndAddRow.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Validates the blank last row, inserts it and appends a fresh blank row below it.
                saveAndAddRow(sv);
            }
        }); 

        tvOk = findViewById(R.id.tvOk);
        tvOk.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // The label reads OK unless some delete box is checked; the checkbox listener then
                // swaps it to the DELETE text, and this button asks to delete instead of saving.
                if(tvOk.getText().toString().equals("OK"))
                {
                    // A rejected save keeps the editor open with its rows.
                    if(EditLists.save() == true)
                    {
                        Info.setContext(pContext);
                        finish();
                    }
                }
                else
                    askToDeleteRows();
            }
        });

        TextView tvCancel = findViewById(R.id.tvCancel);
        tvCancel.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Leaves without saving: edits that exist only in the editors are dropped, but
                // rows already added through saveAndAddRow are not undone here.
                Info.setContext(pContext);

                finish(); 
            }
        });
        // Activity mode passes no dialog, so every column is built, including the table and field
        // names.
        createTableLayout(null, sv, mWhereName, mFieldName);        
    }

    /////////////////
    private static   AlertDialog multiLineDiag;
    /**
     * multiLineDiag is non-null only when the editor lives in a dialog, and svDiag is that
     * dialog's scroll view, kept so the grid can be rebuilt there after a delete.
     */
    private static    ScrollView svDiag;

    private static ScrollView sv;
    private static Context mContext;
    /**
     * Context that was current before this activity opened, restored on exit.
     */
    private static Context pContext;

    /**
     * View-id bases: header cells use 100 to 109, and the cell of each column in row n gets base +
     * n. One column's id becomes another's by subtracting the difference of their bases; for
     * example, the Cname cell of row 4 is 3004 and its color cell is 7004. Columns keep distinct
     * ids while there are fewer than 1000 rows.
     */
    private static final int mTitle = 100;
    private static final int  mDeleteId = 1000; 
    private static final int  mTnameId = 2000; 
    private static final int  mCnameId = 3000; 
    private static final int  mCvalueId = 4000;
    private static final int  mDescId = 5000;
    private static final int  mRankId = 6000;
    private static final int  mColorId = 7000;
    private static final int  mPatternId = 8000;
    private static final int  mDdlId = 9000;
    private static final int  mPaletId = 10000;

    /**
     * Scratch references reused while building rows; the listeners reassign et and cb too, so
     * these hold no lasting meaning between calls.
     */
    private static EditText et; 
    private static Field fld;
    private static TableLayout tl;
    private static CheckBox cb;
    private static TextView tv;
    private static TextView tvOk;
    private static ImageButton ddl;
    private static TextView tvDelete;
    private static TextView tvRecordAndAddRow;
    /**
     * Rows of the list table on screen, including the unsaved blank row at the end; row index n
     * matches the view ids base + n.
     */
    private static Table tR;
    /**
     * Filter values for the query and defaults for new rows; in dialog mode they also stand in for
     * the hidden table and field columns when saving.
     */
    private static String mWhereName = "";
    private static String mFieldName = "";

    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
        // Back also skips saving, and the caller's context is put back as Cancel does.
        Info.setContext(pContext);

        finish();  
    }
  
    /**
     * Loads the matching rows and fills the grid inside vw. It is called on open and again after a
     * delete, and a given dialog's own context is used for the new views.
     */
    public static void createTableLayout(AlertDialog mDiag, View vw, String _whereName, String _fieldName)
    {
        mContext = Info.getContext();        
        if(mDiag != null)
            mContext = mDiag.getContext();  

        if(mDiag == null)
            mDiag= null;
        multiLineDiag = mDiag;
        
        if(multiLineDiag != null)
        {
            // Dialog mode records the names and the scroll view because askToDeleteRows rebuilds
            // with them later.
            mWhereName = _whereName;
            mFieldName = _fieldName;
             svDiag = (ScrollView) vw;
        }

        // quotes are doubled so the names stay inside their SQL literals
        String mfName = _fieldName.isEmpty() ? "" : "' and " + Sql.CNAME + " = '" + _fieldName.replace("'", "''");

        // With where name Roads and field name Type, the clause reads TNAME = 'Roads' and CNAME =
        // 'Type' order by .... mfName opens the field literal and the quote before order by closes
        // it. With an empty field name, that same quote closes the table literal instead.
        tR = new Table(Sql.LIST_LAN, "Select * from " + Sql.LIST_LAN + 
                                        " where " + Sql.TNAME + " = '" + _whereName.replace("'", "''") + mfName +
                                        "' order by " + Sql.TNAME + ", " + Sql.CNAME + ", " + Sql.RANK + ", " + Sql.CVALUE);
        // A failed load leaves the grid untouched.
        if(tR.fields == null)
            return;

        tl = (TableLayout)vw.findViewById(R.id.tableLayout_List);
        tv = tl.findViewById(mTitle);
        // The header row is built only when no view with id mTitle exists yet, so a rebuild after
        // a delete keeps the existing header instead of adding a second one.
        if(tv == null)
        {
            TableRow row;
            row = new TableRow(mContext);
            tv = new TextView(mContext); tv.setId(mTitle);
            tv.setTextAppearance(android.R.style.TextAppearance_Large); 
            tv.setText(Html.fromHtml("&#x1F5D1")); // trash can symbol
            tv.setPadding(10, 5, 0, 5);
            row.addView(tv); 

            // Dialog mode leaves out the table, field and picker-button header cells, matching the
            // columns addObjetRow leaves out.
            if(multiLineDiag == null)
            {            
                tv = new TextView(mContext); tv.setId(mTitle + 1);
                tv.setTextAppearance(android.R.style.TextAppearance_Medium); 
                tv.setGravity(Gravity.CENTER); 
                tv.setText(" Table* ");     
                row.addView(tv); 

                tv = new TextView(mContext); tv.setId(mTitle + 2);
                tv.setTextAppearance(android.R.style.TextAppearance_Medium); 
                tv.setGravity(Gravity.CENTER); 
                tv.setText(mContext.getResources().getString(R.string.LIST_FIELD));     
                row.addView(tv); 

                tv = new TextView(mContext); tv.setId(mTitle + 3);
                tv.setTextAppearance(android.R.style.TextAppearance_Medium); 
                tv.setGravity(Gravity.CENTER); 
                tv.setText("     ");     
                row.addView(tv);  
            }  

            tv = new TextView(mContext); tv.setId(mTitle + 4);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium); 
            tv.setGravity(Gravity.CENTER); 
            tv.setText(mContext.getResources().getString(R.string.LIST_VALUE));     
            row.addView(tv);

            tv = new TextView(mContext); tv.setId(mTitle + 5);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium); 
            tv.setGravity(Gravity.CENTER); 
            tv.setText(" Description* ");     
            row.addView(tv);

            tv = new TextView(mContext); tv.setId(mTitle + 6);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium); 
            tv.setGravity(Gravity.CENTER);            
            tv.setText(mContext.getResources().getString(R.string.SELECT_RANK));     
            row.addView(tv); 

            tv = new TextView(mContext); tv.setId(mTitle + 7);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium);
            tv.setGravity(Gravity.CENTER);            
            tv.setText(mContext.getResources().getString(R.string.LIST_COLOR));     
            row.addView(tv);

            tv = new TextView(mContext); tv.setId(mTitle + 8);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium); 
            tv.setGravity(Gravity.CENTER); 
            tv.setText(" ");     
            row.addView(tv);

            tv = new TextView(mContext); tv.setId(mTitle + 9);
            tv.setTextAppearance(android.R.style.TextAppearance_Medium); 
            tv.setGravity(Gravity.CENTER); 
            tv.setText(mContext.getResources().getString(R.string.LIST_PATTERN));     
            row.addView(tv); 
        
            tl.addView(row); 
        }

        // The blank row is appended to tR before the loop, so the loop also draws it as the last
        // row, with its delete box hidden.
        addRow();
        
        for(int i = 0; i < tR.nbrRows(); i++)
            addObjetRow(vw, i);
    }

    /**
     * Builds the editors for row nbr of tR in column order: delete box, then table, field and
     * field picker in activity mode only, then value, description, rank, color, palette button and
     * pattern. Each text cell is filled from tR and limited to its field's length, and the whole
     * row is appended as one TableRow.
     */
    public static void addObjetRow(View vw, int nbr)
    {
        int len;    
        int lastRow = tR.nbrRows();
    
        TableRow trow = new TableRow(mContext);
        // Alternating shading: even rows light grey, odd rows white.
        trow.setBackgroundColor((nbr%2) == 0 ? 0xFFEEEEEE : 0xFFFFFFFF);

        //cb  -----------------------------------
        cb= new CheckBox(mContext);
        cb.setId(mDeleteId + nbr);
        // The row is stored as the tag so that deleteCheckedRow can empty it.
        cb.setTag(trow);
        cb.setOnClickListener(new View.OnClickListener() 
        {       
            @Override
            public void onClick(View v) 
            {
                boolean btn = false;
          
                // Every row's box is scanned at click time, so unchecking the last checked box
                // turns the label back to OK.
                for(int i = 0; i < tR.nbrRows(); i++)
                { 
                    CheckBox cb = vw.findViewById(mDeleteId + i); 
                    if(cb.isChecked() == true)
                    {
                        btn = true;
                        break;
                    }
                }
                // In dialog mode the label lives on the dialog's positive button instead of tvOk.
                if(multiLineDiag != null)
                     multiLineDiag.getButton(DialogInterface.BUTTON_POSITIVE).setText(btn == true ? mContext.getResources().getString(R.string.DELETE).toUpperCase() : "OK");
                else
                    tvOk.setText(btn == true ? mContext.getResources().getString(R.string.DELETE).toUpperCase() : "OK");
            }   
        });

        // Only the last row, the unsaved blank one, hides its box; with 3 rows in tR, the box of
        // row 2 is invisible. saveAndAddRow shows it once the row is inserted.
        cb.setVisibility((nbr+1) == lastRow ? View.INVISIBLE : View.VISIBLE);        
        trow.addView(cb);

        //et------------ Tname -----------------
        if(multiLineDiag == null)
        {
            et = new EditText(mContext);
            et.setId(mTnameId + nbr);
            et.setInputType(InputType.TYPE_CLASS_TEXT);
            et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
            fld = tR.getField(Sql.TNAME);
            et.setText(fld.get(nbr));
            // The table name can be typed only when no table name was passed in; otherwise it
            // stays the name the rows were filtered by.
            et.setEnabled(mWhereName.isEmpty());
            len = fld.getLength();
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(len);
            et.setFilters(FilterArray);
            trow.addView(et);

            //et------------ Cname -----------------
            et = new EditText(mContext);
            et.setId(mCnameId + nbr);
            et.setInputType(InputType.TYPE_CLASS_TEXT);
            et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);        
            fld = tR.getField(Sql.CNAME);        
            et.setText(fld.get(nbr));
            // With a fixed field name the cell can't take focus and so can't be typed into; the
            // picker button below is hidden in the same case.
            et.setFocusable(mFieldName.isEmpty());
            et.setFocusableInTouchMode(mFieldName.isEmpty());
            len = fld.getLength();
            FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(len);
            et.setFilters(FilterArray);
            trow.addView(et);

            //ddl------------ ddl -----------------
            ddl = new ImageButton(mContext);
            ddl.setId(mDdlId + nbr);
            ddl.setVisibility(mFieldName.isEmpty() ? View.VISIBLE : View.GONE);
            ddl.setBackgroundResource(R.mipmap.ibddl);
            ddl.setY(20);
            ddl.setScaleX((float)0.8);
            ddl.setScaleY((float)0.8);
        
            // lets the user pick the field name from the table's fields
            ddl.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v) 
                {
                    // Loads the table named mWhereName only to list its field names in the popup.
                    Table table = new Table(mWhereName, "");
          
                    if(table.fields == null)
                    return;

                    ArrayList<String> fields = new ArrayList<>();
                    for(Field field : table.fields)
                    fields.add(field.name);
     
                    if(fields.size() > 0)
                    {
                        PopupMenu popup = new PopupMenu(mContext, v); 
                        for(int i = 0; i < fields.size(); i++)
                            popup.getMenu().add(fields.get(i));
              
                        popup.setOnDismissListener(new PopupMenu.OnDismissListener() 
                        {              
                            @Override
                            public void onDismiss(PopupMenu menu)
                            {
                            }
                        });

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) 
                            {
                                String text = item.toString();
                                // ddl id minus 6000 gives the Cname id of the same row
                                int _id = v.getId() - mRankId; 
                                et = vw.findViewById(_id);
                                et.setText(text);
                                return true;	
                            }
                        });
                        popup.show(); 
                    }
                    // The table is cleared right after show because the menu already holds the
                    // name strings it needs.
                    table.clear();
                }                
            });
            trow.addView(ddl);    
        }
    
        //et------------ Cvalue -----------------
        et = new EditText(mContext);
        et.setId(mCvalueId + nbr);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        fld = tR.getField(Sql.CVALUE);
        et.setText(fld.get(nbr));
        len = fld.getLength();
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(len);
        et.setFilters(FilterArray);
        trow.addView(et);

        //et------------ Description -----------------
        et = new EditText(mContext);
        et.setId(mDescId + nbr);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        fld = tR.getField(Sql.DESCR);
        et.setText(fld.get(nbr));
        et.setMaxWidth(300);
        et.setMaxLines(1);
        et.setHorizontallyScrolling(true);
        len = fld.getLength();
        FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(len);
        et.setFilters(FilterArray);
        trow.addView(et);

        //et------------ Rank -----------------
        et = new EditText(mContext);
        et.setId(mRankId + nbr);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        fld = tR.getField(Sql.RANK);
        et.setText(fld.get(nbr));
        len = fld.getLength();
        FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(len);
        et.setFilters(FilterArray);
        trow.addView(et);

        //et------------ Color -----------------
        et = new EditText(mContext);
        et.setId(mColorId + nbr);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        // Not focusable, so the color number can be changed only through the palette button next
        // to it.
        et.setFocusable(false);
        fld = tR.getField(Sql.COLOR);
        et.setText(fld.get(nbr));
        if(!(fld.get(nbr).isEmpty()))
        {
            // The stored number is converted with Attrib.colorFromXVT before painting, and the
            // text color comes from Text.getForeGroundColor to contrast with that background.
            int color = Attrib.colorFromXVT(Integer.parseInt(fld.get(nbr)));
            et.setTextColor(Text.getForeGroundColor(color));
            et.setBackgroundColor(color); 
        }
        len = fld.getLength();
        FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(len);
        et.setFilters(FilterArray);
        trow.addView(et);

        //------------ Palet -----------------
        ddl = new ImageButton(mContext);
        ddl.setId(mPaletId + nbr);
        ddl.setMaxWidth(10);
        ddl.setBackgroundResource(R.mipmap.color_palet);
        ddl.setY(15);
        ddl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View vPalet) 
            {
                int _id = vPalet.getId();
                // For row n, 10000 + n minus 3000 gives 7000 + n, the color cell of the same row.
                et = (EditText) vw.findViewById(_id - (mPaletId - mColorId));
                String text = et.getText().toString();
                // An empty cell starts the picker at white; otherwise the stored number is passed
                // as it stands.
                int currentColor = text.isEmpty() ? Color.WHITE : Integer.parseInt(text);
                PickColor picker = new PickColor(mContext, currentColor, new PickColor.PickColorListener() 
                {
                    @Override
                    public void colorSelected(int color) 
                    {
                        int id = vPalet.getId();
                        et = (EditText) vw.findViewById(id - (mPaletId - mColorId));
                        // When the picker reports -9999999, the cell is emptied and its background
                        // cleared; any other color is stored as the Attrib.colorToXVT number, the
                        // format addObjetRow reads back through colorFromXVT.
                        if(color == -9999999)
                        {
                            et.setBackgroundColor(Color.TRANSPARENT);
                            et.setText("");
                        }
                        else
                        {
                            et.setText(String.valueOf(Attrib.colorToXVT(color)));
                            et.setTextColor(Text.getForeGroundColor(color));
                            et.setBackgroundColor(color);
                        }
                    }
                });

                // The picker is shown against the Activity behind mContext, which in dialog mode
                // is the dialog's context.
                Activity mActivity = Info.getActivity(mContext);
                picker.chooseColor(mActivity);
            }                
        });
        trow.addView(ddl); 
        
        //et -----------  Pattern ------------------
        et = new EditText(mContext);
        et.setId(mPatternId + nbr);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        fld = tR.getField(Sql.PATTERN);
        et.setText(fld.get(nbr));
        len = fld.getLength();
        FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(len);
        et.setFilters(FilterArray);
        trow.addView(et);

        tl.addView(trow); 
    }

///////////
    private static void addRow() 
    {
        // Appends the blank editing row to tR in memory: table name from the filter, field name
        // from the filter or empty, every other column empty, and flag 1. saveAndAddRow later
        // inserts it and switches the flag to 2.
        int lastRow = tR.nbrRows();
        int row = tR.addRow();
        tR.getField(Sql.TNAME).set(row, mWhereName);
        tR.getField(Sql.CNAME).set(row, mFieldName.isEmpty() ? "" : mFieldName);
        tR.getField(Sql.CVALUE).set(row, "");
        tR.getField(Sql.DESCR).set(row, "");
        tR.getField(Sql.RANK).set(row, "");
        tR.getField(Sql.COLOR).set(row, "");
        tR.getField(Sql.PATTERN).set(row, "");
        tR.flags.set(row, 1);
    }

    /**
     * Copies one row's editors into tR. It returns false without changing tR when a required cell
     * is empty: table, field, value and description in activity mode, but only value and
     * description in dialog mode, where table and field come from the filter names.
     */
    private static boolean setField(int row)
    {
        EditText _Cvalue = tl.findViewById(mCvalueId + row);
        EditText _Desc = tl.findViewById(mDescId + row);
        EditText _Tname = tl.findViewById(mTnameId + row); 
        EditText _Cname = tl.findViewById(mCnameId + row);

        if(multiLineDiag == null)
        {
            if
            (
                _Tname.getText().toString().isEmpty() || _Cname.getText().toString().isEmpty() ||
                _Cvalue.getText().toString().isEmpty() || _Desc.getText().toString().isEmpty()
            )
            return false;
        }
        else if(_Cvalue.getText().toString().isEmpty() || _Desc.getText().toString().isEmpty())
            return false;

        EditText _Rank = tl.findViewById(mRankId + row); 
        EditText _Color = tl.findViewById(mColorId + row); 
        EditText _Pattern = tl.findViewById(mPatternId + row);

        tR.getField(Sql.TNAME).update(row, multiLineDiag == null ? _Tname.getText().toString() : mWhereName);
        tR.getField(Sql.CNAME).update(row, multiLineDiag == null ? _Cname.getText().toString() : mFieldName);
        tR.getField(Sql.CVALUE).update(row, _Cvalue.getText().toString());
        tR.getField(Sql.DESCR).update(row, _Desc.getText().toString());
        tR.getField(Sql.RANK).update(row, _Rank.getText().toString());
        // Colors outside 0 to 0xFFFFFF are blanked in the cell before being stored; 16777216 is
        // one past the limit and would be stored as empty.
        if(!_Color.getText().toString().isEmpty())
            if((Integer.parseInt(_Color.getText().toString()) < 0) || (Integer.parseInt(_Color.getText().toString()) > 0xFFFFFF))
                _Color.setText("");
        tR.getField(Sql.COLOR).update(row, _Color.getText().toString());
        tR.getField(Sql.PATTERN).update(row, _Pattern.getText().toString());

        return true;
    }
  
    /**
     * Works on the blank last row of tR: it is validated, inserted, flagged 2 and given a visible
     * delete box. A new blank row is then appended to tR and drawn below, and the view scrolls
     * down to it.
     */
    public static void saveAndAddRow(ScrollView svVert) 
    {
        boolean ok = setField(tR.nbrRows() - 1);
        if(ok) 
        {
            // A negative result from insertRow stops here, with no message and no new blank row.
            if(tR.insertRow(tR.nbrRows() - 1) < 0) return;
            tR.flags.set(tR.nbrRows() - 1, 2);
        
            CheckBox cb = (CheckBox) svVert.findViewById(mDeleteId + tR.nbrRows() - 1);
            cb.setVisibility(View.VISIBLE);
            addRow();

            addObjetRow(svVert, tR.nbrRows() - 1);
            svVert.fullScroll(View.FOCUS_DOWN);
        }
        else
            Util.showMessage(mContext.getResources().getString(R.string.FIELD_REQUIRED));
    }

////////////
    public static boolean save()
    {
        // Two passes: every row is checked first, so nothing is copied or written unless all rows
        // pass; then setField copies each row into tR and tR.save writes the table.
        int lastRow = tR.nbrRows();
    
        for(int row = 0; row < tR.nbrRows(); row++)
        {
            EditText Tname = tl.findViewById(mTnameId + row); 
            EditText Cname = tl.findViewById(mCnameId + row); 
            EditText Cvalue = tl.findViewById(mCvalueId + row); 
            EditText Descr = tl.findViewById(mDescId + row); 
           
            String tName = multiLineDiag == null ?Tname.getText().toString() : mWhereName;
            String cName = multiLineDiag == null ? Cname.getText().toString() : mFieldName;
            String cValue = Cvalue.getText().toString();
            String descr = Descr.getText().toString();

            // an untouched last (new) row is not checked
            if(row == tR.nbrRows() - 1) 
            {
                // Only value and description decide whether the blank row was touched, since its
                // table and field names are prefilled from the filter.
                if(cValue.isEmpty() && (descr.isEmpty()))
                    continue;
            }

            if(tName.isEmpty() || cName.isEmpty() || cValue.isEmpty() || descr.isEmpty())
            {
                Util.showMessage(mContext.getResources().getString(R.string.FIELD_REQUIRED));
                return false;
            }
        }
    
        // Every checked row passed, so setField returns false only for a skipped blank row, which
        // keeps its empty values in tR.
        for(int row = 0; row < tR.nbrRows(); row++)
            setField(row);

        tR.modified = true;
        tR.save();
        return true;
    }

    /**
     * Deletes checked rows from tR and empties every TableRow in the grid, checked or not, so the
     * following createTableLayout can recreate all cells under the same ids.
     */
    public static void deleteCheckedRow()
    {
        for(int row = 0; row < tR.nbrRows(); row++)
        { 
            cb = tl.findViewById(mDeleteId + row);
            if(cb.isChecked() == true)
                tR.deleteRow(row);
            ((TableRow)cb.getTag()).removeAllViews();
        }
    }

    /**
     * Asks before deleting, and the question can't be dismissed by Back or an outside touch. Yes
     * deletes, resets the label to OK and reloads the grid in the same mode; No leaves the boxes
     * checked and the label on DELETE.
     */
    public static void askToDeleteRows()
    {
        AlertDialog.Builder msg = new AlertDialog.Builder(mContext);
        msg.setMessage(mContext.getResources().getString(R.string.FIELD_ASK_DELETE));
        msg.setCancelable(false);
        msg.setPositiveButton(mContext.getResources().getString(R.string.YES).toUpperCase(), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int id)
            {
                deleteCheckedRow();
                if(multiLineDiag == null)
                {
                    tvOk.setText("OK");
                    createTableLayout(null, sv, mWhereName, mFieldName);
                }
                else
                {
                    multiLineDiag.getButton(DialogInterface.BUTTON_POSITIVE).setText("OK");
                    createTableLayout(multiLineDiag, svDiag, mWhereName, mFieldName);
                }
            }
        });

        msg.setNegativeButton(mContext.getResources().getString(R.string.NO).toUpperCase(), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog,int id)
            {
            }
        });

        Util.builderShow(msg);
    }
}

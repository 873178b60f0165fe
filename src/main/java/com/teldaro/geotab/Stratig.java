/*
 * Shows the stratigraphy layers of the current site and boring as an editable grid: one row per
 * layer with a delete checkbox, type, top depth, bottom depth and description, plus an add control
 * on the bottom row. onCreateView wires the toolbar, builds the view templates in setTexts, then
 * getStrata queries the table and lays out rows through addDataRow, and showData copies the stored
 * values into those views. Edits are written back to the table when a field loses focus, through
 * AutoCalcData. The table, column names and the editingTable/selectingFields flags are static, so
 * they outlive a single fragment instance. setUserVisibleHint and onResume decide when the table
 * is rebuilt, saved or the activity restarted.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Stratig extends Fragment
{
	private static final String mFormName = "Stratig";
	/**
	 * Columns excluded from the end of cNamesS when laying out rows; zero means every column after
	 * the hidden ones is shown.
	 */
	private static final int nbrExtra = 0;
	/**
	 * The first two columns (site and boring numbers) are filled in by addNewRecord and never get
	 * a view.
	 */
	private static final int nbrHidden = 2;
	private Context context;
	private static final int LBL_FIRST = 700;
	/**
	 * Header label ids must fall strictly between this value and BTN_COL_DEL to be treated as
	 * column headers in addDataRow.
	 */
	private static final int LBL_COL_DEL = LBL_FIRST+199;
	private static final int LBL_COL_TYPE = LBL_FIRST+202;
	private static final int LBL_COL_TOP = LBL_FIRST+203;
	private static final int LBL_COL_BOTTOM = LBL_FIRST+204;
	private static final int LBL_COL_DESCR = LBL_FIRST+205;
	private static final int FLD_FIRST = 800;
	/**
	 * AutoCalcData treats any field id above this value as a grid cell of tS, and any lower id as
	 * a parent table field.
	 */
	private static final int BTN_COL_DEL = FLD_FIRST+199;
	private static final int FLD_COL_TYPE = FLD_FIRST+202;
	private static final int FLD_COL_TOP = FLD_FIRST+203;
	private static final int FLD_COL_BOTTOM = FLD_FIRST+204;
	private static final int FLD_COL_DESCR = FLD_FIRST+205;
	private static final int BTN_EXPAND = FLD_FIRST+295;
	private static Table tP;
	/**
	 * Static, so the loaded table survives recreation of the fragment and is only rebuilt when
	 * newTable or a refresh asks for it.
	 */
	private static Table tS;
	private static String[]  dynamicFields ;
	private View vp; //Viewer pager
	private EditText et;
	private ImageButton ib;
	private TextView tv;
	private CheckBox cb;
	private HorizontalScrollView hsv;
	private RelativeLayout rlS;
	private static Text texts[];
	private int nbrRows = 0;
	private String sql = "";
	private boolean newTable = false;
	/**
	 * Set when another screen is launched from the options menu; onResume checks it to restart the
	 * activity.
	 */
	private static boolean selectingFields = false;
	private static boolean editingTable = false;
	private static int frmOrientation;
	/**
	 * Selects which container getStrata lays rows into; toggled by the expand button.
	 */
	private boolean mHSV = false;	// am i scrolling horizontally?
	private static final String[] cFrNamesS = { "NO_SITE", "NO_SONDAGE","TYPE_CLASSIFICATION",  "PROF_HAUT", "PROF_BAS", "DESCRIPTION"};	// list of default columns
	private static final String[] cEnNamesS = { "SITE_NO", "BORING_NO", "TYPE", "DEPTH_TOP","DEPTH_BOTTOM", "DESCRIPTION"};	// list of default columns
	/**
	 * Evaluated once at class load; onCreateView and getStrata pick the names again so a language
	 * change is seen.
	 */
	private static String[] cNamesS = !Info.frenchDatabase ? cEnNamesS : cFrNamesS;
	private static final String tEnNameS = "STRATIGRAPHY";
	private static final String tFrNameS = "STRATIGRAPHIE";
	private static String tNameS = Info.frenchDatabase ? tFrNameS : tEnNameS;
	private String mDepthUnits = "m";

    /**
     * The column-row entries must stay in the same order as cNamesS from index nbrHidden on,
     * because addDataRow finds each column's template by its offset from the delete checkbox
     * entry.
     */
    private void setTexts()
    {
        texts = new Text[]
                {
                        //---------- Parent Table -----------------
                        new Text(tNameS, "", 1, LBL_FIRST,3,-1,5,-1,20,25,0,0), //first field label
                        new Text(tNameS, "", 2, FLD_FIRST,4,LBL_FIRST,5,-1,0,0,0,0), // first field data entry field

                        //--- Column Row -----------------------------
                        new Text("","",6,BTN_COL_DEL,10,-1,9,-1,10,75,0,0),
                        new Text(tNameS, Sql.TYPE, 3, FLD_COL_TYPE, 8,BTN_COL_DEL,1,BTN_COL_DEL,0,0,0,0,2),
                        new Text(tNameS, Sql.DEPTH_TOP, 2,FLD_COL_TOP,8,BTN_COL_DEL,1,FLD_COL_TYPE,20,0,0,0,4),
                        new Text(tNameS, Sql.DEPTH_BOTTOM, 2,FLD_COL_BOTTOM,8,BTN_COL_DEL,1,FLD_COL_TOP,10,0,0,0,4),
                        new Text(tNameS, "DESCRIPTION", 3,FLD_COL_DESCR,8,BTN_COL_DEL,1,FLD_COL_BOTTOM,10,0,60,0,-80),

                        //---------- Headers ------------------------
                        new Text(tNameS, Sql.TYPE, 1, LBL_COL_TYPE,2,FLD_COL_TYPE,5,FLD_COL_TYPE,0,0,0,0),
                        new Text(tNameS, Sql.DEPTH_TOP, 1, LBL_COL_TOP,2,FLD_COL_TOP,7,FLD_COL_TOP,0,0,0,0),
                        new Text(tNameS, Sql.DEPTH_BOTTOM, 1, LBL_COL_BOTTOM,2,FLD_COL_BOTTOM,7,FLD_COL_BOTTOM,0,0,0,0),
                        new Text(tNameS, "DESCRIPTION", 1, LBL_COL_DESCR,2,FLD_COL_DESCR,5,FLD_COL_DESCR,0,0,0,0),
                        new Text("", "", 5, BTN_EXPAND, 10,-1,11,-1,0,0,0,0), // expand button
                };
    }

	public static String getTableName()
	{
		return tNameS;
	}

	public static String[] staticFields()
	{
		return Stratig.cNamesS;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		vp = inflater.inflate(R.layout.stratig, container, false);
		this.context = container.getContext();
		Info.setContext(context);

		mDepthUnits = Pref.getString(context,"geotab","StratigDepthUnits","m");

		((ImageButton) vp.findViewById(R.id.btnSave)).setOnClickListener(new OnClickListener()   		{
			@Override
			public void onClick(View v) {
				Form.saveData(vp);
			} // onClick(v)
		});

		((ImageButton) vp.findViewById(R.id.btnAdd)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		((ImageButton) vp.findViewById(R.id.btnCamera)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Form.takePhoto(context);
			} // onClick(v)
		});

		((ImageButton) vp.findViewById(R.id.btnDraw)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Form.createDrawing(context);
			} // onClick(v)
		});
		Form.setHeaderTitle(vp,getResources().getString(R.string.STRATIG_Form));

		// Re-picked before setTexts because the templates store tNameS as their table name.
		cNamesS = Info.frenchDatabase ? cFrNamesS : cEnNamesS;
		tNameS = Info.frenchDatabase ? tFrNameS : tEnNameS;
		setTexts();
		getStrata(false);
		setHasOptionsMenu(true);
		showData();
		return vp;
	} // onCreateView(..)

	/**
	 * The query is rebuilt only when newTable or refresh is set; otherwise the static tS from an
	 * earlier layout is reused, and the parameter only controls that rebuild. Returns true on
	 * every path.
	 */
	private boolean getStrata(boolean refresh)
	{
		Form.clearLayout((RelativeLayout) vp.findViewById(R.id.Stratig));
		Form.clearLayout((RelativeLayout) vp.findViewById(R.id.StratigHSV));

		rlS = (RelativeLayout) vp.findViewById(mHSV ? R.id.StratigHSV : R.id.Stratig);
		// are we using French Field Names or English FieldNames?
		cNamesS = Info.frenchDatabase ? cFrNamesS : cEnNamesS;
		tNameS = Info.frenchDatabase ? tFrNameS : tEnNameS;

		if (newTable || refresh)
		{
			frmOrientation = Info.getOrientation(context);
			sql = Sql.select(cNamesS);
			// Columns chosen in the grid selector are appended unless already present. Names are
			// compared whole, so a name contained in another column name is still added.
			List<String> cols = new ArrayList<String>(Arrays.asList(cNamesS));
			for (String s : SelGrid.getList())
			{
				if (!cols.contains(s))
				{
					cols.add(s);
					sql += ", " + s;
				}
			}
			sql += Sql.from(tNameS);
			sql += Sql.where();
			// Sorting by site, boring and top depth keeps layers in depth order so addNewRecord
			// can copy the previous row's bottom depth.
			sql += " order by " + Sql.SITE_NO + ", " + Sql.BORING_NO+", "+Sql.DEPTH_TOP;
			tS = new Table(tNameS, cNamesS, sql);
			// A blank record is appended after every load so the bottom row is ready for entry;
			// with 3 stored layers the grid gets 4 rows.
			addNewRecord(tS);
			newTable = false;
		}
		if (tS != null)
		{
			// A table with fewer fields than the default columns cannot fill every column view, so
			// it is dropped and only one empty row is laid out.
			if (tS.nbrFields() < cNamesS.length)
				tS = null;
		}
		Form.setViewTag(vp, mFormName, tP, tS);
		// With no table one row is still built so the headers and expand button are created.
		int Rows = tS == null ? 1 : tS.nbrRows();
		for (int i = 0; i < Rows; i++)
		{
			nbrRows = addDataRow(i);
		}

		return true;
	}

	@SuppressWarnings("deprecation")
	private int addDataRow(int row)
	{
		// add checkbox to first column for deleting data rows
		int i = Text.getIndex(texts, BTN_COL_DEL);
		Text text = new Text(texts[i]);
		text.id = Text.getId(row, -1);
		if (row > 0)
		{
			// Rows after the first sit under the view whose id is 100 lower, the same offset
			// showData uses to reach row-0 relatives.
			text.verAlignId = text.id - 100;
			text.verAlignType = Text.BLW;
			text.top = 10;
		}
		if (text.type == Text.CB)
		{
			cb = text.addCheckBox(context, tS);
			rlS.addView(cb, text.setParams(context));
		}

		// add data entry fields
		for (int col = nbrHidden; col < cNamesS.length - nbrExtra; col++)
		{
			// With the checkbox template at index 2 and nbrHidden 2, column 2 maps to texts[3]
			// (type), column 3 to texts[4] (top depth) and column 5 to texts[6] (description).
			Text text2 = new Text(texts[i+1-nbrHidden+col]);
			text2.id = Text.getId(row, col);
			// The first visible column aligns to the row's checkbox; every later column aligns to
			// the field one id to its left.
			if (col == nbrHidden)
				text2.verAlignId = text.id;
			else
				text2.verAlignId = text2.id - 1;
			if (text2.type == Text.ET || text2.type == Text.EB)
			{
				if (col == cNamesS.length - nbrExtra - 1) // last column
				{
					et = text2.addEditText(context, tS, mHSV ? 40 : -40);
				}
				else
				{
					et = text2.addEditText(context, tS, 4);
				}
				// Depth fields get the focus listener that converts units on save, and an input
				// filter for the chosen depth units.
				if (text2.fName.contains(Sql.DEPTH))
				{
					et.setOnFocusChangeListener(AutoCalcData);
					FieldFilter.conversionFilter(et,mDepthUnits,"");
				}

				rlS.addView(et, text2.setParams(context));

				if (text2.type == Text.EB)// add DDL button for drop down list
				{
					Text text3 = text2.addDDL();
					ib = text3.addImageButton(context, et);
					// The description drop-down button is replaced by a grid button that records
					// the clicked row in tS.currentRow before opening SelGrid.
					if (text2.fName.contains("DESCR"))
					{
						text3.left = 10;
						ib = text3.addImageButton(context, et,1f,1f,R.mipmap.ibgrid);
						ib.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								et = (EditText) vp.findViewById(FLD_COL_TOP);
								// Moving focus makes a field still being edited lose focus, so its
								// value is committed by AutoCalcData before the grid opens.
								et.requestFocus();
								tS.currentRow = Text.getRow(v.getId() - Text.DDL_ID);
								SelGrid.create(context, v, tS);
							}
						});

					}
					rlS.addView(ib, text3.setParams(context));
				}

				// Only the last column gets the plus control; showData hides it on every row but
				// the bottom one.
				if (col == cNamesS.length - nbrExtra - 1) // last column
				{
					Text text3 = text2.addPlus();
					tv = text3.addTextView(context);
					tv.setTextSize(30f);  // plus size
					ClickArea.expandClickArea(tv,rlS);
					tv.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v) {
							et = Text.getFocusableField(v, vp);
							if (et != null)
								et.requestFocus();
							if (tS == null)
								return;
							// A record is added only when that row's flag value exceeds 1 and the
							// save succeeds; otherwise the click only moves focus.
							if (tS.flags.get(Text.getRow(v.getId())) > 1)
							{
								if (!Form.saveData(vp))
									return;
								addNewRecord(tS);
								nbrRows = addDataRow(nbrRows);
								showData();
								// Column 4 is the bottom depth, so focus lands on the bottom depth
								// of the new row, its top already copied from the row above.
								et = (EditText) vp.findViewById(Text.getId(nbrRows - 1, 4));
								et.requestFocus();
							}
						}
					});
					rlS.addView(tv, text3.setParams(context));
				} // if last column

			} // if type 2 or 3
		} // for col

		// Headers and the expand button are created once, with the first row, since they are not
		// repeated per row.
		if (row == 0) // headers
		{
			for (Text txt : texts)
			{
				if (txt == null)
					continue;
				// The alignment is changed only for this layout and restored at the end of the
				// loop so the shared template stays unchanged for later layouts.
				int saveId = txt.verAlignId;
				if (txt.type == Text.TV && txt.id > LBL_COL_DEL && txt.id < BTN_COL_DEL)
				{
					txt.verAlignId = txt.addUnitsAbove(context, rlS, " ").id;
					if (txt.id == LBL_COL_TYPE)
						txt.label = getResources().getString(R.string.TYPE);
					else if (txt.id == LBL_COL_TOP)
						txt.label = getResources().getString(R.string.DEPTH_TOP);
					else if (txt.id == LBL_COL_BOTTOM)
						txt.label = getResources().getString(R.string.DEPTH_BOTTOM);
					else if (txt.id == LBL_COL_DESCR)
						txt.label = getResources().getString(R.string.DESCRIPTION);
					tv = txt.addTextView(context, tS);
					rlS.addView(tv, txt.setParams(context));
				} // if txt.type == Text.TV

				else // not a column header
				{
					if (txt.id == BTN_EXPAND)
					{
						ib = txt.addExpandButton(context, rlS, mHSV);
						ib.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Flipping the mode swaps which container is visible; getStrata
								// then clears both and rebuilds every row in the newly selected
								// one.
								mHSV = !mHSV;
								hsv = (HorizontalScrollView) vp.findViewById(R.id.HSV);
								((RelativeLayout) vp.findViewById(R.id.Stratig)).setVisibility(mHSV ? View.GONE : View.VISIBLE);
								hsv.setVisibility(mHSV ? View.VISIBLE : View.GONE);
								getStrata(false);
								showData();
							}
						});
						rlS.addView(ib, txt.setParams(context));
					}

				} // not a column header
				txt.verAlignId = saveId;
			} // for text txt : texts
		} // if row == 0
		return row + 1;
	}

	/**
	 * Writes a field back to its table when it loses focus, skipping values that did not change.
	 * Row comes from the view id for grid cells, or from the table's currentRow for parent fields.
	 */
	private android.view.View.OnFocusChangeListener AutoCalcData = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (hasFocus) // gaining focus
				return;
			Table t = tP;
			EditText et = (EditText) v;
			Field field = (Field) et.getTag();
			if (field == null)
				return;
			String newValue;
			int id = et.getId();
			newValue = et.getText().toString();

			if (id > BTN_COL_DEL)
				t = tS;
			if (t == null)
				return;

			int row = id > BTN_COL_DEL ? Text.getRow(id) : t.currentRow;
			if (row < 0 || row >= t.nbrRows())
				return;

			if (!Text.hasChanged(et, field, row))
				return;

			// depths are stored converted from the display units
			if (field.name.contains(Sql.DEPTH))
			{
				newValue = Units.convertFrom(mDepthUnits,newValue);
				if (Units.areEqual(field.values.get(row), newValue))
					return;
			}

			field.update(row, newValue);
			// Enables save and cancel for the edited table, then redisplays so converted depths
			// show in display units.
			Form.setSaveCancel(t);
			showData();
		} // onFocusChange
	};

	/**
	 * Appends a row prefilled with the current site and boring, type "S" and top depth 0. For any
	 * row after the first, the type is copied from the row above and the top depth is set to the
	 * previous bottom depth, e.g. a previous bottom of 2.500 becomes the new top. Returns false on
	 * every path.
	 */
	private boolean addNewRecord(Table t)
	{
		if (t == null)
			return false;
		if (t.fields == null)
			return false;
		int bottomRow = t.addRow();
		t.fields[0].set(bottomRow, Info.currentSite);
		t.fields[1].set(bottomRow, Info.currentBoring);
		t.fields[2].set(bottomRow, "S");
		t.fields[3].set(bottomRow, Util.formatNumber("%.3f",0));
		if (bottomRow > 0)
		{
			// copy the previous type; the new top depth is the previous bottom depth
			Field lastField = t.getField(cNamesS[nbrHidden]);
			lastField.set(bottomRow, t.getField(cNamesS[nbrHidden]).values.get(bottomRow - 1));
			lastField = t.getField(cNamesS[nbrHidden+1]);
			lastField.set(bottomRow, t.getField(cNamesS[nbrHidden+2]).values.get(bottomRow - 1));
		}
		return false;
	}

	private void showData()
	{

		// Nothing is shown until a site is selected.
		if (Info.currentSite.isEmpty())
			return;

		// load static (parent Table) texts
		if (tP != null)
		{
			if (tP.nbrRows() > 0 && tP.nbrFields() > 0)
			{
				String[] s = dynamicFields;
				int nbrFields = s == null ? 0 : s.length;
				if (nbrFields > 0)
				{
					int i = 0;
					for (String name : dynamicFields)
					{
						et = (EditText) vp.findViewById(FLD_FIRST + i);
						if (et != null)
						{
							if (tP != null)
							{
								Field field = tP.getField(name);
								if (field != null)
								{
									String data = field.values.get(tP.currentRow);
									et.setText(data);
								}
							}
						}
						i++;
					}
				}
			}
		}

		if (tS != null)
		{
			for (int Row = 0; Row < tS.nbrRows(); Row++)
			{
				int Col = nbrHidden;
				for (Col = nbrHidden; Col < cNamesS.length - nbrExtra; Col++)
				{
					et = (EditText) vp.findViewById(Text.getId(Row, Col));
					if (et == null)
						continue;
					Field field = tS.fields[Col];
					if (field == null)
						continue;
					String data = field.values.get(Row);
					if (field.getType() == Field.DECIMAL) // real field
						if (!data.isEmpty() && field.name.contains(Sql.DEPTH))
								data = Units.convertTo(mDepthUnits, data);
					et.setText(data);

					if (Row == 0)
					{
						// Row 0 also fills the units label created above each header, showing the
						// depth unit or nothing.
						int id = ((et.getId() + Text.UNIT_ID - 100)); //calc units id
						tv = (TextView) vp.findViewById(id);
						if (tv != null)
						{
							if  (field.name.contains(Sql.DEPTH))
								tv.setText("("+Units.display(mDepthUnits)+")");
							else
								tv.setText("");
						}
					}
				} // for col
				// After the column loop Col is one past the last data column, the id used here for
				// the plus control, which is shown only on the bottom row.
				tv = (TextView) vp.findViewById(Text.getId(Row, Col));
				if (tv != null)
					tv.setVisibility(Row == tS.nbrRows() - 1 ? View.VISIBLE : View.INVISIBLE);
			}
		}

		Form.setIcons(vp, tP, tS);

		if (this.getUserVisibleHint())
		{
			getActivity().setTitle(Info.activityTitle());
		}

	} // Show data

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The field selector item is hidden in this form, so that menu branch is not reachable
		// from this menu.
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item;
		item = menu.findItem(R.id.select_fields);
		item.setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.edit_lists:
			editingTable = Form.startEditLists(context,Stratig.getTableName(),"");
			break;

		case R.id.complete_form:
			if (Form.saveData(vp))
			{
				if (Info.formColumnar)
					editingTable = Form.startMoreTables(context, Sql.STRATIGRAPHY, "");
				else
					editingTable = Form.startTableForm(Info.getContext(), Sql.STRATIGRAPHY, Info.currentSite, Info.currentBoring, Info.currentSample);
			}
			break;

		case R.id.select_fields:
			if (Form.saveData(vp))
				selectingFields = Form.startSelectFields(context, Sql.STRATIGRAPHY);
			break;

		case R.id.trash:
			askTrashRecords();
			break;

		}
		// After any menu action the depth units preference is re-read and the input filters are
		// reapplied to every field in the layout, in case the units changed.
		mDepthUnits = Pref.getString(context,"geotab","StratigDepthUnits","m");
		FieldFilter.conversionFilter(rlS,mDepthUnits,"");

		showData();

		return false;
	}


	/**
	 * Deletes the rows whose checkboxes are ticked, after confirmation. Bit 0x10 marks a ticked
	 * row; only rows that also have bit 2 set are deleted from the database.
	 */
	private void askTrashRecords()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setCancelable(false);
		b.setMessage(getResources().getString(R.string.DELETE_MSG2) + tS.name + " ?");

		b.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				boolean success = true;
				for (int id = 0; id < tS.nbrRows(); id++)
				{
					if ((tS.flags.get(id) & 0x10) != 0)
					{
						if ((tS.flags.get(id) & 2) != 0)
						{
							// The non-short-circuit & makes every marked row be tried even after
							// one delete fails.
							success = success & tS.deleteRow(id) > 0;
						}
					}
				}
				if (success)
				{
					Form.getMenu().findItem(R.id.trash).setVisible(false);
					Info.newData = true;
					// After a successful delete the table is queried again so the grid matches the
					// database.
					getStrata(true);
					showData();
				}
			}
		});

		b.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				for (int row = 0; row < tS.nbrRows(); row++)
				{
					if ((tS.flags.get(row) & 0x10) != 0)
					{
						// Declining clears the 0x10 mark on each ticked row and unticks its
						// checkbox, leaving the records unchanged.
						tS.flags.set(row, tS.flags.get(row) - 0x10);
						int id = Text.getId(row,-1);
						CheckBox cb = (CheckBox) vp.findViewById(id);
						cb.setChecked(false);
					}
				}
				Form.getMenu().findItem(R.id.trash).setVisible(false);
			}
		});
		Util.builderShow(b);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// After list editing or field selection the activity is restarted with this form's name so
		// the form is rebuilt with the new lists or columns.
		if (editingTable || selectingFields)
		{
			Intent intent = getActivity().getIntent();
			intent.putExtra("form_name", mFormName);
			getActivity().finish();
			startActivity(intent);
		}
		selectingFields = false;
		editingTable = false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible makes this fragment the current form that Form works on.
		if (isVisibleToUser)
		{
			Form.setCurrent("Stratig");
			Form.setView(vp);
		}
		if (isResumed())
		{
			if (tS == null)
				return;
			if (isVisibleToUser)
			{
				getActivity().setTitle(Info.activityTitle());
				if (Info.newData)
				{
					getStrata(true);
					showData();
				}
			} // new data so re-load the form
			else
			{ // going out of focus?
				// Leaving the page saves the data, except when the orientation has changed since
				// the last check.
				if (frmOrientation == Info.getOrientation(context))
					if (!Form.saveData(vp))
						Util.showMessage(getContext(), "", getResources().getString(R.string.SAVE_ERROR));
			}
			frmOrientation = Info.getOrientation(context);
		} // isResumed
		else
			newTable = true;
	} // setUserVisibleHint

	public static Stratig newInstance(String form_name)
	{
		Stratig fragment = new Stratig();
		Bundle args = new Bundle();
		// The form name is stored under the key "msg".
		args.putString("msg", form_name);
		fragment.setArguments(args);
		return fragment;
	}

	public static String getFormName()
	{
		return mFormName;
	}

}

/*
 * Runs the dynamic cone penetration form as a fragment over two tables: tP holds one test record
 * for the current site and boring (depth increment, hammer, fall and any user-selected extra
 * fields), and tS holds one row per depth point with a blow count and remark. onCreateView builds
 * the fixed views from the Text templates in setTexts, getPoints and addDataRow build the point
 * grid, and showData copies table values into the views. Edits flow back through the AutoCalcData
 * focus listener, which converts depths between metres and feet before updating a Field. The
 * tables, templates, dynamic field list and restart flags are static, so they are shared by every
 * instance and survive recreation. setUserVisibleHint sets newTable before the view exists, which
 * is what makes onCreateView and getPoints reload both tables.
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
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Dpt extends Fragment {
	private static final String tEnNameP = "DPT";
	private static final String tEnNameS = "DPT_POINT";
	private static final String tFrNameP = "CONE_DYNAMIQUE";
	private static final String tFrNameS = "PENETRATION_DYN";
	private static String tNameS;
	private static String tNameP;
	private static final String[] cFrNamesP = {"NO_SITE","NO_SONDAGE","PROF_INCR","MARTEAU_DYN","CHUTE"};
	private static final String[] cEnNamesP = {"SITE_NO","BORING_NO","DEPTH_INCR","DYN_HAMMER","FALL"};
	/**
	 * Picked once at class load from the database language, so onCreateView and getPoints pick it
	 * again in case the flag changed later.
	 */
	private static String[] cNamesP = !Info.frenchDatabase ? cEnNamesP : cFrNamesP;
	private static final String[] cFrNamesS = {"NO_SITE","NO_SONDAGE","PROF","NDC","REMARQUE"};
	private static final String[] cEnNamesS = {"SITE_NO","BORING_NO","DEPTH","NB","REMARK"};
	private static String[] cNamesS = !Info.frenchDatabase ? cEnNamesS : cFrNamesS;
	private static String[] dynamicFields;
	private static final int nbrHidden = 2;
	/**
	 * Ids below LBL_COL_DEL belong to the test-record section, ids between LBL_COL_DEL and
	 * BTN_COL_DEL to the grid column headers, and ids above BTN_COL_DEL to grid cells;
	 * onCreateView, showData and AutoCalcData branch on these ranges.
	 */
	private static final int LBL_INCR = 104;
	private static final int FLD_INCR = 154;
	private static final int LBL_HAMMER = 102;
	private static final int FLD_HAMMER = 152;
	private static final int LBL_FALL = 103;
	private static final int FLD_FALL = 153;
	private static final int LBL_FIRST = 700;
	private static final int FLD_FIRST = 800;
	private static final int BTN_COL_DEL = 999;
	private static final int LBL_COL_DEL = 899;
	private static final int LBL_COL_DEPTH = 902;
	private static final int LBL_COL_NB = 903;
	private static final int LBL_COL_REMARK = 904;
	private static final int FLD_COL_DEPTH = 1002;
	private static final int FLD_COL_NB = 1003;
	private static final int FLD_COL_REMARK = 1004;
	private static final int BTN_EXPAND = 1095;
	private static final String mFormName = "Dpt";
	private static int frmOrientation;
	private static boolean editingTable;
	private static boolean selectingFields;
	private static Table tP;
	private static Table tS;
	private static Text[] texts;
	private View vp;
	private RelativeLayout rlP, rlS;
	private Context context;
	private EditText et;
	private CheckBox cb;
	private TextView tv;
	private int nbrRows = 0;
	private String sql = "";
	private boolean newTable = false;
	private boolean mHSV = false;
	private String mDepthUnits = "m4";
	private String mFormat = "%.4f";

	static {
		tNameP = Info.frenchDatabase ? tFrNameP : tEnNameP;
		tNameS = Info.frenchDatabase ? tFrNameS : tEnNameS;
	}

	public Dpt() {
		// Required empty public constructor
	}
	
	/**
	 * Order matters: addDataRow finds each grid column's template by its offset after the
	 * BTN_COL_DEL entry, so the depth, blow count and remark field entries must follow it in
	 * column order.
	 */
	private void setTexts() {
		texts = new Text[] {
				new Text(tNameP, cNamesP[2], 1, LBL_INCR, 10, -1, 9, -1, 20, 25, 0, 0),
				new Text(tNameP, cNamesP[2], 2, FLD_INCR, 4, LBL_INCR, 5, LBL_INCR, 140, 0, 0, 0, 4),
				
				new Text(tNameP, cNamesP[3], 1, LBL_HAMMER, 3, LBL_INCR, 5, LBL_INCR, 0, 25, 0, 0),
				new Text(tNameP, cNamesP[3], 2, FLD_HAMMER, 4, LBL_HAMMER, 5, FLD_INCR, 0, 0, 0, 0, 4),

				new Text(tNameP, cNamesP[4], 1, LBL_FALL, 3, LBL_HAMMER, 5, LBL_INCR, 0, 25, 0, 0),
				new Text(tNameP, cNamesP[4], 2, FLD_FALL, 4, LBL_FALL, 5, FLD_INCR, 0, 0, 0, 0, 4),

				new Text(tNameP, "", 1, LBL_FIRST, 3, LBL_FALL, 5, LBL_INCR, 0, 25, 0, 0),
				new Text(tNameP, "", 2, FLD_FIRST, 4, LBL_FIRST, 5, FLD_INCR, 0, 0, 0, 0),

				new Text("", "", 6, BTN_COL_DEL, 10, -1, 9, -1, 10, 75, 0, 0),

				new Text(tNameS, cNamesS[2], 2, FLD_COL_DEPTH, 8, BTN_COL_DEL, 1, BTN_COL_DEL, 0, 0, 0, 0, 4),
				new Text(tNameS, cNamesS[3], 2, FLD_COL_NB, 8, BTN_COL_DEL, 1, FLD_COL_DEPTH, 10, 0, 0, 0, 3),
				new Text(tNameS, cNamesS[4], 3, FLD_COL_REMARK, 8, BTN_COL_DEL, 1, FLD_COL_NB, 10, 0, 60, 0, -80),

				new Text(tNameS, cNamesS[2], 1, LBL_COL_DEPTH, 2, FLD_COL_DEPTH, 7, FLD_COL_DEPTH, 0, 0, 0, 0),
				new Text(tNameS, cNamesS[3], 1, LBL_COL_NB, 2, FLD_COL_NB, 7, FLD_COL_NB, 0, 0, 0, 0),
				new Text(tNameS, cNamesS[4], 1, LBL_COL_REMARK, 2, FLD_COL_REMARK, 5, FLD_COL_REMARK, 0, 0, 0, 0),
				new Text("", "", 5, BTN_EXPAND, 10, -1, 11, -1, 0, 0, 0, 0),
		};
	}

	public static String getTableName() {
		return tNameP;
	}
	
	public static String[] staticFields() {
		return cNamesP;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		vp = inflater.inflate(R.layout.dpt, container, false);
		// Assumes a non-null container; Info keeps the same context for the static helpers.
		context = container.getContext(); Info.setContext(context);
		mDepthUnits = Pref.getString(context, "geotab", "DptDepthUnits", "m");
		// A stored "m" is treated as "m4" everywhere the preference is read, so later unit checks
		// test for both spellings.
		if (mDepthUnits.equals("m")) mDepthUnits = "m4";

		ImageButton iButton = (ImageButton) vp.findViewById(R.id.btnSave);
		iButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Form.saveData(vp);
			}
		});
		iButton = (ImageButton) vp.findViewById(R.id.btnAdd);
		iButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		iButton = (ImageButton) vp.findViewById(R.id.btnCamera);
		iButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Form.takePhoto(context);
			}
		});
		iButton = (ImageButton) vp.findViewById(R.id.btnDraw);
		iButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Form.createDrawing(context);
			}
		});

		Form.setHeaderTitle(vp, getResources().getString(R.string.DPT_Form));
		rlP = (RelativeLayout) vp.findViewById(R.id.Dpt);

		cNamesP = Info.frenchDatabase ? cFrNamesP : cEnNamesP;
		tNameP = Info.frenchDatabase ? tFrNameP : tEnNameP;
		cNamesS = Info.frenchDatabase ? cFrNamesS : cEnNamesS;
		tNameS = Info.frenchDatabase ? tFrNameS : tEnNameS;
		
		setTexts();

		// newTable is set by setUserVisibleHint when the fragment is not yet resumed, so a fresh
		// visit reloads the record and the chosen dynamic fields.
		if (newTable) {
			frmOrientation = Info.getOrientation(context);
			dynamicFields = SelectFields.getList(Sql.DPT, cNamesP);
			tP = new Table(tNameP, cNamesP, Sql.make(tNameP, cNamesP, dynamicFields));
		}
		// handle changed table structure, e.g. fewer fields
		if (tP == null || (tP != null && tP.nbrFields() < cNamesP.length)) {
			tP = null;
		}
		
		Form.setViewTag(vp, mFormName, tP, tS);
		// An empty result gets one blank record, so the views always have row 0 to bind to.
		if (tP != null && tP.nbrRows() == 0) addNewRecord(tP);

		// populate views
		for (Text text : texts) {
			// Grid headers and cells are built by addDataRow instead, so only the record-section
			// templates are handled here.
			if (text.id > LBL_COL_DEL) continue;
			if (text.type == Text.TV) {
				if (text.id == LBL_INCR)
					text.label = getResources().getString(R.string.INCREMENT);
				else if (text.id == LBL_HAMMER)
					text.label = getResources().getString(R.string.DPT_HAMMER);
				else if (text.id == LBL_FALL)
					text.label = getResources().getString(R.string.DPT_FALL);
				// Without selected extra fields the fall label is the last one in the section and
				// gets extra space below it.
				if (text.id == LBL_FALL && dynamicFields.length == 0) text.bottom = 20;
				if (text.id == LBL_FIRST) {
					// The LBL_FIRST placeholder creates one label/field pair per dynamic field,
					// with ids counting up from LBL_FIRST and FLD_FIRST; showData relies on those
					// consecutive field ids.
					Text.addSelectedFields(context, rlP, vp, tP, dynamicFields, texts, LBL_FIRST, FLD_FIRST);
				} else {
					tv = text.addTextView(context, tP);
					rlP.addView(tv, text.setParams(context));
				}
			} else if (text.type == Text.ET || text.type == Text.EB) {
				// FLD_FIRST was already created by addSelectedFields above.
				if (text.id == FLD_FIRST) continue;
				et = text.addEditText(context, tP, 4);
				if (text.fName.contains(Sql.DEPTH)) {
					et.setOnFocusChangeListener(AutoCalcData);
					FieldFilter.conversionFilter(et, mDepthUnits, "");
				}
				rlP.addView(et, text.setParams(context));
				if (text.type == Text.EB) {
					Text btext = text.addDDL();
					ImageButton ib = btext.addImageButton(context, et);
					rlP.addView(ib, btext.setParams(context));
				} else if (text.id == FLD_INCR) {
					text.addUnitsRightOf(context, rlP);
				} else if (text.id == FLD_HAMMER) {
					text.addUnitsRightOf(context, rlP, "kg");
				} else if (text.id == FLD_FALL) {
					text.addUnitsRightOf(context, rlP, "m");
				}
			}
		}

		getPoints(false);

		setHasOptionsMenu(true);
		showData();
		return vp;
	}
	
	/**
	 * Clears both grid containers and rebuilds the grid in whichever one mHSV selects; with
	 * deleteCheckedRows true, tS is reloaded from the database first.
	 */
	private boolean getPoints(boolean deleteCheckedRows) {		
		// remove "multiple points" views
		Form.clearLayout((RelativeLayout) vp.findViewById(R.id.DptPoint));
		Form.clearLayout((RelativeLayout) vp.findViewById(R.id.DptPointHSV));
		rlS = (RelativeLayout) vp.findViewById(mHSV ? R.id.DptPointHSV : R.id.DptPoint);

		cNamesS = Info.frenchDatabase ? cFrNamesS : cEnNamesS;
		tNameS = Info.frenchDatabase ? tFrNameS : tEnNameS;

		sql = Sql.make(tNameS, cNamesS);
		// Sorts by site, boring and then depth, the third column of cNamesS, so points come back
		// in depth order.
		sql += " order by 1, 2, 3";
		if (newTable || deleteCheckedRows) {
			tS = new Table(tNameS, cNamesS, sql);
			addNewRecord(tS);
			// Cleared here so later rebuilds, such as an expand toggle, reuse the loaded tS
			// instead of requerying.
			newTable = false;
		}
		// handle changed table structure, e.g. fewer fields
		if (tS != null && tS.nbrFields() < cNamesS.length) {
			tS = null;
		}

		Form.setViewTag(vp, mFormName, tP, tS);
		//create point views
		int nbr = tS == null ? 1 : tS.nbrRows();
		for (int row = 0; row < nbr; row++) {
			nbrRows = addDataRow(row);
		}
		return true;
	}

	/**
	 * Builds one grid row (checkbox, depth, blow count, remark and, on the last column, a + view)
	 * and returns row + 1; row 0 also gets the column headers and the expand button.
	 */
	private int addDataRow(int row) {
		// add edit views to row
		int firstcolView = Text.getIndex(texts, BTN_COL_DEL);
		Text text = new Text(texts[firstcolView]);
		int checkId = text.id = Text.getId(row, -1);
		if (row > 0) {
			// Puts the checkbox below the previous row's checkbox, which relies on ids of
			// consecutive rows differing by 100.
			text.verAlignId = text.id - 100;
			text.verAlignType = Text.BLW;
			text.top = 10;
		}
		if (text.type == Text.CB) {
			cb = text.addCheckBox(context, tS);
			rlS.addView(cb, text.setParams(context));
		}
		// cols 2-end
		for (int col = 2; col < cNamesS.length; col++) {
			// Maps col 2, 3 and 4 to the depth, blow count and remark templates that follow
			// BTN_COL_DEL in texts.
			text = new Text(texts[firstcolView + 1 - 2 + col]);
			text.id = Text.getId(row, col);
			if (col == 2) text.verAlignId = checkId;
			else text.verAlignId = text.id - 1;
			if (text.type == Text.ET || text.type == Text.EB) {
				if (col == cNamesS.length - 1) {
					et = text.addEditText(context, tS, mHSV ? 40 : -40);
				} else {
					et = text.addEditText(context, tS, 4);
				}

				if (text.fName.contains(Sql.DEPTH)) {
					et.setOnFocusChangeListener(AutoCalcData);
					FieldFilter.conversionFilter(et, mDepthUnits, "");
				}
				rlS.addView(et, text.setParams(context));
				if (text.type == Text.EB) {
					Text btext = text.addDDL();
					ImageButton ib = btext.addImageButton(context, et);
					rlS.addView(ib, btext.setParams(context));
				}

				// add + button to bottom gridcol
				if (col == cNamesS.length - 1) {
					Text ptext = text.addPlus();
					tv = ptext.addTextView(context);
					tv.setTextSize(30);
					ClickArea.expandClickArea(tv, rlS);
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							et = Text.getFocusableField(v, vp);
							if (et != null) et.requestFocus();
							// Only adds a row when the clicked row's flags exceed 1, and only
							// after the pending data saves.
							if (tS != null && tS.flags.get(Text.getRow(v.getId())) > 1) {
								if (!Form.saveData(vp)) return;
								addNewRecord(tS);
								// addDataRow returns the new count, so the new row's index is
								// nbrRows - 1, used just below to focus its blow count column.
								nbrRows = addDataRow(nbrRows);  // dynamically add a new row
								showData();
								et = (EditText) vp.findViewById(Text.getId(nbrRows-1, 3));
								et.requestFocus();
							}
						}
					});
					rlS.addView(tv, ptext.setParams(context));
				}
			}
		}
		// if row 0
		if (row == 0) {
			// populate labels for units
			for (Text t : texts) {
				if (t == null) continue;
				// The header templates are shared and reused on every rebuild, so the alignment
				// borrowed for the units label is restored at the end of each pass.
				int saveVer = t.verAlignId;
				// Only the three column headers, ids 902 to 904, match this range.
				if (t.type == Text.TV && t.id > LBL_COL_DEL && t.id < BTN_COL_DEL) {
					t.verAlignId = t.addUnitsAbove(context, rlS, " ").id;
					if (t.id == LBL_COL_DEPTH) t.label = getResources().getString(R.string.DEPTH_ABBR);
					else if (t.id == LBL_COL_NB)  t.label = getResources().getString(R.string.DPT_N);
					else if (t.id == LBL_COL_REMARK)  t.label = getResources().getString(R.string.REMARK);
					tv = t.addTextView(context, tS);
					rlS.addView(tv, t.setParams(context));
				} else if (t.id == BTN_EXPAND) {
					ImageButton ib = t.addExpandButton(context, rlS, mHSV);
					ib.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Switches between the plain grid and the horizontally scrolling one,
							// then rebuilds the points inside the newly visible container.
							mHSV = !mHSV;
							HorizontalScrollView hsv = (HorizontalScrollView) vp.findViewById(R.id.HSV);
							((RelativeLayout) vp.findViewById(R.id.DptPoint)).setVisibility(mHSV ? View.GONE : View.VISIBLE);
							hsv.setVisibility(mHSV ? View.VISIBLE : View.GONE);
							getPoints(false);
							showData();
						}
					});
					rlS.addView(ib, t.setParams(context));
				}
				t.verAlignId = saveVer;
			}
		}

		row++;
		return row;
	}

	/**
	 * Appends a row to either table with the current site and boring in the first two fields and
	 * fills defaults; returns false for a null table or one with no fields.
	 */
	private boolean addNewRecord(Table xTable) {
		if (xTable == null || xTable.fields == null) return false;
		int row = xTable.addRow();
		xTable.fields[0].set(row,Info.currentSite);
		xTable.fields[1].set(row,Info.currentBoring);
		if (xTable == tP)
			// default point increment
			tP.getField(cNamesP[2]).values.set(0, Util.formatNumber(mFormat, 0.3048F));
		else if (xTable == tS) {
			String s = tP.getField(cNamesP[2]).values.get(0); // point increment
			// An empty increment falls back to 0.3048.
			float pointInc = s.isEmpty() ? 0.3048F : Util.toFloat(s);
			if (row == 0) {
				xTable.getField(cNamesS[2]).set(row, Util.formatNumber(mFormat, 0));
			} else {
				// Each new point is one increment below the previous one: a previous "0.3048" plus
				// 0.3048 gives "0.6096", while row 0 starts at "0.0000".
				float prevDepth = Util.toFloat(xTable.getField(cNamesS[2]).values.get(row-1));
				float thisDepth = prevDepth + pointInc;
				xTable.getField(cNamesS[2]).set(row, Util.formatNumber(mFormat, thisDepth));
			}
		}
		return true;
	}

	/**
	 * Writes a field back to its table when it loses focus; the id range picks tS or tP, and the
	 * row comes from the id for grid cells or currentRow for the record.
	 */
	private View.OnFocusChangeListener AutoCalcData = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) return;
			Table xTable = tP;
			Field field = null;
			String inbox = "";
			int fieldID = 0;
			EditText ef = (EditText) v;

			field = (Field) ef.getTag();
			if (field == null) return;
			inbox = ef.getText().toString();
			fieldID = ef.getId();
			if (fieldID > BTN_COL_DEL) xTable = tS;
			if (xTable == null) return;
			int row = fieldID > BTN_COL_DEL ? Text.getRow(fieldID) : xTable.currentRow;
			if (row < 0 || row >= xTable.nbrRows()) return;

			if (!Text.hasChanged(ef, field, row)) return;
			
			String was = field.values.get(row);
			if (field.name.contains(Sql.DEPTH)) {
				float depth = Util.toFloat(inbox);
				// A parsed value of -1 in the record's depth field is replaced by a default
				// increment of 1 ft or 0.3048 m.
				if (depth == -1 && xTable == tP) {
					depth = mDepthUnits.equals("ft") ? 1F : 0.3048F;
				}
				// Entered metres with imperial units: 0.3048 becomes "1.000".
				if ((mDepthUnits.equals("m") || mDepthUnits.equals("m4")) && Units.isImperial()) {
					inbox = Util.formatNumber("%.3f", depth / 0.3048F);
				} else if (mDepthUnits.equals("ft") && ! Units.isImperial()) {
					inbox = Util.formatNumber(mFormat, depth * 0.3048F);
				} else if (depth > -1) {
					inbox = Util.formatNumber(Units.isImperial() ? "%.3f" : mFormat,  depth);
				}
				// Compared after conversion so a reformatted but equal value is not marked as
				// changed.
				if (Units.areEqual(inbox, was)) return;
			}
			
			field.update(row, inbox);
			Form.setSaveCancel(xTable);
			showData();
		}
	};

	/**
	 * Copies the current record, the dynamic fields and every point row into their views and
	 * refreshes the icons; does nothing while no site is selected.
	 */
	private void showData() {
		if (Info.currentSite.isEmpty()) return;
		if (tP != null && tP.nbrRows() > 0 && tP.nbrFields() > 0) {
			for (Text t : texts) {
				if ((t == null) || t.id > BTN_COL_DEL) continue;
				if (t.type == Text.ET || t.type == Text.EB) {
					if (t.tName.equals(tP.name)) {
						et = (EditText) vp.findViewById(t.id);
						if (et == null) continue;
						String inbox = "";
						Field field = tP.getField(t.fName);
						if (field != null) {
							inbox = field.values.get(tP.currentRow);
							// Only non-empty decimal depth fields are converted for display, the
							// reverse of what AutoCalcData stores.
							if (field.getType() == Field.DECIMAL && !inbox.isEmpty() && field.name.contains(Sql.DEPTH)) {
								if ((mDepthUnits.equals("m") || mDepthUnits.equals("m4")) && Units.isImperial()) {
									inbox = Util.formatNumber(mFormat, Util.toFloat(inbox) * 0.3048F);
								} else if (mDepthUnits.equals("ft") && !Units.isImperial()) {
									inbox = Util.formatNumber("%.2f", Util.toFloat(inbox) / 0.3048F);
								}
							}
						}
						et.setText(inbox);
						tv = (TextView) vp.findViewById(t.id + Text.UNIT_ID);
						if (tv != null && (field == null || field.name.contains(Sql.DEPTH))) {
							tv.setText(Units.display(mDepthUnits));
						}
					}
				}
			}
			// populate the selected dynamic fields
			int targetId = FLD_FIRST;
			for (String cName : dynamicFields) {
				et = (EditText) vp.findViewById(targetId);
				if (et != null) {
					Field field = tP.getField(cName);
					if (field != null) {
						String inbox = field.values.get(tP.currentRow);
						et.setText(inbox);
					}
				}
				targetId++;
			}
		}
		//show data points
		if (tS != null && tS.nbrRows() > 0) {
			for (int row = 0; row < tS.nbrRows(); row++) {
				int col = 2; // skip site and boring columns
				for (; col < tS.nbrFields(); col++) {
					et = (EditText) vp.findViewById(Text.getId(row, col));
					if (et == null) continue;
					Field field = null;
					field = tS.fields[col];
					if (field == null) continue;
					String inbox = field.values.get(row);
					if (field.getType() == Field.DECIMAL && !inbox.isEmpty() && field.name.contains(Sql.DEPTH)) {
						inbox = Units.convertTo(mDepthUnits, inbox);
					}
					et.setText(inbox);
					if (row == 0) {
						// Row 0 also sets the units label placed above each column header, showing
						// units only for depth.
						tv = (TextView) vp.findViewById(et.getId() + Text.UNIT_ID - 100);
						if (tv != null) {
							if (field.name.contains(Sql.DEPTH)) {
								tv.setText("(" + Units.display(mDepthUnits) + ")");
							} else {
								tv.setText("");
							}
						}
					}
				}
				// show + only on the bottom row
				tv = (TextView) vp.findViewById(Text.getId(row, col));
				if (tv != null) {
					tv.setVisibility(row == tS.nbrRows() - 1 ? View.VISIBLE : View.INVISIBLE);
				}
			}
		}
		Form.setIcons(vp, tP, tS);
		if (getUserVisibleHint()) { getActivity().setTitle(Info.activityTitle()); }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.complete_form:
				if (Form.saveData(vp)) {
					if (Info.formColumnar) {
						editingTable = Form.startMoreTables(context, getTableName(), "");
					} else {
						editingTable = Form.startTableForm(Info.getContext(), getTableName(), Info.currentSite, Info.currentBoring, Info.currentSample);
					}
				}
				break;
			case R.id.edit_lists:
				editingTable = Form.startEditLists(context, getTableName(), "");
				break;
			case R.id.select_fields:
				if (Form.saveData(vp)) {
					selectingFields = Form.startSelectFields(context, getTableName());
				}
				break;
			case R.id.trash:
				askTrashRecords();
				break;
			case R.id.delete_data:
				askDeleteRecord();
				break;
			}
		// Runs after any menu item so a changed depth unit preference is re-applied to the filters
		// and the display.
		mDepthUnits = Pref.getString(context, "geotab", "DptDepthUnits", "m");
		if (mDepthUnits.equals("m")) mDepthUnits = "m4";
		FieldFilter.conversionFilter(vp, mDepthUnits, "");
		showData();
		return false;
	}

	private void askTrashRecords() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setMessage(getResources().getString(R.string.DELETE_MSG2) + tS.name + " ?");
		builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				// anyFailed stays true only while every deleteRow call returns 1 or more; only
				// then is the grid rebuilt from the database.
				boolean anyFailed = true;
				for( int i = 0; i < tS.nbrRows(); i++) {
					// Deletes only rows carrying both the 0x10 bit and the 2 bit in their flags.
					if ((tS.flags.get(i) & 0x10) != 0 && ((tS.flags.get(i) & 2) != 0)) {
						if (tS.deleteRow(i) < 1) anyFailed = false;
					}
				}
				if (anyFailed) {
					// remove trash option
					Form.getMenu().findItem(R.id.trash).setVisible(false);
					Info.newData = true;
					getPoints(true);
					showData();
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				for( int i = 0; i < tS.nbrRows(); i++) {
					if ((tS.flags.get(i) & 0x10) != 0) {
						// Subtracting 16 clears the 0x10 bit, which the test above has just shown
						// is set, and the row's checkbox is unchecked to match.
						tS.flags.set(i, tS.flags.get(i) - 16);
						cb = (CheckBox) vp.findViewById(Text.getId(i, -1));
						cb.setChecked(false);
					}
				}
				// remove trash option
				Form.getMenu().findItem(R.id.trash).setVisible(false);
			}
		});
		Util.builderShow(builder);
	}

	private void askDeleteRecord() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setMessage(getResources().getString(R.string.DELETE_MSG) + tP.name + " ?");
		builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Points flagged with bit 2 are deleted first, then the record itself; the
				// activity closes only if every delete returned 1 or more.
				boolean anyFailed = true;
				for( int i = 0; i < tS.nbrRows(); i++) {
					if ((tS.flags.get(i) & 2) != 0) {
						if (tS.deleteRow(i) < 1) anyFailed = false;
					}
				}
				if (anyFailed && (tP.flags.get(0) & 2) != 0 && tP.deleteRow(0) < 1) anyFailed = false;
				if (anyFailed) {
					tP.clear();
					Info.newData = true;
					getActivity().finish();
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
			}
		});
		Util.builderShow(builder);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flags are static so they survive while another activity edits lists, fields or the
		// table; on return the activity restarts with form_name set so the form is rebuilt with
		// the new structure.
		if (editingTable || selectingFields) {
			Intent intent = getActivity().getIntent();
			intent.putExtra("form_name", mFormName);
			getActivity().finish();
			startActivity(intent);
		}
		editingTable = false;
		selectingFields = false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			Form.setCurrent(mFormName);
			Form.setView(vp);
		}
		// On leaving the page the form is saved, unless the orientation differs from the value
		// recorded at the last visibility change.
		if (isResumed()) {
			if (tP == null) return;
			if (isVisibleToUser) {
	            getActivity().setTitle(Info.activityTitle());
			} else {
				if (frmOrientation != Info.getOrientation(context)) {
					// cancelled visit due to orientation flip
				} else if (!Form.saveData(vp)) {
					Util.showMessage(getContext(), "", getResources().getString(R.string.SAVE_ERROR));
				}
			}
			// Recorded at every visibility change while resumed, so the next change can tell a
			// rotation from a page switch.
			frmOrientation = Info.getOrientation(context);
		} else {
			// requeststate and oncreateview not yet run
			newTable = true;
		}
	}

	/**
	 * The title is stored in the arguments under "msg".
	 */
	public static Dpt newInstance(String title) {
		Dpt frag1 = new Dpt();
		Bundle args = new Bundle();
		args.putString("msg", title);
		frag1.setArguments(args);
		return(frag1);
	}
	
	public static String getFormName() {
		return mFormName;
	}
}

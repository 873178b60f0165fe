/*
 * Shows one vane test for the current site and boring: a header record (test date, calibration
 * date, apparatus, K coefficient, blade, remark and any optional fields the user selected) above a
 * repeating list of points (depth, Su, Sur, remark). onCreateView builds header widgets from the
 * static texts array made by setTexts, then getPoints lays out one widget row per point through
 * addDataRow, and showData copies table values into widgets it finds by id. Edits go back into the
 * tables through the AutoCalcData focus listener. Saving goes through Form.saveData from the save
 * button, the plus sign, several menu items and the fragment being hidden. The tables tP and tS,
 * the texts array and the restart flags are static, so every instance shares them.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The tables, layout descriptors and restart flags are static, so they outlive one view; widget
 * references such as vp, rlP and rlS are per instance and are set again in onCreateView and
 * getPoints.
 */
public class Vane extends Fragment {

	private Context context;

	private static final int BTN_EXPAND  = 1095 ; //expand rows button

	/**
	 * LBL_FIRST and FLD_FIRST are placeholders for the optional fields: at LBL_FIRST,
	 * Text.addSelectedFields adds labels and fields together, and showData finds the optional
	 * editors at ids FLD_FIRST, FLD_FIRST + 1 and so on, in dynamicFields order.
	 */
	private static final int LBL_FIRST  = 700 ; //vane labels
	private static final int LBL_DATE_TEST = 101 ;
	private static final int LBL_DATE_CALIB = 102 ;
	private static final int LBL_APPARATUS  = 103 ;
	private static final int LBL_K_COEFF    = 104 ;
	private static final int LBL_BLADE  = 105 ;
	private static final int LBL_REMARK  = 109 ;
	private static final int FLD_FIRST  = 800 ; //vane data fields
	private static final int FLD_DATE_TEST = 152 ;
	private static final int FLD_DATE_CALIB = 153 ;
	private static final int FLD_APPARATUS  = 154 ;
	private static final int FLD_K_COEFF    = 155 ;
	private static final int FLD_BLADE  = 156 ;
	private static final int FLD_REMARK  = 157 ;
	/**
	 * The id ranges steer the code: onCreateView builds only entries with an id below LBL_COL_DEL
	 * as header widgets, addDataRow treats labels with ids between LBL_COL_DEL and BTN_COL_DEL as
	 * column headers, and AutoCalcData treats any view id above BTN_COL_DEL as a point-row cell.
	 */
	private static final int LBL_COL_DEL = 899 ;
	private static final int BTN_COL_DEL = 999 ; //vane point checkbox
	private static final int LBL_COL_DEPTH  = 902 ; //vane point labels
	private static final int LBL_COL_SU  = 903 ;
	private static final int LBL_COL_SUR    = 904 ;
	private static final int LBL_COL_REMARK = 905 ;
	private static final int FLD_COL_DEPTH  = 1002 ; //vane point data fields
	private static final int FLD_COL_SU  = 1003 ;
	private static final int FLD_COL_SUR    = 1004 ;
	private static final int FLD_COL_REMARK = 1005 ;

	// ----------------------------------------------------------

	private static final String mFormName = "Vane"; 

	private static final String tFrNameP = "SCISSOMETRE";
	private static final String tEnNameP = "VANE";
	/**
	 * This is evaluated once, at class load; onCreateView sets it again so that a later value of
	 * Info.frenchDatabase is picked up.
	 */
	private static String tNameP =  Info.frenchDatabase ? tFrNameP: tEnNameP ;

	private static final String tFrNameS = "RESISTANCE_SCISSO";
	private static final String tEnNameS = "VANE_POINT";
	private static String tNameS = Info.frenchDatabase ? tFrNameS : tEnNameS;
	/**
	 * Names of the optional header fields the user selected; set only when newTable is true.
	 * onCreateView and showData iterate it, so it must be set before either runs.
	 */
	private static String[] dynamicFields  ; 

	// The parallel arrays cFrNames and cEnNames contain french/english field names.
	private static final String [] cFrNamesP = { "NO_SITE", "NO_SONDAGE", "DATE_ESSAI", "DATE_CALIB", "NO_APPAREIL", "K_APPAREIL", "PALETTE", "REMARQUE"  } ;
	private static final String [] cEnNamesP = { "SITE_NO", "BORING_NO", "CARRIED_OUT_DATE", "DATE_CALIBRATION", "APPARATUS_NO", "APPARATUS_K", "BLADE", "REMARK"  } ;
	/**
	 * Index order matters: 0 and 1 are site and boring, which addNewRecord fills; 2 is the test
	 * date, which addNewRecord presets for new header rows; setTexts picks each widget's column by
	 * index.
	 */
	private static String [] cNamesP = ! Info.frenchDatabase ?  cEnNamesP : cFrNamesP ;

	private static final String [] cFrNamesS = { "NO_SITE", "NO_SONDAGE", "PROF", "SU", "SUR", "REMARQUE"  } ;
	private static final String [] cEnNamesS = { "SITE_NO", "BORING_NO", "DEPTH", "SU", "SUR", "REMARK"  } ;
	private static String [] cNamesS = ! Info.frenchDatabase ?  cEnNamesS : cFrNamesS ;

	/**
	 * tP holds the header record, and its widgets read row 0. tS holds the point rows, loaded
	 * ordered by the first three columns.
	 */
	private static Table tP  ;
	private static Table tS  ;
	private static final int nbrButtons = 2 ;
	private static final int nbrHidden = 2 ;

	private String sql = "" ;
	/**
	 * Layout descriptors built by setTexts; addDataRow copies entries for each row instead of
	 * changing them, so the templates keep their own ids.
	 */
	private static Text[] texts  ;

	private View vp ;
	private RelativeLayout rlP ;
	private RelativeLayout rlS ;
	private EditText editText ;
	private TextView textView ;
	private Button tb ;
	private CheckBox cb ;

	/**
	 * Set when a menu item opens another screen; onResume checks the two flags to restart the
	 * activity, then clears them.
	 */
	private static boolean editingTable = false ;
	private static boolean selectingFields = false ;
	/**
	 * Orientation recorded when the tables were loaded and on each visibility change;
	 * setUserVisibleHint saves only when it is unchanged.
	 */
	private static int frmOrientation =0 ;

	/**
	 * Number of point rows laid out so far; it is also the row index the plus sign uses for a new
	 * row.
	 */
	private int nbrRows = 0;
	/**
	 * Set to true in setUserVisibleHint while the fragment is not resumed; onCreateView and
	 * getPoints load tables from the database only then, and getPoints clears it.
	 */
	private boolean newTable = false;
	/**
	 * Selects which container holds the point rows: VanePointHSV (inside the horizontal scroller)
	 * when true, VanePoint otherwise. The expand button toggles it.
	 */
	private boolean mHSV = false;
	/**
	 * Display unit for depth, read from the VaneDepthUnits preference; stored depths go through
	 * Units.convertFrom on edit and Units.convertTo on display.
	 */
	private String mDepthUnits = "m" ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		vp = inflater.inflate(R.layout.vane, container, false);
		// Uses the container's context, so the container must not be null here.
		context = container.getContext();
		Info.setContext(context);	
		mDepthUnits = Pref.getString(context, "geotab", "VaneDepthUnits","m") ;

		final ImageButton btnSave = (ImageButton) vp.findViewById(R.id.btnSave);

		btnSave.setOnClickListener( new View.OnClickListener() {  		
			public void onClick(View v) {
				Form.saveData(vp);			
			}
		});

		// no action yet
		final ImageButton btnAdd = (ImageButton) vp.findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() { 

			public void onClick(View v) {
			}
		});

		final ImageButton btnCamera = (ImageButton) vp.findViewById(R.id.btnCamera);
		btnCamera.setOnClickListener(new View.OnClickListener() {  		
			public void onClick(View v) {
				Form.takePhoto(context);			
			}
		});

		final ImageButton btnDraw = (ImageButton) vp.findViewById(R.id.btnDraw);
		btnDraw.setOnClickListener(new View.OnClickListener() {  		
			public void onClick(View v) {
				Form.createDrawing(context);			
			}
		});

		// ------------------------------------------------------------------------

		String sTitle = getResources().getString(R.string.VANE_Form) ;
		Form.setHeaderTitle(vp, sTitle) ;

		rlP =(RelativeLayout) vp.findViewById(R.id.Vane);

		// dataBase language

		cNamesP  = ! Info.frenchDatabase ?  cEnNamesP : cFrNamesP ;
		tNameP = Info.frenchDatabase ? tFrNameP : tEnNameP ;
		cNamesS = ! Info.frenchDatabase ?  cEnNamesS : cFrNamesS ;
		tNameS = Info.frenchDatabase ? tFrNameS : tEnNameS ;

		// ----------------------------------------------------------

		setTexts() ; // Permanent array of predesigned labels, fields and buttons.

		// Only on this path is the header table read again; otherwise the static tP left by an
		// earlier view is reused. The table is built from the static column names and the selected
		// optional fields.
		if ( newTable ) {     

			frmOrientation = Info.getOrientation(context) ;
			dynamicFields = SelectFields.getList( Sql.VANE,  cNamesP )  ;
			tP = new Table(tNameP, cNamesP, Sql.make(tNameP, cNamesP, dynamicFields)); 
		}

		// A table with fewer fields than the static names is dropped, so the widgets are built
		// with a null table.
		if (tP == null || tP.nbrFields() < cNamesP.length){
			// fields missing, drop the table
			tP = null;
		}

		// Called again in getPoints once tS has been loaded; here tS may still be the old table or
		// null.
		Form.setViewTag(vp, mFormName, tP, tS) ; 

		if (tP != null) { 
			// Makes sure row 0 exists, because showData reads every header field from row 0.
			if (tP.nbrRows() == 0 ) {
				addNewRecord(tP); // insert an empty row, like a new row
			}
		}

		// Only entries with an id below LBL_COL_DEL belong to the header; this range includes the
		// LBL_FIRST and FLD_FIRST placeholders. The point rows are built afterwards by getPoints,
		// which must follow the tP block because it clears newTable.
		for ( Text text : texts ) {  
			if ( text.id < LBL_COL_DEL) {
				if ( text.type == Text.TV ) {  //labels
					if ( text.id == LBL_DATE_TEST ) {
						text.label = getResources().getString(R.string.VANE_DATE_TEST) ;
					} else if ( text.id == LBL_DATE_CALIB ) {
						text.label = getResources().getString(R.string.VANE_DATE_CALIB) ;
					} else if ( text.id == LBL_APPARATUS ) {
						text.label = getResources().getString(R.string.VANE_APPARATUS) ;
					} else if ( text.id == LBL_K_COEFF ) {
						text.label = getResources().getString(R.string.VANE_K_COEFF) ;
					} else if ( text.id == LBL_BLADE ) {
						text.label = getResources().getString(R.string.VANE_BLADE) ;
					} else if ( text.id == LBL_REMARK ) {
						text.label = getResources().getString(R.string.REMARK) ;
					}
					// extra space at end
					if ( text.id == LBL_REMARK && dynamicFields.length == 0 ) {
						text.bottom = 20;
					}
					if ( text.id == LBL_FIRST ) { 
						// if optional fields are selected.
						Text.addSelectedFields( context, rlP, vp, tP, dynamicFields, texts, LBL_FIRST, FLD_FIRST );
					} else {						
						textView = text.addTextView( context,  tP );
						rlP.addView(textView, text.setParams(context));
					}
				} else if (text.type == Text.ET || text.type == Text.EB ) {  //fields
					// FLD_FIRST is skipped because addSelectedFields already added the optional
					// editors together with their labels.
					if (text.id != FLD_FIRST) { // optional fields are added with their labels
						editText = text.addEditText(  context,  tP, 3);	
						// Depth fields get the unit conversion filter and the focus listener that
						// converts the typed value back to the stored unit.
						if (text.fName.contains(Sql.DEPTH)) {
							editText.setOnFocusChangeListener(AutoCalcData);
							FieldFilter.conversionFilter(editText, mDepthUnits, "");		
						}
						rlP.addView(editText, text.setParams(context));
						// EB entries get a drop-down button beside the editor; other editable
						// entries get a units label to their right.
						if (text.type == Text.EB) {
							Text textDDL = text.addDDL();
							ImageButton spinnerButton = textDDL.addImageButton(context, editText);	
							rlP.addView(spinnerButton, textDDL.setParams(context));
						} else {
							text.addUnitsRightOf(context, rlP);
						}
					} 
				}
			}
		}
		//--------------------------------------------------------------------------
		//repeating measures

		getPoints(false);
		setHasOptionsMenu(true); 

		// --------------------------------------------------------------------------

		mDepthUnits = Pref.getString(context, "geotab", "VaneDepthUnits","m") ;
		// Runs after both header and point widgets exist, because it locates every widget by id;
		// the depth unit preference is read again just before it.
		showData();

		return vp ;
	} 

	// -----------------------------------------------------------------------------------------

	private boolean getPoints(boolean requery){

		// Both containers are emptied, so widgets left over from the other scroll mode do not keep
		// the same ids as the new rows.
		Form.clearLayout( (RelativeLayout) vp.findViewById(R.id.VanePoint)) ;
		Form.clearLayout( (RelativeLayout) vp.findViewById(R.id.VanePointHSV)) ;

		rlS =(RelativeLayout) vp.findViewById(mHSV? R.id.VanePointHSV : R.id.VanePoint );
		cNamesS = ! Info.frenchDatabase ?  cEnNamesS : cFrNamesS ;
		tNameS = Info.frenchDatabase ? tFrNameS : tEnNameS ;

		// Reloads the points when the fragment was re-created or after a trash (requery). The
		// ORDER BY sorts on site, boring, then depth, and one empty row is appended after the
		// loaded rows so the list always ends with a blank entry line.
		if ( newTable || requery) {
			sql = Sql.make(tNameS, cNamesS );
			sql += " order by 1, 2, 3";
			tS = new Table(tNameS, cNamesS, sql);
			addNewRecord(tS); // insert an empty row, like a new row
			newTable = false;
		} 

		if (tS == null || tS.nbrFields() < cNamesS.length){
			// fields missing, drop the table
			tS = null;
		}

		Form.setViewTag(vp, mFormName, tP, tS) ;
		// With no table, one row of widgets is still laid out. The local nbrRows shadows the
		// field, which ends up equal to the row count.
		int nbrRows = (tS != null) ?  tS.nbrRows() : 1;

		for (int irow = 0; irow < nbrRows; irow++) {
			this.nbrRows  = addDataRow(irow);
		} 
		return true;
	}

	// -------------------------------------------------

	private int addDataRow(int irow){

		// The checkbox entry is the template for each row, and the four point-field entries must
		// follow it directly in texts, because their positions are computed from its index.
		int indexOfDel = Text.getIndex(texts, BTN_COL_DEL) ; // checkbox entry
		Text text = new Text(texts[indexOfDel] );
		// The code relies on a cell id being 100 more than the same cell in the row above, and 1
		// more than the cell to its left.
		text.id = Text.getId(irow, -1) ; // column -1 reserved for checkboxes

		int verAlignId = text.id ; // parameter y, vertical align 

		if (irow > 0) {
			// Rows after the first are placed below the matching checkbox of the previous row,
			// with 10 units of top margin.
			text.verAlignId = text.id - 100; // vertical align with row above
			text.verAlignType = Text.BLW;
			text.top = 10;
		}
		// Checkbox is always in column -1 even for followup rows.
		if ( text.type == Text.CB) {
			cb = text.addCheckBox(context, tS );
			rlS.addView(cb, text.setParams(context));				
		}

		// cNamesS has six names, so icol runs from 2 to 5 and builds four cells: depth, Su, Sur
		// and remark.
		for (int icol = 2; icol < cNamesS.length; icol++) { // skip site and boring columns

			// icol 2 maps to the entry right after the checkbox. Example: icol 5 (remark) reads
			// texts[indexOfDel + 4].
			Text cellText = new Text(texts[indexOfDel + 1 -2 + icol ] );
			cellText.id = Text.getId(irow, icol);
			if (icol == 2) {
				cellText.verAlignId = verAlignId; // parameter y
			} else {
				cellText.verAlignId = cellText.id - 1;  // vertical align with field on the left.
			}

			if (cellText.type == Text.ET || cellText.type == Text.EB ) {	

				// The last column, remark, gets the wide setting, with 40 or -40 passed depending
				// on mHSV; the other cells pass 4.
				if ( icol == cNamesS.length - 1 ) {
					editText = cellText.addEditText(  context,  tS, (mHSV) ? 40: -40); // wide field
				} else {
					editText = cellText.addEditText(  context, tS, 4); 
				}
				if (cellText.fName.contains(Sql.DEPTH)) {
					editText.setOnFocusChangeListener(AutoCalcData); 
				}
				rlS.addView(editText, cellText.setParams(context));

				if (cellText.type == Text.EB) {
					Text textDDL = cellText.addDDL() ;
					ImageButton spinnerButton = textDDL.addImageButton(context, editText);	
					rlS.addView(spinnerButton, textDDL.setParams(context));
				}
				// Each row gets its own plus sign after the last column; showData then makes only
				// the last row's sign visible.
				if (icol == cNamesS.length - 1) {
					// plus sign, to add another row.
					Text textPlus =  cellText.addPlus() ; 
					textView = textPlus.addTextView(context) ;
					textView.setTextSize(30);
					ClickArea.expandClickArea( textView, rlS ) ;
					textView.setOnClickListener(new View.OnClickListener() {  		
						public void onClick(View v) {

							// Moving focus first makes the field being edited lose focus, so
							// AutoCalcData stores its value before the save.
							editText = Text.getFocusableField(v, vp);

							if (editText != null) {
								editText.requestFocus();
							}

							if ( tS != null ) {

								int row = Text.getRow(v.getId());
								int flag = tS.flags.get(row) ;

								// A new row is added only when the clicked row's flag exceeds 1
								// and the save succeeds. Then a record is appended, its widget row
								// is built at index nbrRows, the values are shown, and focus goes
								// to column 2 (depth) of the new row.
								if ( flag > 1 ) {
									if ( Form.saveData(vp) ) {

										addNewRecord(tS);
										nbrRows  = addDataRow(nbrRows) ; // adds new row
										showData();
										editText = (EditText) vp.findViewById(Text.getId(nbrRows - 1, 2)); // focus on the new row
										editText.requestFocus();
									}
								}
							}
						}
					});
					rlS.addView(textView, textPlus.setParams(context));
				}
			}
		}

		// --------------------------------------------------------------------------------------------

		if (irow == 0) {  // first row

			// Column headers are built once, with the first row. Each header label is placed above
			// a blank units label, and the entry's verAlignId is saved and restored around this so
			// the shared template keeps its original anchor for later rebuilds.
			for ( Text text2 : texts ) {  // repeating data headers

				if (text2 != null) {

					verAlignId = text2.verAlignId; // save previous position
					if ( text2.type == Text.TV &&
							text2.id > LBL_COL_DEL && text2.id < BTN_COL_DEL ){

						text2.verAlignId =  text2.addUnitsAbove(context, rlS, " ").id;
						if ( text2.id == LBL_COL_DEPTH) {
							text2.label =  getResources().getString(R.string.DEPTH_ABBR) ;
						} else if ( text2.id == LBL_COL_SU) {
							text2.label =  "Su" ;						
						} else if ( text2.id == LBL_COL_SUR) {
							text2.label =  "Sur" ;						
						} else if ( text2.id == LBL_COL_REMARK) {
							text2.label =  getResources().getString(R.string.REMARK) ;						
						} 
						textView = text2.addTextView(context, tS);
						rlS.addView(textView,text2.setParams(context));					
					} else if ( text2.id == BTN_EXPAND ) { 	 // expand or shrink rows button for table scroll area.	
						// The expand button swaps which container is visible, then builds the rows
						// again in the other container and refills them.
						ImageButton btnExpand = text2.addExpandButton(context, rlS, mHSV) ;						
						btnExpand.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								mHSV = ! mHSV ;
								HorizontalScrollView scroller = (HorizontalScrollView ) vp.findViewById(R.id.HSV);
								((RelativeLayout) vp.findViewById(R.id.VanePoint)).setVisibility( mHSV ? View.GONE : View.VISIBLE);
								scroller.setVisibility( mHSV ? View.VISIBLE : View.GONE);
								getPoints(false);								
								showData();
							}
						});				
						rlS.addView(btnExpand, text2.setParams(context));
					}
					text2.verAlignId = verAlignId; // restore previous position
				}
			}
		}
		// Returns the number of rows laid out; callers use it as the index of the next row.
		return irow + 1;
	}


	// -----------------------------------------------------------------------------------------

	private View.OnFocusChangeListener AutoCalcData = new View.OnFocusChangeListener(){

		@Override
		public void onFocusChange(View fld, boolean hasFocus) {

			// Works only when focus leaves the field, so each edit is handled once, on exit.
			if ( hasFocus ) return ; // looking for leaving the field
			int row;
			String value;
			Table table = tP ;

			EditText editText = (EditText) fld;
			Field field = (Field) editText.getTag() ;
			if ( field == null ) return ;

			value = editText.getText().toString() ;

			int id = editText.getId() ;
			// Ids above BTN_COL_DEL belong to point cells, whose row comes from the id; header
			// fields use tP.currentRow.
			if ( id > BTN_COL_DEL ) {
				table = tS ;
			}
			if (table == null) return ;
			row = (id > BTN_COL_DEL ) ? Text.getRow(id) :  table.currentRow ;

			if (row >= 0 && row < table.nbrRows() ){
				if ( Text.hasChanged(editText, field, row) ){

					// A depth is converted from the display unit to the stored unit first. If
					// Units.areEqual finds it equal to the stored value, nothing is updated, so
					// re-showing an unchanged depth does not count as an edit.
					if ( field.name.contains(Sql.DEPTH)) {
						value = Units.convertFrom(mDepthUnits, value) ;
						boolean identical = Units.areEqual(field.values.get(row), value) ;
						if (identical) return ;
					}

					// After the field value changes, the save and cancel state is updated and all
					// widgets are refreshed.
					field.update(row, value);
					Form.setSaveCancel(table) ;		   	   
					showData(); 

				}
			}
		}
	};

	// -----------------------------------------------------------------------------------------

	private boolean addNewRecord(Table table){

		// Returns false without adding a row when there is no table or no fields.
		if (table == null || table.fields == null) return false ;

		// The value returned by addRow is used as the new row's index. Site and boring are set
		// from Info for both tables, so each new row belongs to the current boring.
		int count = table.addRow();
		table.fields[0].set(count, Info.currentSite);
		table.fields[1].set(count, Info.currentBoring);
		// Only the header row gets a preset value in field 2, the test date, set to the current
		// time; in tS field 2 is depth and stays empty.
		if (table == tP) {
			table.fields[2].values.set(count,Util.getDate("yyyy-MM-dd HH:mm")) ;
		} 
		return true;
	}

	// -----------------------------------------------------------------------------------------

	private void showData(){

		// Nothing is shown until a site is set.
		if (Info.currentSite.isEmpty()) {
			return ;
		}

		// Header editors take their values from row 0 of tP and are matched by table name and
		// field name.
		if ( tP != null && tP.nbrRows() > 0 && tP.nbrFields() > 0 ) {
			for ( Text text : texts ) {  
				if (text != null) {
					if ( text.id <=  BTN_COL_DEL) {
						if ( text.type == Text.ET|| text.type == Text.EB ) {  //fields 
							if ( text.tName.equals(tP.name) ) {								 
								editText = (EditText) vp.findViewById(text.id);
								if ( editText != null) {
									Field field = tP.getField(text.fName);
									if (field != null){
										String value = field.values.get(0); // row 0
										// On the MTQ app, decimal depth and length values are
										// shown with two decimals, for example 3.456 becomes 3.46.
										if ( field.getType() == Field.DECIMAL && Info.appMTQ) {
											if ( ! value.isEmpty() ) {
												if (field.name.contains(Sql.DEPTH) || field.name.contains(Sql.LENGTH)){
													value = Util.formatNumber("%." + 2 + "f", Util.toFloat(value));
												}
											}
										}	
										editText.setText(value); 
									}
								}
							}
						}
					}
				}
			}

			// The optional editors are found by consecutive ids starting at FLD_FIRST and read
			// tP.currentRow rather than row 0.
			int id=FLD_FIRST;
			for (String fieldName : dynamicFields) {
				editText = (EditText) vp.findViewById(id++);
				if (editText != null && tP != null){
					Field field = tP.getField(fieldName); 
					if (field != null){
						editText.setText(field.values.get(tP.currentRow));
					}
				}
			}
		}

		// ----------------------------------------		

		if (tS != null && tS.nbrRows() > 0 ) {  
			// Point cells are found by row and column id; columns 0 and 1 (site and boring) have
			// no cell.
			for ( int irow = 0; irow < tS.nbrRows(); irow++){
				for ( int icol = 2; icol < tS.nbrFields(); icol++){ // skip column 0, 1				
					editText = (EditText) vp.findViewById(Text.getId(irow, icol));
					if ( editText != null) {
						Field field = tS.fields[icol] ;	
						if (field != null) {
							String value = field.values.get(irow);
							// Decimal depths are converted to the display unit; names containing
							// SU are shown with one decimal, for example 12.34 becomes 12.3.
							if ( field.getType() ==  Field.DECIMAL && ! value.isEmpty() ) {
								if (field.name.contains(Sql.DEPTH)) {
									value = Units.convertTo(mDepthUnits, value);
								} else if (field.name.contains( "SU") ) { // any Su, Sur, Suu
									value = Util.formatNumber("%." + 1 + "f", Util.toFloat(value));
								}
							}
							editText.setText(value);
							if (irow == 0) {
								// The units label above a column is found by offset from the
								// first-row cell id; only the depth column's label gets a unit,
								// for example "(m)".
								textView = (TextView) vp.findViewById(editText.getId() + Text.UNIT_ID -100) ; // units label above the column
								if (textView != null ) {
									if (  field.name.contains(Sql.DEPTH)) {
										textView.setText("(" + Units.display(mDepthUnits) + ")");
									}

								}
							}
						}
					}
				}
				// The plus sign uses column nbrFields of each row. Only the last row shows it;
				// earlier rows keep it INVISIBLE, so it still takes up its space.
				textView = (TextView) vp.findViewById(Text.getId(irow, tS.nbrFields() )); //'+' sign or space
				if (textView != null) {
					textView.setVisibility ( (irow == tS.nbrRows() - 1 )  ? View.VISIBLE : View.INVISIBLE);
				}
			}
		}

		// Icons and the activity title are updated after any refresh, including when no table has
		// rows.
		Form.setIcons(vp, tP, tS) ;
		if (this.getUserVisibleHint()){
			getActivity().setTitle( Info.activityTitle());
		}
	}


	// -----------------------------------------------------------------------------------------


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		switch (itemId){
		case R.id.select_fields:
			// Field selection starts only after a successful save, and selectingFields makes
			// onResume restart the activity to show the new layout.
			if ( Form.saveData(vp) ) {
				selectingFields = Form.startSelectFields(context, Sql.VANE );
			}
			break;

		case R.id.edit_lists:
			editingTable = Form.startEditLists(context, getTableName(), "");
			break;

		case R.id.complete_form:
			if ( Form.saveData(vp) ) {
				// Completing the form opens either the columnar view or the table form for the
				// current site, boring and sample, depending on Info.formColumnar.
				if (  Info.formColumnar ) {  
					editingTable = Form.startMoreTables(context, Sql.VANE, "");         
				} else {   
					editingTable = Form.startTableForm(Info.getContext(), Sql.VANE, Info.currentSite, Info.currentBoring , Info.currentSample);  
				}
			}
			break;
		case R.id.trash:			
			askTrashRecords();
			break;

		case R.id.delete_data:
			askDeleteRecord();
			break;
		}

		// After every menu action, the depth unit is read again and the filter is reapplied to the
		// point container before refreshing; returning false leaves the event to other handlers.
		mDepthUnits = Pref.getString(context, "geotab", "VaneDepthUnits","m") ;
		FieldFilter.conversionFilter(rlS, mDepthUnits, "") ;	

		showData();
		return false;
	}

	//---------------------------------------------------------------------------------------------
	
	private void askTrashRecords() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		String message  = getResources().getString(R.string.DELETE_MSG2) ;
		// Expects tS to be loaded, since the message uses its name.
		builder.setMessage( message  + tS.name + " ?");

		builder.setPositiveButton(getResources().getString(R.string.YES),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						boolean OK = true;
						// Only rows whose flag has both bit 0x10 and bit 0x02 set are deleted;
						// rows with only 0x10 are left alone.
						for (int row=0; row < tS.nbrRows(); row++) {
							if (((tS.flags.get(row)) & 0x10) != 0) {
								if (((tS.flags.get(row)) & 0x02) != 0) {
									long nb = tS.deleteRow(row);
									if (nb < 1) {
										OK = false;
									}
								}
							}
						}
						// On success the trash item is hidden and the points are read again from
						// the database (requery) before being shown. If any delete failed, the
						// view is left as it was.
						if (OK) {  
							// update view
							MenuItem item = Form.getMenu().findItem(R.id.trash) ;	
							item.setVisible(false);
							Info.newData = true;
							getPoints(true);
							showData();
						} 
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Subtracting 16 only when bit 0x10 is set clears that bit, and the row's checkbox
				// in column -1 is unchecked to match.
				for (int row=0; row < tS.nbrRows(); row++) {	  	    
					int flag = tS.flags.get(row) ;
					if ((flag & 0x10) != 0) {
						flag -= 16 ;
						tS.flags.set(row, flag) ;
						CheckBox cb = (CheckBox) vp.findViewById(Text.getId(row,-1)) ;
						cb.setChecked(false) ;
					}
				}
				MenuItem item = Form.getMenu().findItem(R.id.trash) ;	
				item.setVisible(false);
			}
		});
		Util.builderShow(builder);
	}


	//---------------------------------------------------------------------------------------------

	private void askDeleteRecord() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		String message  = getResources().getString(R.string.DELETE_MSG) ;
		builder.setMessage( message  + tP.name + " ?");
		builder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

				boolean OK = true;
				// Deletes every point row whose flag has bit 0x02, then header row 0 if its flag
				// has that bit; a header without that bit leaves OK unchanged.
				for (int row=0; row < tS.nbrRows(); row++) {
					int flag = tS.flags.get(row) ;
					if ((flag & 0x02) != 0) { 
						long nb = tS.deleteRow(row);
						if (nb < 1) {  OK = false; }
					}
				}

				if (OK) {
					OK = (tP.flags.get(0) & 0x02) != 0 ? tP.deleteRow(0) > 0 : OK ;
				}

				// Only after every delete succeeds is the header table cleared and the activity
				// closed.
				if (OK) {
					tP.clear() ; 
					Info.newData = true;
					getActivity().finish();	// close the form
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		Util.builderShow(builder);
	}


	// -----------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------

	public static Vane newInstance(String title) {
		Vane frag1 = new Vane();
		Bundle args = new Bundle();
		// The title is stored in the arguments under the key msg.
		args.putString("msg", title);
		frag1.setArguments(args);
		return(frag1);
	}

	public static String getFormName() {
		return mFormName;
	}

	/**
	 * Returns the header table name for the language chosen at the last refresh.
	 */
	public static String getTableName() {
		return tNameP;
	}

	/**
	 * Returns only the static header columns, without the optional fields.
	 */
	public static String[] staticFields() {
		return cNamesP;
	}



	@Override
	public void onResume() {

		super.onResume();
		if (editingTable || selectingFields) {

			// force re-layout by restarting the activity.
			// triggered when layout to show data have been
			// edited or fields have been added or deleted.

			Intent intent = getActivity().getIntent();
			// The form name is put in the restart intent so the same form opens again.
			intent.putExtra("form_name", mFormName) ;
			getActivity().finish();
			startActivity(intent);		
		}
		// The flags are cleared on every resume, so each menu action triggers at most one restart.
		editingTable = false;
		selectingFields = false;
	}

	/**
	 * Saves the data when the fragment is hidden.
	 */
	@Override
	public void setUserVisibleHint(boolean visible) {
		// When visible, the fragment registers itself as the current form and view for the Form
		// helpers.
		super.setUserVisibleHint(visible);
		if (visible) {
			Form.setCurrent(mFormName);
			Form.setView(vp);
		}

		// Before the fragment is resumed, the only effect is to mark the tables for reloading in
		// the next onCreateView.
		if (this.isResumed()){
			if (tP == null) return ;

			if (visible) {
				getActivity().setTitle( Info.activityTitle());

			} else { // save data 
				// Hiding saves only when the orientation has not changed since it was last
				// recorded, so a visibility change caused by rotation does not trigger a save.
				if (frmOrientation == Info.getOrientation(context)){
					if ( ! Form.saveData(vp) ) {
						String msg = getResources().getString(R.string.SAVE_ERROR) ;
						Util.showMessage(getContext(), "", msg);
					}
				} 
			}
			frmOrientation = Info.getOrientation(context);
		} else {
			newTable = true;
		}
	}

	private void setTexts() {

		// W is the vertical gap between consecutive header label rows.
		final int W = 25 ; // vertical distance between 2 left rows 
		// Each header label is anchored to the label above it, and its field to the label and to
		// the field above; the on-screen order is test date, apparatus, blade, calibration date, K
		// coefficient, remark, then the optional placeholders. The BTN_COL_DEL entry must come
		// directly before the four point fields in column order, because addDataRow reads them by
		// offset.
		texts = new Text[] { 

				new Text(tNameP, cNamesP[2], 1, LBL_DATE_TEST,  10,   -1, 9,  -1, 20, W, 0,0 ), 
				new Text(tNameP, cNamesP[2], 3, FLD_DATE_TEST,  4, LBL_DATE_TEST,    5, LBL_DATE_TEST  ,100, 0, 0 , 0, 8),

				new Text(tNameP, cNamesP[4], 1, LBL_APPARATUS,  3, LBL_DATE_TEST, 5, LBL_DATE_TEST, 0, W, 0,0 ),
				new Text(tNameP, cNamesP[4], 3, FLD_APPARATUS,  4, LBL_APPARATUS, 5, FLD_DATE_TEST , 0, 0, 0,0, 10),

				new Text(tNameP, cNamesP[6], 1, LBL_BLADE,  3, LBL_APPARATUS,  5, LBL_APPARATUS , 0, W, 0,0 ),
				new Text(tNameP, cNamesP[6], 3, FLD_BLADE,  4, LBL_BLADE,    5, FLD_APPARATUS ,   0, 0, 0,0, 10),

				new Text(tNameP, cNamesP[3], 1, LBL_DATE_CALIB,  3, LBL_BLADE,     5, LBL_BLADE , 0, W, 0,0 ),
				new Text(tNameP, cNamesP[3], 3, FLD_DATE_CALIB,  4, LBL_DATE_CALIB,  5, FLD_BLADE ,   0, 0, 0,0, 8),

				new Text(tNameP, cNamesP[5], 1, LBL_K_COEFF,  3, LBL_DATE_CALIB,       5, LBL_DATE_CALIB , 0, W, 0,0 ),
				new Text(tNameP, cNamesP[5], 2, FLD_K_COEFF,  4, LBL_K_COEFF,      5, FLD_DATE_CALIB ,  0, 0,0,0, 4),

				new Text(tNameP, cNamesP[7], 1, LBL_REMARK,  3, LBL_K_COEFF,     5, LBL_K_COEFF , 0, W, 0,0 ),
				new Text(tNameP, cNamesP[7], 3, FLD_REMARK,  4, LBL_REMARK,    5, FLD_K_COEFF ,   0, 0,40,0, -80),

				new Text(tNameP,  "", 				   1, LBL_FIRST,  3, LBL_REMARK,   5, LBL_REMARK , 0, W, 0,0),
				new Text(tNameP,  "", 				   2, FLD_FIRST,  4, LBL_FIRST,   5, FLD_REMARK , 0,0,0,0,0),

				// DB utilities
				new Text("",  "", 				  6, BTN_COL_DEL,   10,    -1, 9,  -1, 10 , 75, 0, 0),

				// repeating data
				new Text(tNameS,  cNamesS[2], 2, FLD_COL_DEPTH,    8, BTN_COL_DEL,   1, BTN_COL_DEL , 10, 0,    0,0),
				new Text(tNameS,  cNamesS[3], 2, FLD_COL_SU,       8, BTN_COL_DEL,   1, FLD_COL_DEPTH ,10, 0,    0,0),
				new Text(tNameS,  cNamesS[4], 2, FLD_COL_SUR,      8, BTN_COL_DEL,   1, FLD_COL_SU ,   10, 0,    0, 0),
				new Text(tNameS,  cNamesS[5], 3, FLD_COL_REMARK,   8, BTN_COL_DEL,   1, FLD_COL_SUR ,   10, 0,   60, 0, -80),

				new Text(tNameS,  cNamesS[2],    1, LBL_COL_DEPTH,  2, FLD_COL_DEPTH,   7, FLD_COL_DEPTH , 0, 0,    0,0),
				new Text(tNameS,  cNamesS[3],    1, LBL_COL_SU,     2, FLD_COL_SU,      7, FLD_COL_SU ,    0, 0, 0, 0),
				new Text(tNameS,  cNamesS[4],    1, LBL_COL_SUR,    2, FLD_COL_SUR,     7, FLD_COL_SUR ,   0, 0, 0,0),
				new Text(tNameS,  cNamesS[5],    1, LBL_COL_REMARK, 2, FLD_COL_REMARK,  5, FLD_COL_REMARK , 0, 0, 0,0),
				// expand button
				new Text("",   "",    1, BTN_EXPAND,  10,  -1, 11,  -1,  0,0,0,0)	
		}; 		
	}
}

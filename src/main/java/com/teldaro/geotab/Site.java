/*
 * Shows and edits one site record. It queries the current site into a shared table and builds
 * labels, edit fields and two pairs of toggles into a relative layout from the texts descriptors.
 * When the table comes back empty it adds a default row and, if this form is current, asks for a
 * new site key in a dialog that rejects empty or existing keys. The toggles write into the current
 * row, and showData copies the row back into the views. Data is saved from the save button, from
 * menu actions, and when the page is hidden with the orientation unchanged; onResume restarts the
 * activity after list editing or field selection.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Site extends Fragment {

	private static final String mFormName = "Site";

	public static String getFormName() { return mFormName; }

	/**
	 * Set by setUserVisibleHint while the fragment is not resumed; onCreateView then rebuilds the
	 * query and tP, and resets it, so the table is only replaced on that path.
	 */
	private boolean       newTable = false;
	private String        previousSite = "";
	private View          vp;
	/**
	 * Static flags set by menu actions that open another screen; onResume reads them to restart
	 * the activity and then clears both.
	 */
	private static boolean selectingFields;
	private static boolean editingTable;
	/**
	 * Extra column names chosen for the site form; their edit fields are found in showData by ids
	 * counting up from FLD_FIRST in this array's order.
	 */
	private static String[] dynamicFields;
	private static final int     FLD_FIRST = 800;
	/**
	 * Orientation recorded when the table was built or visibility last changed; a hidden page only
	 * saves if it still matches, so a rotation alone does not save.
	 */
	private static int frmOrientation;

	private Context context;
	private TextView tv;
	private TextView tvb;
	private EditText et;
	private CheckBox cb;
	private Button tb;
	private RelativeLayout rlP;
	private RelativeLayout rlS;
	private Button[] btnsSys = new Button[2];
	private Button[] btnsNad = new Button[2];
	/**
	 * Static lists refilled by each onCreateView; index 0 is MTM or NAD83 and index 1 is UTM or
	 * NAD27, matching setSys and setNad.
	 */
	private	static			ArrayList<TextView> tvbSysArray = new ArrayList<TextView>();
	private	static			ArrayList<TextView> tvbNadArray = new ArrayList<TextView>();

	private String sql = ""; 

	/**
	 * tP holds the site rows for the current site; tS is only passed along to Form together with
	 * tP.
	 */
	private static Table	tS;
	private static Table	tP;

	private static final	String	tFrNameP =	"SITE";
	private static final	String	tEnNameP =	"SITE";

	/**
	 * French and English names are index-aligned, and the code reads columns by position (2
	 * coordinate system, 3 datum, 7 unit system), so both arrays must keep this order.
	 */
	private static final	String[]	cFrNamesP =				{"NO_SITE", "NO_STRUCTURE",
											"SYST_COORD", "SYST_NAD",
										 	"ZONE", "LOCALISATION", "DESCRIPTION", "SYST_UNIT"};
	private static final	String[]	cEnNamesP =				{"SITE_NO", "STRUCTURE_NO",
											 "COORD_SYST", "NAD",
											 "ZONE", "LOCATION", "DESCRIPTION", "UNIT_SYSTEM"};
	
	/**
	 * Chosen once at class load; onCreateView recomputes both so the current frenchDatabase
	 * setting is used.
	 */
	private static			String[]	cNamesP =	!Info.frenchDatabase ? cEnNamesP : cFrNamesP;
	private static			String		tNameP =	Info.frenchDatabase ? tFrNameP : tEnNameP;

	private static			Text[]	texts;

	private static	final	int			LBL_FIRST = 700;
	private static	final	int			LBL_SITE_NO = 100;
	private static	final	int			LBL_STRUCTURE = 101;
	private static	final	int			LBL_COORDINATE = 102;
	private static	final	int			LBL_ZONE = 103;
	private static	final	int			LBL_UNITS = 104;
	private static	final	int			LBL_LOCATION = 105;
	private static	final	int			LBL_DESCRIPTION = 106;

	/**
	 * Toggle ids must stay consecutive: showData turns an index into an id by adding it to TVB_MTM
	 * or TVB_NAD83, e.g. UTM gives 1 + 152 = 153.
	 */
	private static	final	int			TVB_MTM = 152;
	private static	final	int			TVB_UTM = 153;
	private static	final	int			TVB_NAD83 = 154;
	private static	final	int			TVB_NAD27 = 155;

	private static	final	int			FLD_SITE_NO = 150;
	private static	final	int			FLD_STRUCTURE = 151;
	private static	final	int			FLD_ZONE = 156;
	private static	final	int			FLD_UNITS = 157;
	private static	final	int			FLD_LOCATION = 158;
	private static	final	int			FLD_DESCRIPTION = 159;
	
	/**
	 * The LBL_FIRST and FLD_FIRST entries mark where selected fields go; onCreateView hands
	 * LBL_FIRST to Text.addSelectedFields and skips FLD_FIRST.
	 */
	private void setTexts() {
		texts = new Text[]{ new Text(tNameP, cNamesP[0], 1, LBL_SITE_NO, 10, -1, 9, -1, 20, 25, 0, 0, 0),
							new Text(tNameP, cNamesP[0], 2, FLD_SITE_NO, 4, LBL_SITE_NO, 5, LBL_SITE_NO, 100, 0, 0, 0, 10),

							new Text(tNameP, cNamesP[1], 1, LBL_STRUCTURE, 3, LBL_SITE_NO, 5, LBL_SITE_NO, 0, 25, 0, 0),
							new Text(tNameP, cNamesP[1], 3, FLD_STRUCTURE, 4, LBL_STRUCTURE, 5, FLD_SITE_NO, 0, 0, 0, 0, 10),
						
							new Text(tNameP, cNamesP[7], 1, LBL_UNITS, 4, LBL_STRUCTURE, 1, FLD_STRUCTURE, 40, 0, 0, 0),
							new Text(tNameP, cNamesP[7], 3, FLD_UNITS, 4, LBL_STRUCTURE, 1, LBL_UNITS, 5, 0, 0, 0, 3),

							new Text(tNameP, cNamesP[2], 1, LBL_COORDINATE, 3, LBL_STRUCTURE, 5, LBL_SITE_NO, 0, 25, 0, 0),
							new Text("", "MTM", 8, TVB_MTM, 4, LBL_COORDINATE, 5, FLD_SITE_NO, 0, 0, 0, 0),
							new Text("", "UTM", 8, TVB_UTM, 4, LBL_COORDINATE, 1, TVB_MTM,  20, 0, 0, 0),
							new Text("", "NAD83", 8, TVB_NAD83, 4, LBL_COORDINATE, 1, TVB_UTM,  75, 0, 0, 0),
							new Text("", "NAD27", 8, TVB_NAD27, 4, LBL_COORDINATE, 1, TVB_NAD83,  20, 0, 0, 0),

							new Text(tNameP, cNamesP[4], 1, LBL_ZONE, 3, LBL_COORDINATE, 5, LBL_SITE_NO, 0, 25, 0, 0),
							new Text(tNameP, cNamesP[4], 2, FLD_ZONE, 4, LBL_ZONE, 5, FLD_SITE_NO, 0, 0, 0, 0, 3),

							new Text(tNameP, cNamesP[5], 1, LBL_LOCATION, 3, LBL_ZONE, 5, LBL_SITE_NO, 0, 25, 0, 0, 0),
							new Text(tNameP, cNamesP[5], 3, FLD_LOCATION, 4, LBL_LOCATION, 5, FLD_SITE_NO, 0, 0, 40, 0, -80),

							new Text(tNameP, cNamesP[6], 1, LBL_DESCRIPTION, 3, LBL_LOCATION, 5, LBL_SITE_NO, 0, 25, 0, 0),
							new Text(tNameP, cNamesP[6], 3, FLD_DESCRIPTION, 4, LBL_DESCRIPTION, 5, FLD_SITE_NO, 0, 0, 40, 0, -80),

							new Text(tNameP, "", 1, LBL_FIRST, 3, LBL_DESCRIPTION, 5, LBL_SITE_NO, 0, 0, 0, 0),
							new Text(tNameP, "", 2, FLD_FIRST, 4, LBL_FIRST, 5, FLD_SITE_NO, 0, 0, 0, 0),
																												};
	}

	public static String getTableName() { return tNameP; }

	public static String[] staticFields() { return cNamesP ; }

	public Site() {super();}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		vp = inflater.inflate(R.layout.site, container, false); 

		context = container.getContext(); 
		Info.setContext(context);

		ImageButton btns = vp.findViewById(R.id.btnSave);
		btns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Form.saveData(vp);
			}
		});

		Form.setHeaderTitle(vp, getResources().getString(R.string.SITE_Form));

		RelativeLayout rl = vp.findViewById(R.id.Site);

		cNamesP =		Info.frenchDatabase ? cFrNamesP : cEnNamesP;
		tNameP =		Info.frenchDatabase ? tFrNameP : tEnNameP;
		
		setTexts();

        // The query selects the static columns plus the selected fields for the current site, with
        // the key passed through quote.
        if (newTable) {
			frmOrientation = Info.getOrientation(context);
			dynamicFields = SelectFields.getList(Sql.SITE, cNamesP);
			sql = Sql.select(cNamesP, dynamicFields);
			sql += Sql.from(tNameP);
			sql += " where " + Sql.SITE_NO + " = " + quote(Info.currentSite);

			tP = new Table(tNameP, cNamesP, sql); 

			newTable = false;
		}

		// A table with fewer fields than the static columns is dropped, so later code sees null
		// rather than reading positions such as fields[7].
		if (tP == null || tP.nbrFields() < cNamesP.length) {
			tP = null;
		}

		Form.setViewTag(vp, "Site", tP, tS);

		// No row means the current site does not exist yet; a default row is added, and the key
		// prompt only appears when this page is the current form.
		if (tP != null && tP.nbrRows() == 0) {
			addNewRecord(tP);

			if (Form.getCurrent() == Form.getIndex("Site")) {
				askForKey(true, null);
			}
		}

		for (Text txt : texts) {
			if (txt.type == Text.TVB) {
				tvb = txt.addTextViewButton(context);

				// The value returned for the clicked view is read by setSys as 0 for MTM and 1 for
				// UTM; the NAD pair works the same through setNad.
				if (txt.id == TVB_MTM || txt.id == TVB_UTM) {
					tvb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Integer i = Text.listenTextViewButton(tvbSysArray, v.getId());
							setSys(i);
						}
					});
				}

				if (txt.id == TVB_NAD83 || txt.id == TVB_NAD27) {
					tvb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Integer i = Text.listenTextViewButton(tvbNadArray, v.getId());
							setNad(i);
						}
					});
				}
				rl.addView(tvb, txt.setParams(context));
			}
			else {
				if (txt.type == Text.TV) {
					if (txt.id == LBL_SITE_NO) {txt.label = getResources().getString(R.string.SITE_SITE_NO);}
					else
					if (txt.id == LBL_STRUCTURE) {txt.label = getResources().getString(R.string.SITE_STRUCTURE_NO);}
					else
					if (txt.id == LBL_COORDINATE) {txt.label = getResources().getString(R.string.SITE_COORD);}
					else
					if (txt.id == LBL_ZONE) {txt.label = getResources().getString(R.string.SITE_ZONE);}
					else
					if (txt.id == LBL_UNITS) {txt.label = getResources().getString(R.string.SITE_UNITS);}
					else
					if (txt.id == LBL_LOCATION) {txt.label = getResources().getString(R.string.LOCATION);}
					else
					if (txt.id == LBL_DESCRIPTION) {txt.label = getResources().getString(R.string.DESCRIPTION);}

					// With no selected fields the description label is the last one, so it gets
					// bottom set to 20.
					if (txt.id == LBL_DESCRIPTION && dynamicFields.length == 0) {txt.bottom = 20;}

					if (txt.id == LBL_FIRST) {Text.addSelectedFields(context, rl, vp, tP, dynamicFields, texts, LBL_FIRST, FLD_FIRST);} 

					else {
						tv = txt.addTextView(context, tP);
						rl.addView(tv, txt.setParams(context));
					}
				}
				else
				if (txt.type == Text.ET || txt.type == Text.EB) {
					// Selected fields were already created by Text.addSelectedFields at LBL_FIRST.
					if (txt.id == FLD_FIRST) {continue;}

					et = txt.addEditText(context, tP, 3);


					// The site number cannot be typed into; tapping it opens the key dialog in
					// rename mode.
					if (txt.id == FLD_SITE_NO) {et.setFocusable(false); et.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {askForKey(false, null);}});
					}

					rl.addView(et, txt.setParams(context));

					if (txt.type == Text.EB) {
						Text txtD = txt.addDDL();
						rl.addView(txtD.addImageButton(context, et), txtD.setParams(context));						
					}

				}
			}
		}

		// Filled after the loop because the toggle views only exist in vp once added; clearing
		// drops views from an earlier instance.
		tvbSysArray.clear();
		tvbSysArray.add((TextView) vp.findViewById(TVB_MTM));
		tvbSysArray.add((TextView) vp.findViewById(TVB_UTM));

		tvbNadArray.clear();
		tvbNadArray.add((TextView) vp.findViewById(TVB_NAD83));
		tvbNadArray.add((TextView) vp.findViewById(TVB_NAD27));

		setHasOptionsMenu(true);

		showData();
				
		return vp;
	}

	/**
	 * 0 stores "MTM", 1 stores "UTM", any other value stores an empty string in field 2 of the
	 * current row.
	 */
	private void setSys(int v) {
		if (tP == null) {
			return;
		}
		String s = "";
		if (v == 0) {s = "MTM";} 
		else
		if (v == 1) {s = "UTM";}
		tP.fields[2].update(tP.currentRow, s);
		Form.setSaveCancel(tP);
	}
	
	/**
	 * Matches by substring, MTM first, so a value such as "UTM 18" gives 1 and a value with
	 * neither gives -1.
	 */
	private int getSys() {
		if (tP == null) {
			return -1;
		}
		String s = tP.fields[2].values.get(tP.currentRow);
		if (s.contains("MTM")) {return 0;}
		if (s.contains("UTM")) {return 1;}
		return -1;
	}

	private void setNad(int v) {
		if (tP == null) {
			return;
		}
		String s = "";
		if (v == 0) {s = "NAD83";} 
		else
		if (v == 1) {s = "NAD27";}
		tP.fields[3].update(tP.currentRow, s);
		Form.setSaveCancel(tP);
	}
	
	/**
	 * Matches on "83" or "27" alone, so any text containing 83 gives 0.
	 */
	private int getNad() {
		if (tP == null) {
			return -1;
		}
		String s = tP.fields[3].values.get(tP.currentRow);
		if (s.contains("83")) {return 0;}
		if (s.contains("27")) {return 1;}
		return -1;
	}

	/**
	 * Columns 2 to 4 first copy row 0, then 2 and 3 are overwritten with MTM and NAD83, so only
	 * column 4 keeps the copied value; column 7 gets "SI" and the rest are empty. The current
	 * boring is cleared because it belonged to the previous site.
	 */
	private boolean addNewRecord(Table tP) {
		if (tP != null && tP.fields != null) {
			int row = tP.addRow();
			if (tP.nbrRows() > 0) {
				int c = 0;
				for (Field fld : tP.fields) {
					fld.set(row, (c >= 2 && c <= 4) ? fld.get(0) : "");
					if (c == 2) {fld.set(row, "MTM");}
					if (c == 3) {fld.set(row, "NAD83");}
					if (c == 7) {fld.set(row, "SI");}					
					c++;
				}
				Info.currentBoring = "";
			}
			tP.currentRow = row;
			return true;
		}
		return false;
	}

	/**
	 * Nothing is shown without a current site. When no system or datum is stored, 0 is passed
	 * instead of a toggle id.
	 */
	private void showData() {
		if (Info.currentSite.isEmpty()) {
			return;
		}

		if (getSys() < 0) {Text.listenTextViewButton(tvbSysArray, 0);} 
		else
		{Text.listenTextViewButton(tvbSysArray, getSys() + TVB_MTM);}

		if (getNad() < 0) {Text.listenTextViewButton(tvbNadArray, 0);}
		else
		{Text.listenTextViewButton(tvbNadArray, getNad() + TVB_NAD83);}

		if (tP != null && tP.nbrRows() > 0 && tP.nbrFields() > 0) {
			int id = FLD_FIRST;

			for (Text txt : texts) {

				String				f = "";

				if (txt.type == Text.ET || txt.type == Text.EB) {
					// Only edit fields bound to the site table are filled, looked up by their
					// column name in the current row.
					if (txt.tName.equals(tP.name)) {
						et = vp.findViewById(txt.id);

						if (et != null) {
							Field fld = tP.getField(txt.fName);
							f = (fld != null) ? fld.values.get(tP.currentRow) : "";
							et.setText(f);
						}
					}
				}

			}

			// Selected fields are numbered from FLD_FIRST in the order of dynamicFields
			for (String fName : dynamicFields) {
				et = vp.findViewById(id++);

				if (et != null && tP != null ){
					Field fld = tP.getField(fName);
					if (fld != null) {
						String f = fld.values.get(tP.currentRow);				
						et.setText(f);
					}
				}
			}
		}
		Form.setIcons(vp, tP, tS);

		if (getUserVisibleHint()) {getActivity().setTitle(Info.activityTitle());}
	}

	/**
	 * Wraps the value in single quotes and doubles any quote inside, so A'B becomes 'A''B' and
	 * null becomes ''.
	 */
	private static String quote(String value) {
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}

	/**
	 * Modal key prompt. After empty or duplicate input it calls itself again, with message shown
	 * as the title to explain the retry. Orientation stays frozen until an exit path restores it.
	 */
	private void askForKey(final boolean newRecord, String message) {

		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		if (message != null && !message.isEmpty()) {
			alert.setTitle(message);
		}
		alert.setCancelable(false);
		alert.setMessage(getResources().getString(newRecord ? R.string.SITE_KEY : R.string.SITE_MODIFY));


		Info.freezeOrientation(context);

		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | 528384);


		input.setScaleX(0.92f);

		// Keys are limited to 20 characters and pass through FieldFilter.KeyFilter.
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), new FieldFilter.KeyFilter()});

		alert.setView(input);

		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {		
			@Override
			public void onCancel(DialogInterface d) {
				Info.setOrientation(Site.this.context);
				// Abandoning a new record clears the site and boring and closes the activity; in
				// rename mode the dialog is only dismissed.
				if (newRecord) {
					Info.currentSite = "";
					Info.currentBoring = "";
					getActivity().finish();
				}
				else {
					d.dismiss();
				}
			}
		});

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

				// Uppercasing and trimming come before the existence check, so " s1 " and "S1"
				// count as the same key.
				String f = input.getText().toString().toUpperCase().trim();
				String s = Sql.SITE_NO; 
				String sqlTest = "Select " + s + " from " + Sql.SITE + " where " + s + " = " + quote(f);
				if (f.isEmpty()) {
					askForKey(newRecord, null);
				}
				else
				if (Field.valueExists(sqlTest)) {
					askForKey(newRecord, getResources().getString(R.string.SITE_DUPLICATE1) + f + getResources().getString(R.string.SITE_DUPLICATE2)+
															getResources().getString(R.string.DUPLICATE3));
				}
				else
				{
					// An accepted key goes into the current row and is remembered as a preference
					// whose name depends on the database type.
					Info.setOrientation(Site.this.context);
					Info.currentSite = f;
					tP.getField(Sql.SITE_NO).update(tP.currentRow, Info.currentSite);
					Pref.setString(Info.getContext(), "geotab", (Info.dbType == Info.SQLITE ? "CurrentSite" : "CurrentSiteMss"), Info.currentSite);

					Form.setSaveCancel(tP);
					Info.newData = true;
					showData();

					// A rename is saved at once, and the activity closes if the save succeeds.
					if (!newRecord) {
						if (Form.saveData(vp)) {
							getActivity().finish();
						}
					}
				}
				getActivity().setTitle(Info.activityTitle());
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Info.setOrientation(Site.this.context);
				if (newRecord) {
					Info.currentSite = "";
					Info.currentBoring = ""; 
					getActivity().finish(); 
				}
				else {
					arg0.dismiss();
				}
			}
		});

		Util.builderShow(alert);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem itemObs = menu.findItem(R.id.obs);
		itemObs.setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.cancel:
			// Restores the site remembered when visibility last changed.
			Info.currentSite = previousSite;
			break;
		case R.id.complete_form:
			if (Form.saveData(vp)) {
				if (Info.formColumnar) {
					editingTable = Form.startMoreTables(context, Sql.SITE, "");
				}
				else {
					editingTable = Form.startTableForm(Info.getContext(), Sql.SITE, Info.currentSite, Info.currentBoring, Info.currentSample);
				}
			}
			break;
		case R.id.delete_data:
			askDeleteRecord();
			break;
		case R.id.edit_lists:
			editingTable = Form.startEditLists(context, getTableName(), "");
			break;
		case R.id.select_fields:
			if (Form.saveData(vp)) {
				selectingFields = Form.startSelectFields(context, Sql.SITE);
			}
			break;
		}
		// Refreshes the views after every item; returning false lets normal menu processing
		// continue.
		showData();
		return false;
	}
	
	private void askDeleteRecord() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setCancelable(false);
		alert.setMessage(getResources().getString(R.string.DELETE_MSG) + tP.name + " ?");
		alert.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				boolean successDeleting = true;

				// Storage is deleted only when bit 2 is set in row 0's flags, e.g. 3 deletes and 1
				// skips; in both cases the in-memory table is then cleared.
				if ((tP.flags.get(0).intValue() & 2) != 0) {successDeleting = tP.deleteRow(0) >= 1;}

				if (successDeleting) {
					tP.clear();
					Info.newData = true;

					Info.currentSite = "";

					Info.currentBoring = "";

					getActivity().finish();
				}
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {}
		});
		Util.builderShow(alert);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the same activity with form_name so this form is shown again with the new lists
		// or fields.
		if (editingTable || selectingFields) {
			Intent intent = getActivity().getIntent();
			intent.putExtra("form_name", mFormName);
			getActivity().finish();
			startActivity(intent);
		}
		selectingFields = false;
		editingTable = false;
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);

		if (visible) {
			Form.setCurrent(mFormName);
			Form.setView(vp);
		}

		// When the view is already live, the site is remembered for cancel, and hiding saves
		// unless the orientation changed. Before that, newTable makes onCreateView rebuild the
		// table.
		if (isResumed()) {
			if (tP == null) {return;}

			previousSite = Info.currentSite;

			if (visible){
				getActivity().setTitle(Info.activityTitle());
			}
			else {
				if (frmOrientation == Info.getOrientation(context)) {
					if (!Form.saveData(vp)) {Util.showMessage(this.getContext() , "", getResources().getString(R.string.SAVE_ERROR));}
				}
			}

			frmOrientation = Info.getOrientation(context);
		}
		else{
			newTable = true;
			previousSite = Info.currentSite;
		}
	}		

	/**
	 * Puts msg into the fragment's arguments bundle.
	 */
	public static	Site	newInstance(String msg) { 
		Site f = new Site(); 
		
		Bundle bundle = new Bundle(); 
		bundle.putString("msg", msg); 
		f.setArguments(bundle); 
		return f; 
	} 


}

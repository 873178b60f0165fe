/*
 * Shows a swipeable set of data-entry form pages in a ViewPager and coordinates their header
 * buttons, options menu, saving and cancelling through static state. The form name in the
 * launching intent picks the first page shown. Views tagged by setViewTag with a title, a primary
 * table (tp) and a secondary table (ts) are what setIcons, saveData, cancelData and resetMenu
 * read. mView, mMenu and mCurrent are static, so they hold the most recently registered page, menu
 * and form index for every caller. Leaving through Up or Back runs saveData, which checks depths,
 * updates the boring record by SQL and saves both tables before finishing.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Arrays;

public class Form extends AppCompatActivity
{
	/**
	 * Intent extra keys shared by the starter helpers below and the activities they launch;
	 * FORM_NAME also selects the page that onCreate opens.
	 */
	public static final String FORM_NAME = "form_name";
	public static final String TABLE_NAME = "table_name";
	public static final String WHERE_NAME = "where_name";
	public static final String FIELD_NAME = "field_name";
	public static final String FROM_TABLE_FORM = "from_table_form";
	public static final String CURRENT_SITE = "current_site";
	public static final String CURRENT_BORING = "current_boring";
	public static final String CURRENT_SAMPLE= "current_sample";

	/**
	 * Page view that saveData, cancelData, checkForSavingData and resetMenu act on; set by setView
	 * or by setIcons when the view's title matches the current form name.
	 */
	private static View mView = null;
	private static Menu mMenu = null;
	/**
	 * Index into mNames of the current form, or -1 before any form is chosen or after setCurrent
	 * gets an unknown name.
	 */
	private static int mCurrent = -1;
	/**
	 * When true, setIcons disables every header button while form index 2 is current.
	 */
	private static boolean mPlus = false;
	/**
	 * Order matters: an index is both a pager position and a preference-key source, and setIcons
	 * treats the last entry (MoreTables) specially.
	 */
	private static final String[] mNames =
	{
		Site.getFormName(), Boring.getFormName(), Sampling.getFormName(), Stratig.getFormName(),
		Piezom.getFormName(), Dpt.getFormName(), Vane.getFormName(), MoreTables.getFormName()
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be set before super.onCreate and setContentView so that the inflated
		// layout uses it.
		setTheme(R.style.GeotabThemeBlank);
		super.onCreate(savedInstanceState);
		Context appContext = Info.getContext();
		Info.setLanguage(appContext, false);
		setContentView(R.layout.form);
		this.setTitle(Info.activityTitle());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		final ViewPager viewPager = (ViewPager) findViewById(R.id.form);
		viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		Intent intent = getIntent();
		Info.setOrientation(this);
		if (intent != null)
		{
			String formName = intent.getStringExtra(FORM_NAME);
			// Counts the names that do not match until the first match; for example, Sampling's
			// name stops the loop at 2, and the pager opens on that page.
			mCurrent = 0;
			for (String name : mNames)
				if (name.equals(formName))
					break;
				else
					mCurrent++;
			viewPager.setCurrentItem(mCurrent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.form, menu);
		// Depth units are hidden on the Site form; length units appear only on Sampling and
		// Piezom, and in and cm only on Sampling.
		menu.findItem(R.id.depth_m).setVisible(!mNames[mCurrent].equals(Site.getFormName()));
		menu.findItem(R.id.depth_ft).setVisible(!mNames[mCurrent].equals(Site.getFormName()));
		menu.findItem(R.id.length_m).setVisible
			(mNames[mCurrent].equals(Sampling.getFormName()) || mNames[mCurrent].equals(Piezom.getFormName()));
		menu.findItem(R.id.length_ft).setVisible
			(mNames[mCurrent].equals(Sampling.getFormName()) || mNames[mCurrent].equals(Piezom.getFormName()));
		menu.findItem(R.id.length_in).setVisible(mNames[mCurrent].equals(Sampling.getFormName()));
		menu.findItem(R.id.length_cm).setVisible(mNames[mCurrent].equals(Sampling.getFormName()));
		// Unit choices are stored per form under the form name followed by DepthUnits or
		// LengthUnits, defaulting to "m", so each form keeps its own units.
		String units = Pref.getString(this, "geotab", getName(mCurrent) + "DepthUnits", "m");
		menu.findItem(R.id.depth_m).setChecked(units.equals("m"));
		menu.findItem(R.id.depth_ft).setChecked(units.equals("ft"));
		units = Pref.getString(this, "geotab", getName(mCurrent) + "LengthUnits", "m");
		menu.findItem(R.id.length_m).setChecked(units.equals("m"));
		menu.findItem(R.id.length_ft).setChecked(units.equals("ft"));
		menu.findItem(R.id.length_in).setChecked(units.equals("in"));
		menu.findItem(R.id.length_cm).setChecked(units.equals("cm"));
		menu.findItem(R.id.list_tables).setVisible(false);
		menu.findItem(R.id.list_views).setVisible(false);
		// Kept so that the unit handlers and resetMenu can change items later; resetMenu then sets
		// the delete and cancel items from the current page's tables.
		mMenu = menu;
		resetMenu();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Up hides the keyboard, then finishes only if saveData succeeds; on a failed save the
			// activity stays open with its message shown.
			case android.R.id.home:
				// Turn off possible soft keyboard (force it off)
				View view = getCurrentFocus();
				if (view != null)
				{
					InputMethodManager inputManager = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				if (saveData(mView)) finish();
				return true;
			case R.id.action_menu:
				return true;
			// Cancel asks before discarding only when the page has unsaved changes.
			case R.id.cancel:
				checkForSavingData();
				break;
			// Acts as a radio pair: exactly one depth item ends up checked, and "ft" or "m" is
			// stored for the current form.
			case R.id.depth_m:
			case R.id.depth_ft:
				Text.forceEtOffFocus(Info.getActivity());
				mMenu.findItem(R.id.depth_m).setChecked(item.getItemId() == R.id.depth_m);
				mMenu.findItem(R.id.depth_ft).setChecked(item.getItemId() == R.id.depth_ft);
				Pref.setString(this, "geotab", getName(mCurrent) + "DepthUnits",
					item.getItemId() == R.id.depth_ft ? "ft" : "m");
				break;
			case R.id.length_m:
			case R.id.length_ft:
			case R.id.length_in:
			case R.id.length_cm:
				Text.forceEtOffFocus(Info.getActivity());
				mMenu.findItem(R.id.length_m).setChecked(item.getItemId() == R.id.length_m);
				mMenu.findItem(R.id.length_cm).setChecked(item.getItemId() == R.id.length_cm);
				mMenu.findItem(R.id.length_in).setChecked(item.getItemId() == R.id.length_in);
				mMenu.findItem(R.id.length_ft).setChecked(item.getItemId() == R.id.length_ft);
				// Maps the chosen item to its unit string, with "m" as the default; for example,
				// length_in stores "in".
				String units = "m";
				if (item.getItemId() == R.id.length_cm)
					units = "cm";
				else if (item.getItemId() == R.id.length_in)
					units = "in";
				else if (item.getItemId() == R.id.length_ft)
					units = "ft";
				Pref.setString(this, "geotab", getName(mCurrent) + "LengthUnits", units);
				break;
			case R.id.obs:
				Form.startObservation(this, Info.currentSite, Info.currentBoring);
				return true;
		}
		// Cancel and the unit items reach this line after being handled, as does any unlisted
		// item.
		return false;
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while a decimal field whose getDecimal value exceeds 19 has focus and
		// the CustomKeyboard is active; otherwise it saves and finishes like Up.
		boolean stop = false;
		if (getCurrentFocus() != null)
		{
			Field field = (Field) getCurrentFocus().getTag();
			if (field != null)
			{
				if (field.getType() == Field.DECIMAL && field.getDecimal() > 19)
				{
					if (CustomKeyboard.active)
						stop = true;
				}
			}
		}
		if (!stop && saveData(mView))
			finish();
	}

	/**
	 * Yes clears both tagged tables and finishes without saving; No leaves the form open
	 * unchanged.
	 */
	public void checkForSavingData()
	{
		final Context context = Info.getContext();
		final TextView tvFormTitle = (TextView) mView.findViewById(R.id.tvFormTitle);
		tvFormTitle.requestFocus();
		// Whether there are changes is judged from the enabled state of the page's Save button,
		// not from the tables themselves.
		if (isModified(mView))
		{
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setCancelable(false);
			b.setMessage(getResources().getString((R.string.CANCEL_MSG)));
			b.setPositiveButton(getResources().getString((R.string.YES)),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						cancelData(mView);
						finish();
					}
				});
			b.setNegativeButton(getResources().getString((R.string.NO)),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});
			Util.builderShow(b);
		}
		else
			finish();
	}

	/**
	 * Reapplies the app language after a configuration change and returns focus to the form title.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Context context = Info.getContext();
		Info.setLanguage(context, false);
		final TextView tvFormTitle = (TextView) mView.findViewById(R.id.tvFormTitle);
		tvFormTitle.requestFocus();
	}

	/**
	 * Looks up the title only through headerView, so it does nothing when either view is absent.
	 */
	private void moveFocus()
	{
		View headerView = findViewById(R.id.headerView);
		TextView tvFormTitle = null;
		if (headerView != null)
			tvFormTitle = (TextView) headerView.findViewById(R.id.tvFormTitle);
		if (tvFormTitle != null)
			tvFormTitle.requestFocus();
	}

	/**
	 * After finishing, it sets redrawMode, recycles and drops the cached page bitmap, and clears
	 * newData only when not in bitmap mode.
	 */
	@Override
	public void finish()
	{
		super.finish();
		Info.redrawMode = true;
		Page page = Info.currentPage;
		if (page != null)
		{
			if (page.bitmap != null)
			{
				page.bitmap.recycle();
				page.bitmap = null;
			}
			if (!Info.bitmapMode && Info.newData)
				Info.newData = false;
		}
	}

	// STATIC METHODS //

	public static void setView(View view)
	{
		mView = view;
	}

	public static View getView()
	{
		return mView;
	}

	/**
	 * Does nothing if the view has no title TextView; otherwise it sets the text, focus,
	 * bold-italic style and color.
	 */
	public static void setHeaderTitle(View view, String title)
	{
		final TextView tv = (TextView) view.findViewById(R.id.tvFormTitle);
		if (tv == null)
			return;
		tv.setText(title);
		tv.requestFocus();
		tv.setTypeface(null, Typeface.BOLD_ITALIC);
		tv.setTextColor(Color.parseColor("#46A3FA"));
	}

	/**
	 * Needs both a current site and a current boring; otherwise it shows a message and starts
	 * nothing. mCurrent must be a valid index here.
	 */
	public static void takePhoto(Context context)
	{
		if (Info.currentSite.isEmpty() || Info.currentBoring.isEmpty())
		{
			Util.showMessage(context, "", context.getResources().getString(R.string.PHOTO));
			return;
		}
		Intent intent = new Intent(context, Photo.class);
		intent.putExtra(FORM_NAME, mNames[mCurrent]);
		context.startActivity(intent);
	}

	/**
	 * Follows the same site-and-boring rule as takePhoto, but opens Sketch.
	 */
	public static void createDrawing(Context context)
	{
		if (Info.currentSite.isEmpty() || Info.currentBoring.isEmpty())
		{
			Util.showMessage(context, "", context.getResources().getString(R.string.DRAWING));
			return;
		}
		Intent intent = new Intent(context, Sketch.class);
		intent.putExtra(FORM_NAME, mNames[mCurrent]);
		context.startActivity(intent);
	}

	/**
	 * Climbs to the pager's page view through findPager and reports whether its Save button is
	 * enabled; a null view counts as unmodified.
	 */
	private static boolean isModified(View view)
	{
		if (view == null)
			return false;
		boolean enabled = false;
		view = findPager(view);
		if (view != null)
			enabled = ((ImageButton) view.findViewById(R.id.btnSave)).isEnabled();
		return enabled;
	}

	/**
	 * Returns true when either table is modified and is not a view; view tables never count as
	 * modified.
	 */
	public static boolean isDataModified(Table tp, Table ts)
	{
		if (tp == null && ts == null)
			return false;
		boolean modified = false;
		if (tp != null)
			if (!tp.isView() && tp.modified)
				modified = true;
		if (ts != null)
			if (!ts.isView() && ts.modified)
				modified = true;
		return modified;
	}

	/**
	 * Delete is enabled only when the current row's flag has bit 2 set, for example flag 6 but not
	 * flag 1; menus without a delete item are left as they are.
	 */
	public static void resetMenu(Menu menu, Table tp, Table ts)
	{
		if (menu == null)
			return;
		if (menu.findItem(R.id.delete_data) == null)
			return;
		boolean delete = false;
		if (tp != null && tp.currentRow >= 0 && tp.currentRow < tp.nbrRows())
			if ((tp.flags.get(tp.currentRow) & 2) != 0)
				delete = true;
		menu.findItem(R.id.delete_data).setEnabled(delete);
		menu.findItem(R.id.cancel).setEnabled(isDataModified(tp, ts));
	}

	/**
	 * Uses the tables tagged on mView, and does nothing until both a menu and a view are
	 * registered.
	 */
	private static void resetMenu()
	{
		if (mMenu != null && mView != null)
			resetMenu(mMenu, (Table) mView.getTag(R.id.TAG_TP), (Table) mView.getTag(R.id.TAG_TS));
	}

	public static void setMenu(Menu menu)
	{
		mMenu = menu;
	}

	public static Menu getMenu()
	{
		return mMenu;
	}

	/**
	 * Picks the icon and enabled state for each header button, showing disabled ones in gray, then
	 * refreshes the menu. It also registers the view as mView when its title equals the current
	 * form name.
	 */
	public static void setIcons(View view, Table tp, Table ts)
	{	// icons: prev save add camera draw next query (7)
		if (view == null || mCurrent < 0 || mCurrent >= mNames.length)
			return;
		if (findTitle(view).equals(mNames[mCurrent]))
			mView = view;
		final int first = 0, second = 1, third = 2, forth = 3, fifth = 4, sixth = 5, seventh = 6;
		// Only the last form, MoreTables, gets the seventh (query) button.
		int count = mCurrent == mNames.length - 1 ? 7 : 6;
		Drawable d = null;
		ImageButton ib = null;
		boolean enabled = false;
		for (int which = first; which < count; which++)
		{
			enabled = false;
			if (which == first)
			{
				d = ResourcesCompat.getDrawable(view.getResources(), R.mipmap.dataprev, null);
				ib = (ImageButton) view.findViewById(R.id.btnPrev);
				// Prev needs at least two rows and a current row past the first, on MoreTables or
				// a SAMPLE or PIEZOMETER table; for example, 3 rows at row 1 enables it.
				if (tp != null && tp.nbrRows() > 1 && tp.currentRow > 0 && (mCurrent == mNames.length - 1 ||
					tp.name.equals(Sql.SAMPLE) || tp.name.equals(Sql.PIEZOMETER)))
						enabled = true;
			}
			else if (which == second)
			{
				d = ResourcesCompat.getDrawable(view.getResources(), R.mipmap.datasave, null);
				ib = (ImageButton) view.findViewById(R.id.btnSave);
				enabled = isDataModified(tp, ts);
			}
			else if (which == third)
			{
				d = ResourcesCompat.getDrawable(view.getResources(), R.mipmap.dataadd, null);
				ib = (ImageButton) view.findViewById(R.id.btnAdd);
				// Add needs the last row to be current with a flag above 1, a non-view table with
				// fields, and either MoreTables or a boring, sample or piezometer table.
				if (tp != null && tp.nbrRows() > 0 && tp.currentRow == tp.nbrRows() - 1 &&
					tp.nbrFields() > 0 && (mCurrent == mNames.length - 1 ||
					tp.name.equals(Sql.BORING) || tp.name.equals(Sql.SAMPLE) ||
					tp.name.equals(Sql.PIEZOMETER)) && !tp.isView() &&
					(tp.flags.get(tp.currentRow) > 1))
						enabled = true;
			}
			else if (which == forth)
			{
				d = ResourcesCompat.getDrawable(view.getResources(), R.mipmap.cam_icon, null);
				ib = (ImageButton) view.findViewById(R.id.btnCamera);
				// Camera and draw share one rule: any primary table other than SITE, or a
				// stratigraphy or casing secondary table.
				if ((tp != null && !tp.name.equals(Sql.SITE)) || (ts != null &&
					(ts.name.equals(Sql.STRATIGRAPHY) || ts.name.equals(Sql.CASING))))
						enabled = true;
			}
			else if (which == fifth)
			{
				d = ResourcesCompat.getDrawable(view.getResources(), R.mipmap.draw_icon, null);
				ib = (ImageButton) view.findViewById(R.id.btnDraw);
				if ((tp != null && !tp.name.equals(Sql.SITE)) || (ts != null &&
					(ts.name.equals(Sql.STRATIGRAPHY) || ts.name.equals(Sql.CASING))))
						enabled = true;
			}
			else if (which == sixth)
			{
				d = ResourcesCompat.getDrawable(view.getResources(), R.mipmap.datanext, null);
				ib = (ImageButton) view.findViewById(R.id.btnNext);
				// Next mirrors Prev: at least two rows, with the current row before the last.
				if (tp != null && tp.nbrRows() > 1 && tp.currentRow < tp.nbrRows() - 1 &&
					(mCurrent == mNames.length - 1 || tp.name.equals(Sql.SAMPLE) ||
					tp.name.equals(Sql.PIEZOMETER)))
						enabled = true;
			}
			else if (which == seventh && mCurrent == mNames.length - 1)
			{
				d = ResourcesCompat.getDrawable(view.getResources(), R.mipmap.dbquery, null);
				ib = (ImageButton) view.findViewById(R.id.btnQuery);
				if (tp != null)
					enabled = true;
			}
			// Index 2 is Sampling in mNames, so mPlus disables every button on that page.
			if (enabled && mCurrent == 2 && mPlus)
				enabled = false;
			// If the layout lacks a button, the method returns here, leaving the remaining buttons
			// and the menu as they were.
			if (d == null || ib == null)
				return;
			// Disabled buttons get a gray-tinted copy of their icon from convertDrawableToGray.
			ib.setImageDrawable(enabled ? d : convertDrawableToGray(d));
			ib.setEnabled(enabled);
		}
		resetMenu();
	}

	/**
	 * Forces Save and the cancel menu item on; with a null table it does so unconditionally, and
	 * with a view table or an unmodified table it does nothing.
	 */
	public static void setSaveCancel(Table tp)
	{
		if (mView == null)
			return;
		if (tp != null && (tp.isView() || !tp.modified))
			return;
		View view = mView.findViewById(R.id.headerView);
		if (view != null && mMenu != null)
		{
			ImageButton ib = (ImageButton) view.findViewById(R.id.btnSave);
			Drawable d = ResourcesCompat.getDrawable(view.getResources(), R.mipmap.datasave, null);
			ib.setImageDrawable(d);
			ib.setEnabled(true);
			mMenu.findItem(R.id.cancel).setEnabled(true);
		}
		final TextView tvSave = (TextView) mView.findViewById(R.id.tvSave);
		if (tvSave != null)
		{
			tvSave.setEnabled(true);
			tvSave.setTextColor(-16738680);
		}
	}

	public static void setSaveCancel()
	{
		setSaveCancel(null);
	}

	/**
	 * Walks up the parents. When it meets a parent tagged "Pager" that has an id, it returns the
	 * child just below that parent. When the tagged parent has no id (View.NO_ID), it returns that
	 * parent. With no tagged ancestor, the loop ends with parent null, which is returned.
	 */
	public static View findPager(View view)
	{	// returns the child of the "Pager" view, or the last parent reached
		String tag;
		View parent;
		while ((parent = (View) view.getParent()) != null)
		{
			tag = (String) parent.getTag();
			if (tag != null && tag.equals("Pager"))
			{
				if (parent.getId() != -1)
					return view;
				break;
			}
			view = parent;
		}
		return parent;
	}

	/**
	 * Returns the TAG_TITLE of the view itself or of its nearest ancestor that has one, or "" if
	 * none is found or a cast along the way throws.
	 */
	public static String findTitle(View view)
	{
		String title = "";
		String id;
		try
		{
			while (view != null)
			{
				id = (String) view.getTag(R.id.TAG_TITLE);
				if (id != null)
				{
					title = id;
					break;
				}
				view = (View) view.getParent();
			}
		}
		catch (Exception ex)
		{
		}
		return title;
	}

	/**
	 * mutate gives this drawable its own state, so the SRC_IN filter, which paints every opaque
	 * pixel dark gray, does not tint other users of the same resource.
	 */
	public static Drawable convertDrawableToGray(Drawable drawable)
	{
		if(drawable == null)
			return null;
		Drawable newDrawable = drawable.mutate();
		newDrawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
		return newDrawable;
	}

	/**
	 * Each starter launches its activity with extras keyed by the constants above and always
	 * returns true.
	 */
	public static boolean startFormActivity(Context context, String type)
	{
		Intent intent = new Intent(context, Form.class);
		intent.putExtra(FORM_NAME, type);
		context.startActivity(intent);
		return true;
	}

	public static boolean startMoreTables(Context context, String currentTable)
	{
		return startMoreTables(context, currentTable, "", "");
	}

	public static boolean startMoreTables(Context context, String currentTable, String where)
	{
		return startMoreTables(context, currentTable, where, "");
	}

	/**
	 * MoreTables receives its own form name plus the table, where clause and field; the shorter
	 * overloads pass "" for what they omit.
	 */
	public static boolean startMoreTables(Context context, String currentTable, String where, String fieldName)
	{
		Intent intent = new Intent(context, MoreTables.class);
		intent.putExtra(FORM_NAME, MoreTables.getFormName());
		intent.putExtra(TABLE_NAME, currentTable);
		intent.putExtra(WHERE_NAME, where);
		intent.putExtra(FIELD_NAME, fieldName);
		context.startActivity(intent);
		return true;
	}

	public static boolean startFormQuery(Context context, String currentTable)
	{
		Intent intent = new Intent(context, FormQuery.class);
		intent.putExtra(TABLE_NAME, currentTable);
		context.startActivity(intent);
		return true;
	}

	public static boolean startSelectFields(Context context, String currentTable)
	{
		return startSelectFields(context, currentTable, false);
	}

	/**
	 * The table reaches SelectFields only through the global Info.currentTable; the intent carries
	 * just the from-table-form flag.
	 */
	public static boolean startSelectFields(Context context, String currentTable, boolean fromTableForm)
	{
		Info.currentTable = currentTable;
		Intent intent = new Intent(context, SelectFields.class);
		intent.putExtra(FROM_TABLE_FORM, fromTableForm);
		context.startActivity(intent);
		return true;
	}

	public static boolean startEditLists(Context context, String currentTable, String sql_field)
	{
		Info.currentTable = currentTable;
		Intent intent = new Intent(context, EditLists.class);
		// Here the WHERE_NAME key carries the table name, not a where clause.
		intent.putExtra(WHERE_NAME, currentTable);
		intent.putExtra(FIELD_NAME, sql_field);
		context.startActivity(intent);
		return true;
	}

	public static boolean startEditProperties(Context context)
	{
		Info.currentTable = Sql.PROPERTIES;
		Intent intent = new Intent(context, EditProperties.class);
		intent.putExtra(TABLE_NAME, Sql.PROPERTIES);
		context.startActivity(intent);
		return true;
	}

	/**
	 * Sets the global current table to the property-value table and passes site, boring and sample
	 * as extras.
	 */
	public static boolean startEditPropValues(Context context, String site, String boring, String sample)
	{
		Info.currentTable = Sql.PROPERTY_VALUE;
		Intent intent = new Intent(context, EditPropValues.class);
		intent.putExtra(TABLE_NAME, Sql.PROPERTY_VALUE);
		intent.putExtra(CURRENT_SITE, site);
		intent.putExtra(CURRENT_BORING, boring);
		intent.putExtra(CURRENT_SAMPLE, sample);
		context.startActivity(intent);
		return true;
	}

	public static boolean startObservation(Context context, String site, String boring)
	{
		Info.currentTable = Sql.OBSERVATION;
		Intent intent = new Intent(context, Observation.class);
		intent.putExtra(TABLE_NAME, Sql.OBSERVATION);
		intent.putExtra(CURRENT_SITE, site);
		intent.putExtra(CURRENT_BORING, boring);
		context.startActivity(intent);
		return true;
	}

	public static boolean startTableForm(Context context, String currentTable, String site, String boring, String sample)
	{
		Info.currentTable = currentTable;
		Intent intent = new Intent(context, TableForm.class);
		intent.putExtra(TABLE_NAME, currentTable);
		intent.putExtra(CURRENT_SITE, site);
		intent.putExtra(CURRENT_BORING, boring);
		intent.putExtra(CURRENT_SAMPLE, sample);
		context.startActivity(intent);
		return true;
	}

	/**
	 * Removes children from last to first, so the indexes of the children still to be removed stay
	 * valid.
	 */
	public static void clearLayout(RelativeLayout layout)
	{
		for (int i = layout.getChildCount() - 1; i > -1; --i)
			layout.removeView(layout.getChildAt(i));
	}

	public static void clearLayout(TableLayout layout)
	{
		for (int i = layout.getChildCount() - 1; i > -1; --i)
			layout.removeView(layout.getChildAt(i));
	}

	/**
	 * Gives -1 for an unknown name, and setIcons then returns without doing anything.
	 */
	public static void setCurrent(String formName)
	{
		mCurrent = Arrays.asList(mNames).indexOf(formName);
	}

	public static int getCurrent()
	{
		return mCurrent;
	}

	public static void setPlus(boolean plus)
	{
		mPlus = plus;
	}

	public static boolean getPlus()
	{
		return mPlus;
	}

	/**
	 * Gives "" for an out-of-range index; the result is used to build unit preference keys.
	 */
	public static String getName(int current)
	{
		if (current < 0 || current >= mNames.length)
			return "";
		return mNames[current];
	}

	public static int getIndex(String formName)
	{
		return Arrays.asList(mNames).indexOf(formName);
	}

	/**
	 * Stores the title and both tables on the view; findTitle, saveData(View), cancelData(View)
	 * and resetMenu read them back.
	 */
	public static void setViewTag(View view, String title, Table tp, Table ts)
	{
		if (view == null)
			return;
		view.setTag(R.id.TAG_TITLE, title);
		view.setTag(R.id.TAG_TP, tp);
		view.setTag(R.id.TAG_TS, ts);
	}

	/**
	 * Clears the MoreTables filter first; a null view or unmodified tables count as success with
	 * nothing written.
	 */
	public static boolean saveData(View view, Table tp, Table ts)
	{	// return true if ok; otherwise false
		MoreTables.setWhere("");
		if (view == null)
			return true;
		final TextView tvFormTitle = (TextView) view.findViewById(R.id.tvFormTitle);
		tvFormTitle.requestFocus();
		if (!isDataModified(tp, ts))
			return true;

		// rockDepth starts at the value 9999, and the test against 9998 below tells whether any
		// rock row was found.
		float totalDepth = 0, rockDepth = 9999;
		Table t = null;
		Field field = null;
		boolean fromBoring = false;
		// Pass 0 scans the primary table and pass 1 the secondary; absent or unmodified tables add
		// nothing.
		for (int i = 0; i < 2; i++)
		{
			t = null;
			if (i == 0 && tp != null)
				t = tp;
			else if (i == 1 && ts != null)
				t = ts;
			else
				continue;
			if (t.modified)
			{
				if (t.name.equals(Sql.SAMPLE) || t.name.equals(Sql.STRATIGRAPHY)  ||
					t.name.equals(Sql.CASING))
					field = t.getField(Sql.DEPTH_BOTTOM);
				else if (t.name.equals(Sql.VANE_POINT) || t.name.equals(Sql.DPT_POINT))
					field = t.getField(Sql.DEPTH);
				if (field != null)
					for (int row = 0; row < t.nbrRows(); row++)
					{
						// Every sample row needs a bottom depth; one empty value shows a message
						// and aborts before anything is saved.
						if (t.name.equals(Sql.SAMPLE) && field.get(row).isEmpty())
						{
							String message = Info.getContext().getResources().getString(R.string.SAMPLING_LENGTH);
							Util.showMessage(message);
							return false;
						}
						// Keeps the deepest bottom; for example, bottoms "2.5" and "4.0" give 4.0.
						totalDepth = Math.max(totalDepth, Util.toFloat(field.get(row)));
					}
				if (t.name.equals(Sql.STRATIGRAPHY))
				{
					field = t.getField(Sql.DEPTH_TOP);
					if (field != null)
					{
						for (int row = 0; row < t.nbrRows(); row++)
						{
							float top = Util.toFloat(field.get(row));
							// Stratigraphy rows whose type starts with R lower the rock depth to
							// their top, and rows starting with T raise the total depth; tops of
							// -1 or less are ignored.
							if (t.getField(Sql.TYPE).get(row).startsWith("R") && top > -1)
								rockDepth = Math.min(rockDepth, top);
							else if (t.getField(Sql.TYPE).get(row).startsWith("T") && top > -1)
								totalDepth = Math.max(totalDepth, top);
						}
					}
				}
			}
		}
		// The boring's total depth is only ever raised; for example, stored 5.0 and computed 4.0
		// leave it unchanged.
		if (totalDepth > Info.currentPage.boring.totalDepth)
		{
			String sql = "Update " + Sql.BORING + " set " + Sql.TOTAL_DEPTH + " = " + totalDepth + Sql.where();
			Sql.execute(sql);
			Info.currentPage.boring.totalDepth = totalDepth;
		}
		// Rock depth is written only when the boring's value is -999 and a rock row was found; the
		// SQL also limits the update to a NULL column.
		if (Info.currentPage.boring.rockDepth == -999 && rockDepth < 9998)
		{
			String sql = "Update " + Sql.BORING + " set " + Sql.ROCK_DEPTH + " = " + rockDepth +
				Sql.where() + " and " + Sql.ROCK_DEPTH + " is NULL";
			Sql.execute(sql);
			Info.currentPage.boring.rockDepth = rockDepth;
		}
		// A boring primary whose current row has flag bit 1 or bit 4 set triggers copying of the
		// site's numbers after the save.
		if (tp != null && tp.currentRow > -1 && tp.name.equals(Sql.BORING) &&
			((tp.flags.get(tp.currentRow) & 1) != 0 ||
			(tp.flags.get(tp.currentRow) & 4) != 0))
				fromBoring = true;
		if (tp != null && ts != null && tp.currentRow > -1)
		{
			// When only the secondary table changed, the parent row is flagged 4 and marked
			// modified so that it is saved with it; tp saves first, and a failure stops ts from
			// saving.
			if (ts.modified && tp.flags.get(tp.currentRow) <= 1)
			{
				tp.flags.set(tp.currentRow, 4);
				tp.modified = true;
			}
			if (!tp.save() || !ts.save())
				return false;
		}
		else
		{
			if (tp != null && !tp.save()) return false;
			if (ts != null && !ts.save()) return false;
		}
		// After every successful save, the boring's modification date is stamped in yyyy-MM-dd
		// HH:mm form.
		String sql = "Update " + Sql.BORING + " set " + Sql.MODIFICATION_DATE + " = " + "'" +
			Util.getDate("yyyy-MM-dd HH:mm") + "'" + Sql.where();
		Sql.execute(sql);
		// Copies the site's contract and project numbers into the boring only where the boring's
		// columns are still null.
		if (fromBoring && Info.currentSite.length() > 0)
		{
			// quotes are doubled so that the values stay inside the SQL string literals
			String site = Info.currentSite.replace("'", "''");
			sql = "Select " + Sql.CONTRACT_NO + " from SITE where " + Sql.SITE_NO + " = '" + site + "'";
			String contractNo = Field.selectOneValue(sql);
			if (contractNo.length() > 0)
			{
				sql = "Update " + Sql.BORING + " set " + Sql.CONTRACT_NO + " = '" + contractNo.replace("'", "''") + "'" +
					Sql.where() + " and " + Sql.CONTRACT_NO + " is null";
				Sql.execute(sql);
			}
			sql = "Select " + Sql.PROJECT_NO + " from SITE where " + Sql.SITE_NO + " = '" + site + "'";
			String projectNo = Field.selectOneValue(sql);
			if (projectNo.length() > 0)
			{
				sql = "Update " + Sql.BORING + " set " + Sql.PROJECT_NO + " = '" + projectNo.replace("'", "''") + "'" +
					Sql.where() + " and " + Sql.PROJECT_NO + " is null";
				Sql.execute(sql);
			}
		}
		// Refreshes the buttons, signals new data, and rereads site units when the site itself was
		// saved.
		setIcons(view, tp, ts);
		Info.newData = true;
		if (tp != null && tp.name.equals(Sql.SITE))
			Units.readSite();
		return true;
	}

	/**
	 * Takes the tables from the view's tags and applies the same rules.
	 */
	public static boolean saveData(View view)
	{ // return true if ok; otherwise false
		if (view == null)
			return true;
		Table tp, ts;
		tp = (Table) view.getTag(R.id.TAG_TP);
		ts = (Table) view.getTag(R.id.TAG_TS);
		return saveData(view, tp, ts);
	}

	/**
	 * Clears each table given and resets its modified flag; nothing is written to the database.
	 */
	public static void cancelData(View view, Table tp, Table ts)
	{
		if (tp != null)
		{
			tp.clear();
			tp.modified = false;
		}
		if (ts != null)
		{
			ts.clear();
			ts.modified = false;
		}
	}

	/**
	 * A null view is ignored; otherwise the tables come from the view's tags.
	 */
	public static void cancelData(View view)
	{
		if (view != null)
			cancelData(view, (Table) view.getTag(R.id.TAG_TP), (Table) view.getTag(R.id.TAG_TS));
	}

	// INNER CLASS for viewPager //

	private class MyPagerAdapter extends FragmentPagerAdapter
	{
		public MyPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			// Seven pages: every form in mNames except the last.
			return mNames.length - 1;	// MoreTables gets no page
		}

		@Override
		public Fragment getItem(int position)
		{
			// Positions follow the mNames order; any position outside 0 to 6 falls back to a Site
			// page.
			switch (position)
			{
				case 0:
					return Site.newInstance("");
				case 1:
					return Boring.newInstance("");
				case 2:
					return Sampling.newInstance("");
				case 3:
					return Stratig.newInstance("");
				case 4:
					return Piezom.newInstance("");
				case 5:
					return Dpt.newInstance("");
				case 6:
					return Vane.newInstance("");
				default:
					return Site.newInstance("");
			}
		}
	}
}

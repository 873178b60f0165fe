/*
 * Shows a modal dialog for one EditText field with three tabs: a multi-line text editor that
 * copies its text back into the field, a customize tab that loads and saves one display-settings
 * row for the field, and a list editor handled by EditLists. create stores the table and field
 * names, the property and static flags, and the current screen in static fields, and every
 * listener and helper reads them, so a later call overwrites the state of an earlier dialog.
 * showEditField loads tR, and saveEditField writes it back. The OK and "+" buttons act on
 * whichever screen currentScreen names, and the text and checkbox listeners enable OK only after
 * postCreate is set.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class MultiLine {
    /**
     * The dialog being shown; the button and edit listeners reach its buttons through this field.
     */
    private static AlertDialog aDialog;
    private static EditText etMultiLine;
    private static CheckBox cbDisplay;
    private static EditText etRank;
    private static EditText etList;
    private static ImageButton ddlList;
    private static EditText etFormat;
    private static EditText etLabel;
    private static TextView tvbEdit;
    private static TextView tvbCustomize;
    private static TextView tvbList;
    private static LinearLayout llMultiLine;
    private static TableLayout llSelectField;
    private static ScrollView svEditList;
    /**
     * Holds one of the three screen constants below, and decides what OK and "+" do when clicked.
     */
    private static int currentScreen;
    private static String tName; // table name, PROPERTIES for properties
    private static String fName; // field name, the property name for properties
    /**
     * True when a property row of the PROPERTY_VALUE table is edited, which makes showEditField
     * query PROPERTIES instead of the report column table.
     */
    private static boolean isProperty;
    /**
     * True when fName is one of the current form's static fields; showEditField then disables the
     * customize inputs.
     */
    private static boolean isStatic;
    /**
     * Stays false while create builds the dialog, so the cbDisplay listener set in showEditField
     * ignores the initial setChecked call.
     */
    private static boolean postCreate;
    /**
     * Holds the single settings row for the field; showEditField loads it and saveEditField
     * updates row 0 and saves it.
     */
    private static Table tR;
    /**
     * Makes sure the list table layout is built only once per dialog, however often the list tab
     * is clicked.
     */
    private static boolean editListDone;
    private static String[] mStaticFields;

    final private static int textScreen = 1;
    final private static int selFieldScreen = 2;
    final private static int editListScreen = 3;

    /**
     * The three tab labels, passed to Text.listenTextViewButton together with the id of the
     * selected one.
     */
    private static ArrayList<TextView> tvbArray = new ArrayList<>();

    // This allows the input of multiple line text
    // or edit a list field
    public static void create(final Activity activity,
                              final EditText et,
                              final boolean editList) {

        // The field comes from the EditText's tag; with no tag or no table, no dialog is shown.
        Field field = (Field) et.getTag();

        if (field == null)
            return;

        Table table = field.getTable();

        if(table == null)
            return;

        // Set so that showEditField and the drop-down list can reach resources through
        // Info.getContext.
        Info.setContext(activity);
        currentScreen = textScreen;
        // Reset on every call because the static flag would otherwise keep the previous dialog's
        // value.
        editListDone = false;
        tName = table.name;
        fName = field.name;
        isProperty = false;

        // Modify table and field, if this table is properties
        if (table.name.equals(Sql.PROPERTY_VALUE)) {
            isProperty = true;

            // Defaults to the table's current row; ids of 1000 or more mark label views whose row
            // Text.getRow derives from the id.
            int row = table.currentRow;

            // If a label textView is clicked to edit, get that row number
            if (et.getId() >= 1000)
                row = Text.getRow(et.getId());

            // An out-of-range row keeps the PROPERTY_VALUE table and field names, and the title
            // shows them.
            if (row >= 0 && row < table.nbrRows()) {
                tName = Sql.PROPERTIES;
                fName = table.getField(Sql.PROPERTY).get(row);
            }
        }

        // Static fields come from the current form, and fName is looked up in them after the
        // property renaming above.
        mStaticFields = SelectFields.getStaticFields(Form.getName(Form.getCurrent()));
        isStatic = false;

        if(mStaticFields != null)
            isStatic = Arrays.asList(mStaticFields).contains(fName);

        postCreate = false;
        View multiline = LayoutInflater.from(activity).inflate(R.layout.multiline,
                (ViewGroup) activity.findViewById(R.id.multiline_root));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(multiline);
        builder.setCancelable(false);
        builder.setTitle(tName + "." + fName);

        builder.setPositiveButton("OK", null); // Listener is overriden below, to control dialog close

        builder.setNegativeButton(activity.getResources().getString(R.string.CANCEL), new
                DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Handled automatically
                    }
                });

        builder.setNeutralButton("+", null); // Listener is overriden below, to control dialog close
        // The buttons are fetched only after the dialog is built, and their click listeners
        // replace the default ones, so a failed save can keep the dialog open instead of always
        // closing it.
        aDialog = Util.builderShow(builder);

        // OK stays disabled until an edit enables it, except on the list and edit screens, which
        // enable it at once.
        aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text screen copies the edited text back into the source EditText and closes
                // the dialog.
                if (currentScreen == textScreen ) {
                    et.setText(etMultiLine.getText().toString());
                    aDialog.cancel();
                } else if(currentScreen == selFieldScreen) {
                    // A failed save returns before cancel, leaving the customize screen open with
                    // its inputs intact.
                    if(!saveEditField(et, field))
                        return;
                    aDialog.cancel();
                } else if(currentScreen == editListScreen) {
                    // When the OK button's label reads anything other than "OK", the click asks
                    // EditLists to delete rows instead of saving.
                    if(aDialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("OK")){
                        if(!EditLists.save())
                            return;
                        aDialog.cancel();
                    } else
                        EditLists.askToDeleteRows();
                }
            }
        });

        // The "+" button is hidden until the list screen is shown, where it saves and adds a list
        // row.
        Button bN = aDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        bN.setTextSize(30);
        bN.setVisibility(View.GONE);

        aDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentScreen == editListScreen)
                    EditLists.saveAndAddRow(svEditList);
            }});

        llMultiLine = (LinearLayout)aDialog.findViewById(R.id.llMultiLine);
        llSelectField = (TableLayout)aDialog.findViewById(R.id.llSelectField);
        svEditList = (ScrollView)aDialog.findViewById(R.id.svEditList);
        cbDisplay = (CheckBox)aDialog.findViewById(R.id.cbActive);
        etRank = (EditText)aDialog.findViewById(R.id.etRank);
        // Leaving the rank field keeps the checkbox in step with it: an empty rank or "0" unchecks
        // it, and "3" checks it.
        if (isProperty) {
            etRank.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String rank = etRank.getText().toString();
                    if(!hasFocus)
                        cbDisplay.setChecked(!rank.isEmpty() && !rank.equals("0"));
                }
            });
        }
        etList = (EditText)aDialog.findViewById(R.id.etList);
        ddlList = (ImageButton) aDialog.findViewById(R.id.ibDDL);
        etFormat = (EditText)aDialog.findViewById(R.id.etFormat);
        etLabel = (EditText)aDialog.findViewById(R.id.etLabel);
        tvbEdit = (TextView)aDialog.findViewById(R.id.tvbEdit);
        tvbCustomize = (TextView)aDialog.findViewById(R.id.tvbCustomize);
        tvbList = (TextView)aDialog.findViewById(R.id.tvbList);
        // The list is static and would otherwise keep labels from a previous dialog.
        tvbArray.clear();
        tvbArray.add(tvbEdit);
        tvbArray.add(tvbCustomize);
        tvbArray.add(tvbList);

        // The list editor opens directly, and the edit and customize tabs are grayed and disabled.
        if(editList) { // If yes, build a table layout and show it
            currentScreen = editListScreen;

            tvbEdit.setEnabled(false);
            tvbEdit.setTextColor(Color.LTGRAY);
            tvbCustomize.setEnabled(false);
            tvbCustomize.setTextColor(Color.LTGRAY);

            aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            aDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);

            svEditList.setVisibility(View.VISIBLE);
            llSelectField.setVisibility(View.GONE);
            llMultiLine.setVisibility(View.GONE);

            Text.listenTextViewButton(tvbArray, tvbList.getId());

            if(!editListDone)
                EditLists.createTableLayout(aDialog, svEditList, tName, fName);

            editListDone = true;

        } else if (table.name.equals(Sql.PROPERTY_VALUE) && field.name.equals(Sql.PROPERTY)) {

            // If a property label/name, only the customize tabs are visible
            aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // A property label edits only its customize settings, so the edit tab is locked below.
            aDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);

            currentScreen = selFieldScreen;
            Text.listenTextViewButton(tvbArray, tvbCustomize.getId());
            llSelectField.setVisibility(View.VISIBLE);
            llMultiLine.setVisibility(View.GONE);
            svEditList.setVisibility(View.GONE);

            showEditField(field);
            // Any change will enable the save button
            setCheckBoxListener(cbDisplay);
            setTextChangedListener(etRank);
            setTextChangedListener(etFormat);
            setTextChangedListener(etList);
            setTextChangedListener(etLabel);
            setDDLClickListener();

            // currentScreen is selFieldScreen here, so the edit tab is disabled and shown gray.
            tvbEdit.setEnabled(currentScreen == textScreen);
            tvbEdit.setTextColor(currentScreen== textScreen ?
                                 Color.parseColor("#009688") : Color.LTGRAY);

        } else { // otherwise, a field "customize" dialog is shown on first click
            // Non-text fields get the list tab, list input and drop-down button disabled.
            if(field.getType() != Field.TEXT) { // Lists are only active for type 1 fields
                tvbList.setEnabled(false);
                tvbList.setTextColor(Color.LTGRAY);
                etList.setEnabled(false);
                ddlList.setEnabled(false);
                ddlList.setVisibility(View.INVISIBLE);
            }
            showEditField(field);
        }

        // From here on, the text watchers and checkbox listener may enable the OK button and tabs.
        postCreate = true;

        // The text tab enables OK at once, since pressing OK there only copies the text back.
        tvbEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                aDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
                currentScreen = textScreen;
                Text.listenTextViewButton(tvbArray, view.getId());
                llMultiLine.setVisibility(View.VISIBLE);
                llSelectField.setVisibility(View.GONE);
                svEditList.setVisibility(View.GONE);
            }
        });

        // Highlights the starting tab: customize for a property label, otherwise edit.
        if(!editList)
            Text.listenTextViewButton(tvbArray, currentScreen == selFieldScreen ?
                                      tvbCustomize.getId() : tvbEdit.getId());

        // Repeats the lock on the edit tab for property labels after the listeners are set.
        if (table.name.equals(Sql.PROPERTY_VALUE) && field.name.equals(Sql.PROPERTY)) {
            currentScreen = selFieldScreen;
            tvbEdit.setEnabled(false);
            tvbEdit.setTextColor(currentScreen == textScreen ?
                                 Color.parseColor("#009688") : Color.LTGRAY);
        }

        // Customize disables OK until a watched input changes, and attaches the change listeners
        // that enable it.
        tvbCustomize.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                aDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
                currentScreen = selFieldScreen;
                Text.listenTextViewButton(tvbArray, view.getId());
                llSelectField.setVisibility(View.VISIBLE);
                llMultiLine.setVisibility(View.GONE);
                svEditList.setVisibility(View.GONE);

                // Any change will enable the save button
                setCheckBoxListener(cbDisplay);
                setTextChangedListener(etRank);
                setTextChangedListener(etFormat);
                setTextChangedListener(etList);
                setTextChangedListener(etLabel);
                setDDLClickListener ();
            }
        });

        // The list tab builds the EditLists table on its first click and shows "+".
        tvbList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                aDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                currentScreen = editListScreen;

                svEditList.setVisibility(View.VISIBLE);
                llSelectField.setVisibility(View.GONE);
                llMultiLine.setVisibility(View.GONE);

                Text.listenTextViewButton(tvbArray, view.getId());

                if(!editListDone)
                    EditLists.createTableLayout(aDialog, svEditList, tName, fName);

                editListDone = true;
            }
        });

        if(editList)
            Text.listenTextViewButton(tvbArray, tvbList.getId());

        // The first tab defaults to multiline
        etMultiLine = (EditText)aDialog.findViewById(R.id.etMultiLine);
        etMultiLine.setText(et.getText().toString());

        setTextChangedListener(etMultiLine);
        aDialog.show();
    }

    /**
     * Loads the settings row for the current field into tR and fills the customize inputs from row
     * 0, creating a default row in memory when none exists.
     */
    private static void showEditField(Field field) {

        // Property settings use only these columns of the PROPERTIES table.
        String mStaticSelect = Sql.select(new String[] {Sql.PROPERTY,
              Sql.UNITS, Sql.RANK, Sql.LIST, "FORMAT"});

        String mFieldSelect = Sql.select(new String[] {Sql.RNAME, Sql.TNAME, Sql.CNAME,
              Sql.COL_NO, Sql.DATATYPE, Sql.LENGTH, Sql.WIDTH, Sql.HIDE, Sql.RANK, Sql.LIST,
              "FORMAT", Sql.TITLE});

        // Labels for list types 0 to 6, indexed by the LIST value of the settings row.
        String[] sLists = {Info.getContext().getResources().getString(R.string.LIST0),
                           Info.getContext().getResources().getString(R.string.LIST1),
                           Info.getContext().getResources().getString(R.string.LIST2),
                           Info.getContext().getResources().getString(R.string.LIST3),
                           Info.getContext().getResources().getString(R.string.LIST4),
                           Info.getContext().getResources().getString(R.string.LIST5),
                           Info.getContext().getResources().getString(R.string.LIST6)};

        // Quotes are doubled so names can be used as SQL literals
        String tNameSql = tName.replace("'", "''");
        String fNameSql = fName.replace("'", "''");

        // Only a subset of the Report Col columns are used
        if(!isProperty) {
            // Makes sure REPORT holds a GEOTAB row for this table: one is inserted and the
            // in-memory table cleared before tR is replaced by the column query.
            tR  = new Table(Sql.REPORT,
                            "Select * from " + Sql.REPORT +
                            " where " + Sql.TNAME + " = '" + tNameSql + "' and " +
                                        Sql.RNAME + " = 'GEOTAB'");
            // If this table is new, it needs a default row
            if(tR.fields != null && tR.nbrRows() == 0) {
                int row = tR.addRow();       // tR should only ever hold a single row
                tR.getField(Sql.RNAME).set(row, "GEOTAB");
                tR.getField(Sql.TNAME).set(row, tName);
                tR.flags.set(row, 1);
                tR.insertRow(row);
                tR.clear();
            }
        }

        // tR is replaced here by the row for the property or for the column of this table in the
        // GEOTAB report.
        if(isProperty)
            tR = new Table(Sql.PROPERTIES,
                           mStaticSelect + " from " + Sql.PROPERTIES +
                           " where " + Sql.PROPERTY + " = '" + fNameSql + "'");
        else
            tR = new Table(Sql.REPORT_COL,
                           mFieldSelect + " from " + Sql.REPORT_COL +
                           " where " + Sql.TNAME + " = '" + tNameSql + "' and " +
                               Sql.CNAME + " = '" + fNameSql + "' and " + Sql.RNAME + " = 'GEOTAB'");

        // Gated by postCreate, so the setChecked call below runs while it does nothing;
        // setCheckBoxListener replaces this listener later.
        cbDisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(postCreate) {
                    tvbEdit.setEnabled(currentScreen == textScreen);
                    tvbCustomize.setEnabled(currentScreen == selFieldScreen);
                    tvbList.setEnabled(currentScreen == editListScreen);
                }
            }
        });

        // No stored row yet: a default row is built with flag 1, the way the REPORT row above was
        // flagged before insertRow.
        if (tR != null && tR.fields != null) {
            if(tR.nbrRows() == 0) {
                int row = tR.addRow();
                tR.flags.set(row, 1);
                if(isProperty) {
                    tR.getField(Sql.PROPERTY).set(row, fName);
                    tR.getField(Sql.RANK).set(row, "1");
                    tR.getField(Sql.LIST).set(row, "2");
                    tR.getField("FORMAT").set(row, "%7.3f");
                } else {
                    tR.getField(Sql.RNAME).set(row, "GEOTAB");
                    tR.getField(Sql.TNAME).set(row, field.getTable().name);
                    tR.getField(Sql.CNAME).set(row, field.name);
                    // The table was empty, so row is 0 and COL_NO is stored as "0".
                    tR.getField(Sql.COL_NO).set(row, "" + row);
                    tR.getField(Sql.DATATYPE).set(row, "" + field.getType());
                    tR.getField(Sql.LENGTH).set(row, "" + field.getPrecision());
                    tR.getField(Sql.WIDTH).set(row, "" + field.getPrecision());
                    tR.getField(Sql.HIDE).set(row, "1");
                    tR.getField(Sql.RANK).set(row, "1");
                    tR.getField(Sql.LIST).set(row, "2");
                    tR.getField("FORMAT").set(row, field.getFormat());
                    // The title capitalizes only the first letter, for example "speedLimit"
                    // becomes "Speedlimit".
                    tR.getField(Sql.TITLE).set(row,
                            field.name.substring(0, 1).toUpperCase() +
                                    field.name.substring(1).toLowerCase());
                }
            }

            // A property is shown as displayed when its rank is not "0"; a column is displayed
            // when HIDE is "0".
            cbDisplay.setChecked(isProperty ?
                    !tR.getField(Sql.RANK).values.get(0).equals("0") :
                    tR.getField(Sql.HIDE).values.get(0).equals("0"));

            etRank.setText(tR.getField(Sql.RANK).get(0));

            String list = tR.getField(Sql.LIST).get(0);
            // A LIST value of "2" shows as "2 -> " plus the LIST2 label; values outside 0 to 6
            // leave etList unchanged.
            int row = Util.toInteger(list);
            if(row > -1 && row < 7)
                etList.setText(list + " -> " + sLists[row]);

            etFormat.setText(tR.getField("FORMAT").get(0));

            // Property labels combine name and units, for example "NAME (UNITS)"; columns use
            // their TITLE.
            etLabel.setText(isProperty ?
                    tR.getField(Sql.PROPERTY).get(0) + " (" +
                            tR.getField(Sql.UNITS).get(0) + ")" :
                    tR.getField(Sql.TITLE).get(0));
        }

        // Static fields can be viewed but not changed, except for the list input.
        if(isStatic) {
            cbDisplay.setEnabled(false);
            etRank.setEnabled(false);
            etFormat.setEnabled(false);
            etLabel.setEnabled(false);
        }

        // A property's label comes from its name and units, so it is never editable.
        if (isProperty)
            etLabel.setEnabled(false);
    }

    /**
     * Attaches a watcher that, after creation, enables only the current screen's tab (teal) and
     * grays the others, and enables OK.
     */
    private static void setTextChangedListener(EditText et) {

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is left disabled until something has been modified
                // and at that time, the current button is enabled
                if(postCreate) {
                    tvbEdit.setEnabled(currentScreen == textScreen);
                    tvbEdit.setTextColor(currentScreen == textScreen ?
                                         Color.parseColor("#009688") : Color.LTGRAY);

                    tvbCustomize.setEnabled(currentScreen == selFieldScreen);
                    tvbCustomize.setTextColor(currentScreen == selFieldScreen ?
                                         Color.parseColor("#009688") : Color.LTGRAY);

                    tvbList.setEnabled(currentScreen == editListScreen);
                    tvbList.setTextColor(currentScreen == editListScreen ?
                                         Color.parseColor("#009688") : Color.LTGRAY);

                    aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
    }

    /**
     * Replaces the checkbox listener without the postCreate check, so any toggle enables the
     * current tab and OK.
     */
    private static void setCheckBoxListener(CheckBox cbDisplay) {
        cbDisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {

                tvbEdit.setEnabled(currentScreen == textScreen);
                tvbEdit.setTextColor(currentScreen == textScreen ?
                                     Color.parseColor("#009688") : Color.LTGRAY);

                tvbCustomize.setEnabled(currentScreen == selFieldScreen);
                tvbCustomize.setTextColor(currentScreen == selFieldScreen ?
                                          Color.parseColor("#009688") : Color.LTGRAY);

                tvbList.setEnabled(currentScreen == editListScreen);
                tvbList.setTextColor(currentScreen == editListScreen ?
                                     Color.parseColor("#009688") : Color.LTGRAY);
                aDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                if(isProperty) {
                    String rank = etRank.getText().toString();
                    // Changes rank only when it disagrees with the box: checking with rank "0"
                    // sets "1", and unchecking with rank "5" sets "0".
                    if(isChecked == (rank.isEmpty() || rank.equals("0")))
                        etRank.setText(isChecked ? "1" : "0");
                }
            }
        });
    }

    /**
     * Needs tR loaded by showEditField, since the drop-down is bound to tR's LIST field with list
     * type 2.
     */
    private static void setDDLClickListener() {
        // Link the drop-down button to its EditText, and the EditText to the list field
        ddlList.setTag(etList);
        Field upd = tR.getField(Sql.LIST);
        upd.setListType(2);
        etList.setTag(upd);
        ddlList.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // The clicked view is passed on, and its tag is etList, set just above.
                Text.showDDL(Info.getContext(), v);
            }
        });
    }

    /**
     * Copies the customize inputs into row 0 of tR and saves it; it returns false only when the
     * save fails, which keeps the dialog open.
     */
    private static boolean saveEditField (EditText et, Field field) {
        boolean fldChanged = false;

        // Rank is updated only when it differs, and a rank change asks the user to refresh.
        if(!tR.getField(Sql.RANK).get(0).equals(etRank.getText().toString())) {
            tR.getField(Sql.RANK).update(0, etRank.getText().toString());
            fldChanged = true;
        }

        String format = etFormat.getText().toString();
        tR.getField("FORMAT").update(0, format);
        // The format is applied to the in-memory field as well as to the saved row.
        field.setFormat(format);

        String list = etList.getText().toString();
        if(!list.isEmpty()) {
            // Only the first character is kept, so "2 -> label" stores "2"; this covers the
            // single-digit types 0 to 6.
            list = etList.getText().toString().substring(0, 1);
            tR.getField(Sql.LIST).update(0, list);
            tR.getField(Sql.LIST).setListType(Util.toInteger(list));
            field.setListType(Util.toInteger(list));
        }

        // Re-tagging makes the source EditText carry the field with its new list type and format.
        et.setTag(field); // In case list or format has changed

        if(!isProperty) {
            // For columns, the checkbox is stored inverted: checked saves HIDE "0", unchecked
            // saves "1".
            tR.getField(Sql.HIDE).update(0, cbDisplay.isChecked() ? "0" : "1");

            // A changed title also asks the user to refresh.
            if(!tR.getField(Sql.TITLE).get(0).equals(etLabel.getText().toString())) {
                tR.getField(Sql.TITLE).update(0, etLabel.getText().toString());
                fldChanged = true;
            }
        }

        // Set no matter which inputs changed, before the row is saved.
        tR.modified = true;

        // The refresh message appears only after a successful save in which rank or title changed.
        if(tR.save()) {
            if(fldChanged)
                Util.showMessage(Info.getContext().getResources().getString(R.string.FIELD_DO_REFRESH));
            return true;
        }

        return false;
    }
}

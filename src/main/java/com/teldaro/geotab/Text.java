/*
 * Describes where one form widget goes and what it may hold, then builds Android widgets from that
 * description and links them to the Field and Table data model. Each Text carries a horizontal and
 * a vertical RelativeLayout rule with anchor ids, dp margins and data limits. Helpers copy a Text
 * to make companion widgets such as unit labels, drop-down or calendar buttons and plus signs.
 * Each edit text stores its Field as its tag, and each companion button stores its edit text.
 * Losing focus runs changeField, then hasChanged, then Field.update. Grid cell ids follow 1000 +
 * row*100 + col, and companion widgets add DDL_ID or UNIT_ID to that id. Static flags stop a
 * second popup or calendar from opening, and static strings hold the picked date and time until OK
 * is pressed.
 */
package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Each instance is the placement and data description of one widget. setParams turns its rule
 * pairs and margins into layout params. The widget builders read its id, label and data limits,
 * and derived Texts are copies of it with a new id and new alignment.
 */
public class Text {
  /**
   * Shortcuts for the width and height sizes of layout params. New instances default to wrap
   * content.
   */
  public static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
  public static final int MP = LinearLayout.LayoutParams.MATCH_PARENT;
  /**
   * Margin and size constants are dp values, because setParams converts every margin with
   * applyDimension.
   */
  public static final int PLUS_MARGIN = 20; // from center field to center plus button
  public static final int PLUS_SIZE = 30; // + button diameter
  public static final int DEL_MARGIN = 75; // from center field to center delete button
  public static final int DEL_SIZE = 30; // delete button diameter
  public static final int SELECT_MARGIN = 100; // label on left of selected field from top to select
  public static final int TITLE_MARGIN = 5; // between selected fields name and value fields
  public static final int TOP_MARGIN = 25; // top of first row of fields in a table
  public static final int SPACE_MARGIN = 5; // between two fields on left and right
  public static final int LEFT_MARGIN = 20; // between two fields horizontally
  public static final int RIGHT_MARGIN = 20; // right of first col considering plus and minus
  public static final int DDL_MARGIN = 20; // right of first col considering plus and minus and DDL
  public static final int BOTTOM_MARGIN = 20; // bottom of last fields in a table
  public static final int GRID_MARGIN = 30;
  public static final int UNIT_MARGIN = 40;
  public static final int COL_MARGIN = 10; // space on right of col headings except first one
  public static final int TITLE_SPACE = 5; // space below title
  public static final int LINE_SPACE = 10; // space between lines for a multiline edit text
  /**
   * getSize multiplies a character count by this constant to estimate the pixel width of a field.
   */
  public static final int PIX_EMS = 30; // width of a character in pixels
  /**
   * A drop-down or calendar button gets the id of its field plus this offset. showDDL and
   * showCalendar subtract it to get back the field id. For example, button 5001203 gives field
   * 1203, which is row 2.
   */
  public static final int DDL_ID = 5000000; // DDL button id offset from field id
  /**
   * A unit label gets the id of its field plus this offset. addTextView adds no required-field
   * star at or above this value, and addUnitsLabel puts brackets around the label once the id is
   * above 6000900.
   */
  public static final int UNIT_ID = 6000000; // Unit label id offset from field id
  public static final int GRID_ID = 7000000;
  /**
   * Widget type codes: TV=1, ET=2, EB=3, TB=4, IB=5, CB=6, RB=7 and TVB=8. Lookup by name skips TV
   * entries.
   */
  public static final int RB = 7;
  /**
   * Short names for RelativeLayout verbs. They are stored in horAlignType and verAlignType and
   * passed directly to addRule.
   */
  public static final int LO = RelativeLayout.LEFT_OF;
  public static final int BLW = RelativeLayout.BELOW;
  public static final int ABV = RelativeLayout.ABOVE;
  public static final int AL = RelativeLayout.ALIGN_LEFT;
  public static final int AT = RelativeLayout.ALIGN_TOP;
  public static final int AR = RelativeLayout.ALIGN_RIGHT;
  public static final int AB = RelativeLayout.ALIGN_BOTTOM;
  public static final int APL = RelativeLayout.ALIGN_PARENT_LEFT;
  public static final int APT = RelativeLayout.ALIGN_PARENT_TOP;
  public static final int APR = RelativeLayout.ALIGN_PARENT_RIGHT;
  public static final int APB = RelativeLayout.ALIGN_PARENT_BOTTOM;
  public static final int TV = 1;
  public static final int ET = 2;
  public static final int EB = 3;
  public static final int ABL = RelativeLayout.ALIGN_BASELINE;
  public static final int TB = 4;
  public static final int CB = 6;
  public static final int RO = RelativeLayout.RIGHT_OF;
  public static final int IB = 5;
  public static final int TVB = 8;

  /**
   * Written by the picker listeners in showCalendar and read by its OK button. They are static, so
   * only one calendar may be open at a time.
   */
  private static String Datefinal = "";
  private static String Timefinal = "";
  /**
   * Set just before the calendar dialog is shown and cleared by its dismiss listener.
   */
  private static boolean alreadyOpenedCal; // avoid 2 dialogs being opened at the same time
  /**
   * When true, committing an edit and choosing from a drop-down both refresh the description shown
   * by SelGrid.
   */
  public static boolean isSelGrid; // display grid
  private static boolean mHSV;
  /**
   * Set when showDDL starts. It is cleared on dismiss, when the field is missing and when the list
   * has no entries.
   */
  private static boolean alreadyOpenedDdl; // avoid 2 dialogs being opened at the same time
  /**
   * Written by changeField whenever an edit text gains focus.
   */
  public static int lastIdOnFocus; // id of the last field that got the focus
  public static int mLastIdOnFocus;

  public String tName; // table name
  public String fName; // field name
  public String label; // label for check box / radio buttons / edit texts / for spinners
  /**
   * Holds one of the type codes above.
   */
  public int type; // LO, TV, ET, CB, RB
  public int id;
  public int width;
  public int height;
  /**
   * Each axis has a verb (the AlignType field) and an anchor view id (the AlignId field). An
   * anchor of -1 equals RelativeLayout.TRUE, which parent-alignment verbs need.
   */
  public int horAlignType;
  public int horAlignId;
  public int verAlignType;
  public int verAlignId;
  /**
   * Margins in dp, converted to pixels in setParams.
   */
  public int left, top, right, bottom;
  /**
   * Width in ems for edit texts. A negative value marks the first field of a horizontal row and
   * changes margins and anchoring in addEditText, addDDL and addPlus.
   */
  public int size;
  /**
   * 1 is text, 2 is integer, 3 is decimal and 4 is date, as the core addEditText reads it.
   */
  public int dataType;
  /**
   * Total digits and decimal digits, passed to the decimal input filter.
   */
  public int precision;
  public int scale;
  /**
   * Maximum number of characters, enforced by a LengthFilter.
   */
  public int length;
  public int nbrLines;
  public String hint;
  public String units;
  public boolean isChecked;
  public boolean isNext; // field displayed next to its label else under

  /**
   * set copies every field from the source, so the defaults here are all overwritten. They only
   * fix what the fields hold before the copy.
   */
  public Text(Text text) {
    tName = "";
    fName = "";
    label = "";
    width = WC;
    height = WC;
    nbrLines = 1;
    hint = "";
    units = "";
    set(text);
  }

  /**
   * The argument order is vertical verb, vertical anchor, horizontal verb, horizontal anchor, then
   * left, top, right and bottom margins. The label starts as the field name.
   */
  public Text(String tTable, String fField, int iType, int iId, int iV2, int iV1, int iH2, int iH1,
      int iL, int iT, int iR, int iB) {
    width = WC;
    height = WC;
    nbrLines = 1;
    hint = "";
    units = "";
    tName = tTable;
    fName = fField;
    label = fField;
    type = iType;
    id = iId;
    horAlignType = iH2;
    horAlignId = iH1;
    verAlignType = iV2;
    verAlignId = iV1;
    left = iL;
    top = iT;
    right = iR;
    bottom = iB;
  }

  /**
   * Same as the constructor above, but also sets the ems size.
   */
  public Text(String tTable, String fField, int iType, int iId, int iV2, int iV1, int iH2, int iH1,
      int iL, int iT, int iR, int iB, int iSize) {
    width = WC;
    height = WC;
    nbrLines = 1;
    hint = "";
    units = "";
    tName = tTable;
    fName = fField;
    label = fField;
    type = iType;
    id = iId;
    horAlignType = iH2;
    horAlignId = iH1;
    verAlignType = iV2;
    verAlignId = iV1;
    left = iL;
    top = iT;
    right = iR;
    bottom = iB;
    size = iSize;
  }

  /**
   * Copies every field, including the layout rules and margins, so a derived Text starts at the
   * same position until its caller changes it.
   */
  public void set(Text text) {
    tName = text.tName;
    fName = text.fName;
    label = text.label;
    type = text.type;
    id = text.id;
    width = text.width;
    height = text.height;
    horAlignType = text.horAlignType;
    horAlignId = text.horAlignId;
    verAlignType = text.verAlignType;
    verAlignId = text.verAlignId;
    left = text.left;
    top = text.top;
    right = text.right;
    bottom = text.bottom;
    size = text.size;
    length = text.length;
    precision = text.precision;
    scale = text.scale;
    dataType = text.dataType;
    nbrLines = text.nbrLines;
    hint = text.hint;
    units = text.units;
    isChecked = text.isChecked;
    isNext = text.isNext;
  }

  /**
   * Linear scan that returns the array position of the first Text with this id. Null slots still
   * count toward the position. Returns -1 for a null or empty array, or when there is no match.
   */
  public static int getIndex(Text[] fields, int id) {
    if (fields == null || fields.length <= 0) {
      return -1;
    }
    int index = 0;
    for (Text field : fields) {
      if ((field != null) && (field.id == id)) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * Skips TV entries, so when a label and its edit text share a field name, lookup by name finds
   * the editable widget.
   */
  public static int getIndex(Text[] fields, String name) {
    if (fields == null || fields.length <= 0) {
      return -1;
    }
    int index = 0;
    for (Text field : fields) {
      if ((field != null) && field.fName.equals(name) && (field.type != TV)) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * Returns null when getIndex finds nothing.
   */
  public static Text getText(Text[] fields, int id) {
    int index = getIndex(fields, id);
    if (index > -1 && index < fields.length) {
      return fields[index];
    }
    return null;
  }

  public static Text getText(Text[] fields, String name) {
    int index = getIndex(fields, name);
    if (index > -1 && index < fields.length) {
      return fields[index];
    }
    return null;
  }

  /**
   * Replaces the stored size only when it is zero, so a size set earlier still sets the ems width.
   * The sign test below uses the argument instead. For the first field of a horizontal row the
   * right margin becomes 40 dp, or 60 dp for grid ids above 1000 outside the property-value table.
   */
  public EditText addEditText(Context context, Table fieldsTable, int size) {
    if (this.size == 0) {
      this.size = size;
    }

    if (size < 0) { // 1st field of a horizontal edittext
      right = DDL_MARGIN + 20;
      if ((id > 1000) && !tName.equals(Sql.PROPERTY_VALUE)) {
        right += LEFT_MARGIN;
      }
    }
    return addEditText(context, fieldsTable);
  }

  /**
   * Presets the limits for a field of fixed length, with a hint such as N(6). The core overload
   * replaces these presets whenever the table has a Field named fName.
   */
  public EditText addEditText(Context context, Table fieldsTable, int size, int length) {
    this.length = length;
    precision = length;
    scale = 0;
    dataType = 1;
    hint = "N(" + length + ")";
    return addEditText(context, fieldsTable, size);
  }

  /**
   * The decimal argument packs digits as whole.scale. For example, 5.2 gives precision 5, scale
   * round(0.2*10)=2 and length 7, which leaves room for a sign or point. Rounding absorbs float
   * error in the fraction.
   */
  public EditText addEditText(Context context, Table fieldsTable, int size, float decimal) {
    int whole = (int) Math.floor(decimal);
    precision = whole;
    scale = Math.round((decimal - whole) * 10);
    length = whole + 2;
    dataType = 3;
    hint = "N(" + decimal + ")";
    return addEditText(context, fieldsTable, size);
  }

  /**
   * Builds the edit text. It reads the Field first so that all later choices (gravity, input type,
   * filters) use the Field's data type and limits. The Field, which may be null, is stored as the
   * tag, which every listener in this class uses.
   */
  public EditText addEditText(final Context context, final Table table) {
    Field field = null;
    final EditText et = new EditText(context);
    et.setId(id);
    et.setSingleLine(true);
    et.setTypeface(null, Typeface.BOLD);
    if (table != null) {
      field = table.getField(fName);
    }
    if (field != null) {
      precision = field.getPrecision();
      scale = field.getScale();
      length = field.getLength();
      dataType = field.getType();
      hint = field.getHint();
    }
    et.setTag(field);
    // data types : 1 text, 2 integer, 3 decimal, 4 date
    if (dataType == 3 || dataType == 2) {
      et.setGravity(Gravity.RIGHT);
    }
    // Only text fields flagged upper get capital letters. Decimal fields whose name contains the
    // LENGTH marker get no sign flag, so a minus key is not offered.
    if ((field != null) && (dataType == 1) && field.isUpper()) {
      et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    } else if (dataType == 1) {
      et.setInputType(InputType.TYPE_CLASS_TEXT);
    } else if ((dataType == 3) && fName.contains(Sql.LENGTH)) {
      et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    } else if (dataType == 3) {
      et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    } else if (dataType == 2) {
      et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    } else if (dataType == 4) {
      et.setInputType(InputType.TYPE_CLASS_DATETIME);
    }
    // Date fields take no keyboard focus. Their value comes from the calendar button.
    if (dataType == 4) {
      et.setFocusable(false);
    }
    // The hint appears only when Info.infoType is set, in small italics.
    et.setHint(Info.infoType ? Html.fromHtml("<small><i>" + hint + "</i></small>") : "");
    et.setHintTextColor(Color.parseColor("#a6a6a6"));
    // A long press opens the multi-line editor for this edit text. This is attached only when a
    // length limit exists.
    if (length > 0) {
      et.setOnLongClickListener(new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
          et.requestFocus();
          MultiLine.create(Info.getActivity(), et, false);
          return true;
        }
      });
    }
    // Long text fields on forms get two lines. Grid cells, with ids of 1000 and up, stay on one
    // line.
    if ((length > 80) && (id < 1000)) {
      nbrLines = 2;
    }
    if (nbrLines > 1) {
      et.setHorizontallyScrolling(false);
      et.setLines(nbrLines);
    }
    // The absolute value is used because a negative size only marks layout. The width is at least
    // 2 ems, so size -12 gives 12 ems.
    et.setEms(Math.max(2, Math.abs(size)));
    et.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
    et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
    // The first slot is the length limit. The second slot is filled below depending on the field.
    InputFilter[] inputFilter = {new InputFilter.LengthFilter(length), null};
    // Key-number fields turn off suggestions and use the key filter, decimals use the precision
    // and scale filter, and all other fields use the character filter.
    if ((field != null) && (field.name.equals(Sql.SITE_NO) || field.name.equals(Sql.BORING_NO) || field.name.equals(Sql.PIEZO_NO) || field.name.equals(Sql.GENERIC_NO) || field.name.equals(Sql.SAMPLE_NO))) {
      et.setInputType(et.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      inputFilter[1] = new FieldFilter.KeyFilter();
    } else if (dataType == 3) {
      inputFilter[1] = new FieldFilter.DecimalFilter(precision, scale);
    } else {
      inputFilter[1] = new FieldFilter.CharFilter();
    }
    et.setFilters(inputFilter);
    // One static listener serves every edit text and commits the value when focus is lost.
    et.setOnFocusChangeListener(ChangeListener); // Update field at loss of focus
    return et;
  }

  public TextView addTextView(Context context) {
    return addTextView(context, android.R.style.TextAppearance_Medium, null);
  }
  public TextView addTextView(Context context, Table fieldsTable) {
    return addTextView(context, android.R.style.TextAppearance_Medium, fieldsTable);
  }

  /**
   * Adds a star to mark NOT NULL fields, but not for unit labels (ids at or above UNIT_ID). The
   * star goes into this Text's own label field, not only into the view.
   */
  public TextView addTextView(Context context, int idStyle, Table fieldsTable) {
    TextView textView = new TextView(context);
    textView.setId(id);
    if ((fieldsTable != null) && (fieldsTable.fields != null) && (id < UNIT_ID)) {
      Field field = fieldsTable.getField(fName);
      if ((field != null) && field.isNotNull()) {
        label += "*";
      }
    }
    textView.setText(label);
    textView.setTextAppearance(idStyle);
    return textView;
  }

  /**
   * Clearing focus fires the focus-change listener with hasFocus false. For edit texts built here,
   * this commits the pending value.
   */
  public static void forceEtOffFocus(Activity activity) {
    View focusView = activity.getCurrentFocus();
    if (focusView instanceof EditText) {
      EditText et = (EditText) focusView;
      et.clearFocus();
    }
  }

  /**
   * Puts the model value back into the edit text. Ids from 1000 up to DDL_ID are grid cells whose
   * row comes from the id, so 1305 gives row 3. Other ids use the table's current row.
   */
  public static void resetField(View v) {
    final EditText et = (EditText) v;
    final Field field = (Field) et.getTag();
    if (field == null) {
      return;
    }
    Table fieldsTable = field.getTable();
    if (fieldsTable == null) {
      return;
    }
    int id = et.getId();
    int row = ((id >= 1000) && (id < DDL_ID)) ? Text.getRow(id) : fieldsTable.currentRow;
    if ((row > -1) && (row < fieldsTable.nbrRows())) {
      et.setText(field.get(row));
    }
  }

  /**
   * Returns true when the edit text differs from the stored value at row. It reports no change
   * when the Field is missing or the row is out of range. It also normalizes the displayed text,
   * and it resets the text from the model when a numeric field holds an invalid number.
   */
  public static boolean hasChanged(EditText et, Field field, int row) {
    boolean fieldEquals = (field == null) || (row <= -1) || (row >= field.getTable().nbrRows());
    if (!fieldEquals) {
      // fields are equal if : field is an empty string and old value is an empty string
      // fields are equal if : field is not an empty string, old value is not an empty string and field is equal to old value
      // invalid number : value reset
      String value = et.getText().toString().trim();
      // When both separators appear, commas are taken as thousands separators, so 1,234.5 becomes
      // 1234.5.
      if (field.getType() == Field.DECIMAL && value.contains(",") && value.contains(".")) {
        value = value.replace(",", "");
      }
      // Applies the field's number format to decimals, except depth and length fields, which keep
      // what the user typed.
      if (field.getType() == Field.DECIMAL && !value.isEmpty() && !field.getFormat().isEmpty() && !field.name.contains(Sql.DEPTH) && !field.name.contains(Sql.LENGTH)) {
        value = Util.formatNumber(field.getFormat(), Util.toDouble(value));
      }
      // The normalized text is written back before validation, so the user sees the formatted
      // value.
      et.setText(value); // to show formatted number
      if (field.isNumber() && !Util.isValidNumber(value)) {
        resetField(et);
        return false;
      }
      // Two empty values match, and an empty value never matches a non-empty one. Otherwise
      // decimals are compared as numbers, so 1.50 equals 1.5. Fields with fewer than 8 decimals
      // use float and the rest use double. Integers are compared as numbers, so 007 equals 7.
      String oldValue = field.values.get(row).trim();
      fieldEquals = (value.isEmpty() && oldValue.isEmpty()) || (!value.isEmpty() && !oldValue.isEmpty() && (
              value.equals(oldValue) || (field.getType() == Field.DECIMAL && field.getDecimal() < 8 && Util.toFloat(value) == Util.toFloat(oldValue)) || //double Values represented using float without losing precision : Util.toFloat(value) == Util.toFloat(oldValue)
                      (field.getType() == Field.DECIMAL && field.getDecimal() >= 8 && Util.toDouble(value) == Util.toDouble(oldValue)) || //double Values represented using double without losing precision : Util.toDouble(value) == Util.toDouble(oldValue)
                      (field.getType() == Field.NUMBER && Integer.valueOf(value).equals(Integer.valueOf(oldValue))) || // integers compared as numbers
                      (value.equals(oldValue)) // date and string can be compared as strings
      ));
    }
    return !fieldEquals;
  }

  /**
   * Commits on focus loss and then refreshes the grid description, except when the DESCRIPTION
   * field itself was edited. found is false whenever the tag is null, so the name check only runs
   * with a Field.
   */
  public static View.OnFocusChangeListener ChangeListener = new View.OnFocusChangeListener() {
    public void onFocusChange(View v, boolean hasFocus) {
      boolean found = Text.changeField(v, hasFocus);
      EditText et = (EditText) v;
      Field field = (Field) et.getTag();
      if (found && Text.isSelGrid && !field.name.equals("DESCRIPTION")) {
        SelGrid.showDescription();
      }
    }
  };

  /**
   * On focus gain it only records the id. On loss it finds the row as resetField does. A change
   * updates the model, enables save and cancel, and returns true. An unchanged value returns the
   * row's existing modified flag. A missing Field, missing table or bad row returns false.
   */
  public static boolean changeField(View v, boolean hasFocus) {
    if (hasFocus) {
      lastIdOnFocus = v.getId();
      return false;
    }
    final EditText et = (EditText) v;
    final Field field = (Field) et.getTag();
    if (field == null) {
      return false;
    }
    Table fieldsTable = field.getTable();
    if (fieldsTable == null) {
      return false;
    }
    int id = et.getId();
    int row = ((id >= 1000) && (id < DDL_ID)) ? Text.getRow(id) : fieldsTable.currentRow;
    if ((row > -1) && (row < fieldsTable.nbrRows())) {
      if (Text.hasChanged(et, field, row)) {
        field.update(row, et.getText().toString().trim());
        Form.setSaveCancel(fieldsTable);
        return true;
      } else {
        return field.modified.get(row);
      }
    }
    return false;
  }

  /**
   * Chooses a unit label. The explicit label wins in the first chain, and depth names get feet or
   * metres from the unit system. The second chain runs in every case and replaces the result when
   * the name matches. For example, a name containing DIAM gets mm even if another label was
   * passed.
   */
  public void addUnitsLabel(Context context, RelativeLayout layout, String label) {
    this.label = "";
    if ((label != null) && !label.isEmpty()) {
      this.label = label;
    } else if (this.label.equals("*")) {
      this.label = "";
    } else if (fName.contains("DEPTH") || fName.contains("PROF")) {
      this.label = (Units.isImperial() ? Units.display("ft") : Units.display("m"));
    }
    if (fName.contains("WATER_CASING") || fName.contains("TUBAGE_NAPPE")) {
      this.label = (Units.isImperial() ? Units.display("ft") : Units.display("m"));
    } else if (fName.contains("LENGTH") || fName.contains("LONGUEUR")) {
      this.label = (Units.isImperial() ? Units.display("ft") : Units.display("m"));
    } else if (fName.contains("WIDTH") || fName.contains("LARGEUR") || fName.contains("DISTANCE") || fName.contains("CHAINAGE") ||
            fName.contains("OFFSET") || fName.contains("HEIGHT") || fName.contains("HAUTEUR") || fName.contains("STRIPPING") ||
            fName.contains("DECAPAGE") || fName.contains("LEVEL") || fName.contains("ELEV") || fName.contains("NIVEAU") ||
            fName.contains("NORTHING") || fName.contains("EASTING") || fName.contains("COORD_")) {
      this.label = "m";
    } else if (fName.contains("DIAM") || fName.contains("SIZE")) {
      this.label = "mm";
    } else if (fName.contains("DURATION") || fName.contains("TEMPS")) {
      this.label = "hr";
    } else if (fName.contains("ITUDE") || fName.contains("ANGLE") || fName.contains("T0") || fName.contains("PENDAGE") || fName.contains("AZIMUT") || fName.equals("DIP")) {
      this.label = "°";
    } else if (fName.equals(Sql.RECOVERY) || fName.equals("RQD")) {
      this.label = "%";
    } else if (fName.equals("SU") || fName.equals("SUR") || fName.startsWith("PRESS") || fName.startsWith("B0")) {
      this.label = "kPa";
    }
    // When the label is empty, no view is added. Unit labels of fields numbered above 900 get
    // brackets, so field 950 with metres shows (m).
    if (!this.label.isEmpty()) {
      if ((id > 6000900) && !this.label.trim().isEmpty()) {
        this.label = "(" + this.label + ")";
      }
      layout.addView(addTextView(context), setParams(context));
    }
  }

  /**
   * The label copies this field's vertical rule, sits to the right of the field with no horizontal
   * margin, and is returned even if no view was added.
   */
  public Text addUnitsRightOf(Context context, RelativeLayout layout, String label) {
    Text textView = new Text(this);
    textView.id = id + UNIT_ID;
    textView.horAlignType = RO;
    textView.horAlignId = id;
    textView.left = 0;
    textView.right = 0;
    textView.addUnitsLabel(context, layout, label);
    return textView;
  }

  public void addUnitsRightOf(Context context, RelativeLayout layout) {
    addUnitsRightOf(context, layout, "");
  }

  /**
   * Sets this field's aligned-side margin to 5 before copying, so the label shares it. The copy
   * keeps all of this Text's alignment rules and only gets a new id.
   */
  public Text addUnitsAbove(Context context, RelativeLayout layout, String label) {
    if (horAlignType == AR) {
      right = 5;
    } else if (horAlignType == AL) {
      left = 5;
    }
    Text textView = new Text(this);
    textView.id = id + UNIT_ID;
    textView.addUnitsLabel(context, layout, label);
    return textView;
  }

  /**
   * Returns the ems width, at least 4 and one more than the length. It is negative when the field
   * plus 160 pixels would be wider than the screen. For example, length 10 gives 11, and
   * 11*30+160=490 on a 480-pixel screen returns -11.
   */
  public static int getSize(int length) {
    int size = Math.max(length + 1, 4); // 4 characters minimum
    return size * PIX_EMS + 160 > Info.dm.widthPixels ? -size : size;
  }

  /**
   * Add selected fields from a list of fields
   *
   * @param context   activity
   * @param layout    current layout
   * @param view      current view
   * @param fldTable  fields table
   * @param vName     names of variable fields
   * @param variables variables text
   * @param id        label id
   * @param fldId     field id
   */
  public static int addSelectedFields(final Context context, RelativeLayout layout, View view, Table fldTable, String[] vName, Text[] variables, int id, int fldId) {
    // Looks up the label and field templates by id in variables. It returns 0 when any input is
    // missing, and otherwise the id of the last field added.
    int idIdx = getIndex(variables, id);
    int fldIdx = getIndex(variables, fldId);
    if ((vName == null) || (variables == null) || (fldTable == null) || (fldTable.fields == null)) {
      return 0;
    }
    ImageButton ddlView = null;
    Text fieldText = null;
    Text textView = null;
    int offset = 0; // set unto first row
    // The fName of both templates is overwritten for each name, so callers see the last name
    // afterwards.
    for (String fldName : vName) {
      Field field;
      String title;
      variables[fldIdx].fName = fldName;
      variables[idIdx].fName = fldName;
      String tableName = fldTable.name;
      // Quotes are doubled with sqlLiteral before the names go into the SQL. An empty title falls
      // back to the capitalized field name.
      title = Field.selectOneValue("Select " + Sql.TITLE + " from " + Sql.REPORT_COL + " where " + Sql.TNAME + " = '" + sqlLiteral(tableName) + "' and " + Sql.RNAME + " = 'GEOTAB' and " + Sql.CNAME + " = '" + sqlLiteral(fldName) + "'");
      field = fldTable.getField(fldName);
      // The decimal format is set before the edit text is built, so hasChanged can format values
      // with it.
      if (field.getType() == Field.DECIMAL) {
        field.setFormat();
      }
      textView = new Text(variables[idIdx]);
      textView.id = id + offset;
      if (title.isEmpty()) {
        textView.label = fldName.substring(0, 1).toUpperCase() + fldName.substring(1).toLowerCase(); // name
      } else {
        textView.label = title;
      }
      // Long headings are cut to 12 characters plus a dot, so SAMPLE_RECOVERY_PCT becomes
      // Sample_recov.
      if (textView.label.length() > 12) {
        textView.label = textView.label.substring(0, 12); // ensure all heading fit well
        textView.label = textView.label.concat(".");
      }
      // Labels are numbered id+offset and each one sits below the previous label. For example,
      // with id 200 and offset 2, label 202 sits below 201.
      if (offset > 0) { // multiple points below
        textView.verAlignId = textView.id - 1;
        textView.verAlignType = BLW;
      }
      textView.top = 25;

      layout.addView(textView.addTextView(context, fldTable), textView.setParams(context));

      fieldText = new Text(variables[fldIdx]);
      fieldText.id = fldId + offset;

      // An inline field sits 20 dp right of its label. Otherwise it is left-aligned to the first
      // label and indented 100 dp.
      if (fieldText.isNext) {
        fieldText.horAlignType = RO;
        fieldText.horAlignId = textView.id;
        fieldText.left = LEFT_MARGIN;
      } else {
        fieldText.horAlignType = AL;
        fieldText.horAlignId = id;
        fieldText.left = 100;
      }

      // fieldText.id - (fldId - id) equals id + offset, so each field shares a baseline with its
      // own label. With fldId 300, field 302 aligns with label 202.
      if (offset > 0) { // multiple points below
        fieldText.verAlignId = fieldText.id - (fldId - id);
        fieldText.verAlignType = ABL;
      }

      if (offset == vName.length - 1) { // bottom of last field
        fieldText.bottom = BOTTOM_MARGIN;
      }
      EditText et = fieldText.addEditText(context, fldTable, getSize(field.getLength()));

      layout.addView(et, fieldText.setParams(context));

      // Non-key date and text fields get a button. The listener set here replaces the one
      // addImageButton installed. Other fields get a unit label instead.
      if (!field.isKey() && ((field.getType() == Field.DATE) || (field.getType() == Field.TEXT))) {
        Text ddlText = fieldText.addDDL(); //to get alignment settings
        ddlView = ddlText.addImageButton(context, et);
        if (field.getType() == Field.DATE) {
          ddlView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              showCalendar(v.getContext(), v);
            }
          });
        } else {
          ddlView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              showDDL(v.getContext(), v);
            }
          });
        }
        layout.addView(ddlView, ddlText.setParams(context));
      } else {
        fieldText.addUnitsRightOf(context, layout);
      }
      offset++;
    }
    return (fieldText != null) ? fieldText.id : 0;
  }

  /**
   * The button's tag is the edit text, which showDDL and showCalendar use to reach the Field. The
   * icon is replaced for dates (calendar) and for the color number field (palette). The color
   * button gets no click listener. The touch area grows by 20 within the edit text's parent.
   */
  public ImageButton addImageButton(final Context context, final EditText et, float sX, float sY, int resource) {
    Field field = (Field) et.getTag();
    ImageButton imageButton = new ImageButton(context);
    imageButton.setId(id);
    imageButton.setTag(et);
    imageButton.setBackgroundResource(resource);
    imageButton.setScaleX(sX);
    imageButton.setScaleY(sY);
    ClickArea.expandClickArea(imageButton, (View) et.getParent(), 20);
    if ((field != null) && (field.getType() == Field.DATE)) {
      imageButton.setBackgroundResource(R.mipmap.calendar);
      imageButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          showCalendar(context, v);
        }
      });
    } else if ((field != null) && (field.getType() == Field.NUMBER) && field.name.equals(Sql.COLOR)) {
      imageButton.setBackgroundResource(R.mipmap.color_palet);
    } else {
      imageButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          showDDL(context, v);
        }
      });
    }
    return imageButton;
  }

  public ImageButton addImageButton(Context context, EditText et) {
    return addImageButton(context, et, 1, 1, R.mipmap.ibddl);
  }

  /**
   * Keeps the copied vertical anchor id but switches the verb to align-bottom with it, and places
   * the button right of the field. For the first field of a horizontal row it pins to the parent's
   * right edge with 20 dp less right margin, so 60 becomes 40. Grid cells get a 10 dp bottom
   * margin.
   */
  public Text addDDL() { // set stored values
    Text textView = new Text(this);
    textView.id = id + DDL_ID;
    textView.verAlignType = AB;
    textView.horAlignType = RO;
    textView.horAlignId = id;
    if (textView.size < 0) {  // 1st field of a horizontal edittext
      textView.horAlignType = APR;
      textView.horAlignId = -1;
      textView.right -= 20;
    }
    textView.left = 0;
    textView.bottom = id > 999 ? 10 : 0;
    return textView;
  }

  /**
   * Builds a popup menu of choices for the field behind the tapped button. When the list type is
   * unset, it is computed once, and a type that stays negative becomes 0.
   */
  public static void showDDL(final Context context, final View v) {
    if (alreadyOpenedDdl) {
      return;
    }
    alreadyOpenedDdl = true;
    final EditText et = (EditText) v.getTag();
    final Field field = (Field) et.getTag();
    if (field == null) {
      alreadyOpenedDdl = false;
      return;
    }
    final Table fieldsTable = field.getTable();
    ArrayList<String> elements = new ArrayList<>();
    int flag = field.getListType();
    if (flag < 0) {
      field.setListType();
      flag = field.getListType();
    }
    if (flag < 0) {
      flag = 0;
    }

    // The list-type column in report-column and properties tables shows seven fixed entries, 0 to
    // 6, in value-and-description form.
    if (field.name.equals(Sql.LIST) && (field.getTable().name.equals(Sql.REPORT_COL) || field.getTable().name.equals(Sql.PROPERTIES))) {
      elements.clear();
      elements.add("0 -> " + Info.getContext().getResources().getString(R.string.LIST0));
      elements.add("1 -> " + Info.getContext().getResources().getString(R.string.LIST1));
      elements.add("2 -> " + Info.getContext().getResources().getString(R.string.LIST2));
      elements.add("3 -> " + Info.getContext().getResources().getString(R.string.LIST3));
      elements.add("4 -> " + Info.getContext().getResources().getString(R.string.LIST4));
      elements.add("5 -> " + Info.getContext().getResources().getString(R.string.LIST5));
      elements.add("6 -> " + Info.getContext().getResources().getString(R.string.LIST6));
      flag = 2; // value and description
    } else {
      // For remarks in the property-value table, the list type comes from the PROPERTIES row of
      // this row's property. The row comes from the button id minus DDL_ID.
      if (field.name.equals(Sql.REMARK) && fieldsTable.name.equals(Sql.PROPERTY_VALUE)) {
        int id = v.getId() - DDL_ID;
        int row = fieldsTable.currentRow;
        row = id >= 1000 ? Text.getRow(id) : row;
        if ((row >= 0) && (row < fieldsTable.nbrRows())) {
          Field field1 = fieldsTable.getField(Sql.PROPERTY);
          field.setProperty(field1.get(row));
          String rec = Field.selectOneValue("Select " + Sql.LIST + " from " + Sql.PROPERTIES + " where " + Sql.PROPERTY + " = '" + sqlLiteral(field.getProperty()) + "'");
          flag = Util.toInteger(rec);
        }
      }

      // Type 1 lists distinct values, 2 and 4 list value-description pairs, and 3 and 5 list
      // descriptions. Type 0 lists pairs and falls back to distinct values when there are none.
      // Types 6 and above leave the list empty.
      if (flag == 1) {
        elements = field.listDistinct();
      } else if ((flag == 2) || (flag == 4)) {
        elements = field.listValueDescription();
      } else if ((flag == 3) || (flag == 5)) {
        elements = field.listDescription();
      } else if (flag <= 0) {
        elements = field.listValueDescription();
        if (elements.size() == 0) {
          elements = field.listDistinct();
        }
      }
      // A NEW entry is put first. Choosing it opens the multi-line editor.
      if ((flag != 1) && (flag < 6)) { // cannot add elements to a system list
        elements.add(0, context.getResources().getString(R.string.NEW));
      }
    }

    // With no entries, the open flag is cleared at once instead of waiting for dismissal.
    if (elements.size() == 0) {
      alreadyOpenedDdl = false;
    }
    PopupMenu popupMenu = new PopupMenu(context, v);
    for (int i = 0; i < elements.size(); i++) {
      popupMenu.getMenu().add(elements.get(i));
    }
    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
      public void onDismiss(PopupMenu menu) {
        alreadyOpenedDdl = false;
      }
    });

    final int selectedFlag = flag;

    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        String word2Add = " and ";
        if (Info.frenchSetting()) {
          word2Add = " et ";
        }
        String selectedOption = item.toString();
        if (selectedOption.contains(context.getResources().getString(R.string.NEW))) {
          MultiLine.create(Info.getActivity(), (EditText) v.getTag(), true);
        } else {
          // Entries have the form value -> description. For CL -> Clay, value is CL and
          // description is Clay. A dot value takes the description as the value, so . -> Clay
          // gives Clay.
          String data[] = selectedOption.split(" -> ");
          String value = data.length > 0 ? data[0] : selectedOption;
          String description = "";
          if (data.length > 1) {
            if (value.equals(".")) {
              value = data[1];
            } else {
              description = data[1];
            }
          }
          int id = v.getId() - DDL_ID;
          int row = field.getTable().currentRow;
          row = id >= 1000 ? Text.getRow(id) : row;
          if ((row > -1) && (row < field.values.size())) {
            // Types 3 and 5 store the description instead of the code.
            if ((selectedFlag == 3 || selectedFlag == 5) && !description.isEmpty()) {
              value = description;
            }
            // Types 4 and 5 add to the existing text unless it already contains the value,
            // ignoring case. With current Sand and gravel and value silt, the earlier joiner
            // becomes a comma, giving Sand, gravel and silt. Text ending in a period, colon or of
            // gets only a space.
            if (selectedFlag > 3 && !value.isEmpty()) {
              String current = et.getText().toString();
              if (!current.toLowerCase().contains(value.toLowerCase())) {
                if (current.endsWith(".") || current.endsWith(":") || current.endsWith("of")) {
                  current += " ";
                } else {
                  current = current.replace(word2Add, ", ");
                  current = current + (current.isEmpty() ? "" : word2Add);
                }
                // If the value ends in a lowercase ASCII letter, the whole value is lowercased
                // before it is appended.
                char ch = value.charAt(value.length() - 1);
                value = ((ch >= 97) && (ch <= 122)) ? value.toLowerCase() : value;
                value = current + value;
              } else {
                value = current;
              }
            }
            if (field.isUpper()) {
              value = value.toUpperCase();
            }
            field.update(row, value);
            Form.setSaveCancel(field.getTable());
            // Looks for next field in current row
            View viewRow = (View) v.getParent();
            if (viewRow != null) {
              // Fill the next field of the row with the description if it is still empty
              if (id >= 1000 && field.name.equals("CODE")) {
                Table rowTable = field.getTable();
                int col = getCol(id);
                if ((col > -1) && (col < rowTable.nbrFields() - 1)) { // if not the last field
                  int rid = getId(row, col + 1);
                  EditText rEt = (EditText) viewRow.findViewById(rid);
                  if (rEt != null && rEt.getText().toString().isEmpty()) {
                    rEt.requestFocus();
                    rEt.setText(description);
                    Field nextField = (Field) rEt.getTag();
                    if (nextField != null) {
                      description = nextField.isUpper() ? description.toUpperCase() : description;
                      if (nextField.get(row).isEmpty()) {
                        nextField.update(row, description);
                      }
                    }
                  }
                }
              }
            }
          }
          // The displayed text gets a capital first letter after the model update. Requesting
          // focus again lets a later focus loss commit it.
          value = SelGrid.toUpperCaseFirst(value);
          et.setText(value);
          et.requestFocus();
          if (Text.isSelGrid) {
            SelGrid.showDescription();
          }
        }
        return true;
      }
    });
    popupMenu.show();
  }

  /**
   * Doubles single quotes for use inside an SQL string literal, so it's becomes it''s. A null
   * value becomes the text null.
   */
  private static String sqlLiteral(String value) {
    return String.valueOf(value).replace("'", "''");
  }

  /**
   * Weighted brightness of the background. Above 186 it picks black text. White scores 255 and
   * gets black, and pure blue scores about 29 and gets white.
   */
  public static int getForeGroundColor(int backGroundColor) {
    double index = 0.299 * Color.red(backGroundColor) + 0.587 * Color.green(backGroundColor) + 0.114 * Color.blue(backGroundColor);
    return (index > 186) ? Color.BLACK : Color.WHITE;
  }

  /**
   * Opens a date and time picker for the field behind the tapped button. The current text is
   * parsed as yyyy-MM-dd HH:mm after replacing T with a space, and a 10-character date gets 00:00.
   * Empty or unparsable text starts at the current time, and a parse failure also shows a message.
   */
  public static void showCalendar(final Context context, final View v) {
    if (alreadyOpenedCal) {
      return;
    }
    final EditText et = (EditText) v.getTag();
    final Field f = (Field) et.getTag();
    if (f == null) {
      return;
    }
    String sDate = et.getText().toString();
    Date date;
    if (sDate.isEmpty()) {
      date = Calendar.getInstance().getTime();
    } else {
      sDate = sDate.replace("T", " ");
      if (sDate.length() == 10) {
        sDate += " 00:00";
      }
      try {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        date = sdf.parse(sDate);
      } catch (ParseException e) {
        Util.showMessage(context.getResources().getString(R.string.INVALID_DATE) + sDate, e.toString());
        date = Calendar.getInstance().getTime();
        v.setFocusable(true);
      }
    }
    DateFormat yr = new SimpleDateFormat("yyyy", Locale.US);
    DateFormat mo = new SimpleDateFormat("MM", Locale.US);
    DateFormat da = new SimpleDateFormat("dd", Locale.US);
    DateFormat hr = new SimpleDateFormat("HH", Locale.US);
    DateFormat mn = new SimpleDateFormat("mm", Locale.US);
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    final NumberFormat fmt = new DecimalFormat("00");
    final int year = Integer.parseInt(yr.format(date));
    final int month = Integer.parseInt(mo.format(date));
    final int day = Integer.parseInt(da.format(date));
    int hour = Integer.parseInt(hr.format(date));
    int minute = Integer.parseInt(mn.format(date));
    // Both results start at the shown value, so pressing OK without touching the pickers stores
    // it. The month from formatting is 1-based, so the picker gets month-1 and its listener adds
    // 1.
    Datefinal = year + "-" + fmt.format(month) + "-" + fmt.format(day);
    Timefinal = fmt.format(hour) + ":" + fmt.format(minute);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The layout depends on orientation. Child 0 must be the date picker and child 1 the time
    // picker.
    LinearLayout calLayout = (LinearLayout) inflater.inflate((Info.getOrientation(context) == Configuration.ORIENTATION_PORTRAIT ? R.layout.caltimeport : R.layout.caltimeland), null, false);
    DatePicker datePicker = (DatePicker) calLayout.getChildAt(0);
    datePicker.setFirstDayOfWeek(Calendar.SUNDAY);
    datePicker.init(year, month - 1, day, new DatePicker.OnDateChangedListener() {
      public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Datefinal = year + "-" + fmt.format(monthOfYear + 1) + "-" + fmt.format(dayOfMonth);
      }
    });
    TimePicker timePicker = (TimePicker) calLayout.getChildAt(1);
    timePicker.setIs24HourView(true);
    timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
    timePicker.setMinute(cal.get(Calendar.MINUTE));
    timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
      public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        Timefinal = fmt.format(hourOfDay) + ":" + fmt.format(minute);
      }
    });

    AlertDialog.Builder calendar = new AlertDialog.Builder(context);
    calendar.setView(calLayout);
    // Stores date and time, separated by a space, in the model row, using the same row rule as
    // showDDL. The edit text is updated even if the row is out of range. Orientation is released
    // because it was frozen before the dialog was shown.
    calendar.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int i) {
        String dateTime = Datefinal + " " + Timefinal;
        int id = v.getId() - DDL_ID;
        int row = f.getTable().currentRow;
        row = id >= 1000 ? Text.getRow(id) : row;
        if ((row > -1) && (row < f.values.size())) {
          f.update(row, dateTime);
          Form.setSaveCancel(f.getTable());
        }
        et.setText(dateTime);
        et.requestFocus();
        Info.setOrientation(context, Configuration.ORIENTATION_UNDEFINED);
      }
    });
    calendar.setNegativeButton(context.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int i) {
        Info.setOrientation(context, Configuration.ORIENTATION_UNDEFINED);
      }
    });
    // Erase stores an empty value in the model and the edit text.
    calendar.setNeutralButton(context.getResources().getString(R.string.ERASE), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int i) {
        int id = v.getId() - DDL_ID;
        int row = f.getTable().currentRow;
        row = id >= 1000 ? Text.getRow(id) : row;
        if ((row > -1) && (row < f.values.size())) {
          f.update(row, "");
          Form.setSaveCancel(f.getTable());
        }
        et.setText("");
        et.requestFocus();
        Info.setOrientation(context, Configuration.ORIENTATION_UNDEFINED);
      }
    });
    // Set before showing. The dismiss listener clears it. Because the dialog is not cancelable,
    // only its three buttons close it.
    alreadyOpenedCal = true;
    calendar.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        alreadyOpenedCal = false;
      }
    });
    Info.freezeOrientation(context);
    calendar.setCancelable(false);
    Util.builderShow(calendar);
  }

  /**
   * Makes a + label with id+1, right of the field and bottom-aligned to it. For the first field of
   * a horizontal row it pins to the parent's right edge instead.
   */
  public Text addPlus() {
    Text plusText = new Text(this);
    plusText.type = TV;
    plusText.id = id + 1;
    plusText.verAlignType = AB;
    plusText.verAlignId = id;
    plusText.horAlignType = RO;
    plusText.horAlignId = id;
    plusText.left = 30;
    plusText.label = "+";
    plusText.right = DDL_MARGIN;
    if (size < 0) {  // 1st field of a horizontal edittext
      plusText.horAlignType = APR;
      plusText.horAlignId = -1;
      plusText.left = PLUS_MARGIN;
      plusText.right = DDL_MARGIN;
    }
    return plusText;
  }

  /**
   * Moves this Text to the parent's top-left corner at 40 by 40. The size is given to layout
   * params as pixels, not converted like the margins. The icon shows shrink when visible and
   * expand when not.
   */
  public ImageButton addExpandButton(Context context, RelativeLayout layout, boolean isVisible) {
    ImageButton imageButton;
    horAlignType = APL;
    horAlignId = -1;
    verAlignType = APT;
    verAlignId = -1;
    width = 40;
    height = 40;
    imageButton = new ImageButton(context);
    imageButton.setId(id);
    imageButton.setBackgroundResource(isVisible ? R.mipmap.shrink : R.mipmap.expand);
    return imageButton;
  }

  public Button addToggleButton(Context context) {
    Button button = new Button(context);
    button.setBackgroundResource(R.mipmap.btnupgray);
    button.setText(label);
    button.setId(id);
    button.setTextColor(Color.WHITE);
    return button;
  }

  /**
   * Resets every non-null button to up, normal and 90% scale, then marks b as down, bold and full
   * size. Returns b's position among the non-null buttons, or -1 when b is absent.
   */
  public static int listenButton(Button b, Button[] buttons) {
    int j = -1;
    int i = 0;
    for (Button but : buttons) {
      if (but != null) {
        but.setBackgroundResource(R.mipmap.btnupgray);
        but.setTypeface(null, Typeface.NORMAL);
        but.setScaleX(0.9F);
        but.setScaleY(0.9F);
        if (but == b) {
          b.setBackgroundResource(R.mipmap.btndowngray);
          but.setTypeface(null, Typeface.BOLD);
          but.setScaleX(1);
          but.setScaleY(1);
          j = i;
        }
        i++;
      }
    }
    return j;
  }

  public TextView addTextViewButton(Context context) {
    TextView button = new TextView(context);
    button.setText(label);
    button.setId(id);
    button.getPaint().setUnderlineText(true);
    button.setTypeface(null, Typeface.BOLD);
    button.setTextSize(20F);
    button.setTextColor(Color.parseColor("#009688")); // Teal
    return button;
  }

  /**
   * Bolds and underlines the view whose id matches and clears the others. Returns the index of the
   * last match, or 0 when none matches.
   */
  public static int listenTextViewButton(ArrayList<TextView> buttons, int id) {
    int j = 0;
    for (int i = 0; i < buttons.size(); i++) {
      TextView button = buttons.get(i);
      if (button.getId() == id) {
        button.setTypeface(null, Typeface.BOLD);
        button.getPaint().setUnderlineText(true);
        j = i;
      } else {
        button.getPaint().setUnderlineText(false);
        button.setTypeface(null, Typeface.NORMAL);
      }
    }
    return j;
  }

  /**
   * The text is set only for a non-empty label.
   */
  public static RadioButton addRadioButton(Context context, int id, String RBLabel, int textStyle) {
    RadioButton radio = new RadioButton(context);
    radio.setId(id);
    if (!RBLabel.isEmpty()) {
      radio.setText(RBLabel);
    }
    radio.setTextAppearance(textStyle);
    return radio;
  }

  public RadioButton addRadioButton(Context context) {
    return addRadioButton(context, this.id, this.label, android.R.style.TextAppearance_Medium);
  }

  /**
   * Checks only radio. Returns its position among the non-null buttons, or 0 when it is absent.
   */
  public static int listenRadioButton(RadioButton radio, RadioButton[] radioButtons) {
    int j = 0;
    int i = 0;
    for (RadioButton but : radioButtons) {
      if (but != null) {
        but.setChecked(but == radio);
        if (but == radio) {
          j = i;
        }
        i++;
      }
    }
    return j;
  }

  /**
   * Starts unchecked. Every click rescans all row check boxes of the table through the parent
   * view.
   */
  public CheckBox addCheckBox(final Context context, int textStyle, final Table table) {
    CheckBox checkBox = new CheckBox(context);
    checkBox.setId(id);
    checkBox.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        listenCheckBox((View) v.getParent(), table);
      }
    });
    if (!label.isEmpty()) {
      checkBox.setText(label);
    }
    checkBox.setTextAppearance(textStyle);
    checkBox.setTextSize(30f);
    checkBox.setChecked(false);
    return checkBox;
  }

  public CheckBox addCheckBox(Context context, int textStyle) {
    return addCheckBox(context, textStyle, null);
  }

  public CheckBox addCheckBox(Context context, Table table) {
    return addCheckBox(context, android.R.style.TextAppearance_Large, table);
  }

  public CheckBox addCheckBox(Context context) {
    return addCheckBox(context, android.R.style.TextAppearance_Large, null);
  }

  /**
   * The check box for row i has id getId(i, -1), so row 0 is 999 and row 2 is 1199. Flag bit 2
   * enables the box and bit 16 marks deletion. 0xFFFFFFEF clears only bit 16. currentRow ends on
   * the last checked row. The trash control is shown only while a row is checked.
   */
  public static void listenCheckBox(View parent, Table table, Dialog dialog) {
    if (table == null) {
      return;
    }
    int i = 0;
    int flag;
    boolean toDelete = false;
    for (int f : table.flags) {
      flag = f;
      CheckBox checkBox = (CheckBox) parent.findViewById(getId(i, -1));
      if (checkBox != null) {
        flag = table.flags.get(i);
        if ((flag & 2) != 0) { // Checkbox not disabled
          if (checkBox.isChecked()) { // if now checked mark it deleted
            table.flags.set(i, table.flags.get(i) | 16);
            toDelete = true;
            table.modified = true;
            table.currentRow = i;
          } else {
            table.flags.set(i, table.flags.get(i) & 0xFFFFFFEF);  // remove deleted flag
          }
        }
      }
      i++;
    }
    if (dialog == null) {
      Form.getMenu().findItem(R.id.trash).setVisible(toDelete); // toggle delete button in toolbar
    } else {
      ImageButton btnTrash = (ImageButton) dialog.findViewById(R.id.btnTrash);
      btnTrash.setEnabled(toDelete);
      btnTrash.setVisibility(!toDelete ? View.INVISIBLE : View.VISIBLE);
    }
  }

  public static void listenCheckBox(View parent, Table table) {
    listenCheckBox(parent, table, null);
  }

  /**
   * Integer division truncates toward zero before floor runs, so 1305 gives 3 and ids 901 to 999
   * also give 0.
   */
  public static int getRow(int id) {
    return (int) Math.floor((id - 1000) / 100);
  }

  /**
   * Inverse of getId: 1305 gives column 5. A round trip needs a column from 0 to 99.
   */
  public static int getCol(int id) {
    return (id - 1000 - getRow(id) * 100);
  }

  /**
   * For example, row 2 and column 4 give 1204.
   */
  public static int getId(int row, int col) {
    return (1000 + row * 100 + col);
  }

  /**
   * Width and height are passed unchanged (wrap, match or pixels). Only the margins are converted
   * from dp to pixels.
   */
  public RelativeLayout.LayoutParams setParams(Context context) {
    int left, top, right, bottom;
    Resources r = context.getResources();
    RelativeLayout.LayoutParams reParams = new RelativeLayout.LayoutParams(width, height);
    reParams.addRule(horAlignType, horAlignId);
    reParams.addRule(verAlignType, verAlignId);
    left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.left, r.getDisplayMetrics());
    top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.top, r.getDisplayMetrics());
    right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.right, r.getDisplayMetrics());
    bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.bottom, r.getDisplayMetrics());
    reParams.setMargins(left, top, right, bottom);
    return reParams;
  }

  /**
   * Finds a neighbouring edit text in the dialog. When the focused view is in another row, or
   * nothing has focus, it takes vId-1. In the same row it steps back when id+1 reaches vId and
   * forward otherwise. With v 1205, focus 1204 gives 1203 and focus 1202 gives 1203.
   */
  public static EditText getFocusableField(View v, Dialog dialog) {
    EditText focusable = null;
    int vId = v.getId();
    int id  = vId;
    View currentFocus = dialog.getCurrentFocus();
    if (currentFocus != null) {
      id = currentFocus.getId();
    }
    if (getRow(id) != getRow(vId)) {
      id = vId - 1;
    } else {
      id = (id + 1 >= vId) ? id - 1 : id + 1;
    }
    focusable = (EditText) dialog.findViewById(id);
    return focusable;
  }

  /**
   * Same rule as the dialog version, but it reads focus from the activity behind Info.getContext()
   * and searches within view.
   */
  public static EditText getFocusableField(View v, View view) {
    EditText focusable = null;
    int vId = v.getId();
    int id  = vId;
    View currentFocus = ((Activity)Info.getContext()).getCurrentFocus();
    if (currentFocus != null) {
      id = currentFocus.getId();
    }
    if (getRow(id) != getRow(vId)) {
      id = vId - 1;
    } else {
      id = (id + 1 >= vId) ? id - 1 : id + 1;
    }
    focusable = (EditText) view.findViewById(id);
    return focusable;
  }
}

/*
 * Models one database column: its definition (a type code, a size packed into a float as
 * precision.scale, an input hint, a print format, and key, upper-case, not-null and alias flags)
 * together with the row values a Table holds for it. It also offers static helpers that query
 * whichever backend Info.dbType selects: an SQLite file opened and closed within each call, or the
 * shared SQL Server connection. A definition is filled by one of the read overloads or copied by
 * the table-name constructor, and later cell edits go through update and reset, which also adjust
 * the owning Table's per-row flags. Lookup lists, descriptions, colours and patterns come from
 * LIST_LAN and EQUIVALENCE, and SQLite schema changes rewrite the CREATE text stored in
 * SQLITE_MASTER.
 */
package com.teldaro.geotab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A Field is either owned by a Table passed in, or builds its own single-column Table from a table
 * name. The values, modified and keys lists are indexed by the Table's row number and must already
 * hold an entry for each row before update or reset is called, because List.set throws on a
 * missing index.
 */
public class Field {

    /**
     * List-position codes. NO_LIST is kept apart from TOP through RIGHT_PLUS, which run from 0 to
     * 5. TOP, NONE and DEFAULT all equal 0, so a stored int alone does not tell which group it
     * belongs to.
     */
    public static final int NO_LIST = 6;
    public static final int TOP = 0;
	public static final int BOTTOM = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    public static final int LEFT_PLUS = 4;
    public static final int RIGHT_PLUS = 5;
    public static final int NONE = 0;
    public static final int DISTINCT = 1;
    /**
     * Type codes stored in mType. DEFAULT remains when no read overload recognised the column
     * type, and getFormat then falls through to its floating-point formats.
     */
    public static final int DEFAULT = 0;
    public static final int TEXT = 1;
    public static final int NUMBER = 2;
    public static final int DECIMAL = 3;
    public static final int DATE = 4;

    /**
     * Owning table. Its name is spliced into every lookup query below, so those methods need it to
     * be non-null.
     */
    private Table mTable = null;
    /**
     * Exact column name as given. It is used in SELECT lists and in equality tests, while mName
     * may hold a LIKE pattern instead.
     */
    public String name = "";
    /**
     * Pattern form of the name, used with LIKE in where() and getDescription. It equals name
     * except for the measure-remark columns handled in the constructors.
     */
    private String mName = "";
    /**
     * Table whose distinct values listParent offers for this same column name. It stays empty
     * until setParent is called.
     */
    private String mParent = "";
    private String mHint = "";
    private boolean mKey = false;
    private boolean mNotNull = false;
    private boolean mUpper = false;
    private boolean mAlias = false;
    /**
     * Size encoding: the integer part is the precision or length, and the first decimal digit is
     * the scale. So 7.3 means 7 digits with 3 decimals, and getPrecision and getScale decode it.
     */
    private float mDecimal = 20.3f;
    private int mType = DEFAULT;
    /**
     * -1 means no list type has been set yet; setListType() loads it from REPORT_COL.
     */
    private int mListType = -1;
    /**
     * A format beginning with "%" overrides the type-derived one in getFormat. setText also
     * applies any non-empty format to DECIMAL values.
     */
    private String mFormat = "";
    /**
     * Property name. When it is set and the table is PROPERTY_VALUE, listDistinct and where()
     * filter on this property instead of on the column alone.
     */
    private String mProperty = "";
    /**
     * The values, keys and modified lists are parallel and indexed by row, so for row r,
     * values.get(r) and modified.get(r) describe the same cell.
     */
    public final ArrayList<String> values = new ArrayList<>();          // set of data values
    public final ArrayList<String> keys = new ArrayList<>();            // set of keys
    public final ArrayList<Boolean> modified = new ArrayList<>();       // set of modified flags

    // Initializes a field belonging to a table
    public Field(final Table parent, final String child) {
        mTable = parent;
        mName = child;
        name = child;
        // Columns whose name contains REM_MESURE or MEASURE_REM are treated as a numbered family:
        // the last character is replaced by the LIKE wildcard. For example, "REM_MESURE2" gives
        // the mName "REM_MESURE%", so list lookups match entries stored for any member. Both tests
        // read the same string here, since name and mName were just set from child.
        if (mName.contains("REM_MESURE") || name.contains("MEASURE_REM")) {
            mName = name.substring(0, name.length() - 1) + "%";
        }
    }

    // Initializes a field by reading its definition from the table tableName.
    public Field(final String tableName, final String fieldName) {
        mName = fieldName;
        name = fieldName;
        // Same numbered-family rule as in the owner-based constructor.
        if (mName.contains("REM_MESURE") || name.contains("MEASURE_REM")) {
            mName = name.substring(0, name.length() - 1) + "%";
        }
        // Builds a private one-column Table for tableName and copies the definition attributes
        // from that table's first Field. Format, list type and property are not copied and keep
        // their defaults. If the Table has no fields array, the type stays DEFAULT and the size
        // stays 20.3.
        mTable = new Table(tableName, new String[] {fieldName});
        if (mTable.fields != null) {
            mParent = mTable.fields[0].mParent;
            mHint = mTable.fields[0].mHint;
            mKey = mTable.fields[0].mKey;
            mNotNull = mTable.fields[0].mNotNull;
            mUpper = mTable.fields[0].mUpper;
            mAlias = mTable.fields[0].mAlias;
            mDecimal = mTable.fields[0].mDecimal;
            mType = mTable.fields[0].mType;
        }
    }

    // Sets field properties.
    public void read(final String source) {
       // Resets the size to 5 before parsing, so a definition with no recognised type ends with
       // precision 5 and hint "N(5)". The NOT NULL and UPPER flags are only ever set here, never
       // cleared, so a second read keeps flags from the first; the hint is likewise kept if
       // already non-empty.
       mDecimal = 5.0f;
        if (source.contains("NOT NULL")) mNotNull = true;
        if (source.contains("UPPER")) mUpper = true;
        // NVARCHAR is tested before the numeric keywords. With "NVARCHAR(30)", from lands just
        // past the "(" and to at the first ")", giving mDecimal 30 and hint "t(30)". The range
        // check skips parsing when that ")" comes before the number.
        if (source.contains("NVARCHAR")) {
            mType = TEXT;
            int from = source.indexOf("NVARCHAR(") + 9;
            int to = source.indexOf(")");
            if ((from > 0) && (to > from)) {
                String length = source.substring(from, to);
                mDecimal = Float.parseFloat(length);
            }
            mHint = "t(" + (int) Math.floor(mDecimal) + ")";
        } else if (source.contains("DECIMAL")) {
            mType = DECIMAL;
            int from = source.indexOf("DECIMAL(") + 8;
            int to = source.indexOf(")");
            if ((from > 0) && (to > from)) {
                String length = source.substring(from, to);
                mDecimal = Float.parseFloat(length);
            }
            mHint = "N(" + mDecimal + ")";
        } else if (source.contains("SMALLINT")) {
            mType = NUMBER;
            mDecimal = 6f;
        } else if (source.contains("INTEGER")) {
            mType = NUMBER;
            mDecimal = 11f;
        } else if (source.contains("FLOAT") || source.contains("DOUBLE")) {
            mType = DECIMAL;
            mDecimal = 19.9f;
            mHint = "N(.3e)";
        } else if (source.contains("SMALLDATETIME")) {
            mType = DATE;
            mDecimal = 19;
            mHint = Info.getContext().getResources().getString(R.string.DATE_FORMAT);
        }
        // Any type that set no hint, including NUMBER and unrecognised definitions, gets "N(" plus
        // the whole-number precision. For example, INTEGER gives "N(11)".
        if (mHint.isEmpty()) mHint = "N(" + (int) Math.floor(mDecimal) + ")";
    }

    // Sets field properties from SQLServer Meta Data.
    public void read(final ResultSetMetaData rsmd, final int i) {
        mDecimal = 5.0f;
        try {
            int nullable = rsmd.isNullable(i);
            // Only columnNoNulls sets the flag; columnNullableUnknown counts as nullable.
            mNotNull = (nullable == ResultSetMetaData.columnNoNulls);
            rsmd.getColumnName(i);
            int datatype = Types.NULL;
            // Read-only columns keep datatype Types.NULL, which matches none of the branches
            // below. They therefore end as DEFAULT with size 5, and get the fallback hint if none
            // was set earlier.
            if (rsmd.isWritable(i)) {
                datatype = rsmd.getColumnType(i);
            } else {
                mType = DEFAULT;
            }
            if ((datatype == Types.VARCHAR) || (datatype == Types.NVARCHAR)) {
                mType = TEXT;
                mDecimal = rsmd.getPrecision(i);
                mHint = "t(" + (int) Math.floor(mDecimal) + ")";
            } else if (datatype == Types.DECIMAL) {
                mType = DECIMAL;
                mDecimal = rsmd.getPrecision(i);
                int scale = rsmd.getScale(i);
                mDecimal += (scale / 10.0f);
                mHint = "N(" + mDecimal + ")";
            } else if (datatype == Types.SMALLINT) {
                mType = NUMBER;
                mDecimal = 6;
            } else if (datatype == Types.INTEGER) {
                mType = NUMBER;
                mDecimal = 11;
            } else if ((datatype == Types.FLOAT) || (datatype == Types.DOUBLE)) {
                mType = DECIMAL;
                mDecimal = 19.9f;
                mHint = "N(.3e)";
            } else if (datatype == Types.TIMESTAMP) {
                mType = DATE;
                mDecimal = 19;
                mHint = Info.getContext().getResources().getString(R.string.DATE_FORMAT);
            }
            if (mHint.isEmpty()) mHint = "N(" + (int) Math.floor(mDecimal) + ")";
        } catch (SQLException se) {
            // Metadata errors are shown to the user and not rethrown; attributes already set
            // before the failure are kept.
            Util.showMessage("Field.read error retrieving SQLServer metadata", se.toString());
        }
    }

    // Sets field properties to default settings.
    public void read() {

        // Defaults for a field with no stored definition: text of length 255, unless the name
        // matches one of the known code, date, rank or depth columns below.
        mType = TEXT;
        mDecimal = 255.0f;
        if (name.equals(Sql.SITE_NO) || name.equals(Sql.BORING_NO) || name.equals(Sql.SAMPLE_NO) || name.equals(Sql.GENERIC_NO) || name.equals(Sql.PIEZO_NO)) {
            mDecimal = 20.0f;
        } else if (name.equals(Sql.REGION_NO) || name.equals(Sql.CONTRACT_NO) || name.equals(Sql.PROJECT_NO) || name.equals(Sql.CLIENT_NO) || name.equals(Sql.PROPERTY)) {
            mDecimal = 20.0f;
        } else if (name.equals(Sql.SUB_SAMPLE) || name.equals(Sql.STATE) || name.equals("TYPE")) {
            // These short code columns get length 3.
            mDecimal = 3.0f;
        } else if (name.contains("DATE")) {
            mType = DATE;
            mDecimal = 19f;
            mHint = Info.getContext().getResources().getString(R.string.DATE_FORMAT);
        } else if (name.equals(Sql.RANK)) {
            mType = NUMBER;
            mDecimal = 4.0f;
        } else if (name.equals(Sql.GROUND_ELEV) || name.equals(Sql.TOTAL_DEPTH) || name.equals(Sql.ROCK_DEPTH) || name.equals(Sql.WATER_DEPTH_2)) {
            // 7.3 still has type TEXT here; the scale test below turns it into DECIMAL.
            mDecimal = 7.3f;
        } else if (name.equals(Sql.DEPTH) || name.equals(Sql.DEPTH_TOP) || name.equals(Sql.DEPTH_BOTTOM) || name.equals(Sql.LENGTH)) {
            mDecimal = 7.3f;
        }
        // getScale of 7.3 is 3, so text fields with a fractional size become DECIMAL. Sizes 255,
        // 20 and 3 have scale 0 and stay TEXT.
        if ((mType == TEXT) && (getScale() > 0)) mType = DECIMAL;
        if (mHint.isEmpty()) mHint = "N(" + (int) Math.floor(mDecimal) + ")";
    }

    // Returns the Table object associated to this field.
    public Table getTable() {
        return mTable;
    }

    // Returns the name of this field.
    public String getName() {
        return name;
    }

    // Returns the type of this field.
    public int getType() {
        return mType;
    }

    // Returns the size (precision and scale) of this field.
    public float getDecimal() {
        return mDecimal;
    }

    // Returns the format of this field.
    public String getFormat() {
        // An explicit printf format set by setFormat wins. Otherwise one is derived from type and
        // size: TEXT 20 gives "%20s", NUMBER 11 gives "%11d", DATE gives "%s", and DECIMAL 7.3
        // gives "%7.3f".
        if (mFormat.startsWith("%")) return mFormat;
        if (mType == TEXT) return "%" + getPrecision() + "s";
        if (mType == DATE) return "%s";
        if (mType == NUMBER) return "%" + getPrecision() + "d";
        // Sizes above 14, such as the 19.9 used for floating types, switch to scientific notation
        // with two decimals.
        if (mDecimal > 14) return "%.2e";
        return "%" + mDecimal + "f";
    }

    // Returns the precision of this field.
    public int getPrecision() {
        // Precision is the whole part of mDecimal: 7.3 gives 7 and 255.0 gives 255.
        return (int) Math.floor(mDecimal);
    }

    // Returns the scale of this field.
    public int getScale() {
        // The 0.01 offset absorbs float error. The default 20.3f is stored as about 20.2999992, so
        // 10 × 0.2999992 would truncate to 2; with the offset the product is about 3.1 and
        // truncates to 3. A whole size such as 20.0 gives 0.1, which truncates to 0.
        return (int) (10.0 * (mDecimal - getPrecision() + 0.01));
    }

    // Returns the length of this field.
    public int getLength() {
        // DECIMAL fields get two extra characters, so 7.3 gives a length of 9. Every other type
        // returns the precision alone.
        return getPrecision() + ((mType == Field.DECIMAL) ? 2 : 0);
    }

    // Returns the hint of this field.
    public String getHint() {
        return mHint;
    }

    // Returns the list type of this field.
    public int getListType() {
        return mListType;
    }

    // Returns the property associated with this field.
    public String getProperty() {
        return mProperty;
    }

    // Returns true if this field is a primary key.
    public boolean isKey() {
        return mKey;
    }

    // Returns true if the data value of this field is forced in upper case.
    public boolean isUpper() {
        return mUpper;
    }

    // Returns true if the data value of this field is mandatory (cannot be null).
    public boolean isNotNull() {
        return mNotNull;
    }

    // Returns true if this field is a number.
    public boolean isNumber() {
        // DEFAULT, TEXT and DATE fields all return false.
        return ((mType == DECIMAL) || (mType == NUMBER));
    }

    // Returns true if this field is an alias.
    public boolean isAlias() {
        return mAlias;
    }

    // Indicates this field is a primary key field.
    public void setKey() {
        mKey = true;
    }

    // Indicates the parent table which corresponds to the list of this field.
    public void setParent(final String parent) {
        mParent = parent;
    }

    // Indicates the format of this field.
    public void setFormat(final String format) {
        mFormat = format;
    }

    // Indicates the format of this field.
    public void setFormat() {
        // Reads this column's FORMAT from REPORT_COL for report GEOTAB. With no matching row,
        // selectOneValue returns "" and getFormat falls back to the derived format. A format
        // containing a dot also sets the hint from the text between its first and last characters,
        // so "%7.3f" gives "N(7.3)".
        String sql = "Select FORMAT from " + Sql.REPORT_COL + " where " + Sql.TNAME + " = " + literal(mTable.name) + " and " + Sql.RNAME + " = 'GEOTAB' and " + Sql.CNAME + " = " + literal(name);
        String format = selectOneValue(sql);
        if (format.contains(".")) {
            mHint = "N(" + format.substring(1, format.length() - 1) + ")";
        }
        setFormat(format);
    }

    // Indicates the type of the list associated with this field.
    public void setListType(final int type) {
        mListType = type;
    }

    // Indicates the type of the list associated with this field.
    public void setListType() {
        // Loads the LIST column from the same REPORT_COL row used by setFormat() and converts it
        // with Util.toInteger.
        String sql = "Select " + Sql.LIST + " from " + Sql.REPORT_COL + " where " + Sql.TNAME + " = " + literal(mTable.name) + " and " + Sql.RNAME + " = 'GEOTAB' and " + Sql.CNAME + " = " + literal(name);
        String type = selectOneValue(sql);
        setListType(Util.toInteger(type));
    }

    // Indicates this field is associated with a property.
    public void setProperty(final String property) {
        mProperty = property;
    }

    // Indicates the data value of this field is forced in upper case.
    public void setUpper() {
        mUpper = true;
    }

    // Indicates this field is an alias.
    public void setAlias(final int size) {
        // Sizes only change after setAlias() has flagged the field; calling this first does
        // nothing. An int size makes the alias TEXT, with a hint printed from the float, so 30
        // gives "N(30.0)".
        if (!mAlias) return;
        mDecimal = size;
        mType = TEXT;
        mHint = "N(" + mDecimal + ")";
    }

    // Indicates this field is an alias.
    public void setAlias(final float size) {
        // The float variant makes the alias DECIMAL, so 7.3 gives hint "N(7.3)", precision 7 and
        // scale 3.
        if (!mAlias) return;
        mDecimal = size;
        mType = DECIMAL;
        mHint = "N(" + mDecimal + ")";
    }

    // Indicates this field is an alias.
    public void setAlias() {
        mAlias = true;
    }

    // Displays a data value in a view.
    public void setText(final EditText text, String data) {
        // Only DECIMAL values are touched. The decimal separator is first forced to the one
        // matching the language setting, so "1.5" shows as "1,5" in French; when mFormat is set,
        // the number is then reformatted through Util.formatNumber.
        if (mType == Field.DECIMAL) {
            if (Info.frenchSetting()) {
                data = data.replace(".", ",");
            } else {
                data = data.replace(",", ".");
            }
            if (!data.isEmpty() && !mFormat.isEmpty()) {
                data = Util.formatNumber(mFormat, Util.toDouble(data));
            }
        }
        text.setText(data);
    }

    // Displays a data value of a field at the position index in a view.
    public void setText(final EditText text, int index) {
        // A null view or an out-of-range index leaves the view unchanged.
        if (text == null) return;
        if ((index >= 0) && (index < values.size())) setText(text, values.get(index));
    }

    // Returns the value of this field at position index.
    public String get(int index) {
        // Out of range, including on an empty list, this yields "" rather than throwing. set works
        // the same way: out of range it writes nothing and returns "", otherwise it returns the
        // previous value.
        if ((index >= 0) && (index < values.size())) return values.get(index);
        return "";
    }

    // Sets the value of this field at position index.
    public String set(int index, String data) {
        if ((index >= 0) && (index < values.size())) return values.set(index, data);
        return "";
    }

    // Sets the value of the field at the position row, and marks the row as modified.
    public void update(final int row, String value) {
        Table dataset = getTable();

        // Rows outside the Table's row count are ignored. The values and modified lists must still
        // be at least that long, since set throws on a missing index.
        if ((row < 0) || (row >= dataset.nbrRows())) return;
        int flag = getTable().flags.get(row);
        // The flag bits live in Table.flags and are shared by all fields of the row. A row with
        // bit 1 set is replaced by exactly 4, clearing every other bit; any other row keeps its
        // bits and gains 8. For example, 1 becomes 4, 0 becomes 8 and 2 becomes 10.
        if ((flag & 1) != 0) {
            flag = 4;
        } else {
            flag |= 8;
        }
        dataset.flags.set(row, flag);

        // Upper-case fields store the converted text, so later reads and comparisons see the
        // upper-case form.
        if (mUpper) value = value.toUpperCase();
        values.set(row, value);
        modified.set(row, true);
        // Alias fields change their own cell but do not mark the Table as modified.
        if (!mAlias) dataset.modified = true;
    }

    // Resets the value of the field at the position index, and cleans flags.
    public void reset(final int row, String value) {
        Table dataset = getTable();

        if ((row < 0) || (row >= dataset.nbrRows())) return;
        int flag = getTable().flags.get(row);
        // Clears the bits 4 and 8 that update sets and keeps the rest, so 13 becomes 1. The value
        // is then stored with modified false, and the Table's modified flag is left as it is.
        flag &= ~4;
        flag &= ~8;
        dataset.flags.set(row, flag);

        if (mUpper) value = value.toUpperCase();
        values.set(row, value);
        modified.set(row, false);
    }

    // Returns a list of unique string data values for this field.
    public ArrayList<String> listDistinct() {
        // On the PROPERTY_VALUE table, the distinct values are limited to rows of this field's
        // property. Otherwise all non-null values of the column are returned, sorted.
        if (!mProperty.isEmpty() && mTable.name.equals(Sql.PROPERTY_VALUE)){
            String sql = "Select distinct " + name + " from " + mTable.name + " where " + name + " is not null and PROPERTY = " + literal(mProperty) + " order by 1";
            ArrayList<String> list = getList(sql);
            return list;
        }

        String sql = "Select distinct " + name + " from " + mTable.name + " where " + name + " is not null order by 1";
        ArrayList<String> list = getList(sql);
        return list;
    }

    // Returns a list of unique string data values for this field of the parent table.
    public ArrayList<String> listParent() {
        // Lists the same column name from the parent table set by setParent, non-null values only
        // and sorted.
        String sql = "Select distinct " + name + " from " + mParent + " where " + name + " is not null order by 1";
        ArrayList<String> list = getList(sql);
        return list;
    }

    // Returns the end of the Sql command which can be used to display predefined values of this field.
    private String where() {
       // Property fields look up entries filed under the PROPERTIES table name, with the property
       // as the column. Other fields take entries for this table or the shared 'NIL' table whose
       // column matches mName with LIKE, so a family pattern such as "REM_MESURE%" matches every
       // member.
       if (!mProperty.isEmpty() && mTable.name.equals(Sql.PROPERTY_VALUE)){
           return  " where (" + Sql.TNAME + " = 'NIL' or " + Sql.TNAME + " = '" + Sql.PROPERTIES + "') and " + Sql.CNAME + " = " + literal(mProperty);
       }        
        return " where (" + Sql.TNAME + " = 'NIL' or " + Sql.TNAME + " = " + literal(mTable.name) + ") and " + Sql.CNAME + " like " + literal(mName);
    }
 
    // Returns a list of unique string data values associated with this field.
    public ArrayList<String> listValue() {
        // Entries come back in RANK order. Since one column is selected, getList returns each as
        // the bare value.
        String sql = "Select " + Sql.CVALUE + " from " + Sql.LIST_LAN + where() + " order by " + Sql.RANK;
        ArrayList<String> list = getList(sql);
        return list;
    }

    // Returns a list of descriptions for this field.
    public ArrayList<String> listDescription() {
        // Ranked and unranked entries are fetched separately and appended. This puts every ranked
        // description before every unranked one, whatever position the database gives NULL in an
        // ORDER BY.
        String sql = "Select " + Sql.DESCR + " from " + Sql.LIST_LAN + where() + " and " + Sql.RANK + " is not null order by " + Sql.RANK + ", " + Sql.DESCR;
        ArrayList<String> list = getList(sql);
        sql = "Select " + Sql.DESCR + " from " + Sql.LIST_LAN + where() + " and " + Sql.RANK + " is null order by " + Sql.RANK + ", " + Sql.DESCR;
        list.addAll(getList(sql));
        return list;
    }

    // Returns a list of pairs of value -> descriptions for this field.
    public ArrayList<String> listValueDescription() {
        // Selecting two columns makes getList return "value -> description" strings, with ranked
        // entries first as in listDescription.
        String sql = "Select " + Sql.CVALUE + ", " + Sql.DESCR + " from " + Sql.LIST_LAN + where() + " and " + Sql.RANK + " is not null order by " + Sql.RANK  + ", " + Sql.CVALUE + ", " + Sql.DESCR;
        ArrayList<String> list = getList(sql);
        sql = "Select " + Sql.CVALUE + ", " + Sql.DESCR + " from " + Sql.LIST_LAN + where() + " and " + Sql.RANK + " is null order by " + Sql.RANK  + ", " + Sql.CVALUE + ", " + Sql.DESCR;
        list.addAll(getList(sql));
        return list;
    }

    // Returns the description for this field value.
    public String getDescription(final String value) {
        // Matches both the table name and mName with LIKE. If several rows match, selectOneValue
        // joins their descriptions with "; ".
        String sql = "Select " + Sql.DESCR + " from " + Sql.LIST_LAN + " where (" + Sql.TNAME + " = 'NIL' or " + Sql.TNAME + " like " + literal(mTable.name) + ") and " + Sql.CNAME + " like " + literal(mName) + " and " + Sql.CVALUE + " = " + literal(value);
        return selectOneValue(sql);
    }

    // Returns true if the field fldName exists in the table tblName.
    //  Requires access to sqlite_master or to INFORMATION_SCHEMA.
    public static boolean exists(String tblName, String fldName) {
        // Without an SQLite file name or a SQL Server connection, the answer is false and no query
        // is run.
        if ((Info.dbType == Info.SQLITE) && ((Info.databaseFileName == null) || Info.databaseFileName.isEmpty())) return false;
        if ((Info.dbType == Info.SQLSERVER) && !Info.sqlserverIsConnect) return false;

        Statement stmt;
        ResultSet rs;
        String sql;
        String value;
        SQLiteDatabase conn;
        Cursor cursor;

        // Starts true, and each failed check below clears it.
        boolean found = true;

        // Execute command to retrieve field names of interest
        if (Info.dbType == Info.SQLITE) {
            try {
                conn = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READONLY);
                if ((conn == null) || !conn.isOpen()) return false;
                sql = "PRAGMA FOREIGN_KEYS=ON";
                conn.execSQL(sql);
                sql = "Select SQL from SQLITE_MASTER where NAME = " + literal(tblName) + " and TYPE = 'table'";
                cursor = conn.rawQuery(sql, null);
                if (cursor != null) {      // Extract sequence of command in sqlite_master for table tblName
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        value = cursor.getString(0);
                        // Searches the upper-cased CREATE text for the name in double quotes. It
                        // finds only columns declared with quotes, and only when fldName is passed
                        // in upper case: "DEPTH" matches a declaration written "depth" once the
                        // text is upper-cased, while "depth" never matches. A quoted name
                        // elsewhere in the statement also counts.
                        if (!value.toUpperCase().contains("\"" + fldName + "\"")) {
                            found = false;
                        }
                    } else {
                        // A missing table is reported to the user and yields false.
                        Util.showMessage("Table " + tblName + " does not exists");
                        found = false;
                    }
                    cursor.close();
                } else {
                    found = false;
                }
                conn.close();
            } catch (Exception e) {
                Util.showMessage("Field.exists error retrieving data from SQLITE_MASTER", e.toString());
                return false;
            }
        } else if (Info.dbType == Info.SQLSERVER) {
            try {
                if (!Info.sqlserverIsConnect)  return false;
                // check that the table exists
                sql = "Select TABLE_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = " + literal(tblName);
                stmt = Info.sqlserverConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                rs = stmt.executeQuery(sql);
                if (rs != null) {
                    // countNbrRows gives the number of rows returned, here the number of columns
                    // the table has.
                    int ncol = Sql.countNbrRows(rs);
                    if (ncol == 0) {
                        found = false;
                        Util.showMessage("Table " + tblName + " does not exists");
                    }
                } else {
                    found = false;
                    Util.showMessage("Table " + tblName + " does not exists");
                }

                // check that the field exists in that table
                if (found) {
                    sql = "Select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = " + literal(tblName) + " and COLUMN_NAME = " + literal(fldName);
                    // Executing again on the same statement closes the first result set, as JDBC
                    // requires.
                    rs = stmt.executeQuery(sql);
                    if (rs == null) {
                        found = false;
                    } else {
                        int ncol = Sql.countNbrRows(rs);
                        if (ncol == 0) found = false;
                    }
                }
                rs.close();
                stmt.close();
            } catch (Exception e) {
                Util.showMessage("Field.exists error retrieving data from INFORMATION_SCHEMA", e.toString());
                return false;
            }
        } else {
            // Any other database type yields false.
            return false;
        }
        return found;
    }

    // Returns a list of all field names of the table nameList.
    public static String[] listOf(String nameList) {
        // Stays null when the type is neither backend, when the connection cannot be opened, or
        // when the query fails before the array is built, so callers must handle null.
        String[] names = null;
        Statement stmt;
        String sql;
        ResultSet rs;
        if (Info.dbType == Info.SQLITE) {                           // reading field with sqlite library
            try {
                SQLiteDatabase conn = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READONLY);
                if ((conn != null) && conn.isOpen()) {
                    sql = "PRAGMA FOREIGN_KEYS=ON";
                    conn.execSQL(sql);
                    // For SQLite, nameList goes into a FROM clause and only the result's column
                    // names are read. No row is stepped through, and the array has one entry per
                    // column, in order.
                    sql = "Select * from " + nameList;
                    Cursor cursor = conn.rawQuery(sql, null);
                    int ncol;
                    if (cursor != null) {
                        ncol = cursor.getColumnCount();
                        names = new String[ncol];
                        for (int i = 0; i < ncol; i++) {
                            names[i] = cursor.getColumnName(i);
                        }
                        cursor.close();
                    }
                    conn.close();
                }
            } catch (Exception e) {
                Util.showMessage("Error reading table " + nameList, e.toString());
            }
        } else if (Info.dbType == Info.SQLSERVER) {
            try {
                if (Info.sqlserverIsConnect) {
                    stmt = Info.sqlserverConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    // For SQL Server, INFORMATION_SCHEMA returns one row per column of the table.
                    // Only COLUMN_NAME is kept, and with no ORDER BY the order is whatever the
                    // server returns.
                    sql = "select COLUMN_NAME, IS_NULLABLE, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = " + literal(nameList);
                    rs = stmt.executeQuery(sql);
                    if (rs != null) {
                        int ncol = Sql.countNbrRows(rs);
                        names = new String[ncol];
                        for (int i = 0; i < ncol; i++) {
                            rs.next();
                            names[i] = rs.getString(1);
                        }
                        rs.close();
                    }
                    stmt.close();
                }
            } catch (SQLException e) {
                Util.showMessage("Error reading table " + nameList, e.toString());
            }
        }
        return names;
    }

    // Changes name of the field in the table tblName if modifications are allowed.
    public static boolean rename(String tblName, String fldName_0, String fldName_1) {
        // n stays -1 when a check fails, is 0 when the table is missing, is -2 on an exception,
        // and otherwise holds the number of SQLITE_MASTER rows updated. Only a positive count
        // returns true.
        int n = -1;
        if ((Info.dbType == Info.SQLITE) && ((Info.databaseFileName == null) || Info.databaseFileName.isEmpty())) return false;
        if ((Info.dbType == Info.SQLSERVER) && !Info.sqlserverIsConnect) return false;

        // Renaming proceeds only if the old name exists and the new name, upper-cased, does not;
        // both checks use the quoted-name search in exists.
        if (exists(tblName, fldName_0) && !exists(tblName, fldName_1.toUpperCase())) {

            // The table definition is edited directly in sqlite_master.
            try {
                SQLiteDatabase conn = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READWRITE);
                if ((conn != null) && conn.isOpen()) {
                    String sql = "PRAGMA FOREIGN_KEYS=ON";
                    conn.execSQL(sql);
                    // Writing to SQLITE_MASTER needs writable_schema on. On the normal path it is
                    // switched off again before the connection closes.
                    sql = "PRAGMA WRITABLE_SCHEMA=1";
                    conn.execSQL(sql);

                    // Command to retrieve field names of interest
                    sql = "Select SQL from SQLITE_MASTER where NAME = " + literal(tblName) + " and TYPE = 'table'";

                    ContentValues args = new ContentValues();
                    String value;
                    String msg;
                    String title;
                    Cursor cursor = conn.rawQuery(sql, null);
                    if (cursor != null) {                       // Extract sequence of command in sqlite_master for table tblName
                        if (cursor.getCount() > 0) {
                            title = Info.getContext().getResources().getString(R.string.DB_UPDATE) + tblName;
                            cursor.moveToFirst();
                            value = cursor.getString(0);
                            // The whole statement is upper-cased before the swap, so fldName_0
                            // must be upper case to match, and the stored definition becomes all
                            // upper case. replaceFirst treats its first argument as a regular
                            // expression and changes only the first quoted occurrence.
                            value = value.toUpperCase();
                            value = value.replaceFirst("\"" + fldName_0 + "\"", "\"" + fldName_1 + "\"");
                            args.put("SQL", value);
                            sql = " NAME = " + literal(tblName) + " and TYPE = 'table'";
                            n = conn.update("SQLITE_MASTER", args, sql, null);
                            msg = Info.getContext().getResources().getString(R.string.FIELD_NAME) + fldName_0;
                            // The message uses the "not renamed" resource text when no row was
                            // updated, and the "renamed to" text otherwise.
                            msg = msg + ((n < 1) ? Info.getContext().getResources().getString(R.string.FIELD_NOT_RENAMED) : Info.getContext().getResources().getString(R.string.FIELD_RENAMED_TO));
                            msg = msg + fldName_1;
                            Util.showMessage(title, msg);
                        } else {
                            Util.showMessage("Table " + tblName + " does not exists");
                            n = 0;
                        }
                        cursor.close();
                    } else {
                        n = 0;
                    }
                    sql = "PRAGMA WRITABLE_SCHEMA=0";
                    conn.execSQL(sql);
                    conn.close();
                }
            } catch (Exception e) {
                n = -2;
                // On any exception, Sql.updateFailed is set and the method returns false.
                Sql.updateFailed = true;
                Util.showMessage("Field.rename error renaming field from SQLITE_MASTER", e.toString());
            }
        }
        return (n > 0);
    }

    // Adds a field fldName to the table tblName if modifications are allowed.
    public static boolean add(String tblName, String fldName, int fldType, float fldLength) {
        int n = -1;

        if ((Info.dbType == Info.SQLITE) && ((Info.databaseFileName == null) || Info.databaseFileName.isEmpty())) return false;
        // Columns are added only on SQLite; with SQL Server the method always returns false.
        if (Info.dbType == Info.SQLSERVER) return false;
        // The existence test uses the upper-cased name, to match the upper-cased CREATE text that
        // exists searches.
        if (exists(tblName, fldName.toUpperCase())) return false;
        
        if (Info.dbType == Info.SQLITE) {
            SQLiteDatabase conn;

            // The table definition is edited directly in sqlite_master.
            try {
                conn = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READWRITE);
                if ((conn != null) && conn.isOpen()) {
                    String sql = "PRAGMA FOREIGN_KEYS=ON";
                    conn.execSQL(sql);
 
                    sql = "PRAGMA WRITABLE_SCHEMA=1";
                    conn.execSQL(sql);

                    // Command to retrieve field names of interest
                    tblName = tblName.toUpperCase();
                    fldName = fldName.toUpperCase();
                    sql = "Select SQL from SQLITE_MASTER where NAME = " + literal(tblName.toUpperCase()) + " and TYPE = 'table'";
                    
                    ContentValues args = new ContentValues();
                    String title;
                    Cursor cursor = conn.rawQuery(sql, null);
                    if (cursor == null) {
                        n = 0;
                    } else if (cursor.getCount() <= 0) {
                        Util.showMessage(Info.getContext().getResources().getString(R.string.TABLE_NAME) + tblName + Info.getContext().getResources().getString(R.string.TABLE_NOT_EXIST));
                        n = 0;
                    } else {
                        Context context = Info.getContext();
                        title = context.getResources().getString(R.string.DB_UPDATE) + tblName;

                        // Extract sequence of command in sqlite_master for table tblName

                        cursor.moveToFirst();
                        String value = cursor.getString(0);
                        value = value.toUpperCase();

                        // fldLength packs the size like mDecimal: its integer part is the length,
                        // and for TEXT any fractional part adds an upper-case CHECK. TEXT 30.1
                        // gives ' "COL" NVARCHAR(30) CHECK(COL = UPPER(COL)),'. NUMBER below 6
                        // gives SMALLINT, 6 or more INTEGER. DECIMAL 7.3 gives DECIMAL(7.3), above
                        // 19 FLOAT. DATE gives SMALLDATETIME. An unknown type adds the name alone.
                        // The UPPER text is what read(String) later detects to set mUpper.
                        int nbrDecimal = (int) fldLength;
                        float nbrDigit = fldLength - nbrDecimal;

                        String str;
                        str = " \"" + fldName + "\"";
                        if (fldType == Field.TEXT) {
                            str = str + " NVARCHAR(" + nbrDecimal + ")";
                            if (nbrDigit > 0) str = str + " CHECK(" + fldName + " = UPPER(" + fldName + "))";
                        } else if (fldType == Field.NUMBER) {
                            str =  str + ((fldLength >= 6) ? " INTEGER" : " SMALLINT");
                        } else if (fldType == Field.DECIMAL) {
                            str =  str + ((fldLength > 19) ? " FLOAT" : " DECIMAL(" + fldLength + ")");
                        } else  if (fldType == Field.DATE) {
                            str =  str + " SMALLDATETIME";
                        }
                        // The trailing comma separates the new column from the clause it is placed
                        // in front of.
                        str = str + ",";

                        // !!! Caution: very dangerous and fragile !!!
                        value = value.replace(" PRIMARY ", str + " PRIMARY ");

                        args.put("SQL", value);
                        sql = " NAME = " + literal(tblName) + " and TYPE = 'table'";
                        // update returns the number of SQLITE_MASTER rows changed, which is what
                        // decides the message and the result.
                        n = conn.update("SQLITE_MASTER", args, sql, null);
                        String msg = context.getResources().getString(R.string.FIELD_NAME) + fldName + ((n < 1) ? context.getResources().getString(R.string.FIELD_NOT_ADDED) : context.getResources().getString(R.string.FIELD_ADDED));
                        Util.showMessage(title, msg);
                    }
                    if (cursor != null) cursor.close();

                    sql = "PRAGMA WRITABLE_SCHEMA=0";
                    conn.execSQL(sql);
                    conn.close();
                }
            } catch (Exception e) {
                n = -2;
                Sql.updateFailed = true;
                Util.showMessage("Field.add error adding field to SQLITE_MASTER", e.toString());
            }
        }
        return (n > 0);
    }

    // Modifies a field fldName of the table tblName if modifications are allowed.
    public static boolean modify(String tblName, String fldName, int fldType, float fldLength) {
        int n = -1;

        if ((Info.dbType == Info.SQLITE) && ((Info.databaseFileName == null) || Info.databaseFileName.isEmpty())) return false;
        // Like add, modify works only on SQLite, and needs the column to be found by the
        // quoted-name search in exists.
        if (Info.dbType == Info.SQLSERVER) return false;
        if (!exists(tblName, fldName)) return false;

        if (Info.dbType == Info.SQLITE) {
            SQLiteDatabase conn;

            // The table definition is edited directly in sqlite_master.
            try {
                conn = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READWRITE);
                if ((conn != null) && conn.isOpen()) {
                    String sql = "PRAGMA FOREIGN_KEYS=ON";
                    conn.execSQL(sql);

                    sql = "PRAGMA WRITABLE_SCHEMA=1";
                    conn.execSQL(sql);

                    // Command to retrieve field names of interest
                    tblName = tblName.toUpperCase();
                    fldName = fldName.toUpperCase();
                    sql = "Select SQL from SQLITE_MASTER where NAME = " + literal(tblName.toUpperCase()) + " and TYPE = 'table'";

                    ContentValues args = new ContentValues();
                    String title;
                    Cursor cursor = conn.rawQuery(sql, null);
                    if (cursor == null) {
                        n = 0;
                    } else if (cursor.getCount() <= 0) {
                        Util.showMessage("Table " + tblName + " does not exists");
                        n = 0;
                    } else {
                        Context context = Info.getContext();
                        title = context.getResources().getString(R.string.DB_UPDATE) + tblName;

                        // Extract sequence of command in sqlite_master for table tblName

                        cursor.moveToFirst();
                        String value = cursor.getString(0);
                        value = value.toUpperCase();

                        // Builds the replacement declaration with the same rules as add; for
                        // example, DECIMAL 9.2 gives ' "COL" DECIMAL(9.2),'.
                        int nbrDecimal = (int) fldLength;
                        float nbrDigit = fldLength - nbrDecimal;

                        String str;
                        str = " \"" + fldName + "\"";
                        if (fldType == Field.TEXT) {
                            str = str + " NVARCHAR(" + nbrDecimal + ")";
                            if (nbrDigit > 0) str = str + " CHECK(" + fldName + " = UPPER(" + fldName + "))";
                        } else if (fldType == Field.NUMBER) {
                            str =  str + ((fldLength >= 6) ? " INTEGER" : " SMALLINT");
                        } else if (fldType == Field.DECIMAL) {
                            str =  str + ((fldLength > 19) ? " FLOAT" : " DECIMAL(" + fldLength + ")");
                        } else  if (fldType == Field.DATE) {
                            str =  str + " SMALLDATETIME";
                        }
                        str = str + ",";

                        // The old declaration runs from the space before the quoted name to the
                        // first comma after it. That span, comma included, is replaced by the new
                        // declaration, which ends with its own comma. If no comma follows, n is 0
                        // and nothing is written.
                        final int left = value.indexOf(" \"" + fldName + "\"");
                        final int right = value.indexOf(",", left + 1);

                        // !!! Caution: very dangerous and fragile !!!
                        if ((left > -1) && (right > left)) {
                            value = value.substring(0, left) + str + value.substring(right + 1);

                            args.put("SQL", value);
                            sql = " NAME = " + literal(tblName) + " and TYPE = 'table'";
                            n = conn.update("SQLITE_MASTER", args, sql, null);
                        } else {
                            n = 0;
                        }
                        String msg = context.getResources().getString(R.string.FIELD_NAME) + fldName + ((n < 1) ? context.getResources().getString(R.string.FIELD_NOT_MODIFIED) : context.getResources().getString(R.string.FIELD_MODIFIED));
                        Util.showMessage(title, msg);
                    }
                    if (cursor != null) cursor.close();

                    sql = "PRAGMA WRITABLE_SCHEMA=0";
                    conn.execSQL(sql);
                    conn.close();
                }
            } catch (Exception e) {
                n = -2;
                Sql.updateFailed = true;
                Util.showMessage("Field.add error adding field to SQLITE_MASTER", e.toString());
            }
        }
        return (n > 0);
    }

    // Returns the values of the first column, or "value -> value" pairs of the first two columns, of the query sql.
    public static ArrayList<String> getList(final String sql) {
        // Always returns a list: it is empty when there is no database or the query fails, and
        // rows added before an error remain.
        ArrayList<String> list = new ArrayList<>();
        ResultSet rs = null;
        Statement stmt = null;
        ResultSetMetaData rsmd;
        Cursor cursor = null;
        int ncol;
        SQLiteDatabase conn = null;

        if (Info.dbType == Info.SQLITE) {
            if ((Info.databaseFileName == null) || Info.databaseFileName.isEmpty()) return list;
            try {
                conn = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READONLY);
                if ((conn != null) && conn.isOpen()) {
                    String sql2 = "PRAGMA FOREIGN_KEYS=ON";
                    conn.execSQL(sql2);
                    cursor = conn.rawQuery(sql, null);
                    if (cursor != null) {
                        for (int i = 0; i < cursor.getCount(); i++) {
                            if (cursor.moveToPosition(i)) {
                                // One selected column gives the bare value. Two or more give the
                                // first two joined by " -> ", and further columns are ignored.
                                if (cursor.getColumnCount() == 1) {
                                    list.add(cursor.getString(0));
                                } else {
                                    list.add(cursor.getString(0) + " -> " + cursor.getString(1));
                                }
                            }
                        }
                        cursor.close();
                    }
                    conn.close();
                }
            } catch (Exception e) {
                if (cursor != null) cursor.close();
                if (conn != null) conn.close();
                Util.showMessage("Field.getList error retrieving data", e.toString());
            }
        } else {
            try {
                // Any type other than SQLite goes through Info.sqlserverConn here.
                stmt = Info.sqlserverConn.createStatement();
                rs = stmt.executeQuery(sql);
                rsmd = rs.getMetaData();
                ncol = rsmd.getColumnCount();
                if (ncol != 0) {
                    while (rs.next()) {
                        if (rsmd.getColumnCount() == 1) {
                            list.add(rs.getString(1));
                        } else {
                            list.add(rs.getString(1) + " -> " + rs.getString(2));
                        }
                    }
                }
                rs.close();
                stmt.close();
            } catch (SQLException e) {
                // On failure, each resource is closed in its own try, so a close error is only
                // printed and the original error is still shown.
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                }
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                }
                Util.showMessage("Field.getList error retrieving data", e.toString());
            }
        }
        return list;
    }

    // Returns the array list of current values for field nameItem in table nameList.
    public static ArrayList<String> getListWhereCurrent(String nameList, String nameItem) {
        // The text from Sql.where(nameList) is glued directly after nameItem, so it has to
        // continue a condition on that column.
        String sql = "Select distinct " + nameItem + " from " + nameList + " where " + nameItem + Sql.where(nameList);
        ArrayList<String> list = Field.getList(sql);
        return list;
    }

    // Returns the value related to the field fldName of nameList table, as a string, based on the displayIndex passed as parameter.
    // Formatting is done according to format (e.g. %10.3f means a Max length of 10 characters, with 3 decimals)
    // Fields whose name contains DATE are read as text 'yyyy-MM-dd HH:mm' and reformatted according to format.
    public static String getTableFieldValue(final int displayIndex, final String nameList, String fldName, final String format, final Cursor cNameList, final ResultSet rNameList) {
        Cursor cursor;
        ResultSet rs;
        Statement stmt;
        String sql;
        String code;
        String value = "";

        String nameListUcase = nameList.toUpperCase();
        String fldNameUcase = fldName.toUpperCase();
        if (!Info.dbExists) return value;

        // A caller-supplied cursor or result set skips the lookup and is read directly by
        // getFieldValue; the cursor is used if both are given.
        if (cNameList != null) return getFieldValue(displayIndex, nameList, fldName, format, cNameList, null);
        if (rNameList != null) return getFieldValue(displayIndex, nameList, fldName, format, null, rNameList);

        if (Info.dbType == Info.SQLITE) {
            // Without a current site and boring, no row can be located, so the result is "".
            if (Info.databaseFileName.isEmpty() || Info.currentSite.isEmpty() || Info.currentBoring.isEmpty()) return value;
        } else if (Info.dbType == Info.SQLSERVER) {
            if (!Info.sqlserverIsConnect) return value;
        }

        if (Info.currentSite.isEmpty()) return value;
        if (Info.currentBoring.isEmpty()) return value;

        // The query depends on the table. SITE is keyed by the current site. REGION and CLIENT
        // follow the code stored on the current SITE row. CONTRACT and PROJECT take the code from
        // the current BORING row and fall back to the SITE row when it is empty. BORING_TYPE uses
        // the boring's TYPE and the language letter F or E. Any other table is keyed by both the
        // current site and boring.
        if (nameListUcase.equals(Sql.SITE)) {
            sql = "Select " + fldNameUcase + " from " + Sql.SITE  +  " where " + Sql.SITE_NO + " = " + literal(Info.currentSite);
        } else if (nameListUcase.equals("REGION")) {
            sql = "Select " + Sql.REGION_NO + " from " + Sql.SITE + " where " + Sql.SITE_NO + " = " + literal(Info.currentSite);
            code = selectOneValue(sql);
            // A missing parent code ends the lookup with "".
            if (code.isEmpty()) return "";
            sql = "Select " + fldNameUcase + " from REGION where " + Sql.REGION_NO + " = " + literal(code);
        } else if (nameListUcase.equals("CLIENT")) {
            sql = "Select " + Sql.CLIENT_NO + " from " + Sql.SITE + " where " + Sql.SITE_NO + " = " + literal(Info.currentSite);
            code = selectOneValue(sql);
            if (code.isEmpty()) return "";
            sql = "Select " + fldNameUcase + " from CLIENT where " + Sql.CLIENT_NO + " = " + literal(code);
        } else if (nameListUcase.equals(Sql.CONTRACT)) {
            sql = "Select " + Sql.CONTRACT_NO + " from " + Sql.BORING + Sql.where();
            code = selectOneValue(sql);
            if (code.isEmpty()) {
                sql = "Select " + Sql.CONTRACT_NO + " from " + Sql.SITE + " where " + Sql.SITE_NO +  " = " + literal(Info.currentSite);
                code = selectOneValue(sql);
            }
            if (code.isEmpty()) return "";
            sql = "Select " + fldNameUcase + " from " + Sql.CONTRACT + " where " + Sql.CONTRACT_NO + " = " + literal(code);
        } else if (nameListUcase.equals(Sql.PROJECT)) {
            sql = "Select " + Sql.PROJECT_NO + " from " + Sql.BORING + Sql.where();
            code = selectOneValue(sql);
            if (code.isEmpty()) {
                sql = "Select " + Sql.PROJECT_NO + " from " + Sql.SITE + " where " + Sql.SITE_NO +  " = " + literal(Info.currentSite);
                code = selectOneValue(sql);
            }
            if (code.isEmpty()) return "";
            sql = "Select " + fldNameUcase + " from " + Sql.PROJECT + " where " + Sql.PROJECT_NO + " = " + literal(code);
        } else if (nameListUcase.equals(Sql.BORING_TYPE)) {
            sql = "Select TYPE from " + Sql.BORING + Sql.where();
            code = selectOneValue(sql);
            if (code.isEmpty()) return "";
            sql = "Select " + fldNameUcase + " from " + Sql.BORING_TYPE + " where TYPE = " + literal(code) + " and " + Sql.LANGUAGE + " = '" + (Info.frenchSetting() ? "F" : "E") + "'";
        } else {
            sql = "Select " + fldNameUcase + " from " + nameListUcase + " where " + Sql.SITE_NO + " = " + literal(Info.currentSite) + " and " + Sql.BORING_NO + " = " + literal(Info.currentBoring);
        }
        // The SQLite connection is opened for this call only; a failed query leaves value as "".
        if (Info.dbType == Info.SQLITE) {
            SQLiteDatabase conn = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READONLY);
            String sql2 = "PRAGMA FOREIGN_KEYS=ON";
            conn.execSQL(sql2);
            try {
                cursor = conn.rawQuery(sql, null);
                if (cursor != null) {
                    // getFieldValue reads only the first row of the result.
                    value = getFieldValue(displayIndex, nameList, fldName, format, cursor, null);
                    cursor.close();
                }
            } catch (Exception e) {
                // a failed query leaves the value empty
            }
            conn.close();
        } else if (Info.dbType == Info.SQLSERVER) {
            if (Info.sqlserverIsConnect) {
                stmt = null;
                try {
                    stmt = Info.sqlserverConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    rs = stmt.executeQuery(sql);
                    if (rs != null) {
                        value = getFieldValue(displayIndex, nameList, fldName, format, null, rs);
                        rs.close();
                    }
                    stmt.close();
                } catch (SQLException e1) {
                    // a failed query leaves the value empty
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        }
        return value;
    }

    // Returns the value related to the field fldName of the table nameList, as a string, based on the displayIndex passed as parameter.
    // Formatting is done according to format (e.g. %10.3f means a Max length of 10 characters, with 3 decimals)
    // Fields whose name contains DATE are read as text 'yyyy-MM-dd HH:mm' and reformatted according to format.
    public static String getFieldValue(final int displayIndex, final String nameList, final String fldName, final String format, final Cursor cNameList, final ResultSet rNameList) {

        String nameListUcase = nameList.toUpperCase();
        String fldNameUcase = fldName.toUpperCase();

        // Returns "" only when neither an SQLite database nor a SQL Server connection is
        // available.
        if (!Info.dbExists && !Info.sqlserverIsConnect) return "";

        int ncol = -1;

        String fldOut = "";

        if (Info.dbType == Info.SQLITE) {       // --------------------------------- sqlite
            // Only the first row is read. An empty cursor, a NULL or empty cell, or a column
            // missing from the result all yield "", and column names are compared ignoring case.
            if ((cNameList == null) || (cNameList.getCount() == 0)) return "";
            ncol = cNameList.getColumnCount();

            if (!cNameList.moveToPosition(0)) return "";
            for (int col = 0; col < ncol; col++) {
                String label = cNameList.getColumnName(col);
                if (label.equalsIgnoreCase(fldNameUcase)) {
                    if (cNameList.isNull(col)) return "";
                    String value = cNameList.getString(col);
                    if (value.isEmpty()) return "";
                    // Display mode 2 tries the language equivalence first. If that returns the
                    // value unchanged, meaning no match, it tries the LIST_LAN description; if
                    // that is empty too, it returns the raw value. Any other displayIndex formats
                    // the raw value instead.
                    if (displayIndex == 2) {           // _Display equivalence when possible.
                        String fldOut2 = getEquivalence(nameListUcase, fldNameUcase, value);
                        if (value.equals(fldOut2)) fldOut2 = getDescription(nameListUcase, fldNameUcase, value);
                        if (fldOut2.isEmpty()) return value;
                        return fldOut2;
                    } else {
                        try {
                            // Names containing DATE have an ISO "T" separator turned into a space,
                            // are parsed as "yyyy-MM-dd HH:mm", and are then printed with the
                            // pattern Util.decodeDateFormat builds from format.
                            // DateFormat.parse(String) need not consume the whole text, so
                            // trailing seconds do not stop the parse.
                            if (fldNameUcase.contains("DATE")) {
                                value = value.replace("T", " ");
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                Date d = sdf.parse(value);
                                sdf = new SimpleDateFormat(Util.decodeDateFormat(format));
                                fldOut = sdf.format(d);
                                return fldOut;
                            }
                            int datatype = cNameList.getType(col);
                            if (datatype == Cursor.FIELD_TYPE_INTEGER) {
                                fldOut = "";
                                int nbr = cNameList.getInt(col);
                                // When the format contains ".", the integer is passed as a float,
                                // because a %f conversion throws IllegalFormatConversionException
                                // on an Integer. For example, 5 printed through "%7.2f" gives "
                                // 5.00".
                                if ((format != null) && !format.isEmpty()) {
                                    if (format.contains(".")) {
                                        fldOut = String.format(Util.decodeFormat(format), (float) nbr);
                                    } else {
                                        fldOut = String.format(Util.decodeFormat(format), nbr);
                                    }
                                } else {
                                    fldOut = "" + nbr;
                                }
                            } else if (datatype == Cursor.FIELD_TYPE_FLOAT) {
                                fldOut = "";
                                double nbr = cNameList.getDouble(col);
                                if ((format == null) || format.isEmpty()) {
                                    fldOut += nbr;
                                } else {
                                    fldOut = String.format(Util.decodeFormat(format), nbr);
                                }
                                // After formatting, the separator is forced to match the language
                                // setting, whatever the default locale produced: French shows
                                // "2,5" and English "2.5".
                                if (Info.frenchSetting()) {    // forces use of decimal separator according to Settings
                                    fldOut = fldOut.replace(".", ",");
                                } else {
                                    fldOut = fldOut.replace(",", ".");
                                }
                            } else {
                                // Text and other column types are returned as stored, without
                                // formatting.
                                return cNameList.getString(col);
                            }
                        } catch (Exception e) {
                            // Any parsing or formatting failure falls back to the raw cell text.
                            return cNameList.getString(col);
                        }
                    }
                    return fldOut;
                }
            }
        } else if (Info.dbType == Info.SQLSERVER) {     // ---------------------------- sqlserver
            if (rNameList == null) return "";
            try {
                // An empty result returns "" before the metadata or the first row is read.
                ncol = Sql.countNbrRows(rNameList);
                if (ncol == 0) return "";
                ResultSetMetaData rsmd;
                rsmd = rNameList.getMetaData();
                ncol = rsmd.getColumnCount();
                if (!rNameList.next()) return "";
                for (int col = 0; col < ncol; col++) {
                    // JDBC numbers columns from 1, hence col + 1 for names, null tests and reads.
                    String label = rsmd.getColumnName(col + 1);
                    if (label.equalsIgnoreCase(fldNameUcase)) {
                        if (Sql.isColNull(rNameList, col + 1)) return "";
                        String value = rNameList.getString(col + 1);
                        if (value.isEmpty()) return "";
                        if (displayIndex == 2) {           // _Display equivalence when possible.
                            String fldOut2 = getEquivalence(nameListUcase, fldNameUcase, value);
                            if (value.equals(fldOut2)) fldOut2 = getDescription(nameListUcase, fldNameUcase, value);
                            if (fldOut2.isEmpty()) return value;
                            return fldOut2;
                        } else {
                            try {
                                if (fldNameUcase.contains("DATE")) {
                                    value = value.replace("T", " ");
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                    Date d = null;
                                    try {
                                        d = sdf.parse(value);
                                    } catch (ParseException e) {
                                        // An unparseable date returns the text with the "T"
                                        // already replaced.
                                        e.printStackTrace();
                                        return value;
                                    }
                                    sdf = new SimpleDateFormat(Util.decodeDateFormat(format));
                                    fldOut = sdf.format(d);
                                    return fldOut;
                                }
                                // Dispatch here uses the server's type name. FLOAT values are
                                // formatted like SQLite reals, INTEGER or INT values like SQLite
                                // integers, and every other type, such as DECIMAL or VARCHAR,
                                // returns its text unchanged.
                                String datatype = rsmd.getColumnTypeName(col + 1);
                                if (datatype.equalsIgnoreCase("FLOAT")) {
                                    double nbr = rNameList.getDouble(col + 1);
                                    fldOut = "";
                                    if ((format == null) || format.isEmpty()) {
                                        fldOut += nbr;
                                    } else {
                                        fldOut = String.format(Util.decodeFormat(format), nbr);
                                    }
                                    if (Info.frenchSetting()) {    // forces use of decimal separator according to Settings
                                        fldOut = fldOut.replace(".", ",");
                                    } else {
                                        fldOut = fldOut.replace(",", ".");
                                    }
                                } else if (datatype.equalsIgnoreCase("INTEGER") || datatype.equalsIgnoreCase("INT")) {
                                    int nbr = rNameList.getInt(col + 1);
                                    if ((format != null) && !format.isEmpty()) {
                                        if (format.contains(".")) {
                                            fldOut = String.format(Util.decodeFormat(format), (float) nbr);
                                        } else {
                                            fldOut = String.format(Util.decodeFormat(format), nbr);
                                        }
                                    } else {
                                        fldOut = "" + nbr;
                                    }
                                } else {
                                    fldOut = value;
                                }
                                return fldOut;
                            } catch (Exception e) {
                                return value;
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                // SQL errors are printed and the method ends with "".
                e.printStackTrace();
            }
        }
        return "";
    }

    // Returns true if at least one row exists answering the sql query.
    public static boolean valueExists(String sql) {
        // Returns true only when the query yields at least one row. An unknown backend, a missing
        // database or connection, or a failed query gives false.
        boolean found = true;
        ResultSet rs;
        Statement stmt;
        if (Info.dbType == Info.SQLITE) {
            if (!Info.dbExists) return false;
            SQLiteDatabase conn = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READONLY);
            String sql2 = "PRAGMA FOREIGN_KEYS=ON";
            conn.execSQL(sql2);
            try {
                Cursor cursor = conn.rawQuery(sql, null);
                if (cursor == null) {
                    found = false;
                } else {
                    if (cursor.getCount() <= 0) found = false;
                    cursor.close();
                }
            } catch (Exception e) {
                found = false;
            }
            conn.close();
        } else if (Info.dbType == Info.SQLSERVER) {
            if (!Info.sqlserverIsConnect) return false;
            try {
                stmt = Info.sqlserverConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                rs = stmt.executeQuery(sql);
                if (Sql.countNbrRows(rs) <= 0) found = false;
                rs.close();
                stmt.close();
            } catch (SQLException e1) {
                found = false;
            }
        } else {
            found = false;
        }
        return found;
    }

    // Returns the equivalence in the current language technical value value for field fldName of the table tblName.
    public static String getEquivalence(final String tblName, final String fldName, String value) {
        SQLiteDatabase conn;
        Cursor cursor;
        Statement stmt;
        ResultSet rs;
        String sql;
        String fldIn;
        // Starts from the input, so the value comes back unchanged when no row matches or the
        // query fails; getFieldValue relies on this to detect that no equivalence exists.
        String fldOut = value;

        if (!Info.dbExists && !Info.sqlserverIsConnect) return "";
        if (Info.dbType == Info.SQLITE) {
            conn = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READONLY);
            String sql2 = "PRAGMA FOREIGN_KEYS=ON";
            conn.execSQL(sql2);
            boolean french = Info.frenchSetting();
            try {
                // The translated text is taken from EXP_FRE or EXP_ENG according to the language
                // setting.
                String fldExp = french ? "EXP_FRE" : "EXP_ENG";
                sql = "Select " + Sql.CVALUE + ", " + fldExp + " from " + Sql.EQUIVALENCE + " where " + Sql.TNAME + " = " + literal(tblName) + " and " + Sql.CNAME + " = " + literal(fldName);
                cursor = conn.rawQuery(sql, null);
                if (cursor != null) {
                    // Rows are scanned in the order returned, since there is no ORDER BY, and the
                    // first match wins. "NULL" matches an empty value, "ANY", "ALL" or "TOUT"
                    // match any non-empty value, and other entries must equal the value ignoring
                    // case. Rows with NULL in either column are skipped. For example, with rows
                    // ANY→x then A→y, the value "A" gives x.
                    for (int i = 0; i < cursor.getCount(); i++)  {
                        if (cursor.moveToPosition(i)) {
                            if ((cursor.getColumnCount() > 1) && !cursor.isNull(0) && !cursor.isNull(1)) {   // allows the case of blank value
                                fldIn = cursor.getString(0);
                                if (fldIn.equalsIgnoreCase("NULL")) {
                                    if (value.isEmpty()) {
                                        fldOut = cursor.getString(1);
                                        break;
                                    }
                                } else if (fldIn.equalsIgnoreCase("ANY") || fldIn.equalsIgnoreCase("ALL") || fldIn.equalsIgnoreCase("TOUT")) {
                                    if (!value.isEmpty()) {
                                        fldOut = cursor.getString(1);
                                        break;
                                    }
                                } else if (fldIn.equalsIgnoreCase(value)) {
                                    fldOut = cursor.getString(1);
                                    break;
                                }
                            }
                        }
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                // a failed query leaves the value unchanged
            }
            conn.close();
        } else if (Info.dbType == Info.SQLSERVER) {
            String fldExp;
            boolean french = Info.frenchSetting();
            try {
                fldExp = french ? "EXP_FRE" : "EXP_ENG";
                stmt = Info.sqlserverConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                sql = "Select " + Sql.CVALUE + ", " + fldExp + " from " + Sql.EQUIVALENCE + " where " + Sql.TNAME + " = " + literal(tblName) + " and " + Sql.CNAME + " = " + literal(fldName);
                rs = stmt.executeQuery(sql);
                int ncol = Sql.countNbrRows(rs);
                ResultSetMetaData rsmd = rs.getMetaData();
                // Same matching rules as the SQLite branch, reading columns 1 and 2 of each row.
                for (int i = 0; i < ncol; i++)  {
                    if (rs.next()) {
                        if ((rsmd.getColumnCount() > 1) && !Sql.isColNull(rs, 1) && !Sql.isColNull(rs, 2)) {   // allows the case of blank value
                            fldIn = rs.getString(1);
                            if (fldIn.equalsIgnoreCase("NULL")) {
                                if (value.isEmpty()) {
                                    fldOut = rs.getString(2);
                                    break;
                                }
                            } else if (fldIn.equalsIgnoreCase("ANY") || fldIn.equalsIgnoreCase("ALL") || fldIn.equalsIgnoreCase("TOUT")) {
                                if (!value.isEmpty()) {
                                    fldOut = rs.getString(2);
                                    break;
                                }
                            } else if (fldIn.equalsIgnoreCase(value)) {
                                fldOut = rs.getString(2);
                                break;
                            }
                        }
                    }
                }
                rs.close();
                stmt.close();
            } catch (SQLException e1) {
                // a failed query leaves the value unchanged
            }
        }
        return fldOut;
    }

    // Returns the description of the value for field fldName of the table tblName.
    public static String getDescription(final String tblName, final String fldName, final String value) {
        // Static form of getDescription: the table and field are both matched with LIKE, so a "%"
        // in either widens the match, and several matches come back joined by "; ".
        String sql = "Select " + Sql.DESCR + " from " + Sql.LIST_LAN + " where (" + Sql.TNAME + " = 'NIL' or " + Sql.TNAME + " like " + literal(tblName) + ") and " + Sql.CNAME + " like " + literal(fldName) + " and " + Sql.CVALUE + " = " + literal(value);
        return selectOneValue(sql);
    }

    // Returns the color associated with the value of the field fldName from the table tblName in the LIST_LAN table.
    public static int getColor(final String tblName, final String fldName, final String value) {
        String sql = "Select " + Sql.COLOR + " from " + Sql.LIST_LAN + " where (" + Sql.TNAME + " = 'NIL' or " + Sql.TNAME + " like " + literal(tblName) + ") and " + Sql.CNAME + " like " + literal(fldName) + " and " + Sql.CVALUE + " = " + literal(value);
        String ret = selectOneValue(sql);
        // Only the first of several joined values is used, so "12; 4" becomes "12". An empty
        // result gives colour 0; otherwise the number is converted by Attrib.colorFromXVT.
        if (ret.contains(";")) {
            String ret2[] = ret.split(";");
            ret = ret2[0];
        }
        return ret.isEmpty() ? 0 : Attrib.colorFromXVT(Integer.valueOf(ret));
    }

    // Returns the pattern associated with the value of the field fldName from the table tblName in the LIST_LAN table.
    public static int getPattern(final String tblName, final String fldName, final String value) {
        String sql = "Select " + Sql.PATTERN + " from " + Sql.LIST_LAN + " where (" + Sql.TNAME + " = 'NIL' or " + Sql.TNAME + " like " + literal(tblName) + ") and " + Sql.CNAME + " like " + literal(fldName) + " and " + Sql.CVALUE + " = " + literal(value);
        String ret = selectOneValue(sql);
        // Same first-value rule as getColor: an empty result gives 0, otherwise Util.toInteger
        // converts the text.
        if (ret.contains(";")) {
            String ret2[] = ret.split(";");
            ret = ret2[0];
        }
        return ret.isEmpty() ? 0 : Util.toInteger(ret);
    }

    // Returns text as an SQL string literal, with embedded quotes doubled.
    private static String literal(final String text) {
        // Wraps the text in single quotes and doubles each quote inside it, so it's becomes
        // 'it''s'. A null argument becomes the quoted text 'null', not SQL NULL, because
        // String.valueOf prints a null reference as "null".
        return "'" + String.valueOf(text).replace("'", "''") + "'";
    }

    // Selects the value after an Sql command; values of several rows are separated by "; ".
    public static String selectOneValue(final String sql) {
        // Reads the first column of every row and joins the results with "; ". A NULL cell or an
        // unhandled type adds only the separator, and only once something has been collected: rows
        // A, NULL, B give "A; ; B", while rows NULL, B give "B".
        String value = "";
        Statement stmt;
        Cursor cursor;

        if (!Info.dbExists && !Info.sqlserverIsConnect) return "";
        if (Info.dbType == Info.SQLITE) {
            SQLiteDatabase conn = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READONLY);
            String sql2 = "PRAGMA FOREIGN_KEYS=ON";
            conn.execSQL(sql2);
            try {
                cursor = conn.rawQuery(sql, null);
                if (cursor != null) {
                    for (int row = 0; row < cursor.getCount(); row++) {
                        String value2 = "";
                        if (!value.isEmpty()) value2 = "; ";
                        if (cursor.moveToPosition(row) && (cursor.getColumnCount() > 0) && !cursor.isNull(0)) {
                            int datatype = cursor.getType(0);
                            if (datatype == Cursor.FIELD_TYPE_INTEGER) {
                                // Integers print without decimals, and reals go through getFloat,
                                // so 2.5 gives "2.5" and a whole real 3 gives "3.0".
                                value2 += cursor.getInt(0);
                            } else if (datatype == Cursor.FIELD_TYPE_FLOAT) {
                                value2 += cursor.getFloat(0);
                            } else if (datatype == Cursor.FIELD_TYPE_STRING) {
                                value2 += cursor.getString(0);
                            }
                        }
                        value += value2;
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                // a failed query leaves the value empty
            }
            conn.close();
        } else if (Info.dbType == Info.SQLSERVER) {
            ResultSet rs;
            try {
                stmt = Info.sqlserverConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                rs = stmt.executeQuery(sql);
                ResultSetMetaData rsmd = rs.getMetaData();
                int ncol = Sql.countNbrRows(rs);
                for (int row = 0; row < ncol; row++) {
                    String value2 = "";
                    if (!value.isEmpty()) value2 = "; ";
                    // As in the SQLite branch, only real, text and integer values add text. Other
                    // types contribute just the separator.
                    if (rs.next() && (rsmd.getColumnCount() > 0) && !Sql.isColNull(rs, 1)) {
                        int datatype = rsmd.getColumnType(1);
                        // DECIMAL values are read through getFloat as well, so they print with
                        // float precision; a stored 7 becomes "7.0".
                        if (datatype == Types.FLOAT || datatype == Types.DOUBLE || datatype == Types.DECIMAL) {
                            value2 = value2 + rs.getFloat(1);
                        } else if (datatype == Types.VARCHAR || datatype == Types.NVARCHAR) {
                            value2 = value2 + rs.getString(1);
                        } else if (datatype == Types.INTEGER || datatype == Types.SMALLINT) {
                            value2 = value2 + rs.getInt(1);
                        }
                    }
                    value = value + value2;
                }
                rs.close();
                stmt.close();
            } catch (SQLException e1) {
                // a failed query leaves the value empty
            }
        }
        return value;
    }
}

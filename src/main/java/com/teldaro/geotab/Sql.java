/*
 * Keeps the table and column names of a database whose schema is spelled either in French or in
 * English. It builds SELECT, FROM and WHERE text from the current site, boring, sample and
 * piezometer held in Info, runs statements against a SQLite file or a SQL Server connection, and
 * upgrades an older SQLite schema. reset must run once Info.frenchDatabase is known, because the
 * builders concatenate the names it fills. The builders share one static sql buffer that each call
 * overwrites, so callers must use the returned string. updateDB runs its schema steps through
 * execute, and any failure there sets updateFailed, which decides whether updateDB records the new
 * version.
 */
package com.teldaro.geotab;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Every public name below stays null until reset runs, and reset assigns each of them, so any
 * builder called before reset concatenates the text "null" into its SQL.
 */
public class Sql {

	/**
	 * Names from here to EQUIVALENCE are mostly table names; LIST, CVALUE, RNAME, COL_NO, CNAME,
	 * TNAME, RANK, WIDTH, HIDE, TITLE, DESCR, REMARK and DATATYPE are column names used in the
	 * report and list tables. SITE and OBSERVATION get the same spelling in both languages.
	 */
	public static String SITE;
	public static String BORING;
	public static String CASING;
	public static String SAMPLE;
	public static String STRATIGRAPHY;
    public static String VANE;
    public static String VANE_POINT;
	public static String DPT;
	public static String DPT_POINT;
	public static String PIEZOMETER;
	public static String TRENCH;
    public static String OBSERVATION;
    public static String LIMITS;
    public static String ROCK_JOINT;
    public static String PROPERTIES;
    public static String PROPERTY_VALUE;
	public static String LIST;
	public static String CVALUE;
	public static String RNAME;
	public static String COL_NO;
	public static String CNAME;
	public static String TNAME;
	public static String RANK;
	public static String WIDTH;
	public static String HIDE;
	public static String TITLE;
	public static String DESCR;
	public static String REMARK;
	public static String DATATYPE;
	public static String REPORT_COL;
	public static String REPORT;
	/**
	 * Picks one of four list tables, so it depends on both the database language and the user's
	 * language setting.
	 */
	public static String LIST_LAN;
	public static String PROJECT;
	public static String BORING_TYPE;
	public static String EQUIVALENCE;

	// field
	public static String SITE_NO;
	/**
	 * Column names; the where builders test for SITE_NO, BORING_NO, SAMPLE_NO and PIEZO_NO by
	 * these exact values.
	 */
	public static String BORING_NO;
	public static String SAMPLE_NO;
    public static String PIEZO_NO;
	public static String REGION_NO;
	public static String CONTRACT_NO;
    public static String PROJECT_NO;
    public static String CLIENT_NO;
    public static String CONTRACT;
	public static String PROPERTY;
	public static String VALUE1;
	public static String VALUE2;
	public static String READING;
	public static String DEPTH;
	public static String DEPTH_TOP;
	public static String DEPTH_BOTTOM;
    public static String CALIBER;
	public static String STATE;
	public static String COLOR;
	public static String TYPE;
	public static String SAMPLING_DATE;
	public static String MODIFICATION_DATE;
	public static String CALCULATION_DATE;
	public static String GENERIC_NO;
	public static String SUB_SAMPLE;
	public static String DIP;
	public static String TUBE_DEPTH_TOP;
	public static String TUBE_NO;
	public static String REMARK_N;
	public static String GROUND_ELEV;
	public static String TOTAL_DEPTH;
	public static String SOIL_DEPTH;
    public static String ROCK_DEPTH;
	public static String WATER_DEPTH;
    public static String WATER_DEPTH_2;
	public static String LENGTH;
	public static String RECOVERY;
    public static String LENGTH_REC;
	public static String LENGTH_RQD;
    public static String DEBRIS;
	public static String MAX_SIZE;
	public static String COBBLES;
	public static String BOULDERS;
	public static String ORGANICS;
	public static String LANGUAGE;
	public static String COORD_SYST;
	public static String NAD;
	public static String UNITS;
	public static String CATEGORY;
    public static String UNIT_SYSTEM;
	public static String PATTERN;

    /**
     * Opened and closed inside a single execute call, so it is not left open between statements
     * when execute returns; updateDB opens its own local handle instead.
     */
    private static SQLiteDatabase db;
    private static Cursor cursor;
    /**
     * Scratch buffer shared by isNoSite, both where overloads that take an argument, make and both
     * select methods; each of them overwrites it, so a value read from here after another call
     * belongs to that later call. execute's parameter of the same name hides it.
     */
    private static String sql = "";
    /**
     * Set when a statement fails while updateDB runs, so that the new version is not recorded and
     * the update runs again at the next start.
     */
    static boolean updateFailed = false;

    /**
     * Reads Info.frenchDatabase for each name, so it must run again whenever that flag or
     * Info.frenchSetting() changes. Example: with a French database BORING becomes SONDAGE and
     * BORING_NO becomes NO_SONDAGE, so where() then yields " where NO_SITE = '...' and NO_SONDAGE
     * = '...'".
     */
    public static void reset()
    {
    	SITE = "SITE";
    	BORING = Info.frenchDatabase ? "SONDAGE" : "BORING";
    	CASING = Info.frenchDatabase ? "TUBAGE" : "CASING";
    	SAMPLE = Info.frenchDatabase ? "ECHANTILLON" : "SAMPLE";
    	STRATIGRAPHY = Info.frenchDatabase ? "STRATIGRAPHIE" : "STRATIGRAPHY";
		VANE = Info.frenchDatabase ? "SCISSOMETRE" : "VANE";
	    VANE_POINT = Info.frenchDatabase ? "RESISTANCE_SCISSO" : "VANE_POINT";
	    DPT = Info.frenchDatabase ? "CONE_DYNAMIQUE" : "DPT";
	    DPT_POINT = Info.frenchDatabase ? "PENETRATION_DYN" : "DPT_POINT";
    	PIEZOMETER = Info.frenchDatabase ? "PIEZOMETRE" : "PIEZOMETER";
    	TRENCH = Info.frenchDatabase ? "PUITS" : "TRENCH";
    	OBSERVATION = "OBSERVATION";
    	LIMITS = Info.frenchDatabase ? "LIMITES_CONSISTANCE" : "LIMITS";
    	ROCK_JOINT = Info.frenchDatabase ? "JOINTS_CAROTTE" : "ROCK_JOINT";
    	PROPERTIES = Info.frenchDatabase ? "PROPRIETES" : "PROPERTIES";
    	PROPERTY_VALUE = Info.frenchDatabase ? "VALEUR_PROPRIETE" : "PROPERTY_VALUE";
    	CONTRACT = Info.frenchDatabase ? "CONTRAT" : "CONTRACT";
    	PROJECT = Info.frenchDatabase ? "PROJET" : "PROJECT";
    	BORING_TYPE = Info.frenchDatabase ? "TYPE_SONDAGE" : "BORING_TYPE";
    	EQUIVALENCE = Info.frenchDatabase ? "EQUIVALENCES" : "EQUIVALENCE";
    	REPORT = Info.frenchDatabase ? "FORMAT_GENERAL" : "REPORT";
    	REPORT_COL = Info.frenchDatabase ? "FORMAT_COLONNE" : "REPORT_COL";
    	// The database language picks the LISTE_ or LIST_ prefix and the user setting picks the
    	// FRE or ENG suffix; an English database with a French setting gives LIST_FRE.
    	LIST_LAN = Info.frenchDatabase ? (Info.frenchSetting() ? "LISTE_FRE" : "LISTE_ENG") : (Info.frenchSetting() ? "LIST_FRE" : "LIST_ENG");
    	
    	SITE_NO = Info.frenchDatabase ? "NO_SITE" : "SITE_NO";
    	BORING_NO = Info.frenchDatabase ? "NO_SONDAGE" : "BORING_NO";
    	SAMPLE_NO = Info.frenchDatabase ? "NO_ECHANTI" : "SAMPLE_NO";
		PIEZO_NO = Info.frenchDatabase ? "NO_PIEZO" : "PIEZO_NO";
		REGION_NO = Info.frenchDatabase ? "NO_REGION" : "REGION_NO";
    	CONTRACT_NO = Info.frenchDatabase ? "NO_CONTRAT" : "CONTRACT_NO";
		PROJECT_NO = Info.frenchDatabase ? "NO_PROJET" : "PROJECT_NO";
		CLIENT_NO = Info.frenchDatabase ? "NO_CLIENT" : "CLIENT_NO";	
		PROPERTY = Info.frenchDatabase ? "PROPRIETE" : "PROPERTY";
 		DEPTH = Info.frenchDatabase ? "PROF" : "DEPTH";
 		DEPTH_TOP = Info.frenchDatabase ? "PROF_HAUT" : "DEPTH_TOP";
		DEPTH_BOTTOM = Info.frenchDatabase ? "PROF_BAS" : "DEPTH_BOTTOM";
        LENGTH = Info.frenchDatabase ? "LONGUEUR" : "LENGTH";
		COORD_SYST = Info.frenchDatabase ? "SYST_COORD" : "COORD_SYST";
		NAD = Info.frenchDatabase ? "SYST_NAD" : "NAD";
		UNIT_SYSTEM = Info.frenchDatabase ? "SYST_UNIT" : "UNIT_SYSTEM";		
    	GROUND_ELEV = Info.frenchDatabase ? "NIVEAU_TN" : "GROUND_ELEV";
    	TOTAL_DEPTH = Info.frenchDatabase ? "PROF_MAX" : "TOTAL_DEPTH";
    	SOIL_DEPTH = Info.frenchDatabase ? "PROF_SOL" : "SOIL_DEPTH";
        ROCK_DEPTH = Info.frenchDatabase ? "PROF_ROC" : "ROCK_DEPTH";
	    WATER_DEPTH = Info.frenchDatabase ? "PROF_NAPPE" : "WATER_DEPTH";
	    // The English spelling is STABLE_WATER_DEPTH, not WATER_DEPTH_2 as the field name
	    // suggests.
	    WATER_DEPTH_2 = Info.frenchDatabase ? "PROF_NAPPE_2" : "STABLE_WATER_DEPTH";
    	DIP = Info.frenchDatabase ? "PENDAGE" : "DIP";
    	TUBE_DEPTH_TOP = Info.frenchDatabase ? "PROF_HAUT_TUBE" : "TUBE_DEPTH_TOP";
    	TYPE = Info.frenchDatabase ? "TYPE_CLASSIFICATION" : "TYPE";
    	GENERIC_NO = Info.frenchDatabase ? "NO_ECH" : "GENERIC_NO";
    	SUB_SAMPLE = Info.frenchDatabase ? "SOUS_ECHANTI" : "SUB_SAMPLE";
    	SAMPLING_DATE = Info.frenchDatabase ? "DATE_PRELEVE" : "SAMPLING_DATE";
    	STATE = Info.frenchDatabase ? "ETAT" : "STATE";
    	RECOVERY = Info.frenchDatabase ? "RECUPERATION" : "RECOVERY";
    	LENGTH_REC = Info.frenchDatabase ? "LONGUEUR_REC" : "LENGTH_REC";
    	LENGTH_RQD = Info.frenchDatabase ? "LONGUEUR_RQD" : "LENGTH_RQD";
    	CALIBER = Info.frenchDatabase ? "CAROTTIER" : "CALIBER";
    	TUBE_NO = Info.frenchDatabase ? "NO_TUBE" : "TUBE_NO";
    	REMARK_N = Info.frenchDatabase ? "N_LONG" : "REMARK_N";
    	MAX_SIZE = Info.frenchDatabase ? "DIM_MAX" : "MAX_SIZE";
    	COBBLES = Info.frenchDatabase ? "CAILLOUX" : "COBBLES";
    	BOULDERS = Info.frenchDatabase ? "BLOCS" : "BOULDERS";
    	ORGANICS = Info.frenchDatabase ? "MAT_ORG" : "ORGANICS";    
    	// Both languages use DEBRIS.
    	DEBRIS = Info.frenchDatabase ? "DEBRIS" : "DEBRIS";
    	READING = Info.frenchDatabase ? "LECTURE" : "READING";
    	VALUE1 = Info.frenchDatabase ? "VALEUR1" : "VALUE1";
    	VALUE2 = Info.frenchDatabase ? "VALEUR2" : "VALUE2";
    	UNITS = Info.frenchDatabase ? "UNITES" : "UNITS";    	
    	CATEGORY = Info.frenchDatabase ? "CATEGORIE" : "CATEGORY";
    	MODIFICATION_DATE = Info.frenchDatabase ? "DATE_MODIFICATION" : "MODIFICATION_DATE";
    	CALCULATION_DATE = Info.frenchDatabase ? "DATE_CALCUL" : "CALCULATION_DATE";
    	// The English column is LANG, not LANGUAGE.
    	LANGUAGE = Info.frenchDatabase ? "LANGUE" : "LANG";
    	TNAME = Info.frenchDatabase ? "NOM_TABLE" : "TNAME";
    	CNAME = Info.frenchDatabase ? "NOM_CHAMP" : "CNAME";
    	COL_NO = Info.frenchDatabase ? "NO_CHAMP" : "COL_NO";
    	RNAME = Info.frenchDatabase ? "NOM_DISPOSITION" : "RNAME";
    	CVALUE = Info.frenchDatabase ? "VALEUR" : "CVALUE";
    	RANK = Info.frenchDatabase ? "ORDRE" : "RANK";
    	LIST = Info.frenchDatabase ? "LISTE" : "LIST";
    	WIDTH = Info.frenchDatabase ? "LARGEUR" : "WIDTH";
    	HIDE = Info.frenchDatabase ? "CACHE" : "HIDE";
    	TITLE = Info.frenchDatabase ? "TITRE" : "TITLE";
    	DESCR = Info.frenchDatabase ? "DESCRIPTION" : "DESCR";
    	REMARK = Info.frenchDatabase ? "REMARQUE" : "REMARK";
    	DATATYPE = Info.frenchDatabase ? "TYPE_DONNEE" : "DATATYPE";	
    	COLOR = Info.frenchDatabase ? "COULEUR" : "COLOR";
    	PATTERN = Info.frenchDatabase ? "PATRON" : "PATTERN"; 	
    }

	// Count the number of data rows in a table
	public static int countNbrRows(ResultSet rs) throws SQLException
	{
		// Moves to the last row and reads its 1-based position as the count, then rewinds to
		// before the first row so the caller can loop with next() from the start. Example: three
		// rows leave the cursor on row 3, getRow gives 3. last() needs a scrollable result set; a
		// forward-only one makes JDBC throw SQLException, which propagates to the caller.
		rs.last();
		int nbr = rs.getRow();
		rs.beforeFirst();
		return rs.wasNull() ? 0 : nbr;
	}

	// Check if value of a column in a row is null
	public static Boolean isColNull(ResultSet rs, int colno) throws SQLException
	{
	  // The value is read only so that wasNull has something to report on; wasNull describes the
	  // last column read, so without this read it would answer for an earlier getter. colno is
	  // 1-based, as JDBC columns are.
	  rs.getObject(colno);
	  return rs.wasNull();      	
	}

	// Check if there is a no_site
	public static String isNoSite(Table table)
	{
		// Clearing the shared buffer first makes the method return an empty string when the table
		// has a SITE_NO column, and also when it has none but no field is a key.
		sql = "";
		// A null table returns an empty string before any field is read.
		if (table == null) { return ""; }
		// if the table has no site_no field, create a sql statement on its first key field
		if (table.getField(SITE_NO) == null)
		{
			for (Field f : table.fields)
			if (f.isKey())
			{
				// A LIKE '%' test matches any non-null value, so the clause keeps every row whose
				// key is set while still giving the statement a where clause.
				sql = " where " + f.name + " like '%' ";
				// Only the first key field, in the order of table.fields, is used.
				break;
			}
		}
		return sql;
	}

	// Double the single quotes so a value can't end the SQL string literal
	private static String escape(String value)
	{
		// Doubling a quote is the SQL rule for a quote inside a literal: B'2 becomes B''2, and the
		// builders then wrap it as 'B''2'. A null value stays null, which string concatenation
		// writes as null.
		return value == null ? null : value.replace("'", "''");
	}
    
	// Create a where clause for sql statement
 	public static String where()
	{
		// Always filters on both site and boring, even when either is empty, unlike the overloads;
		// an empty currentBoring yields BORING_NO = ''. Example with English names: site S1 and
		// boring F3 give " where SITE_NO = 'S1' and BORING_NO = 'F3'".
		return " where " + SITE_NO + " = '" + escape(Info.currentSite) + "' and " + BORING_NO + " = '" + escape(Info.currentBoring) + "'";
	}
 	
 	// Fill the where clause based on the values of currentSite, currentBoring...  	 	
 	public static String where(Table t)
 	{ 		
 		// Adds a condition only when the current value is non-empty and the table has that column;
 		// the first condition added starts with " where", later ones with " and". Example: a table
 		// with SITE_NO and SAMPLE_NO but no BORING_NO, with site A, boring B and sample 5, gives "
 		// where SITE_NO = 'A' and SAMPLE_NO = '5'". With every value empty it returns "". The Info
 		// values and t must be non-null because isEmpty and getField are called on them.
 		sql = "";
 		if (!Info.currentSite.isEmpty() && t.getField(SITE_NO) != null)
 		{
 			sql += (sql.isEmpty() ? " where " : " and ") + SITE_NO + " = '" + escape(Info.currentSite) + "'";
 		}
 		if (!Info.currentBoring.isEmpty() && t.getField(BORING_NO) != null)
 		{ 			
 			sql += (sql.isEmpty() ? " where " : " and ") + BORING_NO + " = '" + escape(Info.currentBoring) + "'";
 		}
 		if (!Info.currentSample.isEmpty() && t.getField(SAMPLE_NO) != null)
 		{
 			sql += (sql.isEmpty() ? " where " : " and ") + SAMPLE_NO + " = '" + escape(Info.currentSample) + "'";
 		}
        if (!Info.currentPiezo.isEmpty() && t.getField(PIEZO_NO) != null)
        {
            // The ternary is written the other way round from the three above but picks the same
            // keyword.
            sql += (!sql.isEmpty() ? " and " : " where ") + PIEZO_NO + " = '" + escape(Info.currentPiezo) + "'";
        }
 		return sql;
 	}

 	// Fill the where clause based on the values of currentSite, currentBoring.
	// This one checks if a field name is contained in another string to exclude it from the where.
 	public static String where(String fields)
 	{
 		// Does not look at any table; it leaves out a column when fields names it. SITE_NO is
 		// dropped only when fields equals it exactly, while the other three are dropped when
 		// fields merely contains them, so "SITE_NO, BORING_NO" still keeps the site filter.
 		// Example: fields "SAMPLE_NO" with site A, boring B and sample 7 gives " where SITE_NO =
 		// 'A' and BORING_NO = 'B'".
 		sql = "";
 		if (!Info.currentSite.isEmpty() && !fields.equals(SITE_NO))
 		{
 			sql += (sql.isEmpty() ? " where " : " and ") + SITE_NO + " = '" + escape(Info.currentSite) + "'";
 		}
 		if (!Info.currentBoring.isEmpty() && !fields.contains(BORING_NO))
 		{ 			
 			sql += (sql.isEmpty() ? " where " : " and ") + BORING_NO + " = '" + escape(Info.currentBoring) + "'";
 		}
 		if (!Info.currentSample.isEmpty() && !fields.contains(SAMPLE_NO))
 		{
 			sql += (sql.isEmpty() ? " where " : " and ") + SAMPLE_NO + " = '" + escape(Info.currentSample) + "'";
 		}
        if (!Info.currentPiezo.isEmpty() && !fields.contains(PIEZO_NO))
        {
            sql += (!sql.isEmpty() ? " and " : " where ") + PIEZO_NO + " = '" + escape(Info.currentPiezo) + "'";
        }
 		return sql;
 	}


 	// Create a new sql statement
 	public static String make(String table, String[] fields)
 	{
 		// select overwrites the shared buffer, so it has to come first and the next two steps
 		// append to it. Example with English names: make("BORING", {"DEPTH", "TYPE"}) gives
 		// "Select DEPTH, TYPE from BORING where SITE_NO = '...' and BORING_NO = '...'".
 		sql = select(fields);
 		sql += from(table);
 		sql += where();
        return sql;
 	}

	// Create a new sql statement
	public static String make(String table, String[] fields, String[] fieldsFrom)
	{
		// Same shape as make above, with the second list of columns appended after the first.
		sql = select(fields, fieldsFrom);
		sql += from(table);
		sql += where();
		return sql;
	}

 	// Create the SELECT phrase
  	public static String select(String[] fields)
 	{
 		// nbr++ == 0 is true only for the first element, so it alone gets "Select " and each later
 		// one gets ", ". Example: {"A", "B", "C"} gives "Select A, B, C". An empty array returns
 		// "".
 		sql = "";
 		int nbr = 0;
 		for (String s : fields)
 		{
 			sql += (nbr++ == 0 ? "Select " : ", ") + s;
 		}
 		return sql;
 	}

 	// Create the SELECT phrase
 	public static String select(String[] fields1, String[] fields2)
 	{
 		// Every entry of fields2 is prefixed with ", ", which relies on fields1 holding at least
 		// one column; with an empty fields1 the text starts with ", " and has no Select.
 		sql = "";
        int nbr = 0;
 		for (String s : fields1)
 		{
 		    sql += (nbr++ == 0 ? "Select " : ", ") + s;
        }
        for (String s : fields2)
        {
            sql += ", " + s;
		}
 		return sql;
 	}

 	// Create the FROM phrase
 	public static String from(String table)
 	{
 		// The leading space lets it be appended straight after select output.
 		return " from " + table;
 	}
 	
	// Execute the sql
	public static void execute(String sql)
	{		
		// dbType 1 opens the SQLite file for this one statement and closes it. dbType 2 reuses the
		// shared SQL Server connection. Any other value does nothing. Errors are shown to the user
		// and not rethrown; they set updateFailed. An empty sql still opens and closes the
		// database.
		if (Info.dbType == Info.SQLITE)
		{
			try
			{
				// OPEN_READWRITE requires the file to exist already; if it is missing, the open
				// throws and the catch below reports it.
				db = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READWRITE);
				if (db != null && db.isOpen())
				{
					// execSQL returns no rows, so this path suits statements that change the
					// database, not queries.
					if (!sql.isEmpty()) { db.execSQL(sql); }
					db.close();
				}
			}
			catch (Exception e)
			{
				Util.showMessage("Sql.execute error", e.toString());
				updateFailed = true;
				// Closing here keeps the shared handle from staying open after execSQL throws.
				if (db != null && db.isOpen()) { db.close(); }
			}
		}
		else if (Info.dbType == Info.SQLSERVER)
		{
			Statement sqlSt = null;
			try
			{
				// When no connection is flagged, nothing runs and updateFailed is left unchanged.
				if (Info.sqlserverIsConnect)
				{
					sqlSt = Info.sqlserverConn.createStatement();
					if (!sql.isEmpty()) { sqlSt.executeUpdate(sql); }
					sqlSt.close();
				}
			}
			catch (SQLException e)
			{
				Util.showMessage("Sql.execute error", e.toString());
				updateFailed = true;
				// A failure while closing during cleanup is swallowed, so the message shown is the
				// original error.
				if (sqlSt != null) { try { sqlSt.close(); } catch (SQLException ignored) { } }
			}
		}
	}

	// Update the database structure.
 	// Take into account the version of the database (read from SYS_USER table).
	public static void updateDB()
	{
		// The upgrade targets the local SQLite file, so with SQL Server connected dbType is
		// switched to SQLite here and set back to SQLSERVER on each way out: the early return,
		// after the version insert, in its catch, and at the end.
		if (Info.sqlserverIsConnect)
		{
			// Run the updates on the SQLite database
			Info.dbType = Info.SQLITE;
		}
		// Without a local database there is nothing to upgrade, and updateFailed keeps its earlier
		// value because the reset below is not reached.
		if (!Info.dbExists)
		{
			if (Info.sqlserverIsConnect) { Info.dbType = Info.SQLSERVER; }
			return;
		}
		// Cleared before the steps, so only a failure in this run can stop the version row from
		// being written.
		updateFailed = false;

		// Get the database version
		String ver = Field.selectOneValue("Select max(VERSION_NO) from SYS_USER");
		// An empty result is treated as version 8.08, which is below every threshold below, so
		// each upgrade block runs.
		Info.databaseVersion = (ver.isEmpty() ? 8.08f : Float.valueOf(ver));

        // The blocks are separate ifs, not else-ifs, so an old database passes through each later
        // block in order; version 8.113, for example, skips this block and runs the next three.
        // Each threshold sits just under a release number, so a float stored as 8.11 (about
        // 8.1099997) is not below 8.1099 and the block is skipped.
        if (Info.databaseVersion < 8.1099)
        {
        	// The two branches hardcode their table and column names as literals instead of using
        	// the names set by reset, and their steps are not identical.
        	if (Info.frenchDatabase)
        	{
            	Field.rename("SONDAGE", "TUBAGE_NAPPE", "PROF_TUBAGE");
            	Field.rename("SONDAGE", "TUBAGE_NAPPE_2", "PROF_TUBAGE_2");
             	Field.add("TUBAGE", "REMARQUE", 1, 255);
            	Field.add("RESISTANCE_SCISSO", "ST", 3, 7.3f);
            	Field field = new Field("PIEZOMETRE", "COEFF_A");
            	// The change is requested only when the column does not already report DECIMAL
            	// with a 19.9 size.
            	if (field.getType() != Field.DECIMAL || field.getDecimal() != 19.9f)
            	{
            		Field.modify("PIEZOMETRE", "COEFF_A", 3, 19.9f);
            	}
            	Field.rename("SITE", "LATITUDE_ORI", "LATITUDE");
            	Field.rename("SITE", "LONGITUDE_ORI", "LONGITUDE");
            	Field.add("REGION", "LATITUDE", 3, 13.8f);
            	Field.add("REGION", "LONGITUDE", 3, 13.8f);
                Field.add("LISTE_FRE", "COULEUR", 2, 10);
                Field.add("LISTE_FRE", "PATRON", 2, 5);
                Field.add("LISTE_ENG", "COULEUR", 2, 10);
                Field.add("LISTE_ENG", "PATRON", 2, 5);
                Field.add("PIEZOMETRE", "INTERVALLE", 2, 5);
                Field.add("SCISSOMETRE", "EFFECTUE_PAR", 1, 40);
                Field.add("SCISSOMETRE", "VERIFIE_PAR", 1, 40);
                Field.add("SCISSOMETRE", "DATE_VERIFICATION", 4, 19);
                Field.add("SCISSOMETRE", "NOM_FICHIER", 1, 255);
                Field.add("TYPE_SONDAGE", "NOM_FICHIER", 1, 255);
            	Field.rename("SONDAGE", "PROF_PHASE_FLOTTANTE", "PROF_LPNA");
            	Field.rename("SONDAGE", "DATE_PHASE_FLOTTANTE", "DATE_LPNA");
            	Field.rename("SONDAGE", "TYPE_PHASE_FLOTTANTE", "TYPE_LPNA");
            	Field.rename("SONDAGE", "EPAISSEUR_PHASE_FLOTTANTE", "EPAISSEUR_LPNA");
            	// Create the table PROPRIETES
                Table.add("PROPRIETES", "CREATE TABLE PROPRIETES (\"PROPRIETE\" NVARCHAR(20) NOT NULL CHECK(PROPRIETE = UPPER(PROPRIETE)), " +
                        "\"TYPE\" NVARCHAR(2) CHECK(T = UPPER(T)), \"CATEGORIE\" NVARCHAR(20), " +
                        "\"UNITES\" NVARCHAR(10), \"PARENT\" NVARCHAR(20) CHECK(PARENT = UPPER(PARENT)), " +
                        "\"FORMAT\" NVARCHAR(10), \"VALEUR_MIN\" FLOAT, \"VALEUR_MAX\" FLOAT, " +
                        "\"ORDRE\" SMALLINT, \"LISTE\" SMALLINT, \"CREE_PAR\" NVARCHAR(40), " +
                        "\"DATE_CREATION\" SMALLDATETIME, \"DESCRIPTION\" NVARCHAR(255), \"REMARQUE\" NVARCHAR(255), " +
                        "\"T\" NVARCHAR(1) CHECK(T = UPPER(T)), PRIMARY KEY (PROPRIETE))");
        		// Insert new rows in the PROPRIETES table
        		execute("Insert into PROPRIETES (PROPRIETE, TYPE, CATEGORIE, UNITES, FORMAT, ORDRE, LISTE) VALUES ('VOC', '3', 'ENV', 'ppm', '%.2e', 1, 2)");
        		// These inserts rely on the PROPRIETES table created just above; if one fails,
        		// execute sets updateFailed and the version is not recorded.
        		execute("Insert into PROPRIETES (PROPRIETE, TYPE, CATEGORIE, UNITES, FORMAT, ORDRE, LISTE) VALUES ('LEL', '3', 'ENV', '%', '%.1f', 2, 2)");
                Field.add("SONDAGE", "PROF_EFFONDREMENT", 3, 7.3f);
                // The French branch renames only VALEUR, while the English branch renames both
                // CVALUE and CVALUE2.
                Field.rename("VALEUR_PROPRIETE", "VALEUR", "VALEUR1");
                Field.rename("ECHANTILLON", "HUMIDITE", "CODE5");
                // The rename above has to come first, because this step addresses the column by
                // its new name CODE5.
                Field.modify("ECHANTILLON", "CODE5", 1, 8.1f);
                Field.modify("ECHANTILLON", "CODE1", 1, 8.1f);
                Field.add("ECHANTILLON", "CODE2", 1, 8.1f);
                Field.modify("ECHANTILLON", "CODE3", 1, 8.1f);
                Field.add("ECHANTILLON", "CODE4", 1, 8.1f);
                Field.add("ECHANTILLON", "DIM_MAX", 2, 5);
                Field.add("ECHANTILLON", "CAILLOUX", 1, 8.0f);
                Field.add("ECHANTILLON", "BLOCS", 1, 8.0f);
                Field.add("ECHANTILLON", "DEBRIS", 1, 80);
                Field.add("ECHANTILLON", "INCLUSIONS", 1, 80);
                Field.add("ECHANTILLON", "CONTAMINATION", 1, 80);
                Field.add("ECHANTILLON", "STRUCTURE", 1, 40);
                Field.add("ECHANTILLON", "PP", 3, 7.3f);
                Field.add("ECHANTILLON", "NO_LABO", 1, 20);
                Field.rename("STRATIGRAPHIE", "HUMIDITE", "CODE5");
                Field.modify("STRATIGRAPHIE", "CODE5", 1, 8.1f);
                Field.add("STRATIGRAPHIE", "CATEGORIE", 1, 20);
                Field.modify("STRATIGRAPHIE", "CODE1", 1, 8.1f);
                Field.modify("STRATIGRAPHIE", "CODE2", 1, 8.1f);
                Field.modify("STRATIGRAPHIE", "CODE3", 1, 8.1f);
                Field.add("STRATIGRAPHIE", "CODE4", 1, 8.1f);
                Field.modify("STRATIGRAPHIE", "CAILLOUX", 1, 8.0f);
                Field.modify("STRATIGRAPHIE", "BLOCS", 1, 8.0f);
                Field.add("STRATIGRAPHIE", "MAT_ORG", 1, 8.0f);
                Field.add("STRATIGRAPHIE", "DEBRIS", 1, 80);
                Field.add("STRATIGRAPHIE", "INCLUSIONS", 1, 80);
                Field.add("STRATIGRAPHIE", "CONTAMINATION", 1, 80);
                Field.add("STRATIGRAPHIE", "STRUCTURE", 1, 40);
	        	// Delete all format colonne except GEOTAB
	        	execute("Delete from FORMAT_COLONNE where NOM_DISPOSITION not like 'GEOTAB'");
        	}
        	else // english
        	{
            	Field.rename("BORING", "WATER_CASING", "CASING_DEPTH");
            	Field.rename("BORING", "STABLE_WATER_CASING", "STABLE_CASING_DEPTH");
            	Field.add("CASING", "REMARK", 1, 255);
            	Field.add("VANE_POINT", "ST", 3, 7.3f);
            	Field field = new Field("PIEZOMETER", "COEFF_A");
            	if (field.getType() != Field.DECIMAL || field.getDecimal() != 19.9f)
            	{
            		Field.modify("PIEZOMETER", "COEFF_A", 3, 19.9f);
            	}
                Field.add("REGION", "LATITUDE", 3, 13.8f);
                Field.add("REGION", "LONGITUDE", 3, 13.8f);
                Field.add("LIST_FRE", "COLOR", 2, 10);
                Field.add("LIST_FRE", "PATTERN", 2, 5);
                Field.add("LIST_ENG", "COLOR", 2, 10);
                Field.add("LIST_ENG", "PATTERN", 2, 5);
                Field.add("PIEZOMETER", "GAP", 2, 5);
                Field.add("VANE", "CARRIED_OUT_BY", 1, 40);
                Field.add("VANE", "CARRIED_OUT_DATE", 4, 19);
                Field.add("VANE", "VERIFIED_BY", 1, 40);
                Field.add("VANE", "VERIFIED_DATE", 4, 19);
                Field.add("VANE", "FILE_NAME", 1, 255);
                Field.add("BORING_TYPE", "FILE_NAME", 1, 255);
            	Field.rename("BORING", "FLOATING_DEPTH", "NAPL_DEPTH");
            	Field.rename("BORING", "FLOATING_DATE", "NAPL_DATE");
            	Field.rename("BORING", "FLOATING_TYPE", "NAPL_TYPE");
            	Field.rename("BORING", "FLOATING_THICKNESS", "NAPL_THICKNESS");
            	// Create the table PROPERTIES
                Table.add("PROPERTIES", "CREATE TABLE PROPERTIES (\"PROPERTY\" NVARCHAR(20) NOT NULL CHECK(PROPERTY = UPPER(PROPERTY)), " +
                        "\"TYPE\" NVARCHAR(2) CHECK(T = UPPER(T)), \"CATEGORY\" NVARCHAR(20), " +
                        "\"UNITS\" NVARCHAR(10), \"PARENT\" NVARCHAR(20) CHECK(PARENT = UPPER(PARENT)), " +
                        "\"FORMAT\" NVARCHAR(10), \"VALUE_MIN\" FLOAT, \"VALUE_MAX\" FLOAT, " +
                        "\"RANK\" SMALLINT, \"LIST\" SMALLINT, \"CREATED_BY\" NVARCHAR(40), " +
                        "\"CREATION_DATE\" SMALLDATETIME, \"DESCRIPTION\" NVARCHAR(255), \"REMARK\" NVARCHAR(255), " +
                        "\"T\" NVARCHAR(1) CHECK(T = UPPER(T)), PRIMARY KEY (PROPERTY))");
	        	// Insert new rows in the PROPERTIES table
	        	execute("Insert into PROPERTIES (PROPERTY, TYPE, CATEGORY, UNITS, FORMAT, RANK, LIST) VALUES ('VOC', '3', 'ENV', 'ppm', '%.2e', 1, 2)");
	        	// Same two seed rows as in the French branch, under English column names.
	        	execute("Insert into PROPERTIES (PROPERTY, TYPE, CATEGORY, UNITS, FORMAT, RANK, LIST) VALUES ('LEL', '3', 'ENV', '%', '%.1f', 2, 2)");
                Field.add("BORING", "SLOUGHING_DEPTH", 3, 7.3f);
                // PROPERTY_VALUE gets both value columns renamed, matching the VALUE1 and VALUE2
                // names reset uses.
                Field.rename("PROPERTY_VALUE", "CVALUE", "VALUE1");
                Field.rename("PROPERTY_VALUE", "CVALUE2", "VALUE2");
                Field.rename("SAMPLE", "HUMIDITY", "CODE5");
                // Must follow the rename of HUMIDITY, since CODE5 exists only under its new name
                // after that step.
                Field.modify("SAMPLE", "CODE5", 1, 8.1f);
                Field.modify("SAMPLE", "CODE1", 1, 8.1f);
                Field.add("SAMPLE", "CODE2", 1, 8.1f);
                Field.modify("SAMPLE", "CODE3", 1, 8.1f);
                Field.add("SAMPLE", "CODE4", 1, 8.1f);
                Field.add("SAMPLE", "MAX_SIZE", 2, 5);
                Field.add("SAMPLE", "COBBLES", 1, 8.0f);
                Field.add("SAMPLE", "BOULDERS", 1, 8.0f);
                Field.rename("SAMPLE", "ORGANIC", "ORGANICS");
                Field.add("SAMPLE", "DEBRIS", 1, 80);
                Field.add("SAMPLE", "INCLUSIONS", 1, 80);
                Field.add("SAMPLE", "CONTAMINATION", 1, 80);
                Field.add("SAMPLE", "STRUCTURE", 1, 40);
                Field.add("SAMPLE", "PP", 3, 7.3f);
                Field.add("SAMPLE", "LAB_NO", 1, 20);
                Field.rename("STRATIGRAPHY", "HUMIDITY", "CODE5");
                Field.modify("STRATIGRAPHY", "CODE5", 1, 8.1f);
                Field.add("STRATIGRAPHY", "CATEGORY", 1, 20);
                Field.modify("STRATIGRAPHY", "CODE1", 1, 8.1f);
                Field.modify("STRATIGRAPHY", "CODE2", 1, 8.1f);
                Field.modify("STRATIGRAPHY", "CODE3", 1, 8.1f);
                Field.add("STRATIGRAPHY", "CODE4", 1, 8.1f);
                // Each rename precedes the modify that addresses the new name.
                Field.rename("STRATIGRAPHY", "COBBLE", "COBBLES");
                Field.modify("STRATIGRAPHY", "COBBLES", 1, 8.0f);
                Field.rename("STRATIGRAPHY", "BLOCK", "BOULDERS");
                Field.modify("STRATIGRAPHY", "BOULDERS", 1, 8.0f);
                Field.add("STRATIGRAPHY", "ORGANICS", 1, 8.0f);
                Field.add("STRATIGRAPHY", "DEBRIS", 1, 80);
                Field.add("STRATIGRAPHY", "INCLUSIONS", 1, 80);
                Field.add("STRATIGRAPHY", "CONTAMINATION", 1, 80);
                Field.add("STRATIGRAPHY", "STRUCTURE", 1, 40);
	        	// Delete all format colonne except GEOTAB
	        	execute("Delete from REPORT_COL where RNAME not like 'GEOTAB'");
        	}
        }
        
        // Changes the size of the sample depth and length columns only; no data is moved.
        if (Info.databaseVersion < 8.1139)
        {
        	if (Info.frenchDatabase)
        	{
        		Field.modify("ECHANTILLON", "PROF", 3, 8.4f);
        		Field.modify("ECHANTILLON", "LONGUEUR", 3, 7.4f);
        	}
        	else
        	{
        		Field.modify("SAMPLE", "DEPTH", 3, 8.4f);
        		Field.modify("SAMPLE", "LENGTH", 3, 7.4f);
        	}
        }

        if (Info.databaseVersion < 8.1149)
        {
        	if (Info.frenchDatabase)
        	{
        		Field.modify("ECHANTILLON", "DESCRIPTION", 1, 511);
        		Field.modify("STRATIGRAPHIE", "DESCRIPTION", 1, 511);
                // The French branch renames columns in NIVEAUX_PIEZO, while the English branch
                // renames a column in PIEZOMETER and one in PIEZOMETRIC_LEVEL.
                Field.rename("NIVEAUX_PIEZO", "L1", "LECTURE");
                Field.rename("NIVEAUX_PIEZO", "MESURE", "PRESSION");
        	}
        	else
        	{
        		Field.modify("SAMPLE", "DESCRIPTION", 1, 511);
        		Field.modify("STRATIGRAPHY", "DESCRIPTION", 1, 511);
                Field.rename("PIEZOMETER", "DATE_INSTALLATION", "INSTALLATION_DATE");
                Field.rename("PIEZOMETRIC_LEVEL", "R1", "READING");     
        	}
        }

        // Rebuilds the casing table in four steps: rename the old table to free its name, create
        // the new layout, copy the columns both layouts share, then drop the old copy. The order
        // matters, since the copy needs both tables and must run before the drop. Copied rows get
        // null in the new TYPE, METHODE or METHOD, AVANCEMENT or DRIVING and T columns. Each step
        // is its own execute call with its own open and close.
        if (Info.databaseVersion < 8.1159)
        {
			if (Info.frenchDatabase)
			{
				// Rename the old table
				execute("ALTER TABLE TUBAGE RENAME TO TUBAGE2");
				// Create the new table
				execute("CREATE TABLE TUBAGE (\"NO_SITE\" NVARCHAR(20) NOT NULL Check(NO_SITE = Upper(NO_SITE)), " +
						"\"NO_SONDAGE\" NVARCHAR(20) NOT NULL Check(NO_SONDAGE = Upper(NO_SONDAGE)), " +
						"\"PROF_HAUT\" DECIMAL(7.3) NOT NULL, \"PROF_BAS\" DECIMAL(7.3) NOT NULL, " +
						"\"TYPE\" NVARCHAR(40), \"METHODE\" NVARCHAR(80), \"CALIBRE\" NVARCHAR(3) Check(CALIBRE = Upper(CALIBRE)), " +
						"\"AVANCEMENT\" NVARCHAR(1) Check(AVANCEMENT = Upper(AVANCEMENT)), \"REMARQUE\" NVARCHAR(255), " +
						"\"T\" NVARCHAR(1) Check(T = Upper(T)), " +
						"PRIMARY KEY (NO_SITE, NO_SONDAGE, PROF_HAUT), " +
						"foreign key (NO_SITE, NO_SONDAGE) references SONDAGE (NO_SITE, NO_SONDAGE) on update cascade)");
				// Copy the data from the old table
				execute("INSERT INTO TUBAGE (NO_SITE, NO_SONDAGE, PROF_HAUT, PROF_BAS, CALIBRE, REMARQUE) " +
						"SELECT NO_SITE, NO_SONDAGE, PROF_HAUT, PROF_BAS, CALIBRE, REMARQUE FROM TUBAGE2");
				// delete the old table
				execute("DROP TABLE TUBAGE2");
			}
			else
			{
				// Rename the old table
				execute("ALTER TABLE CASING RENAME TO CASING2");
				// Create the new table
				execute("CREATE TABLE CASING (\"SITE_NO\" NVARCHAR(20) NOT NULL Check(SITE_NO = Upper(SITE_NO)), " +
						"\"BORING_NO\" NVARCHAR(20) NOT NULL Check(BORING_NO = Upper(BORING_NO)), " +
						"\"DEPTH_TOP\" DECIMAL(7.3) NOT NULL, \"DEPTH_BOTTOM\" DECIMAL(7.3) NOT NULL, " +
						"\"TYPE\" NVARCHAR(40), \"METHOD\" NVARCHAR(80), \"CALIBER\" NVARCHAR(3) Check(CALIBER = Upper(CALIBER)), " +
						"\"DRIVING\" NVARCHAR(1) Check(DRIVING = Upper(DRIVING)), \"REMARK\" NVARCHAR(255), " +
						"\"T\" NVARCHAR(1) Check(T = Upper(T)), " +
						"PRIMARY KEY (SITE_NO, BORING_NO, DEPTH_TOP), " +
						"foreign key (SITE_NO, BORING_NO) references BORING (SITE_NO, BORING_NO) on update cascade);");
				// Copy the data from the old table
				execute("INSERT INTO CASING (SITE_NO, BORING_NO, DEPTH_TOP, DEPTH_BOTTOM, CALIBER, REMARK) " +
						"SELECT SITE_NO, BORING_NO, DEPTH_TOP, DEPTH_BOTTOM, CALIBER, REMARK FROM CASING2");
				// delete the old table
				execute("DROP TABLE CASING2");
			}
		}

		// Update the SYS_USER, unless a statement above failed
		if (Info.databaseVersion < Info.appVersion - 0.0001 && !updateFailed)
		{
			// Runs only when the stored version is lower than Info.appVersion by more than 0.0001
			// and no step failed; with a stored 8.113 and an appVersion of 8.116 the row is
			// written. Without a new row, the next start reads the same version and runs the
			// blocks again.
			try
			{
				// A local handle that hides the static db field, opened apart from execute.
				SQLiteDatabase db = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READWRITE);
				if (db != null && db.isOpen())
				{
					// SQLite turns on foreign key checks for each connection separately, so this
					// applies only to the insert below.
					db.execSQL("PRAGMA FOREIGN_KEYS=ON");
					// Insert
					ContentValues values = new ContentValues();
					values.put("VERSION_NO", Info.appVersion);
					values.put("VERSION_DBM", Info.appVersion);
					values.put("DATE_PROD", Info.appDate);
					values.put("DATE_UPDATE", Util.getDate());
					values.put("LANG", Info.frenchDatabase ? "FRE" : "ENG");
					values.put("CLIENT_PIN", Licence.usercode());
					values.put("COMPUTER_NAME", "GEOTAB");
					values.put("USER_NAME", Licence.androidId().toUpperCase());
					// Android's insert returns the new row id, or -1 on error; the ret < 1 test
					// catches -1 as well as 0.
					long ret = db.insert("SYS_USER", null, values);
					if (ret < 1)
					{
						Util.showMessage(Info.getContext().getResources().getString(R.string.TRANSACTION_ERROR),
								"Error = " + ret + " inserting row in table SYS_USER");
					}
					db.close();
					// Restores SQL Server as the active database right after the local insert.
					if (Info.sqlserverIsConnect) { Info.dbType = Info.SQLSERVER; }
				}
			}
			catch (Exception e)
			{
				Util.showMessage("Error inserting row in table SYS_USER", e.toString());
				// Restores SQL Server even when the open or the insert throws.
				if (Info.sqlserverIsConnect) { Info.dbType = Info.SQLSERVER; }
			}
		}

		// Covers the path where no version row was written, so dbType is SQL Server again whenever
		// a connection exists.
		if (Info.sqlserverIsConnect)
		{
			Info.dbType = Info.SQLSERVER;
		}
	}
}

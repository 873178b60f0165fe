package com.teldaro.geotab;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * <p>
 * Table class
 * <p>
 * The table class manages tables in an Sqlite database or a Sql Server database
 * <p>
 * The rows loaded depend on the query passed to the constructor.
 * <p>
 * The same data may be retrieved in different orders, depending on the syntax
 * of the query parameter.
 */
public class Table {
	/*
	 * Static constants for table row flags for different transactions
	 * 
	 * Row flags are combined bitwise. Each row of the table has a flag value
	 * which indicates the transactions that should be applied to that row when
	 * the table is saved to the database.
	 */

	public static final int NEW = 1;
	public static final int SELECT = 2;
	public static final int INSERT = 4;
	public static final int UPDATE = 8;
	public static final int DELETE = 16;

	public String name; // name of table
	public Field fields[]; // array of fields attached to this table
	public ArrayList<Integer> flags = new ArrayList<Integer>(); 
	public int currentRow;

	// Indicates that one or more cells of this table have been data modified
	public boolean modified;
	
	// determines if this table is actually a view
	private boolean mView;

	/*
	 * Public methods
	 */

	/*---------------------------------------------------------------------------
	 * ------------------------------ Constructors --------------------------------------
	 * ---------------------------------------------------------------------------
	 * 
	 * constructors allocate the table's fields and optionally load rows
	 * based on the result set of the query passed. The select query is built
	 * from the table name if none is passed
	 */

	public Table(String tableName) {
		name = tableName;
		alloc(tableName, null, ""); // constructor with table name
	}

	public Table(String tableName, String select) {
		name = tableName;
		alloc(tableName, null, select); // constructor with table name
	}

	public Table(String tableName, String[] fields) {
		name = tableName;
		alloc(tableName, fields, ""); // constructor with table name
	}

	/**
     * Table constructor
     *
     *  This method allows connection to either Sqlite or Sql
     *
     * @param tableName is the name of the table to create
     * @param columns is a string array of the columns to select
     * @param select is a complete select query; if empty, the query is built from the columns
     */
	public Table(String tableName, String[] columns, String select) {
		
		name = tableName;
		
		alloc(tableName, columns, select); // constructor with table name
	}

    public void alloc(String tableName, String[] columns, String select) {

        name = tableName; //  constructor with table name

		// =============================================================
		// ----- build command - if select passed, build passed query ------
		// =============================================================

		String aSqlCmd = select;
		
		// true when the query is built here; rows are then not loaded
		
		boolean doReset = false;

		if (select.isEmpty()) {
			if (columns == null) {
				aSqlCmd = "Select * from " + name; // no need to get schema
			} else if (columns.length > 0) {
				// building select query from columns string array
				int ix = 0;

				for (String col : columns) {
					aSqlCmd += ix++ == 0 ? "Select " + col : ", " + col;
				}
				aSqlCmd += " from " + name;
			}
			doReset = true;
		}

		// populate the fields array from Sql database table or view

		// Database type is either Android Sqlite (1) or Microsoft Sql Server (2)

		if (Info.dbType == Info.SQLITE) {

			//Open the Database

			try {
				String myPath = Info.databaseFileName;
				SQLiteDatabase aSqlResult;
				Cursor aResultSet;

				aSqlResult = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

				// If the Db is open, get database schema so can decide which
				// fields to process

				if (aSqlResult != null && aSqlResult.isOpen()) {

					aSqlResult.execSQL("PRAGMA FOREIGN_KEYS=ON");

					aResultSet = aSqlResult.rawQuery(aSqlCmd, null);

					if (aResultSet != null) {
						fields = new Field[aResultSet.getColumnCount()];

						for (int ix = 0; ix < fields.length; ix++) {
							fields[ix] = new Field(this, aResultSet.getColumnName(ix)); // create
							// the 
							// fields
							// from
							// query field names
						}

						// read the field definitions from Sql Master

						boolean masterSql = false;

						Cursor aMasterSet = aSqlResult.rawQuery("Select SQL from SQLITE_MASTER where TYPE = 'table' and NAME = ?", new String[] { name });

						if (aMasterSet != null) {
							if (aMasterSet.getCount() > 0) {
								aMasterSet.moveToFirst();

								String aSql = aMasterSet.getString(0).toUpperCase();

								String[] lines = aSql.split(",");

								// read each field's properties from its line of the create table sql

								for (Field aField : fields) {
									for (String aLine : lines) {
										if (aLine != null && aLine.contains("\"" + aField.name.toUpperCase() + "\"")) {
											aField.read(aLine);
											break;
										}
									}

									if (aField.getType() == Field.DEFAULT)
										aField.setAlias();
								}

								// search the create table sql for PRIMARY KEY constraints, e.g.

								// 'PRIMARY KEY (source_code)' or

								//     PRIMARY KEY (sample_code)

								if (aSql.contains("PRIMARY KEY")) {
									int x1 = aSql.indexOf("PRIMARY KEY (");
									if (x1 > -1) {
										String aTxt = aSql.substring(x1);
										x1 = aTxt.indexOf("(");
										if (x1 > -1) {
											int x2 = aTxt.indexOf(")");
											if (x2 > x1) {
												aTxt = aTxt.substring(x1 + 1, x2);
												String[] keyFields = aTxt.split(",");
												for (Field aField : fields) {
													for (String key : keyFields) {
														if (key != null && key.trim().equalsIgnoreCase(aField.name)) {
															aField.setKey();
														}
													}

												}
											}
										}
									}
								}

								// search the create table sql for FOREIGN KEY constraints, e.g.

								// 'FOREIGN KEY (source_code) REFERENCES item (source_code)' where there can be multiple fields on the left
								//   hand and only one table module on the right hand side

								if (aSql.contains("FOREIGN KEY")) {
									int x1 = aSql.indexOf("FOREIGN KEY (");
									if (x1 > -1) {
										String aTxt = aSql.substring(x1);
										x1 = aTxt.indexOf("(");
										if (x1 > -1) {
											int x2 = aTxt.indexOf(")");
											if (x2 > x1) {
												String keyFlds = aTxt.substring(x1 + 1, x2);
												String aKey = "REFERENCES ";
												x1 = aTxt.indexOf(aKey);
												int x3 = aTxt.indexOf("(", x1);
												if (x1 > -1) {
													if (x3 > x1) {
														aTxt = aTxt.substring(x1 + aKey.length(), x3);
														aTxt = aTxt.trim().toUpperCase();

														String aParentCode = aTxt;

														aTxt = keyFlds;

														String[] keyFields = aTxt.split(",");
														for (Field aField : fields) {
															for (String key : keyFields) {
																if (key != null && key.trim().equalsIgnoreCase(aField.name)) {
																	aField.setParent(aParentCode);
																}
															}

														}
													}
												}
											}
										}
									}
								}

								masterSql = true;
							}
							aMasterSet.close();
						}

						// if Sql Master did not return any data, the table is a view:
						//   read the field metadata instead

						if (!masterSql) {
							mView = true;
							for (Field aField : fields) {
								aField.read();
							}
                        }

                        // Fill the Table object's fields with the data from the input select statement by looping over each row
						// The passed select statement applied to the database includes any where clause

						if (aSqlCmd.toUpperCase().contains("WHERE") && !doReset) {
							for (int rx = 0; rx < aResultSet.getCount(); rx++) {
								if (aResultSet.moveToPosition(rx)) {
									for (int cx = 0; cx < fields.length; cx++) {
										String aStr = aResultSet.getString(cx) != null ? aResultSet.getString(cx) : "";

										String aCellStr = "";
										if (aResultSet.isNull(cx) || aResultSet.getString(cx).isEmpty()) {
											aCellStr = "";
										} else if (fields[cx].getType() == Field.DECIMAL) {
											aCellStr = Util.formatNumber(fields[cx].getDecimal() > 14 ? "%.3e" : "%" + fields[cx].getDecimal() + "f", 
												fields[cx].getDecimal() < 8 ? aResultSet.getFloat(cx) : aResultSet.getDouble(cx)).trim();
                                        } else if (fields[cx].getType() == Field.DATE) {
											aCellStr = aResultSet.getString(cx).trim();
											if (aCellStr.length() > 16)
												aCellStr = aCellStr.substring(0, 16);
										} else {
											aCellStr = aResultSet.getString(cx).trim();
										}

										fields[cx].values.add(aCellStr);
										fields[cx].keys.add(fields[cx].isKey() ? aStr : "");
										fields[cx].modified.add(false);
									}
								}
								flags.add(SELECT); // row read from the database
							}
                        }

						// close resultSet and finish with database

						aResultSet.close();
					}

					aSqlResult.close();
                }
			} catch (Exception e) {
				Util.showMessage("Error reading table " + tableName, e.toString());
			}
		} else if (Info.dbType == Info.SQLSERVER) {

			// primary key columns, foreign key columns and their parent tables

			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> links = new ArrayList<String>();
			ArrayList<String> parents = new ArrayList<String>();

			ResultSet aResultSet = null;   // cursor for readonly operations only
			Statement statement = null;

			try {
				// Use readonly cursor...

				statement = Info.sqlserverConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

				ResultSet aKeySet = Info.sqlserverConn.getMetaData().getPrimaryKeys(null, null, name);
				while (aKeySet.next())
					keys.add(aKeySet.getString(4));

				// retrieve foreign link data
				aKeySet = Info.sqlserverConn.getMetaData().getImportedKeys(null, null, name);
				while (aKeySet.next()) {
					parents.add(aKeySet.getString(3));
					links.add(aKeySet.getString(4));
				}

				// only the column metadata is needed here, so filter the query on a key value matching no row;
				// the passed query is restored once it has run
				
				String aFullCmd = aSqlCmd;
				if( !(aSqlCmd.toUpperCase().contains("WHERE")) && !keys.isEmpty() ) {
					aSqlCmd += " where " + keys.get(0).toString() + " = 'sbkdummy'";
				}
                	
				aResultSet = statement.executeQuery(aSqlCmd);
				aSqlCmd = aFullCmd;

				// get resultset metadata

				ResultSetMetaData rsmd = aResultSet.getMetaData();

				fields = new Field[rsmd.getColumnCount()];

				for (int ix = 0; ix < fields.length; ix++) {
					fields[ix] = new Field(this, rsmd.getColumnName(ix + 1)); // create the fields from query field names
				}

				int ix = 0;
				for (Field aField : fields) {
					aField.read(rsmd, ++ix);
					if (aField.getType() == Field.DEFAULT)
						aField.setAlias();
				}

				aResultSet.close();

				// set the key and foreign key data in the table model

				for (Field aField : fields) {

					if (keys.contains(aField.getName())) {
						aField.setKey();
					}

					if (links.contains(aField.getName())) {
						aField.setParent(parents.get(links.indexOf(aField.getName())));
					}
				}

				// check constraints: fields restricted to upper case

				PreparedStatement aCheckStmt = Info.sqlserverConn.prepareStatement("select t.[name] as [table], col.[name] as column_name, con.[definition] from sys.check_constraints con left outer join sys.objects t on con.parent_object_id = t.object_id  left outer join sys.all_columns col on con.parent_column_id = col.column_id and con.parent_object_id = col.object_id where t.name = ?");
				aCheckStmt.setString(1, name);
				aResultSet = aCheckStmt.executeQuery();
				while (aResultSet.next()) {
					for (Field aField : fields) {
						if (aField.name.equalsIgnoreCase(aResultSet.getString(2))) {
							String aStr = aResultSet.getString(3);
							if( aStr.contains("upper") ) {
								aField.setUpper();
							}
							break;
						}
					}
				}

                // check if table is really a view
				
				aResultSet.close();
				aCheckStmt.close();

				PreparedStatement aViewStmt = Info.sqlserverConn.prepareStatement("select count(*) from SYS.OBJECTS where TYPE_DESC = 'VIEW' AND NAME = ?");
				aViewStmt.setString(1, name);
				aResultSet = aViewStmt.executeQuery();
				aResultSet.next();
				if( aResultSet.getInt(1) > 0 )
					mView = true;
				aResultSet.close();
				aViewStmt.close();
			} catch (SQLException aSqlEx) {
				Util.showMessage("Field.getList error retrieving data", aSqlEx.toString());
			}

			try {
				// Fill the Table object's fields with the data from the input select statement by looping over each row

				if (aSqlCmd.toUpperCase().contains("WHERE") && !doReset) {
					aResultSet = statement.executeQuery(aSqlCmd);

					while (aResultSet.next()) {

						int cx = 0;
						for (Field aField : fields) {

							String aStr = aField.name.toString();
							String aLabel = aResultSet.getString(aStr);
							if (aResultSet.getObject(aStr) == null || aResultSet.getString(aStr).isEmpty())
								aLabel = "";

							// format each column according to its field type

							String aCellStr = "";
							if (aResultSet.getObject(aStr) == null || aResultSet.getString(aStr).isEmpty()) {
								aCellStr = "";
							} else if (fields[cx].getType() == Field.DECIMAL) {
								aCellStr = Util.formatNumber(fields[cx].getDecimal() > 14 ? "%.3e" : "%" + fields[cx].getDecimal() + "f", 
									fields[cx].getDecimal() < 8 ? aResultSet.getFloat(aStr) : aResultSet.getDouble(aStr)).trim();
							}
							else if (fields[cx].getType() == Field.DATE) {
								aCellStr = aResultSet.getString(aStr).trim();
								if (aCellStr.length() > 16) {
									aCellStr = aCellStr.substring(0, 16);
								}
							}
							else {
								aCellStr = aResultSet.getString(aStr).trim();
							}

							fields[cx].values.add(aCellStr);
							fields[cx].keys.add(fields[cx].isKey() ? aLabel : "");
							fields[cx++].modified.add(false);
						}

						flags.add(SELECT);
					}
					aResultSet.close();
				}

				statement.close();
			} catch (Exception e) {
				Util.showMessage("Error reading table " + tableName, e.toString());
			}
		}
		return;
	}
	
	public boolean isView() {
		return mView;
	}

	/*---------------------------------------------------------------------------
	 * ------------------------------   nbrRows        --------------------------------------
	 * ---------------------------------------------------------------------------
	 */

	/**
	 * 
	 * @return A table's current number of rows
	 */

	public int nbrRows() {
		return flags != null ? flags.size() : 0;
	}

	/*---------------------------------------------------------------------------
	 * ------------------------------   nmbrFields        --------------------------------------
	 * --------------
	 * -------------------------------------------------------------
	 */

	/**
	 * 
	 * @return A table's current number of Field objects
	 */
	public int nbrFields() {
		return fields != null ? fields.length : 0;
	}

	/*---------------------------------------------------------------------------
	 * ------------------------------   getField        --------------------------------------
	 * --------------
	 * -------------------------------------------------------------
	 */

	/**
	 * Returns Field object matching argument name
	 * 
	 * @return null if not found (or not set up)
	 */

	public Field getField(String name) {
		Field aField = null;

		if (fields != null && fields.length > 0) {
			for (Field fldObj : fields) {
				if (fldObj != null) {
					if (fldObj.name.equalsIgnoreCase(name)) {
						aField = fldObj; // Bingo!
						break;
					}
				}
			}
		}

		return aField; // null if not found - otherwise returns field object
	}

	/*---------------------------------------------------------------------------
	 * ------------------------------   getDepth        --------------------------------------
	 * --------------
	 * -------------------------------------------------------------
	 */

	/**
	 * Returns the depth field: ix 0 for the depth or top depth, ix 1 for the
	 * bottom depth. Field names are French for a French database.
	 * 
	 * @return null if no database, fields not set up or if no field names match
	 *         requirements
	 */

	public Field getDepth(int ix) {
		Field aField = null;

		String depth1 = Info.frenchDatabase ? "PROF" : "DEPTH";
		String depth2 = Info.frenchDatabase ? "PROF_HAUT" : "DEPTH_TOP";
		String depth3 = Info.frenchDatabase ? "PROF_BAS" : "DEPTH_BOTTOM";
		
		if( !Info.dbExists )  // database is not specified yet
			return null;

		if (fields != null && fields.length > 0) {
			for (Field fldObj : fields) {
				if (fldObj != null) {
					if ((ix == 0 && (fldObj.name.equalsIgnoreCase(depth1) || fldObj.name.equalsIgnoreCase(depth2))) ||
						ix == 1 && fldObj.name.equalsIgnoreCase(depth3)
					) {
						return fldObj;
					}
				}
			}
		}

		return aField; // null if not found - otherwise returns field object
	}

	/*---------------------------------------------------------------------------
	 * ------------------------------   save          --------------------------------------
	 * ---------------------------------------------------------------------------
	 * 
	 * Saves the inserted and updated rows of the table
	 * 
	 * Returns true if all data committed successfully, otherwise false
	 */
	
	public Boolean save() {
		if( !modified ) return true;
		
		if (fields != null) {
			boolean isOK = true;
			for (int nx = 0; nx < nbrRows(); nx++) {
				long nx1;
				if ((flags.get(nx) & INSERT) != 0 && (flags.get(nx) & SELECT) == 0) {
					nx1 = insertRow(nx);
				} else if ((flags.get(nx) & UPDATE) != 0 && (flags.get(nx) & SELECT) != 0 && (flags.get(nx) & INSERT) == 0) {
					nx1 = updateRow(nx);
				} else {
					continue;
				}

				if (nx1 >= 0) // sucessful save...
					flags.set(nx, SELECT);
				else
					isOK = false;
			}
			if( isOK ) modified = false;
			return isOK;
		}

		return false;
	}

	/*---------------------------------------------------------------------------
	 * ------------------------------   insertRow       --------------------------------------
	 * ---------------------------------------------------------------------------
	 */

	/**
	 * insertRow attempts to insert new row in table
	 * 
	 * @param nx
	 *            - the row to be added
	 * @return the insert result, -1 on error, or 1 if the database is closed or
	 *         there is nothing to insert
	 */

	public long insertRow(int nx) {

		if( fields == null || nx < 0 || nx >= nbrRows() ) {
			return 1;
			// nothing to insert
		}
		
		long errorFlag = 1;  // -1 on error
		String aSql;

		/*
		 * Sqlite rows are inserted with ContentValues, Sql Server rows with:
		 * INSERT INTO table1 (column1, column2 ) VALUES( ?, ? ) and the values as parameters
		 */

		if (Info.dbType == Info.SQLITE) {
			try {

                SQLiteDatabase aSqlResult;

                String myPath = Info.databaseFileName;
				aSqlResult = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

				if (aSqlResult != null && aSqlResult.isOpen()) {

					aSqlResult.execSQL("PRAGMA FOREIGN_KEYS=ON");

					ContentValues insertValues = new ContentValues();
					// set key and return values - for child tables!!
					// must be able to handle null field values
					for (Field aField : fields) {
						// Not Null fields are required
						if (aField.isNotNull() && aField.values.get(nx).isEmpty()) {
							String aStr = "Table " + aField.getTable().name + " row " + nx + " "
									+ Info.getContext().getResources().getString(R.string.FIELD_REQUIRED);
							Util.showMessage(Info.getContext().getResources().getString(R.string.TRANSACTION_ERROR), aStr);
							aSqlResult.close();
							return -1;
						} else {
							String dataValue = aField.values.get(nx);
							dataValue = dataValue.trim();

							if (aField.isKey())
								aField.keys.set(nx, dataValue);

							if (aField.getType() == Field.DECIMAL) {
								// decimal comma used by some locales
								dataValue = dataValue.replace(",", ".");
							}
							if (aField.isAlias() || dataValue.isEmpty())
								continue;
							insertValues.put(aField.name, dataValue);
						}
					}

					// Process the insert
					
					if( insertValues.size() > 0 )
						errorFlag = aSqlResult.insert(name, null, insertValues);

					if (errorFlag < 0) {
						aSql = "Error = " + errorFlag + " inserting row  " + nx + " in table " + name;
						
						Util.showMessage(Info.getContext().getResources().getString(R.string.TRANSACTION_ERROR), aSql);
					}

					aSqlResult.close();
				}
			} catch (Exception e) {
				Util.showMessage("Error inserting row " + nx + " in table " + name, e.toString());
				errorFlag = -1;
			}
		}

		// =========================================================
		// Insert database rows by building a query - insert is
		// committed immediately
		// =========================================================

		if ((Info.dbType == Info.SQLSERVER)) {
			try {
				if (Info.sqlserverIsConnect) {
					boolean zfirst = true;
					String aStatement = "INSERT INTO " + name + " (";
					
					String fldList = "";
					String valList = "";
					ArrayList<String> valArgs = new ArrayList<>();
					
					for (Field aField : fields) {
						// Not Null fields are required
						if (aField.isNotNull() && aField.values.get(nx).isEmpty()) {
							String aStr = "Table " + aField.getTable().name + " row " + nx + " "
									+ Info.getContext().getResources().getString(R.string.FIELD_REQUIRED);
							Util.showMessage(Info.getContext().getResources().getString(R.string.TRANSACTION_ERROR), aStr);
							return -1;
						} else {
							String dataValue = aField.values.get(nx);
							dataValue = dataValue.trim();
		
							if (dataValue.isEmpty())
								continue;
		
							if (aField.getType() == Field.DECIMAL) {
								// decimal comma used by some locales
								dataValue = dataValue.replace(",", ".");
							}
		
							if (aField.isKey())
								aField.keys.set(nx, dataValue);
		
							if (aField.isAlias())
								continue;
		
							fldList += (zfirst ? "" : ", ") + aField.name;
							valList += (zfirst ? "" : ", ") + "?";
							valArgs.add(dataValue);
							zfirst = false;
						}
					}
					
					aStatement += fldList + ") VALUES (" + valList + ")";
					
					if (!aStatement.isEmpty()) {
						PreparedStatement aStmt = Info.sqlserverConn.prepareStatement(aStatement);
						for (int ix = 0; ix < valArgs.size(); ix++)
							aStmt.setString(ix + 1, valArgs.get(ix));
						aStmt.executeUpdate();
						aStmt.close();
					}
				}
			} catch (Exception e) {
				Util.showMessage("Error inserting row " + nx + " in table " + name, e.toString());
				errorFlag = -1;
			}
		}

		return errorFlag;
	}

	/*---------------------------------------------------------------------------
	 * ------------------------------   updateRow       --------------------------------------
	 * ---------------------------------------------------------------------------
	 */

	/**
	 * updateRow attempts to update a row in table
	 * 
	 * @param nx
	 *            - the row to be updated
	 * @return the number of rows updated in Sqlite, 1 for Sql Server or if
	 *         there is nothing to update, -1 on error
	 */

	public long updateRow(int nx) {

		if (fields == null || nx < 0 || nx >= nbrRows()) {
			return 1; // nothing to update...
		}

		String aSql;
		long errorFlag = 1; // -1 on error
		
		if (Info.dbType == Info.SQLITE) {
			try {

				SQLiteDatabase aSqlResult;

				String myPath = Info.databaseFileName;
				aSqlResult = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

				if (aSqlResult != null && aSqlResult.isOpen()) {

					aSqlResult.execSQL("PRAGMA FOREIGN_KEYS=ON");

					// ================================================================
					// build sql update statement...
					// ================================================================

					ContentValues updateValues = new ContentValues();
					String whereClause = whereClause(nx);

					if( whereClause.isEmpty() )
						Util.showError( "UPDATE statement cannot be use without a WHERE clause" );
					
					if (!whereClause.isEmpty() && fields != null) {
						for ( Field aField : fields) {
							if (aField.modified.get(nx) == true) {
								// Not Null fields are required
								if (aField.isNotNull() && aField.values.get(nx).isEmpty()) {
									String aStr = Info.getContext().getResources().getString(R.string.FIELD_REQUIRED);
									Util.showMessage(aStr, "Error = 1 updating row  " + nx + " in table " + name);
									aSqlResult.close();
									return -1;
								} else {
									String dataValue = aField.values.get(nx);
									dataValue = dataValue.trim();
		
									// empty values are written as null
		
									dataValue = dataValue.isEmpty() ? null : dataValue;
		
									if (dataValue != null && aField.getType() == Field.DECIMAL) {
										dataValue = dataValue.replace(",", ".");
									}

									if (aField.isAlias())
										continue;

									updateValues.put(aField.name, dataValue);
								}
							}
						}
						if( updateValues.size() > 0 ) {
							errorFlag = aSqlResult.update(name, updateValues, whereClause, null);
		
							if (errorFlag < 1) {
								aSql = "Error = " + errorFlag + " updating row  " + nx + " in table " + name;
		
								Util.showMessage(Info.getContext().getResources().getString(R.string.TRANSACTION_ERROR), aSql);
							}
							else if (errorFlag >= 1) // sucessful update...
							{
								for (Field aField : fields) {
									String dataValue = aField.values.get(nx);
									dataValue = dataValue.trim();
								
									if (aField.getType() == Field.DECIMAL) {
									// decimal comma used by some locales
									dataValue = dataValue.replace(",",".");
								}

								if( aField.isKey() )
									aField.keys.set(nx, dataValue);
								}
							}
						}
					}

					aSqlResult.close();
				}
			} catch (Exception e) {
				Util.showMessage("Error updating row  " + nx + " in table " + name, e.toString());
				return -1;
			}
		}

		// =========================================================
		// Update database rows by building a query - update is
		// committed immediately
		// =========================================================

		if ((Info.dbType == Info.SQLSERVER)) {
			try {
				if (Info.sqlserverIsConnect) {
					boolean zfirst = true;
					ArrayList<String> setArgs = new ArrayList<>();

					String whereClause = whereClause(nx);

					if( whereClause.isEmpty() )
						Util.showError( "UPDATE statement cannot be use without a WHERE clause" );

					String statement  = "UPDATE " + name + " SET ";
					
					if (!whereClause.isEmpty() && fields != null) {
						for (Field aField : fields) {
							if (aField.modified.get(nx) == true) {
								// Not Null fields are required
								if (aField.isNotNull() && aField.values.get(nx).isEmpty()) {
									String aStr = Info.getContext().getResources().getString(R.string.FIELD_REQUIRED);
									Util.showMessage(aStr, "Error = 1 updating row  " + nx + " in table " + name);
									return -1;
								} else {
									String dataValue = aField.values.get(nx);
									dataValue = dataValue.trim();
		
									// empty values are written as null
		
									dataValue = dataValue.isEmpty() ? null : dataValue;
		
									if (dataValue != null && aField.getType() == Field.DECIMAL) {
										dataValue = dataValue.replace(",", ".");
									}
		
									if (aField.isAlias())
										continue;
		
									statement +=  (zfirst ? "" : ", ") + aField.name + " = " + (dataValue == null ? "NULL" : "?");
									if (dataValue != null)
										setArgs.add(dataValue);
									zfirst = false;
								}
							}
						}
						if (statement.isEmpty() == false) { // update the database
							PreparedStatement aStmt = Info.sqlserverConn.prepareStatement(statement + " where " + whereClause);
							for (int ix = 0; ix < setArgs.size(); ix++)
								aStmt.setString(ix + 1, setArgs.get(ix));
							aStmt.executeUpdate();
							aStmt.close();
						}
					}
				}
			} catch (SQLException aSqlEx) {
				aSql = "Error updating row  " + nx + " in table " + name;
				Util.showMessage(aSql, aSqlEx.toString());
				return -1;
			}
		}

		return errorFlag;
	}

	/*---------------------------------------------------------------------------
	 * ------------------------------   deleteRow       --------------------------------------
	 * ---------------------------------------------------------------------------
	 */

	/**
	 * deleteRow attempts to delete a row from the table
	 * 
	 * @param argIX
	 *            - the row to delete
	 * @return the number of rows deleted, 1 if the database is closed, or -1
	 *         on error
	 */

	public long deleteRow(int argIX) {
		
		long errorFlag = 1; // -1 on error
		String aSql;

		// DELETE FROM table_name WHERE some_column=some_value

		if (Info.dbType == Info.SQLITE) {
			try {

				SQLiteDatabase aSqlResult;
				String myPath = Info.databaseFileName;
				aSqlResult = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
				if (aSqlResult != null) {
					if( aSqlResult.isOpen()) {

						// Turn on foreign keys

						 aSqlResult.execSQL("PRAGMA FOREIGN_KEYS=ON");


						String whereClause = whereClause(argIX);

						if( whereClause.isEmpty() )
							Util.showError( "DELETE statement cannot be used without a WHERE clause" );

						if (!whereClause.isEmpty() && fields != null) {
							errorFlag = aSqlResult.delete(name, whereClause,null);

							if (errorFlag < 1) {
								aSql = "Error = " + errorFlag + " deleting row  " + argIX + " in table " + name;

								Util.showMessage(Info.getContext().getResources().getString(R.string.TRANSACTION_ERROR), aSql);
							}
						}

						aSqlResult.close();
					}
				}
			} catch (Exception e) {
				Util.showMessage("Error deleting row " + argIX + " in table " + name, e.toString());
				return -1;
			}
		}

		// =========================================================
		// Delete database rows by building a query - delete is
		// committed immediately
		// =========================================================

		if ((Info.dbType == Info.SQLSERVER)) {
			try {
				if (Info.sqlserverIsConnect) {

						String whereClause = whereClause(argIX);

						// build text string for query...

						Statement aStmt = Info.sqlserverConn.createStatement();

						if( whereClause.isEmpty() ) {
							Util.showError( "DELETE statement cannot be used without a WHERE clause" );
							aStmt.close();
							return -1;
						}

						if (!whereClause.isEmpty() && fields != null) {
							errorFlag = aStmt.executeUpdate("DELETE FROM " + name + " WHERE " + whereClause);
						}

						aStmt.close();
					}
				}
			catch (Exception e) {
				Util.showMessage("Error deleting row " + argIX + " in table " + name, e.toString());
				return -1;
			}
		}

		return errorFlag;
	}

    /**
     * Returns the primary key where clause for a table row
     *
     */
	 public String whereClause(int rx) {

        if( fields == null || rx < 0 || rx >= nbrRows() ) {
            return "";
            // no such row
        }

        String where = "";
		for ( Field aField : fields) {
			if (aField.isKey()) {

                // use singles quotes for strings and no quotes for numeric types

                String delim = aField.getType() == Field.NUMBER || aField.getType() == Field.DECIMAL ? "" : "'";

                // build where clause, joining key fields with "and"

                where += (where.isEmpty() ? "" : " and ") + aField.name + " = " + delim + (aField.getType() == Field.DECIMAL ? aField.keys.get(rx).replace(",", ".") : 
                	!delim.isEmpty() ? aField.keys.get(rx).replace("'", "''") : aField.keys.get(rx)) + delim;
            }
		}
		return where;
	}
	
	/*---------------------------------------------------------------------------
	 * ------------------------------   clear           --------------------------------------
	 * ---------------------------------------------------------------------------
	 */

    /**
     * Table  clear
     *
     * All data deleted from the Table object
     *
     * Definition remains. Does not delete from database
     *
     */
	 public void clear() {

        if( fields != null) {
            for (Field aField : fields) {
                aField.values.clear();
                aField.keys.clear();
                aField.modified.clear();
            }
		}

        if( flags != null )
            flags.clear();
	}

    /**
     * Table addRow
     *
     * Blank row added at specified location
     *
     * On save, record will be inserted at end
     *
     * @return row number index
     */
	 public int addRow( int nx ) {

       nx = Math.max(0, Math.min(nx,nbrRows()));

        if( fields != null) {
            for (Field aField : fields) {
                aField.values.add(nx,"");
                aField.keys.add(nx,"");
                aField.modified.add(nx,false);
            }
		}

        if( flags != null )
            flags.add(nx,NEW);

        return nx;
	}

     /*---------------------------------------------------------------------------
     * ------------------------------   addRow           --------------------------------------
     * ---------------------------------------------------------------------------
     */

    /**
     * Table addRow
     *
     * Blank row added at end of the Table
     *
     * On Save, record will be inserted at end
     *
     * @return row number index
     */
     public int addRow() {
        return addRow( nbrRows() );
	}

    /**
     * Checks for table or view existence in database
     *
     *
     * @param name String name of table or view to check for existence in database
     * @param type either table or view
     *
     * @return true if yes, otherwise false
     */

	public static boolean exists(String name, String type) {

		boolean isYes = false;

		if (Info.dbType == Info.SQLITE) {
			if (Info.databaseFileName != null && !Info.databaseFileName.isEmpty()) {

				try {
					SQLiteDatabase aSqlResult;
					Cursor tableQuery;

					String myPath = Info.databaseFileName;
					aSqlResult = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

					// ==================================================
					// Check if table 'table type' exists in Sqlite Master database
					// ==================================================

					if (aSqlResult != null && aSqlResult.isOpen()) {

						aSqlResult.execSQL("PRAGMA FOREIGN_KEYS=ON");
                        String select = "Select SQL from SQLITE_MASTER where NAME = ?";
                        String[] selectArgs = new String[] { name };
                        if( !type.isEmpty() ) {
                           select += " and TYPE = ?";
                           selectArgs = new String[] { name, type };
                        }


						tableQuery = aSqlResult.rawQuery(select, selectArgs);

						if (tableQuery != null) {
							if (tableQuery.getCount() > 0)
								isYes = true;

							tableQuery.close();
						}

						aSqlResult.close();
					}
				}

				catch (Exception e) {
					;
				}
			}
		}
		
		if (Info.dbType == Info.SQLSERVER) {
		    
			if( Info.sqlserverIsConnect ) {
				try {
					String      select    = "Select TABLE_NAME from INFORMATION_SCHEMA.";
					            select   += type.isEmpty() ? "TABLE" : (type.equalsIgnoreCase("view") ? "VIEWS" : "TABLES") + " where TABLE_NAME = ?";
					PreparedStatement aStmt = Info.sqlserverConn.prepareStatement(select, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					if( !type.isEmpty() )
						aStmt.setString(1, name);
					ResultSet rs = aStmt.executeQuery();
					int nbrRows = Sql.countNbrRows(rs);
					
					if( rs.next() && nbrRows > 0 )
						isYes = true;
					rs.close();
					aStmt.close();
				}                           
				catch (SQLException e) { 
				}
			}                         
												
		}		
		// ==================================================
		// Return true if the table or view was found
		// ==================================================

		return isYes;
	}

    /**
     * Checks for table or view existence in database
     *
     *
     * @param name table or view name
     *
     * @return true if table or view, otherwise false
     */

	public static boolean exists(String name) {
        if( name.isEmpty() )
            return false;
		else
            return tableExists(name) || viewExists(name);
    }

	 /**
     * Checks for table existence in database
     *
     *
     * @param name table name
     *
     * @return true if table, otherwise false
     */

	public static boolean tableExists(String name) {
			return exists( name, "table" );
	}

	/**
     * Checks for view existence in database
     *
     *
     * @param name view name
     *
     * @return true if view, otherwise false
     */

	public static boolean viewExists(String name) {
			return exists( name, "view" );
	}

	/**
     * Returns list of database base tables
     *
     * @return list of database tables
     */


	public static ArrayList<String> listOfTables() { 
		
		String select;
		
		if( Info.dbType == Info.SQLITE ) 
			select = "Select NAME from SQLITE_MASTER where TYPE = 'table' order by 1";
		 else if( Info.dbType == Info.SQLSERVER ) 
		  select = "Select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_TYPE = 'BASE TABLE' order by 1";                       
		else  
			return null;
		
		return Field.getList( select );		

	}

	/**
     * Returns list of database views
     *
     * @return list of database views
     */

	public static ArrayList<String> listOfViews() { 
		
		String select;
		
		if( Info.dbType == Info.SQLITE ) 
			select = "Select NAME from SQLITE_MASTER where TYPE = 'view' order by 1";
		 else if( Info.dbType == Info.SQLSERVER ) 
		  select = "Select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_TYPE = 'view' order by 1"; 
		else  
			return null;
		
		return Field.getList( select );		

	}

	/**
     * Returns list of database tables and views
     *
     * @return list of database tables and views
     */

	public static ArrayList<String> listOfTablesAndViews() { 
		
		String select;
		
		if( Info.dbType == Info.SQLITE ) 
			select = "Select NAME from SQLITE_MASTER where TYPE = 'table' or TYPE = 'view' order by 1";
		 else if( Info.dbType == Info.SQLSERVER ) 
		  select = "Select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_TYPE = 'base table' or TABLE_TYPE = 'view' order by 1"; 
		else  
			return null;
		
		return Field.getList( select );		

	}
	
	/**
     * Adds one table to the database
     *
     * @param name table name
     *
     * @param sql create table sql; the table or view must not exist
     *
     * @return true if success otherwise false
     */

	public static boolean add(String name, String sql) {

		if (Info.dbType == Info.SQLITE)
			if (Info.databaseFileName == null || Info.databaseFileName.isEmpty())
				return false;

		if (Info.dbType == Info.SQLSERVER) {
			return false;  // not supported for Sql Server
		}
		
		if( exists( name ) )
			return false;
		
		if( sql.isEmpty() )
			return false;

		int errorFlag = 0; // 0 for success, -2 on error

		String aSql = sql;
		
		if (Info.dbType == Info.SQLITE) {
			try {
				SQLiteDatabase aSqlResult;

				String myPath = Info.databaseFileName;
				aSqlResult = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

				// if the Db is open continue, otherwise not
				if (aSqlResult != null && aSqlResult.isOpen()) {

					aSqlResult.execSQL("PRAGMA FOREIGN_KEYS=ON");

					aSqlResult.execSQL("PRAGMA WRITABLE_SCHEMA=1");

					aSqlResult.execSQL(aSql);

					aSqlResult.execSQL("PRAGMA WRITABLE_SCHEMA=0");

					aSqlResult.close();
				}
			} catch (Exception e) {
				Util.showMessage("Table.add error adding table to SQLITE_MASTER", e.toString());
				errorFlag = -2;
				Sql.updateFailed = true;
			}
		}

		aSql = Info.getContext().getResources().getString(R.string.DB_UPDATE) + name;
		String aStr = Info.getContext().getResources().getString(R.string.TABLE_NAME) + name;

		aStr += Info.getContext().getResources().getString(errorFlag < 0 ? R.string.TABLE_NOT_ADDED : R.string.TABLE_ADDED);

		Util.showMessage(aSql, aStr);

		return errorFlag == 0;
	}
	
	/**
     * Rename a database table
     *
     * @param oldTableCode name of old table
     *
     * @param newTableCode name of new table
     *
     *
     * @return true if success otherwise false
     */

	public static boolean rename(String oldTableCode, String newTableCode ) {
		
		if( oldTableCode == null || oldTableCode.isEmpty() )
			return false;

		if( newTableCode == null || newTableCode.isEmpty() )
			return false;

		if( Info.dbType == Info.SQLITE )
			if( Info.databaseFileName == null || Info.databaseFileName.isEmpty() )
				return false;

		if( Info.dbType == Info.SQLSERVER ) {
			return false;  // not supported for Sql Server
		}
		
		if( !exists( oldTableCode ) )
			return false;

		int errorFlag = 0; // 0 for success, -2 on error

		String aSql = "ALTER TABLE " + oldTableCode + " RENAME TO " + newTableCode;
		
		if (Info.dbType == Info.SQLITE) {
			try {
				SQLiteDatabase aSqlResult;

				String myPath = Info.databaseFileName;
				aSqlResult = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

				// if the Db is open continue, otherwise not
				if (aSqlResult != null && aSqlResult.isOpen()) {

					aSqlResult.execSQL("PRAGMA FOREIGN_KEYS=ON");

					aSqlResult.execSQL("PRAGMA WRITABLE_SCHEMA=1");

					aSqlResult.execSQL(aSql);

					aSqlResult.execSQL("PRAGMA WRITABLE_SCHEMA=0");

					aSqlResult.close();
				}
			} catch (Exception e) {
				Util.showMessage("Table.add error renaming table to SQLITE_MASTER", e.toString());
				errorFlag = -2;
			}
		}

		return errorFlag == 0;	
	}

}

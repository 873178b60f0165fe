/*
 * Draws a stratigraphy column onto an Android Canvas for one graph, reading layer rows from either
 * a read-only SQLite file or a SQL Server connection. It builds one SELECT from eight fixed
 * columns (French or English names) plus any shape names that are also table fields, ordered by
 * top depth. It then walks every row plus two extra passes (bottom of the last layer, then the
 * boring's total depth), and within each row walks the graph's shapes with id below 100. Each
 * shape draws description text, elevation and depth labels, a material fill, lithology patterns or
 * its own data, styled from shapes 100 to 106. The connection, cursor, statement, result set and
 * SQL text live in static fields that every call shares.
 */
package com.teldaro.geotab;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Has only static members; draw does all the work and keeps its working state in the static fields
 * below.
 */
public class Strati {
	/**
	 * The table name is chosen per call from Info.frenchDatabase, together with the matching
	 * column array.
	 */
	static private final String tNameFr = "STRATIGRAPHIE", tNameEn = "STRATIGRAPHY";
	/**
	 * Position matters: index 0 is top depth, 1 bottom depth, 2 layer type, 3 description, 4 code,
	 * 5 prop, 6 material and 7 category. Rows are read by these indexes, so both arrays and the
	 * SELECT must keep the same order.
	 */
	static private final String[] cNamesFr = { "PROF_HAUT", "PROF_BAS", "TYPE_CLASSIFICATION", "DESCRIPTION", "CODE1", "PROP", "COUCHE", "CATEGORIE" },
            cNamesEn = { "DEPTH_TOP",  "DEPTH_BOTTOM", "TYPE", "DESCRIPTION", "CODE1", "PROP", "MATERIAL", "CATEGORY" };

	/**
	 * Scratch attribute set, overwritten with attrib.set before each shape and each label, so no
	 * styling carries over between shapes.
	 */
	static private Attrib attrib = new Attrib();
	/**
	 * Opened read-only at the start of the SQLite branch and closed at its end or in its catch.
	 */
	static private SQLiteDatabase db;
	static private Cursor cursor;

	/**
	 * JDBC objects for the SQL Server branch; the statement is closed after the loop or in the
	 * catch.
	 */
	static private Statement hstmt = null;
	static private ResultSet rs = null;
	static private ResultSetMetaData rsmd = null;
	/**
	 * Rebuilt from empty on every call, so a previous query never leaks into the next one.
	 */
	static private String sql = "";
	/**
	 * Row count of the SQL Server result, taken from Sql.countNbrRows before the row loop starts.
	 */
	static private int rowCount = 0;

	/**
	 * Builds the query, then draws each row for each shape. The text cursor "top" and the "ended"
	 * flag carry state from one row to the next, so rows must be drawn in depth order, which the
	 * ORDER BY provides. Returns early, without touching the canvas, when there is no database, no
	 * graph or no table fields.
	 */
	public static void draw(Canvas canvas, Graph graph) {
		String[] cNames = Info.frenchDatabase ? cNamesFr : cNamesEn;
		String tName = Info.frenchDatabase ? tNameFr : tNameEn;
		int colNbr = 0;
		boolean drawTopName = false;
		Shape shapeDetails, shapeStrati, shapeTop, shapeMid, shapeWidth, shapeElev, shapeHilite1, shapeHilite2, shapeHilite3;

		// A SQLite source needs a file name; with none there is nothing to open.
		if ((Info.dbType == Info.SQLITE) && (Info.databaseFileName == null || Info.databaseFileName.isEmpty()))
			return;
		// SQL Server needs a live connection, made outside this method.
		if (Info.dbType == Info.SQLSERVER && !Info.sqlserverIsConnect)
			return;

		// Shapes for Strati Details box
		Graph graphStrati = Info.currentPage.getGraph(0);
		// Page graph 0 holds the details box. Its shape 101 lends its pen to the lines drawn at
		// the end of the boring, but only when that pen is not hollow.
		if (graphStrati != null) {
			graphStrati.getShape(100);
			shapeDetails = graphStrati.getShape(101);
		}
		else {
			// With no details graph the end-of-boring lines keep shapeElev's own pen.
			shapeDetails = null;
		}
		// Actual strati graph
		if (graph == null || graph.shapes == null)
			return;
		// The table is looked up by the graph's name. Its fields decide which non-fixed shape
		// names become extra SELECT columns.
		Table table = new Table(graph.name);
		// Returning here comes before canvas.save, so no restore is owed.
		if (table.fields == null) {
			return;
		}

		// Shapes that must use each other's attributes
		shapeStrati = graph.getShape(1);
		if (shapeStrati == null)
			shapeStrati = new Shape(graph);
		// Shape 100 styles the top-of-boring title and the elevation labels.
		shapeTop = graph.getShape(100);
		if (shapeTop == null) {
			shapeTop = shapeStrati;
		}
		// Shape 101 styles the line at the bottom of each layer.
		shapeMid = graph.getShape(101);
		if (shapeMid == null) {
			shapeMid = shapeStrati;
		}
		// Shape 102 replaces shape 101's style when a layer has the same code and prop as the one
		// before it.
		shapeWidth = graph.getShape(102);
		if (shapeWidth == null) {
			shapeWidth = shapeStrati;
		}
		// Shape 103 styles the end of the boring: rows past the data, a top equal to the total
		// depth, or types starting with E or F.
		shapeElev = graph.getShape(103);
		if (shapeElev == null) {
			shapeElev = shapeStrati;
		}
		// Shapes 104 to 106 are handed to Draw.hiliteDescription for the SQLite description text.
		shapeHilite1 = graph.getShape(104);
		if (shapeHilite1 == null) {
			shapeHilite1 = shapeStrati;
		}
		shapeHilite2 = graph.getShape(105);
		if (shapeHilite2 == null) {
			shapeHilite2 = shapeStrati;
		}
		shapeHilite3 = graph.getShape(106);
		if (shapeHilite3 == null) {
			shapeHilite3 = shapeStrati;
		}
		// Yields "Select PROF_HAUT, PROF_BAS, ..., CATEGORIE", with "Select " before the first
		// name and ", " before each later one.
		sql = "";
		colNbr = 0;
		for (String colName : cNames) {
		    sql = sql + (colNbr++ == 0 ? "Select " : ", ") + colName;
		}
		// Only visible shapes are checked, so a hidden shape adds no column. Extra columns are
		// appended in graph.shapes order.
		for (Shape s : graph.shapes) {
			if (s == null || s.hide)
				continue;
			// Reset for every redraw
			s.reset();

			// if column i.e. name is not a STRATIGRAPHIE column name
			colNbr = 0;
			// colNbr stops at the matching index. If no name matches it ends at cNames.length,
			// e.g. 8 for a shape named "PH".
			for (String colName : cNames) {
				if (s.name.equalsIgnoreCase(colName))
					break;
				colNbr++;
			}
			// A name that is neither a fixed column nor a table field adds no column, so the SQL
			// never names an unknown column.
			if (colNbr == cNames.length && table.getField(s.name) != null) {
				// Not a STRATI fixed column i.e. one of our extra columns
				sql += ", " + s.name;
			}
		}
		// The WHERE text from Sql.where() is appended unchanged; sorting on cNames[0] orders
		// layers from the shallowest top depth.
		sql += " from " + tName;
		String where = Sql.where();
		sql += where + " order by " + cNames[0];

		// Set to 1 once a layer marks the end of the boring. It is never reset in this call, and
		// after it the extra passes draw almost nothing.
		int ended = 0;
		// Matched by the restore at the end of the method. Both catch blocks fall through to that
		// restore.
		canvas.save();

		if (Info.dbType == Info.SQLITE) {
			try {
				// The file is reopened on every draw; OPEN_READONLY means nothing here can change
				// it.
				db = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READONLY);

				if (db != null && db.isOpen()) {
					// Turns on SQLite foreign key enforcement for this connection before the query
					// runs.
					db.execSQL("PRAGMA FOREIGN_KEYS=ON");

					cursor = db.rawQuery(sql, null);
					// At least the eight fixed columns must come back, because they are read by
					// index 0 to 7.
					if (cursor != null && cursor.getColumnCount() >= cNames.length) {
						RectF rect = new RectF(graph.rect);
						// top is the y at which the next description or depth text starts. It
						// moves down as text is drawn and is passed between rows.
						float left = rect.left, top = rect.top, prevBtm = 0f;
						int row = 0, rowCnt = cursor.getCount(), col = 0;
						float mTop = 0f, mBtm = 0f, devElev = 0f;
						// The previous layer's code and prop, used to pick shapeWidth instead of
						// shapeMid for the layer's bottom line.
						String codeLast = "", propLast = "";

						// With rowCnt = 3, rows 0 to 2 are data, row 3 is the bottom of the last
						// layer and row 4 is the boring's total depth.
						for (row = 0; row < rowCnt + 2; row++) { // + 2: top + bottom of boring rows
							String str = "", cat = "", code = "", prop = "", material = "", desc = "";
							// moveToPosition can fail, and then the row falls through to the
							// extra-row branches.
							if (row < rowCnt && cursor.moveToPosition(row) && cursor.getColumnCount() >= cNames.length) {
								mTop = cursor.isNull(0) ? 0f : cursor.getFloat(0);
								// A null or empty bottom depth makes the layer zero-thick at its
								// top depth.
								mBtm = !cursor.isNull(1) && !cursor.getString(1).isEmpty() ? cursor.getFloat(1) : mTop;
								str = cursor.isNull(2) ? "" : cursor.getString(2); // type
								desc = cursor.isNull(3) ? "" : cursor.getString(3); // desc (Description)
								code = cursor.isNull(4) ? "" : cursor.getString(4);
								prop = cursor.isNull(5) ? "" : cursor.getString(5);
								material = cursor.isNull(6) ? "" : cursor.getString(6);
								cat = cursor.isNull(7) ? "" : cursor.getString(7);
								// prevBtm skips "T" rows, so the bottom-of-boring pass sits at the
								// last non-T layer's bottom.
								if (!str.equals("T"))
									prevBtm = mBtm;
							} else if (row == rowCnt && ended == 0) { // bottom of boring
								mBtm = prevBtm;
								mTop = prevBtm;
							} else if (row > rowCnt && ended == 0) {
								mTop = Info.currentPage.boring.totalDepth;
								mBtm = mTop;
							} else {
								mTop = 0f;
								mBtm = 0f;
							}

						    boolean charts = false;
							// A negative top marks an elevation chart. Labels are then anchored at
							// the y of depth 0 and the top is clamped to 0.
							if (mTop < 0) { 							// Elevation strat chart
								devElev = graph.getXY(1, 0f);
								charts = true;
								mTop = 0f; 								// Avoid top of graph
 							} else
								devElev = 0f;
							// A layer starting above the page's minDepthM is drawn from the
							// graph's top edge. With minDepthM 5 and a top of 2, rect.top is
							// graph.rect.top, not the y of depth 2.
							rect.top = rect.bottom = graph.rect.top; // Strati from top of graph
							if (mTop >= graph.getPage().minDepthM) { // first row of data can have mTop = 0
								rect.top = rect.bottom = graph.getXY(1, mTop);
							}
							// Only a positive thickness stretches the rect downward; otherwise the
							// rect stays zero-height at its top.
							if (mBtm > mTop) {
								rect.bottom = graph.getXY(1, mBtm);
							}

							// Extra columns were appended to the SELECT in graph.shapes order, so
							// they are read here in that same order. userCol advances only for a
							// shape that is not a fixed column and is a field of the table, as in
							// the SELECT loop, so that the indexes line up.
							int userCol = cNames.length; // user-defined columns follow the fixed ones
							// Receives each drawn shape's lastText.y and is passed to the next
							// shape's draw within the same row.
							float lastValTextX = 0;
							String value = "";
							for (Shape shape : graph.shapes) {
								// Detail box shapes (id 100 and up) are not drawn here
								if (shape == null || shape.hide || shape.id >= 100)
									continue;
								// Row 0 is always the first pass, so each shape draws its
								// top-of-boring part once per call.
								if (row == 0)
									shape.drawTopOfBoring(canvas); // Once only
								// Point storage is sized by the data row count, before any row
								// adds a point.
								if (shape.points == null && (shape.type == Shape.POLYLINE || shape.type == Shape.POLYGON))
									shape.newPoints(cursor.getCount());
								if (row < cursor.getCount()) {  // not top or bottom of boring row
									value = "";
									col = 0;
									boolean fixedCol = false;
									// The loop does not break, so col always ends at cNames.length
									// (8) after it. The check further down that col is above 6
									// relies on this.
									for (String colName : cNames) {
										if (shape.name.equalsIgnoreCase(colName)) {
											value = cursor.isNull(col) ? "" : cursor.getString(col);
											fixedCol = true;
										}
										col++;
									}
									// Not strati column, check if user column
									if (!fixedCol && table.getField(shape.name) != null && userCol < cursor.getColumnCount()) {
										value = cursor.isNull(userCol) ? "" : cursor.getString(userCol);
										userCol++;
									}
									// If "Description" is empty, still draw
									if (value.isEmpty() && !shape.name.equalsIgnoreCase("DESCRIPTION")) {
										continue;
									}
								}
								attrib.set(shape.attrib);
                                // setMargin's return value is the padding used for the text
                                // offsets below.
                                float margin = shape.setMargin();
                                Field field = table.getField(shape.name);

								// Remembered so the bottom pass can draw a closing line from this
								// rect's bottom.
								shape.lastRect.set(rect);

								// Graph col. default vs shape col. default
								if (attrib.font.align.hor == Attrib.NONE)
									attrib.font.align.hor = Attrib.LEFT;
								if (attrib.font.align.ver == Attrib.NONE)
									attrib.font.align.ver = Attrib.MIDDLE;
								// An offset near zero counts as unset and becomes the margin.
								if (Math.abs(attrib.font.offset.x) < 0.001)
									attrib.font.offset.x = margin;

								// Data rows always draw; the two extra passes draw only until the
								// end of the boring.
								if (row < cursor.getCount() || ended == 0) {
									// Top of boring
									if (shape.name.equalsIgnoreCase("DESCRIPTION")) {
										// Runs only on row 0 when the first layer is in the
										// visible range.
										if (row == 0 && mTop >= graph.getPage().minDepthM) { // first row of data can have mTop = 0
											attrib.set(shapeTop.attrib);
											if (attrib.font.align.hor == Attrib.NONE)
												attrib.font.align.hor = Attrib.LEFT;
											// The offset and x position both come from the
											// horizontal alignment value, so the title can hug the
											// left edge, centre or right edge of the column.
											attrib.font.offset.x = (2 - attrib.font.align.hor) * margin;
											attrib.font.align.ver = Attrib.BOTTOM;
											float xx = rect.left + rect.width() / 2 * (attrib.font.align.hor - 1);
											// drawTopName makes shapeTop.title appear once per
											// call, at the y of depth 0. Elevation charts keep
											// devElev and print the row's description instead.
											if (!charts && !drawTopName) {
												devElev = graph.getXY(1, 0f);
												desc = shapeTop.title;
												drawTopName = true;
											}
											Draw.drawText(canvas, desc, xx, devElev, attrib);
											// After the title is drawn, desc is re-read from
											// column 3 so the first layer's own description still
											// wraps below.
											if (drawTopName)
											    desc = "";
											if (cursor.getCount() > 0)
												desc = cursor.isNull(3) ? "" : cursor.getString(3);
										}
										// Bottom of each visible layer
										if (!charts && mBtm > graph.getPage().minDepthM) {
											attrib.set(shapeMid.attrib);
											if (codeLast.equalsIgnoreCase(code) && propLast.equalsIgnoreCase(prop))
												attrib.set(shapeWidth.attrib);
											// Overwrite last description when summarizing bottom of boring
											if (row > cursor.getCount() || mTop == Info.currentPage.boring.totalDepth || (str.startsWith("E") || str.startsWith("F"))) {
												attrib.set(shapeElev.attrib);
												if (row >= cursor.getCount() || desc.isEmpty())
													desc = shapeElev.title;
												if (shapeDetails != null && shapeDetails.attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW)
													attrib.ctools.set(shapeDetails.attrib.ctools);
											}
											attrib.font.align.ver = Attrib.TOP;
											if (attrib.font.align.hor == Attrib.NONE)
												attrib.font.align.hor = Attrib.LEFT;
											attrib.font.offset.x = margin;

											// "T" rows get no bottom line of their own.
											if (!str.startsWith("T"))
												Draw.drawIndentLine(canvas, rect, rect.top, top, attrib);

											// The returned y becomes the new running top, so the
											// next layer's text starts below this one.
											top = Draw.drawTextWrap(canvas, Draw.hiliteDescription(shapeHilite1, shapeHilite2, shapeHilite3, desc, cat, code, prop), rect, top, attrib);
										} // bottom of layer
									}

									// Skip "T" rows and layers outside the visible depth range
									if (!str.startsWith("T") && !(mBtm < graph.getPage().minDepthM) && !(mTop > graph.getPage().maxDepthM)) {
										if (!shape.name.equalsIgnoreCase("DESCRIPTION")) {
											// Depth column: prints elevation above the layer line
											// and the depth below it, then moves the running top.
											if (shape.name.equalsIgnoreCase(Sql.DEPTH_TOP)) {
												// Top of each measured layer: mTop
												attrib.set(shapeTop.attrib);
												attrib.ctools.pen.pat = Attrib.PatStyle.PAT_SOLID;
												if (attrib.format.isEmpty())
													attrib.format = "9.99";
												if (attrib.font.align.hor == Attrib.NONE)
													attrib.font.align.hor = Attrib.CENTER;
												attrib.font.offset.x = (2 - attrib.font.align.hor) * margin;
												float fieldLeft = rect.left;
												float fieldWidth = rect.width();
												float cenX = fieldLeft + fieldWidth / 2 * (attrib.font.align.hor - 1);
												attrib.font.align.ver = Attrib.BOTTOM;
												// On the first row, when the data starts below the
												// visible top, the elevation of the page's top depth
												// is printed at the graph's top edge.
												if (row == 0 && mTop > graph.getPage().minDepthM) { // first row of data can have mTop = 0
													// Show elevation in column 1
													float elev = (float) (graph.getPage().boring.groundElevation - graph.getPage().minDepthM * Math.sin(graph.getPage().boring.dip * Math.PI / 180));
													value = String.format(Util.decodeFormat(attrib.format), elev);
													Draw.drawText(canvas, value, cenX, graph.rect.top, attrib);
													// With no rows, or in an elevation chart, only that
													// top elevation is drawn for this shape.
													if (cursor.getCount() == 0 || charts)
														continue;
												}

												// A layer that starts above the visible top gets no
												// depth label, although it may still overlap the
												// view.
												if (mTop < graph.getPage().minDepthM)
													continue;

												// m depth to elevation
                                                float elev = (float) (graph.getPage().boring.groundElevation - mTop * Math.sin(graph.getPage().boring.dip * Math.PI / 180));
                                                value = String.format(Util.decodeFormat(attrib.format), elev);

												// bt is the y that drawText returns, used as the
												// lower end of the layer line and as the lower bound
												// of the depth text.
												float bt = Draw.drawText(canvas, value, cenX, Math.max(top, rect.top), attrib);

												attrib.set(shapeMid.attrib);
                                                if (codeLast.equalsIgnoreCase(code) && propLast.equalsIgnoreCase(prop))
                                                    attrib.set(shapeWidth.attrib);
												// Uses the same end-of-boring test as the
												// description so the line styles match.
												if (row > cursor.getCount() || mTop == Info.currentPage.boring.totalDepth || (str.startsWith("E") || str.startsWith("F"))) {
                                                    attrib.set(shapeElev.attrib);
													if (shapeDetails != null && shapeDetails.attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW)
                                                        // Depth horiz. line below text
														attrib.ctools.set(shapeDetails.attrib.ctools);
												}

                                                attrib.font.offset.x = margin;
                                                Draw.drawIndentLine(canvas, rect, rect.top, bt, attrib);

												// Depth
												attrib.set(shapeStrati.attrib);
												attrib.ctools.pen.pat = Attrib.PatStyle.PAT_SOLID;
												if (attrib.format.isEmpty())
													attrib.format = "9.99";
												// The depth itself is printed in shapeStrati's
												// style, defaulting to two decimals like the
												// elevation.
												value = Util.formatNumber(attrib.format, mTop);
												if (attrib.font.align.hor == Attrib.NONE)
													attrib.font.align.hor = Attrib.CENTER;
												if (Math.abs(attrib.font.offset.x) < 0.001)
													attrib.font.offset.x = (2 - attrib.font.align.hor) * margin;
												fieldLeft = rect.left;
												fieldWidth = rect.width();
												cenX = fieldLeft + fieldWidth / 2 * (attrib.font.align.hor - 1);
												float yy = Math.max(bt, rect.top);
												attrib.font.align.ver = Attrib.TOP;
												// Adding one font height leaves a gap, so the next
												// description starts clear of the depth text.
												top = Draw.drawText(canvas, value, cenX, yy, attrib) + attrib.font.height;
											} else if (!shape.name.equalsIgnoreCase("CODE1") && !shape.name.equalsIgnoreCase("PROP")) {
												// cNames[6] is the material column; a material
												// starting with "C" is filled blue, and any other
												// keeps the shape's brush colour.
												if (shape.name.equalsIgnoreCase(cNames[6])) {
													if (row < cursor.getCount()) {
														if (material.startsWith("C"))
															attrib.ctools.brush.color = 0xFF0000FF; // blue
														attrib.ctools.brush.pat = Attrib.PatStyle.PAT_SOLID;
														Draw.drawRect(canvas, rect, attrib);
													}
													// Drawn on the extra passes too, closing the
													// material column at the bottom.
													Draw.drawIndentLine(canvas, rect, rect.top, top, attrib);
												} else if (row < cursor.getCount() && col > 6 && mBtm > graph.getPage().minDepthM) {
													shape.draw(canvas, mTop, mBtm, lastValTextX, value, field.getType());
													lastValTextX = shape.lastText.y;
												}
											} else {
												// After the end of the boring the pattern column
												// draws nothing more.
												if (ended != 0)
													continue;
												if (row < cursor.getCount()) { // draw patterns
													Pattern pattern;
													// Only the last lookup is kept in pattern, so if the
													// last letter has no pattern the code text is drawn
													// too.
													if (str.startsWith("S")) {
														pattern = null;
														// ix is the index into code. Each letter except O
														// and D looks up "S_" + letter + the prop character
														// at the same index, or "1" when prop is shorter.
														// E.g. code "GS" with prop "2" gives S_G2 then S_S1.
														for (int ix = 0; ix < code.length(); ix++) {
															if (code.charAt(ix) == 'O' || code.charAt(ix) == 'D')
																continue;
															String name = "S_" + Character.toString(code.charAt(ix));
															name += ix < prop.length() ? Character.toString(prop.charAt(ix)) : "1";
															pattern = Pattern.get(name);
															if (pattern != null) {
																pattern.draw(canvas, rect, attrib.patternColor);
															}
														}
													}
													else if (str.startsWith("R")) {
														// Types starting with "R" use one pattern named from
														// the whole code.
														pattern = Pattern.get("R_" + code);
														if (pattern != null)
															pattern.draw(canvas, rect, attrib.patternColor);
													}
													else if (str.startsWith("U")) { // For soil patterns
														// Base pattern of strati unified soil name based on "code"
														pattern = Pattern.get("U_" +  (code.startsWith("GW") ? "GW" : (code.startsWith("SW") ? "SW" : (code.startsWith("G") ? "GP" : (code.startsWith("S") ? "SP" : (code.contains("CL-ML") ? "CL" : code))))));
														if (pattern != null) {
															pattern.draw(canvas, rect, attrib.patternColor);
															// Second column pattern for silt, clay or organic fines
															String name;
															// M is tested before C and O, so "SC-SM" gets ML.
															// "CL-ML" also gets ML for its second column.
															if (code.contains("M"))
																name = "ML";
															else if (code.contains("C"))
																name = "CL";
															else if (code.contains("O"))
																name = "OL";
															else
																name = "";
															if (!name.isEmpty()) {
																pattern = Pattern.get("U_" + name);
																if (pattern != null) {
																	RectF r2 = new RectF(rect);
																	// The second pattern sits in a rect one width to the
																	// right, beside the layer's rect.
																	r2.left += rect.width();
																	pattern.draw(canvas, r2, attrib.patternColor);
																}
															}
														}
													}
													else
														pattern = null;
													// Show code letters if no patterns drawn and not end of boring
													if (pattern == null && !str.startsWith("E") && !str.startsWith("F")) {
														attrib.font.align.hor = Attrib.CENTER;
														attrib.font.align.ver = Attrib.MIDDLE;
														attrib.font.offset.x = 0F;
														attrib.font.offset.y = 0F;
														Draw.drawText(canvas, code, rect.left + rect.width() / 2, rect.top + rect.height()/2, attrib);
													}
												} // row < cursor.getCount()
												// Horiz. line at btm
												attrib.set(shapeMid.attrib);
                                                if (codeLast.equalsIgnoreCase(code) && propLast.equalsIgnoreCase(prop))
                                                    attrib.set(shapeWidth.attrib);
												Draw.drawIndentLine(canvas, rect, rect.top, top, attrib);
											}  // Patterns
										} // not description

										// Only the description and depth shapes can end the
										// boring. A top within 0.01 of the total depth counts as
										// the end.
										if (shape.name.equalsIgnoreCase("DESCRIPTION") || shape.name.equalsIgnoreCase(Sql.DEPTH_TOP)) {
											// Get out if end of boring i.e. last row or end of boring layer
											if (str.startsWith("E") || str.startsWith("F") || Math.abs(mTop - Info.currentPage.boring.totalDepth) < 0.01)
												ended = 1;
										}
										// The bottom pass draws the polylines and polygons built
										// over the data rows, clipped to the graph so points
										// outside the view are cut.
										if (row == cursor.getCount()) {
											if (shape.type != Shape.NONE && shape.type != Shape.TEXT) {
												if ((shape.type == Shape.POLYLINE || shape.type == Shape.POLYGON) && !shape.hide && shape.points != null && shape.nbrPoints > 0) {
													canvas.save();
													canvas.clipRect(shape.getGraph().rect);
													Draw.drawPLine(canvas, shape.points, 0, shape.nbrPoints, shape.type == Shape.POLYGON, attrib);
													canvas.restore();
												}
											}
											else if (attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW && shape.lastRect.bottom > 0f && ended == 0 && !shape.name.equalsIgnoreCase(Sql.DEPTH_TOP))
												Draw.drawIndentLine(canvas, rect, shape.lastRect.bottom, shape.lastText.y, attrib);
										}
										else if (row > cursor.getCount() && ended == 0)
											shape.drawEndOfBoring(canvas);

										// Updated per shape inside the visible block, so the next
										// row compares against this layer.
										codeLast = code;
										propLast = prop;
									}
								} // not end of boring

							} // for each shape in chart
						} // for each row in table
						// Closed here on success; the catch closes it on failure.
						cursor.close();
					} // table has rows
					db.close();
				} // opened database
			} catch (Exception e) {
				// Any failure is reported and the open handles are closed; the canvas is still
				// restored below.
				Util.showMessage("Strati.draw error drawing data", e.toString());
				if (cursor != null && !cursor.isClosed()) cursor.close();
				if (db != null && db.isOpen()) db.close();
			}
		} // dbType == File (SQLite)
		else {
			// Same drawing as the SQLite branch, but with JDBC. Columns are 1-based, the category
			// is not read, the description is drawn without highlighting and the material fill
			// needs shape type NONE.
			try {
				if (Info.sqlserverIsConnect) {
					// Scroll-insensitive so the rows can be counted first and then read again from
					// the start.
					hstmt = Info.sqlserverConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					rs = hstmt.executeQuery(sql);
					if (rs != null && rs.getMetaData().getColumnCount() >= cNames.length) {
						RectF rect = new RectF(graph.rect);
						float left = rect.left, top = rect.top, prevBtm = 0f;
						int row = 0, rowCnt, col = 0;
						float mTop = 0f, mBtm = 0f, devElev;
						String codeLast = "", propLast = "";
						rsmd = rs.getMetaData();
						rowCount = Sql.countNbrRows(rs);
						rowCnt = rowCount;

						for (row = 0; row < rowCnt + 2; row++) {
							// The result set is moved once per pass, including both extra passes.
							rs.next();
							String str = "", code = "", prop = "", material = "", desc = "";
							// rs.getRow() - 1 == row makes sure the result set stands on the data
							// row that matches this pass.
							if (row < rowCnt && rs.getRow() - 1 == row && rs.getMetaData().getColumnCount() >= cNames.length) {
								mTop = Sql.isColNull(rs, 1) ? 0f : rs.getFloat(1);
								// Only SQL NULL falls back to mTop here; an empty string is not
								// tested as it is in the SQLite branch.
								mBtm = Sql.isColNull(rs, 2) ? mTop : rs.getFloat(2);
								str = Sql.isColNull(rs, 3) ? "" : rs.getString(3); // type
								desc = Sql.isColNull(rs, 4) ? "" : rs.getString(4); // desc (Description)
								code = Sql.isColNull(rs, 5) ? "" : rs.getString(5);
								prop = Sql.isColNull(rs, 6) ? "" : rs.getString(6);
								material = Sql.isColNull(rs, 7) ? "" : rs.getString(7);
								if (!str.equals("T"))
									prevBtm = mBtm;
							} else if (row == rowCnt && ended == 0) { // bottom of boring
								mBtm = prevBtm;
								mTop = prevBtm;
							} else if (row > rowCnt && ended == 0) {
								mTop = Info.currentPage.boring.totalDepth;
								mBtm = mTop;
							} else {
								mTop = 0f;
								mBtm = 0f;
							}

							boolean charts = false;
							if (mTop < 0) { 							// Elevation strat chart
								devElev = graph.getXY(1, 0f);
								mTop = 0f; 								// Avoid top of graph
								charts = true;
							} else
								devElev = 0f;
							rect.top = rect.bottom = graph.rect.top; // Strati from top of graph
							if (mTop >= graph.getPage().minDepthM) { // first row of data can have mTop = 0
								rect.top = rect.bottom = graph.getXY(1, mTop);
							}
							if (mBtm > mTop) {
								rect.bottom = graph.getXY(1, mBtm);
							}

							// Zero-based like cNames, so reads add 1 for JDBC.
							int userCol = cNames.length; // user-defined columns follow the fixed ones
							float lastValTextX = 0;
							String value = "";
							for (Shape shape : graph.shapes) {
								// Detail box shapes (id 100 and up) are not drawn here
								if (shape == null || shape.hide || shape.id >= 100)
									continue;
								if (row == 0)
									shape.drawTopOfBoring(canvas); // Once only
								if (shape.points == null && (shape.type == Shape.POLYLINE || shape.type == Shape.POLYGON))
									shape.newPoints(rowCount);
								if (row < rowCount) {  // not top or bottom of boring row
									value = "";
									col = 0;
									boolean fixedCol = false;
									for (String colName : cNames) {
										if (shape.name.equalsIgnoreCase(colName)) {
											// col + 1 turns the zero-based array index into JDBC's
											// 1-based column number.
											value = Sql.isColNull(rs, col + 1) ? "" : rs.getString(col + 1);
											fixedCol = true;
										}
										col++;
									}
									// Not strati column, check if user column
									if (!fixedCol && table.getField(shape.name) != null && userCol < rsmd.getColumnCount()) {
										value = Sql.isColNull(rs, userCol + 1) ? "" : rs.getString(userCol + 1);
										userCol++;
									}
									if (value.isEmpty() && !shape.name.equalsIgnoreCase("DESCRIPTION"))
										continue;
								}
								attrib.set(shape.attrib);
								float margin = shape.setMargin();
                                Field field = table.getField(shape.name);
								shape.lastRect.set(rect);

								// Graph col. default vs shape col. default
								if (attrib.font.align.hor == Attrib.NONE)
									attrib.font.align.hor = Attrib.LEFT;
								if (attrib.font.align.ver == Attrib.NONE)
									attrib.font.align.ver = Attrib.MIDDLE;
								if (Math.abs(attrib.font.offset.x) < 0.001)
									attrib.font.offset.x = margin;

								if (row < rowCnt || ended == 0) {
									// Top of boring
									if (shape.name.equalsIgnoreCase("DESCRIPTION")) {
										if (row == 0 && mTop >= graph.getPage().minDepthM) { // first row of data can have mTop = 0
											attrib.set(shapeTop.attrib);
											if (attrib.font.align.hor == Attrib.NONE)
												attrib.font.align.hor = Attrib.LEFT;
											attrib.font.offset.x = (2 - attrib.font.align.hor) * margin;
											attrib.font.align.ver = Attrib.BOTTOM;
											float xx = rect.left + rect.width() / 2 * (attrib.font.align.hor - 1);
											if (!charts && !drawTopName) {
												devElev = graph.getXY(1, 0f);
												desc = shapeTop.title;
												drawTopName = true;
											}
											Draw.drawText(canvas, desc, xx, devElev, attrib);
											if (drawTopName)
											    desc = "";
											// Column 4 here is the description, the same column as
											// index 3 in the SQLite branch.
											if (rowCount > 0)
												desc = Sql.isColNull(rs, 4) ? "" : rs.getString(4);
										}
										// Bottom of each layer
										if (!charts && mBtm > graph.getPage().minDepthM) {
											attrib.set(shapeMid.attrib);
                                            if (codeLast.equalsIgnoreCase(code) && propLast.equalsIgnoreCase(prop))
                                                attrib.set(shapeWidth.attrib);
											// Overwrite last description when summarizing bottom of boring
											if (row > rowCnt || mTop == Info.currentPage.boring.totalDepth || (str.startsWith("E") || str.startsWith("F"))) {
												attrib.set(shapeElev.attrib);
												if (row >= rowCnt || desc.isEmpty())
													desc = shapeElev.title;
											    if (shapeDetails != null && shapeDetails.attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW)
													attrib.ctools.set(shapeDetails.attrib.ctools);
											}
											attrib.font.align.ver = Attrib.TOP;
											if (attrib.font.align.hor == Attrib.NONE)
												attrib.font.align.hor = Attrib.LEFT;
											attrib.font.offset.x = margin;

											if (!str.startsWith("T"))
												Draw.drawIndentLine(canvas, rect, rect.top, top, attrib);

											// Unlike the SQLite branch, the description is drawn
											// as plain wrapped text.
											top = Draw.drawTextWrap(canvas, desc, rect, top, attrib);
										}
									}

									// Skip "T" rows and layers outside the visible depth range
									if (!str.startsWith("T") && !(mBtm < graph.getPage().minDepthM) && !(mTop > graph.getPage().maxDepthM)) {
										if (!shape.name.equalsIgnoreCase("DESCRIPTION")) {
											if (shape.name.equalsIgnoreCase(Sql.DEPTH_TOP)) {
												// Top of each measured layer: mTop
												attrib.set(shapeTop.attrib);
                                                attrib.ctools.pen.pat = Attrib.PatStyle.PAT_SOLID;
												if (attrib.format.isEmpty())
													attrib.format = "9.99";
												if (attrib.font.align.hor == Attrib.NONE)
													attrib.font.align.hor = Attrib.CENTER;
												attrib.font.offset.x = (2 - attrib.font.align.hor) * margin;
												float fieldLeft = rect.left;
												float fieldWidth = rect.width();
												float cenX = fieldLeft + fieldWidth / 2 * (attrib.font.align.hor - 1);
												attrib.font.align.ver = Attrib.BOTTOM;
												if (row == 0 && mTop > graph.getPage().minDepthM) { // first row of data can have mTop = 0
													// Show elevation in column 1
													float elev = (float) (graph.getPage().boring.groundElevation - graph.getPage().minDepthM * Math.sin(graph.getPage().boring.dip * Math.PI / 180));
													value = String.format(Util.decodeFormat(attrib.format), elev);
													Draw.drawText(canvas, value, cenX, graph.rect.top, attrib);
													if (rowCount == 0 || charts)
														continue;
												}

												if (mTop < graph.getPage().minDepthM)
													continue;

												// m depth to elevation
												float elev = (float) (graph.getPage().boring.groundElevation - mTop * Math.sin(graph.getPage().boring.dip * Math.PI / 180));
												value = String.format(Util.decodeFormat(attrib.format), elev);

												float bt = Draw.drawText(canvas, value, cenX, Math.max(top, rect.top), attrib);

												attrib.set(shapeMid.attrib);
                                                if (codeLast.equalsIgnoreCase(code) && propLast.equalsIgnoreCase(prop))
                                                    attrib.set(shapeWidth.attrib);
												if (row > rowCnt || mTop == Info.currentPage.boring.totalDepth || (str.startsWith("E") || str.startsWith("F"))) {
													attrib.set(shapeElev.attrib);
													if (shapeDetails != null && shapeDetails.attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW)
														// Depth horiz. line below text
														attrib.ctools.set(shapeDetails.attrib.ctools);
												}
												attrib.font.offset.x = margin;
												Draw.drawIndentLine(canvas, rect, rect.top, bt, attrib);

												// Depth
												attrib.set(shapeStrati.attrib);
												attrib.ctools.pen.pat = Attrib.PatStyle.PAT_SOLID;
												if (attrib.format.isEmpty())
													attrib.format = "9.99";
												value = Util.formatNumber(attrib.format, mTop);
												if (attrib.font.align.hor == Attrib.NONE)
													attrib.font.align.hor = Attrib.CENTER;
												if (Math.abs(attrib.font.offset.x) < 0.001)
													attrib.font.offset.x = (2 - attrib.font.align.hor) * margin;
												fieldLeft = rect.left;
												fieldWidth = rect.width();
												cenX = fieldLeft + fieldWidth / 2 * (attrib.font.align.hor - 1);
												float yy = Math.max(bt, rect.top);
												attrib.font.align.ver = Attrib.TOP;
												top = Draw.drawText(canvas, value, cenX, yy, attrib) + attrib.font.height;
											} else if (!shape.name.equalsIgnoreCase("CODE1") && !shape.name.equalsIgnoreCase("PROP")) {
												// The material fill applies only to a shape of type
												// NONE; other material shapes fall through to the
												// data-drawing branch below.
												if (shape.name.equalsIgnoreCase(cNames[6]) && shape.type == Shape.NONE) {
													if (row < rowCount) {
														if (material.startsWith("C"))
															attrib.ctools.brush.color = 0xFF0000FF; // blue
														attrib.ctools.brush.pat = Attrib.PatStyle.PAT_SOLID;
														Draw.drawRect(canvas, rect, attrib);
													}
													Draw.drawIndentLine(canvas, rect, rect.top, top, attrib);
												} else if (row < rowCount && col > 6 && mBtm > graph.getPage().minDepthM) {
													shape.draw(canvas, mTop, mBtm, lastValTextX, value, field.getType());
													lastValTextX = shape.lastText.y;
												}
											} else {
												if (ended != 0)
													continue;
												if (row < rowCount) { // draw patterns
													Pattern pattern;
	                                                if (str.startsWith("S")) {
														pattern = null;
														for (int ix = 0; ix < code.length(); ix++) {
															if (code.charAt(ix) == 'O' || code.charAt(ix) == 'D')
																continue;
															String name = "S_" + Character.toString(code.charAt(ix));
															// Show line for empty
															name += ix < prop.length() ? Character.toString(prop.charAt(ix)) : "1";
															pattern = Pattern.get(name);
															if (pattern != null)
																pattern.draw(canvas, rect, attrib.patternColor);
														}
													}
													else if (str.startsWith("R")) {
														pattern = Pattern.get("R_" + code);
														if (pattern != null)
															pattern.draw(canvas, rect, attrib.patternColor);
													}
													else if (str.startsWith("U")) { // For soil patterns
														// Base pattern of strati unified soil name based on "code"
														pattern = Pattern.get("U_" +  (code.startsWith("GW") ? "GW" : (code.startsWith("SW") ? "SW" : (code.startsWith("G") ? "GP" : (code.startsWith("S") ? "SP" : (code.contains("CL-ML") ? "CL" : code))))));
														if (pattern != null) {
															pattern.draw(canvas, rect, attrib.patternColor);
															// Second column pattern for silt, clay or organic fines
															String name;
															if (code.contains("M"))
																name = "ML";
															else if (code.contains("C"))
																name = "CL";
															else if (code.contains("O"))
																name = "OL";
															else
																name = "";
															if (!name.isEmpty()) {
																pattern = Pattern.get("U_" + name);
																if (pattern != null) {
																	RectF r2 = new RectF(rect);
																	r2.left += rect.width();
																	pattern.draw(canvas, r2, attrib.patternColor);
																}
															}
														}
													}
													else
														pattern = null;
													// Show code letters if no patterns drawn and not end of boring
													if (pattern == null && !str.startsWith("E") && !str.startsWith("F")) {
														attrib.font.align.hor = Attrib.CENTER;
														attrib.font.align.ver = Attrib.MIDDLE;
														attrib.font.offset.x = 0F;
														attrib.font.offset.y = 0F;
														Draw.drawText(canvas, code, rect.left + rect.width() / 2, rect.top + rect.height()/2, attrib);
													}
												} // row < rowCount
												// Horiz. line at btm
												attrib.set(shapeMid.attrib);
                                                if (codeLast.equalsIgnoreCase(code) && propLast.equalsIgnoreCase(prop))
                                                    attrib.set(shapeWidth.attrib);
												Draw.drawIndentLine(canvas, rect, rect.top, top, attrib);
											}  // Patterns
										} // not description

										if (shape.name.equalsIgnoreCase("DESCRIPTION") || shape.name.equalsIgnoreCase(Sql.DEPTH_TOP)) {
											// Get out if end of boring i.e. last row or end of boring layer
											if (str.startsWith("E") || str.startsWith("F") || Math.abs(mTop - Info.currentPage.boring.totalDepth) < 0.01)
												ended = 1;
										}
										if (row == rowCnt) {
											if (shape.type != Shape.NONE && shape.type != Shape.TEXT) {
												if ((shape.type == Shape.POLYLINE || shape.type == Shape.POLYGON) && !shape.hide && shape.points != null && shape.nbrPoints > 0) {
													canvas.save();
													canvas.clipRect(shape.getGraph().rect);
													Draw.drawPLine(canvas, shape.points, 0, shape.nbrPoints, shape.type == Shape.POLYGON, attrib);
													canvas.restore();
												}
											}
											else if (attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW && shape.lastRect.bottom > 0f && ended == 0 && !shape.name.equalsIgnoreCase(Sql.DEPTH_TOP))
												Draw.drawIndentLine(canvas, rect, shape.lastRect.bottom, shape.lastText.y, attrib);
										}
										else if (row > rowCnt && ended == 0)
											shape.drawEndOfBoring(canvas);

										codeLast = code;
										propLast = prop;
									}
								} // not end of boring
							} // for each shape in chart
						} // for each row in table
						rs.close();
					} // table has rows
					// Closed after a successful read; the catch closes it on failure and ignores a
					// failing close.
					hstmt.close();
				} // is connected
			} catch (Exception e) {
				Util.showMessage("Strati.draw error drawing data", e.toString());
				try { if (hstmt != null) hstmt.close(); } catch (SQLException e2) { }
			}
		}  // dbType == SqlServer
		// Undoes the canvas.save above; the clipped polyline drawing does its own save and
		// restore.
		canvas.restore();
	}
}

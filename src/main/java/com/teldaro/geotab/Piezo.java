/*
 * Draws a piezometer column inside a graph rectangle of a borehole log page. It reads seal
 * intervals, tube geometry and the latest water level from either a read-only SQLite file or an
 * open SQL Server connection. Both branches run the same sequence: first a background fill and
 * patterned seal bands from the seal table, then two passes over the piezometer rows. The first
 * pass draws the protector and cover once at the column centre; the second draws filter, tube,
 * seal, chamber, caps and water level for each tube in its own horizontal slot. Depths become
 * pixels as (depth - minDepthM) / depthPerMM * pixPerMM from the graph top, and part widths come
 * from each shape's font height.
 */
package com.teldaro.geotab;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds only static state and one static entry point, so every call to draw shares the same
 * database handles, query string and scratch attributes.
 */
public class Piezo {
	/**
	 * Opened read-only at the start of each SQLite draw, and closed at the end of that branch or
	 * in its error handler.
	 */
	private static SQLiteDatabase db;
	/**
	 * On the SQL Server path, rs carries the seal rows and then the piezometer rows, and rs2
	 * carries one piezometer's water levels.
	 */
	private static ResultSet rs, rs2;
	private static ResultSetMetaData rsmd, rsmd2;
	/**
	 * A scrollable, read-only statement created for each SQL Server draw; it runs the seal query
	 * and then the piezometer query.
	 */
	private static Statement hstmt;
	/**
	 * Kept as a field so the SQLite error handler can close whichever query result was open when
	 * the exception occurred.
	 */
	private static Cursor cursor;
	/**
	 * Scratch drawing attributes: each part loads its shape's attributes into this object with
	 * set() before adjusting alignment, pattern or pen for that one drawing.
	 */
	private static Attrib attrib = new Attrib();
	private static String sql = ""; // SQL query.
	/**
	 * Row count of the current SQL Server result set, taken from Sql.countNbrRows and used as the
	 * loop bound in place of a cursor count.
	 */
	private static int rowCount = 0; // Record count.

/*---------------------------------------------------------------------------------------------------
	// After checking we're connected, reads the piezometer seal data (from the PIEZOMETER_SEAL db table)
	// and the piezometer tube data (from the PIEZOMETER db table), and draws the piezometer tube
	// according to the geometry specified by this data.
---------------------------------------------------------------------------------------------------*/	
	public static void draw(Canvas cv, Graph gph) {
		// Nothing is drawn without a graph, since its rectangle, page scale and shapes drive every
		// position.
		if (gph == null)
			return;
				
		// The working rectangle starts as the full graph area; the seal background fill uses it
		// unchanged before any row reshapes it.
		RectF rectangle = new RectF(gph.rect);
		
		// Twelve points cover the largest polyline drawn here, the zigzag seal beside each tube;
		// the cover, tube line and triangle reuse the first entries.
		PointF[] points = new PointF[12];
		float BotFiltD;   // Pixel up/down position bottom of seal (relative to top of main).
		float PackTopD;   // Pixel up/down position top of seal (relative to top of main).
		float TopTube;    // Pixel up/down position top of tube (relative to top of main).
		float BotFilt;    // Pixel up/down position bottom of filter (relative to top of main).
		float DIAMETER = 0; // Pixel length of chamber.
		float FilterPack1, FilterPack2; // Pixel lengths of filter and protector.
		float ProtTop;    // Pixel up/down position top of protective tube (relative to top of main).
		float xPosn;     // Horizontal position of the current tube.
		double slope;
		float lev, levElev;
		String collCode = "";
		String topCode = "";
		String botCode = "";
		String pieceNo = "";
		String fileCode = "";
		String filtCode = "";
		String tubeCode = "";
		String filterCode = ""; // Protector code.

		// 1 = SQLite database file, 2 = SQL Server connection.
		if (Info.dbType == Info.SQLITE && (Info.databaseFileName == null || Info.databaseFileName.isEmpty()))
			return;
		// These early returns happen before cv.save(), so the save/restore pair below stays
		// balanced.
		if (Info.dbType == Info.SQLSERVER && !Info.sqlserverIsConnect)
			return;
				
		// Restored once at the end of the method; both database branches catch Exception, so the
		// restore is also reached after a failed query.
		cv.save();
		// Clipping is applied only when the page starts below depth zero, so parts computed above
		// the first depth are cut off at the graph edge.
		if (gph.getPage().minDepthM > 0) cv.clipRect(gph.rect);
		
		// Create a vector to hold points (for drawing polylines).
		for (int i=0; i<12; i++)
			points[i] = new PointF();
		
		// SQLite database file.
		if (Info.dbType == Info.SQLITE) {
			try {
				db = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READONLY);
				// If database valid, create a new SQL statement and execute it, returning an object which contains the results.
				if (db != null && db.isOpen()) {
					db.execSQL("PRAGMA FOREIGN_KEYS=ON");
					
					// Query to get data from the seal table (bouchons).
					if (Info.frenchDatabase)
						sql = "Select PROF_HAUT, PROF_BAS, CODE from BOUCHONS" + Sql.where() + " order by 1"; 
					else
						sql = "Select DEPTH_TOP, DEPTH_BOTTOM, CODE from PIEZOMETER_SEAL" + Sql.where() + " order by 1"; 
					 
					// Seal rows come back ordered by their top depth, and the loop below draws one
					// band per row.
					cursor = db.rawQuery(sql, null);
					if (cursor != null) {
		    			Shape shape;
		    			// The background fill covers the whole graph rectangle once, before any
		    			// seal band, and only when the seal query returned at least one row.
		    			shape = gph.getShape(109); // Draw the seal/back fill first.
		    			if (shape != null && !shape.hide && cursor.getCount() > 0)
    						Draw.drawRect(cv, rectangle, shape.attrib);
						// Each row is read by position; a row whose query does not return exactly
						// three columns is skipped.
						for(int j=0; j< cursor.getCount(); j++) {
							if (cursor.moveToPosition(j)) {
								if (cursor.getColumnCount() == 3) {
									// A null depth reads as 0 and a null code as an empty string,
									// so a row with missing values still gives a band.
									float depthTop = (cursor.isNull(0) ? 0.0f : cursor.getFloat(0));
									float depthBottom = (cursor.isNull(1) ? 0.0f : cursor.getFloat(1));
									fileCode = (cursor.isNull(2) ? "" : cursor.getString(2));
					
									// Calculate positions for drawing (relative to depth scale).
									PackTopD = (depthTop - gph.getPage().minDepthM)/gph.getPage().depthPerMM * Info.pixPerMM;
									// A bottom depth of 0 or less collapses the band onto its top.
									// Example: top 5 m, bottom 6 m, minDepthM 2, depthPerMM 0.1
									// and pixPerMM 4 give PackTopD (5-2)/0.1*4 = 120 px and
									// BotFiltD 160 px, a 40 px band.
									BotFiltD = (depthBottom > 0 ? (depthBottom - gph.getPage().minDepthM)/gph.getPage().depthPerMM * Info.pixPerMM : PackTopD);
									// Left and right stay those of the full graph, so each seal
									// band spans the whole column width.
									rectangle.top = gph.rect.top+PackTopD;
									rectangle.bottom = gph.rect.top+BotFiltD;
					
									// The seal shape's attributes are loaded even when the shape
									// is hidden; only the drawing is skipped.
									shape = gph.getShape(100); // Seal.
		    						if (shape != null) {
		    							attrib.set(shape.attrib);
		    							if (!shape.hide) {
											// The band's boundary lines are forced to a solid pen,
											// whatever pen pattern the shape defines.
											attrib.ctools.pen.pat = Attrib.PatStyle.PAT_SOLID;
		    								float x1 = rectangle.left;
											float w1 = rectangle.width();
											int hal = attrib.font.align.hor; // Save horizontal alignment.
						    				// The band's top boundary is drawn here and its bottom
						    				// boundary after the fill, so the pattern lies between
						    				// the two lines.
						    				Draw.drawIndentLine(cv, rectangle, rectangle.top, gph.rect.top, attrib);
																		
									    	// Work out how many different fill types are explicitly specified in the seal code, and draw in order.
									    	if (!fileCode.isEmpty()) {
									    		Pattern pat = null;
									    		// Each character of the code is handled on its own.
									    		// When the key "S_" plus that character is found,
									    		// the same key with "1" appended is looked up, and
									    		// that pattern, if found, is painted into the band
									    		// in the shape's pattern colour.
									    		for (int k=0; k<fileCode.length(); k++) {
									    			String searchStr = "S_" + Character.toString(fileCode.charAt(k));
									    			pat = Pattern.get(searchStr);
									    			if (pat != null)
									    				pat = Pattern.get(searchStr + "1");
									    			if (pat != null)
									    				pat.draw(cv, rectangle, attrib.patternColor);
									    		}
									    		// If no pattern was found for the last code, just put the text.
									    		if (pat == null) {
								    				// Only the last character's lookup decides this:
								    				// when it left pat null, the whole code is written
								    				// at the band centre with any font offset cleared.
								    				attrib.font.align.hor = Attrib.CENTER;
								    				attrib.font.align.ver = Attrib.MIDDLE;
													attrib.font.offset.x = 0.0f;
													attrib.font.offset.y = 0.0f;
													Draw.drawText(cv, fileCode, rectangle.left+rectangle.width()/2.0f, rectangle.top+rectangle.height()/2.0f, attrib);			    							
									    		}
									    	}
		    								// For a band with no bottom depth, this line falls on
		    								// the top line.
		    								Draw.drawIndentLine(cv, rectangle, rectangle.bottom, gph.rect.top, attrib);
		    							}
		    						}
								}
							}
						}
						// Closed before the same field is reused for the piezometer query.
						cursor.close();
					}

					// Query to get data from the piezometer tube table.
					if (Info.frenchDatabase) {
						sql = "Select NO_PIEZO, PROF_HAUT_TUBE, PROF_BAS_CREPINE, LONGUEUR_CREPINE, PROF_HAUT_PROTECTEUR, LONGUEUR_PROTECTEUR, LONGUEUR_CHAMBRE";
						sql += ", TYPE_COUVERCLE, TYPE_BOUCHON_HAUT, TYPE_BOUCHON_BAS, CODE_TUBE, CODE_CREPINE, CODE_PROTECTEUR"; 
						sql += " from PIEZOMETRE" + Sql.where() + " order by 1";
					}
					else {
						sql = "Select PIEZO_NO, TUBE_DEPTH_TOP, FILTER_DEPTH_BOTTOM, FILTER_LENGTH, PROTECTOR_DEPTH_TOP, PROTECTOR_LENGTH, CHAMBER_LENGTH";
						sql += ", COVER_TYPE, UPPER_CAP_TYPE, LOWER_CAP_TYPE, TUBE_CODE, FILTER_CODE, PROTECTOR_CODE";
						sql +=  " from PIEZOMETER" + Sql.where() + " order by 1";
					}
						
					// Rows are ordered by piezometer number, and the column order fixes the
					// indexes 0 to 12 read below.
					cursor = db.rawQuery(sql, null);
					if (cursor != null) {
						Shape shape;
						// These flags limit the protector and the cover to the first qualifying
						// row, even when several tubes are listed.
						boolean protectorDrawn = false, collarDrawn = false;
						// These widths outlive a single row: HalfProt set in the first pass
						// narrows the second pass, and HalfTube and HalfFilt keep the last drawn
						// widths for later rows whose own tube or filter was skipped.
						float HalfProt = 0.0f;
						float HalfTube = 0.0f;
						float HalfFilt = 0.0f;
						String searchStr = "";
		 				// The pass order matters because the second pass reads HalfProt, which
		 				// only the first pass sets.
		 				for (int i = 0; i < 2; i++) { 
		 					// The first pass draws the protector and cover, the second pass the tubes.
		 					rectangle.set(gph.rect);
		 					// The slot area is inset by the protector thickness on both sides, so
		 					// the tubes are spaced inside the protector walls.
		 					rectangle.left += HalfProt;
		 					rectangle.right -= HalfProt; 
							int n = cursor.getCount(); // Change this if a subsequent pass uses a reduced number of tubes.
		     				// Tubes spread across the middle four fifths of the inset width.
		     				// Example: width 100 px with 2 rows gives w = 40 and xPosn1 = left +
		     				// 10 + 20, placing the tubes at left + 30 and left + 70. With no rows
		     				// w is not finite, but the loop then never runs.
		     				float w = rectangle.width()*4.0f/5.0f/n;
		    				float xPosn1 = rectangle.left + rectangle.width()/10.0f + w/2.0f;
		    				// The first pass keeps this graph centre for every row, so the
		    				// protector and cover are centred on the column.
		    				xPosn = gph.rect.left+gph.rect.width()/2.0f;
		    				for(int j=0; j< cursor.getCount(); j++){
		    					if (i == 1) xPosn = xPosn1+j*w;
				    			// Rows returning fewer than 13 columns are skipped entirely.
				    			if (cursor.moveToPosition(j) && cursor.getColumnCount() >= 13) {
				    				// Get the (text) data from the database/factor it into strings.
						     		pieceNo = (cursor.isNull(0) ? "" : cursor.getString(0));
						     		// A null depth gives 0, which places that part at the graph
						     		// top.
						     		TopTube = (cursor.isNull(1) ? 0.0f : (cursor.getFloat(1) - gph.getPage().minDepthM)/gph.getPage().depthPerMM * Info.pixPerMM);
						     		BotFilt = (cursor.isNull(2) ? 0.0f : (cursor.getFloat(2) - gph.getPage().minDepthM)/gph.getPage().depthPerMM * Info.pixPerMM);
						     		// Lengths for the filter, protector and chamber are scaled
						     		// without subtracting minDepthM, because they are spans and
						     		// not positions.
						     		FilterPack1 = (cursor.isNull(3) ? 0.0f : cursor.getFloat(3)/gph.getPage().depthPerMM * Info.pixPerMM);
						     		ProtTop = (cursor.isNull(4) ? 0.0f : (cursor.getFloat(4) - gph.getPage().minDepthM)/gph.getPage().depthPerMM * Info.pixPerMM);
						     		FilterPack2 = (cursor.isNull(5) ? 0.0f : cursor.getFloat(5)/gph.getPage().depthPerMM * Info.pixPerMM);
						     		DIAMETER = (cursor.isNull(6) ? 0.0f : cursor.getFloat(6)/gph.getPage().depthPerMM * Info.pixPerMM);
						     		collCode = (cursor.isNull(7) ? "" : cursor.getString(7));
						     		topCode = (cursor.isNull(8) ? "" : cursor.getString(8));
						     		botCode = (cursor.isNull(9) ? "" : cursor.getString(9));
						     		tubeCode = (cursor.isNull(10) ? "" : cursor.getString(10));
						     		filtCode = (cursor.isNull(11) ? "" : cursor.getString(11));
						     		filterCode = (cursor.isNull(12) ? "" : cursor.getString(12));
						     		if (i == 0) {
					    				shape = gph.getShape(104); // Protector.
					    				// Requires a protector top depth and a positive protector
					    				// length.
					    				if (shape != null && !protectorDrawn && !shape.hide && !cursor.isNull(4) && FilterPack2 > 0) {
						    				attrib.set(shape.attrib);
						    				rectangle.set(gph.rect);
						    				float protectorWidth;
						    				rectangle.top = gph.rect.top+ProtTop;
						    				rectangle.bottom = gph.rect.top+ProtTop+FilterPack2;
						    				// The protector's font height serves as its wall
						    				// thickness; its sign and size choose the drawing
						    				// style below.
						    				HalfProt = attrib.font.height;
						    				
						    				// A negative thickness, or a protector code starting
						    				// with B, gives one centred box. Its half-width is 40%
						    				// of the graph width, or half the width reduced by a
						    				// negative thickness; for example width 200 and
						    				// thickness -20 give a half-width of 80.
						    				if (((double)HalfProt) < -0.01 || (filterCode.startsWith("B") || filterCode.startsWith("b"))) {
						    					protectorWidth = rectangle.width()*0.40f;
						    					if (HalfProt < 0)
						    						protectorWidth = rectangle.width()/2.0f + HalfProt;
						    					rectangle.left =  xPosn-protectorWidth;
						    					rectangle.right =  xPosn+protectorWidth;						    							
							    				Draw.drawRect(cv, rectangle, attrib);
						    				}
				    						else
						    				if ((double)HalfProt > 0.01) { // Slightly above 0.0.
						    					// A positive thickness draws two walls of that width
						    					// against the graph's left and right edges, from the
						    					// protector top to its bottom.
						    					for (int k=0; k < 2; k++) {
						    						rectangle.left =  gph.rect.left;
						    						rectangle.right =  gph.rect.right;
						    						if (k == 0) rectangle.right =  gph.rect.left+HalfProt;
						    						else rectangle.left =  gph.rect.right-HalfProt;
						    						Draw.drawRect(cv, rectangle, attrib);
						    					}
						    				}
				    						// Set even when the thickness lies between -0.01 and
				    						// 0.01 and nothing was drawn, so later rows skip the
				    						// protector.
				    						protectorDrawn = true;
				    					}
					    				shape = gph.getShape(105); // Cover.
					    				// Drawn only for the first row with a non-empty cover
					    				// code.
					    				if (shape != null && !collarDrawn && !shape.hide && !collCode.isEmpty()) {
						    				attrib.set(shape.attrib);
						    				rectangle.set(gph.rect);
						    				// Six points make a cap outline at the protector top
						    				// that steps out half a font height past each graph
						    				// edge and rises one font height. Example: height 10
						    				// gives left, left-5, left-5 raised 10, right+5 raised
						    				// 10, right+5, right.
						    				for (int k=0; k<6; k++) {
						    					points[k].x = (k < 3 ? rectangle.left : rectangle.right);
						    					points[k].y = gph.rect.top+ProtTop;
						    					if (k == 1 || k == 2) points[k].x -= shape.attrib.font.height/2.0f;
						    					else if (k == 3 || k == 4) points[k].x += shape.attrib.font.height/2.0f;
						    					if (k ==2 || k ==3) points[k].y -= shape.attrib.font.height;
						    				}
						    				// Drawn open, so the cap has no line across its base.
						    				Draw.drawPLine(cv, points, 0, 6, false, attrib);
						    				collarDrawn = true;
					    				}
						     		}
						     		else {
							    		shape = gph.getShape(102); // Filter pipe.
							    		// The filter is placed up from its bottom depth, spanning
							    		// BotFilt - FilterPack1 to BotFilt, one font height wide
							    		// around the tube slot.
							    		if (shape != null && cursor.isNull(2) == false && !shape.hide && FilterPack1 > 0) {
							    			attrib.set(shape.attrib);
							    			// Kept for the bottom cap below, which takes its width
							    			// from the filter.
							    			HalfFilt = attrib.font.height/2.0f;
							    			rectangle.top =  gph.rect.top+BotFilt-FilterPack1;
							    			rectangle.bottom =  gph.rect.top+BotFilt;
							    			rectangle.left =  xPosn-HalfFilt;
							    			rectangle.right =  xPosn+HalfFilt;
							    			// Following lines are supposed to handle multiple different filter codes in different pipes.
											searchStr = "S_" + filtCode.toUpperCase();
							    			// A pattern is looked up from the filter code only
							    			// when the shape has none of its own and the key
							    			// contains neither C nor P; a found id is stored in
							    			// the scratch attributes.
							    			if (attrib.patternId == 0 && !searchStr.contains("C") && !searchStr.contains("P")) {
						    					Pattern pat = Pattern.get(searchStr);
						    					if (pat != null) attrib.patternId = pat.id;
											}
							    			Draw.drawRect(cv, rectangle, attrib);
							    			// A filter code containing P adds a closed triangle
							    			// whose apex lies HalfFilt below the filter bottom, at
							    			// the slot centre.
							    			if (searchStr.contains("P")) {
							    				// Triangle just under the filter.
							    				points[0].x = rectangle.left; points[0].y = rectangle.bottom;
							    				points[1].x = rectangle.right; points[1].y = rectangle.bottom;
							    				points[2].x = rectangle.left+HalfFilt; points[2].y = rectangle.bottom+HalfFilt;
							    				Draw.drawPLine(cv, points, 0, 3, true, attrib);
							    			}
							    			
							    		}
							    		// Cleared so that the seal check below sees only the code
							    		// of a tube handled for this row.
							    		searchStr = "";
							    		shape = gph.getShape(101); // Tube.
							    		// The tube is drawn only when its top lies above the top
							    		// of the filter, and it runs from the tube top down to
							    		// that filter top.
							    		if (shape != null && cursor.isNull(2) == false && !shape.hide && TopTube < BotFilt-FilterPack1) {
							    			attrib.set(shape.attrib);
							    			float halfWidth = attrib.font.height/2.0f;
										    // Draw in piezometer tube.
							    			points[0].y = rectangle.top = gph.rect.top + TopTube;
							    			points[1].y = rectangle.bottom = gph.rect.top+ BotFilt-FilterPack1;
							    			// searchStr now holds the tube code, and the seal
							    			// check below tests it. When this block is skipped,
							    			// searchStr stays empty, so no seal is drawn.
							    			searchStr = tubeCode.toUpperCase();
							    			// Only the first character of the uppercased code
							    			// chooses the style.
							    			if (searchStr.startsWith("E") || searchStr.startsWith("V") || searchStr.startsWith("P")) {
							    				// Tube codes E, V and P are drawn as a single line.
							    				points[0].x = xPosn; points[1].x = xPosn;
							    				Draw.drawPLine(cv, points, 0, 2, false, attrib);
							    			}
							    			else if (cursor.isNull(1) == false) {
							    				// A boxed tube needs a top depth; with a null top
							    				// depth nothing is drawn here, though searchStr
							    				// still holds the code.
							    				rectangle.left =  xPosn-halfWidth;
							        			rectangle.right =  xPosn+halfWidth;
							        			Draw.drawRect(cv, rectangle, attrib);
							        			// Only a boxed tube updates HalfTube; a line tube
							        			// leaves the earlier value, or 0, for the seal and
							        			// the top cap.
							        			HalfTube = halfWidth;
							    			}
							    		}
					    				shape = gph.getShape(106); // Seal above the tube.
					    				// Needs a tube code starting with R, S or M, which in turn
					    				// requires the tube block above to have run for this row.
					    				if (shape != null && cursor.isNull(1) == false && cursor.isNull(2) == false  && !shape.hide && !searchStr.isEmpty() && (searchStr.startsWith("R") || searchStr.startsWith("S") || searchStr.startsWith("M")) ) {
							    			attrib.set(shape.attrib);
							    			// The seal is one font height deep, cut into five
							    			// equal steps.
							    			float bentDepth = attrib.font.height;
							    			points[0].y = points[1].y = gph.rect.top + TopTube;
							    			points[0].x = points[11].x = xPosn - HalfTube;
							    			// The twelve points trace a closed zigzag between the
							    			// tube edge and the protector wall. Example: bentDepth
							    			// 10 puts the steps at +2, +4, +6, +8 and +10 px below
							    			// the tube top, and x alternates between the wall and
							    			// the midpoint between wall and tube edge.
							    			points[2].y = points[3].y = points[0].y+1.0f*bentDepth/5.0f;
							    			points[4].y = points[5].y = points[0].y+2.0f*bentDepth/5.0f;
							    			points[6].y = points[7].y = points[0].y+3.0f*bentDepth/5.0f;
							    			points[8].y = points[9].y = points[0].y+4.0f*bentDepth/5.0f;
							    			points[10].y = points[11].y = points[0].y+5.0f*bentDepth/5.0f;
							    			points[3].x = points[4].x = points[7].x = points[8].x = gph.rect.left+HalfProt;
							    			points[1].x = points[2].x = points[5].x = points[6].x = points[9].x = points[10].x = (points[0].x+points[3].x)/2.0f;
											Draw.drawPLine(cv, points, 0, 12, true, attrib);
							    			// The same outline is mirrored on the right, between
							    			// the right tube edge and the right protector wall.
							    			points[0].x = points[11].x = xPosn + HalfTube;
							    			points[3].x = points[4].x = points[7].x = points[8].x = gph.rect.right-HalfProt;
							    			points[1].x = points[2].x = points[5].x = points[6].x = points[9].x = points[10].x = (points[0].x+points[3].x)/2.0f;
											Draw.drawPLine(cv, points, 0, 12, true, attrib);
					    				}
					    				shape = gph.getShape(107); // Cylinder chamber.
					    				// The chamber hangs below the filter bottom for its full
					    				// length, one font height wide.
					    				if (shape != null && cursor.isNull(2) == false && !shape.hide && DIAMETER > 0) {
					    					attrib.set(shape.attrib);
					    					float HalfCol = attrib.font.height/2.0f;
					    					rectangle.left = xPosn - HalfCol;
					    					rectangle.right = xPosn + HalfCol;
					    					rectangle.top = gph.rect.top + BotFilt;
					    					rectangle.bottom = gph.rect.top + BotFilt + DIAMETER;
					    					Draw.drawRect(cv, rectangle, attrib);
					    				}
					    				shape = gph.getShape(108); // Caps.
					    				// Both caps require a filter bottom depth, and each also
					    				// needs its own code and a width left by a tube or filter
					    				// drawing.
					    				if (shape != null && !cursor.isNull(2)) {
						    				// The top cap sits at the tube top, has the tube's
						    				// width and is one font height tall.
						    				if (!shape.hide && !cursor.isNull(1) && !topCode.isEmpty() && HalfTube > 0) {
						    					attrib.set(shape.attrib);
						    					rectangle.left =  xPosn-HalfTube;
							        			rectangle.right =  xPosn+HalfTube;
						    					rectangle.top =  gph.rect.top + TopTube;
						    					rectangle.bottom = gph.rect.top + TopTube + attrib.font.height;
						    					Draw.drawRect(cv, rectangle, attrib);
						    				}
						    				if (!shape.hide && !botCode.isEmpty()  && HalfFilt > 0) {
						    					attrib.set(shape.attrib);
						    					rectangle.left =  xPosn-HalfFilt;
							        			rectangle.right =  xPosn+HalfFilt;
						    					// The bottom cap ends at the chamber bottom; with no
						    					// chamber length it ends at the filter bottom and
						    					// lies inside the filter.
						    					rectangle.top =  gph.rect.top + BotFilt + DIAMETER - attrib.font.height;
						    					rectangle.bottom = gph.rect.top +  DIAMETER + BotFilt;
						    					Draw.drawRect(cv, rectangle, attrib);
						    				}
					    				}
							    		shape = gph.getShape(103); // Draw in water level.
							    		if (shape != null) {
							    			// Query the water levels of this piezometer, latest first.
								    		if (Info.frenchDatabase)
								    			sql = "Select DATE_PIEZO, NIVEAU_PIEZO from NIVEAUX_PIEZO" + Sql.where() + " and NO_PIEZO = ? order by 1 desc";
								    		else
									    		sql = "Select PIEZO_DATE, PIEZO_LEVEL from PIEZOMETRIC_LEVEL" + Sql.where() + " and PIEZO_NO = ? order by 1 desc";
								    		// The piezometer number is bound as a parameter, and
								    		// only the first row is used: the latest, since rows
								    		// are sorted by the first column descending.
								    		Cursor levelCursor = db.rawQuery(sql, new String[] { pieceNo });
								    		if (levelCursor != null) {
							    				if(levelCursor.moveToPosition(0) && cursor.getColumnCount() >= 2) {
							    		     		String W_Date = (levelCursor.isNull(0) ? "" : levelCursor.getString(0));
							    		     		// A null level is read as -999.
							    		     		levElev = (levelCursor.isNull(1) ? -999.0f : levelCursor.getFloat(1));
										   			// Convert to a depth below the ground surface (NOT the elevation).
										   			slope = Math.sin(Math.toRadians(gph.getPage().boring.dip));
										   			// Elevation becomes a distance along the boring:
										   			// (groundElevation - level) / sin(dip). Example:
										   			// ground 100 m and level 97 m give 3 m at a dip of
										   			// 90, and 3 / 0.5 = 6 m at a dip of 30.
										   			lev = (float)((gph.getPage().boring.groundElevation - levElev)/slope);
											   		points[0].x = xPosn;
											   		// Depth converted to the page drawing position.
										    		points[0].y = gph.rect.top + (lev - gph.getPage().minDepthM)/gph.getPage().depthPerMM * Info.pixPerMM;
										    		attrib.set(shape.attrib);
										    		Draw.drawPoint(cv, points[0].x, points[0].y, attrib);
										    		// The shape's title is expanded with values from the
										    		// level row; an empty result leaves only the marker.
										    		String replaced = Util.replaceKeys(gph.getPage(), shape.title, levelCursor, null);
										    		if (!replaced.isEmpty()) {
										    			// These defaults apply only to settings the shape
										    			// left unset: middle-left alignment and an angle of
										    			// 90.
										    			if (attrib.font.align.ver == Attrib.NONE) attrib.font.align.ver = Attrib.MIDDLE;
										    			if (attrib.font.align.hor == Attrib.NONE) attrib.font.align.hor= Attrib.LEFT;
										    			// The vertical offset defaults to half the marker
										    			// size in pixels plus half a font height. Example:
										    			// marker 2 mm, pixPerMM 4 and font height 10 give 4
										    			// + 5 = 9 px.
										    			if (attrib.font.offset.y == 0.0f) attrib.font.offset.y = attrib.markerSize/2.0f*Info.pixPerMM+attrib.font.height/2.0f;
										     			if (attrib.font.angle == 0)  attrib.font.angle = 90;
										    			cv.save();
										    			// The canvas is rotated by minus the angle around
										    			// the marker, so at 90 the label runs upward; save
										    			// and restore confine the rotation to this text.
										    			cv.rotate(-attrib.font.angle, xPosn, points[0].y);
										    			Draw.drawText(cv, replaced, xPosn, points[0].y, attrib);
										    			cv.restore();
										    		}
							    				}
							    				// Closed on each row, so only one level cursor is
							    				// open beside the tube cursor at a time.
							    				levelCursor.close();
							    			}
							    		}
						     		}
				    			}
							}					
						} 
						cursor.close();
					} 
					// Closed on the normal path; after an exception the catch block closes it
					// instead.
					db.close();
				}
			} catch (Exception e) {
				// There was an error.
				Util.showMessage("Piezo.draw error retrieving data",e.toString());		
				// Whichever seal or tube cursor is still open is closed before the database.
				if (cursor != null && !cursor.isClosed()) cursor.close();
				if (db != null && db.isOpen()) db.close();
        	}
		}
///////////////////////////////////////////////////////////////////////////////////////////////////
		else if (Info.dbType == Info.SQLSERVER) {
			try { 
				// If the connection was successful.
				if (Info.sqlserverIsConnect) {
					// Create a SQL statement, execute it, and return an object containing the results.
					hstmt = Info.sqlserverConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					// Query to get data from the seal table (bouchons).
					if (Info.frenchDatabase)
						sql = "Select PROF_HAUT, PROF_BAS, CODE from BOUCHONS" + Sql.where() + " order by 1"; 
					else
						sql = "Select DEPTH_TOP, DEPTH_BOTTOM, CODE from PIEZOMETER_SEAL" + Sql.where() + " order by 1"; 
					
					// JDBC columns are numbered from 1, so every column index in this branch is
					// one higher than in the SQLite branch.
					rs = hstmt.executeQuery(sql);
					if (rs != null) {
						rsmd = rs.getMetaData();
						// This count bounds the row loop, which then steps through the rows with
						// rs.next().
						rowCount = Sql.countNbrRows(rs);
						Shape shape;
						shape = gph.getShape(109); // Draw the seal/back fill first.
		    			if (shape != null && !shape.hide && rowCount > 0)
    						Draw.drawRect(cv, rectangle, shape.attrib);
						for(int j=0; j< rowCount; j++) {
							rs.next();
							if (rsmd.getColumnCount() == 3) {
								float depthTop = Sql.isColNull(rs, 1) ? 0.0f : rs.getFloat(1);
								float depthBottom = Sql.isColNull(rs, 2) ? 0.0f : rs.getFloat(2);
								fileCode = Sql.isColNull(rs, 3) ? "" : rs.getString(3);
				
								// Calculate positions for drawing (relative to depth scale).
								PackTopD = (depthTop - gph.getPage().minDepthM)/gph.getPage().depthPerMM * Info.pixPerMM;
								BotFiltD = depthBottom > 0 ? (depthBottom - gph.getPage().minDepthM)/gph.getPage().depthPerMM * Info.pixPerMM : PackTopD;
								rectangle.top = gph.rect.top+PackTopD;
								rectangle.bottom = gph.rect.top+BotFiltD;
				
								shape = gph.getShape(100); // Seal.
	    						if (shape != null) {
	    							attrib.set(shape.attrib);
	    							if (!shape.hide) {
		    							attrib.ctools.pen.pat = Attrib.PatStyle.PAT_SOLID;
	    								float x1 = rectangle.left;
	    								float w1 = rectangle.width();
	    								int hal = attrib.font.align.hor; // Save horizontal alignment.
					    				Draw.drawIndentLine(cv, rectangle, rectangle.top, gph.rect.top, attrib);
																	
								    	// Work out how many different fill types are explicitly specified in the seal code, and draw in order.
								    	if (!fileCode.isEmpty()) {
								    		Pattern pat = null;
								    		for (int k=0; k<fileCode.length(); k++) {
								    			String searchStr = "S_" + Character.toString(fileCode.charAt(k));
								    			pat = Pattern.get(searchStr);
								    			if (pat != null)
								    				pat = Pattern.get(searchStr + "1");
								    			if (pat != null)
								    				pat.draw(cv, rectangle, attrib.patternColor);
								    		}
						    				// If no pattern was found for the last code, just put the text.
						    				if (pat == null) {
							    				attrib.font.align.hor = Attrib.CENTER;
							    				attrib.font.align.ver = Attrib.MIDDLE;
												attrib.font.offset.x = 0.0f;
												attrib.font.offset.y = 0.0f;
												Draw.drawText(cv, fileCode, rectangle.left+rectangle.width()/2.0f, rectangle.top+rectangle.height()/2.0f, attrib);			    							
								    		}
								    	}
	    								Draw.drawIndentLine(cv, rectangle, rectangle.bottom, gph.rect.top, attrib);
	    							}
	    						}
							}
						}
						rs.close();
					}
	
					// Query to get data from the piezometer tube table.
					if (Info.frenchDatabase) {
						sql = "Select NO_PIEZO, PROF_HAUT_TUBE, PROF_BAS_CREPINE, LONGUEUR_CREPINE, PROF_HAUT_PROTECTEUR, LONGUEUR_PROTECTEUR, LONGUEUR_CHAMBRE";
						sql += ", TYPE_COUVERCLE, TYPE_BOUCHON_HAUT, TYPE_BOUCHON_BAS, CODE_TUBE, CODE_CREPINE, CODE_PROTECTEUR"; 
						sql += " from PIEZOMETRE" + Sql.where() + " order by 1";
					}
					else {
						sql = "Select PIEZO_NO, TUBE_DEPTH_TOP, FILTER_DEPTH_BOTTOM, FILTER_LENGTH, PROTECTOR_DEPTH_TOP, PROTECTOR_LENGTH, CHAMBER_LENGTH";
						sql += ", COVER_TYPE, UPPER_CAP_TYPE, LOWER_CAP_TYPE, TUBE_CODE, FILTER_CODE, PROTECTOR_CODE";
						sql +=  " from PIEZOMETER" + Sql.where() + " order by 1";
					}
						
					rs = hstmt.executeQuery(sql);
					if (rs != null) {
						rsmd = rs.getMetaData();
						rowCount = Sql.countNbrRows(rs);
						Shape shape;
						boolean protectorDrawn = false, collarDrawn = false;
						float HalfProt = 0.0f;
						float HalfTube = 0.0f;
						float HalfFilt = 0.0f;
						String searchStr = "";
		 				for (int i = 0; i < 2; i++) { 
		 					// The first pass draws the protector and cover, the second pass the tubes.
		 					rs.beforeFirst();
		 					rectangle.set(gph.rect);
		 					rectangle.left += HalfProt;
		 					rectangle.right -= HalfProt; 
		     				// Same slot spacing as in the SQLite branch, divided by rowCount.
		     				float w = rectangle.width()*4.0f/5.0f/rowCount;
		    				float xPosn1 = rectangle.left + rectangle.width()/10.0f + w/2.0f;
		    				xPosn = gph.rect.left+gph.rect.width()/2.0f;
		    				for(int j=0; j< rowCount; j++){
		    					if (i == 1) xPosn = j*w+xPosn1;
		    					rs.next();
				    			if (rsmd.getColumnCount() >= 13) {
				    				// Get the (text) data from the database/factor it into strings.
						     		pieceNo = Sql.isColNull(rs, 1) ? "" : rs.getString(1);
						     		TopTube = Sql.isColNull(rs, 2) ? 0.0f : (rs.getFloat(2) - gph.getPage().minDepthM)/gph.getPage().depthPerMM * Info.pixPerMM;
						     		BotFilt = Sql.isColNull(rs, 3) ? 0.0f : (rs.getFloat(3) - gph.getPage().minDepthM)/gph.getPage().depthPerMM * Info.pixPerMM;
						     		FilterPack1 = Sql.isColNull(rs, 4) ? 0.0f : rs.getFloat(4)/gph.getPage().depthPerMM * Info.pixPerMM;
						     		ProtTop = Sql.isColNull(rs, 5) ? 0.0f : (rs.getFloat(5) - gph.getPage().minDepthM)/gph.getPage().depthPerMM * Info.pixPerMM;
						     		FilterPack2 = Sql.isColNull(rs, 6) ? 0.0f : rs.getFloat(6)/gph.getPage().depthPerMM * Info.pixPerMM;
						     		DIAMETER = Sql.isColNull(rs, 7) ? 0.0f : rs.getFloat(7)/gph.getPage().depthPerMM * Info.pixPerMM;
						     		collCode = Sql.isColNull(rs, 8) ? "" : rs.getString(8);
						     		topCode = Sql.isColNull(rs, 9) ? "" : rs.getString(9);
						     		botCode = Sql.isColNull(rs, 10) ? "" : rs.getString(10);
						     		tubeCode = Sql.isColNull(rs, 11) ? "" : rs.getString(11);
						     		filtCode = Sql.isColNull(rs, 12) ? "" : rs.getString(12);
						     		filterCode = Sql.isColNull(rs, 13) ? "" : rs.getString(13);
						     		if (i == 0) {
					    				shape = gph.getShape(104); // Protector.
					    				if (shape != null && !protectorDrawn && !shape.hide && !Sql.isColNull(rs, 5) && FilterPack2 > 0) {
						    				attrib.set(shape.attrib);
						    				rectangle.set(gph.rect);
						    				float protectorWidth;
						    				rectangle.top = gph.rect.top+ProtTop;
						    				rectangle.bottom = gph.rect.top+ProtTop+FilterPack2;
						    				HalfProt = attrib.font.height;
						    				
						    				if (((double)HalfProt) < -0.01 || (filterCode.startsWith("B") || filterCode.startsWith("b"))) {
						    					protectorWidth = rectangle.width()*0.40f;
						    					if (HalfProt < 0)
						    						protectorWidth = rectangle.width()/2.0f + HalfProt;
						    					rectangle.left =  xPosn-protectorWidth;
						    					rectangle.right =  xPosn+protectorWidth;						    							
							    				Draw.drawRect(cv, rectangle, attrib);
						    				}
				    						else
						    				if ((double)HalfProt > 0.01) { // Slightly above 0.0.
						    					for (int k=0; k < 2; k++) {
						    						rectangle.left =  gph.rect.left;
						    						rectangle.right =  gph.rect.right;
						    						if (k == 0) rectangle.right =  gph.rect.left+HalfProt;
						    						else rectangle.left =  gph.rect.right-HalfProt;
						    						Draw.drawRect(cv, rectangle, attrib);
						    					}
						    				}
				    						protectorDrawn = true;
				    					}
					    				shape = gph.getShape(105); // Cover.
					    				if (shape != null && !collarDrawn && !shape.hide && !collCode.isEmpty()) {
						    				attrib.set(shape.attrib);
						    				rectangle.set(gph.rect);
						    				for (int k=0; k<6; k++) {
						    					points[k].x = (k < 3 ? rectangle.left : rectangle.right);
						    					points[k].y = gph.rect.top+ProtTop;
						    					if (k == 1 || k == 2) points[k].x -= shape.attrib.font.height/2.0f;
						    					else if (k == 3 || k == 4) points[k].x += shape.attrib.font.height/2.0f;
						    					if (k ==2 || k ==3) points[k].y -= shape.attrib.font.height;
						    				}
						    				Draw.drawPLine(cv, points, 0, 6, false, attrib);
						    				collarDrawn = true;
					    				}
						     		}
						     		else {
							    		shape = gph.getShape(102); // Filter pipe.
							    		if (shape != null && Sql.isColNull(rs, 3) == false && !shape.hide && FilterPack1 > 0) {
							    			attrib.set(shape.attrib);
							    			HalfFilt = attrib.font.height/2.0f;
							    			rectangle.top =  gph.rect.top+BotFilt-FilterPack1;
							    			rectangle.bottom =  gph.rect.top+BotFilt;
							    			rectangle.left =  xPosn-HalfFilt;
							    			rectangle.right =  xPosn+HalfFilt;
							    			// Following lines are supposed to handle multiple different filter codes in different pipes.
											searchStr = "S_" + filtCode.toUpperCase();
							    			if (attrib.patternId == 0 && !searchStr.contains("C") && !searchStr.contains("P")) {
						    					Pattern pat = Pattern.get(searchStr);
						    					if (pat != null) attrib.patternId = pat.id;
											}
							    			Draw.drawRect(cv, rectangle, attrib);
							    			if (searchStr.contains("P")) {
							    				// Triangle just under the filter.
							    				points[0].x = rectangle.left; points[0].y = rectangle.bottom;
							    				points[1].x = rectangle.right; points[1].y = rectangle.bottom;
							    				points[2].x = rectangle.left+HalfFilt; points[2].y = rectangle.bottom+HalfFilt;
							    				Draw.drawPLine(cv, points, 0, 3, true, attrib);
							    			}
							    			
							    		}
							    		searchStr = "";
							    		shape = gph.getShape(101); // Tube.
							    		if (shape != null && Sql.isColNull(rs, 3) == false && !shape.hide && TopTube < BotFilt-FilterPack1) {
							    			attrib.set(shape.attrib);
							    			float halfWidth = attrib.font.height/2.0f;
										    // Draw in piezometer tube.
							    			points[0].y = rectangle.top = gph.rect.top + TopTube;
							    			points[1].y = rectangle.bottom = gph.rect.top+ BotFilt-FilterPack1;
							    			// Here too, the tube code left in searchStr is what
							    			// enables the seal drawn below; it stays empty when
							    			// the tube block is skipped.
							    			searchStr = tubeCode.toUpperCase();
							    			if (searchStr.startsWith("E") || searchStr.startsWith("V") || searchStr.startsWith("P")) {
							    				// Tube codes E, V and P are drawn as a single line.
							    				points[0].x = xPosn; points[1].x = xPosn;
							    				Draw.drawPLine(cv, points, 0, 2, false, attrib);
							    			}
							    			else if (Sql.isColNull(rs, 2) == false) {
							    				rectangle.left =  xPosn-halfWidth;
							        			rectangle.right =  xPosn+halfWidth;
							        			Draw.drawRect(cv, rectangle, attrib);
							        			HalfTube = halfWidth;
							    			}
							    		}
					    				shape = gph.getShape(106); // Seal above the tube.
					    				if (shape != null && Sql.isColNull(rs, 2) == false && Sql.isColNull(rs, 3) == false && !shape.hide && !searchStr.isEmpty() && (searchStr.startsWith("R") || searchStr.startsWith("S") || searchStr.startsWith("M")) ) {
							    			attrib.set(shape.attrib);
							    			float bentDepth = attrib.font.height;
							    			points[0].y = points[1].y = gph.rect.top + TopTube;
							    			points[0].x = points[11].x = xPosn - HalfTube;
							    			points[2].y = points[3].y = points[0].y+1.0f*bentDepth/5.0f;
							    			points[4].y = points[5].y = points[0].y+2.0f*bentDepth/5.0f;
							    			points[6].y = points[7].y = points[0].y+3.0f*bentDepth/5.0f;
							    			points[8].y = points[9].y = points[0].y+4.0f*bentDepth/5.0f;
							    			points[10].y = points[11].y = points[0].y+5.0f*bentDepth/5.0f;
							    			points[3].x = points[4].x = points[7].x = points[8].x = gph.rect.left+HalfProt;
							    			points[1].x = points[2].x = points[5].x = points[6].x = points[9].x = points[10].x = (points[0].x+points[3].x)/2.0f;
											Draw.drawPLine(cv, points, 0, 12, true, attrib);
							    			points[0].x = points[11].x = xPosn + HalfTube;
							    			points[3].x = points[4].x = points[7].x = points[8].x = gph.rect.right-HalfProt;
							    			points[1].x = points[2].x = points[5].x = points[6].x = points[9].x = points[10].x = (points[0].x+points[3].x)/2.0f;
											Draw.drawPLine(cv, points, 0, 12, true, attrib);
					    				}
					    				shape = gph.getShape(107); // Cylinder chamber.
					    				if (shape != null && Sql.isColNull(rs, 3) == false && !shape.hide && DIAMETER > 0) {
					    					attrib.set(shape.attrib);
					    					float HalfCol = attrib.font.height/2.0f;
					    					rectangle.left = xPosn - HalfCol;
					    					rectangle.right = xPosn + HalfCol;
					    					rectangle.top = gph.rect.top + BotFilt;
					    					rectangle.bottom = gph.rect.top + BotFilt + DIAMETER;
					    					Draw.drawRect(cv, rectangle, attrib);
					    				}
					    				shape = gph.getShape(108); // Caps.
					    				if (shape != null && Sql.isColNull(rs, 3) == false) {
						    				if (!shape.hide && Sql.isColNull(rs, 2) == false && !topCode.isEmpty() && HalfTube > 0) {
						    					attrib.set(shape.attrib);
						    					rectangle.left =  xPosn-HalfTube;
							        			rectangle.right =  xPosn+HalfTube;
						    					rectangle.top =  gph.rect.top + TopTube;
						    					rectangle.bottom = gph.rect.top + TopTube + attrib.font.height;
						    					Draw.drawRect(cv, rectangle, attrib);
						    				}
						    				if (!shape.hide && !botCode.isEmpty()  && HalfFilt > 0) {
						    					attrib.set(shape.attrib);
						    					rectangle.left =  xPosn-HalfFilt;
							        			rectangle.right =  xPosn+HalfFilt;
						    					rectangle.top =  gph.rect.top + BotFilt + DIAMETER - attrib.font.height;
						    					rectangle.bottom = gph.rect.top +  DIAMETER + BotFilt;
						    					Draw.drawRect(cv, rectangle, attrib);
						    				}
					    				}
							    		shape = gph.getShape(103); // Draw in water level.
							    		if (shape != null) {
							    			// Query the water levels of this piezometer, latest first.
								    		if (Info.frenchDatabase)
								    			sql = "Select DATE_PIEZO, NIVEAU_PIEZO from NIVEAUX_PIEZO" + Sql.where() + " and NO_PIEZO = ? order by 1 desc";
								    		else
									    		sql = "Select PIEZO_DATE, PIEZO_LEVEL from PIEZOMETRIC_LEVEL" + Sql.where() + " and PIEZO_NO = ? order by 1 desc";
								    		// A separate statement keeps the tube result set open.
								    		PreparedStatement levelStmt = Info.sqlserverConn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
								    		// The finally block closes the prepared statement
								    		// whether the level query succeeds or throws.
								    		try {
								    		levelStmt.setString(1, pieceNo);
								    		rs2 = levelStmt.executeQuery();
								    		if (rs2 != null) {
								    			rsmd2 = rs2.getMetaData();
							    				if(rs2.next() && rsmd2.getColumnCount() >= 2) {
							    		     		String W_Date = Sql.isColNull(rs2, 1) ? "" : rs2.getString(1);
							    		     		levElev = Sql.isColNull(rs2, 2) ? -999.0f : rs2.getFloat(2);
								   					// Convert to a depth below the ground surface (NOT the elevation).
								   					slope = Math.sin(Math.toRadians(gph.getPage().boring.dip));
								   					lev = (float)((gph.getPage().boring.groundElevation - levElev)/slope);
									   				points[0].x = xPosn;
									   				// Depth converted to the page drawing position.
								    				points[0].y = gph.rect.top + (lev - gph.getPage().minDepthM)/gph.getPage().depthPerMM * Info.pixPerMM;
								    				attrib.set(shape.attrib);
								    				Draw.drawPoint(cv, points[0].x, points[0].y, attrib);
						    						// The level values are passed as a JDBC result set
						    						// here, where the SQLite branch passes a cursor.
						    						String replaced = Util.replaceKeys(gph.getPage(), shape.title, null, rs2);
						    						if (!replaced.isEmpty()) {
						    							if (attrib.font.align.ver == Attrib.NONE) attrib.font.align.ver = Attrib.MIDDLE;
						    							if (attrib.font.align.hor == Attrib.NONE) attrib.font.align.hor= Attrib.LEFT;
						    							// Unlike the SQLite branch, this default fills the
						    							// horizontal offset rather than the vertical one,
						    							// using the same half-marker-plus-half-font value.
						    							if (attrib.font.offset.x == 0.0f) attrib.font.offset.x = attrib.markerSize/2.0f*Info.pixPerMM+attrib.font.height/2.0f;
						    				 			if (attrib.font.angle == 0)  attrib.font.angle = 90;
						    							cv.save();
						    							cv.rotate(-attrib.font.angle, xPosn, points[0].y);
						    							Draw.drawText(cv, replaced, xPosn, points[0].y, attrib);
						    							cv.restore();
						    						}
							    				}
								    			// rs2 is closed for each row, and the statement
								    			// holding it is closed in the finally block below.
								    			rs2.close();
								    		}
								    		} finally {
								    		levelStmt.close();
								    		}
							    		}
						     		}
				    			}
							}
						}					
						rs.close();
					} 
					// Closed only after both queries, since this one statement serves the seal and
					// piezometer result sets in turn.
					hstmt.close();
				}
			} catch (Exception e) {
				// There was an error.
				try { if (hstmt != null) hstmt.close(); } catch (SQLException e2) { }
        		// The error is reported after the statement is closed; this method does not close
        		// the shared connection.
        		Util.showMessage("Piezo.draw error retrieving data",e.toString());		
        	}
		}
		// Pairs with the save made before any drawing, and undoes the optional clip.
		cv.restore();
	}
}

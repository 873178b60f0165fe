/*
 * Draws the sample column of a boring log on an Android Canvas from sample rows read either from
 * an SQLite file or over a SQL Server connection. It builds one SELECT from a fixed list of ten
 * columns, in French or English names, plus any extra table columns named by visible shapes,
 * sorted by sample mid-depth. Each row is turned into a pixel band on the graph, and every visible
 * shape with id below 100 draws its value for that band. Two extra passes after the rows draw the
 * closing lines, the collected polylines and the end of the boring. The connection, cursor,
 * statement, query text and drawing attributes live in static fields shared by all calls.
 */
package com.teldaro.geotab;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class Sample
{
	private static final String 		tNameEn="SAMPLE";  //table name in English
	private static final String			tNameFr="ECHANTILLON";  //table name in French
	/**
	 * Both arrays name the same columns in the same positions, and the row loops read the first
	 * ten result columns by index in this order, so the two arrays must stay aligned and keep ten
	 * entries.
	 */
	private static final String[]		cNamesFr=new String[] {"PROF","LONGUEUR","NO_ECHANTI","SOUS_ECHANTI","TYPE","RECUPERATION","ETAT","CODE1","PROP","CATEGORIE"};
	private static final String[]		cNamesEn=new String[] {"DEPTH","LENGTH","SAMPLE_NO" ,"SUB_SAMPLE"  ,"TYPE","RECOVERY"    ,"STATE","CODE1","PROP","CATEGORY"};

	/**
	 * Opened and closed again within each SQLite call of draw; kept as static fields so the
	 * finally block can reach them.
	 */
	private static SQLiteDatabase			db;
	private static Cursor					cursor;
	/**
	 * Statement, result set and metadata used only by the SQL Server branch.
	 */
	private static Statement                hstmt;
	private static ResultSet                rs;
	private static ResultSetMetaData        rsmd;
	/**
	 * Rebuilt from an empty string at every draw before any column is appended.
	 */
	private static String					sql="";
	/**
	 * Number of rows reported by Sql.countNbrRows for the SQL Server result; it bounds that
	 * branch's row loop.
	 */
	private static int						rowCount=0;
	/**
	 * One scratch Attrib reused for every shape; it is reloaded with attrib.set(s.attrib) before a
	 * shape is drawn and then adjusted with default alignment, offsets and brush settings.
	 */
	private static Attrib					attrib=new Attrib();
	/**
	 * Counts visible shapes on every draw call; nothing in this class resets it.
	 */
	private static int						nbrShapesDisplayed=0;

	/**
	 * Draws one graph's samples onto the canvas. Nothing is drawn if the database is not set up,
	 * the graph has no shapes, or its Table has no fields.
	 */
	public static void draw(Canvas canvas,Graph g) {
		String[]				cNames;
		String					tName;
		Shape					shapeDepth;
		Shape					shapeType;
		Shape					shapeName;

		// The language flag picks both the column names and the table name, so they always come
		// from the same set.
		cNames=Info.frenchDatabase ? cNamesFr:cNamesEn;  //Sample table's field names (columns)
		tName=Info.frenchDatabase ? tNameFr:tNameEn;
		// SQLite needs a database file name, and SQL Server needs an open connection; otherwise
		// drawing stops before anything is touched.
		if (Info.dbType==Info.SQLITE && (Info.databaseFileName==null || Info.databaseFileName.isEmpty()))  //SQLite
			return;
		else if (Info.dbType==Info.SQLSERVER && Info.sqlserverIsConnect==false)  //SQL Server
			return;
		if (g!=null && g.shapes!=null) {
			// Built from the graph's name; it supplies the field list used to add extra columns
			// and the field types passed to Shape.draw.
			Table table=new Table(g.name);
			if (table.fields==null)
				return;
			// Shapes 104 to 106 are never drawn by the row loops, which take only ids below 100;
			// they are passed to Draw.hiliteDescription for the DESCRIPTION text.
			shapeDepth=g.getShape(104);
			shapeType=g.getShape(105);
			shapeName=g.getShape(106);
			// Starts the column list, giving for the English table "Select DEPTH, LENGTH,
			// SAMPLE_NO, SUB_SAMPLE, TYPE, RECOVERY, STATE, CODE1, PROP, CATEGORY".
			sql="";
			int nbr=0;
			for (String cnm:cNames) {
				sql+=(nbr==0 ? "Select ":", ")+cnm;
				nbr++;
			}
			// Each visible shape is reset once per draw, and a shape whose name is not one of the
			// ten fixed columns but is a field of the table becomes an extra column. For example,
			// visible DESCRIPTION and N shapes give "..., CATEGORY, DESCRIPTION, N". Extra columns
			// follow in shape order from index ten on, which the variable k relies on later.
			for(Shape s:g.shapes) {
				if (s!=null && s.hide==false) {
					nbrShapesDisplayed++;
					s.reset();
					int i=0;
					// The scan leaves i equal to cNames.length only when no fixed column matches
					// the shape name.
					for (String cNm:cNames) {
						if (s.name.equalsIgnoreCase(cNm))
							break;
						i++;
					}
					if (i==cNames.length && table.getField(s.name)!=null)
						sql+=", "+s.name;
				}
			}
			sql+=" from "+tName;
			// Rows are sorted by sample midpoint; a sample at 2.0 with length 1.0 sorts as 2.5.
			sql+=Sql.where()+" order by "+Sql.DEPTH+" + "+Sql.LENGTH+" / 2.0";
			// Depth span of the band being drawn, reset for each pass of the row loop.
			float dpthTop=-1, dpthBottom=-1;
			int i=0;
			// Balanced by canvas.restore at the end of the method, which runs after either branch,
			// including after a caught error.
			canvas.save();
			if (Info.dbType==Info.SQLITE) {
				try {
					// Opened read-only; the database is only queried here.
					db=SQLiteDatabase.openDatabase(Info.databaseFileName,null,SQLiteDatabase.OPEN_READONLY);
					if (db!=null && db.isOpen()) {
						db.execSQL("PRAGMA FOREIGN_KEYS=ON");
						cursor=db.rawQuery(sql, null);
						if(cursor!=null) {
							float	depth=0,len=0;
							String	no="",subNo="",type="",state="",code1="",prop="",category="";
							float	rec=0;
							RectF rectSample=new RectF(g.rect);
							RectF insideRectSample=new RectF(g.rect);
							float x0,x1,y0;
							x0=rectSample.left;
							y0=rectSample.top;
							// read samples from database record-by-record and format output
							for (int j=0;j<cursor.getCount()+2;j++) {
								// The first ten cursor columns follow the cNames order, so indexes
								// 0 to 9 map to depth, length, number, sub-number, type, recovery,
								// state, code, proportion and category.
								if (j<cursor.getCount() && cursor.moveToPosition(j) && cursor.getColumnCount()>=cNames.length) {
									depth=0;
									if (cursor.isNull(0)==false)
										depth=cursor.getFloat(0);
									len=0;
									if (cursor.isNull(1)==false)
										len=cursor.getFloat(1);
									no="";
									if (cursor.isNull(2)==false)
										no=cursor.getString(2);
									subNo="";
									if (cursor.isNull(3)==false)
										subNo=cursor.getString(3);
									type="";
									if (cursor.isNull(4)==false)
										type=cursor.getString(4);
									// A null recovery becomes -1, not 0: 0 fills the state box
									// solid below, while -1 is treated as unknown and skips the
									// recovery scaling.
									rec=-1;
									if (cursor.isNull(5)==false)
										rec=cursor.getFloat(5);
									state="";
									if (cursor.isNull(6)==false)
										state=cursor.getString(6);
									code1="";
									if (cursor.isNull(7)==false)
										code1=cursor.getString(7);
									prop="";
									if (cursor.isNull(8)==false)
										prop=cursor.getString(8);
									category="";
									if (cursor.isNull(9)==false)
										category=cursor.getString(9);
									// A sample at 3.0 with length 0.6 covers the band from 3.0 to
									// 3.6.
									dpthTop=depth;
									dpthBottom=depth+len;
								}
								else if (j==cursor.getCount()) {
									// depth and len still hold the last row's values; with no rows
									// both are 0, so the band starts at the surface.
									dpthTop=depth+len;  //bottom of the last sample
									dpthBottom=g.getPage().bottomDepthM;
									type="";
									state="";
									code1="";
									subNo="";
									category="";
									no="";
									prop="";
									rec=0;
								}
								else if (j==cursor.getCount()+1) {
									// This pass starts at the boring's total depth and ends at the
									// page bottom, and it only clears text fields and recovery.
									dpthTop=Info.currentPage.boring.totalDepth;  //use total big depth for drawing line at bottom of boring
									dpthBottom=g.getPage().bottomDepthM;
									rec=0;
									no="";
									subNo="";
									type="";
									state="";
									code1="";
									category="";
									prop="";
								}
								else {
									// Reached when a row cannot be positioned or the result has
									// fewer than ten columns; the band collapses to 0..0.
									dpthTop=0;
									dpthBottom=0;
									rec=0;
									no="";
									subNo="";
									type="";
									state="";
									code1="";
									category="";
									prop="";
								}
								// Bands wholly outside the page's depth window are skipped,
								// including the two closing passes. For example, with a window of
								// 10 to 20, a band from 8 to 9.5 is skipped, while 9 to 11 is
								// drawn from the graph top.
								if (dpthBottom<g.getPage().minDepthM || dpthTop> g.getPage().maxDepthM)
									continue;
								// A band that starts above the window is pinned to the graph top;
								// a band whose bottom is not below its top stays a zero-height
								// line at the top.
								rectSample.top=rectSample.bottom=g.rect.top;
								if (dpthTop>= g.getPage().minDepthM)
									rectSample.top=rectSample.bottom=g.getXY(1,dpthTop);
								if (dpthBottom>dpthTop)
									rectSample.bottom=g.getXY(1,dpthBottom);

								// k indexes the extra columns after the ten fixed ones. Each
								// processed shape other than DEPTH_BOTTOM takes the next one by
								// position into adjStr and adjShape2, and adjStr keeps its last
								// value for later shapes in the same row.
								int k = cNames.length;
								String str = "";
								String adjStr = "";
								Shape adjShape2 = null;
								// Passes the previous shape's last text position on to the next
								// shape's draw call; it restarts at 0 for each band.
								float lastDoubleWidthSample=0;
								for (Shape s : g.shapes) {
									if (s != null && s.hide==false && s.id<100) {
										// The top of the boring is drawn only on the first pass,
										// and only if the first band was not skipped by the depth
										// window.
										if (j==0)
											s.drawTopOfBoring(canvas);
										// Rows with a sub-sample number leave out the length,
										// number, recovery, state, type, N and RQD shapes, so
										// these are drawn only for parent samples. The SUB_SAMPLE
										// shape is left out for rows that have no sub-number.
										boolean subBoring = false;
										if (!subNo.isEmpty() && (s.name.equalsIgnoreCase(Sql.LENGTH) || s.name.equalsIgnoreCase(Sql.SAMPLE_NO) || s.name.equalsIgnoreCase(Sql.RECOVERY) ||
												s.name.equalsIgnoreCase(Sql.STATE) || s.name.equalsIgnoreCase("TYPE") || s.name.equalsIgnoreCase("N") || s.name.equalsIgnoreCase("RQD")))
											subBoring = true;
										if (subNo.isEmpty() && s.name.equalsIgnoreCase(Sql.SUB_SAMPLE))
											subBoring = true;
										if (subBoring==false && j<cursor.getCount()) {
											// A polyline or polygon shape gets a point buffer
											// sized to the row count the first time it is reached.
											if (s.points == null && (s.type == Shape.POLYLINE || s.type == Shape.POLYGON)) {
												s.newPoints(cursor.getCount());
											}

											if (s.name.equalsIgnoreCase(Sql.DEPTH_BOTTOM))
												str = String.format(Util.decodeFormat(attrib.format), dpthBottom);
											else {
												i = 0;
												str = "";
												// Picks the column value whose fixed name matches
												// the shape; a shape with no matching column keeps
												// an empty string.
												for (String cnm : cNames) {
													if (s.name.equalsIgnoreCase(cnm)) {
														if (cursor.isNull(i))
															str = "";
														else
															str = cursor.getString(i);
													}
													i++;
												}
												// value of the next extra column, used by an adjacent shape
												if (k < cursor.getColumnCount()) {
													if (cursor.isNull(k))
														adjStr = "";
													else
														adjStr = cursor.getString(k);
													adjShape2 = g.getShape(cursor.getColumnName(k));
													k++;
												}
												// An empty value falls back to the current
												// extra-column value.
												if (str.isEmpty() && !adjStr.isEmpty())
													str = adjStr;
											}
											attrib.set(s.attrib);
											float mrg = s.setMargin();
											if (attrib.font.align.hor == Attrib.NONE)
												attrib.font.align.hor = Attrib.LEFT;
											if (attrib.font.align.ver == Attrib.NONE)
												attrib.font.align.ver = Attrib.MIDDLE;
											// The default offset is (2 - hor) * margin: code 1
											// gives +margin, 2 gives 0 and 3 gives -margin.
											if (Math.abs(attrib.font.offset.x) < .001)
												attrib.font.offset.x = (2 - attrib.font.align.hor) * mrg;
											// The anchor point moves in half-width steps with the
											// alignment code: code 1 gives the left or top edge, 2
											// the centre and 3 the right or bottom edge.
											x0 = rectSample.left + rectSample.width() / 2 * (attrib.font.align.hor - 1);
											y0 = rectSample.top + rectSample.height() / 2 * (attrib.font.align.ver - 1);
											boolean b = false;
											// The named cases below apply only to shapes of type
											// NONE with a non-empty value; whatever they do not
											// handle falls through to Shape.draw.
											if (str.isEmpty()==false) {
												if (s.type==Shape.NONE) {
													// The depth label is reformatted from the band top
													// and aligned to the top edge, with a rule across
													// the sample top.
													if (s.name.equalsIgnoreCase(Sql.DEPTH)) {
														attrib.font.align.ver=Attrib.TOP;
														str=String.format(Util.decodeFormat(attrib.format),dpthTop);
														Draw.drawText(canvas,str,x0,rectSample.top,attrib);
														Draw.drawLine(canvas,rectSample.left,rectSample.top,rectSample.right,rectSample.top,attrib);
														b=true;
													}
													else if (s.name.equalsIgnoreCase(Sql.DEPTH_BOTTOM)) {
														attrib.font.align.ver=Attrib.BOTTOM;
														str=String.format(Util.decodeFormat(attrib.format),dpthBottom);
														Draw.drawText(canvas,str,x0,rectSample.bottom,attrib);
														Draw.drawLine(canvas,rectSample.left,rectSample.bottom,rectSample.right,rectSample.bottom,attrib);
														b=true;
													}
													else if (s.name.equalsIgnoreCase(Sql.SAMPLE_NO) || s.name.equalsIgnoreCase("TYPE")) {
														// Type "SS" and number "3" give "SS-3", and with a
														// number alone only "3" is shown.
														if (type.isEmpty())
															str=no;
														else
															str=type+"-"+no;
														// An extra-column value is appended after "|", as in
														// "SS-3|x", and the shape owning that column is
														// flagged to skip its own draw.
														if (str.isEmpty()==false && adjStr.isEmpty()==false) {  //add adjacent field
															str+="|"+adjStr;
															adjShape2.skip=true;
														}
														if (Math.abs(attrib.font.offset.x)<.001)
															attrib.font.offset.x=mrg;
														// Wrapped text starts at whichever is lower, the
														// band top or the end of the previous label, so long
														// labels push later ones down, and the indent lines
														// link the band edges to the text.
														s.lastText.y=Math.max(s.lastText.y,rectSample.top);
														Draw.drawIndentLine(canvas,rectSample,rectSample.top,s.lastText.y,attrib);
														s.lastText.y=Draw.drawTextWrap(canvas,str,rectSample,s.lastText.y,attrib);
														Draw.drawIndentLine(canvas,rectSample,rectSample.bottom,s.lastText.y,attrib);
														b = true;
													}
													else if (s.name.equalsIgnoreCase(Sql.STATE)) {
														// Code "P" or zero recovery fills the whole box
														// solid.
														if (str.equalsIgnoreCase("P") || rec==0) {
															attrib.ctools.brush.pat=Attrib.PatStyle.PAT_SOLID;
															attrib.patternId=0;
															Draw.drawRect(canvas,rectSample,attrib);
														}
														else {
															RectF r=new RectF(rectSample);
															// With period 2 the pattern covers only the
															// recovered fraction: for a 100 px band with
															// recovery 40, the bottom moves to top + 40.
															if (rec>0 && s.period==2/*weight by RECUPERATION*/) {
																rectSample.bottom=rectSample.top+rectSample.height()*rec/100.f;
															}
															if (str.equalsIgnoreCase("R")) {
																Draw.drawLine(canvas,rectSample.left,rectSample.top,rectSample.right,rectSample.bottom,attrib);
																Draw.drawLine(canvas,rectSample.left,rectSample.bottom,rectSample.right,rectSample.top,attrib);
															}
															else if (str.equalsIgnoreCase("I")) {
																attrib.ctools.brush.pat=Attrib.PatStyle.PAT_HOLLOW;
																attrib.patternId=110;
																Draw.drawRect(canvas,rectSample,attrib);
															}
															else if (str.equalsIgnoreCase("C")) {
																// The inset removes a third of the width on each
																// side, leaving a solid strip down the middle third.
																insideRectSample.set(rectSample);
																insideRectSample.inset(rectSample.width()/3.f,0);
																attrib.ctools.brush.pat=Attrib.PatStyle.PAT_SOLID;
																attrib.patternId=0;
																Draw.drawRect(canvas,insideRectSample,attrib);
															}
															else if (str.isEmpty()==false) {
																// Any other code draws a vertical line through the
																// centre.
																x1=(rectSample.left+rectSample.right)/2.f;
																Draw.drawLine(canvas,x1,rectSample.top,x1,rectSample.bottom,attrib);
															}
															// The unrecovered rest of the band is filled solid,
															// and top and bottom are restored before the
															// outline.
															if (rec>0 && s.period==2/*weight by RECUPERATION*/) {
																rectSample.top=rectSample.bottom;
																rectSample.bottom=r.bottom;
																attrib.ctools.brush.pat=Attrib.PatStyle.PAT_SOLID;
																attrib.patternId=0;
																Draw.drawRect(canvas,rectSample,attrib);
																rectSample.top=r.top;
															}
														}
														// Every state box ends with a black hollow outline
														// over the full band.
														attrib.ctools.brush.color=Color.BLACK;
														attrib.ctools.brush.pat=Attrib.PatStyle.PAT_HOLLOW;
														attrib.patternId=0;
														Draw.drawRect(canvas,rectSample,attrib);
														b=true;
													}
													else if (s.name.equalsIgnoreCase(Sql.SUB_SAMPLE)) {
														// The sub-sample number is drawn at the alignment
														// anchor between rules at the band top and bottom.
														Draw.drawIndentLine(canvas,rectSample,rectSample.top,rectSample.top,attrib);
														Draw.drawText(canvas,subNo,x0,y0,attrib);
														Draw.drawIndentLine(canvas,rectSample,rectSample.bottom,rectSample.bottom,attrib);
														b=true;
													}
													else if (s.name.equalsIgnoreCase("CODE1") || s.name.equalsIgnoreCase("PROP")) {
														if (j<cursor.getCount()) {
															Pattern pat;
															// A state starting with "C" uses one pattern named
															// "R_" plus the whole code. Otherwise each code
															// letter except 'O' and 'D' uses "S_" plus the
															// letter plus the matching proportion digit, or "1"
															// when prop is shorter: code "SG" with prop "3"
															// gives "S_S3" and "S_G1".
															if (state.startsWith("C")) {
																pat=Pattern.get("R_"+code1);
																if (pat!=null)
																	pat.draw(canvas,rectSample,attrib.patternColor);
															}
															else {
																for (int c = 0; c < code1.length(); c++) {
																	if (code1.charAt(c) == 'O' || code1.charAt(c) == 'D') {
																		continue;
																	}
																	pat = Pattern.get("S_" + "" + code1.charAt(c)+(c<prop.length() ? String.valueOf(prop.charAt(c)):"1"));
																	if (pat != null)
																		pat.draw(canvas, rectSample, attrib.patternColor);
																}
															}
														}
														// The attributes are reloaded so the rules are drawn
														// with the shape's own settings.
														attrib.set(s.attrib);
														Draw.drawIndentLine(canvas,rectSample,rectSample.top,rectSample.top,attrib);
														Draw.drawIndentLine(canvas,rectSample,rectSample.bottom,rectSample.bottom,attrib);
														b=true;
													}
												}
												// Shapes already drawn above, or flagged skip
												// because their value was merged into a label, are
												// not drawn again. The rest need a table field,
												// whose type is passed along, and DEPTH_BOTTOM uses
												// type 1.
												if (b==false && s.skip==false) {
													if (s.name.equalsIgnoreCase(Sql.DEPTH_BOTTOM))
														s.draw(canvas,dpthTop,dpthBottom,lastDoubleWidthSample,String.format(Util.decodeFormat(attrib.format),dpthBottom),1);
													else {
														Field f=table.getField(s.name);
														if (f!=null) {
															// The description text is passed through
															// Draw.hiliteDescription together with the row's
															// category, code and proportion.
															if (s.name.equals("DESCRIPTION"))
																str=Draw.hiliteDescription(shapeDepth,shapeType,shapeName,str,category,code1,prop);
															s.draw(canvas,dpthTop,dpthBottom,lastDoubleWidthSample,str,f.getType());
														}
													}
													lastDoubleWidthSample=s.lastText.y;
												}
											}
										}
										// In the pass after the last row, text shapes close with
										// an indent line from their last box, and polylines and
										// polygons are drawn once, clipped to the graph.
										if (j==cursor.getCount()) {
											if (s.type==Shape.NONE || s.type==Shape.TEXT) {
												attrib.set(s.attrib);
												if (attrib.ctools.pen.pat!=Attrib.PatStyle.PAT_HOLLOW && s.lastRect.bottom>0)
													Draw.drawIndentLine(canvas,rectSample,s.lastRect.bottom,s.lastText.y,attrib);
											}
											else if ((s.type==Shape.POLYLINE || s.type==Shape.POLYGON) && !s.hide && s.points!=null && s.nbrPoints>0) {
												// Save and restore keep the clip from affecting
												// later shapes.
												canvas.save();
												canvas.clipRect(s.getGraph().rect);
												Draw.drawPLine(canvas,s.points,0,s.nbrPoints,s.type==Shape.POLYGON,s.attrib);
												canvas.restore();
											}
										}
										else if (j==cursor.getCount()+1) {
											s.drawEndOfBoring(canvas);
										}
									}
								}
							}
							// Closing here and again in finally is guarded by the isClosed and
							// isOpen checks.
							cursor.close();
						}
						db.close();
					}
				} catch (Exception ex) {
					// Any error stops drawing where it happened; canvas.restore still runs
					// afterward.
					Util.showMessage("Sample.draw error retrieving data",ex.toString());
				} finally {
					if (cursor!=null && !cursor.isClosed())
						cursor.close();
					if (db!=null && db.isOpen())
						db.close();
				}
			}
			else if (Info.dbType==Info.SQLSERVER) {
				try {
					if (Info.sqlserverIsConnect) {
						// The statement is scroll-insensitive and read-only. Sql.countNbrRows runs
						// first, and the loop then starts with rs.next(), so the result set must
						// be back before its first row when the count returns.
						hstmt=Info.sqlserverConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
						rs=hstmt.executeQuery(sql);
						if(rs!=null) {
							i=rs.getMetaData().getColumnCount();
							// With fewer than ten columns nothing is drawn, not even the closing
							// and end-of-boring passes.
							if (i>=cNames.length) {
								rsmd=rs.getMetaData();
								rowCount=Sql.countNbrRows(rs);
								float	depth=0,len=0;
								// This branch reads only the first six columns, so state, code,
								// proportion and category are not taken from the row here.
								String	no="",subNo="",type="";
								float	rec=0;
								RectF rectSample=new RectF(g.rect);
								RectF insideRectSample=new RectF(g.rect);
								float x0,y0;
								x0=rectSample.left;
								y0=rectSample.top;
								// read samples from database record-by-record and format output
								for (int j=0;j<rowCount+2;j++) {
									// rs.next() advances on every pass, including the two closing
									// passes where it runs past the end; j alone decides which
									// case applies.
									rs.next();
									// JDBC columns start at 1, so depth is column 1 and recovery
									// is column 6.
									if (j<rowCount && rsmd.getColumnCount()>=cNames.length) {
										depth=0;
										if (Sql.isColNull(rs,1)==false)
											depth=rs.getFloat(1);
										len=0;
										if (Sql.isColNull(rs,2)==false)
											len=rs.getFloat(2);
										no="";
										if (Sql.isColNull(rs,3)==false)
											no=rs.getString(3);
										subNo="";
										if (Sql.isColNull(rs,4)==false)
											subNo=rs.getString(4);
										type="";
										if (Sql.isColNull(rs,5)==false)
											type=rs.getString(5);
										rec=-1;
										if (Sql.isColNull(rs,6)==false)
											rec=rs.getFloat(6);
										dpthTop=depth;
										dpthBottom=depth+len;
									}
									else if (j==rowCount) {
										dpthTop=depth+len;  //bottom of the last sample
										dpthBottom=g.getPage().bottomDepthM;
										no="";
										subNo="";
										type="";
										rec=0;
									}
									else if (j==rowCount+1) {
										dpthTop=Info.currentPage.boring.totalDepth;
										dpthBottom=g.getPage().bottomDepthM;
										rec=0;
										no="";
										subNo="";
										type="";
									}
									else {
										dpthTop=0;
										dpthBottom=0;
										rec=0;
										no="";
										subNo="";
										type="";
									}
									if (dpthBottom<g.getPage().minDepthM || dpthTop> g.getPage().maxDepthM)
										continue;
									rectSample.top=rectSample.bottom=g.rect.top;
									if (dpthTop>= g.getPage().minDepthM)
										rectSample.top=rectSample.bottom=g.getXY(1,dpthTop);
									if (dpthBottom>dpthTop)
										rectSample.bottom=g.getXY(1,dpthBottom);

									int k = cNames.length;
									String str = "";
									String adjStr = "";
									Shape adjShape2 = null;
									float lastDoubleWidthSample=0;
									for (Shape s : g.shapes) {
										if (s != null && s.hide==false && s.id<100) {
											if (j==0)
												s.drawTopOfBoring(canvas);
											boolean subBoring = false;
											if (!subNo.isEmpty() && (s.name.equalsIgnoreCase(Sql.LENGTH) || s.name.equalsIgnoreCase(Sql.SAMPLE_NO) || s.name.equalsIgnoreCase(Sql.RECOVERY) ||
													s.name.equalsIgnoreCase(Sql.STATE) || s.name.equalsIgnoreCase("TYPE") || s.name.equalsIgnoreCase("N") || s.name.equalsIgnoreCase("RQD")))
												subBoring = true;
											if (subNo.isEmpty() && s.name.equalsIgnoreCase(Sql.SUB_SAMPLE))
												subBoring = true;
											if (subBoring==false && j<rowCount) {
												if (s.points == null && (s.type == Shape.POLYLINE || s.type == Shape.POLYGON)) {
													s.newPoints(rowCount);
												}

												if (s.name.equalsIgnoreCase(Sql.DEPTH_BOTTOM))
													str = String.format(Util.decodeFormat(attrib.format),dpthBottom);
												else {
													i = 0;
													str = "";
													for (String cnm : cNames) {
														if (s.name.equalsIgnoreCase(cnm)) {
															// Fixed columns are read at i + 1, and extra columns
															// at k + 1 below, to match 1-based JDBC indexes.
															if (Sql.isColNull(rs, i +1))
																str = "";
															else
																str = rs.getString(i+1);
														}
														i++;
													}
													// value of the next extra column, used by an adjacent shape
													if (k < rsmd.getColumnCount()) {
														if (Sql.isColNull(rs, k+1))
															adjStr = "";
														else
															adjStr = rs.getString(k + 1);
														adjShape2 = g.getShape(rsmd.getColumnName(k + 1));
														k++;
													}
												}
												// Here the fallback to the extra-column value sits
												// outside the else, after the DEPTH_BOTTOM
												// formatting.
												if (str.isEmpty() && !adjStr.isEmpty())
													str = adjStr;
												attrib.set(s.attrib);
	                                            float mrg = s.setMargin();
												// Looked up before drawing; a null field means the
												// shape is drawn only if it is DEPTH_BOTTOM or one
												// of the named cases.
												Field f=table.getField(s.name);
												if (attrib.font.align.hor == Attrib.NONE)
													attrib.font.align.hor = Attrib.LEFT;
												if (attrib.font.align.ver == Attrib.NONE)
													attrib.font.align.ver = Attrib.MIDDLE;
												if (Math.abs(attrib.font.offset.x) < .001)
													attrib.font.offset.x = (2 - attrib.font.align.hor) * mrg;
												x0 = rectSample.left + rectSample.width() / 2 * (attrib.font.align.hor - 1);
												y0 = rectSample.top + rectSample.height() / 2 * (attrib.font.align.ver - 1);
												boolean b = false;
												if (str.isEmpty()==false) {
			                                        if (s.type==Shape.NONE) {
														if (s.name.equalsIgnoreCase(Sql.DEPTH)) {
			                                                attrib.font.align.ver=Attrib.TOP;
			                                                str=String.format(Util.decodeFormat(attrib.format),dpthTop);
			                                                Draw.drawText(canvas,str,x0,rectSample.top,attrib);
			                                                Draw.drawLine(canvas,rectSample.left,rectSample.top,rectSample.right,rectSample.top,attrib);
			                                                b=true;
			                                            }
			                                            else if (s.name.equalsIgnoreCase(Sql.DEPTH_BOTTOM)) {
			                                                attrib.font.align.ver=Attrib.BOTTOM;
			                                                str=String.format(Util.decodeFormat(attrib.format),dpthBottom);
			                                                Draw.drawText(canvas,str,x0,rectSample.bottom,attrib);
			                                                Draw.drawLine(canvas,rectSample.left,rectSample.bottom,rectSample.right,rectSample.bottom,attrib);
			                                                b=true;
			                                            }
                                                        else if (s.name.equalsIgnoreCase(Sql.SAMPLE_NO) || s.name.equalsIgnoreCase("TYPE")) {
                                                            if (type.isEmpty())
                                                                str=no;
                                                            else
                                                                str=type+"-"+no;
                                                            if (str.isEmpty()==false && adjStr.isEmpty()==false) {  //add adjacent field
                                                                str+="|"+adjStr;
																adjShape2.skip=true;
                                                            }
                                                            if (Math.abs(attrib.font.offset.x)<.001)
                                                                attrib.font.offset.x=mrg;
                                                            s.lastText.y=Math.max(s.lastText.y,rectSample.top);
                                                            Draw.drawIndentLine(canvas,rectSample,rectSample.top,s.lastText.y,attrib);
															s.lastText.y=Draw.drawTextWrap(canvas,str,rectSample,s.lastText.y,attrib);
                                                            Draw.drawIndentLine(canvas,rectSample,rectSample.bottom,s.lastText.y,attrib);
                                                            b = true;
                                                        }
			                                            else if (s.name.equalsIgnoreCase(Sql.STATE)) {
			                                                if (str.equalsIgnoreCase("P") || rec==0) {
			                                                    attrib.ctools.brush.pat=Attrib.PatStyle.PAT_SOLID;
			                                                    attrib.patternId=0;
			                                                    Draw.drawRect(canvas,rectSample,attrib);
			                                                }
			                                                else {
			                                                	RectF r=new RectF(rectSample);
			                                                    if (rec>0 && s.period==2/*weight by RECUPERATION*/) {
			                                                        rectSample.bottom=rectSample.top+rectSample.height()*rec/100.f;
			                                                    }
                                                                if (str.equalsIgnoreCase("R")) {
                                                                    Draw.drawLine(canvas,rectSample.left,rectSample.top,rectSample.right,rectSample.bottom,attrib);
                                                                    Draw.drawLine(canvas,rectSample.left,rectSample.bottom,rectSample.right,rectSample.top,attrib);
                                                                }
                                                                else if (str.equalsIgnoreCase("I")) {
                                                                    attrib.ctools.brush.pat=Attrib.PatStyle.PAT_HOLLOW;
                                                                    attrib.patternId=110;
                                                                    Draw.drawRect(canvas,rectSample,attrib);
                                                                }
                                                                else if (str.equalsIgnoreCase("C")) {
                                                                    insideRectSample.set(rectSample);
                                                                    insideRectSample.inset(rectSample.width()/3.f,0);
                                                                    attrib.ctools.brush.pat=Attrib.PatStyle.PAT_SOLID;
                                                                    attrib.patternId=0;
                                                                    Draw.drawRect(canvas,insideRectSample,attrib);
                                                                }
                                                                if (rec>0 && s.period==2/*weight by RECUPERATION*/) {
                                                                    rectSample.top=rectSample.bottom;
                                                                    rectSample.bottom=r.bottom;
                                                                    attrib.ctools.brush.pat=Attrib.PatStyle.PAT_SOLID;
                                                                    attrib.patternId=0;
                                                                    Draw.drawRect(canvas,rectSample,attrib);
                                                                    rectSample.top=r.top;
                                                                }
			                                                }
			                                                attrib.ctools.brush.color=Color.BLACK;
			                                                attrib.ctools.brush.pat=Attrib.PatStyle.PAT_HOLLOW;
			                                                attrib.patternId=0;
			                                                Draw.drawRect(canvas,rectSample,attrib);
			                                                b=true;
			                                            }
			                                            else if (s.name.equalsIgnoreCase(Sql.SUB_SAMPLE)) {
			                                                Draw.drawIndentLine(canvas,rectSample,rectSample.top,rectSample.top,attrib);
			                                                Draw.drawText(canvas,subNo,x0,y0,attrib);
			                                                Draw.drawIndentLine(canvas,rectSample,rectSample.bottom,rectSample.bottom,attrib);
			                                                b=true;
			                                            }
			                                        }
													if (b==false && s.skip==false) {
														// DEPTH_BOTTOM reuses the string formatted when its
														// value was read.
														if (s.name.equalsIgnoreCase(Sql.DEPTH_BOTTOM))
															s.draw(canvas,dpthTop,dpthBottom,lastDoubleWidthSample,str,1);
														else if (f!=null)
															s.draw(canvas,dpthTop,dpthBottom,lastDoubleWidthSample,str,f.getType());
														lastDoubleWidthSample=s.lastText.y;
													}
												}
											}
											// Closing passes mirror the SQLite branch: text
											// closing lines, then clipped polylines, then the end
											// of the boring.
											if (j==rowCount) {
												if (s.type==Shape.NONE || s.type==Shape.TEXT) {
													attrib.set(s.attrib);
													if (attrib.ctools.pen.pat!=Attrib.PatStyle.PAT_HOLLOW && s.lastRect.bottom>0)
														Draw.drawIndentLine(canvas,rectSample,s.lastRect.bottom,s.lastText.y,attrib);
												}
												else if ((s.type==Shape.POLYLINE || s.type==Shape.POLYGON) && !s.hide && s.points!=null && s.nbrPoints>0) {
													canvas.save();
													canvas.clipRect(s.getGraph().rect);
													Draw.drawPLine(canvas,s.points,0,s.nbrPoints,s.type==Shape.POLYGON,s.attrib);
													canvas.restore();
												}
											}
											else if (j==rowCount+1) {
												s.drawEndOfBoring(canvas);
											}
										}
									}
								}
								// rs and hstmt are closed again in finally, and SQLException from
								// those closes is ignored.
								rs.close();
							}
						}
						hstmt.close();
					}
				}
				catch (SQLException ex) {
					// Only SQLException is caught in this branch.
					Util.showMessage("Sample.draw error retrieving data",ex.toString());
				}
				finally {
					try {
						if (rs!=null)
							rs.close();
						if (hstmt!=null)
							hstmt.close();
					}
					catch (SQLException ex) {
					}
				}
			}
			// Matches the canvas.save taken before querying.
			canvas.restore();
		}
	}

}

/*
 * Represents one graph panel on a page of a boring: read loads its settings from identifier/value
 * pairs, drawBack paints its frame, heading, title and axes, and drawFore paints its data.
 * drawFore hands the built-in stratigraphy, sample and piezometer graphs to their own drawers and
 * sends sub-graphs to draw. draw builds a SELECT from the graph name and its visible shapes, runs
 * it against either a local SQLite file or a JDBC connection, and feeds each row's depth interval
 * and column values to the shapes. Page geometry and depth limits come from the enclosing page;
 * database state and the current site and boring come from the shared Info class.
 */
package com.teldaro.geotab;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class Graph {
	private Page mPage;
	public int id, pid;
	public String name;
	public RectF rect, rectMM;
	/**
	 * alloc sizes this to NBR_AXES but leaves every entry null, so the entries must be assigned
	 * before drawBack draws axes 0 and 1 or getXY is called.
	 */
	public Axis[] axes;
	private Paint mPaint;
	public static final int MAX_NBR_SHAPES = 20;
	public static final int NBR_AXES = 3;
	/**
	 * read replaces this with an array of null entries when it meets GRAPH_NBR_SHAPE. draw returns
	 * at once while the array is null and skips null entries.
	 */
	public Shape shapes[];
	public int nbrShapes, color, nbrCols = 3, nbrRows = 2, firstRow = 0;
	public PointF titlePos;
	public Position viewPoint;
	public Attrib attrib;
	public String title;
	public Legend legend;
	public boolean visible = true, active, titleOn = true, hide, hideAxes, equalSpacing, view3d;
	// specific variables
	public boolean isMovable, isDepth;	// if vertical profile/depth
	public float oglWidth;
	
	// constructors
	public Graph(Page page) {
		mPage = page;
		name = "";
		title = "";
		// The default rectangle starts at the page margin and spans the page width and height.
		rect = new RectF(mPage.marginMM, mPage.marginMM,
			mPage.marginMM+mPage.pageWidthMM,
			mPage.marginMM+mPage.pageHeightMM);
		alloc();
	}
	public Graph(Page page, int id, String name, float left, float top, float right, float bottom) {
		mPage = page;
		this.id = id;
		this.name = name;
		// The title defaults to the graph name until a GRAPH_TITLE entry replaces it.
		title = name;
		rect = new RectF(left, top, right, bottom);
		alloc();
	}
	public Graph(Page page, int id, String name, RectF rect) {
		mPage = page;
		this.id = id;
		this.name = name;
		title = name;
		// Copies the caller's rectangle, so later edits to either RectF do not affect the other.
		this.rect = new RectF(rect);
		alloc();
	}
	// allocations
	private void alloc() {
		titlePos = new PointF();
		viewPoint = new Position();
		attrib = new Attrib();
		legend = new Legend();
		axes = new Axis[NBR_AXES];
		mPaint = new Paint();
	}
	// get enclosing page
	public Page getPage() {
		return mPage;
	}
	// initialize values
	public void init() {
		// The constructors do not call init, so color stays 0 and titlePos stays (0,0) until it
		// runs. titlePos holds fractions: x of the graph width, and y measured downward from the
		// top through 1 - y in drawBack.
		color = Color.BLACK;
		titleOn = true;
		visible = true;
		active = true;
		titlePos.x = 0.5f;
		titlePos.y = 0.95f;
	}
	// read from file
	public void read(String identifier, int num, String value) {
		// matches tests the whole string as a regular expression. These literals contain no
		// metacharacters, so each test is an exact, case-sensitive comparison, and an unknown
		// identifier is ignored.
		if(identifier.matches("GRAPH_ID")) id = Integer.valueOf(value);
		else if(identifier.matches("GRAPH_PID")) pid = Integer.valueOf(value);
		else if(identifier.matches("GRAPH_NAME")) {
			// The name is stored upper-cased, while isDepth compares the raw value without regard
			// to case.
			name = value.toUpperCase();
			isDepth = (value.equalsIgnoreCase("DEPTH") || value.equalsIgnoreCase("PROF"))
				? true : false;
		}
		else if(identifier.matches("GRAPH_NBR_COL")) nbrCols = Integer.valueOf(value);
		else if(identifier.matches("GRAPH_NBR_ROW")) nbrRows = Integer.valueOf(value);
		else if(identifier.matches("GRAPH_FIRST_ROW")) firstRow = Integer.valueOf(value);
		else if(identifier.matches("GRAPH_TITLE")) title = value;
		else if(identifier.matches("GRAPH_TITLE_ON")) titleOn = Util.toBoolean(value);
		else if(identifier.matches("GRAPH_TITLEPOS")) titlePos = Util.readPoint(value);
		else if(identifier.matches("GRAPH_RECT")) {
			// rectMM is in millimetres with y measured up from the page bottom. It is converted to
			// pixels with y measured down from the page top: with page.rect.top 10, pageHeightMM
			// 250, rectMM.top 200 and pixPerMM 4, top = 10 + (250-200)*4 = 210.
			rectMM = Util.readRect(value);
			float left = getPage().rect.left+rectMM.left*Info.pixPerMM;
			float right = getPage().rect.left+rectMM.right*Info.pixPerMM;
			float top = getPage().rect.top+(getPage().pageHeightMM-rectMM.top)*Info.pixPerMM;
			float bottom = getPage().rect.top+(getPage().pageHeightMM-rectMM.bottom)*Info.pixPerMM;
			rect.set(left, top, right, bottom);
			// if a graph is specified at the bottom and this is not a subgraph,
			// it is a movable graph
			if(rect.top > getPage().rect.height()/2f && pid == 0) isMovable = true;
		}
		else if(identifier.matches("GRAPH_ATTRIBUTES")) attrib.read(num, value);
		else if(identifier.matches("GRAPH_VISIBLE")) visible = Util.toBoolean(value);
		else if(identifier.matches("GRAPH_ACTIVE")) active = Util.toBoolean(value);
		else if(identifier.matches("GRAPH_OGL_WIDTH")) oglWidth = Float.valueOf(value);
		else if(identifier.matches("GRAPH_HIDE")) hide = Util.toBoolean(value);
		else if(identifier.matches("GRAPH_VIEW_3D")) view3d = Util.toBoolean(value);
		else if(identifier.matches("GRAPH_HIDE_AXES")) hideAxes = Util.toBoolean(value);
		else if(identifier.matches("GRAPH_EQUAL_SPACING")) equalSpacing = Util.toBoolean(value);
		else if(identifier.matches("GRAPH_VIEW_POINT")) viewPoint.read(value);
		else if(identifier.matches("GRAPH_NBR_SHAPE")) shapes = new Shape[Integer.valueOf(value)];
	}
	// draw background
	public void drawBack(Canvas canvas) {
		RectF rectF;
		// rectF starts as a copy of rect so the heading frame can be moved without touching the
		// graph rectangle.
		rectF = new RectF(rect);
		// if sub graph or depth graph, set heading rectF location
		// just above current graph
		canvas.save();
		// For sub-graphs and depth graphs, the heading band sits directly on top of the graph and
		// is headingHeightMM tall in pixels.
		if(pid > 0 || isDepth) {
			rectF.bottom = rectF.top;
			rectF.top -= getPage().headingHeightMM*Info.pixPerMM;
		}
		// draw background brush
		for(int pass=0; pass<2; pass++){
			// Pass 0 fills with the brush unless the brush is hollow. Pass 1 strokes with the pen
			// only when the pen pattern is solid. The same paint state is then used for both the
			// graph and heading rectangles.
			if(pass == 0){
				if(attrib.ctools.brush.pat == Attrib.PatStyle.PAT_HOLLOW) continue;
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(attrib.ctools.brush.color);
			}
			// draw border lines
			else if(pass == 1){
				// draw borders only for solid patterns
				if(attrib.ctools.pen.pat != Attrib.PatStyle.PAT_SOLID) continue;
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(attrib.ctools.pen.width);
				mPaint.setColor(attrib.ctools.pen.color);
	        }
			canvas.drawRect(rect, mPaint);
			// sub graph or depth graph: frame for contents heading
			if(pid > 0 || isDepth) canvas.drawRect(rectF, mPaint);
		}
		// Title
		if(titleOn && (isDepth || pid > 0)) {
			// Title x is a fraction of the graph width. Title y is offset below rect.top by (1 -
			// titlePos.y) of the page's log-top band: with y 0.95, a 20 mm band and 4 pix/mm, it
			// lands 4 pixels down.
			float x = rect.left+titlePos.x*rect.width();
			float y = rect.top+(1f-titlePos.y)*(getPage().logTop1MM-getPage().logBottom1MM)
				*Info.pixPerMM;
			canvas.save();
			// Rotates about the text anchor so angled text pivots in place. The inner save/restore
			// undoes only the rotation.
			canvas.rotate(-attrib.font.angle, x, y);
			Draw.drawText(canvas, title, x, y, attrib);
			canvas.restore();
		}				
		// axes and legends
		if(!hideAxes && (isDepth || pid > 0)){
			// draw left axis
			axes[0].draw(canvas);
			// draw right axis
			axes[1].draw(canvas);
		}
		// Balances the save made before the heading logic, leaving the canvas as the caller passed
		// it.
		canvas.restore();
		return;
	}
	// draw foreground
	public void drawFore(Canvas canvas) {
        // Nothing is drawn without a local database file, or before a site and a boring are
        // selected.
        if(!Info.dbExists) return;
		// return if no site or boring
		if(Info.currentSite.isEmpty() || Info.currentBoring.isEmpty()) return;
		// draw graph data, shapes or lines ---
		canvas.save();
		// data color
		mPaint.setColor(attrib.ctools.pen.color);
		// stratigraphy
		if(name.equals(Sql.STRATIGRAPHY)){
			// Only one branch runs: a graph named for a built-in table uses its dedicated drawer
			// even when it is a sub-graph.
			Strati.draw(canvas, this);
		}
		// sample
		else if(name.equals(Sql.SAMPLE)){
			Sample.draw(canvas, this);
		}
		// piezometer
		else if(name.equals(Sql.PIEZOMETER)){
			Piezo.draw(canvas, this);
		}
		// sub graphs
		else if(pid > 0){
			draw(canvas);
		}
		canvas.restore();
	}
	// draw
	public void draw(Canvas canvas) {
		// Proceeds when either a local database file exists or the server connection is up. The
		// branch actually used is picked later by Info.dbType.
		if(!Info.dbExists && !Info.sqlserverIsConnect) return;
		// if level, nothing to draw
		if(name.equalsIgnoreCase("NIVEAU") || name.equalsIgnoreCase("ELEVATION")
			|| name.equalsIgnoreCase("PIEDS") || name.equalsIgnoreCase("FEET")
			|| name.equalsIgnoreCase("METRES") || name.equalsIgnoreCase("METERS")){
			return;
		}
		else if(shapes == null) return;
		// check if table exists in database
		if(!Table.exists(name)) return;
		// Level and elevation scales and tables absent from the database produce no query.
		Table table = new Table(name);
		// return if fields not allocated
		if(table.fields == null) return;
		Field depth = table.getDepth(0);
		// n1 counts the leading non-shape columns, so it is the index of the first shape column: 0
		// with no depth field, 1 with one, and 2 with two depth fields or with the sample join
		// that selects DEPTH and LENGTH.
		int n1 = (depth != null) ?  1 : 0;
		Field depth2 = table.getDepth(1);
		Field sampleNoF = null;
		if(depth2 != null) n1 = 2;
		else if((sampleNoF = table.getField(Sql.SAMPLE_NO)) != null){
			n1 = 2;
		}
		// With a sample-number field, the depths come from the joined sample table as DEPTH and
		// LENGTH instead of from the graph table.
		String fieldNames;
		if(sampleNoF != null){
			fieldNames = Sql.DEPTH+", "+Sql.LENGTH;
		}
		// create a comma separated string of field names
		else if(depth != null){
			fieldNames = ""+depth.name;
			if(depth2 != null) fieldNames += ", "+depth2.name;
		}
		else fieldNames = "";
		// Property-value tables also select the property name, which later filters rows per shape
		// series. n1 becomes 3.
		if(name.equalsIgnoreCase(Sql.PROPERTY_VALUE)){
			fieldNames +=  ", "+Sql.PROPERTY;
			n1 = 3;
		}
		// append field names to query
		for(Shape shape : shapes){
			// Null, hidden and NIL shapes add no column. The row loop skips them the same way
			// without advancing its column index, so the two loops stay aligned.
			if(shape == null) continue;
			if(shape.hide) continue;
			if(shape.name.equals(Shape.NIL)) continue;
			shape.reset();
			if(!fieldNames.isEmpty()) fieldNames += ", ";
			// replace some shapes names to successive 3-values names
			if(name.equals(Sql.LIMITS) && (shape.name.equals("PL-LL") 
              || shape.name.equals("WP-WL"))){
				// Combined shape names expand to three columns. For example, PL-LL on a limits
				// table adds PL, LL and W (or the French names), and the row loop consumes exactly
				// three columns for it.
				fieldNames += (Info.frenchDatabase) ? "WP, WL, WN" : "PL, LL, W";
			}
			else if(name.equals("CONSOLIDATION") && shape.name.equals("PCMIN-PCMAX")){
				fieldNames += "PCMIN, PCMAX, PC";
			}
			else if(name.equals(Sql.ROCK_JOINT) && shape.name.equals("TYPE")){
				fieldNames += "TYPE, ALPHA, BETA";
			}
			else{
				fieldNames += shape.name;
			}
		}
		// done if no fields selected
		if(fieldNames.isEmpty()) return;
		// The result has the form "Select <depths>, <shape columns> from <table>", followed by a
		// where clause and an optional order by.
		String queryString = "Select "+fieldNames;
		String[] queryArgs = null;
		queryString +=  " from "+name;
		// The sample join matches site, boring and sample numbers between the two tables. Site and
		// boring are bound as the two parameters.
		if(sampleNoF != null){
			queryString +=  ", "+Sql.SAMPLE;
			queryString +=  " where "+name+"."+Sql.SITE_NO
				+" = ? and "+name+"."+Sql.BORING_NO+
				" = ?"+
				" and "+name+"."+Sql.SITE_NO+" = "+Sql.SAMPLE+"."+Sql.SITE_NO;
			queryString +=  " and "+name+"."+Sql.BORING_NO+" = "+Sql.SAMPLE+"."+Sql.BORING_NO;
			queryString +=  " and "+name+"."+Sql.SAMPLE_NO+" = "+Sql.SAMPLE+"."+Sql.SAMPLE_NO;
			queryArgs = new String[] {String.valueOf(Info.currentSite), String.valueOf(Info.currentBoring)};
		}
		else{
			queryString += Sql.where();
		}
		fieldNames = "";
		// Rows are ordered by the top depth, or for the sample join by DEPTH + LENGTH / 2.
		// Division binds first, so that is the sample midpoint: 3 + 1 / 2 = 3.5.
		if(depth != null && depth2 != null) fieldNames = ""+depth.name;
		else if(depth != null) fieldNames = ""+depth.name;
		else if(sampleNoF != null) fieldNames = Sql.DEPTH+" + "+Sql.LENGTH+" / 2";
		if(!fieldNames.isEmpty()) queryString +=  " order by "+fieldNames;
		// sqlite ------
		canvas.save();
		if(Info.dbType == Info.SQLITE) {
			// The database is opened read-only for each call and closed in the finally block.
			SQLiteDatabase sqliteDb = null;
			Cursor cursor = null;
			try {
				// connect
				sqliteDb = SQLiteDatabase.openDatabase(Info.databaseFileName, null,
					SQLiteDatabase.OPEN_READONLY);
				// Restores here because this return skips the final canvas.restore. The finally
				// block still runs.
				if(sqliteDb == null || !sqliteDb.isOpen()) {
					canvas.restore();
					return;
				}
				// execute the query results set
				cursor = sqliteDb.rawQuery(queryString, queryArgs);
				if(cursor != null){
					// loop through all records
					float topDepth = 0, bottomDepth = 0;
					// bottom depth of the last record read
					float lastDepth = 0;
					// Two extra passes follow the data rows. Pass count spans from the last bottom
					// depth to the page bottom and draws indent lines and polylines. Pass count+1
					// spans from the boring's total depth to the page bottom and draws the
					// end-of-boring marks.
					for(int row1=0; row1<cursor.getCount()+2; row1++){
						if(row1 < cursor.getCount() && cursor.moveToPosition(row1)){
							if(depth != null || sampleNoF != null){
								// A null depth counts as 0, and -1 marks a table with no depth
								// column. With a sample join the bottom is top plus length: 2.0 +
								// 0.5 = 2.5.
								topDepth = bottomDepth = cursor.isNull(0) ? 0 : cursor.getFloat(0);
							}
							else{
								topDepth = bottomDepth = -1;
							}
							if(depth2 != null){
								bottomDepth = cursor.isNull(1) ? 0 : cursor.getFloat(1);
							}
							else if(sampleNoF != null){
								// add sample length
								bottomDepth = topDepth+(cursor.isNull(1) ? 0 : cursor.getFloat(1));
							}
							lastDepth = bottomDepth;
						}
						// end of boring at two last indexes
						else if(row1 == cursor.getCount()){
							// Continues from the bottom of the last data row, so the closing
							// indent line joins the data.
							topDepth = lastDepth;
							bottomDepth = getPage().bottomDepthM;
						}
						else if(row1 == cursor.getCount()+1){
							topDepth = Info.currentPage.boring.totalDepth;
							bottomDepth = getPage().bottomDepthM;
						}
						else{
							topDepth = bottomDepth = -1;
						}
						// data not in depth range
						if((bottomDepth == -1 && topDepth != -1 && topDepth < getPage().minDepthM)
								|| (bottomDepth != -1 && bottomDepth < getPage().minDepthM)
								|| (topDepth != -1 && topDepth > getPage().maxDepthM)){
							// Skips an interval lying wholly above minDepthM or below maxDepthM.
							// With minDepthM 5, a row from 2 to 4 is skipped while 4 to 6 is kept.
							// The two extra passes are filtered too, so the end-of-boring marks
							// vanish when the total depth is past maxDepthM.
							continue;
						}
						// if shapes, iterate through contents of the record
						// for multiple columns shapes...
						int n2 = n1;
						// n2 restarts at the first shape column for each row. y1 carries the
						// previous shape's last text height so the next shape can draw an indent
						// line from it.
						float y1 = 0;
						for(Shape shape : shapes){
							// Skips shapes whose column would lie past the result's last column.
							if(shape == null) continue;
							// continue if no shape or hide
							if(shape.hide || shape.name.equals(Shape.NIL) || n2 >= cursor.getColumnCount()) continue;
							// draw depth line top of boring at first row
							if(row1 == 0) shape.drawTopOfBoring(canvas);
							// path or points path
							if(shape.points == null
									&& (shape.type == Shape.POLYLINE || shape.type == Shape.POLYGON)){
								// Polyline and polygon shapes get a point buffer sized to the row
								// count the first time they have none.
								shape.newPoints(cursor.getCount());
							}
							if(row1 < cursor.getCount()){
								if(name.equalsIgnoreCase(Sql.PROPERTY_VALUE)){
									// On property-value tables a shape only draws rows whose
									// property, in column 2, equals its series. Such a row is left
									// without advancing n2.
									if(!shape.series.equalsIgnoreCase(cursor.getString(2))) continue;
								}
								if(name.equals(Sql.ROCK_JOINT) && shape.name.equals("TYPE")){
									// Reads type, alpha and beta as strings, with null read as
									// empty, then moves n2 past all three columns.
									String type = cursor.isNull(n2) ? "" : cursor.getString(n2);
									String alpha =  cursor.isNull(n2+1) ? "" : cursor.getString(n2+1);
									String beta =  cursor.isNull(n2+2) ? "" : cursor.getString(n2+2);
									shape.drawJointType(canvas, topDepth, type, alpha, beta);
									n2 += 3;
								}
								else if(shape.name.equals("PL-LL") || shape.name.equals("WP-WL")
										|| shape.name.equals("PCMIN-PCMAX")){
									String value1 = cursor.isNull(n2) ? "" : cursor.getString(n2);
									String value2 = cursor.isNull(n2+1) ? "" : cursor.getString(n2+1);
									String value3 = cursor.isNull(n2+2) ? "" : cursor.getString(n2+2);
									shape.drawLimitsConso(canvas, topDepth, bottomDepth, value1, value2, value3);
									n2 += 3;
								}
								else if(shape.name.equals("ALPHA") || shape.name.equals("ANGLE")
										|| shape.name.equals(Sql.DIP)){
									shape.drawJointAngle(canvas, topDepth, 
										cursor.isNull(n2) ? "" : cursor.getString(n2));
									++n2;
								}
								else{
									Field field = table.getField(shape.name);
									if(field != null){
										// Only shapes whose name is a field of the table are
										// drawn, but n2 still advances by one so later shapes read
										// their own column.
										String value = !cursor.isNull(n2) ? cursor.getString(n2) : "";
										shape.draw(canvas, topDepth, bottomDepth, y1, value, field.getType());
										// update y1, to draw indent line at next shape
										y1 = shape.lastText.y;
									}
									++n2;
								}
							}
							// draw indent line at end of rows
							else if(row1 == cursor.getCount()){
								// draw brush color
								if(shape.type == Shape.NONE || shape.type == Shape.TEXT){
									// Text-like shapes close with an indent line when the pen is
									// not hollow and the shape has drawn something, which shows as
									// lastRect.bottom > 0.
									if(attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW && shape.lastRect.bottom > 0){
										Draw.drawIndentLine(canvas, rect, shape.lastRect.bottom, shape.lastText.y, attrib);
									}
								}
								// draw pline: if path or points_path
								else if(shape.type == Shape.POLYLINE || shape.type == Shape.POLYGON){
									if(!shape.hide && shape.points != null && shape.nbrPoints  > 0){
										canvas.save();
										// The accumulated polyline is clipped to the graph
										// rectangle so out-of-range points do not spill onto
										// neighbouring graphs.
										canvas.clipRect(rect);
										Draw.drawPLine(canvas, shape.points, 0, shape.nbrPoints, shape.type == Shape.POLYGON, shape.attrib);
										canvas.restore();
									}
								}
							}
							// draw end of boring shape
							else if(row1 > cursor.getCount()){
								shape.drawEndOfBoring(canvas);
							}
						}
					}
				}
			}
			catch(Exception e) {
				// Any failure, including a bad column or SQL error, is reported with the graph
				// name, and the method continues to the final restore.
				Util.showMessage("Graph.draw error drawing data for "+name, e.toString());
			}
			finally {
				if(cursor != null) cursor.close();
				if(sqliteDb != null) sqliteDb.close();
			}
		// sql server ------
		}
		else if(Info.dbType == Info.SQLSERVER) {
			// The server branch uses the shared JDBC connection. It requests a scrollable,
			// read-only result set and binds the site and boring parameters by 1-based index.
			PreparedStatement statement = null;
			ResultSet results = null;
			try {
				if(!Info.sqlserverIsConnect) {
					canvas.restore();
					return;
				}
				statement = Info.sqlserverConn.prepareStatement(queryString, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				if(queryArgs != null){
					for(int i=0; i<queryArgs.length; i++) statement.setString(i+1, queryArgs[i]);
				}
				results = statement.executeQuery();
				if(results != null){
					ResultSetMetaData metaData = results.getMetaData();
					// rowCount drives the same count+2 pass layout as the SQLite branch, while
					// rows are read forward with next().
					int rowCount = Sql.countNbrRows(results);
					// loop through all records
					float topDepth = 0, bottomDepth = 0;
					// bottom depth of the last record read
					float lastDepth = 0;
					for(int row=0; row<rowCount+2; row++){
						// JDBC columns are 1-based, so column 1 holds the top depth and column 2
						// the bottom depth or sample length.
						if(row < rowCount && results.next()){
							if(depth != null || sampleNoF != null){
								topDepth = bottomDepth = Sql.isColNull(results, 1) ? 0 : results.getFloat(1);
							}
							else{
								topDepth = bottomDepth = -1;
							}
							if(depth2 != null){
								bottomDepth = Sql.isColNull(results, 2) ? 0 : results.getFloat(2);
							}
							else if(sampleNoF != null){
								// add sample length
								bottomDepth = topDepth+(Sql.isColNull(results, 2) ? 0 : results.getFloat(2));
							}
							lastDepth = bottomDepth;
						}
						// end of boring at two last indexes
						else if(row == rowCount){
							topDepth = lastDepth;
							bottomDepth = getPage().bottomDepthM;
						}
						else if(row == rowCount+1){
							topDepth = Info.currentPage.boring.totalDepth;
							bottomDepth = getPage().bottomDepthM;
						}
						else{
							topDepth = bottomDepth = -1;
						}
						// data not in depth range
						if((bottomDepth == -1 && topDepth != -1 && topDepth < getPage().minDepthM)
								|| (bottomDepth != -1 && bottomDepth < getPage().minDepthM)
								|| (topDepth != -1 && topDepth > getPage().maxDepthM)){
							continue;
						}
						// if shapes, iterate through contents of the record
						// for multiple columns shapes...
						int n2 = n1;
						float y1 = 0;
						for(Shape shape : shapes){
							if(shape == null) continue;
							// continue if no shape or hide
							if(shape.hide || shape.name.equals(Shape.NIL) || n2 >= metaData.getColumnCount()) continue;
							// draw depth line top of boring at first row
							if(row == 0) shape.drawTopOfBoring(canvas);
							// path or points path
							if(shape.points == null
								&& (shape.type == Shape.POLYLINE || shape.type == Shape.POLYGON)){
								shape.newPoints(rowCount);
							}
							if(row < rowCount){
								if(name.equalsIgnoreCase(Sql.PROPERTY_VALUE)){
									// Column 3 in 1-based numbering is the property column, which
									// sits at index 2 in the SQLite branch.
									if(!shape.series.equalsIgnoreCase(results.getString(3))) continue;
								}
								if(name.equals(Sql.ROCK_JOINT) && shape.name.equals("TYPE")){
									// Pre-incrementing both converts to 1-based numbering and
									// advances n2. From n2 = 2 it reads columns 3, 4 and 5
									// (zero-based 2 to 4) and leaves n2 at 5, as the SQLite branch
									// does.
									String type = Sql.isColNull(results, ++n2) ? "" : results.getString(n2);
									String alpha =  Sql.isColNull(results, ++n2) ? "" : results.getString(n2);
									String beta =  Sql.isColNull(results, ++n2) ? "" : results.getString(n2);
									shape.drawJointType(canvas, topDepth, type, alpha, beta);
								}
								else if(shape.name.equals("PL-LL") || shape.name.equals("WP-WL")
									|| shape.name.equals("PCMIN-PCMAX")){
									String value1 = Sql.isColNull(results, ++n2) ? "" : results.getString(n2);
									String value2 = Sql.isColNull(results, ++n2) ? "" : results.getString(n2);
									String value3 = Sql.isColNull(results, ++n2) ? "" : results.getString(n2);
									shape.drawLimitsConso(canvas, topDepth, bottomDepth, value1, value2, value3);
								}
								else if(shape.name.equals("ALPHA") || shape.name.equals("ANGLE")
									|| shape.name.equals(Sql.DIP)){
									shape.drawJointAngle(canvas, topDepth, 
										Sql.isColNull(results, ++n2) ? "" : results.getString(n2));
								}
								else{
									Field field = table.getField(shape.name);
									if(field != null){
										// Reads n2+1 without pre-incrementing, then advances n2 by
										// one below.
										String value = Sql.isColNull(results, n2+1) ? "" : results.getString(n2+1);
										shape.draw(canvas, topDepth, bottomDepth, y1, value, field.getType());
										// update y1, to draw indent line at next shape
										y1 = shape.lastText.y;
									}
									++n2;
								}
							}
							// draw indent line at end of rows
							else if(row == rowCount){
								// draw brush color
								if(shape.type == Shape.NONE || shape.type == Shape.TEXT){
									if(attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW && shape.lastRect.bottom > 0){
										Draw.drawIndentLine(canvas, rect, shape.lastRect.bottom, shape.lastText.y, attrib);
									}
								}
								// draw pline: if path or points_path
								else if(shape.type == Shape.POLYLINE || shape.type == Shape.POLYGON){
									if(!shape.hide && shape.points != null && shape.nbrPoints  > 0){
										canvas.save();
										canvas.clipRect(rect);
										Draw.drawPLine(canvas, shape.points, 0, shape.nbrPoints, shape.type == Shape.POLYGON, shape.attrib);
										canvas.restore();
									}
								}
							}
							// draw end of boring shape
							else if(row > rowCount){
								shape.drawEndOfBoring(canvas);
							}
						}
					}
				}
			}
			catch(Exception e) {
				Util.showMessage("Graph.draw error drawing data for "+
					name, e.toString());
			}
			finally {
				// Closing failures are ignored so that the canvas restore below still happens.
				try {
					if(results != null) results.close();
					if(statement != null) statement.close();
				}
				catch(SQLException e) {
				}
			}
		}
		// Balances the save made before the database branch. The early returns restore the canvas
		// themselves.
		canvas.restore();
	}
	// get a shape by id
	public Shape getShape(int id) {
		// Looks the shape up in the shapes array by its id.
		return Shape.get(shapes, id);
	}
	// get a shape by name
	public Shape getShape(String name) {
		return Shape.get(shapes, name);
	}
	// get the position of a value on the given axis
	public float getXY(int axisId, float value) {
		// axisId must index an assigned entry of axes, from 0 to NBR_AXES-1. The axis maps the
		// data value to a drawing coordinate.
		return axes[axisId].getXY(value);
	}
	/**
	 * Linear search that skips null entries and returns the first graph with the given id, or null
	 * when the array is null or has no match.
	 */
	public static Graph get(Graph[] graphs, int graphId) {
		if(graphs != null){
			for(Graph graph : graphs){
				if(graph == null) continue;
				if(graph.id == graphId) return graph;
			}
		}
		return null;
	}
	public static Graph get(Graph[] graphs, String graphName) {
		if(graphs != null){
			for(Graph graph : graphs){
				if(graph == null) continue;
				// The name comparison ignores case, so names read upper-cased by read still match
				// lower-case queries.
				if(graph.name.equalsIgnoreCase(graphName)) return graph;
			}
		}
		return null;
	}
}

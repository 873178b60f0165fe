/*
 * Loads fill patterns from a text file into Info.patterns and paints them tiled over a rectangle.
 * readFile walks the file line by line: a header line sizes the array, each "*****" line starts a
 * new Pattern, and every other line goes to read. read is a row-driven state machine whose
 * position lives in static fields that are shared by all instances, so patterns must be fed one
 * after another. A pattern's draw clips the canvas and paints its hatches, then grains, then
 * objects, each scaled from millimetres to pixels by Info.pixPerMM.
 */
package com.teldaro.geotab;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class Pattern
{
	/**
	 * Array size used by readFile when the header's count is missing, not positive, or larger than
	 * this.
	 */
	public static final int MAX_NBR_PATTERNS = 200;
	/**
	 * Per-pattern caps on each section; read clamps a section header's item count to the limit for
	 * its type.
	 */
	public static final int MAX_NBR_OBJECTS = 10;
	public static final int MAX_NBR_HATCHES = 5;
	public static final int MAX_NBR_GRAINS = 5;

	/**
	 * Chosen from codes 0 to 3 in a grain's first row, in declaration order.
	 */
	public static enum GrainType
	{
		CIRCLE, RECT, TRIANGLE, ROCK,
	};

	public static enum LayerType
	{
		OBJECT,
		HATCH,
		GRAIN,
	};

	/**
	 * Matched by get(int); parsed from the first row after a separator.
	 */
	public int id;
	public String name = "";
	public String title = "";
	public int dx, dy; // length unit: 'mm'
	public RectF rect;
	public int nbrObjects = 0;
	public int nbrHatches = 0;
	public int nbrGrains = 0;
	/**
	 * Arrays are sized from the section header, and the nbr counters say how many entries read has
	 * filled so far.
	 */
	public Obj[] objects;
	public Hatch[] hatches;
	public Grain[] grains;

	/**
	 * One shape that is repeated in every tile of the pattern; coordinates are in mm with y
	 * positive up from the tile's bottom-left corner.
	 */
	public class Obj
	{
		/**
		 * Codes compared with the value in the object's first row; draw paints LINE, RECT, OVAL,
		 * POLYLINE and POLYGON and ignores other codes.
		 */
		public static final int NONE = 0;
		public static final int LINE = 1;
		public static final int RECT = 2;
		public static final int OVAL = 4;
		public static final int POLYLINE = 5;
		public static final int POLYGON = 6;
		public static final int TEXT = 9;
		public static final int SELECT = 21;

		public static final int SIZE_TEXT_BOX = 6;
		public static final int MAX_NBR_POINTS = 365;
		public static final int NBR_HANDLES = 10;
		
		public int id;
		public int type;
		public int dx, dy; // polygon offset, length unit: 'mm'
		public float angle;
		public int nbrPoints;
		public boolean modified;
		public PointF pos = new PointF();
		public PointF points[] = new PointF[MAX_NBR_POINTS]; // object points
		public PointF pnts[] = new PointF[MAX_NBR_POINTS];
		public PointF point3[] = new PointF[3];
		public PointF pnt3[] = new PointF[3];
		public PointF box[] = new PointF[SIZE_TEXT_BOX + 1];
		public PointF handles[] = new PointF[NBR_HANDLES];
		/**
		 * For RECT, passed to drawRoundRect as the x and y corner sizes after scaling to pixels.
		 */
		public PointF pointC = new PointF(); // size
		public PointF pntC = new PointF();
		public Attrib attrib = new Attrib();
		/**
		 * Box in mm for RECT and OVAL; read stores its top and bottom negated, so adding the tile
		 * origin plus DY gives screen pixels directly.
		 */
		public RectF rect = new RectF();
		public RectF rct = new RectF();

		/**
		 * Repeats the shape once per dx by dy mm tile, starting at the top-left of r; a color of
		 * -1 keeps the shape's own pen and brush colors.
		 */
		public void draw(Canvas canvas, RectF r, int color)
		{
			PointF[] p;
			RectF bounds;
			PointF point = new PointF();
			PointF size = new PointF();
			Attrib attr = new Attrib(attrib);

			float pixPerMM = Info.pixPerMM;

			float DX = dx * pixPerMM;
			float DY = dy * pixPerMM;
			// Tiles under 2 px are skipped, which also stops the tile loops from never advancing
			// when dx or dy is zero.
			if (DX < 2 || DY < 2)
				return;

			// Pixel points are allocated once and overwritten for each tile.
			p = new PointF[nbrPoints];
			bounds = new RectF(rect);

			for (int i = 0; i < nbrPoints; ++i)
				p[i] = new PointF();

			if (color != -1)  // -1: keep the object's own colors
			{
				attr.ctools.brush.color = color;
				attr.ctools.pen.color = color;
			}
			// Tiles start at r's top-left and step by whole cells; the caller's clip trims tiles
			// that run past r.
			for (point.y = r.top; point.y < r.bottom; point.y += DY)
				for (point.x = r.left; point.x < r.right; point.x += DX)
				{
					bounds.left = point.x + rect.left * pixPerMM;
					bounds.right = point.x + rect.right * pixPerMM;
					// Example: pixPerMM 4, dy 5 mm gives DY 20; a shape top of 3 mm is stored as
					// -3, so in the first row the top is 0 - 12 + 20 = 8 px.
					bounds.top = point.y + rect.top * pixPerMM + DY;
					bounds.bottom = point.y + rect.bottom * pixPerMM + DY;

					for (int i = 0; i < nbrPoints; ++i)
					{
						p[i].x = point.x + points[i].x * pixPerMM;
						// Example: with DY 20, a point 2 mm up lands at 0 - 8 + 20 = 12 px from
						// the tile's top.
						p[i].y = point.y - points[i].y * pixPerMM + DY;  // y is positive up in pattern
					}

					switch (type)
					{
						case LINE:
						// LINE uses only the first two points.
						Draw.drawPLine(canvas, p, 0, 2, false, attr);
						break;

						case RECT:
						size.x = pointC.x * pixPerMM;
						size.y = pointC.y * pixPerMM;
						Draw.drawRoundRect(canvas, bounds, size.x, size.y, attr);
						break;

						case OVAL:
						Draw.drawOval(canvas, bounds, attr);
						break;

						case POLYLINE:
						Draw.drawPLine(canvas, p, 0, nbrPoints, false, attr);
						break;

						case POLYGON:
						Draw.drawPLine(canvas, p, 0, nbrPoints, true, attr);
						break;
					}
				}
		}
	}

	/**
	 * A family of parallel lines at a given angle and spacing, all drawn with one pen.
	 */
	public class Hatch
	{
		Attrib attrib = new Attrib();
		int angle;
		float spacing;
		float offset;

		/**
		 * Sweeps lines across r starting at one bottom corner, stepping perpendicular to the line
		 * direction until the swept distance reaches l.
		 */
		public void draw(Canvas canvas, RectF r, int color)
		{
			Attrib attr = new Attrib(attrib);
			double a, c, s, l, x;
			double pixPerMM = Info.pixPerMM;

			PointF[] p = new PointF[5];
			a = angle;
			// Folds the angle into -90 to 90 degrees, since a line at a and at a + 180 is the
			// same; for example 135 becomes -45.
			while (a > 90)
				a -= 180;
			while (a < -90)
				a += 180;
			a = Math.toRadians(a);
			// Width plus height is longer than r's diagonal, so each line, drawn l mm each way
			// from its base point, spans the whole rectangle.
			l = (r.width() + r.height()) / pixPerMM; // extend line to avoid areas of clipped hatch lines
			x = offset;

			for (int i = 0; i < 5; i++)
				p[i] = new PointF();

			// Lines with a positive angle sweep up and to the left, so they start from the
			// bottom-right corner; negative angles sweep up and right from the bottom-left.
			p[0].x = a < 0 ? r.left : r.right;
			p[0].y = r.bottom;

			if (color != -1)
				attr.ctools.pen.color = color;

			// Example: r of 100 by 60 px at 4 px per mm gives l = 40 mm; with offset 1 and spacing
			// 2 lines fall at 1, 3, ... 39 mm, 20 lines.
			while (x < l)
			{
				s = Math.sin(a);
				c = Math.cos(a);
				// p[1] moves x mm from the corner along (-sin a, -cos a), perpendicular to the
				// line direction (cos a, -sin a); screen y grows downward, so a positive angle
				// rises to the right.
				p[1].x = p[0].x - (float)(x * pixPerMM * Math.sin(a));
				p[1].y = p[0].y - (float)(x * pixPerMM * Math.cos(a));
				p[2].x = p[1].x - (float)(l * pixPerMM * Math.cos(a));
				p[2].y = p[1].y + (float)(l * pixPerMM * Math.sin(a));
				p[3].x = p[1].x + (float)(l * pixPerMM * Math.cos(a));
				p[3].y = p[1].y - (float)(l * pixPerMM * Math.sin(a));
				Draw.drawLine(canvas, p[2].x, p[2].y, p[3].x, p[3].y, attr);
				x += Math.max(0.1, spacing);  // limit to min 0.1 mm spacing
			}
		}
	}

	/**
	 * Small filled shapes scattered on a jittered grid.
	 */
	public class Grain
	{
		GrainType type;
		Attrib attrib = new Attrib();
		float spacingMin;
		float spacingMax;
		float diameter;

		/**
		 * Draws one grain of pixel size d centred on x, y, using the grain's own attrib.
		 */
		public void drawOne(Canvas canvas, float x, float y, float d)
		{
			RectF r;
			PointF[] p;
			float l, t, rt, b;
			Attrib attr = new Attrib(attrib);

			l = x - d / 2;
			t = y - d / 2;
			rt = x + d / 2;
			b = y + d / 2;
			r = new RectF(l, t, rt, b);

			p = new PointF[8];
			for (int i = 0; i < 8; i++)
				p[i] = new PointF();

			if (type == GrainType.CIRCLE)
				Draw.drawOval(canvas, r, attr);

			else if (type == GrainType.RECT)
				Draw.drawRect(canvas, r, attr);

			else if (type == GrainType.TRIANGLE)
			{
				// Base along the bottom edge of the box, apex at the top centre.
				p[0].y = p[1].y = b;
				p[2].y = t;
				p[0].x = l;
				p[1].x = rt;
				p[2].x = x;
				Draw.drawPLine(canvas, p, 0, 3, true, attr);
			}

			else if (type == GrainType.ROCK)  // random shape
			{
				// Eight vertices around the centre, each at its own random radius; a type of null,
				// from a code outside 0 to 3, matches no branch and draws nothing.
				for (int i = 0; i < 8; ++i)
				{
					double ddr = Math.random();
					// Example: d 10 gives 10 * 0.3 to just under 10 * 0.5, floored to 3 or 4, plus
					// 1, so a radius of 4 or 5 px.
					float dr = (float)Math.floor(d * (0.3 + 0.2 * ddr)) + 1;  // dr > 0
					
					if (i == 0)  // top
					{
						p[0].x = x;
						p[0].y = y + dr;
					}
					else if (i == 1)  // bottom
					{
						p[4].x = x;
						p[4].y = y - dr;
					}
					else if (i == 2)  // right
					{
						p[2].x = x + dr;
						p[2].y = y;
					}
					else if (i == 3)  // left
					{
						p[6].x = x - dr;
						p[6].y = y;
					}
					else if (i == 4)  // top right
					{
						// 0.7071 is cos 45 degrees, putting the diagonal vertices on the same
						// circle as the axis ones.
						p[1].x = x + dr * 0.7071f;
						p[1].y = y + dr * 0.7071f;
					}
					else if (i == 5)  // top left
					{
						p[7].x = x - dr * 0.7071f;
						p[7].y = y + dr * 0.7071f;
					}
					else if (i == 6)  // bottom right
					{
						p[3].x = x + dr * 0.7071f;
						p[3].y = y - dr * 0.7071f;
					}
					else if (i == 7)  // bottom left
					{
						p[5].x = x - dr * 0.7071f;
						p[5].y = y - dr * 0.7071f;
					}
				}
				// The vertices are written into p out of loop order so that p[0] to p[7] go around
				// the centre and the closed polyline does not cross itself.
				Draw.drawPLine(canvas, p, 0, 8, true, attr);
			}
		}

		public void draw(Canvas canvas, RectF r, int color)
		{
			float ys, xs;
			Attrib attr = new Attrib(attrib);
			double pixPerMM = Info.pixPerMM;
			float smin = spacingMin * (float)pixPerMM;
			float smax = spacingMax * (float)pixPerMM;
			float rmin = diameter * (float)pixPerMM;
			// A grain under 1 px or a maximum spacing under 1 px is not drawn at all.
			if (rmin < 1 || smax < 1)
				return;
			// Grid step is at least the diameter, so cells are never narrower than a grain.
			xs = Math.max(smin, rmin);
			if (xs < 1)
				return;
			// Jitter range is how far the maximum spacing exceeds the step, at least 2 px;
			// example: spacings 1 and 3 mm, diameter 0.5 mm at 4 px per mm give step 4 and jitter
			// max(2, 12 - 4) = 8.
			ys = Math.max(2, Math.max(xs, smax) - xs);

			if (color != -1)
			{
				attr.ctools.brush.color = color;
				attr.ctools.pen.color = color;
			}

			// Rows and columns start ys before the edge, so grains jittered by 0..ys still cover
			// the top and left borders.
			// drawOne copies attrib, so attr is put in its place while the grains are drawn.
			Attrib saved = attrib;
			attrib = attr;
			try
			{
				// Rows and columns also run xs/2 past the right and bottom edges, so those borders
				// are covered too.
				for (float y = r.top + (xs / 2 - ys); y < r.bottom + xs / 2; y += xs)
					for (float x = r.left + (xs / 2 - ys); x < r.right + xs / 2; x += xs)
						drawOne(canvas, (float)(ys * Math.random()) + x, (float)(y + ys * Math.random()), rmin);
			}
			finally
			{
				// Restored in finally so the grain keeps its own colors even if drawing throws.
				attrib = saved;
			}
		}
	}

	/**
	 * Fields stay at their defaults until read fills them.
	 */
	public Pattern()
	{
	}

	/**
	 * Rebuilds Info.patterns from the file; read errors are logged and leave whatever patterns
	 * were parsed before the error.
	 */
	public static void	readFile(File file)
	{
		String par[];
		String line;
		Pattern p = null;
		FileInputStream fi = null;
		boolean readTitle = true;

		try
		{
			fi = new FileInputStream(file);
			BufferedReader bufferedReader
				 = new BufferedReader(new InputStreamReader(fi, "ISO8859_1"));

			// The count and the shared parser state are reset so that a second load starts clean.
			Info.nbrPatterns = 0;
			mRow = 0;
			mTypeItem = -1;
			mNbrItems = 0;

			while ((line = bufferedReader.readLine()) != null)
			{
				if (line.isEmpty())
				{
					continue;
				}
				// First non-empty line: the version followed by the number of patterns.
				if (readTitle)  // read title row
				{
					int nbrPat = 0;
					par = line.split("\\s+");
					if (par == null)
						break;
					int patCnt = 0;
					for (String s : par)
					{
						// Split on an untrimmed line with leading blanks yields an empty first
						// token, which is skipped here.
						if (s == null || s.isEmpty())
							continue;  // skip empty strings

						if (patCnt == 0)  // version
						{
							// The version is parsed but not kept.
							float f = Float.valueOf(s);
						}
						else if (patCnt == 1)  // nbrPatterns
						{
							nbrPat = Integer.valueOf(s);
						}
						++patCnt;
					}
					// Example: "1.0 350" or just "1.0" both give an array of 200.
					if (nbrPat <= 0 || nbrPat > MAX_NBR_PATTERNS)
						nbrPat = MAX_NBR_PATTERNS;
					Info.patterns = new Pattern[nbrPat];

					readTitle = false;
				}
				else
				{
					if (line.contains("*****"))
					{
						// Stops reading as soon as one separator too many appears, keeping the
						// patterns already read.
						if (Info.patterns == null || Info.nbrPatterns == Info.patterns.length)
						{
							Util.showMessage(Info.getContext(), "Reading Pattern File", "Maximum number of patterns (" + MAX_NBR_PATTERNS + ") reached");
							break;  // loop
						}
						else
						{
							p = Info.patterns[Info.nbrPatterns++] = new Pattern();
							// Each pattern restarts at row 0, while mTypeItem and mNbrItems carry
							// over until the next section header replaces them.
							mRow = 0;
						}
					}
					else if (p != null)
					{
						// Lines before the first separator have no pattern and are dropped.
						p.read(line.trim());
					}
				}
			}
			bufferedReader.close();
		}
		catch (FileNotFoundException e)
		{
			Log.e("Pattern class", "File not found: " + e.toString());
		}
		catch (IOException e)
		{
			Log.e("Pattern class", "Error reading file: " + e.toString());
		}
		finally
		{
			if (fi != null)
			try
			{
				fi.close();
			}
			catch (IOException e)
			{
				Log.e("Pattern class", "Error closing file: " + e.toString());
			}
		}
	}

	/**
	 * Parser position shared by every Pattern; read is only valid while one pattern at a time is
	 * being fed.
	 */
	private static int mRow = 0;
	private static int mTypeItem = -1;
	private static int mNbrItems = 0;

	/**
	 * Consumes one line and advances mRow; after a section's last item it returns to row 5, so
	 * sections of any type may follow each other.
	 */
	public void read(String line)
	{
		String par[];
		par = line.split("\\s+");  // split by whitespace to strings, '\\s+' handles multiple whitespace
		if (par == null)
			return;

		// Rows 0 to 4 are header rows; row 4 is consumed without storing anything.
		if (mRow < 5)  // read pattern general data
		{
			if (mRow == 0)
			{
				// The whole line is parsed, so the row must hold a single integer.
				id = Integer.valueOf(line);
			}
			else if (mRow == 1)
			{
				name = line.toUpperCase();
			}
			else if (mRow == 2)
			{
				title = line;
			}
			else if (mRow == 3)
			{
				int pCnt = 0;
				for (String s : par)
				{
					if (s == null || s.isEmpty())
						continue;  // next item
					if (pCnt == 0)
					{
						dx = Integer.valueOf(s);
					}
					else if (pCnt == 1)
					{
						dy = Integer.valueOf(s);
					}
					++pCnt;
				}
			}

			++mRow;
		}
		else if (mRow == 5)  // read number of items
		{
			int pCnt = 0;
			for (String s : par)
			{
				if (s == null || s.isEmpty())
					continue;

				if (pCnt == 0)
				{
					mTypeItem = Integer.valueOf(s);
				}
				else if (pCnt == 1)
				{
					mNbrItems = Integer.valueOf(s);
				}
				++pCnt;
			}

			// Type 0 is objects, 1 hatches, and any other value gets the grain limit.
			int maxItems = mTypeItem == 0 ? MAX_NBR_OBJECTS : mTypeItem == 1 ? MAX_NBR_HATCHES : MAX_NBR_GRAINS;
			if (mNbrItems < 0)
				mNbrItems = 0;
			else if (mNbrItems > maxItems)
				mNbrItems = maxItems;

			if (mTypeItem == 0 && mNbrItems > 0)
			{
				objects = new Obj[mNbrItems];
				nbrObjects = 0;
			}
			else if (mTypeItem == 1 && mNbrItems > 0)
			{
				hatches = new Hatch[mNbrItems];
				nbrHatches = 0;
			}
			else if (mTypeItem == 2 && mNbrItems > 0)
			{
				grains = new Grain[mNbrItems];
				nbrGrains = 0;
			}

			// An empty section stays on row 5, so the next line is read as another section header.
			if (mNbrItems == 0)
				mRow = 5;
			else					 
				mRow = 6;
		}
		else if (mTypeItem == 0)  // read pattern object data
		{
			if (mRow == 6)
			{
				// The object records the pattern's cell size, which its draw uses as the tile
				// step.
				objects[nbrObjects++] = new Obj();
				objects[nbrObjects - 1].type = Integer.valueOf(line);
				objects[nbrObjects - 1].dx = dx;
				objects[nbrObjects - 1].dy = dy;

				mRow++;
			}
			else if (mRow == 7)
			{
				int pCnt = 0;
				for (String s : par)
				{
					if (s == null || s.isEmpty())
						continue;
					if (s == null || s.isEmpty())
						continue;
					if (pCnt == 0)
					{
						objects[nbrObjects - 1].rect.top = -Float.valueOf(s);  // y is positive up in pattern so negate
					}
					else if (pCnt == 1)
					{
						objects[nbrObjects - 1].rect.left = Float.valueOf(s);
					}
					else if (pCnt == 2)
					{
						objects[nbrObjects - 1].rect.bottom = -Float.valueOf(s);
					}
					else if (pCnt == 3)
					{
						objects[nbrObjects - 1].rect.right = Float.valueOf(s);
					}
					else if (pCnt == 4)
					{
						objects[nbrObjects - 1].pointC.x = Float.valueOf(s);
					}
					else if (pCnt == 5)
					{
						objects[nbrObjects - 1].pointC.y = Float.valueOf(s);
					}

					++pCnt;
				}
				mRow++;
			}
			else if (mRow == 8)
			{
				int pCnt = 0;
				for (String s : par)
				{
					if (s == null || s.isEmpty())
						continue;
					if (pCnt == 0)
					{
						objects[nbrObjects - 1].attrib.ctools.pen.width = Integer.valueOf(s);
					}
					else if (pCnt == 1)
					{
						objects[nbrObjects - 1].attrib.ctools.pen.pat = Attrib.PatStyle.fromInteger(Integer.valueOf(s));
					}
					else if (pCnt == 2)
					{
						objects[nbrObjects - 1].attrib.ctools.pen.color = Attrib.colorFromXVT(Integer.valueOf(s));
					}
					else if (pCnt == 3)
					{
						objects[nbrObjects - 1].attrib.ctools.brush.pat = Attrib.PatStyle.fromInteger(Integer.valueOf(s));
					}

					++pCnt;
				}
				mRow++;
			}
			else if (mRow == 9)
			{
				int n = Integer.valueOf(line);
				// Clamped to 0 to 365; a count of 0 skips the point rows and moves to the next
				// object or header.
				objects[nbrObjects - 1].nbrPoints = Math.max(0, Math.min(n, Obj.MAX_NBR_POINTS));
				if (objects[nbrObjects - 1].nbrPoints > 0)
					mRow++;
				else if (nbrObjects < mNbrItems)
					mRow = 6;
				else
					mRow = 5;
			}
			else  // point data
			{
				// Point rows start at 10, so pnt counts from 1; example: 3 points occupy rows 10
				// to 12, and at row 12 pnt is 3 and the object ends.
				int pnt = mRow - 9;
				if (pnt <= objects[nbrObjects - 1].points.length)
					objects[nbrObjects - 1].points[pnt - 1] = Util.readPoint(line);
				if (pnt >= objects[nbrObjects - 1].nbrPoints)
				{
					if (nbrObjects < mNbrItems)
						mRow = 6;
					else
						mRow = 5;
				}
				else
					mRow++;
			}
		}
		else if (mTypeItem == 1)  // read pattern hatch data
		{
			// First hatch row: pen width, style and color; the second row holds angle, spacing and
			// offset.
			if (mRow == 6)
			{
				hatches[nbrHatches++] = new Hatch();
				int pCnt = 0;
				for (String s : par)
				{
					if (s == null || s.isEmpty())
						continue;
					if (pCnt == 0)
					{
						hatches[nbrHatches - 1].attrib.ctools.pen.width = Integer.valueOf(s);
					}
					else if (pCnt == 1)
					{
						hatches[nbrHatches - 1].attrib.ctools.pen.style = Attrib.PenStyle.fromInteger(Integer.valueOf(s));
					}
					else if (pCnt == 2)
					{
						hatches[nbrHatches - 1].attrib.ctools.pen.color = Attrib.colorFromXVT(Integer.valueOf(s));
					}

					++pCnt;
				}
				mRow++;
			}
			else if (mRow == 7)
			{
				int pCnt = 0;
				for (String s : par)
				{
					if (s == null || s.isEmpty())
						continue;
					if (pCnt == 0)
					{
						hatches[nbrHatches - 1].angle = Integer.valueOf(s);
					}
					else if (pCnt == 1)
					{
						hatches[nbrHatches - 1].spacing = Float.valueOf(s);
					}
					else if (pCnt == 2)
					{
						hatches[nbrHatches - 1].offset = Float.valueOf(s);
					}

					++pCnt;
				}
				if (nbrHatches < mNbrItems)
					mRow = 6;
				else
					mRow = 5;
			}
		}
		else if (mTypeItem == 2)  // read pattern grain data
		{
			if (mRow == 6)
			{
				// First grain row: shape code; then pen width, pen color, brush pattern, brush
				// color; then minimum spacing, maximum spacing, diameter.
				grains[nbrGrains++] = new Grain();
				int i = Integer.valueOf(line);
				if (i == 0)
					grains[nbrGrains - 1].type = GrainType.CIRCLE;
				else if (i == 1)
					grains[nbrGrains - 1].type = GrainType.RECT;
				else if (i == 2)
					grains[nbrGrains - 1].type = GrainType.TRIANGLE;
				else if (i == 3)
					grains[nbrGrains - 1].type = GrainType.ROCK;
				mRow++;
			}
			else if (mRow == 7)
			{
				int pCnt = 0;
				for (String s : par)
				{
					if (s == null || s.isEmpty())
						continue;
					if (pCnt == 0)
					{
						grains[nbrGrains - 1].attrib.ctools.pen.width = Integer.valueOf(s);
					}
					else if (pCnt == 1)
					{
						grains[nbrGrains - 1].attrib.ctools.pen.color = Attrib.colorFromXVT(Integer.valueOf(s));
					}
					else if (pCnt == 2)
					{
						grains[nbrGrains - 1].attrib.ctools.brush.pat = Attrib.PatStyle.fromInteger(Integer.valueOf(s));
					}
					else if (pCnt == 3)
					{
						grains[nbrGrains - 1].attrib.ctools.brush.color = Attrib.colorFromXVT(Integer.valueOf(s));
					}
					++pCnt;                     
				}
				mRow++;
			}
			else if (mRow == 8)
			{
				int pCnt = 0;
				for (String s : par)
				{
					if (s == null || s.isEmpty())
						continue;
					if (pCnt == 0)
					{
						grains[nbrGrains - 1].spacingMin = Float.valueOf(s);
					}
					else if (pCnt == 1)
					{
						grains[nbrGrains - 1].spacingMax = Float.valueOf(s);
					}
					else if (pCnt == 2)
					{
						grains[nbrGrains - 1].diameter = Float.valueOf(s);
					}
					++pCnt;
				}
				if (nbrGrains < mNbrItems)
					mRow = 6;
				else
					mRow = 5;
			}
		}
	}

	/**
	 * Clipping to r keeps the overhanging tiles, lines and grains inside; hatches end up beneath
	 * grains, and grains beneath objects.
	 */
	public void draw(Canvas canvas, RectF r, int color)
	{
		canvas.save();
		canvas.clipRect(r);
		if (hatches != null)
		for (Hatch h : hatches)
			if (h != null)
				h.draw(canvas, r, color);

		if (grains != null)
		for (Grain g : grains)
			if (g != null)
				g.draw(canvas, r, color);

		if (objects != null)
		for (Obj o : objects)
			if (o != null)
				o.draw(canvas, r, color);
		canvas.restore();
	}

	/**
	 * Returns the first pattern with this id in array order, or null.
	 */
	static public Pattern get(int id)
	{
		if (Info.patterns != null)
		for (Pattern p : Info.patterns)
			if (p != null && p.id == id)
				return p;
		return null;
	}

	/**
	 * Needs at least 3 characters, then returns the first pattern whose upper-case name contains
	 * the upper-cased text; for example "abc" matches a name "XABCY".
	 */
	static public Pattern get(String s)
	{
		if (s.length() < 3)
			return null;
		if (Info.patterns != null)
		for (Pattern p : Info.patterns)
			if (p != null && p.name.contains(s.toUpperCase()))  // contains name not title
				return p;
		return null;
	}
}

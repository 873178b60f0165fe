/*
 * Loads marker symbols from a text file into the shared Info.markers array and draws them on an
 * Android Canvas. readFile reads one header line that gives the marker count. Each later line
 * containing "*****" starts a new Marker, and the trimmed lines after it are fed to read. read is
 * a line-by-line state machine driven by the static counters mRow and mNbrItems, so it depends on
 * readFile resetting mRow at each separator and reading one file at a time. draw scales each Obj
 * from millimetres to screen pixels and draws it by type, and the two get methods look a marker up
 * by id or by name.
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
import java.util.Arrays;

public class Marker {

  /**
   * One shape of a marker, with geometry in millimetres relative to the marker origin; draw only
   * renders LINE, POLYLINE, POLYGON, RECT and OVAL, and any other type code draws nothing.
   */
  public class Obj {
    public static final int NONE   = 0;
    public static final int LINE   = 1;
    public static final int RECT   = 2;
    public static final int OVAL   = 4;
    public static final int POLYLINE = 5;
    public static final int POLYGON  = 6;
    public static final int SIZE_TEXT_BOX = 6;
    public static final int TEXT   = 9;

    public static final int SELECT = 21;

    public static final int MAX_NBR_POINTS = 365; // 6*60+5
    public static final int NBR_HANDLES    = 10; // max. number of handles

    public float       version = 8.08F;
    public int         id;
    public int         handle;
    public int         type;
    public boolean     modified;
    public int         nbrPoints;
    public float       angle;
    public PointF      pos = new PointF();
    /**
     * points holds map-oriented coordinates (y up) filled by read, only the first nbrPoints
     * entries are set; pnts is scratch space that draw fills with pixel coordinates.
     */
    public PointF[]    points = new PointF[MAX_NBR_POINTS];
    public PointF[]    pnts = new PointF[MAX_NBR_POINTS];
    public PointF[]    point3 = new PointF[3];
    public PointF[]    pnt3 = new PointF[3];
    public PointF[]    box = new PointF[7];
    public PointF[]    handles = new PointF[NBR_HANDLES];
    public PointF      pointC = new PointF();                       // corner points for rounded rectangle
    public PointF      pntC = new PointF();                         // corner points for rounded rectangle (scaled)
    public Graph       graph;
    public Attrib      attrib = new Attrib();
    public RectF       rect = new RectF();
    public RectF       rct = new RectF();                                // rectangle (absolute)

    /**
     * C is the screen anchor in pixels, Kx an extra scale factor, angle the rotation in degrees
     * about C, and color -1 keeps the stored pen and brush colors while any other value overrides
     * both.
     */
    public void draw(Canvas cv, PointF C, float Kx, float angle, int color) {
      Attrib ats = new Attrib(attrib);                                      // copy attributes
      ats.markerId = 0;
      float pixPerMM = Info.pixPerMM;

      // The save/restore pair keeps the rotation from affecting whatever is drawn on the canvas
      // afterwards.
      cv.save();
      if (angle != 0)
        cv.rotate(-angle, C.x, C.y);

      for (int i = 0; i < nbrPoints; i++)
        pnts[i] = new PointF();                                             // create point arrays

      // rect y values were already negated when read, so no sign flip here; e.g. left 2 mm,
      // pixPerMM 10, Kx 1.5, C.x 100 gives 2*10*1.5+100 = 130 px.
      rct.left    = rect.left * pixPerMM * Kx + C.x;
      rct.top     = rect.top * pixPerMM * Kx + C.y;
      rct.right   = rect.right * pixPerMM * Kx + C.x;
      rct.bottom  = rect.bottom * pixPerMM * Kx + C.y;

      if (color != -1) {                                                      // set drawing color
        ats.ctools.brush.color = color;
        ats.ctools.pen.color = color;
      }

      for (int i = 0; i < nbrPoints; i++) {                                   // set points (in pixel, absolute screen coordinates)
        pnts[i].x = points[i].x * pixPerMM * Kx + C.x;
        pnts[i].y = -points[i].y * pixPerMM * Kx + C.y;                                             // on screen y is opposite to map y
      }

      switch (type) {
        case Obj.LINE:
          // A LINE uses only the first two points regardless of nbrPoints.
          Draw.drawPLine(cv, pnts, 0, 2, false, ats);
          break;
        case Obj.POLYLINE:
          Draw.drawPLine(cv, pnts, 0, nbrPoints, false, ats);
          break;
        case Obj.POLYGON:
          Draw.drawPLine(cv, pnts, 0, nbrPoints, true, ats);
          break;
        case Obj.RECT:
          // Corner radii are sizes, so they are scaled but not offset by C.
          pntC.x = pointC.x * pixPerMM * Kx;
          pntC.y = pointC.y * pixPerMM * Kx;
          Draw.drawRoundRect(cv, rct, pntC.x, pntC.y, ats);
          break;
        case Obj.OVAL:
          Draw.drawOval(cv, rct, ats);
          break;
      }
      cv.restore();
    }
  } // end class Obj


  public static final int      MAX_NBR_MARKERS = 200;
  /**
   * Parser state shared by all instances: mRow is the current line position within a marker block,
   * mNbrItems the object count declared by the marker being read.
   */
  private static int           mRow;
  private static int           mNbrItems;
  public int         id;
  public String      name = "";
  public String      title = "";
  public RectF       rect;
  public int         dx, dy;                              // delta x,y
  public int         nbrObjects = 0;
  public Obj[]       objects;


  // read file with marker definitions
  public static void readFile(File file) {
    FileInputStream fis = null;
    BufferedReader br;
    String line;
    int tmpNbrMarkers = 0;
    boolean noHeader;

    Marker currMarker = null;

    try {
      fis = new FileInputStream(file);
      // Lines are decoded as ISO-8859-1 single-byte text.
      br = new BufferedReader(new InputStreamReader(fis, "ISO8859_1"));
      Info.nbrMarkers = 0;
      mRow = 0;
      mNbrItems = 0;
      noHeader = true;

      while ((line = br.readLine()) != null) {
        if (line.isEmpty())
          continue;

        if (noHeader) {
          // A non-numeric version or count throws NumberFormatException, which the IOException
          // handlers below do not catch, so it propagates out of readFile.
          String[] tmp = line.split("\\s+");               // split at multiple white spaces
          if (tmp == null) break;                          // empty string array (corrupt data)

          // first data content
          int i = 0;
          for (String d : tmp) {
            if  (d == null || d.isEmpty()) continue;
            if (i == 0)
              Float.valueOf(d);                            // version (checked, not used)
            else if (i == 1)
              tmpNbrMarkers = Integer.valueOf(d);          // nbr. of markers
            i++;
          }

          // A missing, non-positive or too large count falls back to the maximum; e.g. header
          // "8.08 0" allocates 200 slots, "8.08 50" allocates 50.
          if (tmpNbrMarkers <= 0 || tmpNbrMarkers > MAX_NBR_MARKERS)
            tmpNbrMarkers = MAX_NBR_MARKERS;


          Info.markers = new Marker[tmpNbrMarkers];           // create object array
          noHeader = false;                                   // stop header processing
          continue;                                           // read next line
        }

        // A separator line starts a new marker; once every slot is used, a message is shown and
        // the rest of the file is ignored.
        if (line.contains("*****")) {
          if (Info.markers != null && Info.nbrMarkers != Info.markers.length) {
            currMarker = Info.markers[Info.nbrMarkers++] = new Marker();
            mRow = 0;
            continue;
          } else {
            Util.showMessage(Info.getContext(), "Reading Marker File", "Maximum number of Markers (" + MAX_NBR_MARKERS + ") reached");
            break;
          }
        }

        // Lines before the first separator are skipped because no marker exists yet.
        if (currMarker != null) currMarker.read(line.trim());    // read data
      }

      br.close();
    } catch (FileNotFoundException e) {
      Log.e("Marker class", "File not found: " + e.toString());
    } catch (IOException e){
      Log.e("Marker class", "Error reading file: " + e.toString());
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ignored) {

        }
      }
    }
  }


  // read Marker data
  public void read(String s) {
    // Rows 0–3 give id, name, title and object count; then each object has row 4 type, row 5 rect
    // and corner, row 6 pen and brush, row 7 point count, and rows 8 onward one point each.
    String[] tmp = s.split("\\s+");             // split at multiple whitespaces
    if (tmp == null) return;                    // empty string array (corrupt data)

    // read header data
    if (mRow < 4) {
      if (mRow == 0) {
        // The whole line is parsed, so the id line must hold a single integer.
        id = Integer.valueOf(s);
      }
      else if (mRow == 1) {
          // Names are stored in upper case so get(String) can match them case-insensitively.
          name = s.toUpperCase();
      } else if (mRow == 2) {
          title = s;
      } else if (mRow == 3) {
          mNbrItems = Integer.valueOf(s);
          objects = new Obj[0];
          nbrObjects = 0;
      }
      mRow++;
    }

    // object header data
    else if (mRow == 4) {
      // Extra objects beyond the declared count are ignored until the next separator resets mRow.
      if (nbrObjects >= mNbrItems) return;
      // The array grows by one element per object, so objects.length always equals nbrObjects.
      objects = Arrays.copyOf(objects, nbrObjects + 1);
      objects[nbrObjects++] = new Obj();
      objects[nbrObjects - 1].type = Integer.valueOf(s);
      mRow++;
    }
    else if (mRow == 5) {
      int i = 0;
      for (String d : tmp) {
        if  (d == null || d.isEmpty()) continue;
        if (i == 0)
          objects[nbrObjects - 1].rect.left   = Float.valueOf(d);
        else if (i == 1)
          objects[nbrObjects - 1].rect.top    = -Float.valueOf(d);
        else if (i == 2)
          objects[nbrObjects - 1].rect.bottom = -Float.valueOf(d);
        else if (i == 3)
          objects[nbrObjects - 1].rect.right  = Float.valueOf(d);
        else if (i == 4)
          objects[nbrObjects - 1].pointC.x = Float.valueOf(d);
        else if (i == 5)
          objects[nbrObjects - 1].pointC.y = Float.valueOf(d);
        i++;
      }
      mRow++;
    }
    else if (mRow == 6) {
      int i = 0;
      for (String d : tmp) {
        if  (d == null || d.isEmpty()) continue;
        if (i == 0) {
          objects[nbrObjects - 1].attrib.ctools.pen.width = Integer.valueOf(d);
        }
        else if (i == 1) {
          objects[nbrObjects - 1].attrib.ctools.pen.color = Attrib.colorFromXVT(Integer.valueOf(d));
        }
        else if (i == 2)
          objects[nbrObjects - 1].attrib.ctools.brush.pat = Attrib.PatStyle.fromInteger(Integer.valueOf(d));
        else if (i == 3) {objects[nbrObjects - 1].attrib.ctools.brush.color = Attrib.colorFromXVT(Integer.valueOf(d));}
        i++;
      }
      mRow++;
    }

    // object point data
    else if (mRow == 7) {
      // The count is clamped to 0..365, e.g. 400 becomes 365 and -3 becomes 0; zero points jumps
      // straight to the next object header.
      objects[nbrObjects - 1].nbrPoints = Math.max(0, Math.min(Integer.valueOf(s), Obj.MAX_NBR_POINTS));
      mRow = objects[nbrObjects - 1].nbrPoints > 0 ? mRow + 1 : 4;   // no points: next geo object
    }
    // read points (start at mRow == 8)
    else {
      // ii is the 1-based point index: mRow 8 fills points[0]; with three points, rows 8, 9 and 10
      // are read and mRow then returns to 4.
      int ii = mRow-7;
      objects[nbrObjects - 1].points[ii-1] = Util.readPoint(s);

      if (ii >= objects[nbrObjects - 1].nbrPoints) {                 // last point
        mRow = 4;                                         // continue with next geo object
      } else {
        mRow++;                                           // next point
      }
    }
  }


  // draw marker
  public void draw(Canvas cv, PointF C, float Kx, float angle, int color) {

    // objects stays null until the object-count row of a marker has been read.
    if (objects == null) return;

    for (Obj obj : objects) {
      if (obj == null) continue;
      obj.draw(cv, C, Kx, angle, color);
    }
  }


  /**
   * @return Marker with given id
   */
  public static Marker get(int mId) {
    // Returns the first marker with a matching id, or null when none matches or no file was
    // loaded.
    if (Info.markers == null) return null;

    for (Marker m : Info.markers) {
      if (m == null) continue;
      if (m.id == mId)
        return m;
    }
    return null;
  }


  /**
   * @param mString Marker string
   * @return Marker with given marker string
   */
  public static Marker get(String mString) {
    if (Info.markers == null) return null;

    for (Marker m : Info.markers) {
      if (m == null) continue;
      // This is a substring match, so "AB" also matches a marker named "CAB", and the earliest
      // entry in the array wins.
      if (m.name.contains(mString.toUpperCase()))
        return m;
    }
    return null;
  }

}

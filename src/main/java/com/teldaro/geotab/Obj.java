/*
 * Holds one drawable object of a page and builds it from a text record, one line per call: read()
 * is given each line with its zero-based item index and fills the fields that item covers. Items 0
 * to 5 are shared by all types (identity and flags, pen, brush, colors, anchor position, bounding
 * box). Later items depend on type: text, zone and image objects take text and font lines, while
 * lines, polylines, polygons, pies and arcs take a point count, points and a pattern line. Items
 * must arrive in ascending order, because later items rely on type, pos and nbrPoints set by
 * earlier ones. draw() then renders the stored geometry on an Android Canvas according to type.
 */
package com.teldaro.geotab;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Obj {
    public int type;
    public int pid;
    public int id;
    public boolean back;
    public boolean local;
    public boolean clip;
    public boolean locked;
    public float angle;
    public PointF pos = new PointF();
    /**
     * Vertices in canvas pixels, filled by read() from the point lines; only the first nbrPoints
     * entries are drawn.
     */
    public PointF[] points = new PointF[MAX_NBR_POINTS];
    public PointF[] pnts = new PointF[MAX_NBR_POINTS];
    public PointF[] point3 = new PointF[3];
    public PointF[] pnt3 = new PointF[3];
    public RectF rect = new RectF();
    public RectF rct = new RectF();
    public Attrib attrib = new Attrib();

    /**
     * Corner radii in pixels, read from item 5, passed to Draw.drawRoundRectOval for rectangles,
     * round rectangles, ovals and zones.
     */
    public PointF pointC = new PointF();
    public PointF pntC = new PointF();

    /**
     * Clamped by read() to 0..MAX_NBR_POINTS, so point indices stay inside points.
     */
    public int nbrPoints;
    public boolean deleted;
    public boolean modified;
    public boolean copied;
    public boolean new_one;
    public boolean selected;
    public boolean isMovable;
    public boolean valid;
    public boolean keep;
    public boolean snap;

    public int col_index;
    public int pnt_index;
    public String textIn = "";
    public String textOut = "";
    public String descr = "";
    public int handle;
    public PointF[] box = new PointF[7];
    public PointF[] handles = new PointF[NBR_HANDLES];
    public Graph graph;
    public Paint paint;

    public static final int MAX_NBR_POINTS = 365;
    public static final int NBR_HANDLES = 10;
    public static final int SIZE_TEXT_BOX = 6;
    public static float version = 8.08f;

    /**
     * TEXT, ZONE and IMAGE take the text branch of read(), and LINE, POLYLINE, POLYGON, PIE and
     * ARC take the point branch; any other type reads only its pattern line after item 5.
     */
    public static final int LINE = 1, RECT = 2, ROUNDRECT = 3, OVAL = 4, POLYLINE = 5, POLYGON = 6, PIE = 7,
            ARC = 8, TEXT = 9, IMAGE = 10, ZONE = 11, TABLE = 12, LEGEND = 15,
            TITLE = 14, AXIS_X = 16, AXIS_Y = 17, AXIS_Z = 18, GRAPH = 13, HEADING = 19,
            PAGE = 20, SELECT = 21, LWPOLYLINE = 22;

    public static final int NONE = 0;

    /**
     * Tokens are split on whitespace and empty tokens are skipped, so leading spaces do not shift
     * field positions. Extra tokens are ignored, and missing ones leave earlier values in place. A
     * malformed number makes Integer.valueOf or Float.valueOf throw NumberFormatException, which
     * read() does not catch.
     */
    public void read(Page page, int item, String line) {
        boolean isLine, isArc;
        int idx;
        String[] words = line.split("\\s+");
        if (words == null)return;
        if (item < 0) return;

        if (item < SIZE_TEXT_BOX) {
            switch (item) {
                case 0:
                    idx = 0;
                    for (String str : words) {
                        if (str == null || str.isEmpty()) continue;
                        // Field order on item 0 is type, pid, local, clip, locked, back, id; type
                        // must be read first because every later item branches on it.
                        if (idx == 0) type = Integer.valueOf(str);
                        else if (idx == 1) pid = Integer.valueOf(str);
                        else if (idx == 2) local = Util.toBoolean(str);
                        else if (idx == 3) clip = Util.toBoolean(str);
                        else if (idx == 4) locked = Util.toBoolean(str);
                        else if (idx == 5) back = Util.toBoolean(str);
                        else if (idx == 6) id = Integer.valueOf(str);
                        idx++;
                    }
                    break;
                case 1:
                    attrib.ctools.pen.read(line);
                    break;
                case 2:
                    attrib.ctools.brush.read(line);
                    // A zone read with no brush pattern gets a solid one, so its area is filled
                    // when drawn.
                    if (type == ZONE && attrib.ctools.brush.pat == Attrib.PatStyle.PAT_NONE)
                        attrib.ctools.brush.pat = Attrib.PatStyle.PAT_SOLID;
                    break;
                case 3:
                    idx = 0;
                    for (String str : words) {
                        if (str == null || str.isEmpty()) continue;
                        // Both colors pass through Attrib.colorFromXVT before being stored.
                        if (idx == 0) attrib.ctools.foreColor = Attrib.colorFromXVT(Integer.valueOf(str));
                        else if (idx == 1) attrib.ctools.backColor = Attrib.colorFromXVT(Integer.valueOf(str));
                        else if (idx == 2) attrib.ctools.opaqueText = Util.toBoolean(str);
                        idx++;
                    }
                    break;
                case 4:
                    // The point is a fraction of the graph rectangle, with y measured upward.
                    // Example: graph left 50, width 400, top 100, height 200 and point (0.5, 0.25)
                    // give pos (250, 250). If the page has no graph for pid, the raw values are
                    // kept. isMovable is set only for graph id 0 when pos lies in the lower half
                    // of the page.
                    pos = Util.readPoint(line);
                    Graph graph = page.getGraph(pid);
                    if (graph != null) {
                        pos.x = graph.rect.left + pos.x * graph.rect.width();
                        pos.y = graph.rect.top + (1.0f - pos.y) * graph.rect.height();
                        if (pos.y > graph.getPage().rect.height() / 2.0f && graph.id == 0)
                            isMovable = true;
                    }
                    break;
                case 5:
                    idx = 0;
                    for (String str : words) {
                        if (str == null || str.isEmpty()) continue;
                        // Box edges are millimetre offsets from pos, with y negated so positive
                        // values go up. Example: pixPerMM 4, pos.y 250 and a first value of 10
                        // give top 210. This needs pos from item 4 to be read already.
                        if (idx == 0) rect.top = -Float.valueOf(str) * Info.pixPerMM + pos.y;
                        else if (idx == 1) rect.left = +Float.valueOf(str) * Info.pixPerMM + pos.x;
                        else if (idx == 2) rect.bottom = -Float.valueOf(str) * Info.pixPerMM + pos.y;
                        else if (idx == 3) rect.right = +Float.valueOf(str) * Info.pixPerMM + pos.x;
                        else if (idx == 4) pointC.x = Float.valueOf(str) * Info.pixPerMM;
                        else if (idx == 5) pointC.y = Float.valueOf(str) * Info.pixPerMM;
                        idx++;
                    }
                    break;
            }
        } else {
            isLine = isArc = false;
            if (type == TEXT || type == ZONE || type == IMAGE) {
                switch (item) {
                    case 6:
                        textIn = line;
                        break;
                    case 7:
                        // The family is stored upper-cased, so names compare case-insensitively
                        // later.
                        attrib.font.family = line.toUpperCase();
                        break;
                    case 8:
                        attrib.font.style = Integer.valueOf(line);
                        break;
                    case 9:
                        idx = 0;
                        for (String str : words) {
                            if (str == null || str.isEmpty()) continue;
                            if (idx == 0) attrib.font.align.hor = Integer.valueOf(str);
                            else if (idx == 1) {
                                attrib.font.align.ver = Integer.valueOf(str);
                                // vertical alignment codes 1 and 3 are swapped in the file format
                                if (attrib.font.align.ver == Attrib.TOP)
                                    attrib.font.align.ver = Attrib.BOTTOM;
                                else if (attrib.font.align.ver == Attrib.BOTTOM)
                                    attrib.font.align.ver = Attrib.TOP;
                            }
                            idx++;
                        }
                        break;
                    case 10:
                        idx = 0;
                        for (String str : words) {
                            if (str == null || str.isEmpty()) continue;
                            if (idx == 0) attrib.font.angle = Float.valueOf(str);
                            else if (idx == 1) attrib.font.interline = Float.valueOf(str);
                            else if (idx == 2) attrib.font.height = Float.valueOf(str) * Info.pixPerMM;
                            else if (idx == 3) attrib.font.offset.x = Float.valueOf(str) * Info.pixPerMM;
                            idx++;
                        }
                        break;
                    case 11:
                        attrib.format = line;
                        break;
                    case 12:
                        idx = 0;
                        for (String str : words) {
                            if (str == null || str.isEmpty()) continue;
                            if (idx == 0) keep = Util.toBoolean(str);
                            else if (idx == 1) angle = Float.valueOf(str);
                            idx++;
                        }
                        break;
                }
            } else {
                // position of the point count line after the text box: lines carry a marker line first
                int offset = -1;
                switch (type) {
                    case LINE:
                        isLine = true;
                        offset = 1;
                        break;
                    case POLYLINE:
                        isLine = true;
                        offset = 1;
                        break;
                    case POLYGON:
                        isLine = true;
                        offset = 1;
                        break;
                    case PIE:
                        isArc = true;
                        offset = 0;
                        break;
                    case ARC:
                        isArc = true;
                        offset = 0;
                        break;
                }
                if (isLine && item == SIZE_TEXT_BOX) {
                    idx = 0;
                    for (String str : words) {
                        if (str == null || str.isEmpty()) continue;
                        if (idx == 0) attrib.markerId = Integer.valueOf(str);
                        else if (idx == 1) attrib.markerPeriod = Integer.valueOf(str);
                        else if (idx == 2) attrib.markerSize = Float.valueOf(str);
                        else if (idx == 3) attrib.markerAngle = Float.valueOf(str);
                        else if (idx == 4)
                            attrib.markerColor = Integer.valueOf(str) == 0 ? Color.WHITE : Attrib.colorFromXVT(Integer.valueOf(str));
                        idx++;
                    }
                } else if ((isLine || isArc) && item == SIZE_TEXT_BOX + offset) {
                    // The whole line is parsed as one integer, so the line must hold only the
                    // count; surrounding spaces make Integer.valueOf throw.
                    nbrPoints = Math.max(0, Math.min(Integer.valueOf(line), MAX_NBR_POINTS));
                } else {
                    // Example: POLYLINE has offset 1, so with nbrPoints 3 the count is item 7 and
                    // the points are items 8, 9 and 10. These go to indices 0, 1 and 2 (8 - 1 - 6
                    // - 1 = 0). Each point is in millimetres relative to pos, with y flipped
                    // upward.
                    if ((isLine || isArc) && (item > SIZE_TEXT_BOX + offset && item <= SIZE_TEXT_BOX + offset + nbrPoints)) {
                        points[item - 1 - SIZE_TEXT_BOX - offset] = Util.readPoint(line);
                        points[item - 1 - SIZE_TEXT_BOX - offset].x = points[item - 1 - SIZE_TEXT_BOX - offset].x * Info.pixPerMM + pos.x;
                        points[item - 1 - SIZE_TEXT_BOX - offset].y = -points[item - 1 - SIZE_TEXT_BOX - offset].y * Info.pixPerMM + pos.y;
                        return;
                    }
                    // The pattern line comes right after the last point: item 11 in the polyline
                    // example, 7 + nbrPoints for arcs, and item 6 for other types while nbrPoints
                    // is still 0.
                    if (item == SIZE_TEXT_BOX + 1 + offset + nbrPoints) {
                        idx = 0;
                        for (String str : words) {
                            if (str == null || str.isEmpty()) continue;
                            if (idx == 0) attrib.patternId = Integer.valueOf(str);
                            else if (idx == 1)
                                attrib.patternColor = Integer.valueOf(str) == 0 ? Color.WHITE : Attrib.colorFromXVT(Integer.valueOf(str));
                            idx++;
                        }
                    }
                }
            }
        }
    }

    /**
     * The outer save/restore confines the object rotation about pos to this object. Types with no
     * case here, including PIE and ARC, draw nothing.
     */
    public void draw(Canvas canvas, Page page) {
        Paint dotsPaint = new Paint();
        canvas.save();
        if (angle != 0) canvas.rotate(-angle, pos.x, pos.y);
        switch (type) {
            case LINE:
            case POLYLINE:
            case POLYGON:
                // These writes change attrib itself, so they persist after the call.
                if (type == Obj.POLYGON) attrib.markerSize = 0;
                if (nbrPoints == 1 && attrib.markerId == 0) attrib.markerId = 1;
                Draw.drawPLine(canvas, points, 0, nbrPoints, type == Obj.POLYGON, attrib);
                break;
            case RECT:
            case ROUNDRECT:
            case OVAL:
                Draw.drawRoundRectOval(canvas, rect, pointC.x, pointC.y, attrib);
                break;
            case TEXT:
                canvas.save();
                // Text gets a second rotation by the font angle, nested in its own save/restore.
                canvas.rotate(-attrib.font.angle, pos.x, pos.y);
                // textOut is rebuilt on every draw from textIn, so key substitution reflects the
                // page's current state.
                textOut = Util.replaceKeys(page, textIn);
                Draw.drawText(canvas, textOut, pos.x, pos.y, attrib);
                canvas.restore();
                break;
            case ZONE:
                Draw.drawRoundRectOval(canvas, rect, pointC.x, pointC.y, attrib);
                textOut = Util.replaceKeys(page, textIn);
                // The zone text is wrapped inside rect, starting at its top edge.
                Draw.drawTextWrap(canvas, textOut, rect, rect.top, attrib);
                break;
            case IMAGE:
                FileInputStream inputStream = null;
                Bitmap bmpImg = null;
                // A textIn containing "$$logo", in any case, uses the shared Info.logo bitmap.
                // Otherwise textIn is a file path, and a missing file skips drawing.
                if (textIn.toLowerCase().contains("$$logo")) bmpImg = Info.logo;
                else {
                    File file = new File(textIn);
                    if (!file.exists()) break;
                    try {
                        inputStream = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        Util.showMessage(e.toString());
                    }
                    bmpImg = BitmapFactory.decodeStream(inputStream);
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            Util.showMessage(e.toString());
                        }
                    }
                }
                if (bmpImg != null) {
                    int wImg = bmpImg.getWidth();
                    int hImg = bmpImg.getHeight();
                    RectF rectf = new RectF();
                    rectf.top = this.rect.top;
                    rectf.left = this.rect.left;
                    rectf.bottom = this.rect.bottom;
                    rectf.right = this.rect.right;
                    int width = (int) (rectf.right - rectf.left);
                    int height = (int) (rectf.bottom - rectf.top);
                    // fit the image into the rectangle keeping its aspect ratio
                    double ratio = (double) wImg / hImg;
                    if (ratio < (double) width / height) width = (int) (0.5 + height * ratio);
                    else height = (int) (0.5 + width / ratio);
                    // The fitted image stays anchored at the rect's top-left corner rather than
                    // being centred.
                    rectf.right = rectf.left + (int) (0.5 + 1.0 * width);
                    rectf.bottom = rectf.top + (int) (0.5 + 1.0 * height);
                    // A null source rectangle draws the whole bitmap scaled into rectf.
                    canvas.drawBitmap(bmpImg, null, rectf, dotsPaint);
                }
                break;
        }
        canvas.restore();
    }
}

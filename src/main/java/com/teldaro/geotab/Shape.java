/*
 * Holds one drawing element of a graph column, filled key by key through read and then drawn
 * interval by interval onto an Android Canvas against the depth axis of its Graph. The Graph is
 * fixed at construction. The fields rect, lastRect and lastText carry state from one draw call to
 * the next, so indent lines and stacked text continue from the previous interval. reset clears
 * that state before a new pass, and newPoints sizes the buffer that POLYLINE drawing fills. draw
 * picks a label (depth, elevation, coded equivalence or formatted value) and then a rendering by
 * type; the other methods draw boring limits, consolidation limits and joint symbols.
 */
package com.teldaro.geotab;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

public class Shape {
    /**
     * Type codes chosen by the type field; they select the branch in draw. drawJointAngle and
     * drawJointType set type to USER, so later draw calls on that shape hit the empty USER branch
     * and skip the indent line.
     */
    public static final int NONE = 0;
    public static final int USER = 9;
    public static final int TEXT = 1;
    public static final int POINT = 2;
    public static final int HISTO = 3;
    public static final int STEP = 4;
    public static final int POLYLINE = 5;
    public static final int POLYGON = 6;
    public static final int COLOR = 7;
    public static final int PATTERN = 8;

    public static final String NIL = "!@#$%^&*()_+";

    public int id;
    public String name;
    public String series;
    public int type;
    public int period;
    public float size;
    public float value;
    public int alignHor;
    public boolean hide;
    public boolean skip;
    public int legOrder;
    public String title;
    public Attrib attrib;

    /**
     * Number of filled entries in points; POLYLINE drawing appends only while it is below
     * points.length, so values beyond the buffer size are dropped.
     */
    public int nbrPoints;
    public PointF[] points;
    /**
     * Only y is used: the y returned by the last text draw, which anchors indent lines and wrapped
     * text in the next interval.
     */
    public PointF lastText;
    /**
     * rect is recomputed on each call from the graph rect and a depth span; lastRect is the last
     * interval that got an indent line, and a top and bottom of 0 mean no previous interval.
     */
    public RectF rect, lastRect;

    /**
     * Lookups stored by drawTopOfBoring and drawEndOfBoring, overwritten on every call.
     */
    private Graph boringGraph;
    private Shape boringTopShape;
    private Shape boringEndShape;

    private Graph mGraph;

/*---------------------------------------------------------------------------*/
    public Graph getGraph() {
        return mGraph;
    }

    /**
     * Keys are tested with String.matches, a full regex match, so each plain key matches only
     * itself and unknown keys are ignored. Numeric keys go through Integer.valueOf or
     * Float.valueOf, which throw NumberFormatException on malformed text; cnt is only passed on
     * for SHAPE_ATTRIBUTES.
     */
    public void read(String var, int cnt, String val) {
        if (var.matches("SHAPE_ID"))
            id = Integer.valueOf(val);
        else if (var.matches("SHAPE_NAME")) {
            // Names are uppercased first, then aliases are mapped, e.g. "cvalue" becomes "CVALUE"
            // and then "VALUE1".
            name = val.toUpperCase();
            if (name.equals("CVALUE"))
                name = "VALUE1";
            else if (name.equals("CVALUE2"))
                name = "VALUE2";
            else if (name.equals("VALEUR"))
                name = "VALEUR1";
        }
        else if (var.matches("SHAPE_SERIES"))
            series = val.toUpperCase();
        else if (var.matches("SHAPE_TYPE"))
            type = Integer.valueOf(val);
        else if (var.matches("SHAPE_PERIOD"))
            period = Integer.valueOf(val);
        else if (var.matches("SHAPE_SIZE"))
            size = Float.valueOf(val);
        else if (var.matches("SHAPE_VALUE"))
            value = Float.valueOf(val);
        else if (var.matches("SHAPE_ALIGN"))
            alignHor = Integer.valueOf(val);
        else if (var.matches("SHAPE_ORDER"))
            legOrder = Integer.valueOf(val);
        else if (var.matches("SHAPE_HIDE"))
            hide = Util.toBoolean(val);
        else if (var.matches("SHAPE_TITLE"))
            title = val;
        else if (var.matches("SHAPE_ATTRIBUTES"))
            attrib.read(cnt, val);
    }

    /**
     * Returns the legend margin when it is set (at least 0.001), otherwise half the font height,
     * tripled for a graph named DESCRIPTION: a font height of 4 gives 2, or 6. Nothing is stored.
     */
    public float setMargin() {
        float margin = mGraph.legend.getMargin().x;
        if (margin < 0.001) {
            margin = attrib.font.height / 2;
            if (mGraph.name.equalsIgnoreCase("DESCRIPTION"))
                margin *= 3;
        }
        return margin;
    }

    /**
     * Call this before a new drawing pass. With lastRect collapsed to zero height, the next draw
     * draws no closing indent line, and any interval with a positive top passes the rect.top >
     * lastRect.top test.
     */
    public void reset() {
        points = null;
        nbrPoints = 0;
        lastText.set(0, 0);
        lastRect.set(mGraph.rect.left, 0, mGraph.rect.right, 0);
    }

    /**
     * Allocates nbr empty slots and restarts the fill count; draw with type POLYLINE then fills
     * them in order.
     */
    public void newPoints(int nbr) {
        points = new PointF[nbr];
        nbrPoints = 0;
    }

    /**
     * Copies graph.rect into separate RectF objects, so rect and lastRect can be changed freely
     * without moving the graph's own bounds.
     */
    public Shape(Graph graph) {
        mGraph = graph;
        rect = new RectF(graph.rect);
        lastText = new PointF();
        lastRect = new RectF(graph.rect);
        attrib = new Attrib();
    }

    /**
     * Draws text for the depth interval [depth, depth2]. maxTextDepth is the lowest y that text
     * may start from. lithoKind chooses the interpretation: 1 wraps multi-word text, 2 formats as
     * an integer, and 3 formats as a float and enables depth labels. Empty or null text draws
     * nothing.
     */
    public void draw(Canvas canvas, float depth, float depth2, float maxTextDepth, final String text, int lithoKind) {

        int  isDepth;
        String label = text;
        // Per-call copy, so alignment and offset defaults set below never leak into the stored
        // attrib.
        Attrib attribs = new Attrib(attrib);
        float margin = setMargin();

        if (text == null || text.isEmpty())
            return;

        float depth3 = 0;
        // value the format is applied to: the depth label for depth shapes, the raw text otherwise
        String source = text;
        // Depth labels apply only for lithoKind 3 on an untyped shape whose name contains PROF or
        // DEPTH; title must be set for this path.
        if ((lithoKind == 3) && (type == Shape.NONE) && (name.contains("PROF") || name.contains("DEPTH"))) {
            isDepth = 1;
            depth3 = Util.toFloat(text);
            // Elevation is groundElevation - depth * sin(dip): ground 100, depth 10 and dip 30
            // give 95.000; dip 90 gives 90.000.
            if (title.toUpperCase().contains("NIVEAU") || title.toUpperCase().contains("ELEVATION"))
                label = Util.formatNumber("%.3f", mGraph.getPage().boring.groundElevation
                        - depth3*Math.sin(mGraph.getPage().boring.dip*Math.PI/180));
            else {
                // Otherwise the title is expanded with page keys, and an empty result falls back
                // to the depth with three decimals.
                label = Util.replaceKeys(mGraph.getPage(), title);
                if (label.isEmpty())
                    label = Util.formatNumber("%.3f", depth3);
            }
            source = label;
        }
        else {
            isDepth = 0;
            // A series starting with "@@" means coded values: the equivalence is tried first, then
            // the description when the equivalence returned the text unchanged, then the raw text
            // if the result is empty.
            if (series.startsWith("@@")) {
                label = Field.getEquivalence(mGraph.name, name, text);
                if (text.equals(label))
                    label = Field.getDescription(mGraph.name, name, text);
                if (label.isEmpty())
                    label = text;
            }
        }

        // Formatting starts again from source, so when the decoded format contains %, its result
        // replaces the label chosen above.
        String format = Util.decodeFormat(attribs.format);
        if (format.contains("%")) {
            // lithoKind 2 parses with Integer.valueOf, which throws on text like "3.5". For other
            // kinds, numeric conversions (d, f, e, g) leave the text unformatted, because
            // String.format with a String argument would throw IllegalFormatConversionException.
            if ((lithoKind == 2) || (lithoKind == 3))
                label = Util.formatNumber(format, (lithoKind == 2) ? Integer.valueOf(source).intValue() : Util.toFloat(source));
            else if (!format.endsWith("d") && !format.endsWith("f") && !format.endsWith("e") && !format.endsWith("g"))
                label = String.format(format, source);
            else
                label = source;
        }

        // Defaults are tested on the stored attrib but written to the copy.
        if (attrib.font.align.hor == Attrib.NONE)
            attribs.font.align.hor = Attrib.LEFT;
        if (attrib.font.align.ver == Attrib.NONE)
            attribs.font.align.ver = Attrib.MIDDLE;

        // The interval is clipped to the page depth range and mapped to y with axis 1.
        rect.set(mGraph.rect);
        rect.top = mGraph.getXY(1, Math.max(mGraph.getPage().minDepthM, depth));
        rect.bottom = mGraph.getXY(1, Math.min(depth2, mGraph.getPage().maxDepthM));

        // draw depth indent line
        if (((type == NONE && isDepth == 0) || type == TEXT) && attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW && rect.top > lastRect.top) {
            if (Math.abs(this.attrib.font.offset.x) < 0.001)
                attribs.font.offset.x = margin;
            // A bottom of 0 means reset was called or the previous interval had zero height.
            if (lastRect.bottom > 0)
                Draw.drawIndentLine(canvas, rect, lastRect.bottom, lastText.y, attribs);
            // A zero-height interval collapses lastRect, so the next interval gets no closing
            // line.
            if (rect.height() > 0) {
                Draw.drawIndentLine(canvas, rect, rect.top, lastText.y, attribs);
                lastRect.set(rect);
            } else
                lastRect.set(rect.left, 0, rect.right, 0);
        }

        // draw wrapped text
        if (lithoKind == 1) {
            String tab[] = text.split("\\s+");
            if (tab != null && tab.length > 1) {
                if (Math.abs(this.attrib.font.offset.x) < 0.001)
                    attribs.font.offset.x = margin;
                lastText.y = Draw.drawTextWrap(canvas, label, rect, lastText.y, attribs);
                return;
            }
        }

        float x = rect.centerX();
        float y = rect.centerY();

        // Depth marker: a full-width line at the depth with markers suppressed (markerId 0), then
        // the stored marker at the centre.
        if (isDepth==1) {
            float dept = mGraph.getXY(1, depth3);
            attribs.markerId = 0;
            Draw.drawLine(canvas, rect.left, dept, rect.right, dept, attribs);
            attribs.markerId = attrib.markerId;
            Draw.drawPoint(canvas, x, dept, attribs);
            if (label.isEmpty()) return;
            if (attrib.font.align.ver == Attrib.NONE)
                attribs.font.align.ver = Attrib.MIDDLE;
            if (attrib.font.align.hor == Attrib.NONE)
                attribs.font.align.hor = Attrib.LEFT;
            // Marker 2 mm, pixPerMM 5 and font height 10 add 5 + 5 = 10 to offset.y.
            if (attrib.font.align.hor == Attrib.NONE && attrib.font.align.ver == Attrib.NONE) {
                attribs.font.align.ver = Attrib.MIDDLE;
                attribs.font.align.hor = Attrib.LEFT;
                attribs.font.angle = 90;
                attribs.font.offset.y += attribs.markerSize/2*Info.pixPerMM + attribs.font.height/2;
            }
            // Rotation is about the depth point; save and restore keep the rotation from affecting
            // later drawing.
            canvas.save();
            canvas.rotate(-attribs.font.angle, x, dept);
            Draw.drawText(canvas, label, x, dept, attribs);
            canvas.restore();
            return;
        }

        switch (type) {
            case NONE:
            case TEXT:
                // Alignment codes act as multipliers. Codes 1, 2 and 3 put tx at the left edge,
                // centre and right edge (left 20, width 100 and code 3 give 120), and likewise ty
                // at top, middle and bottom. The x offset becomes +margin, 0 and -margin.
                if (Math.abs(this.attrib.font.offset.x) < 0.001)
                    attribs.font.offset.x = margin*(2 - attribs.font.align.hor);
                float tx = rect.left  + rect.width()/2  * (attribs.font.align.hor - 1);
                float ty = rect.top   + rect.height()/2 * (attribs.font.align.ver - 1);

                // Text never starts above maxTextDepth; when pushed down it is top-aligned so it
                // hangs from that line instead of overlapping the previous label.
                if (maxTextDepth > ty) {
                    attribs.font.align.ver = Attrib.TOP;
                    ty = maxTextDepth;
                }
                ty = Math.max(maxTextDepth, ty);
                lastText.y = Draw.drawText(canvas, label, tx, ty, attribs);
                break;

            case POINT:
                // period is reused as the vertical position (1 top, 2 middle, 3 bottom).
                // Out-of-range values are forced to 2 and stay stored in the field.
                float xp = mGraph.getXY(0, Util.toFloat(label));

                if (period < 1 || period > 3)
                    period = 2;
                float yp = rect.top + rect.height() / 2 * (period - 1);

                // Drawn only inside the graph; the text is shifted by half the marker size per
                // alignment code.
                if (mGraph.rect.contains(xp, yp)) {
                    Draw.drawPoint(canvas, xp, yp, attribs);
                    Draw.drawText(canvas, label, xp + attribs.markerSize * Info.pixPerMM * (2 - attribs.font.align.hor) / 2,
                            yp + attribs.markerSize * Info.pixPerMM * (2 - attribs.font.align.ver) / 2, attribs);
                }
                break;

            // Bars run from one edge of the graph to the value. A normal axis with alignHor other
            // than 3, or an inverted axis with alignHor 3, starts at the left edge. A negative
            // period gives a bar |period| units wide ending at the value: value 10 and period -2
            // start at getXY(0, 8).
            case HISTO:
            case STEP:
                float left = rect.left;
                float center = mGraph.getXY(0, Util.toFloat(label));
                float v      = rect.centerY();
                float right;
                if ((!mGraph.axes[0].isInverted() && alignHor != 3)||
                    (mGraph.axes[0].isInverted() && alignHor == 3)) {
                    right = Math.min(Math.max(rect.left, center), rect.right);
                    left  = rect.left;
                    if (period < 0)
                        left = Math.max(rect.left, mGraph.getXY(0, Util.toFloat(label)+period));
                    rect.set(left, rect.top, right, rect.bottom);
                } else {
                    right = Math.max(rect.left, Math.min(center, rect.right));
                    left  = rect.right;
                    if (period < 0)
                        left = Math.min(mGraph.getXY(0, Util.toFloat(label) + period), rect.right);
                    rect.set(right, rect.top, left, rect.bottom);
                }
                // With a hollow brush and no pattern, period 2 draws only the top and bottom
                // lines, period 3 draws only the vertical at the value, and anything else draws an
                // outline.
                if (attrib.ctools.brush.pat == Attrib.PatStyle.PAT_HOLLOW && attrib.patternId <= 0) {
                    if (period == 2) {
                        Draw.drawLine(canvas, left, rect.top, right, rect.top, attribs);
                        Draw.drawLine(canvas, left, rect.bottom, right, rect.bottom, attribs);
                        if (attrib.markerSize > 0 && attrib.markerId > 0) {
                            Draw.drawPoint(canvas, right, rect.top, attribs);
                            Draw.drawPoint(canvas, right, rect.bottom, attribs);
                        }
                    } else if (period == 3) {
                        Draw.drawLine(canvas, right, rect.top, right, rect.bottom, attribs);
                        if (attrib.markerSize > 0 && attrib.markerId > 0) {
                            Draw.drawPoint(canvas, right, rect.top, attribs);
                            Draw.drawPoint(canvas, right, rect.bottom, attribs);
                        }
                    } else
                        Draw.drawRect(canvas, rect, attribs);
                } else
                    Draw.drawRect(canvas, rect, attribs);
                Draw.drawText(canvas, label, right, v, attribs);
                break;

            // Solid fill in the colour looked up for this label in the field's table.
            case COLOR:
                attribs.ctools.brush.pat = Attrib.PatStyle.PAT_SOLID;
                attribs.ctools.brush.color = Field.getColor(mGraph.name, name, label);
                Draw.drawRect(canvas, rect, attribs);
                break;

            // Hollow brush with the pattern looked up for this label.
            case PATTERN:
                attribs.ctools.brush.pat = Attrib.PatStyle.PAT_HOLLOW;
                attribs.patternId = Field.getPattern(mGraph.name, name, label);
                Draw.drawRect(canvas, rect, attribs);
                break;

            // No line is drawn here. The vertex is appended to points and only the label is drawn.
            case POLYLINE:
                x = mGraph.getXY(0, Util.toFloat(label));

                if (period < 1 || period > 3)
                    period = 2;
                y = rect.top + rect.height() / 2 * (period -1);

                if (points != null && nbrPoints < points.length)
                    points[nbrPoints++] = new PointF(x, y);

                RectF lineRect = new RectF(mGraph.rect);
                // Grown by one pixel on each side, because RectF.contains excludes the right and
                // bottom edges; this way values exactly on the border keep their label.
                lineRect.inset(-1, -1);
                if (lineRect.contains(x, y))
                    Draw.drawText(canvas, label, x + attribs.markerSize * Info.pixPerMM * (2 - attribs.font.align.hor) / 2,
                                                 y + attribs.markerSize * Info.pixPerMM * (2 - attribs.font.align.ver) / 2, attribs);
                break;

            case USER:
            default:
                break;
        }
    }

    /**
     * Uses shape id 100 of the page's first graph to style a line at depth 0. It changes rect.top
     * as a side effect.
     */
    public void drawTopOfBoring(Canvas canvas) {
        canvas.save();
        boringGraph = Info.currentPage.getGraph(0);
        if (boringGraph != null) {
            boringTopShape = boringGraph.getShape(100);
            if (boringTopShape != null) {
                rect.top = mGraph.getXY(1, 0);
                if (boringTopShape.attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW) {
                    Draw.drawIndentLine(canvas, rect, rect.top, rect.top, boringTopShape.attrib);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Uses shape id 101 to draw the line at the boring's total depth, running toward the last text
     * y.
     */
    public void drawEndOfBoring(Canvas canvas) {
        canvas.save();
        boringGraph = Info.currentPage.getGraph(0);
        if (boringGraph != null) {
            boringEndShape = boringGraph.getShape(101);
            if (boringEndShape != null) {
                rect.top = mGraph.getXY(1, Info.currentPage.boring.totalDepth);
                if (boringEndShape.attrib.ctools.pen.pat != Attrib.PatStyle.PAT_HOLLOW) {
                    Draw.drawIndentLine(canvas, rect, rect.top, lastText.y, boringEndShape.attrib);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Draws three values across the interval's vertical centre. label1 and label2 get vertical
     * ticks one marker size tall and a connecting line when both are present; label3 gets a
     * marker. An empty label skips its parts.
     */
    public void drawLimitsConso(Canvas canvas, float depth, float depth2, String label1, String label2, String label3) {

        Attrib attribs = new Attrib(attrib);
        attribs.ctools.pen.pat = Attrib.PatStyle.PAT_SOLID;

        rect.set(mGraph.rect);
        rect.top    = mGraph.getXY(1, depth);
        rect.bottom = mGraph.getXY(1, depth2);

        float x1 = mGraph.getXY(0, Util.toFloat(label1));
        float x2 = mGraph.getXY(0, Util.toFloat(label2));
        float x3 = mGraph.getXY(0, Util.toFloat(label3));
        float y1 = rect.centerY();
        float y2 = y1-attrib.markerSize*Info.pixPerMM/2;
        float y3 = y1+attrib.markerSize*Info.pixPerMM/2;

        if (!label1.isEmpty())
            Draw.drawLine(canvas, x1, y2, x1, y3, attribs);
        if (!label2.isEmpty())
            Draw.drawLine(canvas, x2, y2, x2, y3, attribs);
        if (!label1.isEmpty() && !label2.isEmpty())
            Draw.drawLine(canvas, x1, y1, x2, y1, attribs);
        if (!label3.isEmpty()) {
            // PCM names without a marker get a drawn symbol instead. points is replaced by five
            // vertices: base, two shoulders a third of the marker height up and a sixth to each
            // side, base again, and a top at full marker height. This discards any polyline
            // buffer.
            if (name.startsWith("PCM")) {
                if (attrib.markerId > 0) {
                    Draw.drawPoint(canvas, x3, y1, attrib);
                } else {
                    attribs.markerSize = 0;
                    this.newPoints(5);
                    for (int dx = 0; dx < 5; dx++)
                        points[dx] = new PointF(x3, y1);
                    points[1].y = points[2].y = y1-attrib.markerSize*Info.pixPerMM/3;
                    points[4].y = y1-attrib.markerSize*Info.pixPerMM;
                    points[1].x = x3-attrib.markerSize*Info.pixPerMM/6;
                    points[2].x = x3+attrib.markerSize*Info.pixPerMM/6;
                    Draw.drawLines(canvas, points, 5, attribs);
                }
            } else {
                // Other names fall back to marker 1 when none is set.
                if (attrib.markerId == 0) attribs.markerId = 1;
                Draw.drawPoint(canvas, x3, y1, attribs);
            }
        }

        // Labels sit half a marker size off the point in the direction of their alignment. A label
        // is skipped when empty or outside the graph.
        y1 += attrib.markerSize*Info.pixPerMM*(2 - attrib.font.align.ver)/2;
        String format = Util.decodeFormat(attrib.format);
        for (int i=0; i<3; i++) {
            float x = (i==0) ? x1 : ((i==1) ? x2 : x3);
            String text = (i==0) ? label1 : ((i==1) ? label2 : label3);
            if (!mGraph.rect.contains(x, y1) || text.isEmpty()) continue;
            x += attrib.markerSize*Info.pixPerMM*(2 - attrib.font.align.hor)/2;
            Draw.drawText(canvas, Util.formatNumber(format, Util.toFloat(text)), x, y1, attrib);
        }
    }

    /**
     * Draws a segment through the column centre at the depth, 0.8 of the column width long, at
     * angle dip - dip0. dip0 is 0 for the DIP series and 90 otherwise, so a dip of 30 on another
     * series is drawn at -60 degrees.
     */
    public void drawJointAngle(Canvas canvas, float depth, String dip) {
        float angle, dip0;
        if (dip == null || dip.isEmpty()) return;
        angle = 0;
        dip0 = (series.equals(Sql.DIP)) ? 0 : 90;
        float x = rect.centerX();
        float y = mGraph.getXY(1, depth);
        float x1 = (float)(x - 0.4*rect.width() * Math.cos(Math.PI*(Util.toFloat(dip) + angle - dip0)/180));
        float y1 = (float)(y - 0.4*rect.width() * Math.sin(Math.PI*(Util.toFloat(dip) + angle - dip0)/180));
        float x2 = (float)(x + 0.4*rect.width() * Math.cos(Math.PI*(Util.toFloat(dip) + angle - dip0)/180));
        float y2 = (float)(y + 0.4*rect.width() * Math.sin(Math.PI*(Util.toFloat(dip) + angle - dip0)/180));
        Draw.drawLine(canvas, x1, y1, x2, y2, attrib);
        type = USER;
    }

    /**
     * Draws a marker at the joint value's x and at the depth, rotated to 90 - dip. Marker 37 is
     * the fallback when none is set, but a marker registered as "J_" plus the joint type takes
     * precedence.
     */
    public void drawJointType(Canvas canvas, float depth, final String jointType, final String jointValue, final String dip) {
        if (jointValue == null || jointValue.isEmpty()) return;
        Attrib att = new Attrib(attrib);
        float x = mGraph.getXY(0, Util.toFloat(jointValue));
        float y = mGraph.getXY(1, depth);
        if (dip != null && !dip.isEmpty())
            att.markerAngle = 90 - Util.toFloat(dip);
        if (att.markerId == 0)
            att.markerId = 37;
        Marker marker = Marker.get("J_"+jointType);
        if (marker != null)
            att.markerId = marker.id;
        att.markerPeriod = 1;
        Draw.drawPoint(canvas, x, y, att);
        type = USER;
    }

    /**
     * Returns the first shape with this id, skipping null entries; returns null for a null array
     * or when there is no match.
     */
    public static Shape get(Shape[] shapes, int id) {
        if (shapes != null)
            for (Shape shape : shapes)
                if (shape != null && shape.id == id)
                    return shape;
        return null;
    }

    /**
     * Same lookup by name, case-insensitive.
     */
    public static Shape get(Shape[] shapes, String name) {
        if (shapes != null)
            for (Shape shape : shapes)
                if (shape != null && shape.name.equalsIgnoreCase(name))
                    return shape;
        return null;
    }
}

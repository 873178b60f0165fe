package com.teldaro.geotab;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;

/**
 * Static helpers that draw shapes and tagged text onto an Android Canvas, styled by Attrib.
 */
public class Draw {

    /**
     * Рисует прямоугольник или овал (plRound - рисуется прямоугольник, если оба == 0, овал - для значений < 0)
     * @param canvas Canvas - контекст рисования
     * @param rect RectF - прямоугольник
     * @param plRound float - параметры закругления прямоугольника
     * @param attrib Attrib - параметры рисования формы
     */
    public static void drawRoundRectOval(Canvas canvas, RectF rect, float plRound, float plRound1, Attrib attrib) {
        //параметры обязательны
        if (rect == null || attrib == null) return;

        Paint paint = new Paint();
        // Pass 0 paints with the brush and pass 1 outlines with the pen, so the outline always
        // lands on top of the fill.
        for (int i = 0; i < 2; i++) {
            paint.setStyle(Paint.Style.STROKE);
            //прорисовка кистей
            if (i == 0) {
                // For a brush pattern other than solid or hollow, the "Intact" pattern is drawn in
                // the pen colour. The shape is then still stroked in the brush colour below.
                paint.setColor(attrib.ctools.brush.color);
                //однородный цвет сплошным заполнением
                if (attrib.ctools.brush.pat == Attrib.PatStyle.PAT_SOLID) paint.setStyle(Paint.Style.FILL);
                //иначе образцом, если не пустота
                else if (attrib.ctools.brush.pat != Attrib.PatStyle.PAT_HOLLOW) {
                    paint.setStyle(Paint.Style.STROKE);
                    Pattern pattern = Pattern.get("Intact");
                    if (pattern != null) pattern.draw(canvas, rect, attrib.ctools.pen.color);
                }
            }
            //при необходимости прорисовка образцом контура
            else if (i == 1) {
                if (attrib.patternId > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    Pattern pattern = Pattern.get(attrib.patternId);
                    if (pattern != null) pattern.draw(canvas, rect, 0xFFFFFFFF);
                }
                //прорисовка цветом, однородная сплошная, иначе образцом, если не пустота
                paint.setColor(attrib.ctools.pen.color);
                // A hollow pen skips only the outline. The pattern drawn just above for patternId
                // is kept.
                if (attrib.ctools.pen.pat == Attrib.PatStyle.PAT_HOLLOW) continue;else{
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(attrib.ctools.pen.width);
                }
            }

            // Both values 0 give a plain rectangle. Any positive value gives a rounded rectangle
            // with radii of half the values, so 10 means a corner radius of 5. Otherwise a
            // negative value gives an oval.
            if (plRound == 0 && plRound1 == 0) canvas.drawRect(rect, paint);
            else if (plRound > 0 || plRound1 > 0) canvas.drawRoundRect(rect, plRound / 2f, plRound1 / 2f, paint);
            else if (plRound < 0 || plRound1 < 0) canvas.drawOval(rect, paint);
        }
    }

    /**
     * Рисует прямоугольник
     * @param canvas Canvas - контекст рисования
     * @param rect RectF - прямоугольник
     * @param plRound float - параметры закругления прямоугольника
     * @param attrib Attrib - параметры рисования формы
     */
    public static void drawRoundRect(Canvas canvas, RectF rect, float plRound, float plRound1, Attrib attrib) {
        drawRoundRectOval(canvas, rect, plRound, plRound1, attrib);
    }

    /**
     * Рисует прямоугольник
     * @param canvas Canvas - контекст рисования
     * @param rect RectF - прямоугольник
     * @param attrib Attrib - параметры рисования формы
     */
    public static void drawRect(Canvas canvas, RectF rect, Attrib attrib) {
        drawRoundRectOval(canvas, rect, 0, 0, attrib);
    }

    /**
     * Рисует овал
     * @param canvas Canvas - контекст рисования
     * @param rect RectF - ограничивающий прямоугольник
     * @param attrib Attrib - параметры рисования формы
     */
    public static void drawOval(Canvas canvas, RectF rect, Attrib attrib) {
        // Negative rounding values select the oval branch of drawRoundRectOval.
        drawRoundRectOval(canvas, rect, -1, -1, attrib);
    }

    /**
     * Вычисляет внешний прямоугольник полилинии
     * @param apt PointF[] - массив точек линии
     * @param off int - смешение точек
     * @param num int - число точек
     * @return RectF - рассчитанный прямоугольник
     */
    public static RectF pLineToRect(PointF[] apt, int off, int num) {
        RectF rect = new RectF();

        // Reads apt[off..off+num-1] without bounds checks; off+num must not exceed apt.length.
        for(int i = 0; i < num; i++){
            if (i == 0) rect.set(apt[off].x, apt[off].y, apt[off].x, apt[off].y);
            rect.left = Math.min(rect.left, apt[i + off].x);
            rect.right = Math.max(rect.right, apt[i + off].x);
            rect.top = Math.min(rect.top, apt[i + off].y);
            rect.bottom = Math.max(rect.bottom, apt[i + off].y);
        }

        return rect;
    }


    /**
     * Рисует ломаную линию
     * @param canvas Canvas - канва рисования
     * @param apt PointF[] - массив точек (вершин)
     * @param off int - смешение (индекс первой считываемой точки)
     * @param num int - число точек
     * @param close boolean - флаг "замкнутая", когда 1-я и последняя точка соединяются линией
     * @param attrib Attrib - параметры рисования формы
     */
    public static void drawPLine(Canvas canvas, PointF[] apt, int off, int num, boolean close, Attrib attrib) {

        //параметры обязательны
        if (apt == null || off + num > apt.length || attrib == null) return;

        //настройки цветов
        Paint paint = new Paint();
        RectF rect;
        Path path = new Path();

        //строим линию
        path.reset();
        for (int i = 0; i < num; i++) {
            if (i == 0) path.moveTo(apt[i + off].x, apt[i + off].y);
            else path.lineTo(apt[i + off].x, apt[i + off].y);
        }
        if (close)path.lineTo(apt[off].x, apt[off].y);
        //для каждой кисти и цвета публикации из...
        //оба - закрашиваем полигон, затем рисуем линию
        for (int i = 0; i < 2; i++) {
            paint.setStyle(Paint.Style.STROKE);
            //прорисовка кистей
            if (i == 0) {
                // Open polylines get no fill pass, only the outline.
                if (!close) continue;
                paint.setColor(attrib.ctools.brush.color);
                //однородный цвет сплошным заполнением
                if (attrib.ctools.brush.pat == Attrib.PatStyle.PAT_SOLID) paint.setStyle(Paint.Style.FILL);
                    //иначе образцом, если не пустота
                else if (attrib.ctools.brush.pat != Attrib.PatStyle.PAT_HOLLOW) {
                    paint.setStyle(Paint.Style.STROKE);
                    Pattern pattern = Pattern.get("Intact");
                    if (pattern != null) {
                        rect = pLineToRect(apt, off, num);
                        // The clip limits the pattern, drawn over the bounding rectangle, to the
                        // polygon. save and restore remove the clip before the outline pass.
                        canvas.save();
                        canvas.clipPath(path);
                        pattern.draw(canvas, rect, attrib.ctools.pen.color);
                        canvas.restore();
                    }
                }
            }
            //при необходимости прорисовка образцом контура
            else if (i == 1) {
                if (attrib.patternId > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    Pattern pattern = Pattern.get(attrib.patternId);
                    if (pattern != null) {
                        rect = pLineToRect(apt, off, num);
                        canvas.save();
                        canvas.clipPath(path);
                        pattern.draw(canvas, rect, 0xFFFFFFFF);
                        canvas.restore();
                    }
                }
                //прорисовка цветом, однородная сплошная, иначе образцом, если не пустота
                paint.setColor(attrib.ctools.pen.color);
                if (attrib.ctools.pen.pat == Attrib.PatStyle.PAT_HOLLOW) continue;else{
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(attrib.ctools.pen.width);
                }
            }
            canvas.drawPath(path, paint);
        }

        //при необходимости прорисовка маркеров
        if (attrib.markerId > 0) {
            // Markers are drawn after the path so they sit on top, one at every vertex including
            // the first.
            Marker marker = Marker.get(attrib.markerId);
            if (marker != null)
                for (int i = 0; i < num; i++)
                    marker.draw(canvas, apt[i + off], attrib.markerSize, attrib.markerAngle, attrib.markerColor);
        }
    }

    /**
     * Рисует ломаную линию по точкам
     * @param canvas Canvas - контекст рисования
     * @param apt PointF[] - точки линии
     * @param num int - число точек
     * @param attrib Attrib - атрибуты линии
     */
    public static void drawLines(Canvas canvas, PointF[] apt, int num, Attrib attrib) {
        //параметры обязательны
        if (apt == null || num > apt.length || attrib == null) return;

        //контурная кисть только
        if (attrib.ctools.pen.pat == Attrib.PatStyle.PAT_HOLLOW) return;

        Path path = new Path();
        path.reset();
        for (int i = 0; i < num; i++) {
            if (i == 0) path.moveTo(apt[i].x, apt[i].y);
            else path.lineTo(apt[i].x, apt[i].y);
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(attrib.ctools.pen.width);
        paint.setColor(attrib.ctools.pen.color);

        canvas.drawPath(path, paint);
    }

    /**
     * Рисует отступную скобку
     * @param canvas Canvas - контекст рисования
     * @param pl RectF - рамка внешняя  скобки
     * @param y float - ордината
     * @param height float - максимальная высота
     * @param attrib Attrib - атрибуты скобки
     */
    public static void drawIndentLine(Canvas canvas, RectF pl, float y, float height, Attrib attrib) {
        //параметры обязательны
        if (pl == null || attrib == null) return;

        PointF[] apt = new PointF[6];
        //позиция открывающей кавычки (1/4 ширины, но не больше нужного для отступа)
        float OPEN_POS = Math.min(pl.width() / 4f, Math.abs(attrib.font.offset.x));

        for (int i = 0; i < 6; i++) {
            apt[i] = new PointF();
            apt[i].x = pl.left;
            apt[i].y = y;
        }

        // The six points run left to right: the two ends, the ramps at OPEN_POS/4 and the steps at
        // 3*OPEN_POS/4 from each side.
        apt[0].x = pl.left;
        apt[1].x = pl.left + OPEN_POS/4f;
        apt[2].x = pl.left + OPEN_POS*3f/4f;

        apt[3].x = pl.right - OPEN_POS*3f/4f;
        apt[4].x = pl.right - OPEN_POS/4f;
        apt[5].x = pl.right;

        // Only the two inner points go to the lower level. Math.max keeps them from rising above
        // y.
        apt[2].y = apt[3].y = Math.max(y, height);

        drawLines(canvas, apt, 6, attrib);
    }

    /**
     * Рисует линию
     * @param canvas Canvas - контекст рисования
     * @param x0 float - начальная точка
     * @param y0 float - начальная точка
     * @param x1 float - конечная точка
     * @param y1 float - конечная точка
     * @param attrib Attrib - параметры рисования формы
     */
    public static void drawLine(Canvas canvas, float x0, float y0, float x1, float y1, Attrib attrib) {
        //контурная кисть только
        if (attrib.ctools.pen.pat == Attrib.PatStyle.PAT_HOLLOW) return;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(attrib.ctools.pen.width);
        paint.setColor(attrib.ctools.pen.color);

        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    /**
     * Рисует точку
     * @param canvas Canvas - контекст рисования
     * @param x float - координата х
     * @param y float - координата у
     * @param attrib Attrib - параметры рисования формы
     */
    public static void drawPoint(Canvas canvas, float x, float y, Attrib attrib) {
        PointF[] apt = new PointF[1];
        apt[0] = new PointF(x, y);
        // A single point makes a path with only moveTo, which has no segment. What becomes visible
        // is the marker when markerId > 0.
        drawPLine(canvas, apt, 0, 1, false, attrib);
    }

    /**
     * Рисует строки текста
     * @param canvas Canvas - в чем рисуем
     * @param text String - строка
     * @param drawWidth RectF - прямоугольник для разметки
     * @param bottom float - нижняя граница нарисованного текста
     * @param attrib Attrib - атрибуты рисования
     * @return float - нижняя граница (нижнего смещение на базовую линия) отображенного текста
     */
    public static float drawTextWrap(Canvas canvas, String text, RectF drawWidth, float bottom, Attrib attrib){

        //обязательно что-то  написать
        if (text == null || text.isEmpty() || drawWidth == null || attrib == null) return bottom;

        // These defaults are written into the caller's Attrib, not the copy, so they stay set
        // after return. Top alignment (ver 1) is chosen here, unlike the bottom default in
        // drawText.
        if (attrib.font.align.hor == Attrib.NONE) attrib.font.align.hor = Attrib.LEFT;
        if (attrib.font.align.ver == Attrib.NONE) attrib.font.align.ver = Attrib.TOP;

        //местное значение атрибутов
        Attrib attribMy = new Attrib(attrib);
        // Offsets are scaled by (2 - align) on the copy only: align 1 keeps the offset, align 2
        // zeroes it for centred text, align 3 flips its sign so right or bottom text is pushed
        // inward. For example, offset.x 8 with hor 3 becomes -8.
        attribMy.font.offset.x *= 2 - attribMy.font.align.hor;
        attribMy.font.offset.y *= 2 - attribMy.font.align.ver;



        //свойства отображение шрифта
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(attrib.font.height);

        //прлпорциональная высота строки, координаты точки
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        //межстрочный интервал - высота используемых глифов
        float fontLineSpacing = -fontMetrics.ascent + fontMetrics.descent + fontMetrics.leading;
        // Horizontal anchor: hor 1 gives the left edge, hor 2 the centre, hor 3 the right edge of
        // drawWidth.
        float x = drawWidth.left + drawWidth.width() * (attrib.font.align.hor - 1) / 2;
        // Text never starts above bottom, so consecutive calls can stack text under earlier
        // output.
        float y = Math.max(bottom, drawWidth.top + drawWidth.height() * (attrib.font.align.ver - 1) / 2);

        //геометрия строки текста
        Rect rcStr = new Rect();

        //нижняя граница последней выведенной строки
        float textBottom = 0;

        //выравнивание
        float maxWidth;
        String text0, textClr, textRest, textI, tag;

        int posTagStart, posTagEnd, k;
        boolean was;

        //построчно
        for (String str : text.split("\\|")) {
            // The original offset.x is subtracted once for each side, independent of the alignment
            // scaling applied to attribMy.
            maxWidth = drawWidth.width() - attrib.font.offset.x * 2;
            text0 = "";//строка без тэгов для отображения по ширине
            textClr = "";//строка с тэгами для отображения и подчеркивания
            textRest = "";//накопленный фрагмент для вывода
            was = false;
            String[] wr = str.split("\\s+");

            for(String textI_: wr){//слова строки
                textI = textI_.toString();

                // A word is treated as tagged when it contains ]" as produced by hiliteText. The
                // tag text lies between its first two double quotes. For example, [Ab]"/b" gives
                // posTagStart 4, posTagEnd 7 and tag "/b".
                if(textI.contains("]\"")) {//наличие конца тэга
                    posTagEnd = -1;
                    posTagStart = textI.indexOf('\"', 0);
                    if (posTagStart > -1){
                        posTagEnd = textI.indexOf('\"', posTagStart + 1);
                        if (posTagEnd > -1) tag = textI.substring(posTagStart + 1, posTagEnd);//имя шрифта
                        else tag = "";//так дела не делаются
                    } else tag = "";//добавочный тэг отсутствует
                    //удалим тег
                    if (!tag.isEmpty()) {
                        // Brackets and the quoted spec are stripped so that width is measured on
                        // the visible text only. [Ab]"/b" is measured as Ab.
                        k = 0;//обрабатываем вручную
                        textI = "";
                        while (k < textI_.length()) {//k идет по всему слову
                            if (textI_.charAt(k) != '[' && textI_.charAt(k) != ']' &&
                                    !(k >= posTagStart && k <= posTagEnd)) {
                                textI += textI_.charAt(k);
                            }
                            k++;
                        }
                    }
                }
                //добавляем слово к строке без тэгов и к строке с тэгами
                text0 += (text0.isEmpty() ? "" : " ") + textI;
                // textClr keeps the words with their tags, because drawText is what interprets the
                // tags when drawing.
                textClr += (textClr.isEmpty() ? "" : " ") + textI_;

                //если в строку без тэгов что-то войдет - проверим
                if (!text0.isEmpty()){
                    paint.getTextBounds(text0, 0, text0.length(), rcStr);
                    // On overflow the words gathered so far are drawn. If the first word alone is
                    // too wide, it is drawn by itself rather than dropped.
                    if (rcStr.width() > maxWidth) {//строка в экран больше не умещается
                        if (textRest.isEmpty()) textRest = textClr;
                        //выведем накопленный фрагмент
                        textBottom = drawText(canvas, textRest, x, y, attribMy);
                        y += attrib.font.interline * fontLineSpacing;
                        was = true;//флаг отображения строки
                        // The overflowing word opens the next line, unless it was just drawn as a
                        // lone oversized word (textRest equal to textClr).
                        textRest = (textRest.contentEquals(textClr) ? "" : textI_);
                        textClr = textRest;
                        text0 = textRest;
                    } else textRest += (textRest.isEmpty() ? "" : " ") + textI_;
                }
            }
            // An empty segment between '|' separators is drawn as a single space so it still takes
            // up one line.
            if (textRest.isEmpty() && !was) textRest = " ";
            if (!textRest.isEmpty() || !was) {
                textBottom = drawText(canvas, textRest, x, y, attribMy);
                y += attrib.font.interline * fontLineSpacing;
            }
        }

        return textBottom;
    }

    /**
     * Рисует строку
     * @param canvas Canvas - в чем рисуем
     * @param text String - строка
     * @param x float - абсцисса точки привязки
     * @param y float - ордината точки привязки
     * @param attrib Attrib - атрибуты рисования
     * @return float - нижняя граница (нижнего смещение на базовую линия) отображенного текста
     */
    public static float drawText(Canvas canvas, String text, float x, float y, Attrib attrib) {
        //обязательно что-то написать
        if (text == null || text.isEmpty() || attrib == null || attrib.font == null || attrib.font.hide) return y;

        //прорисовка текстового представления, расчет геометрии строки
        if (attrib.font.align.hor == Attrib.NONE) attrib.font.align.hor = Attrib.LEFT;
        if (attrib.font.align.ver == Attrib.NONE) attrib.font.align.ver = Attrib.BOTTOM;

        //имя шрифта
        Typeface fontName = Typeface.DEFAULT;
        // Family names are matched by substring. Sans-serif is tested first, so a name containing
        // both "ans" and "erif" maps to SANS_SERIF.
        if (attrib.font.family.toLowerCase().contains("ans") || attrib.font.family.toLowerCase().contains("rial")) fontName = Typeface.SANS_SERIF;
        else if (attrib.font.family.toLowerCase().contains("erif") || attrib.font.family.toLowerCase().contains("imes")) fontName = Typeface.SERIF;

        //стиль шрифта (bold, italic)
        int fontStyle = Typeface.NORMAL;
        // Style bits: 0x01 bold, 0x02 italic, 0x10 underline, 0x200 strike. hiliteText writes the
        // same bits as tag letters.
        if ((attrib.font.style & 0x01) != 0 && (attrib.font.style & 0x02) != 0) fontStyle = Typeface.BOLD_ITALIC;
        else if ((attrib.font.style & 0x01) != 0) fontStyle = Typeface.BOLD;
        else if ((attrib.font.style & 0x02) != 0) fontStyle = Typeface.ITALIC;

        //подчеркнутый
        int fontUnderline = 0;
        if ((attrib.font.style & 0x10) != 0) fontUnderline = 1;

        //зачеркнутый
        int fontStrike = 0;
        if ((attrib.font.style & 0x200) != 0) fontStrike = 1;

        //регистр
        int fontCase = attrib.font.style;



        //настройка шрифта
        Paint paint = new Paint();
        paint.setTypeface(Typeface.create(fontName, fontStyle));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(attrib.ctools.foreColor);
        paint.setTextAlign(Attrib.alignFromAH(attrib.font.align.hor));

        paint.setTextSize(attrib.font.height);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        //собственно межстрочный интервал
        float fontLineSpacing = -fontMetrics.ascent + fontMetrics.descent + fontMetrics.leading;

        Rect rcStr = new Rect();

        PointF ptText = new PointF(x, y);
        //размещение с учетом тэгов
        //по центру - гориз ! = 1
        if (text.contains("[") && attrib.font.align.hor != Attrib.LEFT) {
            paint.setTextAlign(Paint.Align.LEFT);               //левое выравнивание
            paint.getTextBounds(text, 0, text.length(), rcStr);

            ptText.x -= rcStr.width() * (attrib.font.align.hor - 1) /2f;
        }

        //место рисования - самое начало плюс отступы со смещением
        double dAngle = Math.toRadians(attrib.font.angle);
        // The offset is rotated by font.angle and subtracted from y, so a positive offset.y moves
        // text up. The canvas itself is not rotated.
        ptText.x += attrib.font.offset.x*Math.cos(dAngle) + attrib.font.offset.y*Math.sin(dAngle);
        ptText.y -= attrib.font.offset.y*Math.cos(dAngle) - attrib.font.offset.x*Math.sin(dAngle);

        String[] sLns = text.split("\\|");
        //учитывая межстрочные интервалы получить вертикальный расчетный сдвиг
        float fVert = 0;
        // ver 1 puts the top of the first line at y (ascent is negative). Ver 2 centres the whole
        // block of lines. Ver 3 puts the descent of the last line at y. For example, 3 lines,
        // interline 1, spacing 20 and descent 5 give fVert 45.
        if(attrib.font.align.ver == Attrib.TOP)      fVert = fontMetrics.ascent;                 //верх плюс межстрочный интервал на базовую линию
        else if(attrib.font.align.ver == Attrib.MIDDLE) fVert = (fontMetrics.ascent + fontMetrics.descent + ((sLns != null) ? (sLns.length - 1)*attrib.font.interline*fontLineSpacing : 0)) / 2f;//центр
        else if(attrib.font.align.ver == Attrib.BOTTOM) fVert = fontMetrics.descent + ((sLns != null) ? (sLns.length - 1)*attrib.font.interline*fontLineSpacing : 0);//низ
        ptText.y -= fVert;

        float left = ptText.x;
        Paint textPaint = new Paint(paint);

        int ili;
        float dShiftVer;
        String fontHex, tagStr;
        int nPos1, indStr, indClr, indClrEnd, indTagEnd;

        canvas.save();

        if (sLns != null) for (String line : sLns) {
            //учитывать форматирование тэгов
            if (line == null) continue;
            indStr = line.length();
            ptText.x = left;
            indClr = 0;//индекс символа тэга
            // Each pass draws plain text up to the next '[', then one bracketed fragment, until no
            // '[' remains.
            while (true) {
                indClrEnd = line.indexOf('[', indClr);
                if (indClrEnd < 0) {
                    canvas.drawText(line, indClr, indStr, ptText.x, ptText.y, paint);
                    if (fontUnderline != 0 || fontStrike != 0) {
                        paint.getTextBounds(line, indClr, indStr, rcStr);
                        float yFn = 0;
                        if (fontUnderline != 0) yFn = attrib.font.height / 5f;//подчеркнутый, коррекция по низу
                            //или пересечь
                        else if (fontStrike != 0) yFn = -attrib.font.height * 2f / 5f;
                        if (yFn != 0)
                            canvas.drawLine(ptText.x, ptText.y + yFn, ptText.x + rcStr.width(), ptText.y + yFn, textPaint);
                    }

                    ptText.y += attrib.font.interline * fontLineSpacing;
                    break;
                }
                tagStr = line.substring(indClr, indClrEnd);
                canvas.drawText(tagStr, ptText.x, ptText.y, paint);
                paint.getTextBounds(tagStr, 0, tagStr.length(), rcStr);
                ptText.x += rcStr.width();
                indClr = indClrEnd + 1;      //след за [

                indClrEnd = line.indexOf(']', indClr);
                // For an unclosed '[', the rest of the line is drawn without the bracket.
                if (indClrEnd < 0) {//тэг не закрыт - выводим остаток строки
                    canvas.drawText(line, indClr, indStr, ptText.x, ptText.y, paint);
                    ptText.y += attrib.font.interline * fontLineSpacing;
                    break;
                }
                tagStr = line.substring(indClr, indClrEnd);                   //фрагмент между [ ]
                indTagEnd = indClrEnd;                                        //позиция ]

                //корректировка чтобы тэг на первой позиции в строке
                boolean is1stPosInLine = (indClr < 2);

                fontHex = "";
                nPos1 = line.indexOf('\"', indClr);
                if (nPos1 > -1) {    //есть имя шрифта в прямых кавычках
                    indClr = nPos1 + 1;
                    indClrEnd = line.indexOf('\"', indClr);
                    if (indClrEnd > -1) fontHex = line.substring(indClr, indClrEnd);    //сплошное имя
                }
                // A bracket with no quoted spec after it is drawn literally, brackets included.
                if (fontHex.isEmpty()) {//без указания шрифта
                    tagStr = "[" + tagStr + "]";
                    canvas.drawText(tagStr, ptText.x, ptText.y, paint);
                    paint.getTextBounds(tagStr, 0, tagStr.length(), rcStr);
                    ptText.x += rcStr.width();
                    indClr = indTagEnd + 1;       //след за ]
                } else {
                    // textPaint is reset from the base paint for each tag, so a previous tag's
                    // reduced size or colour does not carry over.
                    textPaint.set(paint);
                    String fh = fontHex.toLowerCase();
                    if(fh.contains("ans") || fh.contains("rial")) fontName = Typeface.SANS_SERIF;
                    else if (fh.contains("erif") || fh.contains("imes")) fontName = Typeface.SERIF;
                    else if (fh.contains("symbol")) {
                        //перекодировка символьного шрифта
                        String loc = ""; {
                            for(ili = 0; ili < tagStr.length(); ili++) loc += Unicode.get(tagStr.charAt(ili));
                        };
                        tagStr = loc;
                    }


                    // Style letters follow '/': b bold, i italic, '-' subscript, '+' superscript,
                    // then one of u underline, s strike or c upper case, in that priority.
                    nPos1 = fh.indexOf('/');
                    if (nPos1 > -1) {    //указан стиль шрифта
                        //стиль шрифта
                        fh = fh.substring(nPos1 + 1);
                        if (fh.contains("b") && fh.contains("i")) fontStyle = Typeface.BOLD_ITALIC;
                        else if (fh.contains("b")) fontStyle = Typeface.BOLD;
                        else if (fh.contains("i")) fontStyle = Typeface.ITALIC;
                        else fontStyle = Typeface.NORMAL;

                        dShiftVer = 0;
                        // Subscript drops the text by height/10 and superscript raises it by
                        // height/2. Both also shrink the text to 2/3 of the height.
                        if (fh.contains("-")) dShiftVer = attrib.font.height/10f;//индекс - смещение книз
                        else if (fh.contains("+")) dShiftVer = -attrib.font.height/2f;//показатель - смещение вверх
                        //подчеркнутый
                        fontUnderline = 0;
                        fontStrike = 0;
                        if (fh.contains("u")) fontUnderline = 1;//подчеркнутый, коррекция по низу
                            //или зачеркнутый
                        else if (fh.contains("s")) fontStrike = 1;
                            //регистр
                        else if (fh.contains("c")) tagStr = tagStr.toUpperCase();

                        //добавляем пробел, если это не начало строки
                        if (!is1stPosInLine && (fh.contains("b") || fh.contains("i")))
                            tagStr = " " + tagStr;
                    } else{//стиль не указан
                        dShiftVer = 0;
                        fontUnderline = 0;
                        fontStrike = 0;
                    }

                    //если индекс или показатель - понизить шрифт
                    if (dShiftVer != 0) textPaint.setTextSize(attrib.font.height * 2f / 3f);
                    textPaint.setTypeface(Typeface.create(fontName, fontStyle));
                    textPaint.setTextAlign(Paint.Align.LEFT);               //левое выравнивание
                    textPaint.setStyle(Paint.Style.FILL);                   //без обводки
                    textPaint.getTextBounds(tagStr, 0, tagStr.length(), rcStr);

                    //сдвинуть вправо для равнения при включении
                    if (!is1stPosInLine && (fh.contains("b") || fh.contains("i"))) {
                        // Bold or italic fragments after the start of the line are nudged right by
                        // a quarter of their glyph height.
                        ptText.x += rcStr.height() / 4;
                    }

                    canvas.drawText(tagStr, ptText.x, ptText.y + dShiftVer, textPaint);
                    //подчеркивание по размерам текста в текущем шрифте тэга
                    textPaint.getTextBounds(tagStr, 0, tagStr.length(), rcStr);
                    textPaint.setColor(attrib.ctools.foreColor);

                    float yFn = 0;
                    if (fontUnderline != 0) yFn = attrib.font.height / 5f;//подчеркнутый, коррекция по низу
                        //или пересечь
                    else if (fontStrike != 0) yFn = -attrib.font.height * 2f / 5f;
                    if (yFn != 0)
                        canvas.drawLine(ptText.x, ptText.y + yFn, ptText.x + rcStr.width(), ptText.y + yFn, textPaint);

                    ptText.x += rcStr.width();
                    // Drawing resumes after the closing quote of the spec, so the spec itself is
                    // never drawn.
                    indClr = indClrEnd + 1;       //след за закрывающей кавычкой
                }
            }
        }
        canvas.restore();

        // Returns the baseline of the last drawn line plus the descent, undoing the extra advance
        // made after that line.
        return ptText.y - fontLineSpacing * attrib.font.interline + fontMetrics.descent;
    }






	/**
     * Подсветка имени и описания, формирование строки (соответствие имени и стилей)
     * @param sName Shape - фигура, задающая стиль имени
     * @param sParam Shape - фигура, задающая стиль терминов шаблона
     * @param sAdj Shape - фигура, задающая стиль прилагательных
     * @param prefName String - исходное описание
     * @param str_pref String - префикс имени (до точки)
     * @param str_pu String - коды шаблонов
     * @param str_pv String - уровни шаблонов (1 - термин, 2 - прилагательное)
     * @return String - собственно строка для отображения
     */
    public static String hiliteDescription(Shape sName, Shape sParam, Shape sAdj, String prefName, String str_pref, String str_pu,
                                    String str_pv) {
        String str;//собственно строка для возврата
		// prefName and str_pref must be non-null; an empty description yields an empty result.
		if(prefName.isEmpty()) return "";


        //наименования
        if(sName != null && !sName.hide && !str_pref.isEmpty() &&
                prefName.toLowerCase().contains(str_pref.toLowerCase() + ".")) {
            if(!sName.title.isEmpty()){
                str_pref = str_pref.substring(0, 1).toUpperCase() + str_pref.substring(1);//начало с загловной
                // The test above ignores case, but replace is case-sensitive, so only the
                // capitalised "Prefix." form gets the title.
                prefName = prefName.replace(str_pref + ".", str_pref + sName.title);
            }
            //текущий стиль
            prefName = prefName.replace(str_pref, hiliteText(sName.attrib.font, str_pref));
        }

        String[] sPatterns = {//тексты шаблонов фраз
                Info.getContext().getResources().getString(R.string.PATTERN_C),
                Info.getContext().getResources().getString(R.string.PATTERN_M),
                Info.getContext().getResources().getString(R.string.PATTERN_S),
                Info.getContext().getResources().getString(R.string.PATTERN_G)};
        String[] sPhrases = {//тексты описательные фразы
                Info.getContext().getResources().getString(R.string.DESCR_ADJ_C),
                Info.getContext().getResources().getString(R.string.DESCR_ADJ_M),
                Info.getContext().getResources().getString(R.string.DESCR_ADJ_S),
                Info.getContext().getResources().getString(R.string.DESCR_ADJ_G)};


        //оформление
        if(!prefName.isEmpty()) {
            // The first letter is lowered so lowercase terms match at the start; the case is
            // restored at the end.
            str = prefName.substring(0, 1).toLowerCase() + prefName.substring(1);
        } else return "";


        //последовательно применяем шаблоны (1 - термин, 2 - прилагательное)
        int i, j, i1, t;
        Shape sh;
        String tmp;
        // str_pu and str_pv are read in pairs, one code and one level per position, up to the
        // shorter length.
        for(i = 0; i < Math.min(str_pu.length(), str_pv.length()); i++) {
            //код шаблона и его уровень
            j = "CMSG".indexOf(str_pu.charAt(i));
            t = str_pv.charAt(i) - '0';
            sh = null;
            if(j > -1 && j < 4){
                if(t == 1){
                    tmp = sPatterns[j];
                    sh = sParam;
                }
                else if(t == 2){//прилагательное
                    tmp = sPhrases[j];
                    sh = sAdj;
                }
                else{
                    continue;//остальные пропускаем
                }
            }
            else if(i == 0){//шаблон по первой букве
                j = "AEKPNFYRWV".indexOf(str_pu.charAt(i));
                if(j <= -1) continue;//неопределенное
                ArrayList<String> ara = new ArrayList<String>();
                ara.clear();
                ara.add(Info.getContext().getResources().getString(R.string.PATTERN_A));
                ara.add(Info.getContext().getResources().getString(R.string.PATTERN_E));
                ara.add(Info.getContext().getResources().getString(R.string.PATTERN_K));
                ara.add(Info.getContext().getResources().getString(R.string.PATTERN_P));
                ara.add(Info.getContext().getResources().getString(R.string.PATTERN_N));
                ara.add(Info.getContext().getResources().getString(R.string.PATTERN_F));
                ara.add(Info.getContext().getResources().getString(R.string.PATTERN_Y));
                ara.add(Info.getContext().getResources().getString(R.string.PATTERN_R));
                ara.add(Info.getContext().getResources().getString(R.string.PATTERN_W));
                ara.add(Info.getContext().getResources().getString(R.string.PATTERN_V));
                //текущая строка, имена для поиска
				tmp = ara.get(j);
				sh = sParam;
                t = 1;
            }
            else continue;

            //подсветка найденных лексем
            if(!tmp.isEmpty() && sh != null && !sh.hide) {
                tmp = tmp.toLowerCase();
                // The variants build on each other: lowercase, then capitalised, then lowercase
                // with the French feminine ending when that setting is on.
                for(i1 = 0; i1 < 3; i1++){//три варианта: строчные, с заглавной, женский род (фр.)
                    tmp = tmp.toLowerCase();
                    if(i1 == 1) tmp = tmp.substring(0,1).toUpperCase() + tmp.substring(1);//с заглавной буквы
                    else if(i1 == 2) {//женский род
                        if(Info.frenchSetting()) tmp = tmp.replace("eux", "euse");
                    }

                    // A term is wrapped only when followed by a space, comma or period, or when it
                    // is the whole string. Once matched, every occurrence is replaced.
                    if(str.contains(tmp + " ") || str.contains(tmp + ",") ||//наличие только в явных случаях
                            str.contains(tmp + ".") || str.contains(tmp) && str.equals(tmp))
                        str = str.replace(tmp, hiliteText(sh.attrib.font, tmp));
                }
            }
        }

        // When the text starts with a tag, the first visible letter after '[' is capitalised
        // instead of the bracket.
        if(str.charAt(0) == '['){//коррекция регистра
            str = str.substring(0, 1) + str.substring(1, 2).toUpperCase() + str.substring(2);
        } else str = str.substring(0, 1).toUpperCase() + str.substring(1);

        return str;
    }


    /**
     * Сформировать форматирующую строку, стиль шрифта и кавычки
     * @param font Font - шрифт
     * @param text String - текст
     * @return String - строка
     */
    public static String hiliteText(Attrib.Font font, String text) {
        if(text.isEmpty()) return text;

        String textAdd = "";
        // With no style bits the text is returned unchanged.
        if(font.style > 0){

            //Тэг с указанием регистра
            if((font.style & 0x20) != 0) text = text.toUpperCase();
            // Produces [text]"/flags", the form drawText parses. For example, style 0x03 and "Ab"
            // give [Ab]"/bi".
            textAdd = "[" + text + "]\"/";

            //Используются дополнительные флаги для кавычек с ключим для стиля
            if((font.style & 0x01) != 0) textAdd += "b";
            if((font.style & 0x02) != 0) textAdd += "i";
            if((font.style & 0x10) != 0) textAdd += "u";
            if((font.style & 0x200) != 0) textAdd += "s";
            // textAdd is never empty here, so the closing quote is always appended.
            if(!textAdd.isEmpty()) textAdd += "\"";

            text = textAdd;
        }

        return text;
    }
}

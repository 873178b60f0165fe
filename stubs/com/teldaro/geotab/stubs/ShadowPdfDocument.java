// Stand-in for the native PDF writer behind android.graphics.pdf.PdfDocument, which Robolectric lacks; see the class comment.
package com.teldaro.geotab.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native PDF writer behind android.graphics.pdf.PdfDocument, which Robolectric
 * (the host here) does not have. Members called by Geotab's print_file: startPage, finishPage,
 * writeTo, close. Each page is drawn on a white bitmap of the page's size; writeTo writes one PDF
 * page per bitmap, the bitmap as its image, with Apache PDFBox. Register it with
 * {@code @Config(shadows = ShadowPdfDocument.class)}; drawing needs GraphicsMode NATIVE.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> mPages = new ArrayList<>();
    private Bitmap mCurrent;
    private boolean mClosed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        if (mClosed || mCurrent != null) throw new IllegalStateException("document closed or a page is open");
        mCurrent = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        mCurrent.eraseColor(Color.WHITE);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(mCurrent)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (mCurrent == null) throw new IllegalStateException("no page is open");
        mPages.add(mCurrent);
        mCurrent = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (mClosed) throw new IllegalStateException("document is closed");
        try (PDDocument doc = new PDDocument()) {
            for (Bitmap bitmap : mPages) {
                PDPage page = new PDPage(new PDRectangle(bitmap.getWidth(), bitmap.getHeight()));
                doc.addPage(page);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                PDImageXObject image = PDImageXObject.createFromByteArray(doc, png.toByteArray(), "page");
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.drawImage(image, 0, 0, bitmap.getWidth(), bitmap.getHeight());
                }
            }
            doc.save(out);
        }
    }

    @Implementation
    protected void close() {
        mClosed = true;
        mPages.clear();
    }
}

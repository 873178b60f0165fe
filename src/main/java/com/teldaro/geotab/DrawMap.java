/*
 * Draws a map image for the borings of the current site. drawMap reads each boring's latitude and
 * longitude from the SQLite database and derives a center from their mean and a zoom from their
 * spread. When the zoom, center or map type changes, it starts a worker thread that downloads a
 * static map image. The image is posted back to the UI thread, kept in mHtmlBitmap and drawn
 * stretched over the whole view on the next pass. onDraw calls drawMap first and also holds
 * page-scaling and bitmap-caching steps driven by shared Info state.
 */
package com.teldaro.geotab;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class DrawMap extends View
{
    /**
     * These sizes are in millimetres and set from outside. onDraw converts the view size to
     * millimetres with Info.pixPerMM and divides by them to get the fit-to-width and fit-to-height
     * scale factors.
     */
    public float pageWidthMM;
    public float pageHeightMM;
    public float extraHeightMM;
    public float marginMM;
    public float shadowSizeMM;
    public RectF rect;
    public RectF viewRect;
    public Attrib attrib;
    public float bitmapFactor = 1;
    public RectF bitmapRect;
    public RectF bitmap2Rect;
    /**
     * Static, so all instances share one database handle and cursor; drawMap opens and closes them
     * within a single call.
     */
    private static Cursor cursor;
    private static SQLiteDatabase db;
    private String mCenter = "";
    private String mMapType = "";
    private int mZoom = 14;

    private Bitmap mBitmap;
    private Bitmap mHtmlBitmap = null;
    private Paint mPaint;

    /**
     * Static and overwritten by each constructor, so it holds the context of the most recently
     * created view; getBitmap uses it for its error message.
     */
    private static Context mContext;

    private ScaleGestureDetector detector;

    private float startX = 0f;
    private float startY = 0f;
    private float translateX = 0f;
    private float translateY = 0f;
    private float previousTranslateX = 0f;
    private float previousTranslateY = 0f;

    private float scaleFactor = 1f;
    private float previousScaleFactor = 1f;
    private float widthScaleFactor = 1f;
    private float heightScaleFactor = 1f;
    private float minimumScaleFactor = 1f;
    private int mode;

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final float MIN_ZOOM = 0.2f;
    private static final float MAX_ZOOM = 5.0f;

    private static final String tNameFr = "SONDAGE";
    private static final String[] cNamesFr = {"PROF_MAX", "PROF_SOL", "PROF_ROC", "NIVEAU_TN", "PENDAGE"};
    private static final String tNameEn = "BORING";
    private static final String[] cNamesEn = {"TOTAL_DEPTH", "SOIL_DEPTH", "ROCK_DEPTH", "GROUND_ELEV", "DIP"};
    private static String sql = "";
    /**
     * Counts downloads started. Each constructor resets it, and drawMap stops fetching once it
     * exceeds 200.
     */
    private static int mCount = 0;

    private boolean dragged = false;
    private long startTime1  = System.currentTimeMillis();
    private long elapsedTime1;
    private boolean mBitmapMode = true;

    public DrawMap(Context context)
    {
        super(context);

        mContext = context;
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        rect = new RectF(0, 0, size.x, size.y);
        viewRect = new RectF(rect);
        attrib = new Attrib();
        detector = new ScaleGestureDetector(this.getContext(),new ScaleListener());
        bitmapRect = new RectF(rect);
        bitmap2Rect = new RectF(rect);
        mPaint = new Paint();
        mCount = 0;
    }

    /**
     * Returning true consumes every touch without panning or zooming, so no parent view handles
     * it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return true;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        int orientation;
        float pixPerMM;
        float width;
        float height;

        width = getWidth();
        height = getHeight();

        // drawMap runs on every pass. Once the view has a positive width, the method returns here,
        // so the scaling and caching steps below run only while getWidth() is 0 or less.
        drawMap(canvas);

        if (width > 0)
            return;

        orientation = Info.getOrientation();
        if ((Info.newData) || (orientation != Info.currentOrientation))
        {
            Info.scaleType = Info.previousScaleType;
            Info.currentOrientation = orientation;
        }

        // Example: a 1080 px view at 10 px per mm is 108 mm wide. A 200 mm page with 5 mm margins
        // on both sides and a 2 mm shadow needs 212 mm, giving about 0.51. The smaller of the two
        // factors fits the whole page.
        widthScaleFactor = (width / Info.pixPerMM) / (pageWidthMM + (marginMM * 2) + shadowSizeMM);
        heightScaleFactor = (height / Info.pixPerMM) / (pageHeightMM + extraHeightMM + (marginMM * 2) + shadowSizeMM);
        minimumScaleFactor = Math.min(widthScaleFactor, heightScaleFactor);

        if (Info.scaleType == Info.FULL_PAGE)
            scaleFactor = 1.0f;
        else if (Info.scaleType == Info.FULL_WIDTH)
            scaleFactor = widthScaleFactor;
        else if (Info.scaleType == Info.FULL_HEIGHT)
            scaleFactor = heightScaleFactor;
        else if (Info.scaleType == Info.ZOOM_50)
            scaleFactor = 0.5f;
        else if (Info.scaleType == Info.ZOOM_100)
            scaleFactor = 1.0f;
        else if (Info.scaleType == Info.ZOOM_200)
            scaleFactor = 2.0f;
        else if (Info.scaleType == Info.ZOOM_400)
            scaleFactor = 4.0f;
        // A positive scale type is a one-shot request. It is saved to preferences, resets the pan,
        // and is kept as previousScaleType so new data or an orientation change restores it. It is
        // then cleared so later passes keep the current scale and pan.
        if (Info.scaleType > 0)
        {
            Pref.setInt(getContext(), "geotab", "ScaleType", Info.scaleType);
            translateX = translateY = 0f;
            previousTranslateX = previousTranslateY = 0f;
            Info.previousScaleType = Info.scaleType;
            Info.scaleType = Info.NONE;
        }

        canvas.scale(scaleFactor, scaleFactor);

        canvas.translate(translateX / scaleFactor, translateY / scaleFactor);

        if ((Info.newData) && (mBitmapMode == true))
        {
            if ((mBitmap != null) && (mBitmap.isRecycled() == false))
                mBitmap.recycle();
            mBitmap = null;
        }
        if ((mBitmap != null) && (mBitmap.isRecycled() == false))
        {
            if (mBitmapMode == true)
                canvas.drawBitmap(mBitmap, null, viewRect, mPaint);
            else
                canvas.drawBitmap(mBitmap, null, bitmap2Rect, mPaint);
        }
        else if ((mBitmapMode == false) && (mBitmap == null))
            drawMap(canvas);
        else
        {
            // Create a bitmap of equal size of current screen

            // Tell the canvas to draw on this bitmap
            bitmapFactor = viewRect.height()/canvas.getMaximumBitmapHeight();
            // bitmapFactor is the view height over the largest bitmap height the canvas allows.
            // Example: 8000 px against 4096 gives about 1.95, and the rect and Info.pixPerMM are
            // divided by it so the cache fits. Both are saved first and restored after, so the
            // shrinking lasts only for this build.
            pixPerMM = Info.pixPerMM;
            bitmapRect.set(viewRect);
            if (bitmapFactor > 1)
            {
                viewRect.bottom /= bitmapFactor;
                viewRect.right /= bitmapFactor;
                Info.pixPerMM /= bitmapFactor;
            }
            if ((mBitmap == null) && (mBitmapMode == true) && ((int)viewRect.width() <= canvas.getMaximumBitmapWidth()) && ((int)viewRect.height() <= canvas.getMaximumBitmapHeight()))
            {
                // The preference is written false before drawing and true only after drawMap
                // returns on the new bitmap. If creation or drawing throws, or the process ends
                // mid-draw, the stored flag stays false.
                Pref.setBoolean(getContext(), "geotab", "BitmapMode", false);
                try
                {
                    mBitmap = Bitmap.createBitmap((int) viewRect.width(), (int) viewRect.height(), Bitmap.Config.ARGB_8888);
                    if (mBitmap != null)
                    {
                        Canvas c = new Canvas(mBitmap);
                        drawMap(c);
                        Pref.setBoolean(getContext(), "geotab", "BitmapMode", true);
                    }
                    previousScaleFactor = scaleFactor;
                }
                catch (Exception e)
                {
                    mBitmap = null;
                }
            }
            Info.pixPerMM = pixPerMM;
            bitmapFactor = 1.0f;
            viewRect.set(bitmapRect);
        }
    }

    public void drawMap(Canvas canvas)
    {
        float currentLongitude, currentLatitude;
        float maxLongitude, maxLatitude;
        float minLongitude, minLatitude;

        // Metadata
        float totalLongitude = 0.0f, totalLatitude = 0.0f;
        double minimumPerimeter = 0.0002;
        int count = 0;

        // Bitmap
        int width, height;

        float windowWidth, windowHeight;
        double maxSize;
        RectF bitmapRect2;

        String marker;
        String currentMarkers = "";
        String allMarkers = "";
        String currentZoomLevel = "";
        String boringNo;
        String currentCenter;
        String currentMapType;

        Paint paint;
        Rect bitmapRect1;

        windowWidth = getWidth();
        windowHeight = getHeight();

        // Fit the requested map into 640 pixels on the longest side
        maxSize = Math.max((int)windowWidth, (int)windowHeight);
        // A view not yet laid out has size 0, which would divide by zero below, so nothing is
        // drawn.
        if (maxSize <= 0)
            return;
        // The longest side becomes 640. Example: a 1080 x 1920 view gives maxSize 1920, width 1080
        // * 640 / 1920 = 360 and height 640, keeping the view's aspect ratio.
        width = (int)(windowWidth * 640.0 / maxSize);
        height = (int)(windowHeight * 640.0 / maxSize);

        bitmapRect2 = new RectF(0, 0, width, height);

        if (mBitmap == null)
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (mBitmap == null)
            return;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);

        // Once more than 200 downloads have started, each pass shows the count and returns without
        // querying or drawing.
        if (mCount > 200)
        {
            Util.showMessage(mContext, "", "mCount = " + mCount);
            return;
        }

        // Get current database values
        sql = "Select " + Sql.BORING_NO + ", LATITUDE, LONGITUDE from " + Sql.BORING + " where " + Sql.SITE_NO + " = ? and LATITUDE is not null and LONGITUDE is not null";
        db = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READONLY);
        if(db == null)
            return;
        if (db.isOpen() == false)
            return;
        db.execSQL("PRAGMA FOREIGN_KEYS=ON");
        cursor = db.rawQuery(sql, new String[] {String.valueOf(Info.currentSite)});
        if (cursor != null)
        {
            maxLongitude = maxLatitude = -1000;
            minLongitude = minLatitude = 1000;

            for (int i = 0; i < cursor.getCount(); i++)
            {
                if (cursor.moveToPosition(i))
                {
                    // A boring with no number gets an empty string, so it still adds a blue marker
                    // but cannot become the current one.
                    if (cursor.isNull(1) || cursor.isNull(2))
                        continue;
                    boringNo = "";
                    if (cursor.isNull(0) == false)
                        boringNo = cursor.getString(0);
                    currentLatitude = cursor.getFloat(1);
                    minLatitude = Math.min(minLatitude, currentLatitude);
                    maxLatitude = Math.max(maxLatitude, currentLatitude);
                    totalLatitude += currentLatitude;

                    currentLongitude = cursor.getFloat(2);
                    minLongitude = Math.min(minLongitude, currentLongitude);
                    maxLongitude = Math.max(maxLongitude, currentLongitude);
                    totalLongitude += currentLongitude;

                    // Each marker is "|lat,lon" with 6 decimals and a point in any language, as the
                    // map service reads it. currentMarkers keeps the last row matching the current
                    // boring.
                    marker = String.format(Locale.US, "|%.6f,%.6f", currentLatitude, currentLongitude);
                    if (boringNo.equals(Info.currentBoring))
                        currentMarkers = marker;
                    allMarkers += marker;
                    count++;
                }
            }

            if (count == 0)
                Util.showMessage("No boring location found");
            else
            {
                currentCenter = String.format(Locale.US, "%.6f,%.6f", totalLatitude / count, totalLongitude / count);

                // Determine the current zoom level
                double maxPerimeter = Math.pow((maxLatitude - minLatitude) + minimumPerimeter, 2) + Math.pow((maxLongitude - minLongitude) + minimumPerimeter, 2);
                double zoom = 450.0 / (Math.sqrt(maxPerimeter) * 2.0);
                zoom = Math.floor(Math.max(0.0, Math.log10(zoom) / Math.log10(2.0))) + 1.0;
                zoom = Math.min(21.0, zoom);
                // currentZoomLevel is non-empty only when the zoom changes, so it flags a change.
                // mZoom starts at 14, but the first pass still fetches because mCenter starts
                // empty.
                if ((int) zoom != mZoom)
                {
                    mZoom = (int) zoom;
                    currentZoomLevel = String.valueOf(mZoom);
                }

                currentMapType = GMap.getMapType();

                // A download starts only when the zoom, center or map type changes, so the redraw
                // after an image arrives, with the same borings, does not start another.
                if ((currentZoomLevel.isEmpty() == false) || (currentCenter.equals(mCenter) == false) || (currentMapType.equals(mMapType) == false))
                {
                    mCenter = currentCenter;
                    mMapType = currentMapType;
                    // With scale=2 the returned image is twice width x height. getBitmap runs on a
                    // thread of its own; the view is drawn again once the image is in.
                    final String link = "https://maps.googleapis.com/maps/api/staticmap?format=jpg-baseline" +
                            "&center=" + currentCenter + "&scale=2&size=" + width + "x" + height +
                            "&zoom=" + mZoom + "&maptype=" + mMapType +
                            "&markers=color:red|size:mid|label:C" + currentMarkers +
                            "&markers=color:blue|size:small" + allMarkers +
                            "&key=YOUR_API_KEY";
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap bitmap = getBitmap(link);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // View.post runs this on the UI thread, so mHtmlBitmap is only
                                    // written there. A failed download stores null, replacing any
                                    // earlier image.
                                    mHtmlBitmap = bitmap;
                                    invalidate();
                                }
                            });
                        }
                    }).start();
                    mCount++;
                }
                if (mHtmlBitmap != null)
                {
                    width = mHtmlBitmap.getWidth();
                    height = mHtmlBitmap.getHeight();
                    bitmapRect1 = new Rect(0, 0, width, height);
                    // The image is stretched from its full pixel size to the whole view; because
                    // the request kept the view's aspect ratio, it is distorted only by rounding.
                    bitmapRect2.set(0, 0, windowWidth, windowHeight);
                    canvas.drawBitmap(mHtmlBitmap, bitmapRect1, bitmapRect2, paint);
                }
            }
            // The cursor is closed only when the query returned one, while the database is closed
            // on every path past the open checks.
            cursor.close();
        }
        db.close();
    }
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            return true;
        }
    }

    /**
     * Permits all StrictMode actions on the calling thread, and that policy remains after return,
     * so the blocking network read does not throw. On failure it shows a message on the main
     * thread and returns null.
     */
    public static Bitmap getBitmap(String link)
    {
        Bitmap bm = null;

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try
        {
            URL url = new URL(link);
            InputStream in = url.openStream();
            try
            {
                // decodeStream returns null for data it cannot decode, and that null is returned
                // with no message.
                bm = BitmapFactory.decodeStream(in);
            }
            finally
            {
                // The finally block closes the stream even when decoding throws.
                in.close();
            }
            return(bm);
        }
        catch (final Exception e)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Util.showMessage(mContext, "Bitmap creation", e.toString());
                }
            });
            return(bm);
        }
    }
}

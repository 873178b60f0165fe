package com.teldaro.geotab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.teldaro.geotab.stubs.StaticMapStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Field tools: photo, sketch, map, GPS position and sample QR code, each run from the button or
 * menu item that opens it, then the rules they rest on (Position's conversions, the file names).
 * Robolectric is the host, so the test plays the device's parts: the camera app, the media store
 * that takes the camera's file, the location fix, and a network that routes the map service to its
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class FieldToolsTest {
    private static final String STAMP = "\\d{8}-\\d{6}";
    private final Locale locale = Locale.getDefault();
    private Geotab geotab;
    private File dir;

    /** Pref keeps the context it met first: each test's device has its own settings. */
    @Before
    public void freshSettings() {
        ReflectionHelpers.setStaticField(Pref.class, "mContext", RuntimeEnvironment.getApplication());
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void photoFromTheCameraButton() throws Exception {
        startWithSite();
        form(R.id.formboring);
        Form.getView().findViewById(R.id.btnCamera).performClick();
        Photo photo = Robolectric.buildActivity(Photo.class, next()).setup().get();
        File file = camera(photo);
        assertEquals(dir, file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("S1_B1_" + STAMP + "\\.jpg"));
        assertTrue(photo.isFinishing());
    }

    @Test
    public void sketchFromTheDrawButton() throws Exception {
        startWithSite();
        form(R.id.formboring);
        Form.getView().findViewById(R.id.btnDraw).performClick();
        Sketch sketch = Robolectric.buildActivity(Sketch.class, next()).setup().get();
        Painting painting = sketch.findViewById(R.id.drawing);
        ViewGroup palette = sketch.findViewById(R.id.paint_colors);
        sketch.findViewById(R.id.draw_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.large_brush).performClick();
        palette.getChildAt(2).performClick();
        assertStroke(Color.RED, 20, stroke(painting, 100, 100, 300, 120));
        sketch.findViewById(R.id.erase_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.small_brush).performClick();
        assertStroke(Color.WHITE, 5, stroke(painting, 150, 90, 150, 130));
        // Picking a colour leaves the eraser and takes back the last brush size.
        palette.getChildAt(7).performClick();
        assertStroke(Color.BLUE, 20, stroke(painting, 50, 50, 60, 60));
        // The view shows the three strokes (Robolectric's canvas lists what was drawn); "new" paints
        // it over in white.
        String strokes = shown(painting);
        assertEquals(4, strokes.split("Path \\[Point").length);
        sketch.findViewById(R.id.new_btn).performClick();
        yes();
        assertEquals(strokes.replace("\nPath []", "draw color " + Color.WHITE + "\nPath []"), shown(painting));
        sketch.findViewById(R.id.save_btn).performClick();
        yes();
        File[] png = dir.listFiles((d, name) -> name.matches("S1_B1_" + STAMP + "\\.png"));
        assertEquals(1, png.length);
        BufferedImage image = ImageIO.read(png[0]);
        assertEquals(painting.getWidth(), image.getWidth());
        assertEquals(painting.getHeight(), image.getHeight());
        assertTrue(sketch.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapOfTheSiteBorings() throws Exception {
        startWithSite();
        try (StaticMapStandIn service = mapService()) {
            AlertDialog shown = last();
            shadowOf(form(R.id.formboring)).clickMenuItem(R.id.gmap);
            assertEquals(GMap.class.getName(), next().getComponent().getClassName());
            shadowOf(geotab).clickMenuItem(R.id.gmap);
            GMap map = Robolectric.buildActivity(GMap.class, next()).setup().get();
            // The image is fetched on a thread of its own: the first draw goes on without it.
            Bitmap first = Bitmap.createBitmap(map.map.getWidth(), map.map.getHeight(), Bitmap.Config.ARGB_8888);
            map.map.draw(new Canvas(first));
            assertEquals(0, Color.alpha(first.getPixel(1, 1)));
            // B1 and B2 of site S1 (not B9 of S2, nor B3 without a position), B1 the current one.
            assertMapShown(map, service, "roadmap");
            String request = service.lastRequest();
            assertTrue(request, request.startsWith("/maps/api/staticmap?"));
            assertTrue(request, request.contains("center=45.515625,-73.593750&"));
            assertTrue(request, request.contains("&maptype=roadmap&"));
            assertTrue(request, request.contains("label:C|45.500000,-73.625000&"));
            assertTrue(request, request.contains("size:small|45.500000,-73.625000|45.531250,-73.562500&"));
            // In French (Info.setLanguage sets the default locale) the numbers keep their points.
            Locale.setDefault(Locale.FRENCH);
            shadowOf(map).clickMenuItem(R.id.satellite);
            assertMapShown(map, service, "satellite");
            request = service.lastRequest();
            assertTrue(request, request.contains("center=45.515625,-73.593750&"));
            assertTrue(request, request.contains("&maptype=satellite&"));
            assertEquals("satellite", Pref.getString(map, "geotab", "MapType", ""));
            // No "Bitmap creation" message, nor any other.
            assertSame(shown, last());
        }
    }

    @Test
    public void gpsFixFillsPositionAndXY() {
        startWithSite();
        Form form = form(R.id.formboring);
        // The user allows what Geotab asked for: the licence check runs and its dialog stays up.
        Settings.Secure.putString(geotab.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0a9e21b47d68");
        String[] asked = shadowOf(geotab).getLastRequestedPermission().requestedPermissions;
        shadowOf(geotab.getApplication()).grantPermissions(asked);
        geotab.onRequestPermissionsResult(111, asked, new int[]{0, 0, 0});
        LocationManager manager = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(45.5, -73.625));
        shadowOf(form).clickMenuItem(R.id.gps);
        View page = Form.getView();
        assertEquals(45.5, Double.parseDouble(text(page, 159)), 0);
        assertEquals(-73.625, Double.parseDouble(text(page, 158)), 0);
        // Site S1 is MTM NAD83: zone 8, reference values from PROJ.
        assertEquals("8", text(page, 155));
        assertEquals(295031.219, Double.parseDouble(text(page, 156)), 0.002);
        assertEquals(5040016.259, Double.parseDouble(text(page, 157)), 0.002);
    }

    @Test
    public void qrCodeOfTheSample() throws Exception {
        startWithSite();
        Form sampling = form(R.id.formsampling);
        shadowOf(sampling).clickMenuItem(R.id.qrcode);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        File file = new File(dir, "QR_S1_B1_7_" + today + ".jpg");
        assertEquals(sampling.getString(R.string.SAMPLING_QRCODE) + file.getAbsolutePath(), message());
        BufferedImage image = ImageIO.read(file);
        int w = image.getWidth(), h = image.getHeight();
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, image.getRGB(0, 0, w, h, null, 0, w))));
        assertEquals("NO_SITE :S1_B1_7_" + today,
                new QRCodeReader().decode(bits, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void fileNamesTakeTheSampleOnlyFromTheSamplingForm() throws Exception {
        dir = new File(Robolectric.buildActivity(Activity.class).get().getFilesDir(), "prj");
        dir.mkdirs();
        Robolectric.setupContentProvider(MediaStoreScan.class, MediaStore.AUTHORITY);
        Info.databaseFileName = new File(dir, "prj.db3").getPath();
        Info.currentSite = "S1";
        Info.currentBoring = "B1";
        Info.currentSample = "7";
        assertTrue(camera(photo(Sampling.getFormName())).getName().matches("S1_B1_7_" + STAMP + "\\.jpg"));
        assertTrue(camera(photo(Boring.getFormName())).getName().matches("S1_B1_" + STAMP + "\\.jpg"));
        Intent intent = new Intent().putExtra(Form.FORM_NAME, Sampling.getFormName());
        Robolectric.buildActivity(Sketch.class, intent).setup().get().findViewById(R.id.save_btn).performClick();
        assertTrue(message(), message().matches("(?s).*\n" + Pattern.quote(dir + "/S1_B1_7_") + STAMP + "\\.png"));
    }

    @Test
    public void latitudeLongitudeToXYAsReferenceProjections() {
        // References from PROJ 9: NAD83 on GRS80, NAD27 on Clarke 1866 without datum shift (as here).
        Location montreal = location(45.508888, -73.561668);
        assertXY(new Position(montreal, "UTM", "NAD83"), 18, 612354.404, 5040490.057);
        assertXY(new Position(montreal, "MTM", "NAD83"), 8, 299981.389, 5040998.236);
        assertXY(new Position(montreal, "UTM", "NAD27"), 18, 612357.758, 5040272.472);
        // South of the equator a false northing of 10 000 km; zone 32 is wider off Norway.
        assertXY(new Position(location(-33.8688, 151.2093), "UTM", "NAD83"), 56, 334368.634, 6250948.346);
        assertXY(new Position(location(60.0, 5.5), "UTM", "NAD83"), 32, 304838.827, 6656575.859);
    }

    @Test
    public void xyToLatitudeLongitudeAsReferenceProjections() {
        assertLatLon(45.499905578, -73.561420048, new Position(300000, 5040000, 0, 8).getLocation("MTM", "NAD83"));
        assertLatLon(45.515652107, -73.578878947, new Position(611000, 5041000, 0, 18).getLocation("UTM", "NAD27"));
        // An easting off the projection is refused with a message, and the position stays 0, 0.
        Info.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        assertLatLon(0, 0, new Position(150000, 5040000, 0, 8).getLocation("MTM", "NAD83"));
        assertEquals(Info.getContext().getString(R.string.COORD_RANGE_EASTING), message());
    }

    // ---------------------------------------------------------------- the device's parts

    /**
     * First start as on a device: CREATE in the setup dialog, OK to the restart message.
     * Before the restart a site S1 (MTM, NAD83) with borings and a sample is written as rows in the
     * project database, and S1/B1 are left as the current site and boring: the Site and Boring
     * forms cannot save without a style file's page (Form.saveData reads Info.currentPage).
     */
    private void startWithSite() {
        Robolectric.setupContentProvider(MediaStoreScan.class, MediaStore.AUTHORITY);
        ActivityController<Geotab> controller = Robolectric.buildActivity(Geotab.class).setup();
        yes();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Info.databaseFileName, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("insert into SITE (SITE_NO, COORD_SYST, NAD, UNIT_SYSTEM) values ('S1', 'MTM', 'NAD83', 'SI'), ('S2', 'MTM', 'NAD83', 'SI')");
        String boring = "insert into BORING (SITE_NO, BORING_NO, LATITUDE, LONGITUDE) values (?, ?, ?, ?)";
        db.execSQL(boring, new Object[]{"S1", "B1", 45.5, -73.625});
        db.execSQL(boring, new Object[]{"S1", "B2", 45.53125, -73.5625});
        db.execSQL(boring, new Object[]{"S1", "B3", null, null});
        db.execSQL(boring, new Object[]{"S2", "B9", 46.0, -72.0});
        db.execSQL("insert into SAMPLE (SITE_NO, BORING_NO, SAMPLE_NO, DEPTH, LENGTH) values ('S1', 'B1', '7', 1.5, 0.6)");
        db.close();
        Pref.setString(controller.get(), "geotab", "CurrentSite", "S1");
        Pref.setString(controller.get(), "geotab", "CurrentBoring", "B1");
        yes();
        geotab = controller.get();
        dir = new File(Info.databaseFileName).getParentFile();
    }

    private Form form(int item) {
        shadowOf(geotab).clickMenuItem(item);
        Form form = Robolectric.buildActivity(Form.class, next()).setup().get();
        idle();
        return form;
    }

    private Photo photo(String formName) {
        return Robolectric.buildActivity(Photo.class, new Intent().putExtra(Form.FORM_NAME, formName)).setup().get();
    }

    /** The camera app: writes an 8 x 6 picture where it is told, then answers the photo activity. */
    private static File camera(Photo photo) throws IOException {
        ShadowActivity.IntentForResult asked = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(output.getQueryParameter("path"));
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(photo).receiveResult(asked.intent, Activity.RESULT_OK, null);
        return file;
    }

    /**
     * The device's media store, for the one call the platform makes when an app that targets
     * API 28 hands the camera a file:// output: scan_file gives back a content:// address of the
     * file, which the camera then writes.
     */
    public static class MediaStoreScan extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle found = new Bundle();
            found.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file").buildUpon()
                    .appendQueryParameter("path", path).build());
            return found;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The device's network, as far as the map goes: a request to the map service's host reaches
     * the stand-in that the running test started (its address kept in a system property, as the
     * handler is installed once for the JVM); every other address keeps the JVM's own handlers.
     */
    private static StaticMapStandIn mapService() throws IOException {
        StaticMapStandIn service = new StaticMapStandIn();
        if (System.getProperty("geotab.mapService") == null) {
            final URL http = new URL("http://localhost/"), https = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (url.getHost().equals("maps.googleapis.com"))
                        return new URL(http, System.getProperty("geotab.mapService") + url.getFile()).openConnection();
                    return new URL(url.getProtocol().equals("https") ? https : http, url.toExternalForm()).openConnection();
                }
            });
        }
        System.setProperty("geotab.mapService", service.address());
        return service;
    }

    /**
     * Draws the map view as the screen would, once the image of the given type has come: the
     * service's image stretched over the whole view.
     */
    private static void assertMapShown(GMap map, StaticMapStandIn service, String mapType) throws InterruptedException {
        View view = map.map;
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 500 && (Color.alpha(screen.getPixel(1, 1)) == 0 || !service.lastRequest().contains("&maptype=" + mapType + "&")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            view.draw(new Canvas(screen));
        }
        for (int[] xy : new int[][]{{1, 1}, {view.getWidth() / 2, view.getHeight() / 2}, {view.getWidth() - 2, view.getHeight() - 2}}) {
            int pixel = screen.getPixel(xy[0], xy[1]);
            assertEquals(StaticMapStandIn.COLOR.getRed(), Color.red(pixel), 3);
            assertEquals(StaticMapStandIn.COLOR.getGreen(), Color.green(pixel), 3);
            assertEquals(StaticMapStandIn.COLOR.getBlue(), Color.blue(pixel), 3);
        }
    }

    /** A finger stroke on the view; returns the paint the view shows it with while it is drawn. */
    private static Paint stroke(View view, float x0, float y0, float x1, float y1) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        Canvas screen = new Canvas();
        view.draw(screen);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
        return shadowOf(screen).getDrawnPathPaint(0);
    }

    private static String shown(View view) {
        Canvas screen = new Canvas();
        view.draw(screen);
        return shadowOf(screen).getDescription();
    }

    private static void assertStroke(int color, float width, Paint paint) {
        assertEquals(color, paint.getColor());
        assertEquals(width, paint.getStrokeWidth(), 0.01);
    }

    private static void assertXY(Position p, int zone, double easting, double northing) {
        assertEquals(zone, p.zone);
        assertEquals(easting, p.easting, 0.002);
        assertEquals(northing, p.northing, 0.002);
    }

    private static void assertLatLon(double latitude, double longitude, Location location) {
        assertEquals(latitude, location.getLatitude(), 1e-8);
        assertEquals(longitude, location.getLongitude(), 1e-8);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private Intent next() {
        return shadowOf(geotab.getApplication()).getNextStartedActivity();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static String message() {
        return shadowOf(last()).getMessage().toString();
    }

    private static void yes() {
        last().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static AlertDialog last() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

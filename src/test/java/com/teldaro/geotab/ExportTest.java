/*
 * Builds a real project through the app's own dialogs in makeProject, then adds files of the kinds
 * the field jobs leave, together with files that must not be exported. Each test then drives the
 * export dialog for one destination: a zip only, an e-mail intent, or FTP and FTPS to an Apache
 * FtpServer on loopback started by startServer. The checks read the zip in the export folder, the
 * message of the dialog shown last, the chooser intent the app started, or the FTP user's home
 * folder. State that crosses tests is Pref's static context, the app's geotab preferences and the
 * running server; stopServer stops the server and clears the preferences after each test. After
 * every click the main looper is idled, so the dialog that click opens is the latest one when the
 * next step looks for it.
 */
package com.teldaro.geotab;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Export (menu export_project) of a project made the app's way: setup CREATE, then create_db. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class ExportTest {

    /**
     * Each test gets its own FTP home and key store, removed when the test ends.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File project, exportDir;
    private FtpServer server;
    /**
     * Chosen in startServer and typed into the dialog by fillFtp.
     */
    private int port;

    @Before
    public void makeProject() throws Exception {
        // Pref keeps the context of its first use; the sandbox (and so that field) outlives a test.
        java.lang.reflect.Field prefContext = Pref.class.getDeclaredField("mContext");
        // The field is private and static, so access is opened and null is passed as the instance.
        prefContext.setAccessible(true);
        prefContext.set(null, app());
        // press checks the button label before clicking, so a dialog out of order fails here with
        // its message.
        Robolectric.buildActivity(Geotab.class).setup();
        press(app().getString(R.string.CREATE));               // setup dialog
        ok();                                                   // "restart" message
        shadowOf(Info.getActivity()).clickMenuItem(R.id.create_db);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.prjName)).setText("Site1");
        ((CheckBox) dialog.findViewById(R.id.prjCurrent)).setChecked(true);
        press(app().getString(R.string.CREATE));
        ok();
        project = new File(Info.geotecDir + "/data/Site1");
        exportDir = new File(Info.geotecDir + "/export");
        assertEquals(project + "/Site1.db3", Info.databaseFileName);
        // What the print, camera, QR and sketch jobs leave in the project folder.
        write(new File(project, "S1_B1_20240501-101010.pdf"), "pdf");
        write(new File(project, "S1_B1_20240501-101011.jpg"), "photo");
        write(new File(project, "QR_S1_B1_1.jpg"), "qr");
        write(new File(project, "S1_B1_sketch.png"), "png");
        // The text file and the old subfolder are not among the expected zip entries, so they show
        // which files the export leaves out.
        write(new File(project, "notes.txt"), "not taken");
        assertTrue(new File(project, "old").mkdir());
        write(new File(project, "old/S1_B1_20230101-000000.pdf"), "not taken");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
        app().getSharedPreferences("geotab", 0).edit().clear().commit();   // Pref's context may serve the next class
    }

    @Test
    public void zipOnlyHoldsTheProjectFiles() throws Exception {
        AlertDialog export = openExport();
        export.findViewById(R.id.rbZIPONLY).performClick();
        // The zip is made without any FTP field being filled.
        click(export, AlertDialog.BUTTON_POSITIVE);
        File zip = onlyZip();
        assertTrue(message().contains(zip.toString()));
        // Entry names use a backslash and begin with the project folder; the database comes first,
        // and the text file and the old folder are absent.
        assertArrayEquals(new String[]{"Site1\\Site1.db3", "Site1\\S1_B1_20240501-101010.pdf", "Site1\\QR_S1_B1_1.jpg",
                "Site1\\S1_B1_20240501-101011.jpg", "Site1\\S1_B1_sketch.png"}, entries(zip).toArray());
        // Reopening the dialog shows ZIP only still selected, so the choice was saved.
        assertTrue(((CompoundButton) openExport().findViewById(R.id.rbZIPONLY)).isChecked());   // the choice comes back
    }

    @Test
    public void emailIntentNamesTheAddressAndCarriesTheZip() throws Exception {
        AlertDialog export = openExport();
        export.findViewById(R.id.rbEMAIL).performClick();
        ((EditText) export.findViewById(R.id.etDestination)).setText("lab@site.test");
        click(export, AlertDialog.BUTTON_POSITIVE);
        Intent mail = sentMail();
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getData().toString().startsWith("mailto:lab@site.test?"));
        assertEquals(Uri.fromFile(onlyZip()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void ftpSendsTheZipToTheHostPath() throws Exception {
        // Plain FTP, with PROT left alone.
        File home = startServer(false, false);
        AlertDialog export = fillFtp(openExport(), R.id.rbFTP, "field");
        click(export, AlertDialog.BUTTON_POSITIVE);
        ok();                                                   // "may take several minutes"
        assertEquals(app().getString(R.string.EXPORT_OK), message());
        File zip = onlyZip();
        // Byte-for-byte equal, so the upload landed in the upload folder under the zip's own name.
        assertArrayEquals(java.nio.file.Files.readAllBytes(zip.toPath()),
                java.nio.file.Files.readAllBytes(new File(home, "upload/" + zip.getName()).toPath()));
    }

    @Test
    public void ftpsSendsTheZipOverImplicitTls() throws Exception {
        File home = startServer(true, false);
        AlertDialog export = fillFtp(openExport(), R.id.rbFTPS, "field");
        click(export, AlertDialog.BUTTON_POSITIVE);
        ok();
        assertEquals(app().getString(R.string.EXPORT_OK), message());
        assertTrue(new File(home, "upload/" + onlyZip().getName()).isFile());
    }

    @Test
    public void resendOffersAndSendsTheLastZip() throws Exception {
        AlertDialog export = openExport();
        export.findViewById(R.id.rbZIPONLY).performClick();
        click(export, AlertDialog.BUTTON_POSITIVE);
        ok();
        File zip = onlyZip();
        // Setting the zip's time back means a newly made zip would show a different modification
        // time.
        assertTrue(zip.setLastModified(1000000000000L));

        export = openExport();
        // The resend line names the last zip in parentheses.
        assertEquals("(" + zip.getName() + ")", text(export, R.id.tvResendExportFile));
        export.findViewById(R.id.rbResendLastExport).performClick();
        export.findViewById(R.id.rbEMAIL).performClick();
        ((EditText) export.findViewById(R.id.etDestination)).setText("lab@site.test");
        click(export, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.fromFile(zip), sentMail().getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(zip, onlyZip());
        assertEquals(1000000000000L, zip.lastModified());       // sent again, not made again
    }

    @Test
    public void ftpErrorsAreShownAndTheSettingsComeBack() throws Exception {
        startServer(false, false);
        // fillFtp with a password that does not match the server's user, so login fails.
        click(fillFtp(openExport(), R.id.rbFTP, "wrong"), AlertDialog.BUTTON_POSITIVE);
        ok();
        assertEquals(app().getString(R.string.EXPORT_ERROR_LOGIN_FTP), message());

        AlertDialog export = openExport();                     // saved by the last export, password decoded
        assertTrue(((CompoundButton) export.findViewById(R.id.rbFTP)).isChecked());
        // The saved port comes back as the text of the number.
        assertEquals(String.valueOf(port), text(export, R.id.etPort));
        assertEquals("wrong", text(export, R.id.etPassword));
        ((EditText) export.findViewById(R.id.etPassword)).setText("field");
        ((EditText) export.findViewById(R.id.etHostPath)).setText("/missing");
        click(export, AlertDialog.BUTTON_POSITIVE);
        ok();
        assertEquals(app().getString(R.string.EXPORT_ERROR_DIR_FTP), message());

        export = openExport();
        ((EditText) export.findViewById(R.id.etPort)).setText("");
        click(export, AlertDialog.BUTTON_POSITIVE);
        ok();
        // An empty port cannot be parsed as a number, and the exception text is shown as the
        // message.
        assertEquals("For input string: \"\"", message());
    }

    @Test
    public void ftpsRefusedProtectionShowsTheServersReply() throws Exception {
        // TLS with an ftplet that answers PROT with 536.
        File home = startServer(true, true);
        click(fillFtp(openExport(), R.id.rbFTPS, "field"), AlertDialog.BUTTON_POSITIVE);
        ok();
        assertTrue(message().startsWith("536 PROT P refused"));   // the server's reply, as the code shows it
        // The upload folder stays empty, so nothing was sent after the refusal.
        assertEquals(0, new File(home, "upload").list().length);
    }

    @Test
    public void lastExportIsTheProjectsNewestZipAndDecidesTheNewerFiles() throws Exception {
        write(new File(exportDir, "Site1_20240101-080000.zip"), "old");
        write(new File(exportDir, "Site1_20240301-080000.zip"), "last");
        write(new File(exportDir, "Site10_20250101-080000.zip"), "another project");
        // Only names made of Site1_ followed directly by the stamp count as this project's
        // exports; the Site10 and Site1_a zips are left aside, and the later stamp of the other
        // two wins.
        write(new File(exportDir, "Site1_a_20250101-080000.zip"), "another project");
        for (File f : project.listFiles()) f.setLastModified(1000000000000L);
        // Every file gets an old time and then one new photo is written, so "from last backup"
        // picks up that photo; the database is still in the zip although its time was set back
        // too.
        write(new File(project, "S1_B1_20240601-090000.jpg"), "new photo");

        AlertDialog export = openExport();
        assertEquals("(Site1_20240301-080000.zip)", text(export, R.id.tvResendExportFile));
        // The date is the stamp in the last zip's name, shown as year-month-day and
        // hours:minutes:seconds in parentheses.
        assertEquals(" (2024-03-01 08:00:00)", text(export, R.id.tvLastExportDate));
        assertTrue(((CompoundButton) export.findViewById(R.id.rbFromLastBackup)).isChecked());
        export.findViewById(R.id.rbZIPONLY).performClick();
        // Clicking the box drops the project folder from the entry names, which the expected names
        // below show.
        export.findViewById(R.id.cbZipPrjPath).performClick();   // entries without the project folder
        click(export, AlertDialog.BUTTON_POSITIVE);
        // The zip's name is the part of the message after its last slash.
        String zip = message().substring(message().lastIndexOf('/') + 1);
        assertTrue(zip.matches("Site1_\\d{8}-\\d{6}\\.zip"));
        assertArrayEquals(new String[]{"Site1.db3", "S1_B1_20240601-090000.jpg"}, entries(new File(exportDir, zip)).toArray());
    }

    // ---------------------------------------------------------------------------------------------

    private AlertDialog openExport() {
        shadowOf(Info.getActivity()).clickMenuItem(R.id.export_project);
        // Idling lets the menu's dialog open before the latest dialog is read.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * protocol is the id of the radio button; the password matches the server's user only when it
     * is the one set in startServer.
     */
    private AlertDialog fillFtp(AlertDialog export, int protocol, String password) {
        export.findViewById(protocol).performClick();
        ((EditText) export.findViewById(R.id.etHost)).setText("127.0.0.1");
        ((EditText) export.findViewById(R.id.etPort)).setText(String.valueOf(port));
        ((EditText) export.findViewById(R.id.etHostPath)).setText("/upload");
        ((EditText) export.findViewById(R.id.etUserName)).setText("geo");
        ((EditText) export.findViewById(R.id.etPassword)).setText(password);
        return export;
    }

    /** An FTP server on a free loopback port; implicit TLS with a key pair made now by keytool. */
    private File startServer(boolean tls, boolean refuseProtP) throws Exception {
        File home = tmp.newFolder("ftp");
        assertTrue(new File(home, "upload").mkdir());
        // Binding to port 0 makes the system pick a free port, which is read and released for the
        // listener to bind.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        if (tls) {
            File keys = new File(tmp.getRoot(), "ftps.p12");
            // keytool from the running JDK makes a self-signed RSA key pair in a PKCS12 store, and
            // exit code 0 is checked before the server loads it.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftps",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keys.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
            assertEquals(0, p.waitFor());
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keys);
            ssl.setKeystoreType("PKCS12");
            ssl.setKeystorePassword("secret");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            // With implicit TLS the connection is encrypted from the start, with no AUTH command.
            listener.setImplicitSsl(true);
        }
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("geo");
        user.setPassword("field");
        user.setHomeDirectory(home.getPath());
        // WritePermission lets the user store files; the upload needs it.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        if (refuseProtP)
            factory.setFtplets(new java.util.HashMap<>(Collections.singletonMap("refuse", new DefaultFtplet() {
                @Override
                public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws org.apache.ftpserver.ftplet.FtpException, java.io.IOException {
                    // Every command other than PROT goes on with DEFAULT; PROT gets a 536 reply,
                    // and SKIP keeps the server from handling it too.
                    if (!request.getCommand().equals("PROT")) return FtpletResult.DEFAULT;
                    session.write(new DefaultFtpReply(536, "PROT P refused"));
                    return FtpletResult.SKIP;
                }
            })));
        server = factory.createServer();
        server.start();
        return home;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static android.content.Context app() { return RuntimeEnvironment.getApplication(); }

    private static void ok() { press("OK"); }

    /** Presses the positive button of the dialog on top, checking its label. */
    private static void press(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message is the failure text, so a wrong dialog shows what it said.
        assertEquals(String.valueOf(shadowOf(dialog).getMessage()), label, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets any dialog or activity that the click posts appear.
        idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Intent sentMail() {
        // Each call takes the next started activity off the queue, so a second call sees a later
        // one.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        return mail;
    }

    private File onlyZip() {
        File[] zips = exportDir.listFiles();
        // Exactly one zip is expected, named after the project followed by a date-time stamp.
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName().matches("Site1_\\d{8}-\\d{6}\\.zip"));
        return zips[0];
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            // Names are kept in the zip's own order, which the array assertions depend on.
            for (ZipEntry e : Collections.list(z.entries())) names.add(e.getName());
        }
        return names;
    }

    private static void write(File f, String text) throws Exception {
        // Writes the text as UTF-8 bytes, replacing any earlier content.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(text.getBytes("UTF-8")); }
    }
}

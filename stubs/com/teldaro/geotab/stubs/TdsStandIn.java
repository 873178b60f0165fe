// Stand-in for SQL Server (reached by the app through jTDS): a TDS server on loopback over an embedded H2 database; see the class comment.
package com.teldaro.geotab.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Microsoft SQL Server that Geotab's Login dialog reaches through the jTDS 1.3.1 driver
 * (jdbc:jtds:sqlserver://127.0.0.1:port;databaseName=...). It listens on loopback and speaks the part of
 * TDS 7.1 that jTDS sends on the app's paths: LOGIN7 with a SQL login (jTDS sends no PRELOGIN while ssl is
 * off, so there is none here and no TLS), SQL batches, and the RPCs jTDS issues by itself: sp_prepare and
 * sp_execute, sp_cursorprepare and sp_cursorexecute, sp_cursoropen, sp_cursorfetch and sp_cursorclose
 * (static, read-only cursors), and sp_pkeys and sp_fkeys for the key metadata. The SQL is handed to an
 * embedded H2 database in its MSSQLServer mode (case-insensitive, as a CI collation), made at start from the
 * app's template schema (src/main/sql/Geotec_en.sql); only what H2 needs is translated. The sys catalog
 * views the app reads (sys.objects, sys.all_columns, sys.check_constraints) are H2 views over its own
 * INFORMATION_SCHEMA. A wrong user or password, or an unknown database, is refused as SQL Server refuses it
 * (error 18456 or 4060).
 *
 * Start (from the project folder; port 0 takes a free one):
 *   mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test
 *       -Dexec.mainClass=com.teldaro.geotab.stubs.TdsStandIn -Dexec.args="1433 GEOTEC geotab secret"
 */
public class TdsStandIn implements Closeable {

    private static final AtomicInteger INSTANCES = new AtomicInteger();
    // Latin1_General_CI_AS: LCID 0x0409, sort id 0, so jTDS reads cp1252 for non-Unicode text.
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x00};
    private static final int PACKET = 4096;
    private static final Pattern DECIMAL_DOT = Pattern.compile("DECIMAL\\((\\d+)\\.(\\d+)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern PARAM_MARK = Pattern.compile("@P(\\d+)");
    // -Dtds.trace=true prints each request it serves on stderr.
    private static final boolean TRACE = Boolean.getBoolean("tds.trace");

    private final ServerSocket mServer;
    private final String mDatabase, mUser, mPassword, mUrl;
    private final Connection mKeep;

    /** Starts a server on 127.0.0.1:port (0 = a free port) serving a database made from the schema file. */
    public static TdsStandIn start(int port, String database, String user, String password, File schema) throws Exception {
        return new TdsStandIn(port, database, user, password, schema);
    }

    private TdsStandIn(int port, String database, String user, String password, File schema) throws Exception {
        mDatabase = database;
        mUser = user;
        mPassword = password;
        mUrl = "jdbc:h2:mem:tds" + INSTANCES.incrementAndGet() + ";MODE=MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE";
        mKeep = DriverManager.getConnection(mUrl);
        createSchema(mKeep, new String(Files.readAllBytes(schema.toPath()), StandardCharsets.UTF_8));
        mServer = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "tds-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        try {
            mKeep.close();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: TdsStandIn <port> <database> <user> <password> [schema.sql]");
            System.exit(2);
        }
        File schema = new File(args.length > 4 ? args[4] : "src/main/sql/Geotec_en.sql");
        TdsStandIn server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], schema);
        System.out.println("SQL Server stand-in on 127.0.0.1:" + server.getPort() + ", database " + args[1] + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    // The template is SQLite text: its PRAGMA and transaction lines are left out and DECIMAL(p.s) becomes
    // DECIMAL(p,s). Everything else runs as written.
    private static void createSchema(Connection c, String sql) throws SQLException {
        StringBuilder text = new StringBuilder();
        for (String line : sql.split("\n")) {
            if (!line.trim().startsWith("--")) text.append(line).append('\n');
        }
        Statement s = c.createStatement();
        for (String stmt : text.toString().split(";")) {
            String t = stmt.trim();
            String u = t.toUpperCase();
            if (t.isEmpty() || u.startsWith("PRAGMA") || u.equals("BEGIN") || u.startsWith("BEGIN TRANSACTION") || u.equals("COMMIT")) continue;
            s.execute(DECIMAL_DOT.matcher(t).replaceAll("DECIMAL($1,$2)"));
        }
        s.execute("CREATE SCHEMA SYS");
        s.execute("CREATE VIEW SYS.OBJECTS AS SELECT TABLE_NAME AS OBJECT_ID, TABLE_NAME AS NAME,"
                + " CASE WHEN TABLE_TYPE = 'VIEW' THEN 'VIEW' ELSE 'USER_TABLE' END AS TYPE_DESC"
                + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
        s.execute("CREATE VIEW SYS.ALL_COLUMNS AS SELECT TABLE_NAME AS OBJECT_ID, COLUMN_NAME AS NAME, ORDINAL_POSITION AS COLUMN_ID"
                + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'");
        // SQL Server keeps a CHECK's text with its functions in lower case, e.g. ([X]=upper([X])).
        s.execute("CREATE VIEW SYS.CHECK_CONSTRAINTS AS SELECT k.CONSTRAINT_NAME AS NAME, t.TABLE_NAME AS PARENT_OBJECT_ID,"
                + " c.ORDINAL_POSITION AS PARENT_COLUMN_ID, '(' || REPLACE(k.CHECK_CLAUSE, 'UPPER(', 'upper(') || ')' AS DEFINITION"
                + " FROM INFORMATION_SCHEMA.CHECK_CONSTRAINTS k JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t"
                + " ON t.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA AND t.CONSTRAINT_NAME = k.CONSTRAINT_NAME"
                + " LEFT JOIN INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE u ON u.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA AND u.CONSTRAINT_NAME = k.CONSTRAINT_NAME"
                + " LEFT JOIN INFORMATION_SCHEMA.COLUMNS c ON c.TABLE_SCHEMA = u.TABLE_SCHEMA AND c.TABLE_NAME = u.TABLE_NAME AND c.COLUMN_NAME = u.COLUMN_NAME"
                + " WHERE t.TABLE_SCHEMA = 'PUBLIC'");
        s.close();
    }

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try {
                final Socket socket = mServer.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        new Session(socket).run();
                    }
                }, "tds-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One column of a result: its name, TDS type and size, and whether a cursor may write it. */
    private static class Col {
        String name;
        int type, size, precision, scale;
        boolean nullable, writable, hidden;

        Col(String name, int type, int size) {
            this.name = name;
            this.type = type;
            this.size = size;
            nullable = true;
        }
    }

    /** A result read whole from H2: what a static cursor holds, and what a batch sends back. */
    private static class Result {
        Col[] cols;
        List<Object[]> rows = new ArrayList<Object[]>();
        int count = -1;
        int position;   // static cursor: first row of the last fetch (0 = before the first row)
        int fetched;    // rows in the last fetch
    }

    /** An RPC parameter as jTDS sends it. */
    private static class Param {
        String name;
        boolean output;
        Object value;
    }

    private class Session implements Runnable {
        private final Socket mSocket;
        private Connection mConn;
        private final Map<Integer, Result> mCursors = new HashMap<Integer, Result>();
        private final Map<Integer, String> mPrepared = new HashMap<Integer, String>();
        private int mNextHandle = 1;
        private int mRowCount;
        private Reply mReply;

        Session(Socket socket) {
            mSocket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                OutputStream out = mSocket.getOutputStream();
                int[] type = new int[1];
                byte[] msg;
                while ((msg = readMessage(in, type)) != null) {
                    mReply = new Reply();
                    boolean keep = true;
                    if (type[0] == 0x10) keep = login(msg);
                    else if (mConn == null) keep = false;
                    else if (type[0] == 0x01) batch(new String(msg, StandardCharsets.UTF_16LE));
                    else if (type[0] == 0x03) rpc(ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN));
                    else {
                        // TDS message types other than LOGIN7, SQL batch and RPC, an attention
                        // among them, get an error here and the connection is closed. SQL Server
                        // answers an attention with a DONE token carrying the attention bit and
                        // keeps the session open.
                        mReply.message(0xAA, 40000, 1, 20, "TDS packet type " + type[0] + " is not served by this stand-in");
                        mReply.done(0xFD, 0x02, 0, 0);
                        keep = false;
                    }
                    mReply.send(out);
                    if (!keep) break;
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                try {
                    if (mConn != null) mConn.close();
                    mSocket.close();
                } catch (Exception e) {
                    // closing anyway
                }
            }
        }

        // LOGIN7: the SQL login's user, password and database are checked as SQL Server checks them.
        private boolean login(byte[] msg) throws IOException {
            ByteBuffer b = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN);
            int packetSize = b.getInt(8);
            String user = ucs2(msg, b.getShort(40) & 0xFFFF, b.getShort(42) & 0xFFFF);
            byte[] pw = new byte[(b.getShort(46) & 0xFFFF) * 2];
            System.arraycopy(msg, b.getShort(44) & 0xFFFF, pw, 0, pw.length);
            for (int i = 0; i < pw.length; i++) {
                int x = (pw[i] & 0xFF) ^ 0xA5;
                pw[i] = (byte) (((x & 0x0F) << 4) | (x >> 4));
            }
            String password = new String(pw, StandardCharsets.UTF_16LE);
            String database = ucs2(msg, b.getShort(68) & 0xFFFF, b.getShort(70) & 0xFFFF);
            if (!user.equals(mUser) || !password.equals(mPassword)) {
                mReply.message(0xAA, 18456, 1, 14, "Login failed for user '" + user + "'.");
                mReply.done(0xFD, 0x02, 0, 0);
                return false;
            }
            if (!database.isEmpty() && !database.equalsIgnoreCase(mDatabase)) {
                mReply.message(0xAA, 4060, 1, 11, "Cannot open database \"" + database + "\" requested by the login. The login failed.");
                mReply.message(0xAA, 18456, 1, 14, "Login failed for user '" + user + "'.");
                mReply.done(0xFD, 0x02, 0, 0);
                return false;
            }
            try {
                mConn = DriverManager.getConnection(mUrl);
            } catch (SQLException e) {
                throw new IOException(e);
            }
            mReply.envChange(1, mDatabase, "master");
            mReply.message(0xAB, 5701, 2, 0, "Changed database context to '" + mDatabase + "'.");
            mReply.collation();
            mReply.envChange(2, "us_english", "");
            mReply.message(0xAB, 5703, 1, 0, "Changed language setting to us_english.");
            mReply.loginAck();
            // The client's requested packet size is granted only from 512 to 4096 bytes; any other
            // request is set to 4096. SQL Server grants sizes up to 32767.
            mReply.envChange(4, String.valueOf(packetSize < 512 || packetSize > PACKET ? PACKET : packetSize), String.valueOf(PACKET));
            mReply.done(0xFD, 0, 0, 0);
            return true;
        }

        // A batch: jTDS joins its own statements with CRLF; each runs on its own.
        private void batch(String sql) {
            if (TRACE) System.err.println("tds batch " + sql);
            List<String> parts = new ArrayList<String>();
            // Each non-empty line of the batch runs as its own statement here, and a SET line is
            // further split before each SET. SQL Server parses the whole batch at once, so in this
            // stub a single statement written over several lines fails.
            for (String line : sql.split("\r\n")) {
                if (line.trim().toUpperCase().startsWith("SET ")) {
                    for (String set : line.trim().split("\\s+(?=(?i)SET\\s)")) parts.add(set);
                } else if (!line.trim().isEmpty()) parts.add(line);
            }
            for (int i = 0; i < parts.size(); i++) {
                int more = i < parts.size() - 1 ? 0x01 : 0;
                String part = parts.get(i).trim();
                if (part.toUpperCase().startsWith("SET ")) {
                    String error = session(part);
                    if (error != null) mReply.message(0xAA, 195, 10, 15, error);
                    mReply.done(0xFD, more | (error != null ? 0x02 : 0), 0, 0);
                    continue;
                }
                try {
                    Result r = execute(part.replace("@@MAX_PRECISION", "CAST(38 AS TINYINT)"), new ArrayList<Object>());
                    sendResult(r, 0xFD, more);
                } catch (SQLException e) {
                    error(e);
                    mReply.done(0xFD, more | 0x02, 0, 0);
                }
            }
            if (parts.isEmpty()) mReply.done(0xFD, 0, 0, 0);
        }

        // The session options jTDS sets after login (and SET ROWCOUNT, which it sends when maxRows changes).
        private String session(String set) {
            String[] w = set.trim().split("\\s+");
            String option = w.length > 1 ? w[1].toUpperCase() : "";
            try {
                // Only ROWCOUNT, READ COMMITTED isolation and IMPLICIT_TRANSACTIONS take effect,
                // and TEXTSIZE and QUOTED_IDENTIFIER are accepted and ignored. Every other option
                // is refused, including the other isolation levels, whereas SQL Server honours all
                // of these and many more SET options.
                if (option.equals("ROWCOUNT")) mRowCount = Integer.parseInt(w[2]);
                else if (option.equals("TRANSACTION") && set.toUpperCase().endsWith("READ COMMITTED"))
                    mConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                else if (option.equals("IMPLICIT_TRANSACTIONS")) mConn.setAutoCommit(w[2].equalsIgnoreCase("OFF"));
                else if (!option.equals("TEXTSIZE") && !option.equals("QUOTED_IDENTIFIER")) return "'" + option + "' is not a recognized SET option.";
                return null;
            } catch (Exception e) {
                return "Incorrect syntax near '" + set + "'.";
            }
        }

        private void rpc(ByteBuffer b) {
            while (b.hasRemaining()) {
                int nameLen = b.getShort() & 0xFFFF;
                String proc;
                if (nameLen == 0xFFFF) proc = "#" + (b.getShort() & 0xFFFF);
                else proc = readUcs2(b, nameLen).toLowerCase();
                boolean noMetaData = (b.getShort() & 0x02) != 0;
                List<Param> params = new ArrayList<Param>();
                while (b.hasRemaining() && (b.get(b.position()) & 0xFF) != 0x80) params.add(readParam(b));
                if (b.hasRemaining()) b.get();   // 0x80 ends one RPC of a batch
                int more = b.hasRemaining() ? 0x01 : 0;
                if (TRACE) {
                    StringBuilder t = new StringBuilder("tds rpc " + proc);
                    for (Param p : params) t.append(" | ").append(p.value);
                    System.err.println(t);
                }
                try {
                    call(proc, params, noMetaData, more);
                } catch (SQLException e) {
                    error(e);
                    mReply.returnStatus(1);
                    mReply.done(0xFE, more | 0x02, 0, 0);
                }
            }
        }

        private void call(String proc, List<Param> p, boolean noMetaData, int more) throws SQLException {
            if (proc.equals("#11") || proc.equals("#3")) {            // sp_prepare, sp_cursorprepare
                int handle = mNextHandle++;
                mPrepared.put(handle, (String) p.get(2).value);
                mReply.returnStatus(0);
                mReply.returnValue(p.get(0), handle);
                if (proc.equals("#3")) {
                    mReply.returnValue(p.get(4), ((Integer) p.get(4).value) & 0xFFF);
                    mReply.returnValue(p.get(5), p.get(5).value);
                }
                mReply.done(0xFE, more, 0, 0);
            } else if (proc.equals("#12")) {                          // sp_execute
                Result r = execute(sql(mPrepared, p.get(0)), values(p, 1));
                sendResult(r, 0xFF, 0x01);
                mReply.returnStatus(0);
                mReply.done(0xFE, more, 0, 0);
            } else if (proc.equals("#2") || proc.equals("#4")) {      // sp_cursoropen, sp_cursorexecute
                boolean open = proc.equals("#2");
                String sql = open ? (String) p.get(1).value : sql(mPrepared, p.get(0));
                Result r = execute(sql, values(p, open ? 6 : 5));
                if (r.cols == null) throw new SQLException("The cursor was not declared.", "42000", 16945);
                int handle = mNextHandle++;
                mCursors.put(handle, r);
                mReply.columns(r.cols, true);
                mReply.done(0xFF, 0x01, 0, 0);
                mReply.returnStatus(0);
                mReply.returnValue(p.get(open ? 0 : 1), handle);
                // Every cursor is built and reported as static and read-only, whatever scroll and
                // concurrency options the call asked for. SQL Server can give keyset, dynamic or
                // forward-only cursors, and updatable ones, when they are requested.
                mReply.returnValue(p.get(2), 0x08);                   // a static cursor
                mReply.returnValue(p.get(3), 0x01);                   // read only
                mReply.returnValue(p.get(4), r.rows.size());
                mReply.done(0xFE, more, 0, 0);
            } else if (proc.equals("#7")) {                           // sp_cursorfetch
                Result r = cursor(p.get(0));
                int fetch = (Integer) p.get(1).value;
                if (fetch == 0x100) {                                 // FETCH_INFO
                    mReply.returnStatus(0);
                    mReply.returnValue(p.get(2), r.position);
                    mReply.returnValue(p.get(3), r.rows.size());
                } else {
                    fetch(r, fetch, (Integer) p.get(2).value, (Integer) p.get(3).value, noMetaData);
                    mReply.returnStatus(0);
                }
                mReply.done(0xFE, more, 0, 0);
            } else if (proc.equals("#9")) {                           // sp_cursorclose
                mCursors.remove(cursor(p.get(0)) != null ? p.get(0).value : null);
                mReply.returnStatus(0);
                mReply.done(0xFE, more, 0, 0);
            } else if (proc.equals("sp_pkeys")) {
                List<Object> v = new ArrayList<Object>();
                v.add(p.get(0).value);
                // Only the first argument, the table name, is used, and it is matched without
                // regard to case. The owner and qualifier arguments that sp_pkeys takes in SQL
                // Server are ignored here.
                Result r = execute("SELECT k.TABLE_CATALOG AS TABLE_QUALIFIER, k.TABLE_SCHEMA AS TABLE_OWNER, k.TABLE_NAME, k.COLUMN_NAME,"
                        + " CAST(k.ORDINAL_POSITION AS SMALLINT) AS KEY_SEQ, k.CONSTRAINT_NAME AS PK_NAME"
                        + " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS t"
                        + " ON t.CONSTRAINT_SCHEMA = k.CONSTRAINT_SCHEMA AND t.CONSTRAINT_NAME = k.CONSTRAINT_NAME"
                        + " WHERE t.CONSTRAINT_TYPE = 'PRIMARY KEY' AND UPPER(k.TABLE_NAME) = UPPER(@P0) ORDER BY 1, 2, 3, 5", v);
                sendResult(r, 0xFF, 0x01);
                mReply.returnStatus(0);
                mReply.done(0xFE, more, 0, 0);
            } else if (proc.equals("sp_fkeys")) {
                String pk = (String) p.get(0).value, fk = p.size() > 3 ? (String) p.get(3).value : null;
                ResultSet rs = fk == null ? mConn.getMetaData().getExportedKeys(null, null, pk.toUpperCase())
                        : pk == null ? mConn.getMetaData().getImportedKeys(null, null, fk.toUpperCase())
                        : mConn.getMetaData().getCrossReference(null, null, pk.toUpperCase(), null, null, fk.toUpperCase());
                sendResult(read(rs), 0xFF, 0x01);
                mReply.returnStatus(0);
                mReply.done(0xFE, more, 0, 0);
            } else {
                // RPCs are served only for the procedure ids handled above and for sp_pkeys and
                // sp_fkeys. Any other procedure is reported as not found, while SQL Server would
                // run it.
                throw new SQLException("Could not find stored procedure '" + proc + "'.", "42000", 2812);
            }
        }

        private Result cursor(Param handle) throws SQLException {
            Result r = mCursors.get(handle.value);
            if (r == null) throw new SQLException("The cursor identifier value provided (" + handle.value + ") is not valid.", "42000", 16916);
            return r;
        }

        // sp_cursorfetch on a static cursor: rows are numbered from 1; position is the first row sent.
        private void fetch(Result r, int fetch, int rownum, int nrows, boolean noMetaData) {
            int n = r.rows.size(), start;
            switch (fetch) {
                case 0x01: start = 1; break;                                                      // FIRST
                case 0x02: start = r.position < 1 ? 1 : r.position + r.fetched; break;            // NEXT
                case 0x04: start = Math.max(1, (r.position > n ? n + 1 : r.position) - nrows); nrows = Math.min(nrows, (r.position > n ? n + 1 : r.position) - start); break; // PREV
                case 0x08: start = Math.max(1, n - nrows + 1); break;                             // LAST
                case 0x10: start = rownum < 0 ? n + rownum + 1 : rownum; break;                   // ABSOLUTE
                case 0x20: start = (r.position < 1 ? 0 : r.position) + rownum; break;             // RELATIVE
                default: start = r.position; break;                                               // REFRESH
            }
            if (start < 1 || n == 0) {
                r.position = 0;
                r.fetched = 0;
            } else if (start > n) {
                r.position = n + 1;
                r.fetched = 0;
            } else {
                r.position = start;
                r.fetched = Math.min(nrows, n - start + 1);
            }
            if (noMetaData) mReply.noMetaData();
            else mReply.columns(r.cols, true);
            for (int i = 0; i < r.fetched; i++) mReply.row(r.cols, r.rows.get(r.position - 1 + i), true);
            mReply.done(0xFF, 0x11, 0, r.fetched);
        }

        // Runs one statement on H2, its @Pn markers bound to the values in order.
        private Result execute(String sql, List<Object> values) throws SQLException {
            List<Integer> order = new ArrayList<Integer>();
            StringBuilder h2 = new StringBuilder();
            String[] pieces = sql.split("'", -1);
            for (int i = 0; i < pieces.length; i++) {
                if (i > 0) h2.append('\'');
                if (i % 2 == 1) {
                    h2.append(pieces[i]);
                    continue;
                }
                Matcher m = PARAM_MARK.matcher(pieces[i]);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    order.add(Integer.valueOf(m.group(1)));
                    m.appendReplacement(sb, "?");
                }
                m.appendTail(sb);
                h2.append(sb);
            }
            PreparedStatement ps = mConn.prepareStatement(h2.toString());
            try {
                for (int i = 0; i < order.size(); i++) ps.setObject(i + 1, values.get(order.get(i)));
                // SET ROWCOUNT limits only the rows a query returns here. In SQL Server it also
                // caps the rows that an INSERT, UPDATE or DELETE affects.
                if (mRowCount > 0) ps.setMaxRows(mRowCount);
                if (ps.execute()) return read(ps.getResultSet());
                Result r = new Result();
                r.count = ps.getUpdateCount();
                return r;
            } finally {
                ps.close();
            }
        }

        private void sendResult(Result r, int doneToken, int more) {
            if (r.cols == null) {
                mReply.done(doneToken, more | 0x10, 0xC3, r.count);
                return;
            }
            mReply.columns(r.cols, false);
            for (Object[] row : r.rows) mReply.row(r.cols, row, false);
            mReply.done(doneToken, more | 0x10, 0xC1, r.rows.size());
        }

        private void error(SQLException e) {
            String state = e.getSQLState() == null ? "" : e.getSQLState();
            // Error numbers are chosen from H2's SQLState, so a duplicate key is always 2627 here,
            // whereas SQL Server gives 2601 when the duplicate falls in a unique index rather than
            // a constraint. Severity is always 16 and state always 1 in this stub.
            int number = e.getErrorCode() > 0 && e.getErrorCode() < 50000 && !state.startsWith("2") && !state.startsWith("4") ? e.getErrorCode()
                    : state.equals("23505") ? 2627 : state.equals("23502") ? 515 : state.startsWith("23") ? 547
                    : state.equals("42S02") ? 208 : state.equals("42S22") ? 207 : state.startsWith("22") ? 8114
                    : state.startsWith("42") ? 102 : 50000;
            String text = e.getMessage() == null ? e.toString() : e.getMessage().split("\n")[0];
            mReply.message(0xAA, number, 1, 16, text);
        }
    }

    private static String sql(Map<Integer, String> prepared, Param handle) throws SQLException {
        String sql = prepared.get(handle.value);
        if (sql == null) throw new SQLException("Could not find prepared statement with handle " + handle.value + ".", "42000", 8179);
        return sql;
    }

    private static List<Object> values(List<Param> p, int from) {
        List<Object> v = new ArrayList<Object>();
        for (int i = from; i < p.size(); i++) v.add(p.get(i).value);
        return v;
    }

    // Reads a whole H2 result and gives each column the TDS type SQL Server would send for it.
    private static Result read(ResultSet rs) throws SQLException {
        Result r = new Result();
        ResultSetMetaData m = rs.getMetaData();
        r.cols = new Col[m.getColumnCount()];
        for (int i = 1; i <= r.cols.length; i++) {
            String name = m.getColumnLabel(i);
            Col c;
            switch (m.getColumnType(i)) {
                case Types.TINYINT: c = new Col(name, 0x26, 1); break;
                case Types.SMALLINT: c = new Col(name, 0x26, 2); break;
                case Types.INTEGER: c = new Col(name, 0x26, 4); break;
                case Types.BIGINT: c = new Col(name, 0x26, 8); break;
                case Types.BOOLEAN: case Types.BIT: c = new Col(name, 0x68, 1); break;
                case Types.REAL: c = new Col(name, 0x6D, 4); break;
                case Types.FLOAT: case Types.DOUBLE: c = new Col(name, 0x6D, 8); break;
                case Types.DECIMAL: case Types.NUMERIC:
                    c = new Col(name, 0x6A, 17);
                    c.precision = Math.max(1, Math.min(38, m.getPrecision(i)));
                    c.scale = Math.max(0, Math.min(c.precision, m.getScale(i)));
                    c.size = c.precision < 10 ? 5 : c.precision < 20 ? 9 : c.precision < 29 ? 13 : 17;
                    break;
                case Types.DATE: case Types.TIME: case Types.TIMESTAMP: c = new Col(name, 0x6F, 8); break;
                // Any other type, including text with no length limit, is sent as NVARCHAR of at
                // most 4000 characters, and value() cuts longer strings to that size. SQL Server
                // returns such text whole, as a large type.
                default: c = new Col(name, 0xE7, 2 * Math.max(1, Math.min(4000, m.getPrecision(i)))); break;
            }
            c.nullable = m.isNullable(i) != ResultSetMetaData.columnNoNulls;
            c.writable = m.getTableName(i) != null && !m.getTableName(i).isEmpty();
            r.cols[i - 1] = c;
        }
        while (rs.next()) {
            Object[] row = new Object[r.cols.length];
            for (int i = 0; i < row.length; i++) {
                int type = r.cols[i].type;
                if (type == 0x6F) {
                    int jdbc = m.getColumnType(i + 1);
                    // A TIME value is always sent as NULL here, while SQL Server returns the time
                    // of day.
                    row[i] = jdbc == Types.DATE ? (Object) rs.getObject(i + 1, LocalDate.class) : jdbc == Types.TIME ? null : rs.getObject(i + 1, LocalDateTime.class);
                } else if (type == 0xE7) row[i] = rs.getString(i + 1);
                else row[i] = rs.getObject(i + 1);
            }
            r.rows.add(row);
        }
        rs.close();
        return r;
    }

    private static byte[] readMessage(DataInputStream in, int[] type) throws IOException {
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        int status;
        do {
            int t = in.read();
            if (t < 0) return null;
            status = in.readUnsignedByte();
            int len = in.readUnsignedShort();
            in.readFully(new byte[4]);
            byte[] data = new byte[len - 8];
            in.readFully(data);
            msg.write(data);
            type[0] = t;
        } while ((status & 0x01) == 0);
        return msg.toByteArray();
    }

    private static String ucs2(byte[] msg, int offset, int chars) {
        return new String(msg, offset, chars * 2, StandardCharsets.UTF_16LE);
    }

    private static String readUcs2(ByteBuffer b, int chars) {
        byte[] s = new byte[chars * 2];
        b.get(s);
        return new String(s, StandardCharsets.UTF_16LE);
    }

    // One parameter: name, status, TYPE_INFO and value, for the types jTDS writes under TDS 8.
    private static Param readParam(ByteBuffer b) {
        Param p = new Param();
        p.name = readUcs2(b, b.get() & 0xFF);
        p.output = (b.get() & 0x01) != 0;
        int type = b.get() & 0xFF;
        switch (type) {
            case 0x26: case 0x68: case 0x6D: case 0x6F: {            // INTN, BITN, FLTN, DATETIMN
                b.get();
                int len = b.get() & 0xFF;
                if (len == 0) break;
                if (type == 0x26) p.value = len == 1 ? (b.get() & 0xFF) : len == 2 ? b.getShort() : len == 4 ? b.getInt() : (Object) b.getLong();
                else if (type == 0x68) p.value = b.get() != 0;
                else if (type == 0x6D) p.value = len == 4 ? (double) b.getFloat() : b.getDouble();
                else if (len == 4) p.value = LocalDateTime.of(1900, 1, 1, 0, 0).plusDays(b.getShort() & 0xFFFF).plusMinutes(b.getShort() & 0xFFFF);
                else p.value = LocalDateTime.of(1900, 1, 1, 0, 0).plusDays(b.getInt()).plusNanos(Math.round((b.getInt() & 0xFFFFFFFFL) * 1e9 / 300));
                break;
            }
            case 0x6A: case 0x6C: {                                   // DECIMALN, NUMERICN
                b.get();
                b.get();
                int scale = b.get() & 0xFF;
                int len = b.get() & 0xFF;
                if (len == 0) break;
                boolean positive = b.get() != 0;
                byte[] mag = new byte[len - 1];
                for (int i = mag.length - 1; i >= 0; i--) mag[i] = b.get();
                p.value = new BigDecimal(new BigInteger(positive ? 1 : -1, mag), scale);
                break;
            }
            case 0xE7: case 0xEF: case 0xA7: case 0xAF: {             // NVARCHAR, NCHAR, VARCHAR, CHAR
                b.getShort();
                b.position(b.position() + 5);
                int len = b.getShort() & 0xFFFF;
                if (len == 0xFFFF) break;
                byte[] s = new byte[len];
                b.get(s);
                p.value = new String(s, type == 0xE7 || type == 0xEF ? StandardCharsets.UTF_16LE : Charset.forName("windows-1252"));
                break;
            }
            case 0x63: case 0x23: {                                   // NTEXT, TEXT
                b.getInt();
                b.position(b.position() + 5);
                int len = b.getInt();
                if (len < 0) break;
                byte[] s = new byte[len];
                b.get(s);
                p.value = new String(s, type == 0x63 ? StandardCharsets.UTF_16LE : Charset.forName("windows-1252"));
                break;
            }
            case 0xA5: case 0xAD: {                                   // VARBINARY, BINARY
                b.getShort();
                int len = b.getShort() & 0xFFFF;
                if (len == 0xFFFF) break;
                byte[] s = new byte[len];
                b.get(s);
                p.value = s;
                break;
            }
            default:
                throw new IllegalArgumentException("TDS parameter type 0x" + Integer.toHexString(type) + " is not served by this stand-in");
        }
        return p;
    }

    /** The server's answer to one request: tokens in little-endian order, sent as TDS reply packets. */
    private static class Reply extends ByteArrayOutputStream {

        void u8(int v) {
            write(v & 0xFF);
        }

        void u16(int v) {
            u8(v);
            u8(v >> 8);
        }

        void u32(long v) {
            u16((int) v);
            u16((int) (v >> 16));
        }

        void bvarchar(String s) {
            u8(s.length());
            chars(s);
        }

        void chars(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
            write(b, 0, b.length);
        }

        void envChange(int type, String now, String old) {
            u8(0xE3);
            u16(3 + 2 * (now.length() + old.length()));
            u8(type);
            bvarchar(now);
            bvarchar(old);
        }

        void collation() {
            u8(0xE3);
            u16(8);
            u8(7);
            u8(5);
            write(COLLATION, 0, 5);
            u8(0);
        }

        void loginAck() {
            String name = "Microsoft SQL Server";
            u8(0xAD);
            u16(10 + 2 * name.length());
            u8(1);
            write(new byte[]{0x71, 0x00, 0x00, 0x01}, 0, 4);
            bvarchar(name);
            write(new byte[]{9, 0, 0x05, 0x77}, 0, 4);
        }

        void message(int token, int number, int state, int severity, String text) {
            String server = "127.0.0.1";
            u8(token);
            u16(4 + 1 + 1 + 2 + 2 * text.length() + 1 + 2 * server.length() + 1 + 2);
            u32(number);
            u8(state);
            u8(severity);
            u16(text.length());
            chars(text);
            bvarchar(server);
            u8(0);
            u16(1);
        }

        void done(int token, int status, int command, int count) {
            u8(token);
            u16(status);
            u16(command);
            u32(count);
        }

        void returnStatus(int value) {
            u8(0x79);
            u32(value);
        }

        void returnValue(Param p, Object value) {
            u8(0xAC);
            u16(1 + 2 * p.name.length() + 1 + 4 + 2 + 5);
            bvarchar(p.name);
            u8(0x01);
            u32(0);
            u8(0x26);
            u8(4);
            u8(4);
            u32((Integer) value);
        }

        void noMetaData() {
            u8(0x81);
            u16(0xFFFF);
        }

        // COLMETADATA; a cursor's columns end with the hidden ROWSTAT column, marked hidden in COLINFO.
        void columns(Col[] cols, boolean cursor) {
            u8(0x81);
            u16(cols.length + (cursor ? 1 : 0));
            for (Col c : cols) {
                u16(0);
                u16((c.nullable ? 0x01 : 0) | (c.writable ? 0x04 : 0));
                typeInfo(c);
                bvarchar(c.name);
            }
            if (!cursor) return;
            u16(0);
            u16(0);
            u8(0x26);
            u8(4);
            bvarchar("ROWSTAT");
            u8(0xA5);
            u16(3 * (cols.length + 1));
            for (int i = 0; i <= cols.length; i++) {
                u8(i + 1);
                u8(0);
                u8(i == cols.length ? 0x10 : 0);
            }
        }

        void typeInfo(Col c) {
            u8(c.type);
            if (c.type == 0xE7) {
                u16(c.size);
                write(COLLATION, 0, 5);
            } else if (c.type == 0x6A) {
                u8(c.size);
                u8(c.precision);
                u8(c.scale);
            } else u8(c.size);
        }

        // ROW; a cursor's row also sends its ROWSTAT, 1 (fetched).
        void row(Col[] cols, Object[] values, boolean cursor) {
            u8(0xD1);
            for (int i = 0; i < cols.length; i++) value(cols[i], values[i]);
            if (!cursor) return;
            u8(4);
            u32(1);
        }

        void value(Col c, Object v) {
            if (c.type == 0xE7) {
                if (v == null) {
                    u16(0xFFFF);
                    return;
                }
                String s = v.toString();
                if (s.length() * 2 > c.size) s = s.substring(0, c.size / 2);
                u16(s.length() * 2);
                chars(s);
                return;
            }
            if (v == null) {
                u8(0);
                return;
            }
            switch (c.type) {
                case 0x26:
                    long n = ((Number) v).longValue();
                    u8(c.size);
                    for (int i = 0; i < c.size; i++) u8((int) (n >> (8 * i)));
                    break;
                case 0x68:
                    u8(1);
                    u8(Boolean.TRUE.equals(v) ? 1 : 0);
                    break;
                case 0x6D:
                    u8(c.size);
                    if (c.size == 4) u32(Float.floatToIntBits(((Number) v).floatValue()));
                    else {
                        long bits = Double.doubleToLongBits(((Number) v).doubleValue());
                        u32(bits);
                        u32(bits >> 32);
                    }
                    break;
                case 0x6A:
                    BigDecimal d = (v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString())).setScale(c.scale, RoundingMode.HALF_UP);
                    byte[] mag = d.unscaledValue().abs().toByteArray();
                    int len = Math.max(c.size - 1, mag.length);
                    u8(len + 1);
                    u8(d.signum() < 0 ? 0 : 1);
                    for (int i = 0; i < len; i++) u8(i < mag.length ? mag[mag.length - 1 - i] : 0);
                    break;
                default:                                              // DATETIMN 8: days since 1900, 1/300 s
                    LocalDateTime t = v instanceof LocalDate ? ((LocalDate) v).atStartOfDay() : (LocalDateTime) v;
                    u8(8);
                    u32(ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), t.toLocalDate()));
                    u32(Math.round(t.toLocalTime().toNanoOfDay() * 300 / 1e9));
                    break;
            }
        }

        void send(OutputStream out) throws IOException {
            byte[] all = toByteArray();
            int id = 1;
            for (int at = 0; at < all.length || at == 0; at += PACKET - 8, id++) {
                int len = Math.min(PACKET - 8, all.length - at);
                // The header's SPID bytes are always 0 here, whereas SQL Server fills in the
                // session's process id.
                byte[] head = {0x04, (byte) (at + len >= all.length ? 1 : 0), (byte) ((len + 8) >> 8), (byte) (len + 8), 0, 0, (byte) id, 0};
                out.write(head);
                out.write(all, at, len);
                if (all.length == 0) break;
            }
            out.flush();
        }
    }
}

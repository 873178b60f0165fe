// Stand-in for the static-map web service that DrawMap.getBitmap reads: an HTTP server on loopback that answers with a solid image; see the class comment.
package com.teldaro.geotab.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the static-map web service (GET /maps/api/staticmap?...). It listens on loopback,
 * speaks just enough HTTP/1.1 for one GET per connection (the JDK's client sends the map request's
 * "|" and ":" unencoded, so the request line is read as it comes) and answers with an image of the
 * size the request asks (size=WxH, times scale), filled with one solid colour, as a JPEG when the
 * format starts with "jpg" and as a PNG otherwise; a size that can't be read is answered 400. It
 * keeps the last request it received (path and decoded query) so that a test can read what the
 * map asked for. It draws no map.
 */
public class StaticMapStandIn implements Closeable {

    /** The colour of every image it answers with. */
    public static final Color COLOR = new Color(0x2E, 0x7D, 0x32);

    private final ServerSocket server;
    private volatile String lastRequest;

    public StaticMapStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (IOException e) {
                    // Closed, or the client went away: wait for the next one.
                }
            }
        }, "static-map stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The address to send the service's requests to, e.g. http://127.0.0.1:port. */
    public String address() {
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    /** The path and query of the last GET received, or null before the first. */
    public String lastRequest() {
        return lastRequest;
    }

    private void answer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] line = in.readLine().split(" ");
        while (!in.readLine().isEmpty()) {
            // The headers tell nothing that the answer depends on.
        }
        String target = URLDecoder.decode(line[1], "UTF-8");
        lastRequest = target;
        Map<String, String> values = new HashMap<>();
        for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                values.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        String status = "200 OK", type;
        byte[] body;
        try {
            String[] size = values.get("size").split("x");
            int scale = Integer.parseInt(values.getOrDefault("scale", "1"));
            BufferedImage image = new BufferedImage(Integer.parseInt(size[0]) * scale, Integer.parseInt(size[1]) * scale, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(COLOR);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.dispose();
            boolean jpg = values.getOrDefault("format", "png").startsWith("jpg");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, jpg ? "jpg" : "png", out);
            body = out.toByteArray();
            type = jpg ? "image/jpeg" : "image/png";
        } catch (RuntimeException e) {
            status = "400 Bad Request";
            type = "text/plain";
            body = ("Bad size: " + values.get("size")).getBytes(StandardCharsets.UTF_8);
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}

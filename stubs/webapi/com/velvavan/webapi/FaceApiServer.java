// Stand-in for the face web API that the older HourFace screen posts photos to, which cannot be
// had here: a small HTTP server on loopback port 80 that answers from what was uploaded.
package com.velvavan.webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * req.php takes a multipart upload and answers "Job ID : n"; ping.php answers "Job is Done" when
 * the upload decodes as an image, and a status without "Job is" when it does not; delivery.php
 * answers the base64 of a zip holding MPFace.jpg (the photo) and MPFace.data made from it.
 */
public class FaceApiServer {
    private static final Pattern NAME = Pattern.compile("name=\"?([^\";\\r\\n]+)\"?");
    private static HttpServer sServer;
    private static final Map<String, byte[]> sUploads = new ConcurrentHashMap<>();
    private static int sNextJob = 1;

    /** Starts the server once; later calls leave it running. */
    public static synchronized void start() throws IOException {
        if (sServer != null) return;
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        sServer.createContext("/mp_api/req.php", FaceApiServer::request);
        sServer.createContext("/mp_api/ping.php", FaceApiServer::ping);
        sServer.createContext("/mp_api/delivery.php", FaceApiServer::delivery);
        sServer.start();
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    private static void request(HttpExchange exchange) throws IOException {
        byte[] photo = parts(exchange).get("img");
        String job;
        synchronized (FaceApiServer.class) {
            job = Integer.toString(sNextJob++);
        }
        sUploads.put(job, photo == null ? new byte[0] : photo);
        answer(exchange, ("Job ID : " + job).getBytes(StandardCharsets.US_ASCII));
    }

    private static void ping(HttpExchange exchange) throws IOException {
        byte[] photo = upload(exchange);
        String status = photo != null && image(photo) != null ? "Job is Done" : "Face not found";
        answer(exchange, status.getBytes(StandardCharsets.US_ASCII));
    }

    private static void delivery(HttpExchange exchange) throws IOException {
        byte[] photo = upload(exchange);
        BufferedImage image = photo == null ? null : image(photo);
        if (image == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String data = "MPFace stand-in face data\nwidth=" + image.getWidth() + "\nheight=" + image.getHeight() + "\n";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("MPFace.jpg"));
            out.write(photo);
            out.putNextEntry(new ZipEntry("MPFace.data"));
            out.write(data.getBytes(StandardCharsets.US_ASCII));
        }
        answer(exchange, Base64.getEncoder().encode(zip.toByteArray()));
    }

    private static byte[] upload(HttpExchange exchange) throws IOException {
        byte[] job = parts(exchange).get("jobid");
        return job == null ? null : sUploads.get(new String(job, StandardCharsets.US_ASCII).trim());
    }

    private static BufferedImage image(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The parts of a multipart body by name, each part's content as bytes; a body that stops
     * without its closing delimiter, as the screen's polls do, ends its last part.
     */
    private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new ConcurrentHashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type == null || !type.contains("boundary=")) return parts;
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.US_ASCII);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int end = next < 0 ? body.length : next - 2; // the CRLF before a delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), headersStart);
            if (headersEnd < 0 || headersEnd > end) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                int contentStart = headersEnd + 4;
                byte[] content = new byte[end - contentStart];
                System.arraycopy(body, contentStart, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

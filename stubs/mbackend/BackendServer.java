/*
 * Starts serving as soon as it is constructed, closes each exchange in a finally block, and
 * dispatches on the request path: any path other than the two named ones serves the folder file
 * named by its last path segment, or gives 404. Uploads are parsed by a byte search for "--" plus
 * the boundary from the Content-Type header, and each part's content ends two bytes before the
 * next delimiter. Only the file name of the id is kept, so the upload is written inside the
 * folder. The Authorization header of each upload is kept in lastAuthorization.
 */
package mbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the meeting backend, which can't be had here: a small HTTP server on 127.0.0.1
 * over one folder. GET /apk_version offers the highest dist.N.zip of the folder, GET /name serves
 * a file of it, and POST /hardware/upload/screen_shot saves the uploaded file under its id.
 * Start: java -cp target/classes mbackend.BackendServer FOLDER PORT
 */
public class BackendServer {
    private static final Pattern DIST = Pattern.compile("dist\\.(\\d+)\\.zip");
    private final File dir;
    private final int port;
    private final HttpServer server;
    public volatile String lastAuthorization;

    public BackendServer(File dir, int port) throws IOException {
        this.dir = dir;
        this.port = port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + port + " serving " + dir.getAbsolutePath());
    }

    public void stop() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/apk_version")) {
            int newest = -1;
            String[] names = dir.list();
            for (String name : names == null ? new String[0] : names) {
                Matcher m = DIST.matcher(name);
                if (m.matches()) {
                    newest = Math.max(newest, Integer.parseInt(m.group(1)));
                }
            }
            if (newest < 0) {
                send(exchange, 200, "{\"code\":1,\"msg\":\"no dist\"}");
            } else {
                send(exchange, 200, "{\"code\":0,\"data\":{\"version_code\":" + newest + ",\"url\":\"http://127.0.0.1:"
                        + port + "/dist." + newest + ".zip\"}}");
            }
        } else if (path.equals("/hardware/upload/screen_shot") && exchange.getRequestMethod().equals("POST")) {
            lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> form = parseMultipart(readAll(exchange.getRequestBody()),
                    type.substring(type.indexOf("boundary=") + 9));
            if (!form.containsKey("file") || !form.containsKey("id")) {
                send(exchange, 400, "{\"code\":1,\"msg\":\"file and id are required\"}");
                return;
            }
            String id = new File(new String(form.get("id"), StandardCharsets.UTF_8)).getName();
            FileOutputStream out = new FileOutputStream(new File(dir, id));
            out.write(form.get("file"));
            out.close();
            System.out.println("backend stand-in: screen shot " + id + " from " + lastAuthorization);
            send(exchange, 200, "{\"code\":0,\"msg\":\"ok\"}");
        } else {
            File file = new File(dir, new File(path).getName());
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "{\"code\":404,\"msg\":\"not found\"}");
            }
        }
    }

    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> form = new HashMap<String, byte[]>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersFrom = start + delimiter.length + 2;
            int contentFrom = indexOf(body, headerEnd, headersFrom);
            int next = indexOf(body, delimiter, headersFrom);
            if (contentFrom < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersFrom, contentFrom - headersFrom, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                form.put(name.group(1), Arrays.copyOfRange(body, contentFrom + headerEnd.length, next - 2));
            }
            start = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        new BackendServer(new File(args[0]), Integer.parseInt(args[1]));
    }
}

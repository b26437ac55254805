package eu.cyravel.gis.j2m2024.job2map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * A loopback web server for tests that runs a CGI program (Debian's mapserv, mapcache) once per request, as a web
 * server's CGI module does: the request goes in through the CGI environment and standard input, the program's
 * headers (Content-Type, Status) and body come back as the answer.
 */
public final class CgiHost {

    private final HttpServer server;
    private final String program;
    private final Map<String, String> env;
    private volatile UnaryOperator<String> query = UnaryOperator.identity();
    private volatile UnaryOperator<byte[]> answer = UnaryOperator.identity();

    /** Starts the host on a free loopback port; env holds the program's own settings (e.g. MAPSERVER_CONFIG_FILE). */
    public CgiHost(String program, Map<String, String> env) throws IOException {
        this.program = program;
        this.env = env;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL, e.g. http://127.0.0.1:PORT/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** An adapter between client and program: query gives the query string the program gets, answer the body the client gets. */
    public CgiHost adapt(UnaryOperator<String> query, UnaryOperator<byte[]> answer) {
        this.query = query;
        this.answer = answer;
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        ProcessBuilder b = new ProcessBuilder(program);
        Map<String, String> e = b.environment();
        e.putAll(env);
        String path = ex.getRequestURI().getRawPath();
        e.put("GATEWAY_INTERFACE", "CGI/1.1");
        e.put("SERVER_PROTOCOL", "HTTP/1.1");
        e.put("SERVER_NAME", "127.0.0.1");
        e.put("SERVER_PORT", String.valueOf(server.getAddress().getPort()));
        e.put("HTTP_HOST", "127.0.0.1:" + server.getAddress().getPort());
        e.put("REQUEST_METHOD", ex.getRequestMethod());
        e.put("REQUEST_URI", ex.getRequestURI().toString());
        e.put("SCRIPT_NAME", "");
        e.put("PATH_INFO", path);
        e.put("QUERY_STRING", query.apply(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()));
        e.put("CONTENT_LENGTH", String.valueOf(body.length));
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null) e.put("CONTENT_TYPE", type);
        Process p = b.redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(body);
        }
        byte[] out;
        try (InputStream o = p.getInputStream()) {
            out = o.readAllBytes();
        }
        try {
            p.waitFor(30, TimeUnit.SECONDS);
        } catch (InterruptedException i) {
            Thread.currentThread().interrupt();
        }
        int split = indexOf(out, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII)), skip = 4;
        if (split < 0) {
            split = indexOf(out, "\n\n".getBytes(StandardCharsets.US_ASCII));
            skip = 2;
        }
        int code = 200;
        if (split >= 0) {
            for (String line : new String(out, 0, split, StandardCharsets.ISO_8859_1).split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Status")) code = Integer.parseInt(value.split(" ")[0]);
                else ex.getResponseHeaders().add(name, value);
            }
        } else {
            code = 500;
            split = -skip;
        }
        byte[] reply = answer.apply(Arrays.copyOfRange(out, split + skip, out.length));
        ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(reply);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}

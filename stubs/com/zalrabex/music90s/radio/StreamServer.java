// Stand-in for the stations' SHOUTcast-style stream server: .pls playlists, silent streams, /7.html status page.
package com.zalrabex.music90s.radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, on localhost:
 * GET /RadioNNNNN.pls - a playlist with the one stream http://localhost:port/stream/RadioNNNNN;
 * GET /stream/RadioNNNNN - an endless WAV of silence (8 kHz, 16-bit mono), counted as a listener while it is sent;
 * GET /7.html - "current,1,peak,max,unique,bitrate,song" in the body (unique = distinct client addresses so far).
 */
public class StreamServer {
    public static final int DEFAULT_PORT = 8765;
    private static final int MAX_LISTENERS = 100;
    private static final int BITRATE = 128;
    private static final int SAMPLE_RATE = 8000;
    private static final Pattern PLS = Pattern.compile("/(Radio\\d+)\\.pls");
    private static final Pattern STREAM = Pattern.compile("/stream/(Radio\\d+)");

    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private int currentListeners, peakListeners;
    private final Set<String> clients = new HashSet<>();
    private volatile String songTitle = "";

    public StreamServer() {
        this(DEFAULT_PORT);
    }

    /** Port 0 picks a free port; getPort() tells which once started. */
    public StreamServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println("Stream server on http://localhost:" + server.getPort() + "/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return (server != null) ? server.getAddress().getPort() : port;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = (songTitle == null) ? "" : songTitle;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher pls = PLS.matcher(path);
        Matcher stream = STREAM.matcher(path);
        if (path.equals("/7.html")) {
            String body;
            synchronized (this) {
                // The status field is always 1 and the bitrate always 128 here, whatever is being
                // streamed. A SHOUTcast server takes these from its source and puts 0 in the
                // status field when no source is connected.
                body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + clients.size() + ","
                        + BITRATE + "," + songTitle;
            }
            send(exchange, "text/html", "<html><body>" + body + "</body></html>");
        } else if (pls.matches()) {
            String id = pls.group(1);
            send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:" + getPort()
                    + "/stream/" + id + "\nTitle1=" + id + "\nLength1=-1\nVersion=2\n");
        } else if (stream.matches()) {
            serveSilence(exchange);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void serveSilence(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader());
            byte[] tenthOfSecond = new byte[SAMPLE_RATE * 2 / 10];
            while (!Thread.currentThread().isInterrupted()) {
                out.write(tenthOfSecond);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left or the server stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    /** A 44-byte PCM WAV header with the largest sizes, as for a stream of unknown length. */
    private static byte[] wavHeader() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
        b.putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }
}

/*
 * Serves the game list from the JDK's HttpServer on loopback. No executor is set, so the handler
 * runs on the thread started by start(), one exchange at a time. The test thread writes answer and
 * hold, and reads requests; all three are volatile so each side sees the other's writes.
 */
package com.m4399.support.example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example's server, on 127.0.0.1 at a port chosen at start: GET /games?startKey=N answers
 * page N of the game list, two pages of 20, in the API envelope, {"code":100,"message":"","result":{"list":[..],
 * "more":1,"startKey":"N+1"}}. The example sets which answer it gives.
 */
public class GameListServer {
    public static final int LIST = 0, EMPTY = 1, ERROR = 2, PAGE_SIZE = 20;
    public volatile int answer = LIST;
    /**
     * Incremented only by the handler, which runs on the server's single thread, so increments do
     * not race.
     */
    public volatile int requests;
    /** While set, answers wait until it is counted down. */
    public volatile CountDownLatch hold;
    private final HttpServer server;

    public GameListServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/games", exchange -> {
            requests++;
            try {
                if (hold != null) {
                    // The wait lasts at most 10 seconds, then the handler answers anyway. A latch
                    // that has been counted down lets every later request through at once, and
                    // requests that arrive meanwhile queue behind the waiting one.
                    hold.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the request is still answered.
                Thread.currentThread().interrupt();
            }
            String query = exchange.getRequestURI().getQuery();
            // The page is the digits after startKey; without a query or a numeric startKey it is
            // 0. For example, "startKey=1" gives page 1.
            int page = query != null && query.matches(".*startKey=\\d+.*") ? Integer.parseInt(query.replaceAll(".*startKey=(\\d+).*", "$1")) : 0;
            StringBuilder list = new StringBuilder();
            // EMPTY sends no names; LIST and ERROR both build the full page. Page 0 holds "Game 1"
            // to "Game 20", and page 1 holds "Game 21" to "Game 40".
            for (int i = 1; answer != EMPTY && i <= PAGE_SIZE; i++) {
                list.append(i > 1 ? "," : "").append("\"Game ").append(page * PAGE_SIZE + i).append('"');
            }
            // more is 1 only for page 0, so loading stops after two pages; the next startKey is
            // always page + 1, and the code is 100 even for ERROR, which only the status marks.
            String body = "{\"code\":100,\"message\":\"\",\"result\":{\"list\":[" + list + "],\"more\":" + (page < 1 ? 1 : 0)
                    + ",\"startKey\":\"" + (page + 1) + "\"}}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, not the character count, so it matches what
            // is written.
            exchange.sendResponseHeaders(answer == ERROR ? 503 : 200, bytes.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/games";
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}

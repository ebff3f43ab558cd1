/*
 * TestPages serves HTML the tests register by path, from one lazily started local HTTP server, and
 * reads database rows for assertions. serve stores the page bytes in the shared map and returns
 * the full URL. The server's handler looks each request path up in that map, with "/echo" as the
 * one built-in page. rows runs a query on JdbcHelper's runner.
 */
package com.up72.crawler;

import com.sun.net.httpserver.HttpServer;
import com.up72.crawler.db.JdbcHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbutils.handlers.MapListHandler;

/**
 * Sample pages for the tests, served from 127.0.0.1 on an ephemeral port.
 */
public class TestPages {

    /**
     * One h1 title and two answer-content divs, so the tests expect one question row and two
     * answer rows from it.
     */
    public static final String ZHIDAO_PAGE = "<html><head><title>Q</title></head><body>"
            + "<h1 class=\"question-title\">How to crawl a page?</h1>"
            + "<div class=\"question-content\"><p>See <a href=\"/doc/x.html\">the doc</a></p></div>"
            + "<div class=\"answer-content\">Use a parser</div>"
            + "<div class=\"answer-content\">Read the rules</div>"
            + "</body></html>";

    /**
     * Has an answer but no h1 title.
     */
    public static final String NO_TITLE_PAGE = "<html><body><div class=\"answer-content\">A</div></body></html>";

    /** Path to content; "/echo" answers with the request's method and user agent. */
    public static final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();

    private static HttpServer server;

    /**
     * Synchronized so that concurrent callers start only one server and all get the same port.
     */
    public static synchronized String baseUrl() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port; a backlog of 0 asks for the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // "/echo" is built per request from the method and User-Agent header; any other
                // path is looked up in pages.
                byte[] body = "/echo".equals(path)
                        ? ("<html><body><p id=\"echo\">" + exchange.getRequestMethod() + " "
                                + exchange.getRequestHeaders().getFirst("User-Agent") + "</p></body></html>")
                                .getBytes(StandardCharsets.UTF_8)
                        : pages.get(path);
                // Only the path suffix picks the type; paths ending in ".png" get image/png
                // whatever their bytes are.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/html; charset=UTF-8");
                // For a missing page, -1 tells the server that no body follows; otherwise the
                // length is fixed up front.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                }
                // Closing the exchange ends the response, and for a 404 the only thing sent is the
                // status line and headers.
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Registering the same path again replaces its page for later requests.
     */
    public static String serve(String path, String html) throws IOException {
        pages.put(path, html.getBytes(StandardCharsets.UTF_8));
        return baseUrl() + path;
    }

    /**
     * MapListHandler turns each result row into a map from column name to value.
     */
    public static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
        return JdbcHelper.getQueryRunner().query(sql, new MapListHandler(), params);
    }
}

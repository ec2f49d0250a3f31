package com.a9.vs.marsoemlibrary.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the product search ("scan it") service, which cannot be had: a small HTTP server
 * on this machine's loopback address that answers the library's requests from a short product
 * list of its own. GET /config gives the configuration (search path, API key, auth token);
 * POST /search with the multipart barcode answers the matching product as a search result, or
 * 404 when the barcode is not in the list; /product/CODE and /thumbnail/CODE.png serve the pages
 * the results link to. The library reaches it through its server setting (SERVER_URL in
 * SharedPreferencesUtil), whose default is http://localhost:8765/.
 * Run it with: java -cp CLASSPATH com.a9.vs.marsoemlibrary.api.ScanItStandInServer [PORT]
 */
public final class ScanItStandInServer {
    private static final String API_KEY = "stand-in-api-key";
    private static final Pattern BARCODE_PART =
            Pattern.compile("name=\"barcode\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL);

    /** barcode -> title, by line, price, review count, prime, star rating */
    private static final Map<String, String[]> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("012345000010", new String[] {
                "Stoneware Coffee Mug, 350 ml, Blue", "Kitchen Basics", "$9.99", "128", "true", "4.5"});
        PRODUCTS.put("4001234000015", new String[] {
                "Spiral Notebook A5, 80 Sheets", "Paper & Co", "$3.49", "57", "false", "4.0"});
        PRODUCTS.put("B0STANDIN1", new String[] {
                "USB-C Cable, 1 m", "Cable Works", "$7.99", "342", "true", "4.3"});
    }

    private final HttpServer server;

    /**
     * Starts serving at once; port 0 takes any free port.
     */
    public ScanItStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The value for the library's server setting.
     */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ScanItStandInServer server = new ScanItStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Product search stand-in at " + server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.equals("/config")) {
            JsonObject config = new JsonObject();
            config.addProperty("searchPath", "search");
            config.addProperty("apiKey", API_KEY);
            config.addProperty("authToken", UUID.randomUUID().toString());
            send(exchange, 200, "application/json", config.toString());
        } else if (path.equals("/search") && "POST".equals(exchange.getRequestMethod())) {
            search(exchange, base);
        } else if (path.startsWith("/product/") && PRODUCTS.containsKey(path.substring(9))) {
            String[] product = PRODUCTS.get(path.substring(9));
            send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>" + product[0] + "</h1><p>"
                    + product[1] + "</p><p>" + product[2] + "</p></body></html>");
        } else if (path.startsWith("/thumbnail/") && path.endsWith(".png")) {
            send(exchange, 200, "image/png", thumbnail());
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    private void search(HttpExchange exchange, String base) throws IOException {
        if (!API_KEY.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            send(exchange, 403, "text/plain", "Bad API key");
            return;
        }
        Matcher matcher = BARCODE_PART.matcher(new String(readAll(exchange.getRequestBody()),
                StandardCharsets.ISO_8859_1));
        String barcode = matcher.find() ? matcher.group(1).trim() : null;
        String[] product = barcode != null ? PRODUCTS.get(barcode) : null;
        if (product == null) {
            send(exchange, 404, "application/json", "{\"error\":\"No match\"}");
            return;
        }
        JsonObject properties = new JsonObject();
        String[] names = {"title", "byLine", "price", "reviewCount", "isPrime", "starRating"};
        for (int i = 0; i < names.length; i++) {
            properties.addProperty(names[i], product[i]);
        }
        properties.addProperty("deepLink", base + "product/" + barcode);
        properties.addProperty("thumbnail", base + "thumbnail/" + barcode + ".png");
        JsonObject searchResult = new JsonObject();
        searchResult.add("properties", properties);
        JsonArray searchResults = new JsonArray();
        searchResults.add(searchResult);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("hasMatch", true);
        metadata.addProperty("deepLink", base + "product/" + barcode);
        JsonObject result = new JsonObject();
        result.addProperty("queryId", UUID.randomUUID().toString());
        result.add("resultMetadata", metadata);
        result.add("searchResult", searchResults);
        send(exchange, 200, "application/json", result.toString());
    }

    /**
     * A plain grey square: the stand-in has no product photos.
     */
    private static byte[] thumbnail() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, 0x9E9E9E);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body)
            throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

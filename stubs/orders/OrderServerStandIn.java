/*
 * Stands in for the order server (kitchen display) that DataSyncService posts the bill lines to.
 *
 *   java -cp <org.json jar> stubs/orders/OrderServerStandIn.java [port] [orders.jsonl]
 *
 * Listens on 127.0.0.1 (port 0 picks a free one; the first line printed names it). Point the POS at
 * it with serverIp=127.0.0.1:<port> in PIMConfig.ini (More options: server IP).
 *   POST /AikaPos/newOrders {"table","billIndex","orderContent"}
 * decodes the URL-encoded table and bill index and the DishStart:/MarkStart: blocks of the order
 * (category, dish, price, quantity), prints one "order ..." line per order and, with a file,
 * appends it there as a JSON line.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderServerStandIn {
    private static Path log;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
        if (args.length > 1) log = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", OrderServerStandIn::handle);
        server.start();
        System.out.println("OrderServerStandIn listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/AikaPos/newOrders")) { send(ex, 404, new JSONObject().put("error", "Unknown endpoint")); return; }
            if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, new JSONObject().put("error", "Use POST")); return; }
            JSONObject order = new JSONObject();
            try {
                JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                order.put("table", URLDecoder.decode(request.getString("table"), StandardCharsets.UTF_8))
                        .put("billIndex", URLDecoder.decode(request.getString("billIndex"), StandardCharsets.UTF_8));
                JSONArray dishes = new JSONArray();
                for (String block : request.getString("orderContent").split("DishStart:")) {
                    if (block.isEmpty()) continue;
                    String[] parts = block.split("MarkStart:", 2);
                    String[] lines = parts[0].split("\n");
                    if (lines.length < 4) throw new IllegalArgumentException("A dish needs category, name, price and quantity: " + parts[0]);
                    JSONArray marks = new JSONArray();
                    for (String mark : parts.length > 1 ? parts[1].split("\n") : new String[0]) if (!mark.isEmpty()) marks.put(URLDecoder.decode(mark, StandardCharsets.UTF_8));
                    dishes.put(new JSONObject().put("category", URLDecoder.decode(lines[0], StandardCharsets.UTF_8))
                            .put("dish", URLDecoder.decode(lines[1], StandardCharsets.UTF_8))
                            .put("price", Double.parseDouble(lines[2])).put("quantity", Integer.parseInt(lines[3].trim())).put("marks", marks));
                }
                if (dishes.isEmpty()) throw new IllegalArgumentException("The order has no dish");
                order.put("dishes", dishes);
            } catch (RuntimeException bad) {
                System.out.println("refused order: " + bad.getMessage());
                send(ex, 400, new JSONObject().put("error", String.valueOf(bad.getMessage())));
                return;
            }
            System.out.println("order " + order);
            if (log != null) Files.writeString(log, order + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            send(ex, 200, new JSONObject().put("ok", true).put("dishes", order.getJSONArray("dishes").length()));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}

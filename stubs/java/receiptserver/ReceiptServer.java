// Stand-in for the game's receipt server, which is not part of this project. It takes a POST of a
// JSON payload and answers {"valid": true} when the payload has a non-empty "token", else false;
// for a payload with "isSubscription": true also "expiresAt" (its "purchaseTime" plus 30 days, in
// ms) and "freeTrial": false. It keeps the payloads it received.
package receiptserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class ReceiptServer {
    private static final long SUBSCRIPTION_MS = TimeUnit.DAYS.toMillis(30);

    private final HttpServer server;
    private final List<JsonObject> payloads = new CopyOnWriteArrayList<>();

    /** Starts on the loopback address; port 0 takes a free one. */
    public ReceiptServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ReceiptServer server = new ReceiptServer(Integer.parseInt(args[0]));
        System.out.println("Receipt server on " + server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<JsonObject> getPayloads() {
        return payloads;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer = new JsonObject();
        try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject payload = JsonParser.parseReader(body).getAsJsonObject();
            payloads.add(payload);
            JsonElement token = payload.get("token");
            answer.addProperty("valid", token != null && !token.getAsString().isEmpty());
            JsonElement isSubscription = payload.get("isSubscription");
            if (isSubscription != null && isSubscription.getAsBoolean()) {
                JsonElement purchaseTime = payload.get("purchaseTime");
                answer.addProperty("expiresAt", (purchaseTime == null ? 0 : purchaseTime.getAsLong()) + SUBSCRIPTION_MS);
                answer.addProperty("freeTrial", false);
            }
        } catch (RuntimeException e) {
            status = 400;
            answer.addProperty("error", String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

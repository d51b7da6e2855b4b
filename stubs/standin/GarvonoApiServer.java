// Stand-in for the Garvono API server, which can't be had here: a small HTTP server on 127.0.0.1
// (an ephemeral port, the JDK's com.sun.net.httpserver and Gson), written from GarvonoApiService,
// ApiService and the data classes, doing the real bookkeeping of sessions and chunks.
//
// The diagnosis model is not rebuilt; the stand-in computes the result plainly from the stored
// data. Recording hours: the span of all stored sample times. Apnea events: heart-rate samples
// whose bpm is more than 10 % below the session's mean heart rate. AHI: events per recorded hour
// (0 without a span). Severidad, clase and color from the AHI: under 5 Normal (0, #4CAF50), under
// 15 Leve (1, #FFC107), under 30 Moderada (2, #FF9800), else Severa (3, #F44336). A diagnosis
// answers "processing" (progress 0, then 50) to its first two status requests, then "completed".
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class GarvonoApiServer implements AutoCloseable {
    static final String UPLOAD = "/api/garvono/mobile/upload";
    static final String COMPLETE = "/api/garvono/workers/mobile/upload/complete";
    static final String STATUS = "/api/garvono/workers/prediction/status/";
    static final int PROCESSING_POLLS = 2;

    /** One recorded session, as the server keeps it. */
    public static final class Session {
        public final int uploadId;
        public final String deviceId;
        public final String sessionTimestamp;
        /** The chunks received, by sequence number. */
        public final Map<Integer, JsonObject> chunks = new ConcurrentSkipListMap<>();
        public int ecg, heartRate, imu;
        public boolean complete;
        public String jobId;
        int statusPolls;

        Session(int uploadId, String deviceId, String sessionTimestamp) {
            this.uploadId = uploadId;
            this.deviceId = deviceId;
            this.sessionTimestamp = sessionTimestamp;
        }
    }

    public final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** The completion requests received, as sent. */
    public final List<JsonObject> completions = new CopyOnWriteArrayList<>();
    private final AtomicInteger uploadIds = new AtomicInteger(1);
    private final Set<Integer> failing = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public GarvonoApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL the app's AppConfig takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The upload of this chunk answers HTTP 500 once, as a server in trouble does. */
    public void failUpload(int sequenceNumber) {
        failing.add(sequenceNumber);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (method.equals("POST") && path.equals(UPLOAD)) {
                JsonObject payload = body(exchange);
                if (payload.has("sequenceNumber") && failing.remove(payload.get("sequenceNumber").getAsInt())) {
                    send(exchange, 500, error("upload failed"));
                } else {
                    upload(exchange, payload);
                }
            } else if (method.equals("POST") && path.equals(COMPLETE)) {
                complete(exchange, body(exchange));
            } else if (method.equals("GET") && path.startsWith(STATUS)) {
                status(exchange, Integer.parseInt(path.substring(STATUS.length())));
            } else {
                send(exchange, 404, error("not found"));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void upload(HttpExchange exchange, JsonObject payload) throws IOException {
        String deviceId = payload.get("deviceId").getAsString();
        boolean wholeSession = !payload.has("sessionTimestamp");
        String sessionTimestamp = (wholeSession ? payload.get("timestamp") : payload.get("sessionTimestamp")).getAsString();
        int sequence = wholeSession ? 0 : payload.get("sequenceNumber").getAsInt();
        boolean last = wholeSession || payload.get("isLastChunk").getAsBoolean();

        Session session = find(deviceId, sessionTimestamp);
        if (session == null) {
            session = new Session(uploadIds.getAndIncrement(), deviceId, sessionTimestamp);
            sessions.add(session);
        }
        JsonObject data = payload.getAsJsonObject("data");
        int ecg = size(data, "ecg"), heartRate = size(data, "heartRate"), imu = size(data, "imu");
        boolean duplicate = session.chunks.containsKey(sequence);
        if (!duplicate) {
            session.chunks.put(sequence, payload);
            session.ecg += ecg;
            session.heartRate += heartRate;
            session.imu += imu;
        }
        session.complete |= last;

        JsonObject counts = new JsonObject();
        counts.addProperty("ecg", ecg);
        counts.addProperty("heart_rate", heartRate);
        counts.addProperty("imu", imu);
        JsonObject totals = new JsonObject();
        totals.addProperty("ecg", session.ecg);
        totals.addProperty("heartRate", session.heartRate);
        totals.addProperty("imu", session.imu);
        totals.addProperty("chunksReceived", session.chunks.size());
        JsonObject response = new JsonObject();
        response.addProperty("status", "success");
        response.addProperty("upload_id", session.uploadId);
        response.addProperty("deviceId", deviceId);
        response.addProperty("sessionTimestamp", sessionTimestamp);
        response.addProperty("sequenceNumber", sequence);
        response.addProperty("isDuplicate", duplicate);
        response.addProperty("isComplete", session.complete);
        response.addProperty("message", duplicate ? "Chunk ya recibido" : "Chunk recibido");
        response.add("chunkCounts", counts);
        response.add("sessionTotals", totals);
        send(exchange, 200, response);
    }

    private void complete(HttpExchange exchange, JsonObject request) throws IOException {
        completions.add(request);
        Session session = find(request.get("device_id").getAsString(), request.get("session_timestamp").getAsString());
        if (session == null) {
            send(exchange, 404, error("Sesión no encontrada"));
            return;
        }
        boolean diagnose = request.get("diagnosticar_automaticamente").getAsBoolean();
        if (diagnose && session.jobId == null) {
            session.jobId = "job-" + session.uploadId;
        }
        JsonObject response = new JsonObject();
        response.addProperty("status", "success");
        response.addProperty("message", diagnose ? "Diagnóstico iniciado" : "Subida completada");
        response.addProperty("upload_id", session.uploadId);
        response.add("job_id", session.jobId == null ? JsonNull.INSTANCE : new Gson().toJsonTree(session.jobId));
        send(exchange, 200, response);
    }

    private void status(HttpExchange exchange, int uploadId) throws IOException {
        Session session = null;
        for (Session candidate : sessions) {
            if (candidate.uploadId == uploadId) {
                session = candidate;
            }
        }
        if (session == null || session.jobId == null) {
            send(exchange, 404, error("Diagnóstico no encontrado"));
            return;
        }
        JsonObject prediction = new JsonObject();
        if (session.statusPolls < PROCESSING_POLLS) {
            prediction.addProperty("status", "processing");
            prediction.addProperty("progress", 50 * session.statusPolls++);
        } else {
            diagnose(session, prediction);
        }
        JsonObject response = new JsonObject();
        response.addProperty("status", "success");
        response.add("prediction", prediction);
        send(exchange, 200, response);
    }

    /** The result of the rule at the top of this file. */
    public static void diagnose(Session session, JsonObject prediction) {
        long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
        List<Double> bpm = new ArrayList<>();
        for (JsonObject chunk : session.chunks.values()) {
            JsonObject data = chunk.getAsJsonObject("data");
            for (String stream : new String[]{"ecg", "heartRate", "imu"}) {
                if (data.has(stream)) {
                    for (JsonElement point : data.getAsJsonArray(stream)) {
                        long time = Instant.parse(point.getAsJsonObject().get("time").getAsString()).toEpochMilli();
                        first = Math.min(first, time);
                        last = Math.max(last, time);
                        if (stream.equals("heartRate")) {
                            bpm.add(point.getAsJsonObject().get("bpm").getAsDouble());
                        }
                    }
                }
            }
        }
        double hours = first <= last ? (last - first) / 3600000.0 : 0;
        double mean = bpm.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        int events = (int) bpm.stream().filter(b -> b < 0.9 * mean).count();
        double ahi = hours > 0 ? events / hours : 0;
        int clase = ahi < 5 ? 0 : ahi < 15 ? 1 : ahi < 30 ? 2 : 3;
        prediction.addProperty("status", "completed");
        prediction.addProperty("progress", 100);
        prediction.addProperty("ahi", ahi);
        prediction.addProperty("severidad", new String[]{"Normal", "Leve", "Moderada", "Severa"}[clase]);
        prediction.addProperty("eventos_apnea", events);
        prediction.addProperty("duracion_grabacion_horas", hours);
        prediction.addProperty("clase", clase);
        prediction.addProperty("color", new String[]{"#4CAF50", "#FFC107", "#FF9800", "#F44336"}[clase]);
    }

    private Session find(String deviceId, String sessionTimestamp) {
        for (Session session : sessions) {
            if (session.deviceId.equals(deviceId) && session.sessionTimestamp.equals(sessionTimestamp)) {
                return session;
            }
        }
        return null;
    }

    private static int size(JsonObject data, String stream) {
        JsonElement points = data == null ? null : data.get(stream);
        return points instanceof JsonArray ? ((JsonArray) points).size() : 0;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", "error");
        error.addProperty("message", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

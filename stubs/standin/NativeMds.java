// Stand-in for the MDS native library (libmds), which no registry serves. The Robolectric shadows
// of SDSInternalWrapper, Logger and NGBLEWrapper hand their native methods to this class, which
// does the library's routing in process, written from its Java callers.
//
// Routing rules:
// - Every request returns a new task id at once; its answer comes later, from the "mds-native"
//   thread, through SDSInternalCallback with call type 4, a JSON header (Status, Reason, Location,
//   Uri, TaskId) and the body bytes.
// - POST selrozo://MDS/EventListener {"Uri": X} subscribes to X and is answered with Location
//   "MDS/EventListener/<task id>"; each notification then comes as call type 2 with that Location.
//   DEL of that location ends it. X is MDS/ConnectedDevices, "<serial>/<path>" of a connected
//   sensor, or an own .wbr resource (its MdsResource.subscribe is asked first).
// - MDS/ConnectedDevices: connectCompleted(address, true) of the BLE layer, for an address that
//   getConnectedBleDevicesCb lists and a stand-in sensor has, notifies Method "POST" with the
//   sensor's serial and BLE address; disconnectCompleted notifies "DEL". bypassConnect and
//   bypassDisconnect do the same without asking the BLE layer.
// - selrozo://<serial>/<path> goes to the connected sensor with that serial; an unknown serial or
//   path answers 404.
// - registerMdsResource / registerWbResource on MDS/ServiceManager with {"Uri"|"MetadataPath": D}
//   register an own resource at location D (scheme and leading "/" dropped), answered with that
//   Location through MdsResourceCallback / WbResourceCallback (call type 4). A DEL of that location
//   from this process with the empty contract "" (what the owner's unregistration sends)
//   unregisters it.
// - A GET, POST or DEL to an own resource, from this process or from the remote client this class
//   plays (remoteRequest, remoteSubscribe, remoteStreamPut), is served through MdsResourceCallback (MDS kind, the
//   contract as body) or WbResourceCallback (.wbr kind, the bodies WbResourceRequestBody parses);
//   the returned {"Status", "Body"} is the requester's answer, and an empty reply answers 500.
// - PUT: this process owns every resource it registered, so a PUT from this process on one of its
//   own resources is a notification, sent to each subscriber and answered 200; PUT requests to own
//   resources come from the remote client.
// - Anything else answers 404.
package standin;

import com.elnoro.mds.BLEWrapper;
import com.elnoro.mds.SDSInternalDelegate;
import com.selrozo.komposti.NGBLEDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class NativeMds {
    public static final String SCHEME = "selrozo://";
    static final String EVENT_LISTENER = "MDS/EventListener";
    static final String CONNECTED_DEVICES = "MDS/ConnectedDevices";
    static final String SERVICE_MANAGER = "MDS/ServiceManager";
    static final int POST = 0, GET = 1, PUT = 2, DEL = 3, RESPONSE = 4;

    private static NativeMds instance = new NativeMds();

    /** A sensor's or resource's answer. */
    public static final class Reply {
        public final int status;
        public final String body;

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class Subscription {
        final int taskId;
        final String target;
        final Consumer<String> remote;
        AutoCloseable stream;

        Subscription(int taskId, String target, Consumer<String> remote) {
            this.taskId = taskId;
            this.target = target;
            this.remote = remote;
        }
    }

    /**
     * Task ids go on across reset(), so a subscription object of an earlier process that the
     * garbage collector finalizes (it unsubscribes its location) can't end one of this process.
     */
    private static final AtomicInteger taskIds = new AtomicInteger(1);
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "mds-native");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, ElnoroSensor> connectedSensors = new ConcurrentHashMap<>();
    /** Own resources: location to true for the .wbr kind, false for the MDS kind. */
    private final Map<String, Boolean> resources = new ConcurrentHashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    /** The requests of this process, "<method> <uri>", in the order they were issued. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile SDSInternalDelegate delegate;
    private volatile NGBLEDelegate bleDelegate;
    private volatile int logLevel = 1;
    private volatile int bleDebugLevel = 1;

    public static NativeMds get() {
        return instance;
    }

    /** A new process: the library starts empty, as after an app restart. */
    public static void reset() {
        for (Subscription subscription : instance.subscriptions.values()) {
            closeStream(subscription);
        }
        instance.worker.shutdownNow();
        instance = new NativeMds();
    }

    // SDSInternalWrapper natives

    long create(String dataPath, String configPath, String tempPath) {
        return System.identityHashCode(this) & 0xFFFFFFFFL;
    }

    void setDelegate(Object delegate) {
        this.delegate = (SDSInternalDelegate) delegate;
    }

    int request(int method, String uri, String contract) {
        int taskId = taskIds.getAndIncrement();
        requests.add(method + " " + uri);
        worker.execute(() -> route(taskId, method, uri, contract, null));
        return taskId;
    }

    int register(boolean wb, String uri, String contract) {
        int taskId = taskIds.getAndIncrement();
        worker.execute(() -> {
            String location = null;
            try {
                location = strip(new JSONObject(contract).getString(wb ? "MetadataPath" : "Uri"));
            } catch (JSONException e) {
                // answered 400 below
            }
            if (!strip(uri).equals(SERVICE_MANAGER) || location == null || location.isEmpty()) {
                answerResource(wb, taskId, 400, "", "");
                return;
            }
            resources.put(location, wb);
            answerResource(wb, taskId, 200, location, "");
        });
        return taskId;
    }

    // Logger natives

    void logMessage(int level, String message) {
        log.add(message);
        System.out.println("[MDS " + level + "] " + message);
    }

    public List<String> getLog() {
        return log;
    }

    int getLogLevel() {
        return logLevel;
    }

    void setLogLevel(int level) {
        logLevel = level;
    }

    // NGBLEWrapper natives

    void setBleDelegate(Object delegate) {
        bleDelegate = (NGBLEDelegate) delegate;
    }

    public int getBleDebugLevel() {
        return bleDebugLevel;
    }

    void setBleDebugLevel(int level) {
        bleDebugLevel = level;
    }

    void connectCompleted(String address, boolean success, boolean bypass) {
        worker.execute(() -> {
            ElnoroSensor sensor = ElnoroSensor.at(address);
            if (!success || sensor == null || (!bypass && !bleLists(address))) {
                return;
            }
            connectedSensors.put(sensor.serial, sensor);
            notifyConnectedDevices("POST", sensor);
        });
    }

    void disconnectCompleted(String address, boolean bypass) {
        worker.execute(() -> {
            ElnoroSensor sensor = ElnoroSensor.at(address);
            if (sensor != null && connectedSensors.remove(sensor.serial) != null) {
                for (Subscription subscription : subscriptions.values()) {
                    if (subscription.target.startsWith(sensor.serial + "/")) {
                        closeStream(subscription);
                    }
                }
                notifyConnectedDevices("DEL", sensor);
            }
        });
    }

    private boolean bleLists(String address) {
        NGBLEDelegate ble = bleDelegate;
        Object devices = ble == null ? null : ble.getConnectedBleDevicesCb();
        return devices instanceof BLEWrapper.ConnectedDevices
                && Arrays.asList(((BLEWrapper.ConnectedDevices) devices).connectedDevices).contains(address);
    }

    private void notifyConnectedDevices(String method, ElnoroSensor sensor) {
        try {
            JSONObject body = new JSONObject().put("Serial", sensor.serial);
            if ("POST".equals(method)) {
                body.put("DeviceInfo", new JSONObject().put("addressInfo", new JSONArray()
                        .put(new JSONObject().put("name", "BLE").put("address", sensor.address))));
            }
            String notification = new JSONObject().put("Method", method)
                    .put("Response", new JSONObject().put("Status", 200)).put("Body", body).toString();
            for (Map.Entry<String, Subscription> entry : subscriptions.entrySet()) {
                if (entry.getValue().target.equals(CONNECTED_DEVICES)) {
                    notifySubscriber(entry.getKey(), entry.getValue(), notification);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // The remote client this stand-in plays: another device's requests to this process.

    /** A request of the remote client to one of this process's resources; waits for its answer. */
    public Reply remoteRequest(int method, String uri, String contract) throws Exception {
        Reply[] reply = new Reply[1];
        worker.submit(() -> route(-1, method, uri, contract, r -> reply[0] = r)).get(5, TimeUnit.SECONDS);
        return reply[0];
    }

    /** Subscribes the remote client to a resource; returns the subscription's answer. */
    public Reply remoteSubscribe(String uri, Consumer<String> notifications) throws Exception {
        Reply[] reply = new Reply[1];
        worker.submit(() -> subscribe(taskIds.getAndIncrement(), strip(uri), notifications, r -> reply[0] = r))
                .get(5, TimeUnit.SECONDS);
        return reply[0];
    }

    // Routing

    private void route(int taskId, int method, String uri, String contract, Consumer<Reply> remote) {
        String path = strip(uri);
        Consumer<Reply> answer = remote != null ? remote : reply -> answer(taskId, reply, path, "");
        if (method == POST && path.equals(EVENT_LISTENER)) {
            try {
                subscribe(taskId, strip(new JSONObject(contract).getString("Uri")), null,
                        reply -> answer(taskId, reply, path, EVENT_LISTENER + "/" + taskId));
            } catch (JSONException e) {
                answer.accept(new Reply(400, ""));
            }
        } else if (method == DEL && path.startsWith(EVENT_LISTENER + "/")) {
            Subscription subscription = subscriptions.remove(path);
            if (subscription != null) {
                closeStream(subscription);
                if (Boolean.TRUE.equals(resources.get(subscription.target))) {
                    callResource(true, DEL, subscription.target, "Unsubscription", "{}");
                }
            }
            answer.accept(new Reply(subscription != null ? 200 : 404, ""));
        } else if (resources.containsKey(path)) {
            boolean wb = resources.get(path);
            if (method == PUT && remote == null) {
                sendNotification(path, contract);
                answer.accept(new Reply(200, ""));
            } else if (method == DEL && remote == null && contract != null && contract.isEmpty()) {
                resources.remove(path);
                answer.accept(new Reply(200, ""));
            } else {
                answer.accept(callResource(wb, method, path, "Content", contract));
            }
        } else {
            ElnoroSensor sensor = sensorOf(path);
            answer.accept(sensor == null ? new Reply(404, "")
                    : sensor.request(method, path.substring(sensor.serial.length()), contract));
        }
    }

    private void subscribe(int taskId, String target, Consumer<String> remote, Consumer<Reply> answer) {
        String location = EVENT_LISTENER + "/" + taskId;
        Subscription subscription = new Subscription(taskId, target, remote);
        if (target.equals(CONNECTED_DEVICES)) {
            subscriptions.put(location, subscription);
            answer.accept(new Reply(200, ""));
            return;
        }
        if (resources.containsKey(target)) {
            Reply reply = resources.get(target) ? callResource(true, POST, target, "Subscription", "{}") : new Reply(200, "");
            if (reply.status / 100 == 2) {
                subscriptions.put(location, subscription);
            }
            answer.accept(reply);
            return;
        }
        ElnoroSensor sensor = sensorOf(target);
        if (sensor == null) {
            answer.accept(new Reply(404, ""));
            return;
        }
        subscriptions.put(location, subscription);
        subscription.stream = sensor.subscribe(target.substring(sensor.serial.length()),
                data -> notifySubscriber(location, subscription, data));
        if (subscription.stream == null) {
            subscriptions.remove(location);
            answer.accept(new Reply(404, ""));
        } else {
            answer.accept(new Reply(200, ""));
        }
    }

    private void sendNotification(String target, String data) {
        for (Map.Entry<String, Subscription> entry : subscriptions.entrySet()) {
            if (entry.getValue().target.equals(target)) {
                notifySubscriber(entry.getKey(), entry.getValue(), data);
            }
        }
    }

    private void notifySubscriber(String location, Subscription subscription, String data) {
        if (subscription.remote != null) {
            subscription.remote.accept(data);
            return;
        }
        SDSInternalDelegate target = delegate;
        if (target != null && subscriptions.get(location) == subscription) {
            target.SDSInternalCallback(subscription.taskId, PUT,
                    header(200, SCHEME + subscription.target, location, subscription.taskId), bytes(data));
        }
    }

    private Reply callResource(boolean wb, int method, String location, String field, String contract) {
        int taskId = taskIds.getAndIncrement();
        String header = header(200, SCHEME + location, "", taskId);
        String reply;
        try {
            if (wb) {
                JSONObject body = new JSONObject().put("Uri", SCHEME + location);
                if (field.equals("Stream")) {
                    JSONObject stream = new JSONObject(contract);
                    body.put("Stream", stream.getString("Stream")).put("Transmitted", stream.getLong("Transmitted"))
                            .put("Length", stream.getLong("Length"));
                } else {
                    body.put(field, contract == null || contract.isEmpty() ? new JSONObject() : new JSONObject(contract));
                }
                reply = delegate.WbResourceCallback(taskId, method, header, bytes(body.toString()));
            } else {
                reply = delegate.MdsResourceCallback(taskId, method, header, bytes(contract == null ? "" : contract));
            }
            if (reply == null || reply.isEmpty()) {
                return new Reply(500, "");
            }
            JSONObject response = new JSONObject(reply);
            Object body = response.opt("Body");
            return new Reply(response.getInt("Status"), body == null || body == JSONObject.NULL ? "" : body.toString());
        } catch (JSONException e) {
            return new Reply(400, "");
        }
    }

    /** A PUT of a byte stream from the remote client: {"Stream": base64, "Transmitted", "Length"}. */
    public Reply remoteStreamPut(String uri, String streamContract) throws Exception {
        Reply[] reply = new Reply[1];
        worker.submit(() -> reply[0] = callResource(true, PUT, strip(uri), "Stream", streamContract)).get(5, TimeUnit.SECONDS);
        return reply[0];
    }

    private ElnoroSensor sensorOf(String path) {
        int slash = path.indexOf('/');
        return slash < 0 ? null : connectedSensors.get(path.substring(0, slash));
    }

    private void answer(int taskId, Reply reply, String path, String location) {
        delegate.SDSInternalCallback(taskId, RESPONSE, header(reply.status, SCHEME + path, location, taskId), bytes(reply.body));
    }

    private void answerResource(boolean wb, int taskId, int status, String location, String body) {
        String header = header(status, SCHEME + SERVICE_MANAGER, location, taskId);
        if (wb) {
            delegate.WbResourceCallback(taskId, RESPONSE, header, bytes(body));
        } else {
            delegate.MdsResourceCallback(taskId, RESPONSE, header, bytes(body));
        }
    }

    private static String header(int status, String uri, String location, int taskId) {
        try {
            return new JSONObject().put("Status", status).put("Reason", reason(status)).put("Uri", uri)
                    .put("Location", location).put("TaskId", taskId).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            default: return status / 100 == 2 ? "OK" : "Error";
        }
    }

    private static void closeStream(Subscription subscription) {
        try {
            if (subscription.stream != null) {
                subscription.stream.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String strip(String uri) {
        String path = uri.startsWith(SCHEME) ? uri.substring(SCHEME.length()) : uri;
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static byte[] bytes(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }
}

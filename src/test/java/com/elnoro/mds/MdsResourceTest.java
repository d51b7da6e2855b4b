package com.elnoro.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import com.elnoro.mds.MdsTest.Answers;
import com.garvono.GarvonoApp.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.NativeMds;

@RunWith(RobolectricTestRunner.class)
public class MdsResourceTest {

    /**
     * Rebuilt for each test by newProcess(), so no registration carries over between tests.
     */
    private Mds mds;

    /** Records each request it serves; answers 200 with {"ok":true} unless told otherwise. */
    static class Resource implements MdsResource {
        /**
         * Copy-on-write lists and the volatile flag let the threads that serve requests write
         * while the test thread polls them through AppHost.waitFor.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        volatile boolean ready;
        final List<MdsException> errors = new CopyOnWriteArrayList<>();

        /**
         * Every request goes through this method. Subclasses override it to change the answer or
         * to throw, and the overrides in this file that don't throw still call calls.add.
         */
        MdsResponse answer(String call) {
            calls.add(call);
            return new MdsResponse(200, "{\"ok\":true}");
        }

        @Override public MdsResponse get(Uri uri, String contract) { return answer("get " + uri + " " + contract); }
        @Override public MdsResponse put(Uri uri, String contract) { return answer("put " + uri + " " + contract); }
        @Override public MdsResponse post(Uri uri, String contract) { return answer("post " + uri + " " + contract); }
        @Override public MdsResponse delete(Uri uri, String contract) { return answer("delete " + uri + " " + contract); }
        /**
         * Subscribe and unsubscribe lines carry only the URI, so assertions on them leave out the
         * contract.
         */
        @Override public MdsResponse subscribe(Uri uri, String contract) { return answer("subscribe " + uri); }
        @Override public MdsResponse unsubscribe(Uri uri, String contract) { return answer("unsubscribe " + uri); }

        @Override
        public MdsResponse put(Uri uri, byte[] data, long offset, long totalLength) {
            // A stream chunk is logged as its UTF-8 text followed by offset/total, for example
            // "stream abcd 6/12".
            return answer("stream " + new String(data, StandardCharsets.UTF_8) + " " + offset + "/" + totalLength);
        }

        @Override public void onError(MdsException e) { errors.add(e); }
        @Override public void onResourceReady() { ready = true; }
    }

    @Before
    public void newProcess() {
        mds = Mds.builder().build(AppHost.newProcess());
    }

    /**
     * Waiting for onResourceReady keeps requests from going out before the registration has taken
     * effect. The same instance is returned so the test keeps its anonymous subclass.
     */
    private <T extends Resource> T register(String path, T resource) {
        mds.registerResource(path, resource);
        AppHost.waitFor("the resource ready", () -> resource.ready);
        return resource;
    }

    /**
     * Maps method 0 to post, 1 to get, 2 to put and any other value to delete. It then runs the
     * main looper until the first success or error arrives.
     */
    private Answers call(int method, String uri, String contract) {
        Answers answers = new Answers();
        switch (method) {
            case 0: mds.post(uri, contract, answers); break;
            case 1: mds.get(uri, contract, answers); break;
            case 2: mds.put(uri, contract, answers); break;
            default: mds.delete(uri, contract, answers); break;
        }
        AppHost.waitFor("the answer", answers::done);
        return answers;
    }

    @Test
    public void anMdsResourceServesRequestsOfThisProcessAndOfARemoteClient() throws Exception {
        // Answers 404 for delete and otherwise 201 with the running count of calls, so each body
        // shows how many requests have reached the resource.
        Resource resource = register("Garvono/Echo", new Resource() {
            @Override
            MdsResponse answer(String call) {
                calls.add(call);
                return call.startsWith("delete") ? new MdsResponse(404, "\"gone\"") : new MdsResponse(201, "{\"n\":" + calls.size() + "}");
            }
        });
        Answers get = call(1, "selrozo://Garvono/Echo", "{\"q\":1}");
        assertEquals("{\"n\":1}", get.data.get(0));
        assertEquals(201, get.headers.get(0).getStatus());
        assertEquals("get selrozo://Garvono/Echo {\"q\":1}", resource.calls.get(0));
        // The post is the second call, hence n is 2. The delete answer arrives as an error
        // carrying 404.
        assertEquals("{\"n\":2}", call(0, "selrozo://Garvono/Echo", "{}").data.get(0));
        assertEquals(Integer.valueOf(404), call(3, "selrozo://Garvono/Echo", "{}").errors.get(0).getStatusCode());
        assertEquals(200, call(2, "selrozo://Garvono/Echo", "{}").headers.get(0).getStatus());

        // Entries 0 to 2 of calls are the local get, post and delete, and the test expects this
        // remote put (code 2) at entry 3.
        NativeMds.Reply remote = NativeMds.get().remoteRequest(2, "selrozo://Garvono/Echo", "{\"v\":5}");
        assertEquals(201, remote.status);
        assertEquals("put selrozo://Garvono/Echo {\"v\":5}", resource.calls.get(3));
    }

    @Test
    public void aWbrResourceServesContentStreamsAndSubscriptionsAndItsNotificationsReachSubscribers() throws Exception {
        Resource resource = register("Garvono/Log.wbr", new Resource());
        // A remote get reaches the .wbr resource with its contract and returns the resource's body
        // unchanged.
        NativeMds.Reply get = NativeMds.get().remoteRequest(1, "selrozo://Garvono/Log.wbr", "{\"from\":3}");
        assertEquals(200, get.status);
        assertEquals("{\"ok\":true}", get.body);
        assertEquals("get selrozo://Garvono/Log.wbr {\"from\":3}", resource.calls.get(0));

        // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
        String chunk = Base64.encodeToString("abcd".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Four bytes with Transmitted 10 give offset 10 - 4 = 6, which the log line shows as 6/12.
        NativeMds.get().remoteStreamPut("selrozo://Garvono/Log.wbr", "{\"Stream\":\"" + chunk + "\",\"Transmitted\":10,\"Length\":12}");
        assertEquals("stream abcd 6/12", resource.calls.get(1));

        List<String> remote = new CopyOnWriteArrayList<>();
        assertEquals(200, NativeMds.get().remoteSubscribe("selrozo://Garvono/Log.wbr", remote::add).status);
        List<String> local = new CopyOnWriteArrayList<>();
        // The local subscription names the resource path without the scheme, through the event
        // listener URI. Together with the remote subscription it brings calls to 4 entries: get,
        // stream, and two subscribes.
        MdsSubscription subscription = mds.subscribe(Mds.URI_EVENTLISTENER, "{\"Uri\":\"Garvono/Log.wbr\"}", new MdsNotificationListener() {
            @Override public void onNotification(String data) { local.add(data); }
            @Override public void onError(MdsException error) { local.add("error"); }
        });
        AppHost.waitFor("two subscriptions", () -> resource.calls.size() == 4);
        assertEquals("subscribe selrozo://Garvono/Log.wbr", resource.calls.get(2));

        Answers sent = new Answers();
        // The notification reaches both subscribers without a call into the resource, which the
        // unchanged size of 4 confirms.
        mds.sendNotification("selrozo://Garvono/Log.wbr", "{\"line\":\"hola\"}", sent);
        AppHost.waitFor("the notification", () -> sent.done() && local.size() == 1);
        assertEquals(List.of("{\"line\":\"hola\"}"), remote);
        assertEquals(List.of("{\"line\":\"hola\"}"), local);
        assertEquals(200, sent.headers.get(0).getStatus());
        assertEquals(4, resource.calls.size());

        // Only the local subscription is ended here, so a single unsubscribe line is expected, at
        // entry 4.
        subscription.unsubscribe();
        AppHost.waitFor("the unsubscription", () -> resource.calls.size() == 5);
        assertEquals("unsubscribe selrozo://Garvono/Log.wbr", resource.calls.get(4));
    }

    @Test
    public void aResourceThatThrowsGetsOnErrorAndIsUnregistered() throws Exception {
        // Every request makes this resource throw.
        Resource resource = register("Garvono/Broken", new Resource() {
            @Override
            MdsResponse answer(String call) {
                throw new IllegalStateException("broken");
            }
        });
        // The throw comes back to the caller as a 500 error. The resource's onError receives an
        // MdsException whose cause is the thrown exception.
        assertEquals(500, call(1, "selrozo://Garvono/Broken", null).errors.get(0).getStatusCode().intValue());
        assertEquals("broken", resource.errors.get(0).getCause().getMessage());
        AppHost.waitFor("the unregistration", () -> NativeMds.get().requests.contains("3 selrozo://Garvono/Broken"));
        AppHost.run(100);
        assertEquals(404, NativeMds.get().remoteRequest(1, "selrozo://Garvono/Broken", "{}").status);
    }

    @Test
    public void anUnregisteredResourceNoLongerAnswers() throws Exception {
        Resource resource = register("Garvono/Gone.wbr", new Resource());
        assertEquals(200, NativeMds.get().remoteRequest(1, "selrozo://Garvono/Gone.wbr", "{}").status);
        mds.unregisterResource("Garvono/Gone.wbr");
        AppHost.waitFor("the unregistration", () -> NativeMds.get().requests.contains("3 selrozo://Garvono/Gone.wbr"));
        AppHost.run(100);
        assertEquals(404, NativeMds.get().remoteRequest(1, "selrozo://Garvono/Gone.wbr", "{}").status);
        // The 404 request left no entry, so the only call recorded is the first get.
        assertEquals(1, resource.calls.size());
    }

    @Test
    public void aStreamResponseCarriesItsBytesAsBase64() throws Exception {
        // 100 bytes give 136 Base64 characters, past the 76-character lines at which Android's
        // Base64.DEFAULT breaks, so any wrapping would show up as a newline. The final byte 255 is
        // stored as -1 and checks that high bytes survive the round trip.
        byte[] stream = new byte[100];
        stream[99] = (byte) 255;
        MdsResponse response = new MdsResponse(200, stream);
        // A JSON string may hold no raw line break.
        assertFalse(response.toJsonString().contains("\n"));
        JSONObject json = new JSONObject(response.toJsonString());
        assertEquals(200, json.getInt("Status"));
        byte[] decoded = Base64.decode(json.getJSONObject("Body").getString("ByteStream"), Base64.DEFAULT);
        assertEquals(100, decoded.length);
        assertEquals((byte) 255, decoded[99]);
        // getBody() returns the text of the Body object, with a space after the colon, rather than
        // the whole response.
        assertTrue(response.getBody().startsWith("{\"ByteStream\": \""));
    }
}

package com.elnoro.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garvono.GarvonoApp.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ElnoroSensor;

@RunWith(RobolectricTestRunner.class)
public class MdsTest {

    private Application app;
    private ElnoroSensor sensor;
    /**
     * Shared by every listener that recorder() returns, so assertions read the callbacks in the
     * order they arrived.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void newProcess() {
        app = AppHost.newProcess();
        AppHost.grantBluetooth();
        sensor = new ElnoroSensor("Elnoro 000000000007", "000000000007", "AA:BB:CC:DD:EE:07", -55);
    }

    private MdsConnectionListener recorder() {
        return new MdsConnectionListener() {
            @Override
            public void onConnect(String macAddress) {
                events.add("connect " + macAddress);
            }

            @Override
            public void onConnectionComplete(String macAddress, String serial) {
                events.add("complete " + macAddress + " " + serial);
            }

            @Override
            public void onError(MdsException e) {
                events.add("error " + e.getMessage());
            }

            @Override
            public void onDisconnect(String macAddress) {
                events.add("disconnect " + macAddress);
            }
        };
    }

    /**
     * Returns only after onConnectionComplete has named both the sensor's address and its serial,
     * so the requests sent next go to a linked sensor.
     */
    private Mds connected() {
        Mds mds = Mds.builder().build(app);
        mds.connect(sensor.address, recorder());
        AppHost.waitFor("the connection", () -> events.contains("complete " + sensor.address + " " + sensor.serial));
        return mds;
    }

    /** Collects the answers of a request. */
    static final class Answers implements MdsResponseListener {
        /**
         * Successes fill data and headers in step, so index i of each list belongs to the same
         * answer.
         */
        final List<String> data = new CopyOnWriteArrayList<>();
        final List<MdsException> errors = new CopyOnWriteArrayList<>();
        final List<MdsHeader> headers = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(String data, MdsHeader header) {
            this.data.add(data);
            headers.add(header);
        }

        @Override
        public void onError(MdsException e) {
            errors.add(e);
        }

        /**
         * True after the first answer of either kind. Later answers are still recorded, but
         * waitFor stops waiting at the first one.
         */
        boolean done() {
            return !data.isEmpty() || !errors.isEmpty();
        }
    }

    @Test
    public void connectAndDisconnectASensorByItsAddress() {
        Mds mds = connected();
        // onConnect is expected to arrive before onConnectionComplete.
        assertEquals("connect " + sensor.address, events.get(0));

        mds.disconnect(sensor.address);
        AppHost.waitFor("the disconnection", () -> events.contains("disconnect " + sensor.address));
        // After disconnect, the internal connected-device registry holds nothing for the address.
        assertNull(com.elnoro.mds.internal.connectivity.ElnoroConnectedDevices.getConnectedRxDevice(sensor.address));
    }

    @Test
    public void aConnectionThatFailsReachesOnError() {
        sensor.failsLink = true;
        Mds.builder().build(app).connect(sensor.address, recorder());
        AppHost.waitFor("the error", () -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).startsWith("error "));
    }

    @Test
    public void aGetOfAnUnknownPathReachesOnErrorWithItsStatus() {
        Mds mds = connected();
        Answers answers = new Answers();
        mds.get("selrozo://" + sensor.serial + "/Meas/Nothing", null, answers);
        AppHost.waitFor("the answer", answers::done);
        assertEquals(Integer.valueOf(404), answers.errors.get(0).getStatusCode());
        assertTrue(answers.data.isEmpty());
    }

    @Test
    public void aSubscriptionDeliversNotificationsUntilUnsubscribed() {
        Mds mds = connected();
        List<String> notifications = new CopyOnWriteArrayList<>();
        Answers subscribed = new Answers();
        // The fourth argument receives the answer to the subscribe request itself, kept apart from
        // the notifications.
        MdsSubscription subscription = mds.subscribe(Mds.URI_EVENTLISTENER, "{\"Uri\":\"" + sensor.serial + "/Meas/HR\"}",
                new MdsNotificationListener() {
                    @Override
                    public void onNotification(String data) {
                        notifications.add(data);
                    }

                    @Override
                    public void onError(MdsException error) {
                        notifications.add("error");
                    }
                }, subscribed);
        AppHost.waitFor("two notifications", () -> notifications.size() >= 2);
        assertEquals(200, subscribed.headers.get(0).getStatus());
        assertTrue(notifications.get(0).contains("\"rrData\":[968]"));

        // After unsubscribing, 300 ms lets any notifications already in flight land. The sensor's
        // hr send count and the received count are then recorded and must stay the same over 1500
        // ms more, which shows the sensor stopped sending and nothing further was delivered.
        subscription.unsubscribe();
        AppHost.run(300);
        long sent = sensor.sent.get("hr").get();
        int received = notifications.size();
        AppHost.run(1500);
        assertEquals(sent, sensor.sent.get("hr").get());
        assertEquals(received, notifications.size());
        assertFalse(notifications.contains("error"));
    }

    @Test
    public void aSubscriptionToAnUnlistedRateFails() {
        Mds mds = connected();
        List<MdsException> errors = new CopyOnWriteArrayList<>();
        // The test expects ECG at rate 199 to be refused; the failure arrives through the
        // listener's onError with 404 in its message.
        mds.subscribe(Mds.URI_EVENTLISTENER, "{\"Uri\":\"" + sensor.serial + "/Meas/ECG/199\"}", new MdsNotificationListener() {
            @Override
            public void onNotification(String data) {
            }

            @Override
            public void onError(MdsException error) {
                errors.add(error);
            }
        });
        AppHost.waitFor("the error", () -> !errors.isEmpty());
        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("404"));
    }
}

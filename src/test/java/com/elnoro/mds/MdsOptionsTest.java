package com.elnoro.mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.elnoro.mds.MdsResourceTest.Resource;
import com.elnoro.mds.MdsTest.Answers;
import com.elnoro.mds.internal.connectivity.BleManager;
import com.elnoro.mds.internal.workqueue.QueueOperation;
import com.elnoro.mds.internal.workqueue.WorkQueueImplSync;
import com.garvono.GarvonoApp.AppHost;
import com.selrozo.komposti.NGBLEWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import standin.ElnoroSensor;
import standin.NativeMds;

@RunWith(RobolectricTestRunner.class)
public class MdsOptionsTest {

    /** An own resource whose GET waits until released. */
    private static class Slow extends Resource {
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        MdsResponse answer(String call) {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return super.answer(call);
        }
    }

    private static Slow slowResource(Mds mds) {
        Slow slow = new Slow();
        mds.registerResource("Garvono/Slow", slow);
        AppHost.waitFor("the resource", () -> slow.ready);
        return slow;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean issued(String uri) {
        return NativeMds.get().requests.contains("1 " + uri);
    }

    @Test
    public void validateJsonRejectsAnInvalidContractBeforeSendingOrPassesItOn() {
        Mds validating = Mds.builder().build(AppHost.newProcess());
        try {
            validating.get("selrozo://Garvono/Any", "{not json", new Answers());
            fail("an invalid contract was accepted");
        } catch (MdsException e) {
            assertTrue(e.getMessage().contains("{not json"));
        }
        AppHost.run(100);
        assertTrue(NativeMds.get().requests.stream().noneMatch(request -> request.endsWith("Garvono/Any")));

        Mds passing = Mds.builder().validateJson(false).build(AppHost.newProcess());
        Resource resource = new Resource();
        passing.registerResource("Garvono/Any", resource);
        AppHost.waitFor("the resource", () -> resource.ready);
        Answers answers = new Answers();
        passing.get("selrozo://Garvono/Any", "{not json", answers);
        AppHost.waitFor("the answer", answers::done);
        assertEquals("get selrozo://Garvono/Any {not json", resource.calls.get(0));
    }

    @Test
    public void blockingOperationsWaitForEachAnswerAndTimeOut() {
        Mds blocking = Mds.builder().operationTimeoutMs(300).build(AppHost.newProcess());
        Slow slow = slowResource(blocking);
        Answers first = new Answers(), second = new Answers();
        blocking.get("selrozo://Garvono/Slow", null, first);
        blocking.get("selrozo://Garvono/Missing", null, second);
        sleep(200);
        assertFalse(issued("selrozo://Garvono/Missing"));
        AppHost.waitFor("the timeout", first::done);
        assertTrue(first.data.isEmpty());
        assertTrue(first.errors.get(0).getCause() instanceof TimeoutException);
        slow.release.countDown();
        AppHost.waitFor("the second answer", second::done);

        Mds free = Mds.builder().blockingOperations(false).build(AppHost.newProcess());
        Slow other = slowResource(free);
        free.get("selrozo://Garvono/Slow", null, new Answers());
        free.get("selrozo://Garvono/Missing", null, new Answers());
        AppHost.waitFor("both requests sent", () -> issued("selrozo://Garvono/Missing"));
        other.release.countDown();
    }

    @Test
    public void responsesReachTheListenerOnTheResponseHandlersThread() {
        HandlerThread thread = new HandlerThread("responses");
        thread.start();
        Mds mds = Mds.builder().responseHandler(new Handler(thread.getLooper())).build(AppHost.newProcess());
        List<String> threads = new CopyOnWriteArrayList<>();
        mds.get("selrozo://Garvono/Missing", null, new MdsResponseListener() {
            @Override
            public void onError(MdsException e) {
                threads.add(Thread.currentThread().getName());
            }
        });
        AppHost.waitFor("the answer", () -> !threads.isEmpty());
        assertEquals("responses", threads.get(0));
        thread.quit();
    }

    @Test
    public void theLogLevelReachesTheNativeLoggerAndGatesEachLevel() {
        Mds.builder().logLevel(Logger.LogLevel.ERROR).build(AppHost.newProcess());
        Logger.d("T", "debug %d", 1);
        Logger.i("T", "info");
        Logger.w("T", "warning");
        Logger.e("T", "error %s", "x");
        assertEquals(List.of("(T)error x"), NativeMds.get().getLog());
        assertFalse(Logger.isTRACE());

        Logger.setLogLevel(Logger.LogLevel.TRACE);
        Logger.v("T", "trace");
        assertTrue(Logger.isTRACE());
        assertEquals("(T)trace", NativeMds.get().getLog().get(1));

        new NGBLEWrapper().setDebugLevel(NGBLEWrapper.DebugLevel.LOG_LEVEL_SUCCESS);
        assertEquals(3, NativeMds.get().getBleDebugLevel());
    }

    @Test
    public void theLegacyHandlerGetsTheServiceHandleAndTheContext() {
        List<Object> init = new CopyOnWriteArrayList<>();
        LegacyHandlerInterface legacy = (handle, context) -> {
            init.add(handle);
            init.add(context);
            return true;
        };
        Application app = AppHost.newProcess();
        Mds.builder().legacyHandler(legacy).build(app);
        assertNotNull(init.get(0));
        assertEquals(ReflectionHelpers.getField(SDSInternalWrapper.INSTANCE, "_mSDSInternal"), init.get(0));
        assertSame(app, init.get(1));
        assertSame(legacy, ReflectionHelpers.getField(BleManager.INSTANCE, "legacyHandler"));
    }

    @Test
    public void hiddenResourcesAreMaskedInTheRequestLog() {
        assertTrue(Logger.shouldHide("selrozo://123/Settings/WiFi/AccessPoints"));
        assertFalse(Logger.shouldHide("selrozo://123/System/Energy/Level"));

        Mds mds = Mds.builder().build(AppHost.newProcess());
        mds.put("selrozo://123/settings/wifi/accesspoints", "{\"Password\":\"secreto\"}", new Answers());
        mds.put("selrozo://123/Meas/HR", "{\"On\":true}", new Answers());
        StringBuilder log = new StringBuilder();
        ShadowLog.getLogsForTag("Mds").forEach(item -> log.append(item.msg).append('\n'));
        assertTrue(log.toString(), log.toString().contains("contract: ***"));
        assertFalse(log.toString().contains("secreto"));
        assertTrue(log.toString().contains("{\"On\":true}"));
    }

    @Test
    public void aConnectionMadeOrEndedOutsideTheBleLayerIsNotified() {
        Mds mds = Mds.builder().build(AppHost.newProcess());
        ElnoroSensor sensor = new ElnoroSensor("Elnoro 000000000005", "000000000005", "AA:BB:CC:DD:EE:05", -50);
        List<String> notifications = new CopyOnWriteArrayList<>();
        mds.subscribe(Mds.URI_EVENTLISTENER, "{\"Uri\":\"" + Mds.URI_CONNECTEDDEVICES + "\"}", new MdsNotificationListener() {
            @Override public void onNotification(String data) { notifications.add(data); }
            @Override public void onError(MdsException error) { notifications.add("error"); }
        });
        AppHost.waitFor("the subscription", () -> NativeMds.get().requests.contains("0 " + Mds.URI_EVENTLISTENER));
        AppHost.run(100);
        BLEWrapper wrapper = new BLEWrapper();
        wrapper.bypassConnect(sensor.address);
        AppHost.waitFor("the connection", () -> notifications.size() == 1);
        assertTrue(notifications.get(0).contains("\"Method\":\"POST\""));
        assertTrue(notifications.get(0).contains("\"address\":\"AA:BB:CC:DD:EE:05\""));
        wrapper.bypassDisconnect(sensor.address);
        AppHost.waitFor("the disconnection", () -> notifications.size() == 2);
        assertTrue(notifications.get(1).contains("\"Method\":\"DEL\""));
        assertTrue(notifications.get(1).contains("\"Serial\":\"000000000005\""));
    }

    @Test
    public void theSyncQueueRunsEachOperationAtOnceOnTheCallersThread() {
        List<String> runs = new CopyOnWriteArrayList<>();
        WorkQueueImplSync queue = new WorkQueueImplSync();
        QueueOperation<Void> operation = new QueueOperation<Void>() {
            @Override
            protected void protectedRun() {
                runs.add(Thread.currentThread().getName());
                onCompleted();
            }
        };
        operation.setTag("t");
        queue.add(operation);
        queue.cancel("t");
        queue.addFirst(new QueueOperation<Void>() {
            @Override
            protected void protectedRun() {
                runs.add("first");
            }
        });
        assertEquals(List.of(Thread.currentThread().getName(), "first"), runs);
        assertEquals(QueueOperation.STATE_FINISHED, operation.getState());
    }
}

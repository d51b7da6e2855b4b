/*
 * Tests how WorkQueueImpl orders QueueOperation instances: one runs at a time, and the next starts
 * only after the current one ends by completion, error or timeout. Recorded appends run, error and
 * stop lines to the shared events list, so each test compares the whole sequence. The tests also
 * cover addFirst jumping the line, cancelling by tag, a timeout, a throwing run, and the refusal
 * of new work after onDestroy.
 */
package com.elnoro.mds.internal.workqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.OperationCanceledException;

import com.garvono.GarvonoApp.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class WorkQueueImplTest {

    private final List<String> events = new CopyOnWriteArrayList<>();

    /** Records its run and its end; completes at once when told so, else waits for complete(). */
    private class Recorded extends QueueOperation<Void> {
        final String name;
        /**
         * When false, the operation stays running until complete() is called, which lets a test
         * hold the queue.
         */
        final boolean completeAtOnce;

        Recorded(String name, boolean completeAtOnce) {
            this.name = name;
            this.completeAtOnce = completeAtOnce;
        }

        @Override
        protected void protectedRun() {
            events.add("run " + name);
            if (completeAtOnce) {
                onCompleted();
            }
        }

        @Override
        protected void onError(Throwable throwable) {
            // Logs the exception's simple class name, then lets the base class end the operation.
            events.add("error " + name + " " + throwable.getClass().getSimpleName());
            super.onError(throwable);
        }

        @Override
        protected void onStop() {
            events.add("stop " + name);
            super.onStop();
        }

        void complete() {
            onCompleted();
        }
    }

    /**
     * Waits until at least count lines exist; more lines may still arrive after it returns.
     */
    private void waitForEvents(int count) {
        AppHost.waitFor(count + " events", () -> events.size() >= count);
    }

    @Test
    public void operationsRunOneAtATimeUntilEachEnds() {
        WorkQueueImpl queue = new WorkQueueImpl();
        Recorded first = new Recorded("first", false);
        queue.add(first);
        queue.add(new Recorded("second", true));
        waitForEvents(1);
        // The extra 100 ms would give second the chance to start if the queue didn't wait for
        // first to end.
        AppHost.run(100);
        assertEquals(List.of("run first"), events);

        first.complete();
        waitForEvents(4);
        assertEquals(List.of("run first", "stop first", "run second", "stop second"), events);
        assertEquals(QueueOperation.STATE_FINISHED, first.getState());

        Recorded front = new Recorded("front", true);
        Recorded blocker = new Recorded("blocker", false);
        queue.add(blocker);
        // Five events means blocker is running, so back and front both queue behind it.
        waitForEvents(5);
        queue.add(new Recorded("back", true));
        // addFirst puts front ahead of back even though it was added later.
        queue.addFirst(front);
        blocker.complete();
        // Ten events are the four from before plus a run and a stop each for blocker, front and
        // back. The check covers the first five of the new ones.
        waitForEvents(10);
        assertEquals(List.of("run blocker", "stop blocker", "run front", "stop front", "run back"), events.subList(4, 9));
    }

    @Test
    public void aCancelledOperationNeverRunsAndTheQueueGoesOn() {
        WorkQueueImpl queue = new WorkQueueImpl();
        Recorded blocker = new Recorded("blocker", false);
        Recorded tagged = new Recorded("tagged", true);
        tagged.setTag("tag");
        queue.add(blocker);
        queue.add(tagged);
        queue.add(new Recorded("last", true));
        waitForEvents(1);
        // Cancelling by tag ends the queued tagged operation at once with
        // OperationCanceledException, without running it and without a stop line. cancel(null)
        // leaves both the untagged last and the running blocker in place.
        queue.cancel("tag");
        queue.cancel(null);
        assertEquals("error tagged OperationCanceledException", events.get(1));

        blocker.complete();
        waitForEvents(5);
        assertEquals(List.of("run blocker", "error tagged OperationCanceledException", "stop blocker", "run last", "stop last"), events);
    }

    @Test
    public void aTimeoutOrAThrowEndsTheOperationWithAnError() {
        WorkQueueImpl queue = new WorkQueueImpl();
        Recorded slow = new Recorded("slow", false);
        // With a 200 ms timeout and no completion of its own, slow ends with TimeoutException.
        slow.setTimeout(200);
        queue.add(slow);
        // This operation doesn't log stops, so after its error line the next line is "run after".
        queue.add(new QueueOperation<Void>() {
            @Override
            protected void protectedRun() {
                events.add("throw");
                throw new IllegalStateException("broken");
            }

            @Override
            protected void onError(Throwable throwable) {
                events.add("error " + throwable.getMessage());
                super.onError(throwable);
            }
        });
        queue.add(new Recorded("after", true));
        waitForEvents(1);
        AppHost.waitFor("the timeout", () -> events.contains("error slow TimeoutException"));
        waitForEvents(7);
        assertEquals(List.of("run slow", "error slow TimeoutException", "stop slow", "throw", "error broken", "run after", "stop after"), events);

        // Completing after the timeout adds no events, since the operation has already ended.
        slow.complete();
        AppHost.run(50);
        assertEquals(7, events.size());
    }

    @Test(expected = IllegalStateException.class)
    public void aDestroyedQueueTakesNoMoreOperations() {
        WorkQueueImpl queue = new WorkQueueImpl();
        // After onDestroy, add throws the IllegalStateException the test expects.
        queue.onDestroy();
        queue.add(new Recorded("late", true));
    }
}

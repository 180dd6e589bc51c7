/*
 * Checks that fixTimeOutException wraps the default uncaught-exception handler. The wrapper drops
 * a TimeoutException thrown on the thread named FinalizerWatchdogDaemon and passes every other
 * pair to the handler that was default before. A list-recording handler stands in for that
 * previous one. The finally block restores the JVM's handler so other tests see no change.
 */
package com.galravan.radar.memory.leak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class TimeOutErrorCompatTest {

    @Test
    public void finalizerTimeoutIsSwallowedAndTheRestReachesThePreviousHandler() {
        final List<Throwable> previous = new ArrayList<>();
        // Saved so the finally block can put it back.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                previous.add(e);
            }
        });
        try {
            TimeOutErrorCompat.fixTimeOutException();
            Thread.UncaughtExceptionHandler fixed = Thread.getDefaultUncaughtExceptionHandler();
            // a second call keeps the one wrapper
            TimeOutErrorCompat.fixTimeOutException();
            // assertSame shows the second call left the installed wrapper in place instead of
            // adding another layer.
            assertSame(fixed, Thread.getDefaultUncaughtExceptionHandler());

            // the runtime's part: a thread dies with an uncaught exception
            Thread watchdog = new Thread("FinalizerWatchdogDaemon");
            Throwable otherOnWatchdog = new IllegalStateException();
            Throwable timeoutElsewhere = new TimeoutException();
            // Only a timeout on the watchdog-named thread is absorbed. The other watchdog
            // exception and the timeout on another thread both reach previous, in call order.
            fixed.uncaughtException(watchdog, new TimeoutException());
            fixed.uncaughtException(watchdog, otherOnWatchdog);
            fixed.uncaughtException(new Thread("worker"), timeoutElsewhere);
            assertEquals(Arrays.asList(otherOnWatchdog, timeoutElsewhere), previous);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}

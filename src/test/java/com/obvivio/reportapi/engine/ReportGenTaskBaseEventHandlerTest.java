/*
 * Checks that a thread waiting for report generation still wakes when the finish notification
 * arrives after the waiter has checked for it but before it waits. The test holds the handler's
 * reportGenEvent lock while the waiter starts, then sends the notification inside that window.
 */
package com.obvivio.reportapi.engine;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ReportGenTaskBaseEventHandlerTest {

    @Test(timeout = 10000)
    public void waitEndsWhenGenerationFinishesJustAfterTheCheck() throws Exception {
        final ReportGenTaskBaseEventHandler handler = new ReportGenTaskBaseEventHandler(null) { };
        handler.setBlockingPageNumber(1, 0);
        Thread waiter = new Thread(new Runnable() {
            public void run() { handler.waitForGeneration(); }
        });
        waiter.setDaemon(true);
        synchronized (handler.reportGenEvent) {
            waiter.start();
            // Blocked on the lock: the waiter has found no notification yet and is about to wait.
            while (waiter.getState() != Thread.State.BLOCKED)
                Thread.sleep(1);
            handler.notifyReportFinished();
        }
        // A waiter still alive after two seconds means the notification was lost. It is a daemon
        // and is interrupted so that it cannot keep the test JVM running.
        waiter.join(2000);
        boolean stillWaiting = waiter.isAlive();
        waiter.interrupt();
        assertFalse(stillWaiting);
    }
}

package com.soltefen.mobile.lifecycle;

import com.soltefen.mobile.events.EventArgs;
import com.soltefen.mobile.events.EventDispatcher;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Map;

/**
 * The CrashReporter dispatches crash reports as events.
 */
public class CrashReporter {

    private final EventDispatcher crashEventSink;
    /**
     * Fixed at construction. For example, a reporter created at 1000 ms that reports at 6000 ms
     * gives crashDuration 5000.
     */
    private final long startTime = System.currentTimeMillis();
    private static final Logger LOG = LogFactory.getLogger(CrashReporter.class);
    /**
     * Placeholder recorded when no thread is given; it is never started.
     */
    private static final Thread UNKNOWN_THREAD = new Thread("Unknown thread");

    public CrashReporter(EventDispatcher crashEventSink) {
        this.crashEventSink = crashEventSink;
    }

    /**
     * Report a crash to crashEventSink.
     *
     * @param t             Thread which currently running while exception thrown.
     * @param e             Thrown Exception.
     * @param runningThreads Indicates whether to send information about all currently running threads in addition
     *                       to the threads that caused the crash.
     */
    public void reportCrash(EventDispatcher.EventType eventType, Thread t, Throwable e, boolean runningThreads, boolean isFatal) {
        // A null throwable is only logged; nothing is dispatched.
        if(e == null) {
            LOG.log('e', "Send null throwable");
            return;
        }
        try {
            LOG.log('e', "Exception", e);
            final EventArgs eventArgs = new EventArgs(String.valueOf(eventType));
            eventArgs.put("crashDuration", System.currentTimeMillis() - startTime);
            eventArgs.put("exception", e);
            eventArgs.put("currentThread", t == null ? UNKNOWN_THREAD: t);
            eventArgs.put("isFatalException", isFatal);

            if (runningThreads) {
                final Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
                // The crashing thread is removed so it appears only under currentThread.
                traces.remove(t);
                eventArgs.put("runningThreads" , traces) ;
            }
            crashEventSink.dispatch(eventType, eventArgs);
        }
        catch (Exception e1) {
            LOG.log('e', "Exception while processing uncaught exception", e1);
        }
    }
}

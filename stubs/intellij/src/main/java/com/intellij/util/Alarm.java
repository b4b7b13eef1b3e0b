// Stand-in for the IDE's com.intellij.util.Alarm: runs each request once after its delay, on the
// Swing thread or a pooled thread; requests can be cancelled, and disposing (or disposing the
// parent given) cancels them all.
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

public class Alarm implements Disposable {
    private static final Logger LOG = Logger.getInstance(Alarm.class);

    public enum ThreadToUse { SWING_THREAD, POOLED_THREAD }

    private final ThreadToUse threadToUse;
    private final List<Request> requests = new ArrayList<>();
    private boolean disposed;

    public Alarm(ThreadToUse threadToUse) {
        this.threadToUse = threadToUse;
    }

    public Alarm(ThreadToUse threadToUse, Disposable parentDisposable) {
        this(threadToUse);
        Disposer.register(parentDisposable, this);
    }

    public synchronized void addRequest(Runnable task, int delayMillis) {
        if (disposed) return;
        Request request = new Request(task);
        requests.add(request);
        request.future = AppExecutorUtil.getAppScheduledExecutorService().schedule(request::due, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Here cancelRequest and cancelAllRequests return nothing, while the IDE's Alarm returns the
     * number of requests cancelled.
     */
    public synchronized void cancelRequest(Runnable task) {
        for (Request request : new ArrayList<>(requests)) {
            if (request.task == task) cancel(request);
        }
    }

    public synchronized void cancelAllRequests() {
        for (Request request : new ArrayList<>(requests)) {
            cancel(request);
        }
    }

    private void cancel(Request request) {
        requests.remove(request);
        request.future.cancel(false);
    }

    @Override
    public synchronized void dispose() {
        disposed = true;
        cancelAllRequests();
    }

    private class Request {
        final Runnable task;
        Future<?> future;

        Request(Runnable task) {
            this.task = task;
        }

        void due() {
            if (threadToUse == ThreadToUse.SWING_THREAD) SwingUtilities.invokeLater(this::run);
            else run();
        }

        /** Runs the task unless it was cancelled meanwhile. */
        void run() {
            synchronized (Alarm.this) {
                if (!requests.remove(this)) return;
            }
            try {
                task.run();
            } catch (Throwable e) {
                LOG.warn(e);
            }
        }
    }
}

// Stand-in for the IDE's com.intellij.util.concurrency.QueueProcessor: runs the items added, in
// order, one at a time on a pooled thread; clear() drops those not yet started.
package com.intellij.util.concurrency;

import com.intellij.openapi.diagnostic.Logger;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

public class QueueProcessor<T> {
    private static final Logger LOG = Logger.getInstance(QueueProcessor.class);

    private final Consumer<T> processor;
    private final Queue<T> queue = new ArrayDeque<>();
    private boolean running;

    private QueueProcessor(Consumer<T> processor) {
        this.processor = processor;
    }

    public static QueueProcessor<Runnable> createRunnableQueueProcessor() {
        return new QueueProcessor<>(Runnable::run);
    }

    public void add(T item) {
        synchronized (queue) {
            queue.add(item);
            if (running) return;
            running = true;
        }
        AppExecutorUtil.getAppExecutorService().execute(this::drain);
    }

    public void clear() {
        synchronized (queue) {
            queue.clear();
        }
    }

    private void drain() {
        while (true) {
            T item;
            synchronized (queue) {
                item = queue.poll();
                if (item == null) {
                    running = false;
                    return;
                }
            }
            try {
                processor.accept(item);
            } catch (Throwable e) {
                LOG.warn(e);
            }
        }
    }
}

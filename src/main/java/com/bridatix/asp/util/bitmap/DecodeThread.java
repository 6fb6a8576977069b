package com.bridatix.asp.util.bitmap;

import android.os.Process;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A background worker of an ImageWorkerQueue: takes the next task in priority order and runs it,
 * for as long as the process lives.
 */
class DecodeThread extends Thread {
    private static final Logger LOGGER = LoggerFactory.getLogger(DecodeThread.class);
    private final ImageWorkerQueue queue;

    DecodeThread(ImageWorkerQueue queue) {
        super("ImageWorker-decode");
        this.queue = queue;
        setDaemon(true);
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            final ImageWorker.FetchTask task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                // one broken task must not stop the worker
                LOGGER.warn("Image task failed: {}", task, e);
            }
        }
    }
}

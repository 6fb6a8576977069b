/*
 * Holds image fetch tasks in one FIFO list per priority level, where index 0 is served first, and
 * lets worker threads block until a task is available. One ReentrantLock guards every list. put
 * signals the notEmpty condition whenever it adds or moves a task, which wakes one thread waiting
 * in take. put, reprioritize and remove find tasks by equals, while cancelWorker drops every
 * queued task whose worker is the given instance.
 */
package com.bridatix.asp.util.bitmap;

import android.util.Pair;

import com.bridatix.asp.common.util.AspLogLevels;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ImageWorkerQueue {

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
    private final static String logTag = "" + ImageWorkerQueue.class.getSimpleName();

    private static class PriorityQueue extends LinkedList<ImageWorker.FetchTask> {
    }

    /**
     * The index is the priority. Valid priorities run from 0 to priorityLevels - 1, and put throws
     * ArrayIndexOutOfBoundsException for anything else.
     */
    private final PriorityQueue[] queues;
    private final ReentrantLock lock;
    private final Condition notEmpty;

    public ImageWorkerQueue(int priorityLevels) {
        queues = new PriorityQueue[priorityLevels];
        for (int i = 0; i < priorityLevels; i++) {
            queues[i] = new PriorityQueue();
        }
        lock = new ReentrantLock();
        notEmpty = lock.newCondition();
    }

    /**
     * Scans from index 0 upward and removes the head of the first non-empty list. If all lists are
     * empty it waits on notEmpty and rescans, which also covers spurious wakeups. An interrupt
     * while waiting for the lock or the condition surfaces as InterruptedException.
     */
    public final ImageWorker.FetchTask take() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            ImageWorker.FetchTask task = null;
            while (task == null) {
                for (int i = 0; i < queues.length; i++) {
                    if (queues[i].size() > 0) {
                        task = queues[i].removeFirst();
                        break;
                    }
                }
                if (task == null) {
                    notEmpty.await();
                }
            }
            return task;
        } finally {
            lock.unlock();
        }
    }

    public final void cancelWorker(ImageWorker cancelledWorker) {
        lock.lock();
        try {
            for (int i = 0; i < queues.length; i++) {
                // Walks backwards so that removing index j does not shift entries not yet checked.
                for (int j = queues[i].size() - 1; j >= 0; j--) {
                    if (queues[i].get(j).getImageWorker() == cancelledWorker) {
                        queues[i].remove(j);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public final void put(ImageWorker.FetchTask task, int priority) {
        lock.lock();
        try {
            Pair<Integer, Integer> found = findTask(task);
            // If the task is already stored at this priority, the equal entry is replaced in place
            // and keeps its position; otherwise the task is moved or appended.
            if (found.first < 0 || found.second < 0 || found.first != priority) {
                if (found.first >= 0) {
                    boolean first = true;
                    // Moving to a larger index puts the task at the front of its new list, and
                    // moving to a smaller index puts it at the back. For example, a task at 0 that
                    // is put at 2 is placed first in list 2.
                    if (found.first < priority)
                        first = false;
                    queues[found.first].remove((int) found.second);
                    if (first) {
                        queues[priority].addLast(task);
                    } else {
                        queues[priority].addFirst(task);
                    }
                } else {
                    queues[priority].addLast(task);
                }
                task.setPriority(priority);
                notEmpty.signal();
            } else {
                queues[found.first].set(found.second, task);
                task.setPriority(priority);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the list index and the position of the first equal task, or -1 for the list when
     * none matches.
     */
    private Pair<Integer, Integer> findTask(ImageWorker.FetchTask task) {
        // return priorityQueueNum and index
        int index = -1;
        int priorityQueueNum = -1;
        for (int i = 0; i < queues.length; i++) {
            index = queues[i].indexOf(task);
            if (index >= 0) {
                priorityQueueNum = i;
                break;
            }
        }
        return new Pair<Integer, Integer>(priorityQueueNum, index);
    }


    public final boolean remove(ImageWorker.FetchTask job) {
        lock.lock();
        try {
            for (int i = 0; i < queues.length; i++) {
                if (queues[i].remove(job)) {
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false if the task is absent, already at newPriority, or newPriority is out of range.
     * It moves the stored instance by the same front/back rule as put and does not signal, because
     * the task count is unchanged.
     */
    public final boolean reprioritize(ImageWorker.FetchTask task, int newPriority) {
        lock.lock();
        try {
            Pair<Integer, Integer> found = findTask(task);
            if (found.first != newPriority && found.first >= 0 && newPriority >= 0 && newPriority < queues.length) {
                boolean first = true;
                if (found.first < newPriority)
                    first = false;
                ImageWorker.FetchTask duplicateTask = queues[found.first].get(found.second);
                queues[found.first].remove((int) found.second);
                if (first) {
                    queues[newPriority].addLast(duplicateTask);
                } else {
                    queues[newPriority].addFirst(duplicateTask);
                }
                duplicateTask.setPriority(newPriority);
                return true;
            }
            return false;
        } finally {
            lock.unlock();
        }
    }
    
}

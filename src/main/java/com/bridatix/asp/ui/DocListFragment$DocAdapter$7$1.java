/*
 * Sleeps 500 ms, then calls publishProgress with no values on the owning task; an interrupt merely
 * ends the sleep early.
 */
package com.bridatix.asp.ui;

final class DocListFragment$DocAdapter$7$1 implements Runnable {
    final DocListFragment$DocAdapter$7 task;

    DocListFragment$DocAdapter$7$1(final DocListFragment$DocAdapter$7 task) {
        this.task = task;
    }

    public final void run() {
        try {
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
        }
        this.task.publishProgress(new Void[0]);
    }
}

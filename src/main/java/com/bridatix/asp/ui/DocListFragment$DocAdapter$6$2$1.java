/*
 * Posted to the UI thread by the data-set observer so that the adapter's list is refreshed there.
 */
package com.bridatix.asp.ui;

final class DocListFragment$DocAdapter$6$2$1 implements Runnable {
    final DocListFragment$DocAdapter$6$2 observer;

    DocListFragment$DocAdapter$6$2$1(final DocListFragment$DocAdapter$6$2 observer) {
        this.observer = observer;
    }

    public final void run() {
        this.observer.task.adapter.refreshList();
    }
}

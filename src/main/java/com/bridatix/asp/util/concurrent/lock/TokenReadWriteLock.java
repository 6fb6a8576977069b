package com.bridatix.asp.util.concurrent.lock;

import java.util.HashMap;
import java.util.Map;

/**
 * A read/write lock whose read holds are named by tokens instead of threads, so that a read lock
 * taken in one call (e.g. a ContentProvider.call from another process) can be released in a later
 * one. Writers wait until no reader holds a token. The thread holding the write lock may take
 * further read and write holds (a batch that queries or inserts through the same provider), and a
 * writer does not wait for read tokens its own thread took.
 * Releasing a token that is not held throws IllegalStateException, as does an interrupted wait.
 */
public abstract class TokenReadWriteLock<T> {

   private final Map<T, Thread> readTokens = new HashMap<T, Thread>();

   private Thread writer;

   private int writeHolds;

   protected abstract T nextToken();

   public synchronized T acquireReadLock() {
      if (writer != Thread.currentThread()) {
         while (writer != null) {
            await();
         }
      }
      final T token = nextToken();
      readTokens.put(token, Thread.currentThread());
      return token;
   }

   public synchronized void releaseReadLock(T token) {
      if (!readTokens.containsKey(token)) {
         throw new IllegalStateException("Read lock not held for token " + token);
      }
      readTokens.remove(token);
      notifyAll();
   }

   public synchronized T acquireWriteLock() {
      final Thread current = Thread.currentThread();
      if (writer != current) {
         while (writer != null || heldByOthers(current)) {
            await();
         }
         writer = current;
      }
      writeHolds++;
      return nextToken();
   }

   public synchronized void releaseWriteLock(T token) {
      if (writer != Thread.currentThread()) {
         throw new IllegalStateException("Write lock not held by this thread, token " + token);
      }
      if (--writeHolds == 0) {
         writer = null;
         notifyAll();
      }
   }

   private boolean heldByOthers(Thread current) {
      for (Thread holder : readTokens.values()) {
         if (holder != current) {
            return true;
         }
      }
      return false;
   }

   private void await() {
      try {
         wait();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IllegalStateException("Interrupted while waiting for lock", e);
      }
   }
}

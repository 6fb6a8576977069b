/*
 * Holds one process-wide cached thread pool, created when the class loads and returned to every
 * caller.
 */
package com.bridatix.asp.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CachedExecutorService {
	
	private static final ExecutorService sCachedExecutorService = Executors.newCachedThreadPool();
	
	public static synchronized ExecutorService getInstance() {
		return sCachedExecutorService;
	}
}

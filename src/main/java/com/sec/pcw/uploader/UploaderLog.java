/*
 * Keeps the newest 200 lines in a synchronized static list and joins them one per line for
 * display.
 */
package com.sec.pcw.uploader;

import java.util.LinkedList;

/**
 * The uploader's recent debug lines (DebugLog), newest last, for UploaderTestActivity.
 */
public class UploaderLog {
	private static final int MAX_LINES = 200;
	private static final LinkedList<String> lines = new LinkedList<String>();

	static synchronized void add(String line) {
		lines.add(line);
		// Each add puts the list at most one line over the cap, so dropping the oldest once keeps
		// it at 200.
		if (lines.size() > MAX_LINES) {
			lines.removeFirst();
		}
	}

	public static synchronized String getLogs() {
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			text.append(line).append('\n');
		}
		return text.toString();
	}
}

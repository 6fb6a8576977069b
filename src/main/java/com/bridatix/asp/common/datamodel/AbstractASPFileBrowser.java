/*
 * Base for ASPFile browsers in which both three-argument init overloads, from a root file or from
 * serialized data, forward to the four-argument forms with the extra boolean false.
 */
package com.bridatix.asp.common.datamodel;

import java.io.DataInput;
import java.io.IOException;

/**
 * Base class for all ASPFileBrowser implementations based on ASPFile.
 */
public abstract class AbstractASPFileBrowser<T extends ASPFile> implements ASPFileBrowser<T> {
	@Override
	public void init(T root, ASPFileSortType sort, String filter) throws InterruptedException, IOException {
		init(root, sort, filter, false);
	}

	@Override
	public void init(DataInput data, ASPFileSortType sort, String filter) throws InterruptedException, IOException {
		init(data, sort, filter, false);
	}
}

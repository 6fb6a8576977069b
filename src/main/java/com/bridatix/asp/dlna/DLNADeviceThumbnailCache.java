/*
 * Keeps up to 50 device thumbnail bitmaps keyed by string in one shared map, evicting the least
 * recently accessed entry once a 51st is added. The map is built in access order and wrapped in a
 * synchronized view when the class loads, and getCache returns that view. Reads drop entries whose
 * bitmap has been recycled and return null for them.
 */
package com.bridatix.asp.dlna;

import android.graphics.Bitmap;

import com.bridatix.asp.common.util.AspLogLevels;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LRU cache
 *  
 */
public class DLNADeviceThumbnailCache extends LinkedHashMap {
	private static final long serialVersionUID = 393807110663626832L;

	private static final String logTag = "mfl_" + DLNADeviceThumbnailCache.class.getSimpleName();

	private static final AspLogLevels.LogLevel	logLevel		= AspLogLevels.LOGLEVEL_DLNA;	

	private int mCapacity = 0;

	private static Map<String, Bitmap> cache =new DLNADeviceThumbnailCache();
	
//	Synchronized the cache
	static {
		// Static initializers run in textual order, so the field above already holds the
		// constructed map when it is wrapped here.
		cache = Collections.synchronizedMap(cache);
	}
	
	public final static Map<String, Bitmap> getCache(){
		return cache;
	}
	
	@Override
	public Object get(Object key) {
		return getValidBitmap(key);
	}
	
	@Override
	public Object put(Object key, Object value) {
		final Bitmap bitmap = (Bitmap)value;
		super.put((String)key, bitmap);
		return bitmap;
	}
	
//	Construct the cache
	private DLNADeviceThumbnailCache(){
		// The true flag orders entries by access rather than by insertion, so each get or put
		// moves its key to the tail and the head is the least recently used.
		super(50, 0.5F, true);
		mCapacity = 50;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		boolean removed = false;
		// Returning true makes LinkedHashMap drop the eldest entry after an insert; with 50
		// entries held, the 51st put raises size to 51 and evicts the head.
		if (size() > mCapacity) {
			eldest.getValue();
			removed = true;
		}

		return removed;
	}

	
//	Return the bitmap only when it is not recycled
	private Bitmap getValidBitmap(Object key){
		Bitmap valueBitmap = null;
		
		try{
		
			valueBitmap = (Bitmap)super.get(key);
					
			// A recycled bitmap can no longer be drawn, so its entry is removed and the second
			// lookup then yields null.
			if(valueBitmap != null && valueBitmap.isRecycled()){
				this.remove(key);
			}		
				
			valueBitmap = (Bitmap)super.get(key);
		}catch (Exception e) {
			// Any failure, such as a value that is not a Bitmap, is reported as a miss.
			valueBitmap = null;
		}
		
		
		return valueBitmap;
	}

}

/*
 * Long field over SharedPreferences getLong and putLong; the primitive default is boxed for
 * PersistedField and unboxed again for getLong.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

public class LongPersistedField extends PersistedField<Long> {

   public LongPersistedField(SharedPreferences prefs, String key, long defaultValue) {
      super(prefs, key, defaultValue);
   }

   @Override
   protected Long read() {
      return prefs.getLong(key, defaultValue);
   }

   @Override
   protected void write(SharedPreferences.Editor editor, Long value) {
      // Reached only with non-null values, since setValue removes the key for null.
      editor.putLong(key, value);
   }
}

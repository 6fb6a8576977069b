/*
 * Date field stored with putLong and getLong, so a value round-trips exactly to the millisecond.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

import java.util.Date;

/** A date kept as milliseconds since the epoch. */
public class DatePersistedField extends PersistedField<Date> {

   public DatePersistedField(SharedPreferences prefs, String key, Date defaultValue) {
      super(prefs, key, defaultValue);
   }

   @Override
   protected Date read() {
      // Each read builds a new Date, so changing the returned object does not change the stored
      // value.
      return new Date(prefs.getLong(key, defaultValue.getTime()));
   }

   @Override
   protected void write(SharedPreferences.Editor editor, Date value) {
      editor.putLong(key, value.getTime());
   }
}

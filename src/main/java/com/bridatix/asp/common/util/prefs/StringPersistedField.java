/*
 * String field over SharedPreferences getString and putString; reading, the change check and null
 * removal come from PersistedField.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

public class StringPersistedField extends PersistedField<String> {

   public StringPersistedField(SharedPreferences prefs, String key, String defaultValue) {
      super(prefs, key, defaultValue);
   }

   @Override
   protected String read() {
      return prefs.getString(key, defaultValue);
   }

   @Override
   protected void write(SharedPreferences.Editor editor, String value) {
      // Reached only with non-null values; setValue turns null into a key removal.
      editor.putString(key, value);
   }
}

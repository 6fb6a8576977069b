/*
 * Boolean field over SharedPreferences getBoolean and putBoolean; the primitive default is boxed
 * for PersistedField and unboxed again for getBoolean.
 */
package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

public class BooleanPersistedField extends PersistedField<Boolean> {

   public BooleanPersistedField(SharedPreferences prefs, String key, boolean defaultValue) {
      super(prefs, key, defaultValue);
   }

   @Override
   protected Boolean read() {
      return prefs.getBoolean(key, defaultValue);
   }

   @Override
   protected void write(SharedPreferences.Editor editor, Boolean value) {
      // value is unboxed here; PersistedField.setValue turns null into a key removal, so null
      // never reaches this method.
      editor.putBoolean(key, value);
   }
}

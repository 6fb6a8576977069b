package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

/** An enum constant kept by name; a stored name the enum no longer has reads as the default. */
public class EnumPersistedField<T extends Enum<T>> extends PersistedField<T> {

   public EnumPersistedField(SharedPreferences prefs, String key, T defaultValue) {
      super(prefs, key, defaultValue);
   }

   @Override
   protected T read() {
      try {
         return Enum.valueOf(defaultValue.getDeclaringClass(), prefs.getString(key, defaultValue.name()));
      } catch (IllegalArgumentException e) {
         return defaultValue;
      }
   }

   @Override
   protected void write(SharedPreferences.Editor editor, T value) {
      editor.putString(key, value.name());
   }
}

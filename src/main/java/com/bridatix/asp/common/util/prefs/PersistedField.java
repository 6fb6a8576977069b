package com.bridatix.asp.common.util.prefs;

import android.content.SharedPreferences;

import org.apache.commons.lang3.ObjectUtils;

/**
 * One value kept in a SharedPreferences file under a key, with a default used while nothing is
 * stored. setValue returns whether the stored value changed; the form taking an Editor only puts
 * the value into it, so that several fields can be written in one commit.
 */
public abstract class PersistedField<T> {

   protected final SharedPreferences prefs;
   protected final String key;
   protected final T defaultValue;

   protected PersistedField(SharedPreferences prefs, String key, T defaultValue) {
      this.prefs = prefs;
      this.key = key;
      this.defaultValue = defaultValue;
   }

   protected abstract T read();

   protected abstract void write(SharedPreferences.Editor editor, T value);

   public T getValue() {
      return prefs.contains(key) ? read() : defaultValue;
   }

   public boolean setValue(T value) {
      SharedPreferences.Editor editor = prefs.edit();
      boolean changed = setValue(value, editor);
      if (changed) {
         editor.commit();
      }
      return changed;
   }

   public boolean setValue(T value, SharedPreferences.Editor editor) {
      if (prefs.contains(key) && ObjectUtils.equals(read(), value)) {
         return false;
      }
      if (value == null) {
         editor.remove(key);
      } else {
         write(editor, value);
      }
      return true;
   }

   public void resetToDefault() {
      prefs.edit().remove(key).commit();
   }

   /** Puts the removal of the stored value into editor, to be committed with other fields. */
   public void resetToDefault(SharedPreferences.Editor editor) {
      editor.remove(key);
   }
}

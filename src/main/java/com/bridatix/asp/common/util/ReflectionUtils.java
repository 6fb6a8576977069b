/*
 * Reads a static field's value by name through reflection, returning the given default when the
 * lookup or read throws.
 */
package com.bridatix.asp.common.util;

import java.lang.reflect.Field;

public class ReflectionUtils 
{
  @SuppressWarnings("unchecked")
  public static <T> T getConstant(Class<?> cls, String fieldName, T defaultValue) 
  {
    T retval;
    try {
      Field field = cls.getDeclaredField(fieldName);
      // The cast is unchecked, so a value of another type is not caught here and fails only where
      // the caller uses it.
      retval = (T) field.get(null);
    }
    catch(Exception e) {
      retval = defaultValue;
    }
    return retval;
  }
}

package com.bridatix.asp;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry of the app's services, keyed by class. A binding's value need not be an
 * instance of its key (DataModel is bound as an IDataModel), and lookups of unbound keys return null.
 */
public final class ServiceLocator {

   private static final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

   private ServiceLocator() {
   }

   /**
    * Binds instance under key, replacing an earlier binding. Binding null removes the key.
    */
   public static void bind(Object instance, Class<?> key) {
      synchronized (services) {
         if (instance == null) {
            services.remove(key);
         } else {
            services.put(key, instance);
         }
      }
   }

   @SuppressWarnings("unchecked")
   public static <T> T get(Class<T> key) {
      synchronized (services) {
         return (T) services.get(key);
      }
   }

   public static <T> T getService(Class<T> key) {
      return get(key);
   }

   /**
    * Returns the binding whose key has the given simple class name, typed as iface, for callers that
    * know a service only by its interface.
    */
   public static <T> T getWithClassName(Class<T> iface, String simpleName) {
      synchronized (services) {
         for (Map.Entry<Class<?>, Object> entry : services.entrySet()) {
            if (entry.getKey().getSimpleName().equals(simpleName)) {
               return iface.cast(entry.getValue());
            }
         }
      }
      return null;
   }

   public static void unbind(Class<?> key) {
      bind(null, key);
   }

   public static void remove(Class<?> key) {
      unbind(key);
   }
}

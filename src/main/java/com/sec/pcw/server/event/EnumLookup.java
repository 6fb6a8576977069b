package com.sec.pcw.server.event;

/** Finds an enum constant by name, ignoring case; null when none matches. */
public class EnumLookup {

    public static <E extends Enum<E>> E find(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        for (E each : type.getEnumConstants()) {
            if (each.name().equalsIgnoreCase(name.trim())) {
                return each;
            }
        }
        return null;
    }
}

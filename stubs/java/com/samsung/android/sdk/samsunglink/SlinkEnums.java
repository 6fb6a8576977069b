// Part of the stand-in for the platform SDK com.samsung.android.sdk.samsunglink: reads an enum
// stored by name in a cursor column (used by the Slink* enums' cursor readers).
package com.samsung.android.sdk.samsunglink;

import android.database.Cursor;

final class SlinkEnums {
    private SlinkEnums() {
    }

    static <E extends Enum<E>> E read(Cursor cursor, String column, Class<E> type, E fallback) {
        int index = cursor == null ? -1 : cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, cursor.getString(index));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}

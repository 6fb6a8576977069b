package com.sec.pcw.service.push.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The push types ({@link PushConst.PushTypes}) this app holds a registration id for. */
public class PushUtils {

    public static String[] getRegisteredIds(Context context) {
        List<String> types = new ArrayList<String>();
        for (String type : PushConst.PushTypes.types) {
            if (PushRegistry.getRegistrationId(context, type) != null) {
                types.add(type);
            }
        }
        return types.toArray(new String[types.size()]);
    }
}

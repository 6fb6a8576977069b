// Stand-in for the outside document renderer (Infraware office viewer SDK, obfuscated name com.infraware.a.a.a),
// which the presenter asks for its render option. A renderer: plain stand-in that lets the code run; it offers
// no document rendering, so it answers the default option.
package com.infraware.a.a;

import android.content.Context;

public class a {
    /** The renderer's default render option. */
    public static final int DEFAULT = 0;

    public static int a(Context context) {
        return DEFAULT;
    }
}

// Stand-in for the Google Maps renderer: the stand-in map needs no set-up, so initialize does nothing.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public static void initialize(Context context) {
    }
}

// Stand-in for Google Maps' UiSettings: there are no gestures, so the setting changes nothing.
package com.google.android.gms.maps;

public class UiSettings {

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}

// Stand-in for Google Maps' CameraUpdate: the camera position a move leads to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Keeps its target camera position in plain fields, unlike Google Maps' opaque class.
 */
public final class CameraUpdate {
    private final CameraPosition position;
    private final boolean keepBearingAndTilt;

    CameraUpdate(CameraPosition position, boolean keepBearingAndTilt) {
        this.position = position;
        this.keepBearingAndTilt = keepBearingAndTilt;
    }

    CameraPosition apply(CameraPosition current) {
        if (!keepBearingAndTilt) return position;
        return new CameraPosition(position.target, position.zoom, current.tilt, current.bearing);
    }
}

// Stand-in for Google Maps (a renderer, not served here): the map's control flags.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls, compass = true;

    UiSettings() {
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }
}

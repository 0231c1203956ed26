// Stand-in for Google Maps (a renderer, not served here): the map view; holds the map surface (id 1) and the my-location button (id 2).
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private final GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View surface = new View(context);
        surface.setId(1);
        surface.setBackgroundColor(0xFFE8E4DA);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ImageButton myLocationButton = new ImageButton(context);
        myLocationButton.setId(2);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setVisibility(GONE);
        addView(myLocationButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        map = new GoogleMap(myLocationButton);
        myLocationButton.setOnClickListener(v -> moveToMyLocation(context));
    }

    @SuppressLint("MissingPermission")
    private void moveToMyLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (map.isMyLocationEnabled() && location != null) {
            map.animateCamera(new CameraUpdate(new LatLng(location.getLatitude(), location.getLongitude()), null));
        }
    }

    /**
     * These are empty, so the map works whether or not they are forwarded; Google Maps requires
     * these lifecycle calls to be passed on.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** Hands the map over on the main looper. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}

/*
 * Lets the user mark a circular area on a Google map as a location condition. setupMap runs on
 * both start and resume: it creates the location client once and configures the map the first time
 * it is available, redrawing any saved circle. A map tap places or moves the circle, sizes it from
 * the zoom level and starts a reverse geocode of the point. Once the client connects, its last
 * known position centres the camera. saveCondition copies the circle's centre and radius, the
 * address and the inverse flag onto the condition, and canSave requires a circle.
 */
package il.co.sytemex.minitasker.ui;

import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import il.co.sytemex.minitasker.R;
import il.co.sytemex.minitasker.conditions.ConditionBase;
import il.co.sytemex.minitasker.conditions.LocationCondition;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Activity for selecting a location for a new location-based task.
 */
public class NewTaskWhenLocationActivity extends ConditionActivity implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        GoogleMap.OnMapClickListener {
    private GoogleMap map = null;
    private LocationClient locationClient = null;

    /**
     * Only the latest geocode request is kept; a new tap cancels an unfinished one.
     */
    private AsyncTask geocodeTask;
    private Circle circleOverlay;

    /**
     * The address saved with the condition, first loaded from the stored condition in onCreate.
     */
    String address = "";

    /**
     * Sets up the Google Maps map element.
     */
    private void setupMap() {

        LocationCondition condition = getLocationCondition();

        if (locationClient == null) {
            locationClient = new LocationClient(this, this, this);
        }

        // The map is configured only once. If the fragment returns no map yet, map stays null and
        // the next onStart or onResume tries again.
        if (map == null) {
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (map == null)
                return;

            map.setMyLocationEnabled(true);
            map.setOnMapClickListener(this);
            // A stored radius above zero means a saved area. Its circle is redrawn with the same
            // fill as a tapped one, and the inverse item is synced.
            if (condition.getRadius() > 0) {
                LatLng center = new LatLng(condition.getLatitude(), condition.getLongitude());
                // Instantiates a new CircleOptions object and defines the center and radius
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.center(center);
                circleOptions.radius(condition.getRadius());
                circleOptions.fillColor(Color.argb(200, 0, 51, 102));
                circleOverlay = map.addCircle(circleOptions);

                updateSaveItem();
                if (inverseMenuItem != null)
                    inverseMenuItem.setChecked(condition.isInverse());
            }
        }
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#getCondition()
     */
    public LocationCondition getLocationCondition() {
        // getCondition is overridden to return this cast, so both methods give the base condition
        // typed as a LocationCondition.
        return (LocationCondition)super.getCondition();
    }

    @Override
    public ConditionBase getCondition() {
        return getLocationCondition();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Location location = null;
        // Without a map there is nothing to move. The camera moves only when the client also has a
        // last known position, and it zooms to level 17.
        if (map == null)
            return;

        if (locationClient != null) {
            location = locationClient.getLastLocation();
        }

        if (location != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 17);
            map.moveCamera(cameraUpdate);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        address = getLocationCondition().getAddress();
    }

    /**
     * @see Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        if (inverseMenuItem != null)
            inverseMenuItem.setVisible(true);

        LocationCondition locationCondition = getLocationCondition();

        if (inverseMenuItem != null)
            inverseMenuItem.setChecked(locationCondition.isInverse());

        return result;
    }

    @Override
    public void onMapClick(LatLng clickedPoint) {
        if (map == null)
            return;
        double currentRadiusInMeters;
        // Radius follows the current zoom level, never less than 75 meters
        double tableWidthInPixels = 256 * Math.pow(2.0, map.getMaxZoomLevel() - map.getCameraPosition().zoom);
        double pixelsPerMeter = tableWidthInPixels / 85;

        if (pixelsPerMeter < 75) {
            currentRadiusInMeters = 75;
        } else {
            currentRadiusInMeters = pixelsPerMeter;
        }

        // The first tap creates the circle, the state canSave checks, so updateSaveItem runs only
        // here. Later taps just move and resize the circle.
        if (circleOverlay == null) {
            // Instantiates a new CircleOptions object and defines the center and radius
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(clickedPoint);
            circleOptions.radius(currentRadiusInMeters);
            circleOptions.fillColor(Color.argb(200, 0, 51, 102));
            circleOverlay = map.addCircle(circleOptions);

            updateSaveItem();
        } else {
            circleOverlay.setCenter(clickedPoint);
            circleOverlay.setRadius(currentRadiusInMeters);
        }

        reverseGeocode(clickedPoint);
    }

    @Override
    protected void saveCondition(ConditionBase condition) {
        LocationCondition locCondition = (LocationCondition)condition;

        // Without a circle the condition is left as it was.
        if (circleOverlay != null) {
            LatLng selectedPoint = circleOverlay.getCenter();
            double radius = circleOverlay.getRadius();
            locCondition.setRadius(radius);
            locCondition.setLatitude(selectedPoint.latitude);
            locCondition.setLongitude(selectedPoint.longitude);
            locCondition.setAddress(address);

            if (inverseMenuItem != null)
                locCondition.setInverse(inverseMenuItem.isChecked());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupMap();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupMap();

        // Connects on each start unless already connected or connecting. onStop disconnects, so
        // the client is connected only between start and stop.
        if (locationClient != null)
            if (!locationClient.isConnected() && !locationClient.isConnecting())
                locationClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (locationClient != null)
            locationClient.disconnect();
    }

    public void reverseGeocode(LatLng clickedPoint) {
        if (geocodeTask != null) {
            if (geocodeTask.getStatus() != AsyncTask.Status.FINISHED) {
                geocodeTask.cancel(true);
            }
        }
        StringBuilder sb = new StringBuilder();
        try {
            // The base URL comes from the GEOCODE_URL setting, with a default. The
            // latitude,longitude pair is URL-encoded and the default locale's language is
            // appended. If UTF-8 encoding is reported unsupported, no request is made.
            sb
            .append(il.co.sytemex.minitasker.AppContainer.INSTANCE.database.getSetting("GEOCODE_URL", "http://maps.googleapis.com/maps/api/geocode/json").concat("?latlng="))
            .append(URLEncoder.encode(clickedPoint.latitude + "," + clickedPoint.longitude, "UTF-8"))
            .append("&sensor=false&language=")
            .append(Locale.getDefault().getLanguage());
        } catch (UnsupportedEncodingException e) {
            return;
        }
        geocodeTask = new GeocodeTask(this).execute(sb.toString());
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#getLayoutResource()
     */
    @Override
    int getLayoutResource() {
        return R.layout.activity_when_location;
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#getTitleResource()
     */
    @Override
    int getTitleResource() {
        return R.string.location_based_tasks;
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#canSave()
     */
    @Override
    boolean canSave() {
        return circleOverlay != null;
    }

    /**
     * @see il.co.sytemex.minitasker.ui.ConditionActivity#createCondition()
     */
    @Override
    ConditionBase createCondition() {
        return new LocationCondition();
    }
}

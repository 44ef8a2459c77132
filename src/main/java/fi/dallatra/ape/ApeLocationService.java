/*
 * Runs as a foreground service that takes GPS fixes about once a second and turns the step between
 * fixes into great-circle kilometres. Those kilometres are added to two running totals and to
 * three trip meters that count only while unpaused. Results live in public static fields. Every
 * object registered through addListener is told through update() after each fix, or through
 * updateNoFix() once a second while no fix is held. The fix flag is set by the location callbacks,
 * by GNSS status callbacks on Android N and later, or by the older GpsStatus listener below that.
 */
package fi.dallatra.ape;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ApeLocationService extends Service implements LocationListener, GpsStatus.Listener {
    public static final String EXTRA_LATITUDE = "extra_latitude";

    public static final String EXTRA_LONGITUDE = "extra_longitude";

    public static final String EXTRA_DISTANCE = "extra_distance";
    public static final String EXTRA_SPEED = "extra_speed";
    public static final String ACTION_LOCATION_BROADCAST = ApeLocationService.class.getName() + "LocationBroadcast";

    static final String NOTIFICATION_CHANNEL_ID = "fi.dallatra.napapiiri";
    /**
     * Passed to requestLocationUpdates as the minimum interval in ms; the minimum distance there
     * is 0, so the 20 m gate is applied in calculate instead.
     */
    static final long MIN_TIME_BETWEEN_UPDATES = 1000;
    /**
     * In metres; calculate divides by 1000 to compare it with its kilometre distance, so steps
     * under 0.02 km neither add distance nor move prevLocation.
     */
    static final float MIN_DISTANCE_BETWEEN_CALCULATIONS = 20;
    /**
     * Shared by all service instances and iterated by calculate and the timer, so listeners must
     * not add or remove themselves from inside update() or updateNoFix().
     */
    private static List<Listener> listener = new ArrayList<>();
    /**
     * Fix from which distance is measured; it advances only when a step of at least 20 m is seen,
     * whether that step is added or rejected as a jump.
     */
    public static Location prevLocation;

    GnssStatus.Callback mGnssStatusCallback;
    public static float locAccuracy;
    public static float currentSpeed;

    public static float totalDistance;
    public static float nonProfitDistance;
    public static float tripMeter1;
    public static float tripMeter2;
    public static float tripMeter3;

    public static float tripMeter1Time;
    public static float tripMeter2Time;
    public static float tripMeter3Time;

    public static boolean tripMeter1Paused = true;
    public static boolean tripMeter2Paused = true;
    public static boolean tripMeter3Paused = true;

    private LocationManager locationManager;
    private Logger log;
    public static boolean hasGPSFix;
    /**
     * elapsedRealtime of the last step of 20 m or more. It is the time base for jump detection
     * and, in the status callbacks, decides whether the fix is still fresh.
     */
    private long lastLocationMillis = 0;
    private Notification notification = null;

    /**
     * Written on every fix regardless of the 20 m gate; volatile so readers on other threads see
     * the latest value.
     */
    public static volatile float latitude = 0, longitude = 0, bearing = 0;

    public interface Listener {
        void update();

        void updateNoFix();
    }

    public static void addListener(Listener l) {
        listener.add(l);
    }

    public static void removeListener(Listener l) {
        listener.remove(l);
    }

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the service.
     */
    private Handler timerHandler = new Handler();

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() { //Se värkkää vaa jos ei saa ccalculate() ekaa kertaa postii
            // Runs every second for the life of the service; while no fix is held it zeroes the
            // speed and calls updateNoFix() on each listener, otherwise it only reschedules.
            if (listener != null && !hasGPSFix) {
                currentSpeed = 0;
                for (Listener l : listener) {
                    l.updateNoFix();
                }
            }

            timerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        log = Logger.getLogger("ApeLocationService");

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Without fine location permission the method stops here: no updates are requested,
        // counters are not reset, the timer does not start and no foreground notification is
        // posted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // GnssStatus.Callback exists from API 24; older releases use the GpsStatus.Listener
        // methods of this class, and onDestroy unregisters whichever was registered here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mGnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    super.onStarted();
                }

                @Override
                public void onStopped() {
                    hasGPSFix = false;
                    super.onStopped();
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    hasGPSFix = true;
                    super.onFirstFix(ttffMillis);
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    // With a previous fix, the fix counts as held only if the last 20 m step was
                    // under 3000 ms ago: 2500 ms keeps it, 3500 ms drops it and lets the timer
                    // report no fix.
                    if (prevLocation != null)
                        hasGPSFix = (SystemClock.elapsedRealtime() - lastLocationMillis) < 3000;
                }
            };
            locationManager.registerGnssStatusCallback(mGnssStatusCallback);
        } else {
            locationManager.addGpsStatusListener(this);
        }

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATES, 0, this);

        // All totals start at zero and every trip meter starts paused, so trip meters stay at zero
        // until their paused flag is cleared.
        totalDistance = 0.0f;
        nonProfitDistance = 0.0f;
        tripMeter1 = 0.0f;
        tripMeter2 = 0.0f;
        tripMeter3 = 0.0f;
        tripMeter1Time = 0.0f;
        tripMeter2Time = 0.0f;
        tripMeter3Time = 0.0f;
        tripMeter1Paused = true;
        tripMeter2Paused = true;
        tripMeter3Paused = true;
        hasGPSFix = false;
        prevLocation = null;

        timerHandler.postDelayed(timerRunnable, 0);

        // Tapping the notification opens the app's launcher activity, reusing its task if one
        // exists.
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName()).setPackage(null)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists from API 23, so older releases pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // From API 26 a notification channel must exist first, which startMyOwnForeground creates
        // before going foreground under the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground(pendingIntent);
        } else {
            try {
                notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Versio " + ProductInfo.getApeVersion(getApplicationContext()))
                        .setContentIntent(pendingIntent)
                        .build();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            startForeground(1337, notification);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground(PendingIntent pendingIntent)
    {
        String channelName = "Napapiiri Background Service";
        // Uses the same channel id as the builders; creating a channel whose id already exists
        // does not add a second one.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        try {
            notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Versio " + ProductInfo.getApeVersion(getApplicationContext()))
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        startForeground(1337, notification);
    }

    @Override
    public void onDestroy() {
        // The timer is removed before updates stop so no further updateNoFix() calls follow.
        timerHandler.removeCallbacks(timerRunnable);

        locationManager.removeUpdates(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
        else
            locationManager.removeGpsStatusListener(this);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;

        // Any delivered fix counts as holding a fix, even before a status callback reports one.
        hasGPSFix = true;

        calculate(location);
    }


    @Override
    public void onProviderDisabled(String provider) {
        // Clearing the flag makes the timer report no fix on its next tick.
        hasGPSFix = false;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    @Override
    public void onGpsStatusChanged(int event) {
        // Pre-N counterpart of the GnssStatus callback in onCreate, with the same first-fix,
        // freshness and stop rules.
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                hasGPSFix = true;
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (prevLocation != null) {
                    hasGPSFix = (SystemClock.elapsedRealtime() - lastLocationMillis) < 3000;
                }
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                hasGPSFix = false;
                break;
        }
    }

    public void calculate(Location location) {
        // On the first fix the step is measured from the fix to itself, so its distance is about 0
        // and under the gate; only position, speed and accuracy are published.
        if (prevLocation == null)
            prevLocation = location;

        double totalDistanceInKm = 0;

        // great-circle distance (spherical law of cosines) in km
        double lat1 = Math.toRadians(prevLocation.getLatitude());
        double long1 = Math.toRadians(prevLocation.getLongitude());
        double lat2 = Math.toRadians(location.getLatitude());
        double long2 = Math.toRadians(location.getLongitude());
        totalDistanceInKm = Math.acos(Math.cos(lat1) * Math.cos(lat2) * Math.cos(long2 - long1) + Math.sin(lat1) * Math.sin(lat2)) * 6371.0;

        latitude = (float)location.getLatitude();
        longitude = (float)location.getLongitude();
        bearing = (float)location.getBearing();


        // Example: from 60.0000, 25.0000 to 60.0000, 25.0005 the longitude step is 0.0005 degrees,
        // about 8.7e-6 rad, times cos 60 degrees = 0.5, times 6371 gives about 0.028 km, which
        // passes the 0.02 km gate.
        if (totalDistanceInKm >= (MIN_DISTANCE_BETWEEN_CALCULATIONS / 1000)) {
            // Metres per second since lastLocationMillis; the 28 m step above taken 2 s after the
            // last one gives 14 m/s.
            double tripSpeed = (totalDistanceInKm * 1000f) / ((SystemClock.elapsedRealtime() - lastLocationMillis) / 1000d);
            // 36.1 m/s is about 130 km/h; a faster step counts as a jump and its distance is
            // dropped, while 14 m/s, about 50 km/h, is added.
            if (tripSpeed > 36.1) {
                log.debug("location jump, not adding distance");
                log.debug("speed if location was true: " + ((totalDistanceInKm * 1000f) / ((SystemClock.elapsedRealtime() - lastLocationMillis) / 1000d) * 3.6d) + " km/h");
            } else {
                // Summed in kilometres; the two totals always grow together, and each trip meter
                // grows only while its paused flag is false.
                totalDistance += (float) totalDistanceInKm;
                nonProfitDistance += (float) totalDistanceInKm;

                if (!tripMeter1Paused) {
                    tripMeter1 += (float) totalDistanceInKm;
                }

                if (!tripMeter2Paused) {
                    tripMeter2 += (float) totalDistanceInKm;
                }

                if (!tripMeter3Paused) {
                    tripMeter3 += (float) totalDistanceInKm;
                }
            }

            // Moved even when the step was rejected, so the next step is measured from the
            // jumped-to point and the jump is never added later.
            prevLocation = location;
            lastLocationMillis = SystemClock.elapsedRealtime();
        }

        // Taken from the fix in m/s and converted to km/h by 3.6 on every fix, unlike the distance
        // totals.
        currentSpeed = (location.getSpeed() * 3.6f);
        locAccuracy = (location.getAccuracy());


        // Listeners are told on every fix, including ones under 20 m that changed no total.
        for (Listener l : listener) {
            l.update();
        }
    }
}

/*
 * Runs the car home screen: seven preset app buttons, a logo and wallpaper, Wi-Fi, city and
 * weather indicators, and a list of incoming phone notifications. Presets are read from
 * preferences keys APP_PRESET_1 to APP_PRESET_7. A long press opens AppDrawerActivity in select
 * mode, which returns an ADD_APP_WIDGET intent that onResume applies and saves. GPS fixes feed a
 * DarkSkyModule forecast request and a GeoCoderTask, whose results arrive through the listener
 * callbacks and are kept in fields. Notification broadcasts are queued. mActivityVisible, true
 * between onResume and onPause, gates every on-screen update, so onResume redraws whatever arrived
 * while the screen was hidden.
 */
package com.velmevel.carlauncher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmevel.carlauncher.modules.DarkSkyModule;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends AppCompatActivity implements LocationListener, DarkSkyModule.Listener, GeoCoderTask.Listener {
    private LinearLayout notificationsList;
    /**
     * Set in onResume and cleared in onPause. While false, publishMessages, updateCurrentCity and
     * updateCurrentWeather only keep data and draw nothing.
     */
    boolean mActivityVisible = false;
    /**
     * Notification extras waiting to be shown. publishMessages removes each one once its card is
     * added.
     */
    List<Bundle> mUnpublishedNotifications;
    private LayoutInflater inflater;
    /**
     * Kept so a newer location can cancel a lookup that is still running.
     */
    private GeoCoderTask mGeoCoderTask;
    /**
     * Stays null unless notifications were enabled in onCreate, which is why onDestroy checks it
     * before unregistering.
     */
    private BroadcastReceiver mNotificationReceiver;

    /**
     * Latest city and temperature text, kept so onResume can redraw them. Null until the first
     * result arrives.
     */
    String mCurrentCityName = null;
    String mCurrentTemperature = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mUnpublishedNotifications = new ArrayList<>();
        inflater = LayoutInflater.from(this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The key string is also the preset id given to the drawer, and onResume saves the chosen
        // package under it. A null value leaves the button with only its long-press action.
        String appWidget = sharedPref.getString("APP_PRESET_1", null);
        configureAppLauncher("APP_PRESET_1", R.id.appWidget1, appWidget);

        appWidget = sharedPref.getString("APP_PRESET_2", null);
        configureAppLauncher("APP_PRESET_2", R.id.appWidget2, appWidget);

        appWidget = sharedPref.getString("APP_PRESET_3", null);
        configureAppLauncher("APP_PRESET_3", R.id.appWidget3, appWidget);

        appWidget = sharedPref.getString("APP_PRESET_4", null);
        configureAppLauncher("APP_PRESET_4", R.id.appWidget4, appWidget);

        appWidget = sharedPref.getString("APP_PRESET_5", null);
        configureAppLauncher("APP_PRESET_5", R.id.appWidget5, appWidget);

        appWidget = sharedPref.getString("APP_PRESET_6", null);
        configureAppLauncher("APP_PRESET_6", R.id.appWidget6, appWidget);

        appWidget = sharedPref.getString("APP_PRESET_7", null);
        configureAppLauncher("APP_PRESET_7", R.id.appWidget7, appWidget);

        ImageButton appDrawerButton = findViewById(R.id.appDrawerWidget);
        appDrawerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AppDrawerActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        // Hidden until a network change, address or forecast makes them visible.
        findViewById(R.id.wifiWidget).setVisibility(View.INVISIBLE);
        findViewById(R.id.locationWidget).setVisibility(View.INVISIBLE);
        findViewById(R.id.weatherWidget).setVisibility(View.INVISIBLE);


        ImageView logoView = findViewById(R.id.logoView);
        logoView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(intent);
                return true;
            }
        });

        // The answer arrives in onRequestPermissionsResult, which retries enableLocationWidgets.
        checkAppPermissions();

        boolean showHelp = sharedPref.getBoolean("show_help", true);
        if (showHelp) {
            View helpOverlay = findViewById(R.id.helpOverlay);
            helpOverlay.setVisibility(View.VISIBLE);
        }
        // Called right after the request, so it only starts updates if permission was already
        // granted.
        enableLocationWidgets();
        enableWifiWidgets();

        // The preference is read only here, so a change takes effect the next time the activity is
        // created.
        boolean notificationsEnabled = sharedPref.getBoolean("enable_phone_messages_notifications", false);
        if (notificationsEnabled) {
            notificationsList = findViewById(R.id.notifications);
            IntentFilter intentFilter = new IntentFilter("RECEIVED_NOTIFICATION");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Queued before publishing, so a notification received while hidden is kept
                    // until onResume calls publishMessages.
                    mUnpublishedNotifications.add(intent.getExtras());
                    publishMessages();
                }
            }, intentFilter);
        }

    }

    protected void publishMessages() {
        if (mActivityVisible && !mUnpublishedNotifications.isEmpty()) {
            Iterator<Bundle> iter = mUnpublishedNotifications.iterator();
            while (iter.hasNext()) {
                Bundle extras = iter.next();
                // Inflated with the list as parent for layout params but not attached. It is added
                // at index 0 below, so the newest card appears on top.
                View notification = inflater.inflate(R.layout.notification_widget, notificationsList, false);
                // Every inflated card carries the same layout ids. Generated ids keep each card
                // and its text views unique within the list.
                notification.setId(View.generateViewId());
                notification.setFocusable(true);
                notification.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Log.w("CarLauncher", "onClicked: " + v.getId());
                        // Tapping only hides the card; the view stays in the list as GONE.
                        v.setVisibility(View.GONE);
                    }
                });

                String contentTitle = extras.getString(NotificationService.CONTENT_TITLE);
                TextView largeTextView = notification.findViewById(R.id.largeText);
                largeTextView.setId(View.generateViewId());
                largeTextView.setText(contentTitle);

                String contentText = extras.getString(NotificationService.CONTENT_TEXT);
                TextView smallTextView = notification.findViewById(R.id.smallText);
                smallTextView.setId(View.generateViewId());
                smallTextView.setText(contentText);


                notificationsList.addView(notification, 0);
                // Removed through the iterator so the queue can shrink during the loop without a
                // ConcurrentModificationException.
                iter.remove();
            }
            notificationsList.invalidate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivityVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        if (mNotificationReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mNotificationReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be set before the update calls below, since each of them checks it.
        mActivityVisible = true;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        renderCarLogo(sharedPref);
        renderWallpaper(sharedPref);

        boolean showLogoShadow = sharedPref.getBoolean("logo_shadow", true);
        if (!showLogoShadow) {
            findViewById(R.id.logoShadow).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.logoShadow).setVisibility(View.VISIBLE);
        }

        Intent intent = getIntent();
        // getIntent is the intent that started this activity. AppDrawerActivity starts it with
        // ADD_APP_WIDGET and the button id, preset id and chosen package.
        if (intent.getAction().equals("ADD_APP_WIDGET")) {
            Bundle extra = intent.getExtras();
            int widgetId = extra.getInt("APP_WIDGET_ID");
            String presetId = extra.getString("APP_PRESET_ID");
            String appPackage = extra.getString("APP_PACKAGE");

            try {
                // Rebinds the button at once and saves the package under the preset key, so
                // onCreate restores it on the next launch.
                configureAppLauncher(presetId, widgetId, appPackage);
                SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                sharedPrefEditor.putString(String.valueOf(presetId), appPackage);
                sharedPrefEditor.apply();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Called on every resume. The service's onStartCommand only logs and returns START_STICKY,
        // so repeat starts are harmless.
        startService(new Intent(this, NotificationService.class));
        // Draws the city, temperature and notifications that arrived while the screen was hidden.
        updateCurrentCity();
        updateCurrentWeather();
        publishMessages();

        restoreFullscreen();

    }

    private void renderWallpaper(SharedPreferences sharedPref) {
        String wallpaper = sharedPref.getString("wallpaper", "metal");
        ViewGroup mainView = findViewById(R.id.mainLayout);
        // Same tag cache as the logo: the PNG is decoded only when the chosen name differs from
        // the one already drawn.
        if (!wallpaper.equals(mainView.getTag())) {
            try {

                Bitmap wallpaperBitmap = loadAsset("wallpapers/" + wallpaper.toLowerCase() + ".png");
                BitmapDrawable wallpaperDrawable = new BitmapDrawable(getResources(), wallpaperBitmap);
                mainView.setBackground(wallpaperDrawable);
                mainView.setTag(wallpaper);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void renderCarLogo(SharedPreferences sharedPref) {
        ImageView logoView = findViewById(R.id.logoView);

        boolean showLogo = sharedPref.getBoolean("logo_show", true);
        if (!showLogo) {
            logoView.setImageBitmap(null);
            // Clearing the tag forces a reload when the logo is turned back on.
            logoView.setTag(null);

        } else {
            String carLogo = sharedPref.getString("car_logo", "volvo");
            // For example, a preference "Audi" loads logos/audi.png unless the tag already says
            // "Audi".
            if (!carLogo.equals(logoView.getTag())) {
                try {
                    Bitmap logoBitmap = loadAsset("logos/" + carLogo.toLowerCase() + ".png");
                    logoView.setImageBitmap(logoBitmap);
                    logoView.setTag(carLogo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Bitmap loadAsset(String filename) throws Exception {
        InputStream istr = getAssets().open(filename);
        return BitmapFactory.decodeStream(istr);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.w("CarLauncher", "Grant request" + Arrays.toString(grantResults));
        // The request code is ignored; only the permission names matter. enableLocationWidgets
        // re-checks both grants itself, so a denial here starts nothing.
        for (String s : permissions) {
            if (s.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                enableLocationWidgets();
            }
        }
    }


    public void closeHelp(View v) {
        findViewById(R.id.helpOverlay).setVisibility(View.INVISIBLE);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("show_help", false);
        // commit writes synchronously, so the overlay stays hidden on the next onCreate.
        editor.commit();
    }

    private void updateCurrentCity() {
        // Nothing is drawn until a city is known and the screen is visible; onResume calls this
        // again.
        if (mCurrentCityName != null && mActivityVisible) {
            TextView locationTextView = findViewById(R.id.locationWidget);
            locationTextView.setText(mCurrentCityName);
            locationTextView.setVisibility(View.VISIBLE);
        }
    }


    private void updateCurrentWeather() {
        if (mCurrentTemperature != null && mActivityVisible) {
            TextView weather = findViewById(R.id.weatherWidget);
            weather.setText(mCurrentTemperature);
            weather.setVisibility(View.VISIBLE);
            weather.invalidate();
        }
    }




    private void restoreFullscreen() {
        // Hide the status bar
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * id is a view id of an ImageButton. presetId travels through the drawer and back so the pick
     * can be saved under the right key.
     */
    private void configureAppLauncher(final String presetId, final int id, final String appPackage) {

        try {
            final ImageButton button = findViewById(id);
            if (appPackage != null) {
                Drawable drawable = getPackageManager().getApplicationIcon(appPackage);
                button.setImageDrawable(drawable);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Resolved at click time; a package with no launch intent makes the tap do
                        // nothing.
                        Intent i = getPackageManager().getLaunchIntentForPackage(appPackage);
                        if (i != null) {
                            MainActivity.this.startActivity(i);
                        }
                    }
                });
            }
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Intent intent = new Intent(MainActivity.this, AppDrawerActivity.class);
                    intent.setAction("SELECT_APP_MODE");
                    // button.getId() equals id. It comes back from the drawer as APP_WIDGET_ID and
                    // is used in onResume to find this button.
                    intent.putExtra("APP_WIDGET_ID", button.getId());
                    intent.putExtra("APP_PRESET_ID", presetId);

                    MainActivity.this.startActivity(intent);
                    return true;
                }
            });

            button.invalidate();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }


    private void checkAppPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Asks for both location permissions if either is missing.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    101);
        }
    }

    private void enableLocationWidgets() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // A minimum time and distance of 0 deliver every fix, and each fix triggers a forecast
            // request and a geocode in onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

        }
    }



    @Override
    public void onLocationChanged(Location location) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean weatherEnabled = sharedPref.getBoolean("enable_weather_widget", true);
        boolean locationEnabled = sharedPref.getBoolean("enable_location_widget", true);
        // With no saved key, the default is null and no forecast is requested.
        String darkskyApiKey = sharedPref.getString("darksky_api_key", null);

        if (weatherEnabled && darkskyApiKey != null) {
            DarkSkyModule.instance().getForecasts(this, darkskyApiKey, location.getLatitude(), location.getLongitude(), this);
        }

        if (locationEnabled) {
            // An unfinished lookup for an older fix is cancelled before a new one starts.
            if (mGeoCoderTask != null && !mGeoCoderTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                mGeoCoderTask.cancel(true);
            }
            // An AsyncTask can execute only once, so each fix needs a new task.
            mGeoCoderTask = new GeoCoderTask(this, this);
            mGeoCoderTask.execute(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    public void enableWifiWidgets() {
        boolean wifiWidgetEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_wifi_widget", true);
        if (wifiWidgetEnabled) {
            // Registered at runtime for connectivity changes.
            IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = conMan.getActiveNetworkInfo();
                    // The indicator is shown only when the active network is Wi-Fi; no connection
                    // or mobile data hides it.
                    if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                        WifiManager wifiManager = (WifiManager) MainActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        wifiInfo.getSSID();

                        MainActivity.this.findViewById(R.id.wifiWidget).setVisibility(View.VISIBLE);
                    } else {
                        MainActivity.this.findViewById(R.id.wifiWidget).setVisibility(View.INVISIBLE);
                    }

                }
            }, intentFilter);
        }
    }

    @Override
    public void onAddressUpdate(Address address) {
        if (address != null) {
            // A null locality leaves mCurrentCityName null, so updateCurrentCity draws nothing.
            mCurrentCityName = address.getLocality();
            updateCurrentCity();
        }
    }

    @Override
    public void onForecastUpdate(DarkSkyModule.Forecast currentForecast) {
        if (currentForecast != null) {
            // Appends a degree sign to the text form of temp.
            mCurrentTemperature = String.valueOf(currentForecast.temp) + "\u00B0";
            updateCurrentWeather();
        }
    }




}

/*
 * Robolectric tests that start the launcher's activities, service and receivers and check the
 * behavior the user sees. They cover home screen widgets, the app drawer, app presets, settings,
 * location, weather, connectivity, phone message cards, boot handling and crash reporting. Shadows
 * replace the package manager, location, connectivity and geocoder, while the weather and
 * phone-message tests run real local servers as child processes. Preferences written during a test
 * are picked up by activities when they are created or resumed. await polls the main looper so
 * results from background work are delivered before the assertions run.
 */
package com.velmevel.carlauncher;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmevel.carlauncher.modules.MqttClient;

import org.acra.ACRA;
import org.acra.config.Configuration;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.MailSenderConfiguration;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering the geocoder shadow here makes every geocoder lookup in these tests return
 * ShadowLocalGeocoder's answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CarLauncherTest.ShadowLocalGeocoder.class)
public class CarLauncherTest {

    /** The geocoder's answer for every position */
    @Implements(Geocoder.class)
    public static class ShadowLocalGeocoder {
        /**
         * Shared by every test and set by locate before each location update. Until then it is
         * null, so the returned list holds one null element.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.singletonList(address);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private ActivityController<MainActivity> home() {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // fully resumed and on screen.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
    }

    private MainActivity startHome() {
        return home().get();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Ten-second deadline. Each round first idles the main looper so queued callbacks such as
        // task results can run, then checks the condition, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Installs an app with a launcher activity, and returns its icon */
    private Drawable installApp(String packageName, String label) {
        // Afterwards the shadow package manager lists the package with a launcher activity named
        // packageName + ".Main", so CATEGORY_LAUNCHER queries find it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // The icon is returned so tests can check by identity that this same drawable reaches the
        // screen.
        Drawable icon = new ColorDrawable();
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, icon);
        return icon;
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Sends a location update that geocodes to locality, and waits until the location widget shows it */
    private void locate(final MainActivity activity, final String locality) throws Exception {
        // Every geocoder lookup now returns an address holding only this locality. The coordinates
        // below are arbitrary because the shadow ignores them.
        ShadowLocalGeocoder.address = new Address(null);
        ShadowLocalGeocoder.address.setLocality(locality);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(57.7);
        location.setLongitude(11.97);
        // Delivers the location to registered listeners. Location permission must already be
        // granted, or the activity has no listener registered.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Waits for the whole chain (location update, geocoder task, listener) to finish setting
        // the widget text.
        await(() -> locality.equals(((TextView) activity.findViewById(R.id.locationWidget)).getText().toString()));
    }

    @Test
    public void homeScreenFollowsPreferencesWhenResumed() {
        MainActivity activity = startHome();
        ImageView logo = activity.findViewById(R.id.logoView);
        View wallpaper = activity.findViewById(R.id.mainLayout);
        // The tags record the chosen logo and wallpaper names; these are the defaults before any
        // preference is written.
        assertEquals("volvo", logo.getTag());
        assertTrue(logo.getDrawable() != null);
        assertEquals("metal", wallpaper.getTag());
        assertTrue(wallpaper.getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logoShadow).getVisibility());

        // commit writes synchronously, so the values are stored before onResume runs.
        prefs.edit().putBoolean("logo_show", false).putBoolean("logo_shadow", false).putString("wallpaper", "carbon").commit();
        activity.onPause();
        activity.onResume();
        assertNull(logo.getTag());
        // A hidden logo still holds a BitmapDrawable, but its bitmap is null.
        assertNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.logoShadow).getVisibility());
        assertEquals("carbon", wallpaper.getTag());
    }

    @Test
    public void helpShowsUntilClosed() {
        MainActivity activity = startHome();
        View help = activity.findViewById(R.id.helpOverlay);
        assertEquals(View.VISIBLE, help.getVisibility());
        ((LinearLayout) help).getChildAt(1).performClick();
        assertEquals(View.INVISIBLE, help.getVisibility());
        assertEquals(false, prefs.getBoolean("show_help", true));
        // A newly started home screen reads show_help and keeps the overlay hidden.
        assertEquals(View.INVISIBLE, startHome().findViewById(R.id.helpOverlay).getVisibility());
    }

    @Test
    public void appDrawerListsAppsSortedAndLaunchesOne() {
        // Two apps share the label Maps, so the order falls back to the package name: org.maps.a
        // comes before org.maps.b.
        installApp("org.radio", "Radio");
        installApp("org.maps.b", "Maps");
        installApp("org.maps.a", "Maps");
        startHome().findViewById(R.id.appDrawerWidget).performClick();
        Intent drawerIntent = shadowOf(app).getNextStartedActivity();
        AppDrawerActivity drawer = Robolectric.buildActivity(AppDrawerActivity.class, drawerIntent).setup().get();

        GridLayout grid = drawer.findViewById(R.id.appDrawerGridLayout);
        String[] names = new String[grid.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.appName);
            // Each name view's tag holds the package name.
            names[i] = name.getText() + " " + name.getTag();
        }
        assertArrayEquals(new String[]{"Maps org.maps.a", "Maps org.maps.b", "Radio org.radio"}, names);
        assertEquals("metal", drawer.findViewById(R.id.appDrawerLayout).getTag());

        // After sorting, child 2 is org.radio. Clicking it starts that app and finishes the
        // drawer.
        grid.getChildAt(2).findViewById(R.id.appIcon).performClick();
        assertEquals("org.radio", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void presetTakesTheChosenAppAndKeepsIt() {
        Drawable radioIcon = installApp("org.radio", "Radio");

        // Long-pressing preset slot 3 opens the drawer in select mode. The intent carries the
        // slot's view id and the preference key to fill.
        startHome().findViewById(R.id.appWidget3).performLongClick();
        Intent select = shadowOf(app).getNextStartedActivity();
        assertEquals("SELECT_APP_MODE", select.getAction());
        assertEquals(R.id.appWidget3, select.getIntExtra("APP_WIDGET_ID", 0));
        assertEquals("APP_PRESET_3", select.getStringExtra("APP_PRESET_ID"));

        AppDrawerActivity drawer = Robolectric.buildActivity(AppDrawerActivity.class, select).setup().get();
        GridLayout grid = drawer.findViewById(R.id.appDrawerGridLayout);
        grid.getChildAt(0).findViewById(R.id.appIcon).performClick();
        Intent added = shadowOf(app).getNextStartedActivity();
        assertEquals("ADD_APP_WIDGET", added.getAction());

        // Building the home screen from the ADD_APP_WIDGET intent applies the chosen app to the
        // slot and stores it.
        MainActivity withPreset = Robolectric.buildActivity(MainActivity.class, added).setup().get();
        assertSame(radioIcon, ((ImageButton) withPreset.findViewById(R.id.appWidget3)).getDrawable());
        assertEquals("org.radio", prefs.getString("APP_PRESET_3", null));

        // A plain restart restores the preset from preferences.
        MainActivity restarted = startHome();
        ImageButton preset = restarted.findViewById(R.id.appWidget3);
        assertSame(radioIcon, preset.getDrawable());
        preset.performClick();
        assertEquals("org.radio", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // With the app's launcher activity removed, clicking the preset starts nothing.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("org.radio", "org.radio.Main"));
        // Clears earlier starts so the null check below sees only this click.
        shadowOf(app).clearNextStartedActivities();
        preset.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingsOpenFromTheLogo() {
        startHome().findViewById(R.id.logoView).performLongClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Ten top-level entries are expected on the preference screen.
        assertEquals(10, settings.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void locationUpdatesStartOnceGrantedAndStopAtDestroy() {
        ActivityController<MainActivity> home = home();
        MainActivity activity = home.get();
        // Creating the home screen requests location permission, and no updates are registered
        // before the reply.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // An empty reply, as when the request is cancelled, registers nothing.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        // Fine location denied with coarse location granted still registers nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        grantLocation();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once both permissions are granted, the activity itself is registered for GPS updates.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));
        home.pause().stop().destroy();
        // Destroying the activity removes that registration again.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationWidgetShowsTheLocality() throws Exception {
        grantLocation();
        MainActivity activity = startHome();
        locate(activity, "Gothenburg");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.locationWidget).getVisibility());
    }

    @Test
    public void weatherWidgetShowsTheTemperatureForAValidKey() throws Exception {
        // Starts the local forecast server on a free port with key "secret" and temperature 20.6.
        // Its first output line is "listening on PORT", so the third word of that line is the
        // port.
        Process server = new ProcessBuilder("java", "stubs/DarkSkyServer.java", "0", "secret", "20.6").start();
        try {
            String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ")[2];
            // Points the forecast request at the local server.
            prefs.edit().putString("darksky_url", "http://127.0.0.1:" + port + "/forecast").commit();
            grantLocation();
            MainActivity activity = startHome();
            TextView weather = activity.findViewById(R.id.weatherWidget);

            // Each locate uses a new locality so await sees a fresh update. With no key stored,
            // the weather widget stays hidden.
            locate(activity, "no key");
            assertEquals(View.INVISIBLE, weather.getVisibility());
            prefs.edit().putString("darksky_api_key", "refused").commit();
            // The server rejects a wrong key with 403, the fetch yields null and the widget stays
            // hidden.
            locate(activity, "refused key");
            assertEquals(View.INVISIBLE, weather.getVisibility());
            prefs.edit().putString("darksky_api_key", "secret").commit();
            locate(activity, "valid key");
            assertEquals(View.VISIBLE, weather.getVisibility());
            // 20.6 is rounded to 21 and shown with a degree sign.
            assertEquals("21\u00B0", weather.getText().toString());
        } finally {
            // Stops the server even when an assertion fails.
            server.destroy();
        }
    }

    @Test
    public void wifiWidgetFollowsConnectivity() {
        MainActivity activity = startHome();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network and broadcasts the change; idling the looper
        // lets the receiver run.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifiWidget).getVisibility());

        // With no active network, the widget is hidden.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wifiWidget).getVisibility());
    }

    @Test
    public void phoneMessagesBecomeCards() throws Exception {
        int port;
        // Grabs a free port and releases it at once, so the broker can be started on that port
        // later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String uri = "tcp://127.0.0.1:" + port;
        // The broker URI must be stored before anything calls MqttClient.getInstance, which reads
        // it only once.
        prefs.edit().putBoolean("enable_phone_messages_notifications", true).putString("mqtt_broker", uri).commit();
        ActivityController<MainActivity> home = home();
        MainActivity activity = home.get();
        Robolectric.buildService(NotificationService.class).create();
        // Waits until the client has logged a failed connection, so the test covers connecting
        // after the broker comes up.
        await(() -> ShadowLog.getLogsForTag("CarLauncher").stream().anyMatch(log -> log.msg.startsWith("MQTT connection")));
        // Starts an MQTT broker process on the chosen port.
        Process broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).start();
        try {
            // Polls until the port accepts TCP connections.
            await(() -> {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            final CountDownLatch subscribed = new CountDownLatch(1);
            // The listener's connected() fires only after the client has connected to the broker
            // and the subscription is acknowledged, so published messages can arrive from then on.
            MqttClient.getInstance(app).addTopicListener("car/notifications", new MqttClient.TopicListener() {
                public void onTopicMessage(byte[] message) {
                }

                public void connected() {
                    subscribed.countDown();
                }
            });
            assertTrue(subscribed.await(10, TimeUnit.SECONDS));

            // A second client with its own id publishes the way a phone would.
            org.eclipse.paho.client.mqttv3.MqttClient phone = new org.eclipse.paho.client.mqttv3.MqttClient(uri, "phone", new MemoryPersistence());
            phone.connect();
            final LinearLayout cards = activity.findViewById(R.id.notifications);
            // The payload is JSON with N_TITLE and N_TEXT keys; one valid message makes one card.
            phone.publish("car/notifications", "{\"N_TITLE\":\"Anna\",\"N_TEXT\":\"On my way\"}".getBytes(), 0, false);
            await(() -> cards.getChildCount() == 1);
            // The malformed payload adds no card, so the count reaches 2 only after the next valid
            // message.
            phone.publish("car/notifications", "not a message".getBytes(), 0, false);
            phone.publish("car/notifications", "{\"N_TITLE\":\"Bo\",\"N_TEXT\":\"Late\"}".getBytes(), 0, false);
            await(() -> cards.getChildCount() == 2);
            phone.disconnect();

            // The newest card comes first, and each card holds the title followed by the text.
            LinearLayout top = (LinearLayout) cards.getChildAt(0);
            assertEquals("Bo", ((TextView) top.getChildAt(0)).getText().toString());
            assertEquals("Late", ((TextView) top.getChildAt(1)).getText().toString());
            LinearLayout first = (LinearLayout) cards.getChildAt(1);
            assertEquals("Anna", ((TextView) first.getChildAt(0)).getText().toString());
            assertEquals("On my way", ((TextView) first.getChildAt(1)).getText().toString());
            // Clicking a card hides it with GONE.
            top.performClick();
            assertEquals(View.GONE, top.getVisibility());

            home.pause().stop().destroy();
            // After destroy, a notification broadcast must leave the activity's unpublished queue
            // empty.
            LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("RECEIVED_NOTIFICATION"));
            assertTrue(activity.mUnpublishedNotifications.isEmpty());
        } finally {
            broker.destroy();
        }
    }

    @Test
    public void bootStartsTheNotificationService() {
        // The boot broadcast must start the notification service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void crashReportsAreMailed() throws Exception {
        assertTrue(ACRA.isInitialised());
        // Searches the built ACRA plugin configurations for the mail sender and checks its
        // recipient. Finishing the loop without finding one fails the test.
        for (Configuration configuration : new CoreConfigurationBuilder(app).build().pluginConfigurations()) {
            if (configuration instanceof MailSenderConfiguration) {
                assertEquals("crash-reports@carlauncher.example", ((MailSenderConfiguration) configuration).mailTo());
                return;
            }
        }
        throw new AssertionError("no mail sender");
    }
}

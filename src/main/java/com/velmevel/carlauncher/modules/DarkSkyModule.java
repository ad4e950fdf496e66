/*
 * Fetches the current temperature for a position and passes it to a listener. The request URL is
 * built from a preferred base address, an API key and the coordinates. The fetch runs on a
 * background thread and the listener is called on the main thread. The listener gets null whenever
 * the connection, the HTTP status or the JSON parsing fails, so callers must handle a missing
 * forecast. One shared instance serves every caller.
 */
package com.velmevel.carlauncher.modules;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the current weather from Dark Sky
 */
public class DarkSkyModule {

    public interface Listener {
        void onForecastUpdate(Forecast currentForecast);
    }

    public static class Forecast {
        public int temp;
    }

    private static final DarkSkyModule INSTANCE = new DarkSkyModule();

    public static DarkSkyModule instance() {
        return INSTANCE;
    }

    public void getForecasts(Context context, String apiKey, double latitude, double longitude, final Listener listener) {
        String darkskyUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("darksky_url", "https://api.darksky.net/forecast");
        // For example, base .../forecast, key k and position 57.7, 11.97 give
        // .../forecast/k/57.7,11.97?units=si, which asks for metric units.
        final String url = darkskyUrl + "/" + apiKey + "/" + latitude + "," + longitude + "?units=si";
        new AsyncTask<Void, Void, Forecast>() {
            @Override
            protected Forecast doInBackground(Void... voids) {
                return fetchForecast(url);
            }

            @Override
            protected void onPostExecute(Forecast forecast) {
                listener.onForecastUpdate(forecast);
            }
        }.execute();
    }

    private static Forecast fetchForecast(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter makes the Scanner return the whole response body as one token.
                JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                Forecast forecast = new Forecast();
                // Rounds half up, so 20.6 becomes 21.
                forecast.temp = (int) Math.round(json.getJSONObject("currently").getDouble("temperature"));
                return forecast;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w("CarLauncher", "Forecast failed", e);
            return null;
        }
    }
}

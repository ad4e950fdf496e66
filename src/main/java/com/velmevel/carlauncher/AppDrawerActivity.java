/*
 * Builds a grid of every launcher activity on the device and decides what a tap on one of its
 * icons does. onCreate queries the package manager, builds one icon view per result and skips any
 * that fail. It sorts the views by label, then by package name, and adds them to the grid.
 * onResume reapplies the wallpaper and reads the intent action into mode. performAppClick then
 * either launches the app or, in SELECT mode, sends the chosen package back to MainActivity
 * together with the widget and preset ids it was given.
 */
package com.velmevel.carlauncher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppDrawerActivity extends AppCompatActivity {

    /**
     * Chooses the branch performAppClick takes when an icon is tapped.
     */
    enum Mode {
        LAUNCHER,
        SELECT
    }

    /**
     * Reset from the current intent on every onResume, so it always matches the intent the
     * activity holds.
     */
    Mode mode = Mode.LAUNCHER;
    /**
     * Stays -1 until a SELECT intent supplies the id of the home-screen button. It is only passed
     * back to MainActivity, never used here.
     */
    int appWidgetId = -1;
    String appPresetId = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_drawer);
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Each ResolveInfo is one launcher activity, so a package with two launcher activities
        // yields two icons with the same package name.
        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);
        GridLayout appDrawerGridLayout = findViewById(R.id.appDrawerGridLayout);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final List<View> appIcons = new ArrayList<>();

        // Entries whose icon or label lookup throws are logged and skipped, so the grid can hold
        // fewer icons than the query returned.
        for (ResolveInfo appInfo : pkgAppsList) {
            try {
                View appIcon = createAppIcon(appInfo, inflater);
                appIcons.add(appIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // GridLayout places children in the order they are added, so sorting must happen before
        // the loop below.
        Collections.sort(appIcons, alphaSort);

        for (View button : appIcons) {
            appDrawerGridLayout.addView(button);
        }

    }


    // Sorts app icons by label, then by package name
    static Comparator<View> alphaSort = new Comparator<View>() {
        @Override
        public int compare(View view, View view2) {
            // String.compareTo is case-sensitive, so "Zoo" sorts before "apple" because uppercase
            // letters have lower code points.
            String label1 = ((TextView) view.findViewById(R.id.appName)).getText().toString();
            final String label2 = ((TextView) view2.findViewById(R.id.appName)).getText().toString();
            int results = label1.compareTo(label2);
            if (results == 0) {
                // The appName tag holds the package name set in createAppIcon, so two apps both
                // labelled "Maps" are ordered by package.
                String packageName1 = ((TextView) view.findViewById(R.id.appName)).getTag().toString();
                String packageName2 = ((TextView) view2.findViewById(R.id.appName)).getTag().toString();
                results = packageName1.compareTo(packageName2);
            }
            return results;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        ViewGroup mainView = findViewById(R.id.appDrawerLayout);
        // Done on every resume, so a wallpaper changed in settings shows on return.
        renderWallpaper(mainView);

        // Hide the status bar
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);


        Intent intent = getIntent();
        if ("SELECT_APP_MODE".equals(intent.getAction())) {
            mode = Mode.SELECT;
            // Bundle.getInt returns 0 when the extra is absent.
            appWidgetId = intent.getExtras().getInt("APP_WIDGET_ID");
            appPresetId = intent.getExtras().getString("APP_PRESET_ID");
        } else {
            mode = Mode.LAUNCHER;
        }
    }

    private void renderWallpaper(ViewGroup mainView) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String wallpaper = sharedPref.getString("wallpaper", "metal");
        // The view tag caches the name of the wallpaper already drawn, so the PNG is decoded only
        // when the preference changes. The tag is set only after success, so a failed load is
        // retried on the next resume.
        if (!wallpaper.equals(mainView.getTag())) {
            try {

                // The name is lowercased to form the asset path, e.g. "Metal" loads
                // wallpapers/metal.png.
                Bitmap wallpaperBitmap = loadAsset("wallpapers/" + wallpaper.toLowerCase() + ".png");
                BitmapDrawable wallpaperDrawable = new BitmapDrawable(getResources(), wallpaperBitmap);
                mainView.setBackground(wallpaperDrawable);
                mainView.setTag(wallpaper);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private Bitmap loadAsset(String filename) throws Exception {
        InputStream istr = getAssets().open(filename);
        return BitmapFactory.decodeStream(istr);

    }

    /**
     * Throws if the package manager no longer knows the package. onCreate catches this and leaves
     * the icon out.
     */
    protected View createAppIcon(ResolveInfo appInfo, LayoutInflater inflater) throws Exception {
        View layout = inflater.inflate(R.layout.app_icon_button, null);
        // Captured as a final local so the click listener can pass it to performAppClick.
        final String packageName = appInfo.activityInfo.packageName;
        Log.d("CarLauncher", packageName);
        Drawable drawable = getPackageManager().getApplicationIcon(packageName);
        ImageButton iconButton = layout.findViewById(R.id.appIcon);
        iconButton.setImageDrawable(drawable);
        iconButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppDrawerActivity.this.performAppClick(packageName);
            }
        });

        ApplicationInfo ai = getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0);
        TextView nameText = layout.findViewById(R.id.appName);
        nameText.setText(getApplicationContext().getPackageManager().getApplicationLabel(ai));
        // Stored for alphaSort's tie-break on equal labels.
        nameText.setTag(packageName);
        return layout;
    }

    protected void performAppClick(String appPackage) {
        switch (mode) {
            // Returns the pick to MainActivity as an ADD_APP_WIDGET intent, which its onResume
            // reads. The drawer is not finished here.
            case SELECT: {
                Intent intent = new Intent(AppDrawerActivity.this, MainActivity.class);
                intent.setAction("ADD_APP_WIDGET");
                intent.putExtra("APP_WIDGET_ID", appWidgetId);
                intent.putExtra("APP_PRESET_ID", appPresetId);
                intent.putExtra("APP_PACKAGE", appPackage);
                AppDrawerActivity.this.startActivity(intent);
                break;
            }
            default: {
                // Default LAUNCHER mode opens the app, then finishes so the drawer is not left on
                // the back stack.
                Intent i = getPackageManager().getLaunchIntentForPackage(appPackage);
                AppDrawerActivity.this.startActivity(i);
                finish();
                break;
            }
        }

    }
}

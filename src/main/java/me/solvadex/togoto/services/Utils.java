/*
 * Static helpers: hiding the soft keyboard, great-circle distance between two coordinates,
 * checking for an installed app by package name, and showing a toast in a custom layout or the
 * default one. None of them keep state; the earth radius constant is the only shared value.
 */
package me.solvadex.togoto.services;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

public class Utils {
    //hide keyboard
    public static void hideKeyboard(Activity activity, View view)
    {
        InputMethodManager in = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open; the view only
        // supplies the window token.
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /** distance ***/
    private static final double R = 6372800; // radius in meters

    /**
     * Returns distance in meters between coordinates
     * @param lat1 Latitude coordinate of first place
     * @param lng1 Longitude coordinate of first place
     * @param lat2 Latitude coordinate of second place
     * @param lng2 Longitude coordinate of second place
     */
    public static double haversine(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula: a is the squared half-chord and c the central angle in radians.
        // Example: two points one degree of latitude apart on one meridian give dLat 0.017453, a
        // about 7.615e-5, c 0.017453, and R*c about 111,226 m.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.asin(Math.sqrt(a));
        return R * c;
    }

    /**
     * Checks if application is installed
     * @param activity current activity
     * @param uri application's package name
     */
    private static boolean isAppInstalled(Activity activity, String uri)
    {
        PackageManager packageManager = activity.getPackageManager();
        boolean app_installed = false;
        try {
            // The lookup throws NameNotFoundException when the package is absent, and that is what
            // makes the result false; the flags only shape the returned info.
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static boolean isCitymapperInstalled(Activity activity)
    {
        return isAppInstalled(activity, "com.citymapper.app.release");
    }

    public static boolean isMapsInstalled(Activity activity)
    {
        return isAppInstalled(activity, "com.google.android.apps.maps");
    }

    public static Toast showToast(Activity activity, View reference_view, String text, final int duration)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        Toast toast;
        // With a reference view, the text goes into the custom_toast layout, with the view's
        // toast_layout_root passed as the inflate parent; without one, a standard text toast is
        // made.
        if (reference_view != null)
        {
            View layout = inflater.inflate(me.solvadex.togoto.R.layout.custom_toast,
                    (ViewGroup) reference_view.findViewById(me.solvadex.togoto.R.id.toast_layout_root));
            toast = new Toast(activity.getApplicationContext());
            toast.setDuration(duration);
            TextView textView = (TextView)layout.findViewById(me.solvadex.togoto.R.id.text);
            textView.setText(text);
            toast.setView(layout);
        } else
        {
            toast = Toast.makeText(activity.getApplicationContext(), text, duration);
        }
        // The toast is already showing when it is returned, so callers get it only to cancel or
        // adjust it.
        toast.show();
        return toast;
    }
}

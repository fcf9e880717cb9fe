// STAND-IN: the ad and in-app billing services, which can't be had here. It shows no ads and
// answers every purchase with "not purchased". Named in README.md.
package com.rallalia.telescope55x.zoomhdcamera.adhelper;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Pasa_N_Ac {

    /** An interstitial ad: none here. */
    public static void showAd(Activity activity) {
    }

    /** A native ad into the container: it stays empty, and the listener is not called. */
    public static void showNativeAd(LinearLayout container, Runnable onLoaded) {
        container.removeAllViews();
    }

    /** The in-app purchase: nothing is bought. */
    public static void openInApp(Activity activity) {
        Toast.makeText(activity, "Not purchased", Toast.LENGTH_SHORT).show();
    }
}

// Stand-in for the app's ad glue (AdManager over an ad network SDK, not part of this build):
// no ad is loaded, the ad container stays empty.
package com.brisarix;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}

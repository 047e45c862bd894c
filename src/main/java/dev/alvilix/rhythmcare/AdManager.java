package dev.alvilix.rhythmcare;

import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

/**
 * Places the banner of a screen (1: top, 2: detail, 3: graph viewer) into its ad layout.
 */
public class AdManager {
    private LinearLayout adLayout;
    private AdView adView;

    public AdManager(LinearLayout adLayout, AdView adView, int screen) {
        this.adLayout = adLayout;
        this.adView = adView;
    }

    public void setBanner() {
        adLayout.addView(adView);
    }
}

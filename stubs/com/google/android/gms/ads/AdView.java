// Stand-in for Google Mobile Ads' AdView (play-services-ads is not served here): an empty view that
// loads and shows no ad. Only the members RhythmCare calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}

// Stand-in for the Google Mobile Ads banner view, which is served only as an AAR. No ad is fetched:
// the banner is a placeholder text that names its ad unit and shows its state.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize adSize) {
        setMinHeight(adSize.height);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        show("created");
    }

    public void loadAd(AdRequest request) {
        show("loaded");
    }

    public void resume() {
        show("resumed");
    }

    public void pause() {
        show("paused");
    }

    public void destroy() {
        show("destroyed");
    }

    private void show(String state) {
        setText("Ad " + adUnitId + ": " + state);
    }
}

/*
 * Creates a banner ad view, puts it at the top of a given layout and passes lifecycle calls on to
 * it. Only the most recently injected view is kept, so resume, pause and destroy act on that one.
 * Before any injection they do nothing.
 */
package com.taltador.bustracker;

import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdManager
{
    private AdView adView;
    private LinearLayout layout;
    private final String TEST_KEY = "YOUR_AD_UNIT_ID_MAIN_INFO_TOP";

    public static String MAIN_INFO_TOP = "YOUR_AD_UNIT_ID_MAIN_INFO_TOP";
    public static String CHAT_TOP = "YOUR_AD_UNIT_ID_CHAT_TOP";

    public AdManager(LinearLayout layout)
    {
        this.layout = layout;
    }

    public void InjectAd(FragmentActivity activity, String key)
    {
        adView = new AdView(activity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(key);
        // Index 0 places the banner before the layout's existing children.
        layout.addView(adView, 0);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public void InjectTestAd(FragmentActivity activity)
    {
        adView = new AdView(activity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(TEST_KEY);
        layout.addView(adView, 0);

        // Marks the emulator as a test device so that it is served test ads.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(adRequest);
    }

    public void ResumeAd()
    {
        if (adView != null)
            adView.resume();
    }

    public void PauseAd()
    {
        if (adView != null)
            adView.pause();
    }

    public void DestroyAd()
    {
        if (adView != null)
            adView.destroy();
    }
}

// Stand-in for Google Mobile Ads' banner, an ad service not rebuilt here: a grey box that loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xff9e9e9e);
    }

    public void loadAd(AdRequest adRequest) {
    }
}

// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a banner placeholder
// showing the word "Ad" that reports every request as loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdListener mListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Tells the listener on the next pass of the UI thread, so one set right after this call
     * hears of the load.
     */
    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdLoaded();
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }
}

/*
 * Serves as the entry screen. It sets up the mobile ads SDK once per process, shows a banner ad
 * when the network is up, and lists promoted apps in a horizontal strip. The static sInitialized
 * flag, set at the end of onCreate, gates the one-time SDK setup and tells GalleryActivity this
 * screen has run in the current process. Buttons lead to PhotoActivity and InfoActivity. Tapping
 * an app icon asks for confirmation, then opens the matching store link. Back must be pressed
 * twice within two seconds to leave.
 */
package com.velvavan.hourface;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.velvavan.customView.MPAlertDialog;
import com.velvavan.hourface.Adapter.MPAppAdapter;
import com.velvavan.hourface.CustomView.HorizontalSpaceItemDecoration;
import com.velvavan.hourface.Util.AdUtils;
import com.velvavan.hourface.Util.MPAdListener;
import com.velvavan.hourface.Util.MPUtils;

public class HomeActivity extends AppCompatActivity implements MPAppAdapter.OnClickMpAppListener {

    /**
     * Static, so it lives as long as the process and is false again in a new process. Nothing in
     * these files sets it back to false.
     */
    public static boolean sInitialized = false;

    /**
     * True during the two-second window after the first back press.
     */
    private boolean mIsShowingExitAppMsg = false;
    private MPAppAdapter mAppAdapter;
    /**
     * Parallel to mAppLinks: the icon at index i opens the link at index i, so both arrays must
     * keep the same length and order.
     */
    private String[] mAppIcons = {
            "apps/02motionportrait/icon.png",
            "apps/08thejapan/icon.png"
    };
    private String[] mAppLinks = {
            "https://play.google.com/store/apps/details?id=com.example.appone",
            "https://play.google.com/store/apps/details?id=com.example.apptwo"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // Apps
        View v = findViewById(R.id.bottomView);
        // Each icon's side is the bar's layout-params height minus 32; for example, a 200 px bar
        // gives 168 x 168 icons. This reads the declared height, not a measured one.
        int size = v.getLayoutParams().height - 32;

        mAppAdapter = new MPAppAdapter(this);
        mAppAdapter.setOnMpAppClickListener(this);
        mAppAdapter.setData(mAppIcons);
        mAppAdapter.setSize(size, size);

        RecyclerView appRcv = findViewById(R.id.appsRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        appRcv.setLayoutManager(layoutManager);
        appRcv.setAdapter(mAppAdapter);
        appRcv.addItemDecoration(new HorizontalSpaceItemDecoration(16, 16));


        // Ads Sdk
        if (!sInitialized) {
            // Every ad request is tagged as child-directed. The configuration is set before
            // initialize so it applies from the first request.
            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE).build();
            MobileAds.setRequestConfiguration(requestConfiguration);
            // Nothing waits for initialization to complete, so the banner request below can be
            // made before it finishes.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });
        }

        // Ads Bar
        AdView bar = findViewById(R.id.adsBar);
        // With no network the banner is GONE and takes no layout space, instead of leaving an
        // empty area.
        if (MPUtils.isNetworkReady(this)) {
            bar.setVisibility(View.VISIBLE);
            AdRequest request = AdUtils.createAdRequest();
            bar.loadAd(request);
            bar.setAdListener(new MPAdListener());
        } else {
            bar.setVisibility(View.GONE);
        }

        // Set last, so later onCreate calls in this process skip SDK setup.
        sInitialized = true;

    }

    // Click start button
    public void onClickStartBtn(View v) {
        Intent i = new Intent(HomeActivity.this, PhotoActivity.class);
        startActivity(i);
    }

    // Click info button
    public void onClickInfoBtn(View v) {
        Intent i = new Intent(HomeActivity.this, InfoActivity.class);
        startActivity(i);
    }

    @Override
    public void onMpAppClick(View view, final int position) {
        // The position comes from the icon list, so it is bounds-checked against mAppLinks before
        // the link is read.
        if (position < 0 || position >= mAppLinks.length) return;

        MPAlertDialog.showOkCancelMessage(this, null, getString(R.string.ConfirmToGoToPlayStore), new MPAlertDialog.OnClickMPAlertDialog() {
            @Override
            public void onClickPositiveButton() {
                String destUrl = mAppLinks[position];
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(destUrl)));
            }

            @Override
            public void onClickNegativeButton() {
                // Do nothing
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mIsShowingExitAppMsg)
            super.onBackPressed();
        else {
            Toast.makeText(getApplication(), getString(R.string.ExitApp), Toast.LENGTH_SHORT).show();
            mIsShowingExitAppMsg = true;

            // The flag resets 2000 ms after the first press. Presses at 0 ms and 1500 ms exit;
            // presses at 0 ms and 2500 ms show the toast twice.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIsShowingExitAppMsg = false;
                }
            }, 2000);
        }
    }
}

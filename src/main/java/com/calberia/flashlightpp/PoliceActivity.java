/*
 * Shows a screen whose button toggles a full-size overlay view with a circular reveal, while a
 * main-thread Handler keeps recoloring that overlay from creation until destruction. The button
 * icon's enabled state is the only record of whether the overlay is shown, so each click reads it,
 * flips it and animates to match. An ad banner is requested once during creation.
 */
package com.calberia.flashlightpp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.github.zagum.switchicon.SwitchIconView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class PoliceActivity extends AppCompatActivity {

    SwitchIconView btnFlashlight;
    View relativeAnim;
    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * its posted runnables run on the main looper and may touch views directly.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_police);

        relativeAnim = findViewById(R.id.relativeLayoutAnim);
        btnFlashlight = findViewById(R.id.btnFlashlight);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        // The ad request is sent at once and does not wait for the initialization callback above,
        // which does nothing.
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        btnFlashlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An enabled icon means the overlay is showing, so the click hides it, and
                // otherwise shows it.
                if (btnFlashlight.isIconEnabled()) {
                    btnFlashlight.setIconEnabled(false);
                    animarLayout(false);
                }
                else {
                    btnFlashlight.setIconEnabled(true);
                    animarLayout(true);
                }
            }
        });

        // Starts the color loop: red at 700 ms after creation, blue at 1400 ms, red again at 2100
        // ms, and so on.
        colorHandler(true);
    }

    // Alternates the background between red and blue every 700 ms
    private void colorHandler(boolean red) {
        if (red) {
            // Each run posts the next one, so the color cycle keeps going while the overlay is
            // hidden, until onDestroy removes the pending run.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    relativeAnim.setBackgroundColor(0xffff0000);
                    colorHandler(false);
                }
            }, 700);
        }
        else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    relativeAnim.setBackgroundColor(0xff0000ff);
                    colorHandler(true);
                }
            }, 700);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token matches every pending runnable, which ends the self-reposting color loop so
        // it stops touching this activity's views after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * From Lollipop on, a circle centered on the midpoint of the view's edges is animated, and
     * older versions only switch visibility. For a 1080 by 1920 view at left 0 and top 0, the
     * center is (540, 960) and the show radius grows to 1920, above the half diagonal of about
     * 1101, so the whole view ends up covered.
     */
    private void animarLayout(boolean show) {
        if (show) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator animator = ViewAnimationUtils.createCircularReveal(relativeAnim
                        , (relativeAnim.getLeft() + relativeAnim.getRight())/2
                        , (relativeAnim.getTop() + relativeAnim.getBottom())/2
                        , 0
                        , Math.max(relativeAnim.getWidth(), relativeAnim.getHeight())
                );
                // The view must be visible for the growing circle to be drawn.
                relativeAnim.setVisibility(View.VISIBLE);
                animator.start();
            }
            else {
                relativeAnim.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Hiding shrinks the circle from a radius equal to the width down to zero, with
                // the view still visible while it runs.
                Animator animator = ViewAnimationUtils.createCircularReveal(relativeAnim
                        , (relativeAnim.getLeft() + relativeAnim.getRight())/2
                        , (relativeAnim.getTop() + relativeAnim.getBottom())/2
                        , relativeAnim.getWidth()
                        , 0
                );

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Visibility drops only when the shrink ends, and INVISIBLE keeps the
                        // view's layout space, so later reveals read the same bounds.
                        relativeAnim.setVisibility(View.INVISIBLE);
                    }
                });

                animator.start();
            }
            else {
                relativeAnim.setVisibility(View.INVISIBLE);
            }
        }
    }
}

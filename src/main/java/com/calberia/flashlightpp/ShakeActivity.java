/*
 * Switches the device torch from a button tap or a shake, animating an overlay view in step, and
 * asks for the camera permission first when it is missing. A granted permission result completes
 * the pending toggle through flashlightClicked, and a denial shows a dialog. The torch is driven
 * through camera2 torch mode from Lollipop on, and through the old Camera API below Lollipop or
 * when camera2 throws. Both paths share flashlightStatus, and the old path also keeps the open
 * camera and its parameters in fields. onPause stops shake detection and turns everything off, and
 * onStop releases any old camera.
 */
package com.calberia.flashlightpp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.github.zagum.switchicon.SwitchIconView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.IOException;

public class ShakeActivity extends AppCompatActivity {

    /**
     * Passed with the permission request and matched in onRequestPermissionsResult to pick out
     * this request's answer.
     */
    private static final int CAMERA_REQUEST = 50;

    Camera camera;
    Camera.Parameters params;

    boolean isOpen = false;
    /**
     * True while this activity believes the torch is lit. Both API paths set it, and the old path
     * reads it to skip switching on twice or switching off when already off.
     */
    boolean flashlightStatus = false;
    boolean isCamOpened = false;

    View relativeAnim;
    SwitchIconView btnFlashlight;
    /**
     * Created in onCreate, resumed in onResume and paused in onPause.
     */
    ShakeListener mShaker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake);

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

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        btnFlashlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap checks the permission. Without it the toggle is deferred and, if the
                // user grants it, runs from onRequestPermissionsResult instead.
                if (ActivityCompat.checkSelfPermission(ShakeActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ShakeActivity.this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_REQUEST);
                } else {
                    flashlightClicked();
                }
            }
        });

        mShaker = new ShakeListener(this);
        mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {
            @Override
            public void onShake() {
                // A shake goes through the same permission gate and toggle as a tap, so either one
                // flips the current state.
                if (ActivityCompat.checkSelfPermission(ShakeActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ShakeActivity.this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_REQUEST);
                } else {
                    flashlightClicked();
                }
            }
        });
    }

    private void animarLayout(boolean show) {
        if (show) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator animator = ViewAnimationUtils.createCircularReveal(relativeAnim
                        , (relativeAnim.getLeft() + relativeAnim.getRight())/2
                        , (relativeAnim.getTop() + relativeAnim.getBottom())/2
                        , 0
                        , Math.max(relativeAnim.getWidth(), relativeAnim.getHeight())
                );
                relativeAnim.setVisibility(View.VISIBLE);
                animator.start();
            }
            else {
                relativeAnim.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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

    /**
     * The icon's enabled state decides the direction, and icon, overlay and torch are flipped
     * together, so a failed torch call still leaves the icon and overlay switched.
     */
    private void flashlightClicked() {
        if (btnFlashlight.isIconEnabled()) {
            btnFlashlight.setIconEnabled(false);
            animarLayout(false);
            turnFlashlight(false);
        }
        else {
            btnFlashlight.setIconEnabled(true);
            animarLayout(true);
            turnFlashlight(true);
        }
    }

    /**
     * Tries camera2 first from Lollipop on. Any exception there, including an index error when no
     * camera ids are reported, falls back to the old API. Only when the old path also throws is
     * the error shown as a toast, and nothing reaches the caller.
     */
    private void turnFlashlight (boolean state) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                turnFlashlightNewApi(state);
            }
            catch (Exception e) {
                Log.i("flashlog", "error newapi - fallback to old api - " + e);

                try {
                    turnFlashlightOldApi(state);
                }
                catch (Exception ex) {
                    Log.i("flashlog", "error oldapi - " + ex);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.strAppError), Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            try {
                turnFlashlightOldApi(state);
            }
            catch (Exception e) {
                Log.i("flashlog", "error oldapi - " + e);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.strAppError), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The lint check is suppressed because the only caller reaches this method under a Lollipop
     * version check.
     */
    @SuppressLint("NewApi")
    private void turnFlashlightNewApi (boolean state) {
        if (state) {
            CameraManager camManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
            try {
                // Uses the first id reported. A CameraAccessException here is passed on, so the
                // fallback runs.
                String cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, true);
                flashlightStatus = true;
            }
            catch (CameraAccessException e) {
                throw new RuntimeException(e);
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CameraManager camManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
                try {
                    String cameraId = camManager.getCameraIdList()[0];
                    camManager.setTorchMode(cameraId, false);
                    flashlightStatus = false;
                }
                catch (CameraAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * The old API needs the camera held open and a running preview for torch mode. getCamera opens
     * it when needed, and if that attempt failed, the null check below tries Camera.open again and
     * lets its exception reach turnFlashlight.
     */
    private void turnFlashlightOldApi (boolean state) {

        if (!isCamOpened) {
            getCamera();
        }

        if (state) {
            if (!flashlightStatus) {
                if (camera == null) {
                    camera = Camera.open();
                }
                // Gives startPreview a surface to draw into, and the texture is never shown. An
                // IOException from attaching it is ignored, and the preview is still started.
                SurfaceTexture mPreviewTexture = new SurfaceTexture(0);
                try {
                    camera.setPreviewTexture(mPreviewTexture);
                } catch (IOException ex) {
                }

                camera.startPreview();
                params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                flashlightStatus = true;
            }
        }
        else {
            if (flashlightStatus) {
                // Switching off reads fresh parameters from the open camera, sets flash mode off,
                // then stops the preview the on branch started.
                params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                camera.stopPreview();
                flashlightStatus = false;
            }
        }
    }

    /**
     * A grant completes the tap or shake that asked for it by running the toggle. An empty result
     * array, as when the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    flashlightClicked();
                } else {
                    // The listener does nothing, and the positive button just closes the dialog.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(ShakeActivity.this);
                    builder.setMessage(getResources().getString(R.string.strPermissaoRequerida)).setPositiveButton(getResources().getString(R.string.strOk), dialogClickListener).show();
                }
                break;
            }
        }
    }

    /**
     * Opens the default camera only while none is held. If Camera.open throws because the camera
     * is busy or absent, a toast is shown and camera stays null for the caller to handle.
     */
    private void getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                params = camera.getParameters();
            } catch (RuntimeException  e) {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Below Lollipop only the old API exists, so the camera is opened as soon as the screen
        // starts rather than on the first toggle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!isCamOpened) {
                getCamera();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shakes are listened for only while the screen is in the foreground.
        mShaker.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen always turns the light and the overlay off, whatever their state,
        // and shakes are no longer heard until the screen resumes.
        mShaker.pause();
        btnFlashlight.setIconEnabled(false);
        animarLayout(false);
        turnFlashlight(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The old camera, held below Lollipop or opened as the fallback, is released here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || camera != null) {
            if (camera != null) {
                camera.release();
                camera = null;
            }

            // Cleared along with the release so the next old-API call goes through getCamera
            // again.
            isCamOpened = false;
        }
    }
}

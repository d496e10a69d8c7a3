/*
 * Runs a strobe: after the camera permission check, a tap lights the torch and overlay and starts
 * a Handler chain that turns both off and on again in one-second steps. Each step posts the next
 * only while isStrobeOn holds, and turnOffStrobe keeps a queued step from lighting the torch after
 * a stop. A stop therefore ends the chain at its next step with the light off. Torch switching
 * uses camera2 from Lollipop on and falls back to the old Camera API, sharing flashlightStatus and
 * the camera fields. onPause stops the strobe through the same flags, and onStop releases any old
 * camera.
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
import android.os.Handler;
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

public class StrobeActivity extends AppCompatActivity {

    private static final int CAMERA_REQUEST = 50;

    Camera camera;
    Camera.Parameters params;

    /**
     * True while the torch is believed lit. The old API path reads it, so a repeated on or off
     * step does no extra work.
     */
    boolean flashlightStatus = false;
    boolean isCamOpened = false;
    /**
     * Decides whether each step schedules the next, so clearing it lets the chain end after the
     * step already queued.
     */
    boolean isStrobeOn = false;
    /**
     * Set on stop so a queued light-on step does nothing. Light-off steps ignore it and always
     * switch off.
     */
    boolean turnOffStrobe = false;
    /**
     * Created while the activity is built on the main thread, so strobe steps run on the main
     * looper alongside the view and camera calls.
     */
    Handler handler = new Handler();

    View relativeAnim;
    SwitchIconView btnFlashlight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strobe);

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
                // Without the permission the tap only requests it, and a grant then starts or
                // stops the strobe from onRequestPermissionsResult.
                if (ActivityCompat.checkSelfPermission(StrobeActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(StrobeActivity.this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_REQUEST);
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
     * Stopping only changes the flags and the icon. The light goes off at the next queued step, at
     * most one second later, rather than at once.
     */
    private void flashlightClicked() {
        if (btnFlashlight.isIconEnabled()) {
            btnFlashlight.setIconEnabled(false);
            isStrobeOn = false;
            turnOffStrobe = true;
        }
        else {
            btnFlashlight.setIconEnabled(true);
            isStrobeOn = true;
            turnOffStrobe = false;
            // A step still pending from a stopped chain is dropped, so only this chain runs. The
            // light comes on at once, and the first scheduled step turns it off one second later.
            handler.removeCallbacksAndMessages(null);
            animarLayout(true);
            turnFlashlight(true);
            strobeHandler(false);
        }
    }

    // Toggles the light on and off every second while the strobe is active
    private void strobeHandler(boolean showIn) {
      // Steps alternate, so the light is on at 0 s (set by flashlightClicked), off at 1 s, on at 2
      // s and off at 3 s, a two-second period lit half the time. If stopped at 2.5 s, the off step
      // at 3 s still runs and posts nothing further.
      if (showIn) {
          handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                  // After a stop this step lights nothing, and with isStrobeOn false it posts
                  // nothing, so the chain ends with the light still off.
                  if (!turnOffStrobe) {
                      animarLayout(true);
                      turnFlashlight(true);
                  }

                  if (isStrobeOn) strobeHandler(false);
              }
          }, 1000);
      }
      else {
          handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                  // An off step switches off even after a stop, which leaves the light dark when
                  // the strobe was stopped while lit.
                  animarLayout(false);
                  turnFlashlight(false);

                  if (isStrobeOn) strobeHandler(true);
              }
          }, 1000);
      }
    }

    /**
     * Falls back from camera2 to the old API on any exception, so a failing strobe step never
     * throws into the Handler. If both paths fail, a toast appears on each failing step, up to
     * once a second.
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
     * Lint is suppressed because the only call site sits behind a Lollipop check.
     */
    @SuppressLint("NewApi")
    private void turnFlashlightNewApi (boolean state) {
        if (state) {
            CameraManager camManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
            try {
                // Uses the first id reported. A CameraAccessException is passed on, so the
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
     * Keeps the old camera open across steps, so each step only changes the flash mode and starts
     * or stops the preview. flashlightStatus stops a repeated on or off from redoing that work.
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
                // startPreview needs a target surface, and this texture is never displayed. An
                // IOException from attaching it is ignored.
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
                params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                camera.stopPreview();
                flashlightStatus = false;
            }
        }
    }

    /**
     * A grant runs the toggle the tap asked for. A denial or an empty result array shows a dialog
     * whose button only closes it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    flashlightClicked();
                } else {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(StrobeActivity.this);
                    builder.setMessage(getResources().getString(R.string.strPermissaoRequerida)).setPositiveButton(getResources().getString(R.string.strOk), dialogClickListener).show();
                }
                break;
            }
        }
    }

    /**
     * Opens the default camera only while none is held. A RuntimeException from a busy or missing
     * camera shows a toast and leaves camera null, so the null check in turnFlashlightOldApi tries
     * again.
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

        // Below Lollipop the old API is the only path, so the camera is opened when the screen
        // starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!isCamOpened) {
                getCamera();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen stops the strobe the same way a tap does, so the light goes off at
        // the next queued step rather than here. Any exception from these lines is only logged.
        try {
            btnFlashlight.setIconEnabled(false);
            isStrobeOn = false;
            turnOffStrobe = true;
        }
        catch (Exception e) {
            Log.i("flashlog", "strobe exit error");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The old camera, held below Lollipop or opened as the fallback, is released on stop so
        // other apps can open it. Below Lollipop onStart reopens it, and otherwise the next old-API
        // call does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || camera != null) {
            if (camera != null) {
                camera.release();
                camera = null;
            }

            // Cleared so the next old-API call goes through getCamera again.
            isCamOpened = false;
        }
    }
}

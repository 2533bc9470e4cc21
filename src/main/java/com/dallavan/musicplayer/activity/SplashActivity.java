/*
 * Shows the start-up screen. It applies the saved language, preloads an interstitial ad, asks for
 * storage permissions and loads the media library in the background before opening MainActivity.
 * Two flags gate the hand-off: adReady is set once the ad loads or fails, or at once when there is
 * no network, and splashTimerDone is set 200 ms after initialisation ends. Whichever of the two is
 * set second calls openMainActivity. If permissions are refused, a dialog is shown, and coming
 * back with PERMISSION_REQUEST_CODE runs the request again.
 */
package com.dallavan.musicplayer.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.dallavan.core.DialogHelper;
import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.AppUtils;
import com.dallavan.musicplayer.util.MediaLibrary;
import com.dallavan.musicplayer.util.PlayerState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends AppCompatActivity {
    private InterstitialAd interstitialAd;
    private boolean adReady = false;
    private boolean splashTimerDone = false;

    /**
     * Passed to the permission dialog and matched in onActivityResult to start the permission
     * request again.
     */
    private static final int PERMISSION_REQUEST_CODE = 1111;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Defaults to the device language. The value is lowercased into a Locale that becomes the
        // JVM default and is written into the resource configuration, so later string lookups use
        // it.
        String language = AppUtils.getPreferences(this).getString("pref_language", Locale.getDefault().getLanguage());

        Locale myLocale = new Locale(language.toLowerCase());
        Locale.setDefault(myLocale);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, res.getDisplayMetrics());

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_id));
        if(AppUtils.isNetworkAvailable(this)) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
            // Both callbacks mark the ad as settled, but open MainActivity only if the timer has
            // already fired; otherwise onSplashTimeout does it.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adReady = true;

                    if(splashTimerDone) {
                        openMainActivity();
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    adReady = true;

                    if(splashTimerDone) {
                        openMainActivity();
                    }
                }
            });
        } else {
            // With no network, no ad is loaded and only the splash timer gates the hand-off.
            adReady = true;
        }

        requestPermissions();
    }

    private void requestPermissions() {
        Dexter.withActivity(this)
            .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // Library loading starts only once every permission is granted; a partial
                    // grant goes to the denial dialog.
                    if (report.areAllPermissionsGranted()) {
                        new InitTask(SplashActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        showPermissionDenied();
                    }
                }
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // Continues the request without showing any explanation of its own.
                    token.continuePermissionRequest();
                }
            }).check();
    }

    private void showPermissionDenied() {
        DialogHelper.showPermissionDialog(this, PERMISSION_REQUEST_CODE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == PERMISSION_REQUEST_CODE) {
            // Any return with the dialog's request code checks the permissions again, whatever the
            // result code.
            requestPermissions();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onSplashTimeout() {
        splashTimerDone = true;

        if(adReady) {
            openMainActivity();
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);

        // Passes the expanded-panel action on so that MainActivity opens with the player showing.
        if (getIntent() != null && MainActivity.ACTION_EXPANDED_PANEL.equals(getIntent().getAction())) {
            intent.setAction(MainActivity.ACTION_EXPANDED_PANEL);
        }

        startActivity(intent);

        // The ad is shown only if it finished loading; a failed load skips it.
        if(interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

        // Finishing removes the splash screen from the back stack, so Back from MainActivity does
        // not return here.
        finish();
    }

    /**
     * Holds the activity only through a WeakReference, so the background scan does not keep a
     * finished splash screen alive.
     */
    private static class InitTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<SplashActivity> activityRef;

        InitTask(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadInitData(params);
        }

        @Override
        protected void onPostExecute(Boolean data) {
            onInitDone(data);
        }

        protected Boolean loadInitData(Void... params) {
            // Scans only when PlayerState.songs is empty and the activity still exists. It returns
            // true only when refreshLibrary succeeds, so songs already in memory give false and
            // the player is not set up again.
            if (PlayerState.songs.isEmpty() && activityRef.get() != null) {
                if (MediaLibrary.refreshLibrary(activityRef.get())) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Starts PlaybackService with ACTION_INIT_PLAYER only after a fresh successful scan. In
         * every case it schedules onSplashTimeout 200 ms later on the main thread, skipping it if
         * the activity is gone.
         */
        protected void onInitDone(Boolean initialized) {
            if (activityRef.get() != null) {
                if (initialized) {
                    Intent intent = new Intent(activityRef.get(), PlaybackService.class);
                    intent.setAction(AppConstants.ACTION_INIT_PLAYER);
                    activityRef.get().startService(intent);
                }
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(activityRef.get() != null) {
                        activityRef.get().onSplashTimeout();
                    }
                }
            }, 200);
        }
    }
}

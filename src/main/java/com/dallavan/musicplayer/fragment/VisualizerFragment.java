/*
 * Shows an audio visualizer once RECORD_AUDIO is granted, and a permission panel with an allow
 * button until then. When permission is already held, the panel is hidden and startVisualizer runs
 * at once. When permission is granted from the button, the visualizer is shown, PlaybackService is
 * told to enable visualizing, and startVisualizer runs. startVisualizer registers the view with
 * the shared VisualizerManager before starting it. A banner ad is requested in both cases.
 */
package com.dallavan.musicplayer.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.service.PlaybackService;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.visualizer.VisualizerView;
import com.dallavan.musicplayer.visualizer.VisualizerManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;

public class VisualizerFragment extends Fragment {

    /**
     * Looked up in onViewCreated before any branch, so startVisualizer can use it from either
     * path.
     */
    private VisualizerView visualizer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visualizer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        visualizer = view.findViewById(R.id.visualize);

        // Checks the permission once per view creation; the chosen branch decides which of the two
        // layouts is visible.
        if (hasPermissions(requireContext(), Manifest.permission.RECORD_AUDIO)) {
            view.findViewById(R.id.layout_permission).setVisibility(View.GONE);
            startVisualizer();
        } else {
            view.findViewById(R.id.layout_permission).setVisibility(View.VISIBLE);
            view.findViewById(R.id.visualize).setVisibility(View.GONE);

            View btnAllowPermission = view.findViewById(R.id.btn_allow_permission);
            btnAllowPermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap starts a fresh single-permission request.
                    Dexter.withActivity(requireActivity())
                            .withPermission(Manifest.permission.RECORD_AUDIO)
                            .withListener(new BasePermissionListener() {
                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse response) {
                                    super.onPermissionGranted(response);
                                    view.findViewById(R.id.visualize).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.layout_permission).setVisibility(View.GONE);
                                    // The service gets ACTION_ENABLE_VISUALIZER before the local
                                    // view starts.
                                    Intent startIntent = new Intent(requireContext(), PlaybackService.class);
                                    startIntent.setAction(AppConstants.ACTION_ENABLE_VISUALIZER);
                                    requireContext().startService(startIntent);
                                    startVisualizer();
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse response) {
                                    // On denial the panel stays visible, so the button can be
                                    // tapped again.
                                    super.onPermissionDenied(response);
                                }
                            }).check();
                }
            });
        }

        // Runs after either branch, so the ad loads whether or not permission is held.
        loadAds(view);
    }

    public void startVisualizer() {
        // The view is handed to the manager even if it is null, but start is only called on a
        // non-null view.
        VisualizerManager.getInstance().setVisualizerView(visualizer);
        if (visualizer != null)
            visualizer.start();
    }

    private void loadAds(View view) {
        AdView adView = view.findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public boolean hasPermissions(@NonNull Context context, @NonNull @Size(min = 1) String... permissions) {
        // Below API 23 it returns true without checking, because permissions there are granted at
        // install time; with no arguments it also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}

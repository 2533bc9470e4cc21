/*
 * Lets the user choose a wallpaper, either one of twelve bundled drawables or a picture picked
 * from another app. Picking a bundled one stores its resource id and position, asks MainActivity
 * to apply it and closes the screen. A picked picture is first given a type in a dialog. It is
 * then processed by SetWallpaperTask on a background thread, which builds and saves the image and
 * then writes the preferences. The flags resumed and wallpaperApplied, shared with the task,
 * decide whether it finishes the screen itself or leaves that to onResume.
 */
package com.dallavan.musicplayer.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.activity.MainActivity;
import com.dallavan.musicplayer.adapter.WallpaperAdapter;
import com.dallavan.musicplayer.listener.WallpaperSelectListener;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.AppUtils;
import com.dallavan.musicplayer.util.FileUtil;
import com.dallavan.musicplayer.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class WallpaperFragment extends Fragment {

    /**
     * List order is the adapter order, and the index stored as pref_wallpaper_pos refers to it.
     */
    private List<Integer> wallpaperIds;
    /**
     * True from onResume until onStop; the task touches the activity only while this is true.
     */
    private boolean resumed = false;
    /**
     * Set true when a background attempt begins, and cleared on failure or once the screen has
     * been closed. Together with a finished task, it tells onResume that closing was left undone.
     */
    private boolean wallpaperApplied = false;
    /**
     * Holds the latest task so onResume can check whether it has finished.
     */
    private SetWallpaperTask task = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallpaper, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        wallpaperIds = new ArrayList<>();
        wallpaperIds.add(R.drawable.w_1);
        wallpaperIds.add(R.drawable.w_2);
        wallpaperIds.add(R.drawable.w_3);
        wallpaperIds.add(R.drawable.w_4);
        wallpaperIds.add(R.drawable.w_5);
        wallpaperIds.add(R.drawable.w_6);
        wallpaperIds.add(R.drawable.w_7);
        wallpaperIds.add(R.drawable.w_8);
        wallpaperIds.add(R.drawable.w_9);
        wallpaperIds.add(R.drawable.w_10);
        wallpaperIds.add(R.drawable.w_11);
        wallpaperIds.add(R.drawable.w_12);

        RecyclerView recyclerView = view.findViewById(R.id.rv_wallpapers);
        // Lays the thumbnails out two per row.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        WallpaperAdapter wallpaperAdapter = new WallpaperAdapter(getActivity(), wallpaperIds, new WallpaperSelectListener() {
            @Override
            public void onWallpaperSelected(int position) {
                SharedPreferences prefs = AppUtils.getPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                // Stores the chosen drawable id and its list index, and clears the flag for a
                // custom image.
                editor.putBoolean("pref_use_wallpaper", false);
                editor.putInt("pref_wallpaper", wallpaperIds.get(position));
                editor.putInt("pref_wallpaper_pos", position);
                editor.apply();

                ((MainActivity) getActivity()).applyWallpaper();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        recyclerView.setAdapter(wallpaperAdapter);

        // Let the user pick a picture from another app as wallpaper
        View btnAddWallpaper = view.findViewById(R.id.btn_add_wallpaper);
        btnAddWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The request code must match the case in onActivityResult.
                startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), AppConstants.REQUEST_PICK_IMAGE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the pending-task check below, so a task finishing afterwards can close the
        // screen itself.
        resumed = true;
        // The wallpaper task may have finished while this fragment was stopped
        if (task != null && task.getStatus() == AsyncTask.Status.FINISHED && wallpaperApplied) {
            ((MainActivity) getActivity()).applyWallpaper();
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop, so a task ending during or after stop leaves closing to
        // onResume.
        resumed = false;
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case AppConstants.REQUEST_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked content Uri; it is captured here for the type dialog's listener.
                    final Uri uri = data.getData();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                    builder.setTitle(R.string.select_type);
                    builder.setItems(R.array.wallpaper_type, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 builds the wallpaper without keeping the aspect ratio and
                            // item 1 keeps it, so R.array.wallpaper_type must list the types in
                            // that order.
                            if (which == 0) {
                                task = new SetWallpaperTask(getActivity(), false);
                            } else if (which == 1) {
                                task = new SetWallpaperTask(getActivity(), true);
                            }
                            // Runs on the thread pool with the single picked Uri as its only
                            // parameter.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{uri});
                        }
                    });
                    builder.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A raw AsyncTask, so doInBackground and onPostExecute cast their Object values to Uri[] and
     * Boolean.
     */
    private class SetWallpaperTask extends AsyncTask {

        private boolean keepAspect = false;
        private ProgressDialog progressDialog;
        private Context context;

        /**
         * Runs on the UI thread when a type is chosen, showing a progress dialog that cannot be
         * cancelled before the task is executed.
         */
        SetWallpaperTask(Context context, boolean keepAspect) {
            this.context = context;
            this.keepAspect = keepAspect;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.processing));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Runs on the background thread. It resolves the Uri to a file path, then builds and saves
         * the wallpaper; any exception makes the result false.
         */
        protected Boolean applyWallpaper(Uri... uri) {
            boolean result;
            String imagePath = FileUtil.getPath(context, uri[0]);
            try {
                wallpaperApplied = true;
                AppUtils.saveWallpaper(context, AppUtils.createWallpaper(context, imagePath, keepAspect));
                result = true;
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        /**
         * Runs on the UI thread after the work. On success it clears the custom-image flag, resets
         * the bundled id and position to 0, and applies the wallpaper now if the fragment is
         * resumed.
         */
        protected void showResult(Boolean result) {
            progressDialog.dismiss();
            SharedPreferences prefs;
            if (result) {
                prefs = AppUtils.getPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("pref_use_wallpaper", false);
                editor.putInt("pref_wallpaper", 0).apply();
                editor.putInt("pref_wallpaper_pos", 0).apply();
                if (resumed)
                    ((MainActivity) getActivity()).applyWallpaper();
            } else {
                ToastUtils.show(getActivity(), R.string.action_failed, Toast.LENGTH_SHORT);
                wallpaperApplied = false;
            }
            // If the fragment is not resumed, wallpaperApplied stays true after success. For
            // example, if the user leaves during processing, onStop clears resumed, and the next
            // onResume applies the wallpaper and pops the back stack.
            if (resumed) {
                getActivity().getSupportFragmentManager().popBackStack();
                wallpaperApplied = false;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Passes the Uri array straight to applyWallpaper; the boxed Boolean it returns comes
            // back in onPostExecute.
            return applyWallpaper((Uri[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((Boolean) o);
        }
    }
}

/*
 * Supplies the shared loading and option-handling flow for the album and artist lists.
 * onViewCreated lets the subclass bind its views, creates the items list of songs and starts
 * LoadTask. LoadTask calls showLoading on the main thread, fetchItems on a worker thread and
 * showItems back on the main thread. Each of the three dialog options starts an ActionTask, which
 * shows a progress dialog, calls loadSongs on a worker thread to fill items, and then hands the
 * option code to handleAction on the main thread. Both tasks hold the fragment weakly and skip
 * their steps once it is gone.
 */
package com.dallavan.musicplayer.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.musicplayer.R;
import com.dallavan.musicplayer.model.Song;
import com.dallavan.musicplayer.util.AppConstants;
import com.dallavan.musicplayer.util.MediaLibrary;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment display music list
 */
public abstract class BaseListFragment extends Fragment implements
        SongOptionsDialog.SongOptionsListener {

    /**
     * Songs of the currently selected entry; filled by loadSongs on a worker thread and read
     * afterwards by handleAction and playSongs.
     */
    protected List<Song> items;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_base_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before LoadTask starts, because its onPreExecute runs immediately
        // and calls showLoading on them.
        initViews(view);
        items = new ArrayList<>();
        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of waiting
        // behind them on the serial default executor.
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected abstract void initViews(View view);

    protected abstract void playSongs();

    protected abstract void loadSongs();

    protected abstract void showLoading();

    protected abstract void fetchItems();

    protected abstract void showItems();

    /**
     * Runs on the main thread after loadSongs. Codes other than the three options do nothing.
     */
    private void handleAction(int action) {
        switch (action) {
            case AppConstants.OPTION_ADD_TO_PLAYLIST:
                MediaLibrary.addToPlaylist(getActivity(), items);
                break;
            case AppConstants.OPTION_ADD_TO_QUEUE:
                MediaLibrary.addToQueue(getActivity(), items);
                break;
            case AppConstants.OPTION_PLAY_ALL:
                playSongs();
                break;
        }
    }

    @Override
    public void playAll() {
        // Each option starts its own task, so songs are loaded afresh for whichever entry is
        // selected at the time of the click.
        new ActionTask(this, AppConstants.OPTION_PLAY_ALL).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void addToPlaylist() {
        new ActionTask(this, AppConstants.OPTION_ADD_TO_PLAYLIST).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void addToQueue() {
        new ActionTask(this, AppConstants.OPTION_ADD_TO_QUEUE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class ActionTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so a pending task does not keep a closed fragment in memory; every step
         * re-checks it.
         */
        WeakReference<BaseListFragment> owner;

        int action;

        ProgressDialog progressDialog;

        ActionTask(BaseListFragment owner, int action) {
            this.action = action;
            this.owner = new WeakReference<>(owner);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Without an owner no progress dialog is created.
            if (owner.get() == null)
                return;
            progressDialog = new ProgressDialog(owner.get().getActivity());
            progressDialog.setMessage(owner.get().getString(R.string.dialog_waiting_message));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (owner.get() == null)
                return null;
            // The subclass query runs off the main thread; its result lands in items rather than
            // being returned.
            owner.get().loadSongs();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed before the owner check, so the dialog closes even when the fragment has
            // been collected, but only while its window is attached: the window of a destroyed
            // activity is gone.
            if (progressDialog.isShowing() && progressDialog.getWindow().getDecorView().getWindowToken() != null)
                progressDialog.dismiss();
            // Also stops when the fragment has left its activity, since every option needs one.
            if (owner.get() == null || owner.get().getActivity() == null)
                return;
            owner.get().handleAction(action);
        }
    }

    /**
     * Calls the subclass's three load steps in AsyncTask order: main thread, worker thread, then
     * main thread again.
     */
    private static class LoadTask extends AsyncTask<Void, Void, Void> {

        WeakReference<BaseListFragment> owner;

        LoadTask(BaseListFragment owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        protected void onPreExecute() {
            if (owner.get() != null)
                owner.get().showLoading();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (owner.get() != null)
                owner.get().fetchItems();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (owner.get() != null)
                owner.get().showItems();
        }
    }
}

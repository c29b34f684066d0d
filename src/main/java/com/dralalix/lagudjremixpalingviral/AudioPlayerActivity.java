/*
 * A player screen that lists a playlist's tracks, each with its download state and buttons to
 * toggle the download and request track info. onCreate registers receivers for playlist-manager
 * and audio-cache broadcasts, binds AudioCacheService, and asks the subclass's manager to load the
 * saved playlist. PLAYLIST_NOT_LOADED triggers expansion from resource arrays, and every other
 * received broadcast just rebinds the rows. Track info goes from TrackLookup to the subclass's
 * item callback and then to readTrackInfo, ending in dialog 2, while dialog 3 shows the wait.
 */
package com.dralalix.lagudjremixpalingviral;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

/**
 * A player screen: lists the tracks of its playlist, which its own playlist manager loads, or
 * expands from the screen's resource arrays where none is saved; shows a track's info; downloads
 * tracks into the audio cache and deletes them again.
 */
abstract class AudioPlayerActivity extends DashboardActivity {

    /**
     * Action and extra names are built from these prefixes and must match what the playlist
     * managers and the cache service send and read.
     */
    private static final String PACKAGE = "com.dralalix.lagudjremixpalingviral.";
    private static final String EXTRA_PREFIX = PACKAGE + "PlaylistManager.extra.";
    private static final String CACHE_BROADCAST = PACKAGE + "AudioCache.broadcast.";

    /**
     * Null until the service connects and after it disconnects. toggleDownload and the adapter
     * check for null, while requestTrackInfo passes it to TrackLookup as it is.
     */
    AudioCacheController cache;

    /**
     * Assigned only when a LOADED or EXPANDED broadcast arrives; while null the adapter reports no
     * rows.
     */
    private Playlist playlist;

    private final TrackAdapter adapter = new TrackAdapter();

    /**
     * The content of dialog 2, kept while the dialog is removed and created again.
     */
    View trackInfoView;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    abstract Class<?> getPlaylistManager();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * The ids of the files, titles, descriptions and track types arrays.
     */
    abstract int[] getPlaylistArrays();

    /**
     * The track info lookup's callback, or null on a screen that shows no track info.
     */
    Callbacks.ItemCallback createItemCallback(AudioItem item) {
        return null;
    }

    /**
     * The message that the callback kept from the last failed lookup.
     */
    String getLookupFailure() {
        return null;
    }

    /**
     * The subclass's simple name keys the playlist file, the cache file and the manager's
     * broadcast prefix, so each player screen keeps its own.
     */
    private String getScreenName() {
        return getClass().getSimpleName();
    }

    private String getPlaylistFile() {
        return getScreenName() + ".playlist";
    }

    private String getManagerPrefix() {
        // The result is PACKAGE, then the class's simple name, then ".PlaylistManager.";
        // "broadcast.PLAYLIST_LOADED" or "action.EXPAND" is appended to it.
        return PACKAGE + getScreenName() + ".PlaylistManager.";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setAdapter(adapter);
        // Inflated once with no parent and reused by every dialog 2; onCreateDialog detaches it
        // from the previous dialog.
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info_dialog, null);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        playlistFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        cacheFilter.addAction(CACHE_BROADCAST + "STATUS_CHANGE");
        cacheFilter.addAction(CACHE_BROADCAST + "DOWNLOADED");
        cacheFilter.addAction(CACHE_BROADCAST + "DELETED");
        cacheFilter.addAction(CACHE_BROADCAST + "LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // Both receivers are registered before the bind and the load start, so the broadcasts
        // those trigger have a receiver waiting.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(createLoadIntent(getPlaylistFile()));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        // The receivers are removed before unbinding, so no broadcast reaches this screen after it
        // is destroyed.
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected boolean isContentAdEnabled() {
        return false;
    }

    @Override
    protected boolean isActionBarHidden() {
        return false;
    }

    /**
     * No playlist is saved yet: a base playlist is expanded from the screen's arrays and saved.
     */
    private void expandBasePlaylist() {
        Playlist base = new Playlist(getScreenName());
        base.title = getTitle().toString();
        base.artwork = "android.resource://" + getPackageName() + "/" + R.drawable.cover;
        // The playlist is made current at once with its title and artwork; the tracks come from
        // the manager's expansion.
        setCurrentPlaylist(base);
        int[] arrays = getPlaylistArrays();
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getPlaylistManager());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFile());
        // Asks the manager to save the expanded playlist to the same file that the load in
        // onCreate reads.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix because the action's prefix depends on the screen's class name.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandBasePlaylist();
            } else {
                playlist = getCurrentPlaylist();
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast is unchecked and requires the service's binder to be a LocalBinder of
            // AudioCacheService.
            cache = ((LocalBinder<AudioCacheService>) binder).getService();
            cache.openCacheFile(getScreenName() + ".cache");
            // Rows bound before the connection showed every track as not downloaded, so they are
            // rebound now.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    void toggleDownload(AudioItem item) {
        if (cache == null) {
            return;
        }
        if (cache.isDownloaded(item.url)) {
            cache.deleteCache(item.url);
        } else {
            cache.download(item.url, false, false, null);
        }
    }

    /**
     * Shows the waiting dialog and looks the track up; the screen's callbacks take it from there.
     */
    void requestTrackInfo(AudioItem item) {
        // Dialog 3 cannot be cancelled, so it stays until removeDialog(3) runs: here when lookup
        // returns false, otherwise in the screen's callbacks.
        showDialog(3);
        if (!TrackLookup.lookup(this, cache, item, createItemCallback(item))) {
            removeDialog(3);
            Toast.makeText(this, getLookupFailure(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the track's tags off the main thread, then runs on it the info callback (null where
     * the track has no tags), the empty-info task where there is nothing to read, or the error
     * task where reading fails.
     */
    void readTrackInfo(final LookupResult result, final InfoCallback infoCallback,
            final Runnable emptyInfo, final Runnable error) {
        // With no path there is nothing to read, so emptyInfo runs at once on the calling thread
        // and no worker starts.
        if (result.path == null) {
            emptyInfo.run();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // A cached result is a local file path; otherwise the path is handed to the
                    // overload that takes request headers, here none.
                    if (result.cached) {
                        retriever.setDataSource(result.path);
                    } else {
                        retriever.setDataSource(result.path, new HashMap<String, String>());
                    }
                    final TrackInfo info = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                    // All four tags null counts as no info, so the callback gets null rather than
                    // an empty TrackInfo.
                    final boolean none = info.title == null && info.artist == null
                            && info.album == null && info.year == null;
                    answer = new Runnable() {
                        @Override
                        public void run() {
                            infoCallback.onTrackInfo(none ? null : info);
                        }
                    };
                } catch (RuntimeException e) {
                    // Failures of setDataSource or extractMetadata surface as runtime exceptions
                    // and select the error task.
                    answer = error;
                } finally {
                    try {
                        // release runs on success and failure alike; the IOException it declares
                        // is only logged.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Each worker run posts exactly one answer, so callbacks and dialogs are touched
                // only on the main thread.
                mainHandler.post(answer);
            }
        }).start();
    }

    /**
     * Fills dialog 2's views; an empty field is hidden, a null year too.
     */
    void showTrackFields(String heading, String title, String artist, String album, String year,
            String notes, String description) {
        // A format of 0 shows the text as it is; otherwise the text fills the label string, as in
        // getString(R.string.info_artist, artist).
        setField(R.id.info_heading, 0, heading);
        setField(R.id.info_title, R.string.info_title, title);
        setField(R.id.info_artist, R.string.info_artist, artist);
        setField(R.id.info_album, R.string.info_album, album);
        setField(R.id.info_year, R.string.info_year, year);
        setField(R.id.info_notes, 0, notes);
        setField(R.id.info_description, 0, description);
    }

    private void setField(int viewId, int format, String text) {
        TextView view = trackInfoView.findViewById(viewId);
        boolean empty = text == null || text.length() == 0;
        // Empty text is set unformatted so the label is not shown around a blank value, and the
        // view is then hidden.
        view.setText(empty || format == 0 ? text : getString(format, text));
        view.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.track_info_waiting)
                    .setCancelable(false)
                    .create();
        }
        if (id == 2) {
            // A view can have only one parent, so trackInfoView is removed from the previous
            // dialog before the new one adopts it.
            ViewGroup parent = (ViewGroup) trackInfoView.getParent();
            if (parent != null) {
                parent.removeView(trackInfoView);
            }
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Positions come from getItemCount, which is nonzero only once playlist is set, so
            // playlist is not null here.
            AudioItem item = playlist.tracks.get(position);
            boolean downloaded = cache != null && cache.isDownloaded(item.url);
            holder.item = item;
            holder.title.setText(item.title);
            holder.status.setText(downloaded ? getString(R.string.downloaded) : "");
            holder.download.setText(downloaded ? R.string.delete : R.string.download);
            // A callback is built on each bind just to test it for null; the base class returns
            // none, which hides the info button.
            holder.info.setVisibility(createItemCallback(item) != null ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return playlist == null ? 0 : playlist.tracks.size();
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView title;
        final TextView status;
        final Button info;
        final Button download;
        /**
         * Reassigned on every bind because holders are recycled across rows, so a click acts on
         * the item last bound.
         */
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
            info = view.findViewById(R.id.track_info);
            download = view.findViewById(R.id.track_download);
            info.setOnClickListener(this);
            download.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // This listener is set only on the two buttons, so any view other than info is the
            // download button.
            if (view == info) {
                requestTrackInfo(item);
            } else {
                toggleDownload(item);
            }
        }
    }
}

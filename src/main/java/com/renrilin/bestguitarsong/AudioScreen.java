package com.renrilin.bestguitarsong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the six audio screens share. A screen lists the tracks of its playlist, which its playlist
 * manager loads from the screen's file or, when there is none yet, expands from the shared arrays
 * and saves there. Tapping a track shows dialog 3 while {@link ItemLoader} reads its tags, then
 * dialog 2 with the text the screen's prepareTrackDialog composed.
 */
public abstract class AudioScreen extends Activity {
    /** The prefix of the extra names, as the playlist managers define them. */
    private static final String EXTRA_PREFIX = "com.renrilin.bestguitarsong.PlaylistManager.extra.";

    /** The text of dialog 2. */
    String trackDialogText = "";

    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                listTracks();
            }
        }
    };

    /** The file from which the manager loads this screen's playlist and to which it saves it. */
    abstract String playlistFile();

    abstract Class<?> managerClass();

    abstract Intent loadIntent();

    abstract String actionPrefix();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The screen's load callback for the given track. */
    abstract ItemLoader.Callback loadCallback(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void listTracks() {
        tracks.clear();
        Playlist playlist = currentPlaylist();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /** Expands a new playlist from the shared arrays and has the manager save it to the file. */
    private void expandPlaylist() {
        setCurrentPlaylist(new Playlist(playlistFile(), getTitle().toString()));
        Intent intent = new Intent(actionPrefix() + "action.EXPAND", null, this, managerClass());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile());
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        ItemLoader.load(item, loadCallback(item));
    }

    /**
     * Runs on the UI thread the info callback with the tags, the fallback when the file holds none
     * of them, or the error runnable when they could not be read.
     */
    void showLoadResult(final LoadResult result, final InfoCallback info, Runnable fallback,
            Runnable error) {
        if (result.code != 0) {
            runOnUiThread(error);
        } else if (result.details == null) {
            runOnUiThread(fallback);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    info.onInfo(result.details);
                }
            });
        }
    }

    /** Sets the text of dialog 2 to the given fields, one a line, leaving out the empty ones. */
    void composeTrackDialog(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && !field.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        trackDialogText = text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackDialogText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) { };
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        showTrackInfo(tracks.get(position));
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}

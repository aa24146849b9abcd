/*
 * Binds a RecyclerView with one fixed header row followed by one row per playlist item, converting
 * between row positions and playlist indexes by HEADER_ROWS. Each episode row's state text comes
 * from stateOf, which mixes the playlist's playback state for the current track with the
 * AudioSource's cache state. Header button clicks go to the context when it implements
 * View.OnClickListener; row clicks and context menus reach the two listeners as playlist indexes.
 */
package com.mivorio.dev459376.app636508;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episode list: a header row with the player buttons, then one row per playlist item showing
 * its title and its state. Listeners get playlist indexes, which are the row positions less the
 * header.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int index);
    }

    public interface EpisodeMenuListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_EPISODE = 1;
    /**
     * Every position-to-index conversion subtracts this, so row 1 is playlist index 0.
     */
    private static final int HEADER_ROWS = 1;
    private static final int[] HEADER_BUTTONS = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
        R.id.indicator_shuffle, R.id.indicator_repeat};

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    Playlist playlist;
    private AudioSource cache;

    /**
     * A context that is a View.OnClickListener gets the header buttons' clicks.
     */
    public EpisodeAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
        Playlist playlist, AudioSource cache)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since any title or state may have changed.
        notifyDataSetChanged();
    }

    public void setAudioCache(AudioSource cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public int getItemCount() {
        // With a null playlist the list holds just the header, so onBindViewHolder never asks a
        // null playlist for an item.
        return HEADER_ROWS + (playlist != null ? playlist.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < HEADER_ROWS ? TYPE_HEADER : TYPE_EPISODE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            View header = inflater.inflate(R.layout.audio_list_header, parent, false);
            // Header buttons are wired only when the context can take the clicks; otherwise they
            // stay without a listener.
            if (context instanceof View.OnClickListener) {
                for (int id : HEADER_BUTTONS) {
                    header.findViewById(id).setOnClickListener((View.OnClickListener) context);
                }
            }
            // An anonymous holder is enough because the header has no per-row data to bind.
            return new RecyclerView.ViewHolder(header) { };
        }
        return new EpisodeHolder(inflater.inflate(R.layout.audio_episode_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EpisodeHolder) {
            // Position 3, for example, binds playlist item 2.
            int index = position - HEADER_ROWS;
            AudioItem item = playlist.getItem(index);
            EpisodeHolder row = (EpisodeHolder) holder;
            row.title.setText(item.title);
            CacheItem.CacheState state = stateOf(index, item);
            // NONE, READY and STOPPED show no text, so idle rows stay blank.
            row.state.setText(state == CacheItem.CacheState.NONE || state == CacheItem.CacheState.READY
                || state == CacheItem.CacheState.STOPPED ? "" : state.label(context));
        }
    }

    /**
     * The current track shows the playlist's playback state; any other row its cache state, or
     * DOWNLOADED when a downloaded copy is kept.
     */
    private CacheItem.CacheState stateOf(int index, AudioItem item) {
        // Whether a downloaded copy is kept; a null cache counts as not downloaded.
        boolean downloaded = cache != null && cache.isCached(item.uri);
        if (playlist.isCurrentIndex(index) && playlist.state == AudioService.PlaybackState.Playing) {
            // A remote item playing without a kept copy shows STREAMING; a local or downloaded one
            // shows PLAYING.
            return item.isRemote() && !downloaded ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
        }
        if (playlist.isCurrentIndex(index) && playlist.state == AudioService.PlaybackState.Paused) {
            return CacheItem.CacheState.PAUSED;
        }
        // Other rows, and the current row when neither playing nor paused, fall through to the
        // cache state.
        CacheItem.CacheState state = cache != null ? cache.getState(item.uri) : CacheItem.CacheState.NONE;
        // A kept download replaces idle or playback states left from earlier play, but QUEUED,
        // DOWNLOADING, DOWNLOADED, CANCELLED and ERROR show as they are.
        if (downloaded && (state == CacheItem.CacheState.NONE || state == CacheItem.CacheState.READY
            || state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.PLAYING
            || state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.PAUSED)) {
            return CacheItem.CacheState.DOWNLOADED;
        }
        return state;
    }

    /**
     * An episode row; every row after the first asks for a divider before it.
     */
    class EpisodeHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.Selectable
    {
        final TextView title;
        final TextView state;

        EpisodeHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.episode_title);
            state = (TextView) view.findViewById(R.id.episode_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION when the row has no known place, such as during an
            // update, so such clicks are dropped.
            if (clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                clickListener.onEpisodeClick(getAdapterPosition() - HEADER_ROWS);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same guard and header offset as onClick, so the menu listener also gets the playlist
            // index.
            if (menuListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                menuListener.onCreateEpisodeContextMenu(menu, getAdapterPosition() - HEADER_ROWS);
            }
        }

        @Override
        public boolean isSelected() {
            // Position 1, the first episode, gives false; position 2 onward gives true.
            return getAdapterPosition() > HEADER_ROWS;
        }
    }
}

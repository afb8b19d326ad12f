package com.mivorio.dev603083.app924877;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: each shows its track, the current one with its play or
 * pause mark. A tap plays the row; a long press opens its context menu, which the screen fills and
 * to which the adapter adds the cache actions that fit the row's track.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    /** Whether a row's menu offers the cache actions; a screen that doesn't handle them turns it off. */
    boolean cacheActions = true;

    public RecyclerAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playerState;
        if (current && state == AudioService.PlaybackState.Playing) {
            holder.mark.setImageResource(android.R.drawable.ic_media_play);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            holder.mark.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            holder.mark.setImageDrawable(null);
        }
        holder.itemView.setSelected(current);
    }

    /** The track's record in the shared audio cache, or an empty one. */
    private static CacheItem cacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null && cache.hasEntry(item.uri) ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Adds the cache actions (group ids as the screens handle them, item id the position): play,
     * and for a remote track that is not a live stream, download, download and play, cancel,
     * restart and delete as its cache record allows; pause and stop for the track that plays.
     */
    void addCacheActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playerState;
        if (current && state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.pause);
        } else {
            menu.add(14, position, 0, R.string.play);
        }
        if (current && state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.stop);
        }
        if (!item.isRemote() || item.type.isLiveStream()) {
            return;
        }
        CacheItem entry = cacheItem(item);
        if (entry.status == CacheItem.Status.QUEUED || entry.status == CacheItem.Status.DOWNLOADING) {
            menu.add(13, position, 0, R.string.cancel_download);
        } else if (entry.cached || entry.status == CacheItem.Status.DOWNLOADED) {
            menu.add(18, position, 0, R.string.restart_track);
            menu.add(19, position, 0, R.string.delete_download);
        } else {
            menu.add(11, position, 0, R.string.download_and_play);
            menu.add(12, position, 0, R.string.download);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final ImageView mark;
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            mark = (ImageView) row.findViewById(R.id.row_mark);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            menuListener.onCreateItemContextMenu(menu, position);
            if (cacheActions) {
                addCacheActions(menu, position);
            }
        }
    }
}

/*
 * Builds the track list a screen shows and the long-press menu for each row. All reads go through
 * the one playlist field, so getItemCount, getItem and binding agree, and setPlaylist swaps it and
 * rebinds the list. Each RowHolder forwards taps to the click listener. It first lets the select
 * listener add its own menu items, then appends cache items (downloadable tracks only) and
 * playback items. Those extra playback items appear only on the row of the current track.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the screen's row layout (ids title and description).
 * A tap on a row reaches the screen's item-click listener; a long press opens the row's context
 * menu, filled by the screen's listener, then with the cache actions for a downloadable track and
 * the playback actions.
 * The menu items carry the row position as their id, and the screen acts on them.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface AudioListSelectListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final AudioListSelectListener selectListener;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter shows no rows and getItem answers null for every
     * position.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            AudioListSelectListener selectListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.selectListener = selectListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since nothing here tells which items changed between the two
        // playlists.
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
        // attachToRoot is false because the RecyclerView adds the row itself; parent is passed so
        // the layout's size params are resolved.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item != null) {
            holder.title.setText(item.title);
            holder.description.setText(item.description);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows moves since binding; while the
            // adapter is mid-update RecyclerView reports NO_POSITION (-1).
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Read once, so the screen's items and every added item carry the same row position as
            // their id.
            int position = getAdapterPosition();
            selectListener.onCreateContextMenu(menu, position);
            AudioItem item = getItem(position);
            // Groups 11, 12 and 19 are the screens' download-and-play, download and delete actions.
            if (item != null && item.isDownloadable()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            // Group 14 plays the row; 16, 17 and 18 pause, stop and rewind it, on the current track only.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause, stop and rewind need a track that is already playing, so only the playlist's
            // current row gets them.
            if (playlist != null && playlist.isCurrentTrack(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
            }
        }
    }
}

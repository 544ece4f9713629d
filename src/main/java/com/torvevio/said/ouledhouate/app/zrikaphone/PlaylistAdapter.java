/*
 * Shows a Playlist in a RecyclerView, one row per track, built from the audio_playlist_row layout.
 * Each bind reads straight from the playlist, so the adapter keeps no copy of its rows. Each
 * RowHolder listens on its own row view and passes taps and context-menu requests to the two
 * listeners given to the constructor, with the row's adapter position as the index.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track of the playlist: its title, and on the current track the player's state. A tap
 * goes to the ItemClickListener; a long press opens the row's context menu, which the
 * ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemMenu(ContextMenu menu, int index);
    }

    /**
     * Assigning this field directly changes what later binds read but tells the RecyclerView
     * nothing; setPlaylist also notifies it.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item == null ? "" : item.title);
        // Holders are recycled, so the empty string on other rows matters: without it, a row that
        // once showed the current track would keep its old state text.
        holder.state.setText(playlist.isCurrentIndex(position) ? playlist.playerState.name() : "");
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never asked to read from it.
        return playlist == null ? 0 : playlist.size();
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it reflects any moves since the row was bound;
            // it is RecyclerView.NO_POSITION (-1) when the row has none.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}

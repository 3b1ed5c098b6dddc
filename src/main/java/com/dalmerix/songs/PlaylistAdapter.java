/*
 * Binds a Playlist to a RecyclerView. Manager holds the playlist that getItemCount and
 * onBindViewHolder read, and each Holder forwards taps and context-menu requests with its adapter
 * position to the listeners given at construction. setPlaylist swaps the playlist and redraws
 * every row, and a null playlist shows no rows.
 */
package com.dalmerix.songs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows (title over description), the current track in bold. A tap selects a
 * track; a long-press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {
    interface PlaylistItemListener {
        void onPlaylistItemSelected(int position);
    }

    interface PlaylistContextMenuListener {
        void onPlaylistContextMenu(ContextMenu menu, int position);
    }

    /** Gives the shown playlist's items by position. */
    static class Manager {
        Playlist playlist;

        Object getItem(int position) {
            return playlist == null ? null : playlist.getItem(position);
        }
    }

    final Manager manager = new Manager();
    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextMenuListener menuListener;

    PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.manager.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        manager.playlist = playlist;
        // Rebinds every row, so the bold current track follows the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return manager.playlist == null ? 0 : manager.playlist.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The cast is needed because Manager.getItem returns Object. Bound positions are below
        // getItemCount, so the index check inside getItem passes.
        AudioItem item = (AudioItem) manager.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the row at the current index is bold. The typeface is set on every bind because a
        // recycled row keeps the one from its last bind.
        holder.title.setTypeface(null, manager.playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description;

        Holder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            description = view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) when the row was removed or the
            // data changed before layout, and the listener receives that value unchanged.
            itemListener.onPlaylistItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onPlaylistContextMenu(menu, getAdapterPosition());
        }
    }
}

/*
 * Shows a playlist's tracks in a RecyclerView, binding each row from the playlist's item at that
 * position. Taps and long presses are passed by adapter position to the two listeners given at
 * construction. The playlist may be null, which gives no rows. setPlaylist swaps it and rebinds
 * every row, and which row is current is asked of the playlist at each bind.
 */
package com.ixveNix;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks: title and description, the current track in bold and activated.
 * A tap selects a track; a long press opens the track's context menu, whose picks reach the
 * activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextListener contextListener;
    /**
     * Not final, because setPlaylist replaces it; null means an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The item at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        // This can return null, so onBindViewHolder has to cope with a missing item.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not on every bind, and read the position when
        // the event happens, so a recycled row reports where it is now.
        final ViewHolder holder = new ViewHolder(
                inflater.inflate(R.layout.audio_list_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION (-1) shows up while a row is being removed or before layout; such
                // taps are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    selectedListener.onTrackSelected(position);
                    // The selection may have moved the current track.
                    notifyDataSetChanged();
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // This is the same guard as for taps, so the context listener never receives -1.
                if (position != RecyclerView.NO_POSITION) {
                    contextListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // For example, when the playlist's current index moves from 0 to 2, the full rebind makes
        // row 2 bold and activated and clears row 0.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : null);
        // The typeface is set on every bind because holders are recycled; setting only BOLD would
        // leave a reused row bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description hides its view, leaving only the title.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(current);
    }

    /**
     * Keeps the two text views found once per row, so binds skip findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.audio_row_title);
            description = itemView.findViewById(R.id.audio_row_description);
        }
    }
}

/*
 * Shows each track of a Playlist as a row in a RecyclerView, inflating rowLayoutRes once per
 * holder and filling its title on bind. Item count and titles are read from the current playlist
 * on every call, so setPlaylist swaps the data and redraws. Tap and long-press handlers are
 * attached once per holder and report the holder's position at event time to the two listeners
 * passed to the constructor.
 */
package com.mivorio.dev711926.app765024;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist, one row each showing the track title. A tap on a row reports the track
 * as selected; a long press opens the row's context menu, which the context menu listener fills in.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
    public interface OnTrackSelectedListener
    {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener
    {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder
    {
        final TextView titleView;

        TrackViewHolder(View itemView)
        {
            super(itemView);
            // The row layout must contain a TextView with id title; otherwise titleView is null
            // and binding fails.
            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Must not be null: getItemCount, getItem and binding all read it directly.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context,
                           OnTrackSelectedListener selectedListener,
                           OnTrackContextMenuListener contextMenuListener,
                           Playlist playlist,
                           int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Makes the list ask again for the count and rebind every row; without it rows keep
        // showing the old playlist's titles.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read when the tap happens rather than captured here, because the
                // holder is reused for other positions. With the real RecyclerView it can be
                // NO_POSITION (-1), which is passed on unchanged.
                selectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                // Runs each time the row's context menu is built, so the listener adds items for
                // the row's position at that moment.
                contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        holder.titleView.setText(playlist.getItem(position).title);
    }
}

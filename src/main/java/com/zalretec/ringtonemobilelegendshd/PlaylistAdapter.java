/*
 * Binds a Playlist to RecyclerView rows. The row count and each title come from the playlist, and
 * only the row at the playlist's current index shows a state icon, taken from
 * playlist.playerState. Each RowHolder passes its clicks and context-menu requests to the two
 * listeners as the row's adapter position, so callers look the track up again through getItem.
 * Calling setPlaylist rebinds every row.
 */
package com.zalretec.ringtonemobilelegendshd;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks. A click plays the row; a long press opens its context menu. The
 * current row shows whether it is playing or paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null. getItemCount then reports no rows, so onBindViewHolder is never reached without
     * a playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The items, the count and the current index may all change, so the whole list is redrawn
        // instead of single rows.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent still
        // supplies layout params for rowLayout.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        holder.title.setText(playlist.getItem(position).title);
        // Every row except the current one counts as Stopped, so a recycled row that once showed
        // the icon hides it again.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)
        {
            holder.state.setImageResource(state == AudioService.PlaybackState.Playing ? R.drawable.ic_play : R.drawable.ic_pause);
            holder.state.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the icon's space, unlike GONE, so a row's layout does not shift when
            // it stops being current.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final ImageView state;

        RowHolder(View row)
        {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            state = (ImageView)row.findViewById(R.id.row_state);
            // The holder handles both events itself, so the listeners receive positions rather
            // than views.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition gives the row's current place in the data, which can differ from
            // the position it was bound at once the list has changed.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

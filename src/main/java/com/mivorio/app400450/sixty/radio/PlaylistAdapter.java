/*
 * Binds a Playlist to a RecyclerView. Each row holder is inflated from the layout given to the
 * constructor, filled from the item at its position, and activated when that position is the
 * playlist's current index. The tap and context-menu listeners are set once per holder and pass
 * its adapter position to the two callbacks. The adapter also adds a divider decoration when it is
 * attached and removes it when it is detached.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a page's playlist, a row each (title and description), with the playlist's current item
 * marked. A tap and a long press on a row go to the page with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        /** Fills the context menu of the row at position. */
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Every row reports itself as selectable to the divider decoration.
     */
    static class RowHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        final TextView titleView;
        final TextView descriptionView;

        RowHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            descriptionView = (TextView) row.findViewById(R.id.row_description);
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    private final Activity activity;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;
    /**
     * Holds the decoration made on attach, so that the same instance can be removed on detach.
     */
    private RecyclerView.ItemDecoration divider;

    public PlaylistAdapter(Activity activity, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the activated mark. Playlist notifies nothing
        // itself, so a change to its current index shows only after the rows are rebound.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        divider = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(divider);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(LayoutInflater.from(activity).inflate(rowLayout, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so a recycled holder reports where it is now.
                // While the data is being updated it can be RecyclerView.NO_POSITION, and that
                // value is passed on as it is.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Follows the same position rule as the tap.
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Called only for positions below getItemCount, so here the playlist is non-null and the
        // item exists.
        AudioItem item = playlist.getItem(position);

        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // Every bind sets the activated state again, so a recycled row never keeps a stale mark of
        // the current station.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }
}

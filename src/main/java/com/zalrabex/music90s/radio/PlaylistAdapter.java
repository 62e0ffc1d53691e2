/*
 * Binds a Playlist to RecyclerView rows, inflating the given row layout and filling the title and
 * description from each AudioItem. Click and context-menu listeners are attached once per holder
 * and read the adapter position only when fired, so recycled holders report the row they currently
 * show. setPlaylist swaps the list and redraws every row. The bold current item is read from the
 * playlist at bind time.
 */
package com.zalrabex.music90s.radio;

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
 * Shows a playlist's items as rows (the station's row layout with TextViews R.id.title and
 * R.id.description); the current item's title is bold. A click plays the row, a long press opens
 * its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener trackClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null; getItemCount then returns 0, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new list can differ in size and current index. Changing only
        // the playlist's current index does not notify, so rows keep their old bold state until a
        // notify call.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(v -> {
            if (trackClickListener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is being
                // removed or before layout, and that value is passed on as is.
                trackClickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position comes from the range set by getItemCount, so the item exists unless the
        // playlist changed without a notify.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both branches set the typeface, so a recycled row that was bold before goes back to
        // normal.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // An empty description is hidden with GONE, so the row shrinks to its title.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, description;

        ViewHolder(View itemView) {
            super(itemView);
            // Both ids must exist in the row layout; a missing one gives null here and fails later
            // at bind time.
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }
}

/*
 * Binds each track of the playlist to a plain TextView row built in code, styled with the theme's
 * list-item text appearance and 16dp padding. Binding reads each title and the current track from
 * the playlist. Taps and long-press menus go back to the caller through the two listener
 * interfaces, with the row's position.
 */
package com.galdero.musicsad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row a track of the playlist, the current track highlighted and in bold. A tap plays the
 * track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new list may differ in length and order.
        notifyDataSetChanged();
    }

    @Override
    @SuppressWarnings("deprecation")
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // Looks up the theme's list-item text appearance. A result of 0 means the theme defines
        // none, and the view then keeps its default style.
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textAppearanceListItem });
        int appearance = a.getResourceId(0, 0);
        a.recycle();
        if (appearance != 0) {
            view.setTextAppearance(context, appearance);
        }
        // Converts 16dp to pixels: at density 2.0 this gives 32 px on each side.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        // Full width, so the current-row background fills the whole width of the list.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Rows are bound only when getItemCount is above 0, and that needs a non-null playlist.
        boolean current = playlist.isCurrent(position);
        holder.title.setText(playlist.getItem(position).title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // 0 is transparent, which clears a highlight left on a recycled row that used to be the
        // current one.
        holder.itemView.setBackgroundColor(current ? context.getResources().getColor(R.color.row_current) : 0);
        // The listeners are set on every bind because recycled views move between positions. Each
        // listener keeps the position it was bound at.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(TextView view) {
            super(view);
            title = view;
        }
    }
}

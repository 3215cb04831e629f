/*
 * Feeds a RecyclerView from a Playlist: getItemCount sizes the list, onCreateViewHolder inflates
 * playlist_item rows, and onBindViewHolder fills each row from the track at its position and
 * styles the current track differently. Each holder remembers the position it was last bound to.
 * Its click and long-press context-menu callbacks hand that index to the two listeners given to
 * the constructor. setPlaylist swaps the data and asks the view to redraw.
 */
package com.jaldevio.drill;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One row per track, its title and description, the current track marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackSelected(int index);
	}

	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int index);
	}

	private final Context context;
	private final TrackClickListener trackClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Package-private and may be null, in which case the list shows no rows.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener trackClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.trackClickListener = trackClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Without this the view would keep showing rows from the old playlist.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist gives zero rows, so onBindViewHolder is never called while playlist is
		// null.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// Stored so that onClick and onCreateContextMenu report the row this holder currently
		// shows.
		holder.position = position;
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		boolean current = playlist.isCurrent(position);
		// Both branches are needed because holders are recycled: a row reused after showing the
		// current track would otherwise stay bold and coloured.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setBackgroundResource(current ? R.color.current_track : 0);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		/**
		 * Stays -1 until the first bind.
		 */
		int position = -1;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.item_title);
			description = (TextView) itemView.findViewById(R.id.item_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			trackClickListener.onTrackSelected(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.populateContextMenu(menu, position);
		}
	}
}

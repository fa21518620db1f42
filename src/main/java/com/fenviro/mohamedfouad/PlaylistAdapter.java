/*
 * Rows are inflated from audio_playlist_item and filled from the adapter's playlist by position,
 * and setPlaylist swaps the playlist and rebinds every row. Each ViewHolder forwards taps and
 * context-menu creation to the listeners given at construction, passing the row's current adapter
 * position. Either listener may be null, in which case its event is ignored.
 */
package com.fenviro.mohamedfouad;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the current track is bold.
 * A tap selects the row's track, a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface OnPlaylistItemClickListener
	{
		void onPlaylistItemSelected(int index);
	}

	public interface OnPlaylistItemContextMenuListener
	{
		void onCreatePlaylistMenu(ContextMenu menu, int index);
	}

	final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;
		final TextView descriptionView;

		ViewHolder(View itemView)
		{
			super(itemView);
			titleView = itemView.findViewById(R.id.title);
			descriptionView = itemView.findViewById(R.id.description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			if (clickListener != null)
				clickListener.onPlaylistItemSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			if (contextMenuListener != null)
				contextMenuListener.onCreatePlaylistMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final OnPlaylistItemClickListener clickListener;
	private final OnPlaylistItemContextMenuListener contextMenuListener;
	/**
	 * May be null, which shows an empty list. Assigning it directly, rather than through
	 * setPlaylist, skips the refresh.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, OnPlaylistItemClickListener clickListener,
		OnPlaylistItemContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// A full refresh: every row is rebound, which also moves the bold marker to the new
		// current track.
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(R.layout.audio_playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item.title);
		// The typeface is set on every bind because a recycled row keeps the style of the row it
		// showed before.
		holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.descriptionView.setText(item.description);
		// An empty or null description is hidden with GONE, so it takes no space in the row.
		holder.descriptionView.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	public int getItemCount()
	{
		return playlist == null ? 0 : playlist.size();
	}
}

/*
 * Connects a Playlist to a RecyclerView: the row count and each bound row are read from the held
 * playlist, which setPlaylist can swap. Rows are inflated from the layout id given to the
 * constructor. The click and context-menu listeners are set once per holder and look up the row's
 * position only when they fire.
 */
package com.lorradex.acc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each with its title and description; the current track's
 * row is marked. A tap and a row's context menu go to the screen with the row's track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface OnRowClickListener
	{
		void onRowClick(int position);
	}

	public interface OnRowContextMenuListener
	{
		void onRowContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			// The row layout must contain views with the ids text1 and text2, or these fields are
			// null and binding fails.
			title = (TextView) row.findViewById(android.R.id.text1);
			description = (TextView) row.findViewById(android.R.id.text2);
		}
	}

	private final LayoutInflater inflater;
	private final OnRowClickListener clickListener;
	private final OnRowContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * While null, the list is empty: getItemCount returns 0 and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnRowClickListener clickListener,
			OnRowContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is redrawn, since the new playlist may differ in size and current track.
		notifyDataSetChanged();
	}

	/** @return the track at the position, or null */
	public Object getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));

		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View row)
			{
				// The position is read when the tap happens, so a recycled holder reports the row
				// it shows now.
				clickListener.onRowClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo menuInfo)
			{
				contextMenuListener.onRowContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// No null check is needed: binding only happens when getItemCount is above zero, which
		// needs a playlist.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// isCurrentIndex rejects -1, so no row is marked while no track is current.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}

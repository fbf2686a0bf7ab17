/*
 * Binds a Playlist's items to RecyclerView rows inflated from the layout id given at construction,
 * so one adapter can serve more than one row layout. The row count and the items come from the
 * playlist, which may be null and then gives zero rows. setPlaylist swaps the playlist and redraws
 * every row. Each holder gets its click and context-menu listeners once, when it is created, and
 * they read the holder's adapter position when the event fires. The playlist's current index and
 * playerState decide the activated flag and the marker only while a row is bound, so a change to
 * either shows after the next rebind.
 */
package com.galrimex.via.vallen.kalhonahoo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description and, on the current row, the playing or paused
 * marker. A row click and a row's context menu go to the screen with the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/** Fills a row's context menu; the chosen item comes back to the activity's onContextItemSelected. */
	public interface ContextMenuBuilder {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Keeps the three views looked up once per inflated row, so binding a recycled row doesn't
	 * search the view tree again.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final ImageView stateIcon;
		final TextView title;
		final TextView description;

		ViewHolder(View itemView) {
			super(itemView);
			stateIcon = (ImageView) itemView.findViewById(R.id.row_state_icon);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuBuilder menuBuilder;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuBuilder menuBuilder, Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuBuilder = menuBuilder;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item at position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, not captured at bind time, because a holder
				// is reused for other positions. It can be RecyclerView.NO_POSITION while a change
				// is pending, and it is passed on as is.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuBuilder.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Binding happens only for positions below getItemCount, which is 0 without a playlist, so
		// playlist is non-null here.
		AudioItem item = playlist.getItem(position);
		// Both a null and an empty title fall back to the track_has_no_title string.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : context.getString(R.string.track_has_no_title));
		if (item.description != null && item.description.length() > 0) {
			holder.description.setText(item.description);
			holder.description.setVisibility(View.VISIBLE);
		} else {
			// Visibility is set in both branches because a recycled row may still show an earlier
			// row's description. GONE also removes the line's space.
			holder.description.setVisibility(View.GONE);
		}

		boolean current = position == playlist.getCurrentIndex();
		// This is set to true or false on every bind, so a reused row never keeps the flag from
		// the position it showed before.
		holder.itemView.setActivated(current);
		// Only the current row looks at playerState. Other rows get null and fall through to the
		// hidden icon. Preparing shows the same play arrow as Playing.
		AudioService.PlaybackState state = current ? playlist.playerState : null;
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
			holder.stateIcon.setImageResource(R.drawable.ic_play_arrow_black_24dp);
			holder.stateIcon.setVisibility(View.VISIBLE);
		} else if (state == AudioService.PlaybackState.Paused) {
			holder.stateIcon.setImageResource(R.drawable.ic_pause_black_24dp);
			holder.stateIcon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the icon but keeps its space in the row.
			holder.stateIcon.setVisibility(View.INVISIBLE);
		}
	}
}

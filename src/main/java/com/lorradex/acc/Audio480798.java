/*
 * The Talk Radio screen lists a playlist held by its playlist manager service and shows a track's
 * info on request. onCreate registers a receiver for three manager broadcasts, then asks the
 * service to load the saved playlist file. NOT_LOADED leads to expandPlaylist, which asks the
 * service to build the tracks from resource arrays and save them; the other two broadcasts hand
 * the manager's current playlist to the list. Choosing track info stores the row's item and shows
 * progress dialog 3, whose preparation starts a lookup chosen by item type; results fill the
 * trackInfo fields and show dialog 2, which prepareTrackInfoDialog fills.
 */
package com.lorradex.acc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The Talk Radio screen: it lists its playlist and shows a track's info from the row's context
 * menu.
 */
public class Audio480798
	extends AndromoActivity
	implements PlaylistAdapter.OnRowClickListener,
			PlaylistAdapter.OnRowContextMenuListener
{
	/**
	 * Created with the activity, so posted work runs later on the main thread, after the current
	 * dialog call returns.
	 */
	private final Handler handler = new Handler();
	private final PlaylistManagerReceiver playlistManagerReceiver = new PlaylistManagerReceiver();
	/**
	 * Set in onCreate; the receiver gives it each new playlist.
	 */
	private PlaylistAdapter adapter;
	/**
	 * Set only by the receiver; the context menu handlers index rows in it by position.
	 */
	private Playlist playlist;

	// Track information
	String trackInfoTitle;
	/**
	 * Like trackInfoTitle, filled before dialog 2 is shown; showSection hides any section whose
	 * text is null or empty.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Inflated when dialog 2 is first created and null until then, which resetTrackInfoScroll and
	 * prepareTrackInfoDialog check for.
	 */
	private View trackInfoView;
	/**
	 * True from the moment the fields are filled until dialog 2 is dismissed;
	 * prepareTrackInfoDialog fills the views only while it holds.
	 */
	boolean showingTrackInfo;
	/**
	 * Set by onContextItemSelected just before showDialog(3), read when dialog 3 is prepared, and
	 * cleared by clearTrackInfoRequest.
	 */
	AudioItem pendingTrackItem;
	MetadataTask trackInfoTask;
	/**
	 * A live item whose uri equals this value gets basic info without a new lookup.
	 */
	volatile String lastBadStreamUrl;

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.lorradex.acc.Audio480798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
				// Playlist isn't loaded, create a new one
				expandPlaylist();
			}
			else {
				// PLAYLIST_LOADED or PLAYLIST_EXPANDED
				playlist = Audio480798_PlaylistManager.getCurrentPlaylist();
				// The field set just above is what the context menu handlers index by position, so
				// it has to match the list the adapter shows.
				adapter.setPlaylist(playlist);
			}
		}
	}

	/**
	 * Expand the playlist, then save it
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.lorradex.acc.Audio480798.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio480798_PlaylistManager.class);

		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.path = "Audio480798/playlist_911797_739462_480798";
		builder.ownerClassName = getClass().getName();

		// Stored with the manager before the intent goes out, because the EXPAND intent carries
		// only resource ids and a filename, not the playlist itself.
		Audio480798_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio480798_track_files);
		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio480798_track_titles);
		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio480798_track_descriptions);
		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio480798_track_types);
		// The same filename onCreate loads from, so a saved expansion is the file that a later
		// LOAD reads.
		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.FILENAME",
				"Audio480798_playlist.json");

		intent.putExtra("com.lorradex.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate sets the layout through the setContentView hook, so findViewById works
		// after this call.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio480798_activity_title);

		RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio480798);
		recyclerView.setAdapter(adapter);

		IntentFilter filter = new IntentFilter(
				"com.lorradex.acc.Audio480798.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.lorradex.acc.Audio480798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.lorradex.acc.Audio480798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is started, so a broadcast sent soon after the service starts
		// is not missed; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);

		// Load the playlist from local file
		startService(Audio480798_PlaylistManager.createLoadIntent(this, "Audio480798_playlist.json"));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
		// Cancels any lookup still running, so its result is not delivered to this finished
		// screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onRowClick(int position)
	{
		// This screen has no playback.
	}

	@Override
	public void onRowContextMenu(ContextMenu menu, int position)
	{
		menu.setHeaderTitle(playlist.getItem(position).title);
		// The group id is the action and the item id the row position.
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Only group 6 belongs to this screen; other menu items go to the base class.
		if (item.getGroupId() != 6) {
			return super.onContextItemSelected(item);
		}
		// The item id carries the row position, e.g. row 4 gives getItem(4); onPrepareDialog then
		// starts the lookup for it.
		pendingTrackItem = playlist.getItem(item.getItemId());
		showDialog(3);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			// Created once and reused by later showDialog(2) calls, so the inflated view and its
			// scroll position persist between shows.
			case 2:
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).
						setTitle(R.string.audio_context_menu_track_info).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, null).
						setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).
						create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Does nothing once clearTrackInfoRequest has run, so a result that has
						// already arrived is not undone.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							clearTrackInfoRequest();
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog call, including for a reused dialog, so each show refills
		// dialog 2 or starts a new lookup for dialog 3.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				prepareTrackInfoDialog();
				break;

			case 3:
				AudioItem item = pendingTrackItem;
				// A screen made again brings the progress dialog back without its lookup.
				if (item == null) {
					// Posted, so the dialog is removed only after showDialog has finished with it.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
				// A stream whose status page was bad before shows its basic info without a lookup.
				else if (item.type.isLive() && item.uri.equals(lastBadStreamUrl)) {
					handler.post(new Audio480798ShowBasicTrackInfo(this, item));
				}
				else if (item.type.isLive()) {
					// Live streams query their server's status; the second argument runs if that
					// fails.
					TrackLoader trackLoader = new TrackLoader(new Audio480798TrackLoaderCallback(this, item),
							new Audio480798UnableToGetInfoToast(this));
					trackInfoTask = trackLoader;
					trackLoader.execute(item.uri);
				}
				else if (item.isAsset()) {
					AssetFileTask assetFileTask = new AssetFileTask(new Audio480798TrackInfoCallback(this, item),
							new Audio480798UnableToGetInfoToast(this));
					trackInfoTask = assetFileTask;
					try {
						// The asset path joins the folder and uri, e.g. "audio" and "a.mp3" give
						// "audio/a.mp3". A missing asset, or one that cannot be opened as a
						// descriptor, falls back to basic info.
						assetFileTask.execute(getAssets().openFd(playlist.audioFolder + "/" + item.uri));
					}
					catch (IOException e) {
						handler.post(new Audio480798ShowBasicTrackInfo(this, item));
					}
				}
				else {
					// Any item that is neither live nor an asset is looked up by its uri.
					RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(
							new Audio480798TrackInfoCallback(this, item), new Audio480798UnableToGetInfoToast(this));
					trackInfoTask = remoteTrackInfoTask;
					remoteTrackInfoTask.execute(item.uri);
				}
				break;
		}
	}

	/**
	 * A live stream's info: its title with the song now playing, and its server's status.
	 */
	void showTrackInfoDialog(AudioItem item, ItemResult result)
	{
		String lineBreak = System.getProperty("line.separator");
		removeDialog(3);
		clearTrackInfoRequest();
		// Example: title "Talk" with song "News" gives "Talk", a blank line, then "News"; an empty
		// song title leaves just "Talk".
		trackInfoTitle = result.getSongTitle().length() > 0 ?
				item.title + lineBreak + lineBreak + result.getSongTitle() : item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// A status of 0 is shown as offline and any other value as online.
		trackInfoShoutcast = getString(result.status != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
				getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak +
				getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak +
				getString(R.string.metadata_max_listeners, result.maxListeners) + lineBreak +
				getString(R.string.metadata_bitrate, result.bitrate);
		trackInfoDescription = item.description;
		// Set before showDialog(2), because its preparation fills the views only while this flag
		// is true.
		showingTrackInfo = true;
		resetTrackInfoScroll();
		showDialog(2);
	}

	/**
	 * The lookup is over: a later cancel of the progress dialog no longer affects it.
	 */
	void clearTrackInfoRequest()
	{
		// A later cancel of dialog 3, or a recreated dialog 3, then finds no request and only
		// removes the dialog.
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * New track info is shown from its top.
	 */
	void resetTrackInfoScroll()
	{
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}

	/**
	 * Fills the track-info dialog's views from the track-info fields, while it is meant to be
	 * showing. Each section is hidden when its text is empty.
	 */
	void prepareTrackInfoDialog()
	{
		// Skips the fill when dialog 2 is not meant to be showing, or has never been created.
		if (!showingTrackInfo || trackInfoView == null) {
			return;
		}
		((TextView)trackInfoView.findViewById(R.id.title_text)).setText(
				TextUtils.isEmpty(trackInfoTitle) ? getString(R.string.track_has_no_title) : trackInfoTitle);
		showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
	}

	private void showSection(int headingId, int lineId, int textId, String text)
	{
		// Example: an empty year hides the year heading, line and text together; any non-empty
		// text makes all three visible.
		int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}
}

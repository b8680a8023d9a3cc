/*
 * Robolectric tests for the Audio480806 screen, launched by the inherited fixture from the class
 * passed to the super constructor. Each test either reads the playlist rows or opens the
 * track-info dialog through trackInfo and checks its fields. Tag lookups are stubbed by
 * registering metadata or an exception with the shadow metadata retriever before trackInfo is
 * called. On this screen the year slot carries the genre, and the description carries the file
 * name or stream URI.
 */
package com.lorradex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio480806Test extends ScreenTest<Audio480806>
{
	public Audio480806Test()
	{
		super(Audio480806.class);
	}

	@Test
	public void opensAndListsItsPlaylist()
	{
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Live radio", text(row(3), android.R.id.text1));
	}

	@Test
	public void showsAnAssetsTags()
	{
		// Every file-descriptor data source is mapped to the key "asset", so the tags registered
		// under that key are what the retriever returns for a track read from the assets.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Band");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Songs");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");

		Dialog info = trackInfo(0);
		assertEquals("First tone", text(info, R.id.title_text));
		assertEquals("Stub Band", text(info, R.id.artist_text));
		assertEquals("Quiet Songs", text(info, R.id.album_text));
		// The year slot is relabelled Genre on this screen and filled from the genre tag.
		assertEquals("Genre", text(info, R.id.year_heading));
		assertEquals("Folk", text(info, R.id.year_text));
		assertEquals("tone1.mp3", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void showsALiveStreamsStatus()
	{
		Dialog info = trackInfo(3);
		assertEquals("Live radio\n\nStub Band - Quiet Song", text(info, R.id.title_text));
		assertEquals("The stream is online\nListeners: 0 (0 unique)\nMost listeners at once: 0\n"
				+ "Room for 100 listeners\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
		// The description shows the stream's URI, built from the port of the fixture's server.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/stream", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void aFailingLookupShowsTheToast()
	{
		// An exception registered for the remote row's URI makes the lookup fail, so only the
		// toast appears and trackInfo returns null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(2).uri),
				new IllegalArgumentException());

		assertNull(trackInfo(2));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** Picks "Track info" from the row's context menu; returns the dialog showing after the lookup. */
	private Dialog trackInfo(int row)
	{
		contextItem(row, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// An earlier dialog may still be the latest one, so only a showing dialog counts as the
		// result.
		return dialog.isShowing() ? dialog : null;
	}

	private static String text(Dialog dialog, int id)
	{
		return text(dialog.getWindow().getDecorView(), id);
	}
}

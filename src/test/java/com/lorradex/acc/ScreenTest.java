package com.lorradex.acc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import server.TrackServer;

/**
 * A screen started from the launcher, with its remote tracks on this test's stub server, and what
 * its user does with it: taps, menu items, a row's context menu, a dialog's buttons.
 */
abstract class ScreenTest<T extends Activity>
{
	final Host host = new Host();
	private final Class<T> screenClass;
	TrackServer server;
	ActivityController<T> controller;
	T screen;
	RecyclerView list;

	ScreenTest(Class<T> screenClass)
	{
		this.screenClass = screenClass;
	}

	@Before
	public void launch() throws Exception
	{
		server = new TrackServer(0, new File("src/test/tracks"), "Stub Band - Quiet Song.mp3");
		server.start();
		controller = host.launch(screenClass);
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
		// the remote tracks come from this test's server
		for (int i = 2; i < 4; i++)
			item(i).uri = item(i).uri.replace(":8089/", ":" + server.getPort() + "/");
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	AudioItem item(int position)
	{
		return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
	}

	/** The row of the track, scrolled into view. */
	View row(int position)
	{
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	AudioService player()
	{
		return host.service(AudioService.class);
	}

	void click(int viewId)
	{
		screen.findViewById(viewId).performClick();
		host.settle();
	}

	void menu(int itemId)
	{
		shadowOf(screen).clickMenuItem(itemId);
		host.settle();
	}

	/** The item of the group in a row's context menu, or null. */
	MenuItem rowItem(int position, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		int index = menu.findGroupIndex(group);
		return index < 0 ? null : menu.getItem(index);
	}

	/** Opens a row's context menu and picks the item of the group. */
	boolean contextItem(int position, int group)
	{
		MenuItem item = rowItem(position, group);
		if (item != null)
		{
			screen.onContextItemSelected(item);
			host.settle();
		}
		return item != null;
	}

	static String text(View parent, int viewId)
	{
		return ((TextView) parent.findViewById(viewId)).getText().toString();
	}

	/** The text of a view on the screen. */
	String shown(int viewId)
	{
		return text(screen.getWindow().getDecorView(), viewId);
	}

	/** Presses a button of the dialog on top. */
	void answer(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.settle();
	}
}

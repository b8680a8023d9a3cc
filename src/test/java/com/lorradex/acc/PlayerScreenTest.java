package com.lorradex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ServiceConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** What the four screens that bind the player share: a rotation during a lookup, a lost player. */
abstract class PlayerScreenTest<T extends Activity> extends ScreenTest<T>
{
	PlayerScreenTest(Class<T> screenClass)
	{
		super(screenClass);
	}

	/** Asks for the first asset's track info and turns the screen before the lookup runs. */
	@Test
	public void anAssetsTrackInfoAskedJustBeforeARotationShowsAfterIt()
	{
		screen.onContextItemSelected(rowItem(0, 6));
		controller.recreate();
		host.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertSame(controller.get(), info.getOwnerActivity());
		assertTrue(info.isShowing());
		assertEquals("First tone", text(info.getWindow().getDecorView(), R.id.title_text));
	}

	/**
	 * The player service goes away unexpectedly; the screen lets go of it when stopped and binds
	 * again when started.
	 */
	@Test
	public void aStoppedScreenLetsGoOfAPlayerThatWentAway()
	{
		ShadowApplication device = shadowOf(host.app);
		ServiceConnection player = device.getBoundServiceConnections().get(0);
		player.onServiceDisconnected(new ComponentName(host.app, AudioService.class));
		controller.pause().stop();
		assertTrue(device.getUnboundServiceConnections().contains(player));
		controller.restart().resume();
		host.settle();
		assertTrue(device.getBoundServiceConnections().contains(player));
	}
}

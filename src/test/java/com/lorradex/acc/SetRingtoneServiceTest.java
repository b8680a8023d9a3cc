/*
 * Runs the ringtone service's intent handler for one asset track and one sound type. It records
 * which of the two result broadcasts the service sends, then checks the system's default sound for
 * that type. A found track must become a readable default sound with a RINGTONE_SET broadcast. A
 * missing file must send ERROR and leave the default unset.
 */
package com.lorradex.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String PREFIX = "com.lorradex.acc.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp()
	{
		Host.forgetBroadcastReceivers();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// A local broadcast whose intent carries the default category would not match a filter
		// that lacks it, so the category is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Only the part after the shared prefix is kept, so the list prints as
				// [RINGTONE_SET] or [ERROR].
				broadcasts.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	private void setSound(String file, int type)
	{
		// Each extra key carries the same prefix as the actions. The track is an asset named by
		// file inside the Audio480793 folder.
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "First tone", "", AudioItem.TrackType.ASSET))
				.putExtra(PREFIX + "AUDIO_FOLDER", "Audio480793")
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// create() runs the service's setup. The handler is then called directly on the test
		// thread, so the work is done before this line returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Local broadcasts are delivered on the main looper, so it is idled before the list is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAssetTrackBecomesTheNotificationSound() throws Exception
	{
		setSound("tone1.mp3", RingtoneManager.TYPE_NOTIFICATION);

		assertEquals("[RINGTONE_SET]", broadcasts.toString());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		// The default sound's URI must resolve through the content resolver to stored audio.
		try (InputStream in = context.getContentResolver().openInputStream(sound))
		{
			// The size expected for the copied asset.
			assertEquals(4640, in.available());
		}
	}

	@Test
	public void aTrackWithoutAudioIsAnError()
	{
		setSound("missing.mp3", RingtoneManager.TYPE_RINGTONE);

		assertEquals("[ERROR]", broadcasts.toString());
		// A failed run must leave the ringtone default unset, so no URI is found.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}

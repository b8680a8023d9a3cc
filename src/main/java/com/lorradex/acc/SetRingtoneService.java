/*
 * Runs on the IntentService worker thread, one intent at a time: opens the track's audio, picks
 * the shared folder from the requested sound type, inserts a MediaStore audio row flagged for that
 * type, copies the bytes into the row's file, then makes the row's uri the default for the type. A
 * single result broadcast ends every run: RINGTONE_SET once the default is set, ERROR after any
 * IOException on the way.
 */
package com.lorradex.acc;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager type):
 * copies its audio into the shared folder for that kind of sound, registers the copy with
 * MediaStore and sets it with RingtoneManager. Broadcasts RINGTONE_SET when done, else ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.lorradex.acc.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra falls back to the ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step up to setting the default succeeds.
		String result = "ERROR";

		// Assets are read from the folder named by AUDIO_FOLDER and other tracks over their URL;
		// try-with-resources closes the input on both paths.
		try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream())
		{
			// Any type other than alarm or notification goes to the ringtones folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// The copy keeps the uri's last segment as its name, e.g. "tones/first.mp3" gives
			// "first.mp3".
			String name = Uri.parse(item.uri).getLastPathSegment();
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// Since Android 10 MediaStore makes the shared file; before, the app writes it itself.
			if (scoped)
			{
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			}
			else
			{
				// The public folder may not exist yet, and FileOutputStream cannot create missing
				// parents.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}

			// The row is inserted before any byte is written; a null uri becomes an IOException,
			// so the run ends with ERROR.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
				throw new IOException("MediaStore did not take " + name);

			// On Q and later the bytes go through the uri MediaStore returned; earlier, straight
			// into the file whose path was stored in DATA.
			try (OutputStream out = scoped ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; )
					out.write(buffer, 0, count);
			}

			// Only reached once the copy has finished without an exception.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "RINGTONE_SET";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Sent through LocalBroadcastManager, so only receivers in this process get PREFIX +
		// "RINGTONE_SET" or PREFIX + "ERROR".
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
	}
}

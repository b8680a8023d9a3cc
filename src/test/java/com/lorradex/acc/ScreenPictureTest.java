/*
 * Launches each listed screen in turn and checks that its playlist adapter holds four tracks and
 * that all four rows are laid out. It then draws the window's root view into a bitmap and writes
 * it as a PNG named after the screen.
 */
package com.lorradex.acc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts each screen from the launcher as a person would, waits until its playlist shows and
 * saves a picture of its window in target/screens/. -Dscreen=Audio480787 takes one screen only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenPictureTest
{
	/**
	 * Simple names of the activity classes, resolved in the same package at launch.
	 */
	private static final String[] SCREENS = { "Audio480787", "Audio480793", "Audio480798", "Audio480803", "Audio480806", "Audio480813" };

	@Test
	public void eachScreenOpensWithItsPlaylist() throws Exception
	{
		for (String name : SCREENS)
		{
			// With no property set, the default is the name itself, so every screen passes; with
			// -Dscreen=Audio480793, every other name differs and is skipped.
			if (!name.equals(System.getProperty("screen", name)))
				continue;

			// asSubclass throws ClassCastException if the named class is not an Activity, and
			// get() takes the started activity from the launch result.
			Activity screen = new Host().launch(Class.forName("com.lorradex.acc." + name).asSubclass(Activity.class)).get();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			// The screen name is the failure message, so a failed run tells which screen broke.
			assertEquals(name, 4, list.getAdapter().getItemCount());
			// Adapter count alone only proves the data; the child count proves that all four rows
			// were actually laid out in the window.
			assertEquals(name, 4, list.getChildCount());
			save(screen.getWindow().getDecorView(), new File("target/screens/" + name + ".png"));
		}
	}

	private static void save(View window, File file) throws IOException
	{
		// The size is the window's laid-out size, so the picture matches what was drawn on screen.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The folder is created on the first run; an existing folder is left as is.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality argument has no effect here.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

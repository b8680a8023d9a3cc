package com.lorradex.acc;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio480787Test
{
	private final Host host = new Host();

	@Test
	public void opensAndListsItsPlaylist()
	{
		Audio480787 screen = host.launch(Audio480787.class).get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getItemCount());
	}
}

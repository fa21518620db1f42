/*
 * Tests the share action: a menu item is sent to the activity's context-menu or options handler,
 * and the test reads the text of the ACTION_SEND intent the activity starts. The playlist comes
 * from the list's adapter, so edits to it change what the screen shares.
 */
package com.fenviro.mohamedfouad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShareTest
{
	private Audio508951 activity;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		activity = new Services().startScreen(null).get();
		playlist = ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private String shared(MenuItem item)
	{
		// Group 4 items come from a row's context menu; anything else, such as a RoboMenuItem
		// whose group is 0, goes through the options handler.
		if (item.getGroupId() == 4)
			activity.onContextItemSelected(item);
		else
			activity.onOptionsItemSelected(item);
		// Takes the started activity off the queue; if nothing was started, this is null and the
		// next line throws NullPointerException.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareDescribesTheCurrentItemThenARemoteRowThenTheScreen()
	{
		playlist.setCurrentIndex(1);
		// Artist and year are set directly on the current item and appear as "(Ann, 2020)" after
		// the title.
		playlist.getItem(1).artist = "Ann";
		playlist.getItem(1).year = "2020";
		assertEquals("Listening to Evening Walk (Ann, 2020)", shared(new RoboMenuItem(R.id.share)));

		MenuItem row = Services.offered(Services.rowMenu(activity, 2), 4);
		assertEquals("Listening to Morning Talk https://audio.example.com/episodes/morning_talk.mp3", shared(row));

		// With no items and no current index, the text falls back to the screen's own name,
		// "Audio".
		playlist.items.clear();
		playlist.setCurrentIndex(-1);
		assertEquals("Listening to Audio", shared(new RoboMenuItem(R.id.share)));
	}
}

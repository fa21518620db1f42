/*
 * Checks the screen's first and second start. The first start shows the title, no track and one
 * row per sample title, and writes the playlist file. The second start reads that file back, and
 * refresh then shows a progress view until the list is rebuilt from the sample tracks.
 */
package com.fenviro.mohamedfouad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio508951Test
{
	@Test
	public void startShowsTitleNoTrackAndOneRowPerSampleTrack()
	{
		Audio508951 activity = new Services().startScreen(null).get();

		assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
		assertEquals("No track", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio508951_track_titles);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		// A RecyclerView creates no child views until it is measured and laid out, so
		// getChildAt(0) needs this fixed 480 by 800 pass.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(titles[0], ((TextView)list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertTrue(activity.getFileStreamPath("Audio508951_playlist.json").exists());
	}

	@Test
	public void aSecondStartLoadsTheSavedListAndRefreshShowsProgressUntilExpanded() throws Exception
	{
		Services services = new Services();
		ActivityController<Audio508951> first = services.startScreen(null);
		first.pause().stop().destroy();
		services.runAll();
		File file = first.get().getFileStreamPath("Audio508951_playlist.json");
		// Renaming a title in the saved file shows whether the second start read the file or
		// rebuilt the list.
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath())).replace("Sample Tone", "Saved Tone").getBytes());

		Audio508951 activity = services.startScreen(null).get();
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		assertEquals("Saved Tone", ((PlaylistAdapter)list.getAdapter()).playlist.getItem(0).title);

		MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.getActionView() != null);
		services.runAll();
		// The action view is cleared once the queued work finishes, and the sample title is back,
		// so refresh did not use the saved file.
		assertEquals(null, refresh.getActionView());
		assertEquals("Sample Tone", ((PlaylistAdapter)list.getAdapter()).playlist.getItem(0).title);
	}
}

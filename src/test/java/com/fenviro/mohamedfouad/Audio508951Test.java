package com.fenviro.mohamedfouad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio508951Test
{
	@Test
	public void startShowsTitleNoTrackAndOneRowPerSampleTrack()
	{
		Services services = new Services();
		services.bindable(AudioService.class, "com.fenviro.mohamedfouad.audio.action.START", AudioService.ACTION_PLAY);
		services.bindable(AudioCacheService.class);
		ActivityController<Audio508951> controller = Robolectric.buildActivity(Audio508951.class).setup();
		services.runAll();
		Audio508951 activity = controller.get();

		assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
		assertEquals("No track", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio508951_track_titles);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(titles[0], ((TextView)list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertTrue(activity.getFileStreamPath("Audio508951_playlist.json").exists());
	}
}

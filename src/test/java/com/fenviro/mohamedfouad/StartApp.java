/*
 * Launches the screen with a launcher intent after Services has bound the player and cache, and
 * lays out the window at 480x800 itself. It then prints the title, track, times, control states
 * and visible rows, and draws the window into a bitmap that it writes as a PNG. It makes no
 * assertions, so it fails only on an exception.
 */
package com.fenviro.mohamedfouad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the launcher does (README: mvn -B -q test -Dtest=StartApp), prints what the
 * screen shows and writes a screenshot to target/audio508951.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws IOException
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Audio508951 activity = new Services().startScreen(launch).get();

		View screen = activity.getWindow().getDecorView();
		// Measure and layout give the window a size, which draw needs and which makes the list
		// create its rows.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);

		System.out.println("title:    " + activity.getSupportActionBar().getTitle());
		System.out.println("track:    " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
			+ " / " + text(activity, R.id.time_total));
		System.out.println("controls: play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause)
			+ ", seek bar " + (activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled"));
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		// Only the rows laid out within the 800 px height are printed.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			System.out.println("row " + (i + 1) + ":    " + ((TextView)row.findViewById(R.id.title)).getText() + " - "
				+ ((TextView)row.findViewById(R.id.description)).getText());
		}

		// A bitmap the same size as the layout; native graphics mode makes draw produce real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory and throws FileNotFoundException if there
		// is no target folder.
		try (FileOutputStream out = new FileOutputStream("target/audio508951.png"))
		{
			// PNG is lossless, so Android ignores the quality value.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/audio508951.png");
	}

	private static String text(Audio508951 activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static String shown(Audio508951 activity, int id)
	{
		// INVISIBLE and GONE both print as hidden.
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}

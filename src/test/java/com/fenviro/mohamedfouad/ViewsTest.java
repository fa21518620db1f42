/*
 * Tests the app's custom views and Glide setup: the screen's DetachingRecyclerView must drop its
 * adapter when the activity is destroyed, and AspectRatioImageView is measured under different
 * aspectFit, widthRatio and relativeTo settings. The last test checks that Glide finds
 * GlideConfiguration in the manifest.
 */
package com.fenviro.mohamedfouad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void theScreensListIsADetachingRecyclerViewThatDropsItsAdapter()
	{
		ActivityController<Audio508951> controller = new Services().startScreen(null);
		DetachingRecyclerView list = (DetachingRecyclerView)controller.get().findViewById(R.id.recycler);
		assertTrue(list.getAdapter() != null);
		// Walks the activity through pause, stop and destroy, after which the list must hold no
		// adapter.
		controller.pause().stop().destroy();
		assertNull(list.getAdapter());
	}

	/**
	 * Measures a 200x100 image within the bounds, inside an ancestor with the id recycler and a
	 * 400x400 size, which is shown in a window.
	 */
	private AspectRatioImageView measured(String fit, String widthRatio, String relativeTo, int boundWidth, int boundHeight)
	{
		// The attributes are given as strings, as they would be written in XML.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit)
			.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.relativeTo, relativeTo).build();
		AspectRatioImageView view = new AspectRatioImageView(context, attrs);
		// A ShapeDrawable with a 200x100 intrinsic size gives a 2:1 image without needing a file.
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		FrameLayout ancestor = new FrameLayout(context);
		ancestor.setId(R.id.recycler);
		ancestor.addView(view);
		// Putting the ancestor into an activity's window lets the view's search for relativeTo go
		// up through its parents to the window.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor, new ViewGroup.LayoutParams(400, 400));
		view.measure(View.MeasureSpec.makeMeasureSpec(boundWidth, View.MeasureSpec.AT_MOST),
			View.MeasureSpec.makeMeasureSpec(boundHeight, View.MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void anImageFittingBothWaysKeepsItsAspectRatioWithinTheBounds()
	{
		// Within 300x300, the 2:1 image becomes 300 wide and 150 high; a widthRatio of 1 against
		// the 400 px ancestor caps at 400, which does not limit it.
		AspectRatioImageView view = measured("width|height", "1", "@id/recycler", 300, 300);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void onlyTheRelativeAncestorCapsTheWidth()
	{
		// A ratio of 0.5 against the 400 px ancestor caps the width at 200, below the 300 bound,
		// so the image is 200x100.
		AspectRatioImageView view = measured("width|height", "0.5", "@id/recycler", 300, 300);
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());

		// an id that no ancestor has, up to the window, caps nothing
		view = measured("width|height", "0.5", "@id/toolbar", 300, 300);
		// With no matching ancestor, only the 300 bound limits the width.
		assertEquals(300, view.getMeasuredWidth());
	}

	@Test
	public void fittingTheWidthAloneSetsTheHeightFromIt()
	{
		// The height of 150 follows from the 300 width, even though it exceeds the 40 px bound.
		AspectRatioImageView view = measured("width", "1", "@id/recycler", 300, 40);
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesFullColour() throws Exception
	{
		// The parser reads the GlideModule entries from the app's manifest meta-data; the first
		// one must be GlideConfiguration.
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		Glide glide = Glide.get(context);
		// Glide keeps the decode format in a private field, so it is read by reflection;
		// PREFER_ARGB_8888 means full-colour decoding.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}
}

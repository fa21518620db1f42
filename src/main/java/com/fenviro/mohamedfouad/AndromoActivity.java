/*
 * Gives every screen one creation sequence: subclasses supply the content and answer the abstract
 * questions, then onCreate installs the layout's toolbar as the action bar, turns on the Up arrow
 * when a parent is reachable, and schedules a delayed ad callback that onDestroy cancels. After
 * creation, onPostCreate reports the toolbar swatch to subclasses. ParentResolver answers the
 * reachability question from the parent class names a screen lists.
 */
package com.fenviro.mohamedfouad;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through {@link #setContentView()}, makes the layout's
 * toolbar the action bar, reports the toolbar's colours through {@link #onToolbarSwatchReady} and
 * gives the ad space a second chance to load through {@link #onDelayedAdLoad()}.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	private static final long DELAYED_AD_LOAD_MILLIS = 3000L;

	/**
	 * A handler created without a looper binds to the constructing thread, which for a screen is
	 * the main thread, so the delayed callback runs there.
	 */
	private final Handler adHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen's parent, one of the classes named by getParentClassNamesArray, is
	 * part of this app and so reachable through the Up button.
	 */
	public static class ParentResolver
	{
		/**
		 * Returns true on the first listed parent, other than the screen's own class, that the
		 * class loader can find; screens outside this base class and an empty list give false.
		 */
		public boolean isReachable(Activity activity, String style)
		{
			if (!(activity instanceof AndromoActivity))
				return false;
			String[] names = ((AndromoActivity)activity).getParentClassNamesArray();
			String own = activity.getClass().getName();
			for (String name : names)
			{
				// A bare name such as Home is joined to the app's package name, while a fully
				// qualified name is used as is.
				String className = name.startsWith(".") || name.indexOf('.') < 0 ? activity.getPackageName() + "." + name : name;
				// Skipping the screen's own class keeps a screen from counting itself as its own
				// parent.
				if (className.equals(own))
					continue;
				try
				{
					// The lookup only tests presence; a missing class moves the loop on to the
					// next name.
					Class.forName(className);
					return true;
				}
				catch (ClassNotFoundException e)
				{
					// not in this app
				}
			}
			return false;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	/**
	 * Called once the toolbar is set up with its background colour and its title colour; -1 stands
	 * for a colour that is not known.
	 */
	protected void onToolbarSwatchReady(int bgColor, int titleColor)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Content must be set before the toolbar lookup, because findViewById searches the layout
		// that this call installs.
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			// A layout without a toolbar view keeps whatever action bar the theme provides.
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		// The Up arrow needs both an action bar, from the theme or the toolbar, and a reachable
		// parent.
		if (actionBar != null && isParentReachable())
			actionBar.setDisplayHomeAsUpEnabled(true);
		// Cancelled in onDestroy, so a screen closed within three seconds never gets the callback.
		adHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Only the background colour is known at this point, passed as the value ThemeUtils gives
		// for colorPrimary.
		if (isToolbarEnabled())
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	protected void onDestroy()
	{
		// Removing the pending callback before the framework's teardown keeps the handler from
		// calling into a destroyed screen.
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	public void setToolbarTitle(int titleId)
	{
		// Sets both the window title and the action bar title so they agree when a toolbar
		// replaced the theme's bar.
		setTitle(titleId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleId);
	}

	/**
	 * Finishes a screen's options menu once it has inflated its own items; the menu is shown when
	 * it has any item, or always when forceShow is set.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean forceShow)
	{
		// For example, a menu whose inflated items are all hidden returns false unless forceShow
		// is true.
		return super.onCreateOptionsMenu(menu) && (forceShow || menu.hasVisibleItems());
	}
}

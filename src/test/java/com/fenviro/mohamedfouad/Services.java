/*
 * The running map is shared by bindable, startScreen and run, so a bound service also receives the
 * commands later sent to its class. A Services object must be constructed before any broadcast is
 * recorded, because its constructor replaces the static LocalBroadcastManager. startScreen binds
 * the services before building the activity so that its bindService calls resolve, then runAll
 * drains what was started. The static helpers record broadcasts, open row menus and idle the main
 * looper.
 */
package com.fenviro.mohamedfouad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the app's services in tests: creates them, hands them the intents
 * that were started, binds the running ones, and lets the main looper deliver what they broadcast.
 */
final class Services
{
	/**
	 * Holds one instance for each bound or started service class, except IntentServices, so that
	 * later commands reach the same object.
	 */
	private final Map<Class<?>, Service> running = new HashMap<>();
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * A test starts a new process: what the last test left in static fields, which Robolectric
	 * keeps from test to test, is cleared.
	 */
	Services()
	{
		// Clearing the private instance makes getInstance build a new manager, which drops the
		// receivers of earlier tests; if the field is missing, getDeclaredField throws, and this
		// becomes an AssertionError.
		clearStatic(LocalBroadcastManager.class, "mInstance");
		clearStatic(AudioCacheService.class, "cacheMaps");
		Audio508951_PlaylistManager.setCurrentPlaylist(null);
	}

	private static void clearStatic(Class<?> type, String name)
	{
		try
		{
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// A null receiver works only because these fields are static.
			field.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	AudioService player;
	AudioCacheService cache;

	/**
	 * Binds the screen's player and cache services, then starts the screen with intent (null for
	 * a plain start) and runs what it starts.
	 */
	ActivityController<Audio508951> startScreen(Intent intent)
	{
		// Binding happens once per Services object, so a second startScreen reuses the same player
		// and cache.
		if (player == null)
		{
			// Registered for the plain intent and for both actions, so a bindService call using
			// either action reaches this instance.
			player = bindable(AudioService.class, "com.fenviro.mohamedfouad.audio.action.START", AudioService.ACTION_PLAY);
			cache = bindable(AudioCacheService.class);
		}
		// setup drives the activity through create, start, resume and visible; runAll then handles
		// what it started.
		ActivityController<Audio508951> controller = Robolectric.buildActivity(Audio508951.class, intent).setup();
		runAll();
		return controller;
	}

	/**
	 * Creates a service that clients bind to, and registers it for bindService with no action and
	 * with each of actions.
	 */
	<T extends Service> T bindable(Class<T> type, String... actions)
	{
		T service = Robolectric.buildService(type).create().get();
		running.put(type, service);
		ComponentName name = new ComponentName(app, type);
		// The binder from onBind(null) is what Robolectric hands to the client's
		// ServiceConnection.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, service.onBind(null));
		for (String action : actions)
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, service.onBind(null));
		return service;
	}

	/**
	 * Runs every started intent, and those they start, until none is left; IntentServices handle
	 * theirs at once on this thread. An intent without an action to a bound service is a bind.
	 */
	void runAll()
	{
		// Idles first so work posted by the caller is done before polling, and again after each
		// intent because a command may broadcast or start more services; the loop never ends if
		// services keep starting one another.
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			run(intent);
			idle();
		}
	}

	@SuppressWarnings("unchecked")
	private void run(Intent intent)
	{
		try
		{
			// The intent must name a component: an implicit intent gives null here and throws
			// NullPointerException.
			Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
			Service service = running.get(type);
			// Robolectric lists a bound intent among the started ones; a bind carries no command
			if (service != null && intent.getAction() == null)
				return;
			if (service == null)
			{
				// A new service is built with the first intent; IntentServices are rebuilt for
				// every intent and never cached.
				service = Robolectric.buildService(type, intent).create().get();
				if (!(service instanceof IntentService))
					running.put(type, service);
			}
			if (service instanceof IntentService)
			{
				// onHandleIntent is protected in IntentService; invoking the method declared there
				// dispatches to the subclass override, and it runs on the test thread rather than
				// on a worker thread.
				java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			}
			else
				service.onStartCommand(intent, 0, 1);
		}
		catch (ReflectiveOperationException e)
		{
			// This also catches InvocationTargetException, so an exception thrown inside the
			// handler fails the test as an AssertionError.
			throw new AssertionError(e);
		}
	}

	/**
	 * Collects the local broadcasts of the default category sent under actions, in order.
	 */
	static List<Intent> recordBroadcasts(String... actions)
	{
		final List<Intent> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// An intent matches only if each of its categories is in the filter, so this lets through
		// broadcasts that carry CATEGORY_DEFAULT; broadcasts without any category match as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers on whatever manager instance is current, which is why new Services() has to
		// come first.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// The list is filled later, while the main looper idles, and not by the time this returns.
		return broadcasts;
	}

	/**
	 * Opens the context menu of a row of the screen's list, as a long press does.
	 */
	static Menu rowMenu(Audio508951 activity, int row)
	{
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		// Without measure and layout at 480x800, the RecyclerView creates no child rows and
		// getChildAt returns null; only rows that fit on that screen can be chosen.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Fills the menu through the view's context-menu creation, as a long press would, but
		// without a real press.
		list.getChildAt(row).createContextMenu(menu);
		return menu;
	}

	/**
	 * The item of a row's menu whose group is group, the action; null where the menu offers none.
	 */
	static MenuItem offered(Menu menu, int group)
	{
		// Returns the first item in the group; any later items in the same group are ignored.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	/**
	 * Chooses the action group from the context menu of a row, which must offer it.
	 */
	static void chooseRowAction(Audio508951 activity, int group, int row)
	{
		MenuItem item = offered(rowMenu(activity, row), group);
		if (item == null)
			throw new AssertionError("row " + row + " offers no action " + group);
		// Goes straight to the activity's handler, as choosing the item would.
		activity.onContextItemSelected(item);
	}

	static void idle()
	{
		// Runs the tasks that are due on the main looper, which includes local broadcast delivery.
		ShadowLooper.idleMainLooper();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Tests the row actions that set a track as a system sound by choosing them from a row's context
 * menu, faking the WRITE_SETTINGS app-op and the storage permission through Robolectric shadows,
 * and running the services the screen starts. Broadcasts from SetRingtoneService are collected in
 * results. The action groups (2 and 3) pick what to set, and the row picks the track.
 */
package com.fenviro.mohamedfouad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	private Services services;
	private Audio508951 activity;
	private List<Intent> results;

	@Before
	public void setUp()
	{
		// Makes the external storage state read as mounted for any code that checks it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		services = new Services();
		activity = services.startScreen(null).get();
		// The recorder is registered after the screen has started, so results only holds
		// broadcasts caused by the test's own actions.
		results = Services.recordBroadcasts(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this uid and package: MODE_ALLOWED grants it and
	 * MODE_ERRORED denies it.
	 */
	private void canWriteSettings(int mode)
	{
		AppOpsManager appOps = (AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), mode);
	}

	private void select(int group, int row)
	{
		// Goes through the long-press menu and throws AssertionError if the row does not offer the
		// group.
		Services.chooseRowAction(activity, group, row);
		Services.idle();
	}

	@Test
	public void withBothPermissionsTheFirstRowBecomesTheDefaultAlarm()
	{
		canWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		select(3, 0);
		// Runs the service the menu action started, which then sends its broadcast.
		services.runAll();
		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0).getAction());
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
		// Strips the trailing /number from the alarm URI, so any media row under the external
		// audio collection is accepted.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Uri.parse(alarm.toString().replaceFirst("/\\d+$", "")));
	}

	@Test
	public void withoutWriteSettingsTheSystemScreenIsAskedThenStorageDeniedStartsNothing()
	{
		// With WRITE_SETTINGS denied, the action shows a dialog, and its positive button must open
		// the system's manage-write-settings screen for a result.
		canWriteSettings(AppOpsManager.MODE_ERRORED);
		select(2, 0);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Services.idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

		// The op is granted before the result comes back, as if the user had switched it on; the
		// screen then asks for storage permission.
		canWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		// Passes 2 as the request code and -1, PackageManager.PERMISSION_DENIED, as the result,
		// after which no service may run and no broadcast may arrive.
		activity.onRequestPermissionsResult(2, asked, new int[]{-1});
		services.runAll();
		assertTrue(results.isEmpty());
	}

	@Test
	public void aLiveStreamGivesItsToastAndAFailingCopyBroadcastsError()
	{
		canWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 3 is a live stream: it gets a toast, and no service may be started for it.
		select(2, 3);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// Row 1's copy fails in this environment, which must end in BROADCAST_ERROR.
		select(2, 1);
		services.runAll();
		assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0).getAction());
	}
}

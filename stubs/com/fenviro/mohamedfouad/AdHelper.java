package com.fenviro.mohamedfouad;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and keeps the ad space
 * hidden.
 */
final class AdHelper
{
	private AdHelper()
	{
	}

	static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
	}

	static void notifyRestart()
	{
	}
}

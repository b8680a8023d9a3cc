/*
 * Stand-in for the ad service the screens call: it shows no ad. The ad space stays hidden.
 */
package com.lorradex.acc;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager
{
	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
	}

	public static void reset()
	{
	}
}

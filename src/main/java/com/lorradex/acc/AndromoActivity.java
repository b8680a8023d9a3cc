package com.lorradex.acc;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the screen's layout and its toolbar, and holds the hooks
 * the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Tells whether one of a screen's parent screens is in the app, so that up navigation works. */
	static class ParentChecker
	{
		boolean isReachable(Activity activity, String key)
		{
			for (String className : ((AndromoActivity) activity).getParentClassNamesArray())
			{
				try
				{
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

	/** Sets the screen's layout; onCreate calls it before the screen looks up its views. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				actionBar.hide();
		}
	}

	/** The toolbar's colour is known once the screen is set up: it is the theme's primary colour. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
	}

	public void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/** Finishes a screen's options menu; the screens pass false for addSharedItems. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * @param lightColor the toolbar's colour, or -1 for none
	 * @param darkColor the colour for the controls on it, or -1 to take it from the toolbar theme
	 */
	protected void onToolbarSwatchReady(int lightColor, int darkColor)
	{
	}

	/** Called when an ad may be loaded again; nothing in the app calls it. */
	public void onDelayedAdLoad()
	{
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics()
	{
		return getClass().getSimpleName();
	}
}

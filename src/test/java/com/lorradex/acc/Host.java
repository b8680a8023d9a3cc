package com.lorradex.acc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric standing for the device: it starts a screen as the launcher does and runs the
 * services the app starts and binds, with a player whose tracks last 30 seconds.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	/** The app's AsyncTasks, run in turn by settle. */
	private final PausedExecutorService tasks = new PausedExecutorService();

	Host()
	{
		forgetBroadcastReceivers();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		ComponentName audio = new ComponentName(app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(audio, create(AudioService.class).onBind(null));
		Intent cache = new Intent("com.lorradex.acc.AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), create(AudioCacheService.class).onBind(cache));
	}

	/** The receivers of earlier tests' screens and services must not hear this test's broadcasts. */
	static void forgetBroadcastReceivers()
	{
		try
		{
			java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private Service create(Class<? extends Service> type)
	{
		services.put(type, Robolectric.buildService(type).create().get());
		return services.get(type);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		return (T) services.get(type);
	}

	/** Starts the screen from its launcher entry and runs what it starts. */
	<T extends Activity> ActivityController<T> launch(Class<T> screen)
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		boolean listed = false;
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0))
			listed |= entry.activityInfo.name.equals(screen.getName());
		assertTrue(screen.getName() + " has a launcher entry", listed);

		ActivityController<T> controller = Robolectric.buildActivity(screen, launcher.setClassName(app, screen.getName())).setup();
		settle();
		return controller;
	}

	/** Runs the main looper, the started services and the background tasks until the app is quiet. */
	void settle()
	{
		for (boolean busy = true; busy; )
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null)
				run(intent);
			busy = intent != null | tasks.runAll() > 0;
		}
	}

	private void run(Intent intent)
	{
		try
		{
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type))
			{
				IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
				Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				onHandleIntent.setAccessible(true);
				onHandleIntent.invoke(service, intent);
			}
			else
			{
				if (!services.containsKey(type))
					create(type.asSubclass(Service.class));
				services.get(type).onStartCommand(intent, 0, 1);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}

package com.lorradex.acc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric standing for the device: it starts a screen as the launcher does and runs the
 * services the app starts and binds, with a player whose tracks last 30 seconds. It keeps a
 * screen's managed dialogs and answers its permission requests as the device does.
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

	/**
	 * Answers the permission request the screen started, as the system does once its user allows
	 * or denies it: the permissions are granted or not, and the result comes back through the
	 * request, which ends it.
	 */
	void answerPermissionRequest(Activity screen, boolean allow)
	{
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow)
			shadowOf(app).grantPermissions(names);
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		settle();
	}

	/**
	 * Managed dialogs as the device keeps them (Robolectric's own shadow keeps them apart from the
	 * activity): each show prepares the dialog again, removing one closes it, and the showing ones
	 * are saved with the activity's state and shown again when it is made again.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity
	{
		@ForType(value = Activity.class, direct = true)
		interface Device
		{
			boolean showDialog(int id, Bundle args);

			void dismissDialog(int id);

			void removeDialog(int id);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args)
		{
			return reflector(Device.class, realActivity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id)
		{
			reflector(Device.class, realActivity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id)
		{
			reflector(Device.class, realActivity).removeDialog(id);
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

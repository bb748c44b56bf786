package com.selsavia.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.selsavia.mp3.stubs.RadioServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does Android's part for the app on Robolectric: opens the launcher activity, creates each service
 * the app starts or binds, hands it its intents and answers binds with its binder, runs AsyncTasks
 * and IntentService work, and plays the device (storage mounted, a Wi-Fi network, tracks that last
 * ten seconds). The stand-in radio server serves the remote tracks on localhost:8765.
 */
final class Host
{
	static final int TRACK_MILLIS = 10000;

	final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	final PausedExecutorService tasks = new PausedExecutorService();
	final Set<Class<?>> started = new HashSet<>();
	private final List<ServiceConnection> bindings = new ArrayList<>();
	ActivityController<Audio446191> controller;
	Audio446191 activity;
	private int startId;

	static Host start()
	{
		Host host = new Host();
		host.open(Robolectric.buildActivity(Audio446191.class));
		return host;
	}

	Host()
	{
		// The support library's LocalBroadcastManager outlives a test: a new app gets a new one
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		try {
			RadioServer.start(8765, new File("stubs/radio"));
		} catch (BindException e) {
			// Already serving for an earlier test
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Binds are answered with the services' binders: the cache service's START intent, and any
		// other (the player's) with the player's
		app.setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
				service(AudioService.class).onBind(null));
		Intent cacheIntent = new Intent("com.selsavia.mp3.AudioCache.action.START", null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
		app.setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
				service(AudioCacheService.class).onBind(cacheIntent));
	}

	void open(ActivityController<Audio446191> activityController)
	{
		controller = activityController;
		activity = controller.setup().get();
		settle();
	}

	/**
	 * Leaves the screen (Home): the activity stops and unbinds, and a service that was only bound
	 * is destroyed, as Android does.
	 */
	void leave()
	{
		controller.pause().stop();
		for (Class<?> type : services.keySet().toArray(new Class<?>[0]))
			if (!started.contains(type))
				services.remove(type).destroy();
		settle();
	}

	/**
	 * The live instance of a service, created on first use.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		ServiceController<? extends Service> service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create();
			services.put(type, service);
		}
		return (T) service.get();
	}

	/**
	 * Runs everything that is due until nothing is left: the main looper, intents for services,
	 * IntentService threads and AsyncTasks. An IntentService that stopped itself is destroyed, as
	 * the system does.
	 */
	void settle()
	{
		for (int round = 0; round < 500; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> intents = new ArrayList<>();
			Intent intent;
			while ((intent = app.getNextStartedService()) != null)
				intents.add(intent);
			// Robolectric lists each bind among the started intents too, where Android starts
			// nothing: the service's last intent is a new binding's own
			for (ComponentName bound : newBindings())
				for (int i = intents.size() - 1; i >= 0; i--)
					if (bound.equals(intents.get(i).getComponent())) {
						intents.remove(i);
						break;
					}
			for (Intent started : intents)
				deliver(started);
			boolean worked = !intents.isEmpty();
			for (Class<?> type : services.keySet().toArray(new Class<?>[0])) {
				Service service = services.get(type).get();
				if (!(service instanceof IntentService))
					continue;
				Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(looper).idle();
				if (shadowOf(service).isStoppedBySelf()) {
					services.remove(type).destroy();
					worked = true;
				}
			}
			if (tasks.runAll() > 0)
				worked = true;
			if (!worked && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
		throw new AssertionError("the app never settles");
	}

	/**
	 * The services of the bindings made since the last call.
	 */
	private List<ComponentName> newBindings()
	{
		Map<ServiceConnection, Object> data = ReflectionHelpers.getField(
				Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
		List<ServiceConnection> earlier = new ArrayList<>(bindings);
		List<ComponentName> bound = new ArrayList<>();
		for (ServiceConnection connection : app.getBoundServiceConnections())
			if (!earlier.remove(connection))
				bound.add(ReflectionHelpers.<ComponentName>getField(data.get(connection), "componentNameForBindService"));
		bindings.clear();
		bindings.addAll(app.getBoundServiceConnections());
		return bound;
	}

	private void deliver(Intent intent)
	{
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(type).onStartCommand(intent, 0, ++startId);
			started.add(type);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The row of track i, laid out.
	 */
	View row(int index)
	{
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.getLayoutManager().findViewByPosition(index);
	}

	/**
	 * The context-menu entry (group, track index) that a long press on the row offers, or null.
	 */
	MenuItem contextEntry(int groupId, int index)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == groupId && item.getItemId() == index)
				return item;
		}
		return null;
	}

	/**
	 * Chooses that entry, as a long press and a tap would, and lets the app settle.
	 */
	void contextItem(int groupId, int index)
	{
		MenuItem item = contextEntry(groupId, index);
		if (item == null)
			throw new AssertionError("no context entry " + groupId + " on row " + index);
		activity.onContextItemSelected(item);
		settle();
	}
}

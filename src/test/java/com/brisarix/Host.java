package com.brisarix;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the Android host's part under Robolectric (creates, binds and runs the services the app starts)
 * and a person's (opens a station from the launcher, taps rows, menus and buttons).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /** The actions of the service intents run so far. */
    final List<String> ran = new ArrayList<>();
    private int startId;
    ActivityController<? extends Activity> controller;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder(AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.brisarix.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), binder(AudioCacheService.class));
    }

    private IBinder binder(Class<? extends Service> type) {
        return service(type.getName()).onBind(new Intent(app, type));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /** Runs every service intent the app has sent until none is left, and the main looper's work with them. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ran.add(intent.getAction());
            Service service = service(intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService)
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the station from the launcher, as a person would, and lets the services do their work. */
    Activity open(String station) throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView stations = (ListView) launcher.findViewById(android.R.id.list);
        int position = 0;
        while (!station.equals(launcher.getResources().getStringArray(R.array.activity_000_classes)[position]))
            position++;
        stations.performItemClick(null, position, position);
        return start(shadowOf(launcher).getNextStartedActivity());
    }

    Activity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        settle();
        return controller.get();
    }

    AudioService audioService() {
        return service(AudioService.class.getName());
    }

    AudioCacheService cacheService() {
        return service(AudioCacheService.class.getName());
    }

    View row(Activity activity, int position) {
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    String rowText(Activity activity, int position, int viewId) {
        return ((TextView) row(activity, position).findViewById(viewId)).getText().toString();
    }

    /** Long-presses a row and picks its context-menu entry of the given group. */
    void contextMenu(Activity activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                chosen = menu.getItem(i);
        assertNotNull("context menu group " + group, chosen);
        activity.onContextItemSelected(chosen);
        settle();
    }

    void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        settle();
    }

    void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
    }
}

/*
 * Plays the platform's part and the web page's part for the Robolectric tests. It resets static
 * process state and creates every content provider the package declares before it launches
 * MainActivity. It calls plug-in methods through the bridge with a handler that records the
 * response in an Answer instead of posting it to the WebView. Tests call newProcess, then start,
 * then call or send. send returns at once, and its Answer is filled in only as the main looper
 * runs, which idleUntil drives.
 */
package com.quamerix.universite;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part for the start and the tests: starts the manifest's content providers as
 * Android does for a new process, launches MainActivity through Robolectric, and calls plug-ins
 * the way the web app does, through the bridge, keeping what each call answers.
 */
public final class AppHost {

    private AppHost() {}

    /**
     * Asks the package manager for the manifest's launcher intent; Android returns null when no
     * activity declares the launcher category.
     */
    public static Intent launchIntent() {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    }

    /** A new process: no activity instance and no Firebase app left from an earlier run. */
    public static void newProcess() throws Exception {
        // Reflection resets MainActivity's static activeInstance to an empty weak reference, so
        // code that looks up the live activity finds none, as after a fresh process start.
        java.lang.reflect.Field instance = MainActivity.class.getDeclaredField("activeInstance");
        instance.setAccessible(true);
        instance.set(null, new java.lang.ref.WeakReference<MainActivity>(null));
        // Removing every FirebaseApp lets the next start initialize Firebase again instead of
        // reusing the previous test's app.
        FirebaseApp.clearInstancesForTest();
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> start(Intent intent) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Each provider is created with its manifest info before the activity, as the platform
        // creates providers ahead of any activity; setup then drives the activity through create,
        // start, resume and visible.
        for (ProviderInfo provider : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Calls and runs the main looper until the call is answered, at most 20 s. */
    public static Answer call(Bridge bridge, String pluginId, String method, JSObject data) {
        Answer answer = send(bridge, pluginId, method, data);
        idleUntil(() -> answer.done);
        return answer;
    }

    public static Answer send(Bridge bridge, String pluginId, String method, JSObject data) {
        Answer answer = new Answer();
        // The overridden response hook captures the result: an error wins over success, a missing
        // result becomes an empty object, and a JSON failure fails the test.
        MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                try {
                    PluginResult result = error != null ? error : success;
                    answer.data = new JSObject(result != null ? result.toString() : "{}");
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
                // done is written last and all three fields are volatile, so a thread that reads
                // done as true also sees data and ok already set.
                answer.ok = error == null;
                answer.done = true;
            }
        };
        // The call id is fixed; each handler serves one call and keeps its own Answer.
        bridge.callPluginMethod(pluginId, method, new PluginCall(handler, pluginId, "1", method, data));
        return answer;
    }

    public static void idleUntil(java.util.function.BooleanSupplier condition) {
        // The deadline is 20000 ms from now; each pass idles the main looper, then sleeps 5 ms so
        // background threads can post their results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever the code that made the condition true posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static final class Answer {
        public volatile boolean done;
        public volatile boolean ok;
        public volatile JSObject data;
    }
}

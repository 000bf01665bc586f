package com.quamerix.universite;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as the host: MainActivity from the manifest's launcher intent,
 * or from a VIEW intent when -Durl=... is given, then prints what it loaded.
 * Run: mvn -q test -Dtest=AppLauncher [-Durl=com.quamerix.universite://...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url", "");
        Intent intent = AppHost.launchIntent();
        if (!url.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        MainActivity activity = AppHost.start(intent).get();
        Bridge bridge = activity.getBridge();
        ShadowWebView webView = shadowOf(bridge.getWebView());
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        System.out.println("WebView: " + bridge.getWebView().getClass().getName());
        System.out.println("Loaded: " + webView.getLastLoadedUrl());
        java.lang.reflect.Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Plug-ins: " + new java.util.TreeSet<>(((java.util.Map<?, ?>) plugins.get(bridge)).keySet()));
        System.out.println("Deep link waiting for the page: " + activity.consumePendingDeepLinkUrl());
    }
}

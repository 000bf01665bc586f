/*
 * Stand-in for the WebView package that a device has installed and Robolectric, the host here,
 * does not: it reports one, so the Capacitor bridge finds a WebView recent enough and loads the
 * app. All else stays with Robolectric's own WebView shadow. Registered for every Robolectric run
 * in src/test/resources/robolectric.properties.
 */
package com.quamerix.universite.stubs;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {

    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "124.0.6367.54";
        return info;
    }
}

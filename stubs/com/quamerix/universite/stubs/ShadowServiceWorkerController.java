/*
 * Stand-in for the device's WebView renderer, which Robolectric, the host here, does not have:
 * ServiceWorkerController.getInstance() asks the renderer for its controller. This one keeps the
 * client that the Capacitor bridge sets, so the bridge starts as it does on a device. Registered
 * for every Robolectric run in src/test/resources/robolectric.properties.
 */
package com.quamerix.universite.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final Controller INSTANCE = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }

    private static class Controller extends ServiceWorkerController {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            throw new UnsupportedOperationException("no WebView renderer on this host");
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}

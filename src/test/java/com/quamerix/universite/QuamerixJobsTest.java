/*
 * Drives each feature of the app end to end under Robolectric. Every test starts MainActivity
 * through AppHost and calls a plug-in through the bridge the way the web page would. It then
 * checks what Android recorded: posted notifications, started intents, MediaStore inserts, window
 * flags, widget views or JavaScript evaluated in the WebView. Before each test the static process
 * state and a test WorkManager are reset, and after it the work database is closed, so no test
 * sees another's activity, Firebase app or queued work. Where a result waits on a user or system
 * step, the test uses AppHost.send, performs that step through a shadow, then idles until the
 * answer arrives.
 */
package com.quamerix.universite;

import static com.quamerix.universite.AppHost.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipDescription;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import org.robolectric.RuntimeEnvironment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowContentResolver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/** One test a job, each through the started app and its bridge. */
@RunWith(RobolectricTestRunner.class)
public class QuamerixJobsTest {

    /**
     * Reassigned before every test from Robolectric's application, so helpers and assertions in a
     * test share one context.
     */
    private Application app;
    /**
     * Its shadow records every posted notification by id, which the notification tests read back.
     */
    private NotificationManager notifications;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // Clears the static activity reference and all Firebase apps before anything starts, so
        // each test begins as a fresh process.
        AppHost.newProcess();
        // Installs a test WorkManager, which runs work synchronously by default, so the daily work
        // enqueued at start is recorded where getWorkInfosForUniqueWork can read it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @After
    public void closeWorkDatabase() {
        // Closes the work database that the test WorkManager opened, so the next test's
        // initialization starts from an empty one.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /**
     * Uses the manifest's launcher intent; providers are created first, as in AppHost.start.
     */
    private MainActivity start() throws Exception {
        return AppHost.start(AppHost.launchIntent()).get();
    }

    /**
     * Returns only the most recent script the WebView evaluated, so each check must come right
     * after the step that produced the script and before any later evaluation.
     */
    private static String lastJs(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void startOpensBridgeWithPluginsChannelAndDailyWork() throws Exception {
        MainActivity activity = start();
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        // The bridge must use the app's own WebView subclass; the keyboard test relies on its
        // input connection.
        assertTrue(webView instanceof QuamerixWebView);
        assertEquals(R.id.webview, webView.getId());
        // After setup the bridge has loaded its local start page and nothing later.
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // Every plug-in the page calls must be registered under this exact name; a missing one
        // fails with its name as the message.
        for (String name : new String[] {"QuamerixGoogleAuth", "QuamerixDownload", "QuamerixNotifications",
                "QuamerixPermissions", "QuamerixDeepLink", "QuamerixBiometric", "QuamerixSecurity",
                "QuamerixPush", "QuamerixWidget"}) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        // The channel is created at start, before any notification is posted to it.
        assertNotNull(notifications.getNotificationChannel("quamerix_rich_alerts"));
        // The daily work is looked up by its unique name; after one start exactly one entry must
        // exist and wait in the enqueued state.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("quamerix_daily_notifications").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // Because lastJs reads only the latest script, the script that sets the safe-area CSS
        // variable must be the last one evaluated during start.
        assertTrue(lastJs(activity).contains("--quamerix-safe-top"));
    }

    @Test
    public void googleSignInStartsTheSignInIntentAndRejectsAnEmptyResult() throws Exception {
        MainActivity activity = start();
        // send rather than call: the answer arrives only after the sign-in screen returns, so
        // waiting for it here would hit the 20 s limit.
        AppHost.Answer answer = AppHost.send(activity.getBridge(), "QuamerixGoogleAuth", "signIn", new JSObject());
        // Waits until the plug-in has launched its sign-in screen for a result.
        AppHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());
        // Answers that screen as cancelled, with no data intent.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        AppHost.idleUntil(() -> answer.done);
        assertFalse(answer.ok);
        // The rejection carries 12501, the Google Sign-In status code for a cancelled sign-in.
        assertEquals("12501", answer.data.getString("code"));
    }

    @Test
    public void downloadMediaSavesUrlAndBase64FilesToMediaStore() throws Exception {
        MainActivity activity = start();
        // Port 0 lets the system choose a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/photo", exchange -> {
            byte[] body = {1, 2, 3};
            // The charset parameter checks that only the base MIME type, image/png, reaches the
            // insert and the choice of extension.
            exchange.getResponseHeaders().add("Content-Type", "image/png; charset=binary");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends no body, so the plug-in sees a bare 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The streams are registered at the content URIs that the two inserts return in order: the
        // image row first under images, the PDF second under downloads. Bytes written to any other
        // URI would not be captured here.
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), image);
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/downloads/2"), file);
        Bridge bridge = activity.getBridge();
        try {
            // kind is file, but the served png type picks the Pictures folder and the png
            // extension, and the space in the given name becomes an underscore, giving
            // Pictures/QUAMERIX/my_photo.png.
            AppHost.Answer fromUrl = call(bridge, "QuamerixDownload", "downloadMedia",
                    new JSObject().put("url", base + "/photo").put("kind", "file").put("fileName", "my photo"));
            // A data URL: the bytes come from its base64 part, and with no fileName the plug-in
            // builds QUAMERIX_file_ followed by digits, with the pdf extension.
            AppHost.Answer fromData = call(bridge, "QuamerixDownload", "downloadMedia",
                    new JSObject().put("base64", "data:application/pdf;base64,JVBERg==").put("kind", "file")
                            .put("mimeType", "application/pdf"));
            // Neither url nor base64 is given, so the call rejects with the French missing-content
            // message.
            AppHost.Answer missing = call(bridge, "QuamerixDownload", "downloadMedia", new JSObject());
            // A non-success response rejects with a message that names the HTTP status.
            AppHost.Answer notFound = call(bridge, "QuamerixDownload", "downloadMedia",
                    new JSObject().put("url", base + "/missing"));
            // The four calls ran in order, so the two inserts checked below are, by index, the
            // image first and the PDF second.
            assertTrue(fromUrl.ok);
            assertEquals("Pictures/QUAMERIX/my_photo.png", fromUrl.data.getString("path"));
            assertArrayEquals(new byte[] {1, 2, 3}, image.toByteArray());
            assertTrue(fromData.ok);
            assertEquals("%PDF", file.toString("ISO-8859-1"));
            // get(1) is the second insert, the PDF row, whose values are the ones the plug-in put
            // into MediaStore.
            ContentValues saved = resolver.getInsertStatements().get(1).getContentValues();
            assertEquals("application/pdf", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertEquals("Download/QUAMERIX", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertTrue(saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("QUAMERIX_file_\\d+\\.pdf"));
            assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertEquals("URL ou contenu média manquant.", missing.data.getString("message"));
            assertTrue(notFound.data.getString("message").contains("HTTP 404"));
        } finally {
            // Stops the server even when an assertion fails, so its port and thread do not outlive
            // the test.
            server.stop(0);
        }
    }

    @Test
    public void richNotificationHasReplyActionAndPendingRepliesAreConsumedOnce() throws Exception {
        // Granted before start, so posting needs no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Bridge bridge = start().getBridge();
        AppHost.Answer shown = call(bridge, "QuamerixNotifications", "showRichNotification",
                new JSObject().put("id", 55).put("title", "Ali").put("body", "Salut").put("chatId", "chat-1"));
        assertTrue(shown.data.getBool("shown"));
        Notification posted = shadowOf(notifications).getNotification(55);
        assertEquals("Ali", posted.extras.getString(Notification.EXTRA_TITLE));
        // The first action must carry a remote input whose result key is the one the reply
        // receiver reads.
        assertEquals("quamerix_key_text_reply", posted.actions[0].getRemoteInputs()[0].getResultKey());

        // Writes the pending-reply queue straight into preferences, in the JSON array form the
        // receiver stores.
        app.getSharedPreferences("quamerix_notif_reply_prefs", Context.MODE_PRIVATE).edit()
                .putString("pending_replies_json", "[{\"chatId\":\"chat-1\",\"text\":\"ok\",\"ts\":1}]").apply();
        // consumePendingReplies returns the queue and empties it, so the second call gets an empty
        // array, not the same reply again.
        JSObject first = call(bridge, "QuamerixNotifications", "consumePendingReplies", new JSObject()).data;
        assertEquals("ok", first.getJSONArray("replies").getJSONObject(0).getString("text"));
        JSObject second = call(bridge, "QuamerixNotifications", "consumePendingReplies", new JSObject()).data;
        assertEquals(0, second.getJSONArray("replies").length());
    }

    @Test
    public void permissionsAreCheckedRequestedAndSettingsOpen() throws Exception {
        MainActivity activity = start();
        Bridge bridge = activity.getBridge();
        // Nothing is granted and nothing has been asked yet, so the state reads as prompt.
        assertEquals("prompt", call(bridge, "QuamerixPermissions", "checkNotifications", new JSObject()).data.getString("notifications"));

        // send, because the answer waits for the permission result delivered below.
        AppHost.Answer media = AppHost.send(bridge, "QuamerixPermissions", "requestCameraAndMic", new JSObject());
        AppHost.idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The camera is granted on the shadow to match the results passed next; the microphone
        // stays ungranted and comes back as denied.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The results follow the order of the requested permissions: camera first, then
        // microphone.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AppHost.idleUntil(() -> media.done);
        assertEquals("granted", media.data.getString("camera"));
        assertEquals("denied", media.data.getString("microphone"));

        // Already granted, so requestNotifications answers at once and call can wait for it
        // without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", call(bridge, "QuamerixPermissions", "requestNotifications", new JSObject()).data.getString("notifications"));

        // The settings intent must target this package's notification settings.
        assertTrue(call(bridge, "QuamerixPermissions", "openNotificationSettings", new JSObject()).data.getBool("opened"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void deepLinksComeFromLaunchAndNewIntentsAndExternalUrlsOpen() throws Exception {
        // The launch intent carries both a data URI and the deep-link extra with surrounding
        // spaces; the trimmed extra is what the page gets.
        Intent launch = AppHost.launchIntent().setData(Uri.parse("com.quamerix.universite://data"))
                .putExtra("quamerix_deep_link", " /produit/42 ");
        MainActivity activity = AppHost.start(launch).get();
        Bridge bridge = activity.getBridge();
        assertEquals("/produit/42", call(bridge, "QuamerixDeepLink", "getInitialUrl", new JSObject()).data.getString("url"));
        // The initial link is handed out once; a second call answers without a url key.
        assertFalse(call(bridge, "QuamerixDeepLink", "getInitialUrl", new JSObject()).data.has("url"));

        // A VIEW intent arriving while the activity runs is sent straight to the page as a
        // quamerix-deep-link DOM event.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.quamerix.universite://chat/7")));
        // The detail is serialized JSON, in which each slash appears escaped as a backslash and a
        // slash.
        assertTrue(lastJs(activity).contains("'quamerix-deep-link', { detail: {\"url\":\"com.quamerix.universite:\\/\\/chat\\/7\"}"));

        // An http or https URL opens through a VIEW intent, and the call answers opened true.
        assertTrue(call(bridge, "QuamerixDeepLink", "openExternalUrl", new JSObject().put("url", "https://example.org/a")).data.getBool("opened"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
    }

    @Test
    public void biometricAvailabilityAndPromptResults() throws Exception {
        Bridge bridge = start().getBridge();
        // The shadow of the system BiometricManager decides what the plug-in's availability check
        // reports.
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        assertFalse(call(bridge, "QuamerixBiometric", "isAvailable", new JSObject()).data.getBool("available"));
        // authenticate rejects while biometrics cannot authenticate.
        assertFalse(call(bridge, "QuamerixBiometric", "authenticate", new JSObject()).ok);

        biometrics.setCanAuthenticate(true);
        assertTrue(call(bridge, "QuamerixBiometric", "isAvailable", new JSObject()).data.getBool("available"));
        AppHost.Answer success = AppHost.send(bridge, "QuamerixBiometric", "authenticate", new JSObject());
        // The prompt appears only after the plug-in runs on the main looper, so the test idles
        // until the shadow holds a current prompt.
        AppHost.idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppHost.idleUntil(() -> success.done);
        assertTrue(success.data.getBool("authenticated"));
    }

    @Test
    public void secureScreenSetsAndClearsFlagSecure() throws Exception {
        MainActivity activity = start();
        // call waits for the answer, so the window flags have already changed when they are
        // checked.
        call(activity.getBridge(), "QuamerixSecurity", "setSecureScreen", new JSObject().put("enabled", true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call(activity.getBridge(), "QuamerixSecurity", "setSecureScreen", new JSObject().put("enabled", false));
        // The mask isolates the FLAG_SECURE bit, so other window flags do not affect the check.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void pushTokenIsCachedAndMessagesBecomeNotifications() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Bridge bridge = start().getBridge();
        // The messaging service is built and created directly, without the activity, as the system
        // would start it.
        QuamerixFirebaseMessagingService service = Robolectric.buildService(QuamerixFirebaseMessagingService.class).create().get();
        // handleIntent routes the NEW_TOKEN action to the service's token callback; the token is
        // stored trimmed and read back by the plug-in.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", " tok-1 "));
        assertEquals("tok-1", app.getSharedPreferences("quamerix_push_prefs", Context.MODE_PRIVATE).getString("fcm_token", null));
        assertEquals("tok-1", call(bridge, "QuamerixPush", "getFcmToken", new JSObject()).data.getString("token"));

        // The extras of a RECEIVE intent become the message data.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Awa").putExtra("body", "Bonjour").putExtra("chatId", "c 9"));
        // The notification id is the chatId's hash with the sign bit cleared, so it is never
        // negative.
        Notification posted = shadowOf(notifications).getNotification("c 9".hashCode() & 0x7FFFFFFF);
        assertEquals("Awa", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.CATEGORY_MESSAGE, posted.category);
        // Message notifications get the French reply action as their first action.
        assertEquals("Répondre", posted.actions[0].title.toString());
    }

    @Test
    public void notificationReplyIsQueuedWithoutActivityAndEmittedWithOne() throws Exception {
        // Posted before any activity is started, so the reply below has no page to reach and must
        // be queued.
        QuamerixFirebaseMessagingService.showNotification(app, 77, "Awa", "Salut", null, null, "/", Notification.CATEGORY_MESSAGE, "chat-2");
        reply(77, " merci ");
        JSONArray queued = QuamerixNotifReplyReceiver.consumePendingReplies(app);
        assertEquals("chat-2", queued.getJSONObject(0).getString("chatId"));
        assertEquals("merci", queued.getJSONObject(0).getString("text"));
        // After a reply, the notification is updated to show the sent reply text.
        assertEquals("Réponse envoyée : merci", shadowOf(notifications).getNotification(77).extras.getString(Notification.EXTRA_TEXT));

        // Once an activity exists, a reply reaches the page as a quamerix-notif-reply event and is
        // not queued, so the queue stays empty.
        MainActivity activity = start();
        QuamerixFirebaseMessagingService.showNotification(app, 77, "Awa", "Salut", null, null, "/", Notification.CATEGORY_MESSAGE, "chat-2");
        reply(77, "encore");
        assertTrue(lastJs(activity).contains("'quamerix-notif-reply', { detail: {\"chatId\":\"chat-2\",\"text\":\"encore\"}"));
        assertEquals(0, QuamerixNotifReplyReceiver.consumePendingReplies(app).length());
    }

    /**
     * Does what the system does when the user types a reply: fills the first action's remote
     * inputs, fires its pending intent, then idles so the broadcast receiver has run.
     */
    private void reply(int notificationId, String text) throws Exception {
        Notification.Action action = shadowOf(notifications).getNotification(notificationId).actions[0];
        Bundle results = new Bundle();
        results.putCharSequence("quamerix_key_text_reply", text);
        Intent typed = new Intent();
        android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), typed, results);
        // Sending with the filled intent merges the typed results into the action's own intent.
        action.actionIntent.send(app, 0, typed);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dailyWorkerPostsTheSlotNotificationOncePerDay() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TimeZone saved = TimeZone.getDefault();
        // Picks the offset that makes the local hour 8: with a UTC hour of 14, offset is -6, the
        // zone becomes GMT-06:00 and the local hour is 8.
        int offset = 8 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The format yields zone ids such as GMT-06:00 or GMT+03:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:00", offset < 0 ? "-" : "+", Math.abs(offset))));
        try {
            // The worker is built directly, so doWork runs synchronously on the test thread.
            QuamerixDailyNotificationWorker worker = TestListenableWorkerBuilder.from(app, QuamerixDailyNotificationWorker.class).build();
            // At local hour 8 the worker posts the morning notification under id 7101.
            assertEquals(ListenableWorker.Result.success(), worker.doWork());
            assertEquals("QUAMERIX Motivation du Matin", shadowOf(notifications).getNotification(7101).extras.getString(Notification.EXTRA_TITLE));
            // Cancelling empties the shade, so a second post would show up; none does, because the
            // slot was already posted today.
            notifications.cancelAll();
            assertEquals(ListenableWorker.Result.success(), worker.doWork());
            assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        } finally {
            // Restores the default zone, which is shared by every test in the JVM.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void widgetSavesSlidesStepsWithWrapAroundOpensLinksAndRequestsPin() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is created before start, so it already exists when the plug-in pushes slides
        // to it.
        int widgetId = widgets.createWidget(QuamerixSliderWidgetProvider.class, R.layout.quamerix_slider_widget);
        Bridge bridge = start().getBridge();
        // Only the first slide has a serviceId, which the click check below depends on.
        JSArray slides = new JSArray("[{\"title\":\"A\",\"serviceId\":\"s1\"},{\"title\":\"B\"},{\"title\":\"C\"}]");
        assertEquals(3, (int) call(bridge, "QuamerixWidget", "updateSliderItems", new JSObject().put("slides", slides)).data.getInteger("count"));
        SharedPreferences prefs = app.getSharedPreferences("quamerix_widget_mirror_prefs", Context.MODE_PRIVATE);
        // The slides are mirrored into preferences, where the widget provider reads them without
        // the activity.
        assertEquals(3, new JSONArray(prefs.getString("slides_json", "")).length());
        // The widget view updates asynchronously, so the test idles until the title shows the
        // first slide.
        AppHost.idleUntil(() -> widgetText(widgets.getViewFor(widgetId), R.id.widget_title).equals("A"));

        // Prev from index 0 wraps around to the last slide, index 2 of 3.
        app.sendBroadcast(new Intent(app, QuamerixSliderWidgetProvider.class).setAction(QuamerixSliderWidgetProvider.ACTION_WIDGET_PREV));
        AppHost.idleUntil(() -> widgetText(widgets.getViewFor(widgetId), R.id.widget_title).equals("C"));
        assertEquals(2, prefs.getInt("slide_index", -1));
        // Next from index 2 wraps back to index 0.
        app.sendBroadcast(new Intent(app, QuamerixSliderWidgetProvider.class).setAction(QuamerixSliderWidgetProvider.ACTION_WIDGET_NEXT));
        AppHost.idleUntil(() -> widgetText(widgets.getViewFor(widgetId), R.id.widget_title).equals("A"));
        assertEquals(0, prefs.getInt("slide_index", -1));
        // The counter shows the index plus one over the count: index 0 of 3 reads 1/3.
        assertEquals("Sponsorisé 1/3 • Appuyez pour ouvrir", widgetText(widgets.getViewFor(widgetId), R.id.widget_counter));

        // Clicking the card opens MainActivity with the slide's serviceId as a product route in
        // the same deep-link extra MainActivity reads at launch.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_card_click).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("/produit/s1", opened.getStringExtra("quamerix_deep_link"));

        // The plug-in reports pinning as unsupported until the shadow widget manager supports pin
        // requests.
        assertFalse(call(bridge, "QuamerixWidget", "requestPinWidget", new JSObject()).data.getBool("supported"));
        widgets.setRequestPinAppWidgetSupported(true);
        JSObject pin = call(bridge, "QuamerixWidget", "requestPinWidget", new JSObject()).data;
        assertTrue(pin.getBool("supported"));
    }

    private static String widgetText(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void keyboardImageCommitDispatchesRichContentEvent() throws Exception {
        MainActivity activity = start();
        QuamerixWebView webView = (QuamerixWebView) activity.getBridge().getWebView();
        EditorInfo info = new EditorInfo();
        // Creating the input connection also fills EditorInfo with the content MIME types the
        // WebView accepts.
        InputConnection connection = webView.onCreateInputConnection(info);
        assertArrayEquals(QuamerixWebView.ACCEPTED_MIME_TYPES, EditorInfoCompat.getContentMimeTypes(info));

        Uri gif = Uri.parse("content://keyboard.app/sticker/1");
        // The keyboard's content URI is given readable bytes, so the WebView can read the sticker
        // when it receives it.
        shadowOf(app.getContentResolver()).registerInputStream(gif, new ByteArrayInputStream("GIF89a".getBytes(StandardCharsets.US_ASCII)));
        InputContentInfoCompat content = new InputContentInfoCompat(gif,
                new ClipDescription("sticker", new String[] {"image/gif"}), null);
        // commitContent returns true only when the WebView accepts the committed content.
        assertTrue(InputConnectionCompat.commitContent(connection, info, content, 0, null));
        // The event script is evaluated after the commit returns, so the test idles until it
        // appears.
        AppHost.idleUntil(() -> lastJs(activity).contains("quamerix-keyboard-gif"));
        // The event's dataUrl is a base64 data URL with the gif type, built from the bytes
        // registered above.
        assertTrue(lastJs(activity).contains("\"dataUrl\":\"data:image\\/gif;base64,R0lGODlh\""));
    }
}

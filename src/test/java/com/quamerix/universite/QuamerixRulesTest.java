/*
 * Checks the edge rules behind each plug-in and service, with the app already started before every
 * test. The activity and bridge fields therefore hold a live MainActivity for each test. The
 * helpers signIn and sendReply play the system's side of Google sign-in and of a notification
 * reply. With them the tests feed status codes, blank texts, stored JSON that does not parse, odd
 * URLs, biometric errors, push payloads and chosen clock hours straight into the app's code, then
 * read back what it answers, stores or posts.
 */
package com.quamerix.universite;

import static com.quamerix.universite.AppHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

/** The rules that the jobs rest on, grouped by part. */
@RunWith(RobolectricTestRunner.class)
public class QuamerixRulesTest {

    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void startApp() throws Exception {
        // Resets static state and installs a test WorkManager before launching, so each test gets
        // a fresh activity and its bridge.
        AppHost.newProcess();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        activity = AppHost.start(AppHost.launchIntent()).get();
        bridge = activity.getBridge();
    }

    @After
    public void closeWorkDatabase() {
        // Closes the test work database, so the next test's setup starts from an empty one.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** Starts signIn, answers the sign-in screen with the given data, returns the call's answer. */
    private AppHost.Answer signIn(JSObject options, Intent result, String[] clientId) {
        AppHost.Answer answer = AppHost.send(bridge, "QuamerixGoogleAuth", "signIn", options);
        // Waits until the plug-in has launched the sign-in screen for a result.
        AppHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The sign-in screen's intent carries the request configuration, nested under the config
        // key both as bundle and as parcelable.
        SignInConfiguration config = signIn.getBundleExtra("config").getParcelable("config");
        // Records, through the one-slot array, the server client id the request was configured
        // with, as read through config.zba().
        clientId[0] = config.zba().getServerClientId();
        // RESULT_OK is given, so the outcome depends only on the data intent, such as its
        // googleSignInStatus extra.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, result);
        AppHost.idleUntil(() -> answer.done);
        return answer;
    }

    @Test
    public void googleSignInMapsStatusCodesAndResolvesTheClientId() throws Exception {
        String[] clientId = new String[1];
        // Paired by index with codes: each status maps to the same code except 16, which is
        // answered as code 12501.
        int[] statuses = {7, 10, 12500, 16, 8};
        String[] codes = {"7", "10", "12500", "12501", "8"};
        for (int i = 0; i < statuses.length; i++) {
            Intent failed = new Intent().putExtra("googleSignInStatus", new Status(statuses[i]));
            AppHost.Answer answer = signIn(new JSObject(), failed, clientId);
            assertEquals(codes[i], answer.data.getString("code"));
        }
        // With no webClientId option, the request uses the default_web_client_id string resource.
        assertEquals(activity.getString(R.string.default_web_client_id), clientId[0]);
        // A given webClientId is trimmed before use; the answer is not checked, only the recorded
        // client id.
        signIn(new JSObject().put("webClientId", "  given.apps.googleusercontent.com "), new Intent(), clientId);
        assertEquals("given.apps.googleusercontent.com", clientId[0]);
    }

    @Test
    public void downloadChoosesMimeExtensionFolderAndCleansNames() throws Exception {
        // Rows are kind, mimeType, fileName and a regex for the saved path. Traced: Video/MP4;
        // codecs=x becomes video/mp4, giving Movies and mp4, and my clip (1) has its spaces and
        // brackets turned into underscores. An empty type falls back on the kind, so audio gives
        // mp3. An audio type moves a file to Music, image/bmp still gets jpg, a name with its own
        // extension is kept, and a plain text type without a name gets bin.
        String[][] cases = {
            // kind, mimeType, fileName, expected path
            {"video", "Video/MP4; codecs=x", "my clip (1)", "Movies/QUAMERIX/my_clip__1_\\.mp4"},
            {"audio", "", "", "Music/QUAMERIX/QUAMERIX_audio_\\d+\\.mp3"},
            {"file", "audio/mp4", "", "Music/QUAMERIX/QUAMERIX_file_\\d+\\.mp4"},
            {"image", "image/bmp", "", "Pictures/QUAMERIX/QUAMERIX_image_\\d+\\.jpg"},
            {"file", "text/plain", "notes.txt", "Download/QUAMERIX/notes\\.txt"},
            {"file", "text/plain", "", "Download/QUAMERIX/QUAMERIX_file_\\d+\\.bin"},
        };
        for (String[] c : cases) {
            // The same base64 data is sent every time, so only the naming fields vary.
            JSObject saved = call(bridge, "QuamerixDownload", "downloadMedia", new JSObject().put("base64", "AAEC")
                    .put("kind", c[0]).put("mimeType", c[1]).put("fileName", c[2])).data;
            // The built path is the failure message, so a mismatch shows what was produced.
            assertTrue(saved.getString("path"), saved.getString("path").matches(c[3]));
        }
        // The first insert is the video row, stored with the cleaned MIME type.
        ContentValues first = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("video/mp4", first.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    /**
     * Builds the broadcast the reply action would send, with the chat id extra and the typed text
     * as a remote input result. It sends the broadcast and idles the main looper, so the receiver
     * has run before the helper returns.
     */
    private void sendReply(String chatId, String text) {
        Bundle results = new Bundle();
        results.putCharSequence(QuamerixNotifReplyReceiver.KEY_TEXT_REPLY, text);
        Intent reply = new Intent(activity, QuamerixNotifReplyReceiver.class).setAction(QuamerixNotifReplyReceiver.ACTION_REPLY)
                .putExtra(QuamerixNotifReplyReceiver.EXTRA_CHAT_ID, chatId);
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(QuamerixNotifReplyReceiver.KEY_TEXT_REPLY).build()}, reply, results);
        activity.sendBroadcast(reply);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void replyQueueKeepsOrderDropsBlankRepliesAndRecoversFromBadJson() throws Exception {
        // Clears the activity reference set by start, so the receiver finds no activity and queues
        // each reply.
        AppHost.newProcess();
        sendReply("a", "un");
        // A blank text or a blank chat id drops the reply; the chat id ' c ' is stored trimmed.
        sendReply("b", "   ");
        sendReply(" ", "trois");
        sendReply(" c ", "deux");
        JSONArray queued = QuamerixNotifReplyReceiver.consumePendingReplies(activity);
        // Two of the four replies remain, in the order they were sent.
        assertEquals(2, queued.length());
        assertEquals("un", queued.getJSONObject(0).getString("text"));
        assertEquals("c", queued.getJSONObject(1).getString("chatId"));
        // Each queued reply gets a positive ts.
        assertTrue(queued.getJSONObject(1).getLong("ts") > 0);

        // Stored text that does not parse as JSON reads as an empty queue, and the next reply
        // starts a fresh one.
        activity.getSharedPreferences(QuamerixNotifReplyReceiver.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(QuamerixNotifReplyReceiver.KEY_PENDING_REPLIES, "not json").apply();
        assertEquals(0, QuamerixNotifReplyReceiver.consumePendingReplies(activity).length());
        sendReply("d", "quatre");
        assertEquals(1, QuamerixNotifReplyReceiver.consumePendingReplies(activity).length());
    }

    @Test
    public void notificationPermissionDeniedAfterAskingIsPermanent() throws Exception {
        JSObject never = call(bridge, "QuamerixPermissions", "checkNotifications", new JSObject()).data;
        // Before any request, notifications are not reported as permanently denied.
        assertFalse(never.getBool("permanentlyDenied"));
        AppHost.Answer asked = AppHost.send(bridge, "QuamerixPermissions", "requestNotifications", new JSObject());
        AppHost.idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denial after the app has asked counts as permanent, and checkNotifications keeps
        // reporting it so afterwards.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AppHost.idleUntil(() -> asked.done);
        assertEquals("denied", asked.data.getString("notifications"));
        assertTrue(asked.data.getBool("permanentlyDenied"));
        JSObject after = call(bridge, "QuamerixPermissions", "checkNotifications", new JSObject()).data;
        assertEquals("denied", after.getString("notifications"));
        assertTrue(after.getBool("permanentlyDenied"));
    }

    @Test
    public void externalUrlsOtherThanHttpAreRefusedAndBlankIntentsKeepTheLink() throws Exception {
        // Only http and https pass; an intent URL and a missing url both reject with the same
        // message.
        assertEquals("Protocole invalide", call(bridge, "QuamerixDeepLink", "openExternalUrl",
                new JSObject().put("url", "intent://evil")).data.getString("message"));
        assertEquals("Protocole invalide", call(bridge, "QuamerixDeepLink", "openExternalUrl", new JSObject()).data.getString("message"));
        // The data URI becomes the pending link; the next intent's blank extra leaves it in place.
        activity.onNewIntent(new Intent().setData(Uri.parse("com.quamerix.universite://a")));
        activity.onNewIntent(new Intent().putExtra("quamerix_deep_link", "  "));
        assertEquals("com.quamerix.universite://a", call(bridge, "QuamerixDeepLink", "getInitialUrl", new JSObject()).data.getString("url"));
    }

    @Test
    public void biometricErrorRejectsWithTheSystemMessage() throws Exception {
        // Biometrics must be available so that authenticate shows a prompt instead of rejecting at
        // once.
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        AppHost.Answer answer = AppHost.send(bridge, "QuamerixBiometric", "authenticate", new JSObject());
        AppHost.idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // The error string the system passes becomes the rejection message.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Trop d'essais");
        AppHost.idleUntil(() -> answer.done);
        assertFalse(answer.ok);
        assertEquals("Trop d'essais", answer.data.getString("message"));
    }

    @Test
    public void pushMessagesBuildRoutesAndCategoriesAndIgnoreBlankTokens() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        QuamerixFirebaseMessagingService service = Robolectric.buildService(QuamerixFirebaseMessagingService.class).create().get();
        // A blank token is not stored at all, not even as an empty string.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "   "));
        assertFalse(activity.getSharedPreferences("quamerix_push_prefs", Context.MODE_PRIVATE).contains("fcm_token"));

        // type incoming_call gives a call-category notification with no actions; productId ' p 1'
        // is trimmed and its inner space percent-encoded, giving /produit/p%201.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "incoming_call").putExtra("productId", " p 1"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Only this one message was posted, so the first entry is its notification.
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(Notification.CATEGORY_CALL, posted.category);
        assertNull(posted.actions);
        // The content intent carries the route in the same deep-link extra MainActivity reads.
        assertEquals("/produit/p%201", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("quamerix_deep_link"));
    }

    @Test
    public void dailyWorkerPostsNothingOutsideSlotsOrWithoutPermission() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        TimeZone saved = TimeZone.getDefault();
        // Makes the local hour 23, outside every slot: with a UTC hour of 10, offset is 13 and the
        // zone is GMT+13:00.
        int offset = 23 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Fifteen hours earlier gives local hour 8, the morning slot; with a UTC hour of 10,
        // morning is -2 and the zone is GMT-02:00.
        int morning = offset - 15;
        try {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:00", offset < 0 ? "-" : "+", Math.abs(offset))));
            TestListenableWorkerBuilder.from(activity, QuamerixDailyNotificationWorker.class).build().doWork();
            assertEquals(0, shadowOf(manager).getAllNotifications().size());

            // Even at the morning slot, the denied permission keeps the worker from posting
            // anything.
            shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
            TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:00", morning < 0 ? "-" : "+", Math.abs(morning))));
            TestListenableWorkerBuilder.from(activity, QuamerixDailyNotificationWorker.class).build().doWork();
            assertEquals(0, shadowOf(manager).getAllNotifications().size());
        } finally {
            // Restores the default zone, which is shared by every test in the JVM.
            TimeZone.setDefault(saved);
        }
    }
}

/*
 * Hosts the Capacitor web app and extends its native bridge with nested plugin classes, all
 * registered in onCreate: Google sign-in, media saving, rich notifications and queued notification
 * replies, runtime permissions, deep links, biometric prompts, secure screen, FCM token and
 * home-screen widget. The activity keeps a weak static reference to its latest instance so static
 * helpers called from other components can push events into the page. Every push goes through
 * dispatchJsEvent, which fires a window CustomEvent in the WebView on the UI thread. Deep links
 * are stored until JS pulls them through getInitialUrl, or are emitted live when a new intent
 * arrives. System-bar insets are turned into CSS variables, and image content committed from the
 * keyboard is read, base64-encoded and sent to the page as an event.
 */
package com.quamerix.universite;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Extra key under which postSystemNotification stores the target URL and from which
     * extractDeepLinkFromIntent reads it back. When both are present, this extra wins over the
     * intent's data URI.
     */
    private static final String EXTRA_DEEP_LINK = "quamerix_deep_link";
    /**
     * Channel id shared by ensureDefaultNotificationChannel and postSystemNotification. Both
     * create the channel with this id. Re-creating a channel that already exists does not reset
     * the importance or settings the user has chosen.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "quamerix_rich_alerts";

    // ── DEFAULT WEB CLIENT ID (dernier recours) ──
    private static final String DEFAULT_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    private static final String[] ACCEPTED_MIME_TYPES = {
            "image/gif",
            "image/webp",
            "image/png",
            "image/jpeg",
            "image/*"
    };

    /**
     * Replaced in every onCreate with a reference to the newest activity. The reference is weak,
     * so a destroyed activity can still be collected. The static emit helpers return early when
     * get() yields null.
     */
    private static WeakReference<MainActivity> activeInstance = new WeakReference<>(null);
    /**
     * Written by QuamerixSecurityPlugin.setSecureScreen and read inside the screen-capture callback,
     * which may run on a different thread, hence volatile. The screenshot event is only emitted
     * while this is true.
     */
    private volatile boolean isSecureViewOnceActive = false;
    /**
     * Holds the API 34 ScreenCaptureCallback as a plain Object. It is set in onStart, cast back
     * and unregistered in onStop, then nulled.
     */
    private Object screenCaptureCallbackObj = null;
    /**
     * Set by extractDeepLinkFromIntent and read-and-cleared by consumePendingDeepLinkUrl. These
     * can run on different threads, so the field is volatile.
     */
    private volatile String pendingDeepLinkUrl = null;

    /**
     * Last system-bar insets in dp, written by the insets listener and read by
     * applySafeAreaCssVars. Both start at 0, so an application before the first insets pass writes
     * "0.0px".
     */
    private volatile float lastSafeTopDp = 0f;
    private volatile float lastSafeBottomDp = 0f;

    /**
     * Together with lastCommittedAtMs, remembers the last keyboard media URI that
     * handleKeyboardMediaUri accepted and when. It starts empty, so the first URI is never treated
     * as a repeat.
     */
    private volatile String lastCommittedUri = "";
    private volatile long lastCommittedAtMs = 0;

    // ─── PLUGINS ───

    @CapacitorPlugin(name = "QuamerixGoogleAuth")
    public static class QuamerixGoogleAuthPlugin extends Plugin {

        /**
         * Picks the OAuth web client id in three steps. First, a non-blank id passed from JS,
         * trimmed: "  abc  " becomes "abc". Second, the string resource named
         * default_web_client_id, used only if it contains the googleusercontent suffix. Third,
         * DEFAULT_WEB_CLIENT_ID. Any exception thrown during the resource lookup falls through to
         * the third step.
         */
        private String resolveWebClientId(Activity activity, String passedClientId) {
            // 1. ID forcé passé depuis JS
            if (passedClientId != null && !passedClientId.trim().isEmpty()) {
                return passedClientId.trim();
            }
            // 2. Récupération depuis la ressource default_web_client_id
            try {
                // getIdentifier returns 0 when no string resource has that name, so a missing
                // resource skips to the fallback without throwing.
                int resId = activity.getResources().getIdentifier(
                        "default_web_client_id", "string", activity.getPackageName());
                if (resId != 0) {
                    String fromRes = activity.getString(resId);
                    if (fromRes != null && fromRes.contains(".apps.googleusercontent.com")) {
                        return fromRes.trim();
                    }
                }
            } catch (Throwable ignored) {}

            // 3. Fallback vers l'ID par défaut
            return DEFAULT_WEB_CLIENT_ID;
        }

        /**
         * Starts Google sign-in. The client id is resolved on the calling thread, then the client
         * is built on the UI thread. The PluginCall is kept by Capacitor and completed later in
         * handleSignInResult, which startActivityForResult names as its callback.
         */
        @PluginMethod
        public void signIn(PluginCall call) {
            Activity activity = getActivity();
            if (activity == null) {
                call.reject("Activity unavailable");
                return;
            }

            final String requestedClientId = call.getString("webClientId", null);
            final String resolvedClientId = resolveWebClientId(activity, requestedClientId);

            activity.runOnUiThread(() -> {
                try {
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(resolvedClientId)
                            .requestEmail()
                            .requestProfile()
                            .build();
                    
                    GoogleSignInClient client = GoogleSignIn.getClient(activity, gso);
                    // When an account is already cached, it is signed out first, so the sign-in
                    // intent starts without reusing that account.
                    GoogleSignInAccount existing = GoogleSignIn.getLastSignedInAccount(activity);

                    if (existing != null) {
                        // The listener is scoped to the activity. It runs on completion whether or
                        // not signOut succeeded, so the sign-in launch does not depend on the
                        // sign-out result.
                        client.signOut().addOnCompleteListener(activity, task -> {
                            try {
                                startActivityForResult(call, client.getSignInIntent(), "handleSignInResult");
                            } catch (Exception e) {
                                call.reject("Google Sign-In launch failed: " + e.getMessage());
                            }
                        });
                    } else {
                        startActivityForResult(call, client.getSignInIntent(), "handleSignInResult");
                    }
                } catch (Exception e) {
                    call.reject("Google Sign-In init failed: " + e.getMessage());
                }
            });
        }

        @ActivityCallback
        private void handleSignInResult(PluginCall call, ActivityResult result) {
            if (call == null) return;

            Intent data = result != null ? result.getData() : null;
            if (data == null) {
                call.reject("CANCELLED", "12501");
                return;
            }

            // getResult(ApiException.class) throws ApiException when the task failed. Its status
            // code drives the mapping in the catch below.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account == null) {
                    call.reject("Compte Google introuvable", "12500");
                    return;
                }

                String idToken = account.getIdToken();
                // A missing or blank ID token is rejected with code "10", the same code as the
                // DEVELOPER_ERROR branch, so JS can treat both alike.
                if (idToken == null || idToken.trim().isEmpty()) {
                    // Avertissement spécifique si la configuration Google Services manque
                    call.reject(
                            "Token Google manquant (code 10). Ajoutez les empreintes SHA-1/SHA-256 et google-services.json dans Firebase Console.",
                            "10"
                    );
                    return;
                }

                // Resolves with the token and profile fields. email and displayName are put as
                // returned and may be null. photoUrl is converted to a string only when present.
                JSObject res = new JSObject();
                res.put("idToken", idToken);
                res.put("email", account.getEmail());
                res.put("displayName", account.getDisplayName());
                res.put("photoUrl", account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null);
                call.resolve(res);

            } catch (ApiException e) {
                // Maps known status codes to fixed messages with the code as a string. Any other
                // code, say 8, is rejected as "Google Sign-In error (8): ..." with code "8".
                int code = e.getStatusCode();
                if (code == GoogleSignInStatusCodes.SIGN_IN_CANCELLED || code == CommonStatusCodes.CANCELED) {
                    call.reject("CANCELLED", "12501");
                } else if (code == CommonStatusCodes.NETWORK_ERROR) {
                    call.reject("Erreur réseau Google Play Services (code 7). Vérifie ta connexion internet et réessaie.", "7");
                } else if (code == CommonStatusCodes.DEVELOPER_ERROR) {
                    call.reject("Configuration OAuth Android manquante (code 10). Ajoute le SHA-1 et SHA-256 de l'APK + google-services.json dans Firebase.", "10");
                } else if (code == GoogleSignInStatusCodes.SIGN_IN_FAILED) {
                    call.reject("Erreur de configuration Google Sign-In (code 12500). Vérifie l'email d'assistance dans Firebase Console.", "12500");
                } else {
                    call.reject("Google Sign-In error (" + code + "): " + e.getMessage(), String.valueOf(code));
                }
            } catch (Exception e) {
                // Non-ApiException failures are rejected without an error code.
                call.reject("Google Sign-In unexpected error: " + e.getMessage());
            }
        }
    }

    @CapacitorPlugin(name = "QuamerixDownload")
    public static class QuamerixDownloadPlugin extends Plugin {

        @PluginMethod
        public void downloadMedia(PluginCall call) {
            Context ctx = getContext();
            if (ctx == null) {
                call.reject("Context unavailable");
                return;
            }

            final String url = call.getString("url", "");
            final String base64 = call.getString("base64", "");
            final String kind = call.getString("kind", "video");
            final String mimeHint = call.getString("mimeType", "");
            final String fileName = call.getString("fileName", "");

            // Only http or https URLs count as a source. A blank URL, or any other scheme, with no
            // base64 content is rejected before a thread is started.
            boolean hasUrl = url != null && (url.startsWith("https://") || url.startsWith("http://"));
            boolean hasBase64 = base64 != null && !base64.trim().isEmpty();

            if (!hasUrl && !hasBase64) {
                call.reject("URL ou contenu média manquant.");
                return;
            }

            // Network and disk work run on a new thread, and the call is resolved or rejected from
            // that thread.
            new Thread(() -> {
                HttpURLConnection conn = null;
                Uri insertedUri = null;
                File destFile = null;
                OutputStream out = null;
                InputStream in = null;
                final ContentResolver resolver = ctx.getContentResolver();

                try {
                    // Without a hint, the MIME type comes from kind: image gives image/jpeg, audio
                    // gives audio/mpeg, file gives application/octet-stream, and anything else
                    // gives video/mp4. A hint is cut at the first semicolon and lowercased, so
                    // "Video/MP4; codecs=x" becomes "video/mp4".
                    String mime = mimeHint;
                    if (mime == null || mime.trim().isEmpty()) {
                        mime = "image".equals(kind) ? "image/jpeg" : ("audio".equals(kind) ? "audio/mpeg" : ("file".equals(kind) ? "application/octet-stream" : "video/mp4"));
                    } else {
                        mime = mime.split(";")[0].trim().toLowerCase();
                    }

                    // Le contenu base64 est prioritaire sur l'URL
                    byte[] byteData = null;
                    // The base64 branch is taken whenever base64 is non-blank, even if a URL was
                    // also passed. No connection is opened in that case.
                    if (!hasBase64) {
                        URL u = new URL(url);
                        conn = (HttpURLConnection) u.openConnection();
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(60000);
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestProperty("User-Agent", "QUAMERIX-Android/1.0");
                        conn.connect();

                        int code = conn.getResponseCode();
                        // Any status outside 200–299 rejects with the code, for example "HTTP
                        // 404". The early return still runs the outer finally, which disconnects.
                        if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                            call.reject("Téléchargement refusé (HTTP " + code + ")");
                            return;
                        }

                        String contentType = conn.getContentType();
                        // A server Content-Type overrides the hint unless it is blank or
                        // octet-stream. For example, "image/png; charset=x" becomes image/png.
                        if (contentType != null && !contentType.trim().isEmpty() && !contentType.contains("octet-stream")) {
                            mime = contentType.split(";")[0].trim().toLowerCase();
                        }
                        in = conn.getInputStream();
                    } else {
                        String b64Data = base64;
                        // Drops everything up to and including the first comma, so a data URL's
                        // header is removed and only the payload after it is decoded.
                        if (b64Data.contains(",")) {
                            b64Data = b64Data.substring(b64Data.indexOf(",") + 1);
                        }
                        // android.util.Base64.decode throws IllegalArgumentException on malformed
                        // input. The outer catch turns that into a rejection.
                        byteData = Base64.decode(b64Data, Base64.DEFAULT);
                    }

                    String ext = "ogg";
                    // The first matching substring wins, so order matters. "audio/mp4" becomes mp4
                    // because mp4 is tested before mpeg. "audio/mpeg" becomes mp3. An unrecognized
                    // MIME type becomes mp4 for kind video, jpg for kind image and bin for
                    // anything else.
                    if (mime.contains("webm")) ext = "webm";
                    else if (mime.contains("mp4")) ext = "mp4";
                    else if (mime.contains("png")) ext = "png";
                    else if (mime.contains("webp")) ext = "webp";
                    else if (mime.contains("gif")) ext = "gif";
                    else if (mime.contains("jpeg") || mime.contains("jpg")) ext = "jpg";
                    else if (mime.contains("ogg")) ext = "ogg";
                    else if (mime.contains("mpeg") || mime.contains("mp3")) ext = "mp3";
                    else if (mime.contains("pdf")) ext = "pdf";
                    else if ("video".equals(kind)) ext = "mp4";
                    else if ("image".equals(kind)) ext = "jpg";
                    else ext = "bin";

                    // A caller-supplied name has every character other than letters, digits, dot,
                    // underscore and hyphen replaced with "_": "my clip (1).mp4" becomes
                    // "my_clip__1_.mp4". Without a name, a timestamped QUAMERIX_<kind>_<millis>.<ext>
                    // name is built. A name with no dot gets the extension appended.
                    String safeName = fileName != null && !fileName.trim().isEmpty() ? fileName.trim().replaceAll("[^a-zA-Z0-9._-]", "_") : ("QUAMERIX_" + kind + "_" + System.currentTimeMillis() + "." + ext);
                    if (!safeName.contains(".")) safeName = safeName + "." + ext;

                    String savedPath;

                    // On API 29 and later, the file goes through MediaStore. The collection and
                    // the QUAMERIX subfolder are chosen from kind first, then from the MIME prefix:
                    // video, image, audio, and otherwise Downloads.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Uri collection;
                        String relDir;
                        if ("video".equals(kind) || mime.startsWith("video/")) {
                            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                            relDir = Environment.DIRECTORY_MOVIES + "/QUAMERIX";
                        } else if ("image".equals(kind) || mime.startsWith("image/")) {
                            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                            relDir = Environment.DIRECTORY_PICTURES + "/QUAMERIX";
                        } else if ("audio".equals(kind) || mime.startsWith("audio/")) {
                            collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                            relDir = Environment.DIRECTORY_MUSIC + "/QUAMERIX";
                        } else {
                            collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                            relDir = Environment.DIRECTORY_DOWNLOADS + "/QUAMERIX";
                        }

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relDir);
                        // IS_PENDING=1 keeps the new row hidden from other apps while bytes are
                        // written. It is cleared once the copy is complete.
                        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                        insertedUri = resolver.insert(collection, values);
                        if (insertedUri == null) {
                            call.reject("Impossible de créer le fichier dans la galerie.");
                            return;
                        }

                        out = resolver.openOutputStream(insertedUri);
                        // If no stream can be opened, the row just inserted is deleted, so no
                        // empty pending entry stays behind.
                        if (out == null) {
                            resolver.delete(insertedUri, null, null);
                            call.reject("Impossible d'écrire le fichier.");
                            return;
                        }

                        if (byteData != null) {
                            out.write(byteData);
                        } else {
                            // Streams the HTTP body in 32 KiB chunks until read returns -1.
                            byte[] buffer = new byte[32768];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                        }
                        out.flush();
                        out.close();
                        // Nulling out after closing keeps the finally blocks from closing the
                        // stream again.
                        out = null;

                        ContentValues done = new ContentValues();
                        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(insertedUri, done, null, null);
                        // On this branch the reported path is relative, such as
                        // "Movies/QUAMERIX/clip.mp4". The content uri added to the result identifies
                        // the actual file.
                        savedPath = relDir + "/" + safeName;
                    } else {
                        // Before API 29, files are written directly under the public external
                        // directory. There is no Music branch here, so audio goes to
                        // Downloads/QUAMERIX.
                        String baseDirType;
                        if ("video".equals(kind) || mime.startsWith("video/")) {
                            baseDirType = Environment.DIRECTORY_MOVIES;
                        } else if ("image".equals(kind) || mime.startsWith("image/")) {
                            baseDirType = Environment.DIRECTORY_PICTURES;
                        } else {
                            baseDirType = Environment.DIRECTORY_DOWNLOADS;
                        }

                        File dir = new File(Environment.getExternalStoragePublicDirectory(baseDirType), "QUAMERIX");
                        if (!dir.exists()) {
                            // The result of mkdirs is not checked. If the directory cannot be
                            // created, the FileOutputStream constructor throws and the outer catch
                            // rejects.
                            dir.mkdirs();
                        }
                        destFile = new File(dir, safeName);
                        out = new FileOutputStream(destFile);
                        if (byteData != null) {
                            out.write(byteData);
                        } else {
                            byte[] buffer = new byte[32768];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                        }
                        out.flush();
                        out.close();
                        out = null;
                        // Registers the new file with the media scanner so gallery apps can list
                        // it. The scan is asynchronous and has no callback.
                        MediaScannerConnection.scanFile(ctx, new String[]{destFile.getAbsolutePath()}, new String[]{mime}, null);
                        savedPath = destFile.getAbsolutePath();
                    }

                    // The toast text follows the same kind-then-MIME order as the folder choice.
                    // It is shown on the UI thread only if an activity is still attached.
                    final String toastMsg = ("video".equals(kind) || mime.startsWith("video/")) ? "Vidéo enregistrée dans la galerie (Movies/QUAMERIX)" : (("image".equals(kind) || mime.startsWith("image/")) ? "Image enregistrée dans la galerie" : "Fichier enregistré dans QUAMERIX");
                    Activity act = getActivity();
                    if (act != null) {
                        act.runOnUiThread(() -> Toast.makeText(act, toastMsg, Toast.LENGTH_SHORT).show());
                    }

                    JSObject res = new JSObject();
                    res.put("ok", true);
                    res.put("path", savedPath);
                    res.put("fileName", safeName);
                    if (insertedUri != null) res.put("uri", insertedUri.toString());
                    call.resolve(res);
                } catch (Throwable err) {
                    // On API 29 and later, a row that was already inserted is deleted, and before
                    // API 29 a file whose stream was not closed is deleted, so a failed write leaves
                    // no partial entry. The rejection message uses err.getMessage(), which may be null.
                    try {
                        if (insertedUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try { resolver.delete(insertedUri, null, null); } catch (Throwable ignored) {}
                        }
                        if (destFile != null && out != null) destFile.delete();
                        call.reject("Échec enregistrement: " + err.getMessage());
                    } finally {
                        try { if (out != null) out.close(); } catch (Throwable ignored) {}
                        try { if (in != null) in.close(); } catch (Throwable ignored) {}
                        try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
                    }
                } finally {
                    try { if (out != null) out.close(); } catch (Throwable ignored) {}
                    try { if (in != null) in.close(); } catch (Throwable ignored) {}
                    try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
                }
            }).start();
        }
    }

    @CapacitorPlugin(name = "QuamerixNotifications")
    public static class QuamerixNotificationsPlugin extends Plugin {

        @PluginMethod
        public void showRichNotification(PluginCall call) {
            Context ctx = getContext();
            if (ctx == null) {
                call.resolve();
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    JSObject res = new JSObject();
                    res.put("shown", false);
                    res.put("reason", "permission_required");
                    call.resolve(res);
                    return;
                }
            }

            // The default id keeps the low 24 bits of the current millis, so it is never negative.
            // For example, 0x18F00ABCDEF & 0xFFFFFF = 0xABCDEF = 11259375.
            int notifId = call.getInt("id", (int) (System.currentTimeMillis() & 0xFFFFFF));
            String title = call.getString("title", "QUAMERIX");
            String body = call.getString("body", "");
            String imageUrl = call.getString("imageUrl", "");
            String targetUrl = call.getString("url", "/");
            String chatId = call.getString("chatId", "");

            // The image download runs on a new thread. Only http or https image URLs are fetched.
            // A failed download leaves bitmap null, and the notification is still posted without a
            // picture.
            new Thread(() -> {
                Bitmap bitmap = null;

                if (imageUrl != null) {
                    if (imageUrl.startsWith("https://") || imageUrl.startsWith("http://")) {
                        bitmap = downloadBitmap(imageUrl);
                    }
                }
                final Bitmap finalBitmap = bitmap;

                // A non-blank chatId sends the notification through the shared helper with type
                // "msg" and the trimmed chatId. Otherwise it is posted here.
                if (chatId != null && !chatId.trim().isEmpty()) {
                    QuamerixFirebaseMessagingService.showNotification(
                            ctx,
                            notifId,
                            title,
                            body,
                            null,
                            finalBitmap,
                            targetUrl,
                            "msg",
                            chatId.trim()
                    );
                } else {
                    // With an activity attached, the notification is posted on the UI thread.
                    // Without one, it is posted directly from this worker thread.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> postSystemNotification(ctx, notifId, title, body, finalBitmap, targetUrl));
                    } else {
                        postSystemNotification(ctx, notifId, title, body, finalBitmap, targetUrl);
                    }
                }

                // shown:true is resolved as soon as posting has been dispatched.
                // postSystemNotification swallows its own errors, and the UI-thread post may not
                // have run yet.
                JSObject res = new JSObject();
                res.put("shown", true);
                call.resolve(res);
            }).start();
        }

        @PluginMethod
        public void consumePendingReplies(PluginCall call) {
            Context ctx = getContext();
            JSObject out = new JSObject();

            if (ctx == null) {
                out.put("replies", new JSArray());
                call.resolve(out);
                return;
            }

            JSONArray raw = QuamerixNotifReplyReceiver.consumePendingReplies(ctx);
            JSArray arr = new JSArray();
            for (int i = 0; i < raw.length(); i++) {
                JSONObject item = raw.optJSONObject(i);
                if (item != null) arr.put(item);
            }

            out.put("replies", arr);
            call.resolve(out);
        }

        /**
         * Creates the channel on every post on API 26 and later, which is harmless once it exists.
         * The tap intent uses CLEAR_TOP|SINGLE_TOP, so a running MainActivity receives onNewIntent
         * and emits the deep link live. Any exception cancels the post silently.
         */
        private void postSystemNotification(Context ctx, int notifId, String title, String body, Bitmap bitmap, String targetUrl) {
            try {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) return;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Notifications QUAMERIX", NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("Messages, commandes et suggestions QUAMERIX");
                    nm.createNotificationChannel(channel);
                }

                Intent open = new Intent(ctx, MainActivity.class);
                open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (targetUrl != null && !targetUrl.trim().isEmpty()) {
                    open.putExtra(EXTRA_DEEP_LINK, targetUrl.trim());
                }

                // Using notifId as the request code gives each notification its own PendingIntent.
                // FLAG_UPDATE_CURRENT replaces the extras when an id is reused. FLAG_IMMUTABLE is
                // required on API 31 and later.
                PendingIntent pi = PendingIntent.getActivity(
                        ctx,
                        notifId,
                        open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_quamerix)
                        .setColor(Color.parseColor("#2563EB"))
                        .setContentTitle(title != null ? title : "QUAMERIX")
                        .setContentText(body != null ? body : "")
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi);

                // With a picture, BigPictureStyle is used, and bigLargeIcon(null) hides the large
                // icon while expanded. Without one, a body longer than 45 characters uses
                // BigTextStyle so the full text shows when expanded.
                if (bitmap != null) {
                    b.setLargeIcon(bitmap);
                    b.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon((Bitmap) null)
                            .setSummaryText(body != null ? body : ""));
                } else if (body != null && body.length() > 45) {
                    b.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
                }

                nm.notify(notifId, b.build());
            } catch (Throwable ignored) {}
        }

        /**
         * Fetches and decodes an image with a 4.5 s connect timeout and a 4.5 s read timeout. A
         * non-2xx status, any exception, or data BitmapFactory cannot decode returns null.
         */
        private Bitmap downloadBitmap(String rawUrl) {
            HttpURLConnection c = null;
            InputStream is = null;
            try {
                URL u = new URL(rawUrl);
                c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(4500);
                c.setReadTimeout(4500);
                c.setInstanceFollowRedirects(true);
                c.connect();
                // HttpURLConnection caches the response code, so the second getResponseCode call
                // does not send another request.
                if (c.getResponseCode() < HttpURLConnection.HTTP_OK || c.getResponseCode() >= HttpURLConnection.HTTP_MULT_CHOICE) return null;

                is = c.getInputStream();
                return BitmapFactory.decodeStream(is);
            } catch (Throwable ignored) {
                return null;
            } finally {
                try { if (is != null) is.close(); } catch (Throwable ignored) {}
                try { if (c != null) c.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }

    @CapacitorPlugin(
        name = "QuamerixPermissions",
        permissions = {
            @Permission(strings = { Manifest.permission.CAMERA },       alias = "camera"),
            @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone"),
            @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS }, alias = "notifications")
        }
    )
    public static class QuamerixPermissionsPlugin extends Plugin {

        @PluginMethod
        public void requestCameraAndMic(PluginCall call) {
            boolean needCamera = getPermissionState("camera") != PermissionState.GRANTED;
            boolean needMic    = getPermissionState("microphone") != PermissionState.GRANTED;

            if (!needCamera && !needMic) {
                JSObject res = new JSObject();
                res.put("camera", "granted");
                res.put("microphone", "granted");
                call.resolve(res);
                return;
            }

            requestPermissionForAliases(new String[]{ "camera", "microphone" }, call, "onMediaPermsResult");
        }

        @PermissionCallback
        private void onMediaPermsResult(PluginCall call) {
            if (call == null) return;
            JSObject res = new JSObject();
            res.put("camera",     getPermissionState("camera") == PermissionState.GRANTED ? "granted" : "denied");
            res.put("microphone", getPermissionState("microphone") == PermissionState.GRANTED ? "granted" : "denied");
            call.resolve(res);
        }

        // This preference records that the notification prompt was shown at least once.
        // shouldShowRequestPermissionRationale returns false both before the first request and
        // after a permanent denial, and this flag tells the two apart.
        private static final String PERM_PREFS = "quamerix_perm_prefs";
        private static final String KEY_NOTIF_REQUESTED = "notif_requested_once";

        // Below API 33 there is no runtime prompt, so disabled notifications count as permanent.
        // On API 33 and later: a granted permission returns false; asked before with no rationale
        // returns true; never asked, or no activity attached, returns false.
        private boolean isNotificationPermanentlyDenied(Context ctx) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                return !NotificationManagerCompat.from(ctx).areNotificationsEnabled();
            }
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            SharedPreferences prefs = ctx.getSharedPreferences(PERM_PREFS, Context.MODE_PRIVATE);
            boolean requested = prefs.getBoolean(KEY_NOTIF_REQUESTED, false);
            if (requested) {
                Activity act = getActivity();
                if (act != null) {
                    return !ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.POST_NOTIFICATIONS);
                }
            }
            return false;
        }

        @PluginMethod
        public void checkNotifications(PluginCall call) {
            Context ctx = getContext();
            if (ctx == null) {
                JSObject res = new JSObject();
                res.put("notifications", "prompt");
                res.put("permanentlyDenied", false);
                call.resolve(res);
                return;
            }

            // Below API 33 the state is the app-level switch only, and a disabled switch is always
            // reported as permanent.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                boolean enabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
                JSObject res = new JSObject();
                res.put("notifications", enabled ? "granted" : "denied");
                res.put("permanentlyDenied", !enabled);
                call.resolve(res);
                return;
            }

            boolean runtimeGranted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            boolean systemEnabled = runtimeGranted && NotificationManagerCompat.from(ctx).areNotificationsEnabled();
            boolean permDenied = !systemEnabled && isNotificationPermanentlyDenied(ctx);

            JSObject res = new JSObject();
            res.put("notifications", systemEnabled ? "granted" : (permDenied ? "denied" : "prompt"));
            res.put("permanentlyDenied", permDenied);
            call.resolve(res);
        }

        @PluginMethod
        public void requestNotifications(PluginCall call) {
            Context ctx = getContext();
            if (ctx == null) {
                JSObject res = new JSObject();
                res.put("notifications", "denied");
                res.put("permanentlyDenied", false);
                call.resolve(res);
                return;
            }

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                boolean enabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
                JSObject res = new JSObject();
                res.put("notifications", enabled ? "granted" : "denied");
                res.put("permanentlyDenied", !enabled);
                call.resolve(res);
                return;
            }

            // Already granted: no prompt is shown. The app-level enabled state is reported
            // instead, and a disabled switch is flagged as permanent.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                boolean enabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
                JSObject res = new JSObject();
                res.put("notifications", enabled ? "granted" : "denied");
                res.put("permanentlyDenied", !enabled);
                call.resolve(res);
                return;
            }

            SharedPreferences prefs = ctx.getSharedPreferences(PERM_PREFS, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(KEY_NOTIF_REQUESTED, true).apply();

            requestPermissionForAlias("notifications", call, "onNotifPermResult");
        }

        @PermissionCallback
        private void onNotifPermResult(PluginCall call) {
            if (call == null) return;
            Context ctx = getContext();
            boolean granted = getPermissionState("notifications") == PermissionState.GRANTED;
            boolean permDenied = !granted && ctx != null && isNotificationPermanentlyDenied(ctx);

            JSObject res = new JSObject();
            res.put("notifications", granted ? "granted" : "denied");
            res.put("permanentlyDenied", permDenied);
            call.resolve(res);
        }

        @PluginMethod
        public void openNotificationSettings(PluginCall call) {
            Activity act = getActivity();
            if (act == null) {
                call.resolve();
                return;
            }
            act.runOnUiThread(() -> {
                try {
                    Intent intent;
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, act.getPackageName());
                    } else {
                        intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(android.net.Uri.fromParts("package", act.getPackageName(), null));
                    }
                    // NEW_TASK lets the settings screen start as a separate task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(intent);
                    JSObject res = new JSObject();
                    res.put("opened", true);
                    call.resolve(res);
                } catch (Throwable e) {
                    try {
                        Intent fb = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(android.net.Uri.fromParts("package", act.getPackageName(), null))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        act.startActivity(fb);
                    } catch (Throwable ignored) {}
                    JSObject res = new JSObject();
                    res.put("opened", false);
                    call.resolve(res);
                }
            });
        }
    }

    @CapacitorPlugin(name = "QuamerixDeepLink")
    public static class QuamerixDeepLinkPlugin extends Plugin {

        @PluginMethod
        public void getInitialUrl(PluginCall call) {
            Activity activity = getActivity();
            String url = null;

            if (activity instanceof MainActivity) {
                url = ((MainActivity) activity).consumePendingDeepLinkUrl();
            }

            JSObject res = new JSObject();
            res.put("url", url);
            call.resolve(res);
        }

        @PluginMethod
        public void openExternalUrl(PluginCall call) {
            // The default of "" means a missing url reaches the scheme check and is rejected as
            // "Protocole invalide". Only an explicit null hits the "URL manquante" branch.
            final String url = call.getString("url", "");
            if (url == null) {
                call.reject("URL manquante");
                return;
            }

            String trimmed = url.trim();
            // Only http and https URLs are passed to the browser. Other schemes, such as intent:
            // or file:, are rejected.
            if (!trimmed.startsWith("https://") && !trimmed.startsWith("http://")) {
                call.reject("Protocole invalide");
                return;
            }

            Activity activity = getActivity();
            if (activity == null) {
                call.reject("Activity unavailable");
                return;
            }

            activity.runOnUiThread(() -> {
                try {
                    // If no app handles the VIEW intent, startActivity throws
                    // ActivityNotFoundException, and the catch rejects with its message.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(trimmed));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    JSObject res = new JSObject();
                    res.put("opened", true);
                    call.resolve(res);
                } catch (Throwable err) {
                    call.reject("Impossible d'ouvrir le navigateur: " + err.getMessage());
                }
            });
        }
    }

    @CapacitorPlugin(name = "QuamerixBiometric")
    public static class QuamerixBiometricPlugin extends Plugin {

        @PluginMethod
        public void isAvailable(PluginCall call) {
            Context ctx = getContext();
            if (ctx == null) {
                JSObject res = new JSObject();
                res.put("available", false);
                call.resolve(res);
                return;
            }

            BiometricManager manager = BiometricManager.from(ctx);
            int status = manager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG |
                            BiometricManager.Authenticators.BIOMETRIC_WEAK
            );

            JSObject res = new JSObject();
            res.put("available", status == BiometricManager.BIOMETRIC_SUCCESS);
            res.put("status", status);
            call.resolve(res);
        }

        @PluginMethod
        public void authenticate(PluginCall call) {
            Activity activity = getActivity();
            if (!(activity instanceof FragmentActivity)) {
                call.reject("Biometric prompt requires FragmentActivity");
                return;
            }

            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            final String title = call.getString("title", "Déverrouiller QUAMERIX Messagerie");
            final String subtitle = call.getString("subtitle", "Confirmez votre identité avec votre empreinte digitale");
            final String negativeButton = call.getString("negativeButtonText", "Utiliser le code PIN");

            fragmentActivity.runOnUiThread(() -> {
                try {
                    BiometricManager bm = BiometricManager.from(fragmentActivity);
                    int status = bm.canAuthenticate(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG |
                                    BiometricManager.Authenticators.BIOMETRIC_WEAK
                    );
                    if (status != BiometricManager.BIOMETRIC_SUCCESS) {
                        call.reject("Aucune empreinte digitale configurée sur cet appareil.");
                        return;
                    }

                    // settled makes the call complete exactly once. After a success or an error
                    // has resolved or rejected it, later callbacks are ignored.
                    final AtomicBoolean settled = new AtomicBoolean(false);
                    Executor executor = ContextCompat.getMainExecutor(fragmentActivity);
                    BiometricPrompt prompt = new BiometricPrompt(fragmentActivity, executor, new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            if (settled.compareAndSet(false, true)) {
                                JSObject res = new JSObject();
                                res.put("authenticated", true);
                                call.resolve(res);
                            }
                        }

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            if (settled.compareAndSet(false, true)) {
                                call.reject(errString.toString());
                            }
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                        }
                    });

                    // When device credential is not among the allowed authenticators, the negative
                    // button text must be non-empty or build() throws. The null guards and the
                    // catch below handle that.
                    BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(title != null ? title : "QUAMERIX")
                            .setSubtitle(subtitle != null ? subtitle : "Empreinte digitale")
                            .setNegativeButtonText(negativeButton != null ? negativeButton : "Code PIN")
                            .setAllowedAuthenticators(
                                    BiometricManager.Authenticators.BIOMETRIC_STRONG |
                                            BiometricManager.Authenticators.BIOMETRIC_WEAK
                            )
                            .build();

                    prompt.authenticate(info);
                } catch (Exception e) {
                    call.reject("Erreur capteur biométrique: " + e.getMessage());
                }
            });
        }
    }

    @CapacitorPlugin(name = "QuamerixSecurity")
    public static class QuamerixSecurityPlugin extends Plugin {
        @PluginMethod
        public void setSecureScreen(PluginCall call) {
            boolean enabled = call.getBoolean("enabled", false);
            Activity activity = getActivity();
            if (activity == null) {
                call.resolve();
                return;
            }

            if (activity instanceof MainActivity) {
                ((MainActivity) activity).isSecureViewOnceActive = enabled;
            }

            activity.runOnUiThread(() -> {
                try {
                    Window window = activity.getWindow();
                    if (window != null) {
                        if (enabled) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        } else {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        }
                    }
                    JSObject res = new JSObject();
                    res.put("enabled", enabled);
                    call.resolve(res);
                } catch (Exception e) {
                    call.resolve();
                }
            });
        }
    }

    @CapacitorPlugin(name = "QuamerixPush")
    public static class QuamerixPushPlugin extends Plugin {

        @PluginMethod
        public void getFcmToken(PluginCall call) {
            Context ctx = getContext();
            if (ctx == null) {
                JSObject out = new JSObject();
                out.put("token", "");
                call.resolve(out);
                return;
            }

            final SharedPreferences prefs = ctx.getSharedPreferences("quamerix_push_prefs", Context.MODE_PRIVATE);
            final String cached = prefs.getString("fcm_token", "");

            try {
                FirebaseMessaging fm = FirebaseMessaging.getInstance();
                // Auto-init is turned on before asking for the token.
                fm.setAutoInitEnabled(true);
                fm.getToken()
                        .addOnSuccessListener(token -> {
                            String t = token != null ? token.trim() : "";
                            if (!t.isEmpty()) {
                                prefs.edit().putString("fcm_token", t).apply();
                            }
                            JSObject out = new JSObject();
                            out.put("token", !t.isEmpty() ? t : cached);
                            out.put("native", true);
                            call.resolve(out);
                        })
                        .addOnFailureListener(err -> {
                            JSObject out = new JSObject();
                            out.put("token", cached != null ? cached : "");
                            out.put("native", false);
                            call.resolve(out);
                        });
            } catch (Throwable t) {
                JSObject out = new JSObject();
                out.put("token", cached != null ? cached : "");
                out.put("native", false);
                call.resolve(out);
            }
        }
    }

    @CapacitorPlugin(name = "QuamerixWidget")
    public static class QuamerixWidgetPlugin extends Plugin {

        @PluginMethod
        public void updateSliderItems(PluginCall call) {
            Context ctx = getContext();
            if (ctx == null) {
                call.resolve();
                return;
            }

            try {
                JSArray arr = call.getArray("slides", new JSArray());
                String json = arr != null ? arr.toString() : "[]";
                QuamerixSliderWidgetProvider.saveSlidesAndRefresh(ctx, json);

                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("count", arr != null ? arr.length() : 0);
                call.resolve(out);
            } catch (Throwable t) {
                call.resolve();
            }
        }

        @PluginMethod
        public void requestPinWidget(PluginCall call) {
            Context ctx = getContext();
            if (ctx == null) {
                JSObject out = new JSObject();
                out.put("supported", false);
                out.put("requested", false);
                call.resolve(out);
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    AppWidgetManager manager = ctx.getSystemService(AppWidgetManager.class);
                    if (manager != null && manager.isRequestPinAppWidgetSupported()) {
                        ComponentName provider = new ComponentName(ctx, QuamerixSliderWidgetProvider.class);
                        boolean accepted = manager.requestPinAppWidget(provider, null, null);
                        JSObject out = new JSObject();
                        out.put("supported", true);
                        out.put("requested", accepted);
                        call.resolve(out);
                        return;
                    }
                } catch (Throwable ignored) {}
            }

            JSObject out = new JSObject();
            out.put("supported", false);
            out.put("requested", false);
            call.resolve(out);
        }
    }

    // ─── MAIN ACTIVITY LIFECYCLE ───

    public static void emitFcmTokenIfActive(String token) {
        // Called with a new FCM token from outside the activity. It does nothing when no live
        // instance exists, and otherwise emits "quamerix-fcm-token" with detail {token}.
        MainActivity inst = activeInstance.get();
        if (inst == null) return;
        try {
            JSONObject detail = new JSONObject();
            detail.put("token", token);
            inst.dispatchJsEvent("quamerix-fcm-token", detail.toString());
        } catch (Throwable ignored) {}
    }

    public static boolean emitNotifReplyIfActive(String chatId, String text) {
        // Returns true only when a live instance with a WebView accepted the event for dispatch.
        // The script runs later on the UI thread. false tells the caller the reply did not reach
        // the page.
        MainActivity inst = activeInstance.get();
        if (inst == null) return false;
        try {
            if (inst.getBridge() == null || inst.getBridge().getWebView() == null) return false;
            JSONObject detail = new JSONObject();
            detail.put("chatId", chatId);
            detail.put("text", text);
            inst.dispatchJsEvent("quamerix-notif-reply", detail.toString());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static reference is set first, so events from other components can reach this
        // instance. Plugins are registered before super.onCreate, where the Capacitor bridge is
        // built from the registered list.
        activeInstance = new WeakReference<>(this);
        registerPlugin(QuamerixSecurityPlugin.class);
        registerPlugin(QuamerixGoogleAuthPlugin.class);
        registerPlugin(QuamerixBiometricPlugin.class);
        registerPlugin(QuamerixPermissionsPlugin.class);
        registerPlugin(QuamerixNotificationsPlugin.class);
        registerPlugin(QuamerixDeepLinkPlugin.class);
        registerPlugin(QuamerixDownloadPlugin.class);
        registerPlugin(QuamerixPushPlugin.class);
        registerPlugin(QuamerixWidgetPlugin.class);

        super.onCreate(savedInstanceState);

        // No live event is sent here, because the page is not loaded yet. JS fetches the link
        // through QuamerixDeepLink.getInitialUrl.
        extractDeepLinkFromIntent(getIntent(), false);
        ensureDefaultNotificationChannel();
        // Runs QuamerixDailyNotificationWorker every 2 hours under a unique name. KEEP leaves an
        // existing schedule in place, so launching again does not restart the period.
        scheduleBackgroundDailyNotifications();

        Window window = getWindow();
        // Draws edge to edge: content extends under transparent system bars, the contrast scrims
        // are disabled on API 29 and later, and the bar icons are set light for dark content.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(false);
            insetsController.setAppearanceLightNavigationBars(false);
        }

        // These steps run after super.onCreate because they need getBridge(). Each returns quietly
        // if the bridge or WebView is missing.
        setupCustomWebChromeClient();
        setupKeyboardRichContentSupport();
        setupSafeAreaInsetsBridge();
    }

    /**
     * Creates the shared channel at launch with vibration and badge enabled, on API 26 and later.
     */
    private void ensureDefaultNotificationChannel() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Notifications QUAMERIX",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Messages, appels, commandes, boosts et alertes QUAMERIX");
            channel.enableVibration(true);
            channel.setShowBadge(true);
            nm.createNotificationChannel(channel);
        } catch (Throwable ignored) {}
    }

    private void scheduleBackgroundDailyNotifications() {
        try {
            PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
                    QuamerixDailyNotificationWorker.class,
                    2,
                    TimeUnit.HOURS
            ).build();
            WorkManager.getInstance(getApplicationContext())
                    .enqueueUniquePeriodicWork(
                            "quamerix_daily_notifications",
                            ExistingPeriodicWorkPolicy.KEEP,
                            work
                    );
        } catch (Throwable ignored) {}
    }

    /**
     * Listens for insets covering status bar, navigation bar and display cutout, and converts
     * pixels to dp. For example, a 96 px top inset at density 3.0 becomes 32.0. The insets are
     * returned unconsumed so child views still receive them. The posted call writes the values
     * once after the decor is attached.
     */
    private void setupSafeAreaInsetsBridge() {
        try {
            final View decor = getWindow().getDecorView();
            ViewCompat.setOnApplyWindowInsetsListener(decor, (v, insets) -> {
                Insets sys = insets.getInsets(
                        WindowInsetsCompat.Type.statusBars()
                                | WindowInsetsCompat.Type.navigationBars()
                                | WindowInsetsCompat.Type.displayCutout()
                );
                float density = getResources().getDisplayMetrics().density;
                // Guards the division below against a zero density.
                if (density <= 0) density = 1f;
                lastSafeTopDp = sys.top / density;
                lastSafeBottomDp = sys.bottom / density;
                applySafeAreaCssVars();
                return insets;
            });
            decor.post(this::applySafeAreaCssVars);
        } catch (Throwable ignored) {}
    }

    private void applySafeAreaCssVars() {
        // Writes --quamerix-safe-top and --quamerix-safe-bottom on the root element. Locale.US keeps the
        // decimal separator a dot; under a French locale %.1f would give "32,0px", which is not
        // valid CSS. onStart calls this again so the page gets the values after a restart.
        runOnUiThread(() -> {
            try {
                if (getBridge() == null || getBridge().getWebView() == null) return;
                String js = String.format(
                        Locale.US,
                        "document.documentElement.style.setProperty('--quamerix-safe-top','%.1fpx');document.documentElement.style.setProperty('--quamerix-safe-bottom','%.1fpx');",
                        lastSafeTopDp,
                        lastSafeBottomDp
                );
                getBridge().getWebView().evaluateJavascript(js, null);
            } catch (Throwable ignored) {}
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        extractDeepLinkFromIntent(intent, true);
    }

    /**
     * The notification extra wins over the data URI. When both are blank, nothing changes and any
     * earlier pending link is kept.
     */
    private void extractDeepLinkFromIntent(Intent intent, boolean emitLiveEvent) {
        if (intent == null) return;

        String fromNotif = intent.getStringExtra(EXTRA_DEEP_LINK);
        String fromData = intent.getDataString();
        String url = null;

        if (fromNotif != null && !fromNotif.trim().isEmpty()) {
            url = fromNotif.trim();
        } else if (fromData != null && !fromData.trim().isEmpty()) {
            url = fromData.trim();
        }

        if (url == null) return;
        pendingDeepLinkUrl = url;

        if (emitLiveEvent) {
            try {
                JSONObject detail = new JSONObject();
                detail.put("url", url);
                dispatchJsEvent("quamerix-deep-link", detail.toString());
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns the stored link and clears it, so each link is handed out once.
     */
    public String consumePendingDeepLinkUrl() {
        String current = pendingDeepLinkUrl;
        pendingDeepLinkUrl = null;
        return current;
    }

    /**
     * Subclasses BridgeWebChromeClient to keep Capacitor's handling. It only replaces the video
     * poster with a 1×1 black bitmap, so videos show black before playback instead of the default
     * poster.
     */
    private void setupCustomWebChromeClient() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return;
            WebView wv = getBridge().getWebView();
            // The black WebView background matches the black poster and the light bar icons set in
            // onCreate.
            wv.setBackgroundColor(Color.BLACK);
            wv.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
                @Override
                public Bitmap getDefaultVideoPoster() {
                    Bitmap poster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    poster.eraseColor(Color.BLACK);
                    return poster;
                }
            });
        } catch (Throwable ignored) {}
    }

    @Override
    public void onStart() {
        super.onStart();
        applySafeAreaCssVars();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                final Activity.ScreenCaptureCallback cb = new Activity.ScreenCaptureCallback() {
                    @Override
                    public void onScreenCaptured() {
                        if (isSecureViewOnceActive) {
                            dispatchJsEvent("quamerix-screenshot-attempt", "{}");
                        }
                    }
                };
                screenCaptureCallbackObj = cb;
                registerScreenCaptureCallback(getMainExecutor(), cb);
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop and clears the field, so the next onStart starts without
        // a leftover callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && screenCaptureCallbackObj != null) {
            try {
                unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) screenCaptureCallbackObj);
            } catch (Throwable ignored) {}
            screenCaptureCallbackObj = null;
        }
        super.onStop();
    }

    private void setupKeyboardRichContentSupport() {
        // Sets up two routes into handleKeyboardMediaUri. A QuamerixWebView reports committed media
        // together with its InputContentInfoCompat, whose permission must be released afterwards.
        // The OnReceiveContentListener handles other incoming content matching
        // ACCEPTED_MIME_TYPES.
        try {
            if (getBridge() == null) return;
            WebView wv = getBridge().getWebView();
            if (wv == null) return;

            if (wv instanceof QuamerixWebView) {
                ((QuamerixWebView) wv).setMediaCommitListener((meta, mimeType) -> {
                    handleKeyboardMediaUri(meta.getContentUri(), mimeType, meta);
                });
            }

            ViewCompat.setOnReceiveContentListener(
                    wv,
                    ACCEPTED_MIME_TYPES,
                    new OnReceiveContentListener() {
                        @Override
                        public ContentInfoCompat onReceiveContent(View view, ContentInfoCompat payload) {
                            // Items with a URI are handled here. The rest, such as plain text, are
                            // returned so the default handling still inserts them; a null
                            // remainder means everything was used.
                            Pair<ContentInfoCompat, ContentInfoCompat> split = payload.partition(
                                    item -> item.getUri() != null
                            );
                            ContentInfoCompat uriContent = split.first;
                            ContentInfoCompat remaining = split.second;

                            if (uriContent != null) {
                                ClipData clip = uriContent.getClip();
                                for (int i = 0; i < clip.getItemCount(); i++) {
                                    Uri uri = clip.getItemAt(i).getUri();
                                    if (uri != null) {
                                        handleKeyboardMediaUri(uri, null, null);
                                    }
                                }
                            }
                            return remaining;
                        }
                    }
            );
        } catch (Throwable ignored) {}
    }

    private void handleKeyboardMediaUri(Uri uri, String hintMime, InputContentInfoCompat meta) {
        // Drops the same URI when it arrives again within 1.5 s. For example, a URI accepted at t
        // is ignored at t+900 ms and accepted again at t+2000 ms. A dropped commit still releases
        // its permission.
        String uriStr = uri.toString();
        long now = System.currentTimeMillis();
        // Ignore le même média reçu deux fois en moins de 1,5 s
        if (uriStr.equals(lastCommittedUri) && (now - lastCommittedAtMs) < 1500) {
            if (meta != null) {
                try { meta.releasePermission(); } catch (Throwable ignored) {}
            }
            return;
        }
        lastCommittedUri = uriStr;
        lastCommittedAtMs = now;

        // Reading and encoding run on a new thread. The event is dispatched through
        // dispatchJsEvent, which moves back to the UI thread.
        new Thread(() -> {
            InputStream in = null;
            try {
                ContentResolver resolver = getContentResolver();
                // The MIME type comes from the resolver, then from the hint, and otherwise
                // defaults to image/gif.
                String mime = resolver.getType(uri);
                if (mime == null || mime.trim().isEmpty()) {
                    mime = (hintMime != null && !hintMime.trim().isEmpty()) ? hintMime : "image/gif";
                }

                String fileName = queryFileName(resolver, uri, mime);
                in = resolver.openInputStream(uri);
                if (in == null) return;

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int length;
                int totalSize = 0;
                // The cap is 15 × 1024 × 1024 = 15,728,640 bytes. Larger media is dropped without
                // an event; the finally block still closes the stream and releases the permission.
                int maxSize = 15 * 1024 * 1024;

                while ((length = in.read(buffer)) != -1) {
                    totalSize += length;
                    if (totalSize > maxSize) {
                        return;
                    }
                    out.write(buffer, 0, length);
                }

                // NO_WRAP keeps the base64 on one line, so the data URL has no line breaks.
                String base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                String dataUrl = "data:" + mime + ";base64," + base64;

                JSONObject detail = new JSONObject();
                detail.put("dataUrl", dataUrl);
                detail.put("mimeType", mime);
                detail.put("fileName", fileName);

                // This event name is used for every accepted image type, not only GIFs.
                dispatchJsEvent("quamerix-keyboard-gif", detail.toString());

            } catch (Throwable ignored) {
            } finally {
                if (in != null) {
                    try { in.close(); } catch (Throwable ignored) {}
                }
                if (meta != null) {
                    try { meta.releasePermission(); } catch (Throwable ignored) {}
                }
            }
        }).start();
    }

    /**
     * Uses the provider's DISPLAY_NAME when available. Otherwise it builds keyboard_media_<millis>
     * with an extension from the MIME type: gif, webp, png, or jpg for anything else.
     */
    private String queryFileName(ContentResolver resolver, Uri uri, String mime) {
        String name = null;
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    name = cursor.getString(nameIndex);
                }
            }
        } catch (Throwable ignored) {}

        if (name == null || name.trim().isEmpty()) {
            String ext = "gif";
            if (mime.contains("gif")) ext = "gif";
            else if (mime.contains("webp")) ext = "webp";
            else if (mime.contains("png")) ext = "png";
            else ext = "jpg";
            name = "keyboard_media_" + System.currentTimeMillis() + "." + ext;
        }

        return name;
    }

    /**
     * Builds the script by plain concatenation. eventName is placed inside a quoted JS string, and
     * jsonDetail is inserted as an object literal, so callers pass JSONObject output or "{}". It
     * runs on the UI thread, which WebView calls require, and does nothing without a bridge or
     * WebView.
     */
    private void dispatchJsEvent(String eventName, String jsonDetail) {
        runOnUiThread(() -> {
            try {
                if (getBridge() == null || getBridge().getWebView() == null) return;
                String js = "window.dispatchEvent(new CustomEvent('" + eventName + "', { detail: " + jsonDetail + " }));";
                getBridge().getWebView().evaluateJavascript(js, null);
            } catch (Throwable ignored) {}
        });
    }
}

/*
 * Receives Firebase Cloud Messaging callbacks and turns each push payload into a local Android
 * notification. onNewToken stores the trimmed token in SharedPreferences and passes it to
 * MainActivity. onMessageReceived resolves the title, body, image, avatar, deep link, id and
 * category from the payload, downloads http(s) images synchronously, and then calls the full
 * showNotification overload. The shorter overloads, one of which the daily worker uses, fill in
 * defaults. showNotification creates the channel, wraps the deep link in a PendingIntent to
 * MainActivity and, for chat messages, adds an inline reply action sent to
 * QuamerixNotifReplyReceiver.
 */
package com.quamerix.universite;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class QuamerixFirebaseMessagingService extends FirebaseMessagingService {

    public static final String CHANNEL_ID = "quamerix_rich_alerts";
    /**
     * Key of the intent extra carrying the route to open, e.g. /produit/42.
     */
    public static final String EXTRA_DEEP_LINK = "quamerix_deep_link";
    public static final String PREFS_NAME = "quamerix_push_prefs";
    public static final String KEY_FCM_TOKEN = "fcm_token";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // A blank token leaves any stored token unchanged; otherwise the trimmed value is both
        // saved and handed on.
        if (token.trim().isEmpty()) return;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_FCM_TOKEN, token.trim()).apply();
        MainActivity.emitFcmTokenIfActive(token.trim());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Sur Android 13+, rien n'est affiché tant que la permission de notifications n'est pas accordée.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        Map<String, String> data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();

        String type = data.getOrDefault("type", "");

        // Title precedence: a non-empty notification title, then data title, then senderName, then
        // QUAMERIX. The body follows the same pattern with a fixed fallback.
        String title = notification != null && notification.getTitle() != null && !notification.getTitle().isEmpty()
            ? notification.getTitle()
            : data.getOrDefault("title", data.getOrDefault("senderName", "QUAMERIX"));

        String body = notification != null && notification.getBody() != null && !notification.getBody().isEmpty()
            ? notification.getBody()
            : data.getOrDefault("body", "Nouveau message sur QUAMERIX");

        // The notification block's image URL wins even when data also has imageUrl, and data
        // imageUrl is preferred over image.
        String imageUrl = "";
        if (notification != null && notification.getImageUrl() != null) {
            imageUrl = notification.getImageUrl().toString();
        } else if (data.containsKey("imageUrl")) {
            imageUrl = data.get("imageUrl");
        } else if (data.containsKey("image")) {
            imageUrl = data.get("image");
        }

        String avatarUrl = data.getOrDefault("senderPhoto", data.getOrDefault("avatar", ""));
        String deepLinkUrl = data.getOrDefault("url", "");
        String chatId = data.getOrDefault("chatId", "");

        // With no explicit url, the route comes from the first present key in the order chatId,
        // productId, videoId, sellerId, with the value trimmed and encoded. For example, chatId
        // "ab c" gives /?chatId=ab%20c, and no key at all gives /.
        if (deepLinkUrl == null || deepLinkUrl.trim().isEmpty()) {
            if (chatId != null && !chatId.trim().isEmpty()) {
                deepLinkUrl = "/?chatId=" + uriEncodeSafe(chatId);
            } else if (data.containsKey("productId")) {
                deepLinkUrl = "/produit/" + uriEncodeSafe(data.get("productId"));
            } else if (data.containsKey("videoId")) {
                deepLinkUrl = "/video/" + uriEncodeSafe(data.get("videoId"));
            } else if (data.containsKey("sellerId")) {
                deepLinkUrl = "/?sellerId=" + uriEncodeSafe(data.get("sellerId"));
            } else {
                deepLinkUrl = "/";
            }
        }

        Bitmap bitmap = null;
        // Only absolute http or https URLs are fetched; each download may wait up to 5 s to
        // connect plus 5 s to read, and any failure leaves the bitmap null.
        if (imageUrl != null && (imageUrl.startsWith("https://") || imageUrl.startsWith("http://"))) {
            bitmap = downloadBitmap(imageUrl);
        }

        Bitmap avatarBitmap = null;
        if (avatarUrl != null && (avatarUrl.startsWith("https://") || avatarUrl.startsWith("http://"))) {
            // An avatar URL equal to the image URL reuses the decoded image instead of downloading
            // it twice.
            avatarBitmap = avatarUrl.equals(imageUrl) ? bitmap : downloadBitmap(avatarUrl);
        }

        int notificationId;
        if (chatId != null && !chatId.trim().isEmpty()) {
            // All messages of one chat share an id, so each new one replaces that chat's previous
            // notification; the mask clears the sign bit.
            notificationId = Math.abs(chatId.hashCode()) & 0x7FFFFFFF;
        } else {
            // Other messages take the low 24 bits of the clock (0 to 16,777,215). These repeat
            // every 2^24 ms, about 4.66 hours, so posts exactly one cycle apart share an id.
            notificationId = (int) (System.currentTimeMillis() & 0xFFFFFFL);
        }

        // Catégorie auto : call | msg | social
        String category;
        // incoming_call takes priority over chat data, and any non-blank chatId yields a message
        // notification even without type chat_message. Only message notifications can get the
        // reply action.
        if ("incoming_call".equals(type)) {
            category = NotificationCompat.CATEGORY_CALL;
        } else if ("chat_message".equals(type) || (chatId != null && !chatId.trim().isEmpty())) {
            category = NotificationCompat.CATEGORY_MESSAGE;
        } else {
            category = NotificationCompat.CATEGORY_SOCIAL;
        }

        showNotification(this, notificationId, title, body, bitmap, avatarBitmap, deepLinkUrl, category, chatId);
    }

    /**
     * Short form used by the daily worker: no avatar, social category and no chat id, so no reply
     * action is added.
     */
    public static void showNotification(Context context, int notificationId, String title, String body, Bitmap bitmap, String deepLinkUrl) {
        showNotification(context, notificationId, title, body, bitmap, null, deepLinkUrl, NotificationCompat.CATEGORY_SOCIAL, null);
    }

    public static void showNotification(
        Context context,
        int notificationId,
        String title,
        String body,
        Bitmap bitmap,
        Bitmap avatar,
        String deepLinkUrl,
        String category
    ) {
        showNotification(context, notificationId, title, body, bitmap, avatar, deepLinkUrl, category, null);
    }

    /**
     * Surcharge complète avec chatId optionnel pour activer l'action "Répondre" inline
     * (uniquement si category == CATEGORY_MESSAGE et chatId non vide).
     */
    public static void showNotification(
        Context context,
        int notificationId,
        String title,
        String body,
        Bitmap bitmap,
        Bitmap avatar,
        String deepLinkUrl,
        String category,
        String chatId
    ) {
        // One try block wraps everything and swallows any Throwable, so callers never see an
        // exception and a failure simply posts nothing.
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;

            // The channel is created on every call; recreating an existing channel keeps any
            // importance the user changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Notifications QUAMERIX",
                    NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Messages, appels, commandes, boosts et alertes QUAMERIX");
                channel.enableVibration(true);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }

            Intent openIntent = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP hands the intent to a running MainActivity instead of
            // stacking a copy; NEW_TASK allows starting from a non-activity context.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (deepLinkUrl != null && !deepLinkUrl.trim().isEmpty()) {
                openIntent.putExtra(EXTRA_DEEP_LINK, deepLinkUrl.trim());
            }

            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
            }

            // The request code notificationId keeps PendingIntents of different notifications
            // apart. FLAG_UPDATE_CURRENT refreshes the deep-link extra when an id such as a chat's
            // is reused.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                openIntent,
                pendingFlags
            );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_quamerix)
                .setColor(Color.parseColor("#2563EB"))
                .setContentTitle(title != null && !title.isEmpty() ? title : "QUAMERIX")
                .setContentText(body != null ? body : "")
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pendingIntent);

            if (category != null && !category.isEmpty()) {
                builder.setCategory(category);
            }

            // When expanded, the image shows as a big picture and bigLargeIcon(null) hides the
            // large icon. When collapsed, the avatar, or else the image itself, is the large icon.
            if (bitmap != null) {
                // Affiche l'avatar (sender photo) en grande icône à droite et l'image média en BigPicture
                builder.setLargeIcon(avatar != null ? avatar : bitmap);
                builder.setStyle(
                    new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .bigLargeIcon((Bitmap) null)
                        .setSummaryText(body != null ? body : "")
                );
            } else {
                if (avatar != null) {
                    builder.setLargeIcon(avatar);
                }
                // Bodies longer than 40 characters get the big-text style, so the full text can be
                // expanded.
                if (body != null && body.length() > 40) {
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
                }
            }

            // Action RemoteInput "Répondre" — uniquement pour les notifications de message avec chatId
            if (NotificationCompat.CATEGORY_MESSAGE.equals(category) && chatId != null && !chatId.trim().isEmpty()) {
                RemoteInput remoteInput = new RemoteInput.Builder("quamerix_key_text_reply")
                    .setLabel("Répondre")
                    .build();

                // The broadcast carries the trimmed chat id and this notification's id; the system
                // adds the typed text under the quamerix_key_text_reply key.
                Intent replyIntent = new Intent(context, QuamerixNotifReplyReceiver.class);
                replyIntent.setAction("com.quamerix.universite.ACTION_NOTIF_REPLY");
                replyIntent.putExtra("quamerix_reply_chat_id", chatId.trim());
                replyIntent.putExtra("quamerix_reply_notif_id", notificationId);

                int replyFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Autorise l'injection de l'input text dans le PendingIntent
                    replyFlags |= PendingIntent.FLAG_MUTABLE;
                }

                // Keeping the low 28 bits before adding 10000 means the sum cannot overflow; e.g.
                // id 0x7FFFFFFF gives 268,445,455.
                PendingIntent replyPending = PendingIntent.getBroadcast(
                    context,
                    (notificationId & 0x0FFFFFFF) + 10000,
                    replyIntent,
                    replyFlags
                );

                NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_stat_quamerix,
                    "Répondre",
                    replyPending
                )
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .build();

                builder.addAction(replyAction);
            }

            notificationManager.notify(notificationId, builder.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Null becomes an empty string; otherwise the trimmed value is percent-encoded, e.g. a/b
     * becomes a%2Fb.
     */
    private static String uriEncodeSafe(String value) {
        if (value == null) return "";
        return Uri.encode(value.trim());
    }

    /**
     * Returns null on a non-2xx status, on any exception, or when BitmapFactory cannot decode the
     * data; the finally block closes the stream and connection in every case.
     */
    private static Bitmap downloadBitmap(String src) {
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            connection.connect();

            int code = connection.getResponseCode();
            // Only statuses 200 to 299 pass, so a 3xx left after automatic redirects, or any error
            // status, returns null.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                return null;
            }

            input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (input != null) {
                try { input.close(); } catch (Throwable ignored) {}
            }
            if (connection != null) {
                try { connection.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }
}

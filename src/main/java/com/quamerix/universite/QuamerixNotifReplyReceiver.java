/*
 * Handles the inline reply typed into a notification. It reads the text from the RemoteInput
 * bundle and hands it to MainActivity.emitNotifReplyIfActive; when that call reports no delivery,
 * the reply is appended to a JSON queue in SharedPreferences that consumePendingReplies later
 * drains. After either path it reposts the same notification id as a short confirmation. The two
 * queue methods are static and synchronized on the class, so adding a reply and draining the queue
 * cannot interleave their read-modify-write of the stored array.
 */
package com.quamerix.universite;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuamerixNotifReplyReceiver extends BroadcastReceiver {
    public static final String ACTION_REPLY = "com.quamerix.universite.ACTION_NOTIF_REPLY";
    public static final String KEY_TEXT_REPLY = "quamerix_key_text_reply";
    public static final String EXTRA_CHAT_ID = "quamerix_reply_chat_id";
    public static final String EXTRA_NOTIF_ID = "quamerix_reply_notif_id";

    public static final String PREFS_NAME = "quamerix_notif_reply_prefs";
    public static final String KEY_PENDING_REPLIES = "pending_replies_json";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (!ACTION_REPLY.equals(intent.getAction())) return;

        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results == null) return;

        CharSequence reply = results.getCharSequence(KEY_TEXT_REPLY);
        // A reply of only whitespace becomes empty and is dropped by the check below, as is any
        // reply with a missing or blank chat id.
        String msg = reply != null ? reply.toString().trim() : "";
        String chatId = intent.getStringExtra(EXTRA_CHAT_ID);
        // A value of 0 means no notification id was supplied, and the confirmation step below is
        // then skipped.
        int notifId = intent.getIntExtra(EXTRA_NOTIF_ID, 0);

        if (msg.isEmpty() || chatId == null || chatId.trim().isEmpty()) return;
        chatId = chatId.trim();

        // The reply is queued only when this call returns false, so each reply is either delivered
        // live or stored, never both.
        boolean emitted = MainActivity.emitNotifReplyIfActive(chatId, msg);
        if (!emitted) {
            enqueuePendingReply(context, chatId, msg);
        }

        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && notifId != 0) {
                NotificationCompat.Builder done = new NotificationCompat.Builder(context, "quamerix_rich_alerts")
                        .setSmallIcon(R.drawable.ic_stat_quamerix)
                        .setColor(Color.parseColor("#2563EB"))
                        .setContentTitle("QUAMERIX")
                        .setContentText("Réponse envoyée : " + msg)
                        .setAutoCancel(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android 8.0 and later the confirmation removes itself after 2.2 seconds;
                    // on older versions auto-cancel only clears it when tapped.
                    done.setTimeoutAfter(2200);
                }
                // Posting under the same id replaces the notification the reply came from.
                nm.notify(notifId, done.build());
            }
        } catch (Throwable ignored) {}
    }

    private static synchronized void enqueuePendingReply(Context ctx, String chatId, String text) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Each entry holds chatId, text and ts, the enqueue time in epoch milliseconds. If the
            // stored string fails to parse, the catch drops this reply and leaves the stored queue
            // as it was.
            String raw = prefs.getString(KEY_PENDING_REPLIES, "[]");
            JSONArray arr = new JSONArray(raw);
            JSONObject o = new JSONObject();
            o.put("chatId", chatId);
            o.put("text", text);
            o.put("ts", System.currentTimeMillis());
            arr.put(o);
            prefs.edit().putString(KEY_PENDING_REPLIES, arr.toString()).apply();
        } catch (Throwable ignored) {}
    }

    public static synchronized JSONArray consumePendingReplies(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String raw = prefs.getString(KEY_PENDING_REPLIES, "[]");
            // The key is removed before parsing, so an unparsable stored value is discarded and
            // the caller gets an empty array; either way the next call starts from an empty queue.
            prefs.edit().remove(KEY_PENDING_REPLIES).apply();
            return new JSONArray(raw);
        } catch (Throwable ignored) {
            return new JSONArray();
        }
    }
}

/*
 * Drives a home-screen widget that shows one sponsored slide at a time from a JSON array kept in
 * SharedPreferences, with that slide's position in the array. saveSlidesAndRefresh stores a new
 * array and resets the position, and the prev and next buttons broadcast back to onReceive, which
 * moves the stored index and redraws. Every redraw goes through updateWidgets, which picks the
 * current slide on the caller's thread, then downloads its banner on a background thread and
 * pushes the same content to each widget id that no later update has claimed. Tapping the card
 * opens MainActivity with a route path built from the slide's fields.
 */
package com.quamerix.universite;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Widget "Sponsorisé" — carrousel.
 *
 * Le widget affiche UNE annonce a la fois plus des boutons < et >
 * qui changent l'annonce affichee a l'interieur du meme cadre.
 * Cliquer sur la carte ouvre le produit ou la boutique du proprio.
 *
 * Les images sont téléchargées en arrière-plan à chaque mise à jour.
 */
public class QuamerixSliderWidgetProvider extends AppWidgetProvider {

    /**
     * One slide index is stored for all instances of the widget, so the buttons on one widget move
     * every widget.
     */
    public static final String PREFS_NAME = "quamerix_widget_mirror_prefs";
    public static final String KEY_SLIDES_JSON = "slides_json";
    public static final String KEY_SLIDE_INDEX = "slide_index";

    public static final String ACTION_WIDGET_PREV = "com.quamerix.universite.WIDGET_PREV";
    public static final String ACTION_WIDGET_NEXT = "com.quamerix.universite.WIDGET_NEXT";

    private static final String EXTRA_DEEP_LINK = "quamerix_deep_link";

    /** The latest update started for each widget id, so a slower earlier download is not drawn over it. */
    private static final AtomicInteger UPDATE_COUNT = new AtomicInteger();
    private static final Map<Integer, Integer> LATEST_UPDATE = new ConcurrentHashMap<>();

    public static void saveSlidesAndRefresh(Context context, String slidesJson) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The index is reset to 0 so it cannot point past the end of a shorter new array.
        prefs.edit().putString(KEY_SLIDES_JSON, slidesJson).putInt(KEY_SLIDE_INDEX, 0).apply();
        refreshAllWidgets(context);
    }

    public static void refreshAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        ComponentName provider = new ComponentName(context, QuamerixSliderWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(provider);
        if (ids != null && ids.length > 0) {
            updateWidgets(context, manager, ids);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive still dispatches the standard widget broadcasts, such as updates to
        // onUpdate; only the two custom actions are handled below.
        super.onReceive(context, intent);
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if (ACTION_WIDGET_PREV.equals(action) || ACTION_WIDGET_NEXT.equals(action)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            JSONArray slides = loadSlidesArray(prefs);
            if (slides.length() > 0) {
                int current = prefs.getInt(KEY_SLIDE_INDEX, 0);
                int delta = ACTION_WIDGET_NEXT.equals(action) ? 1 : -1;
                // Java's % keeps the sign of the left operand, so stepping back from 0 gives a
                // negative value that is wrapped by adding the length: with 3 slides, prev from 0
                // gives (0 - 1) % 3 = -1, then 2; next from 2 gives 0.
                int next = (current + delta) % slides.length();
                if (next < 0) next += slides.length();
                prefs.edit().putInt(KEY_SLIDE_INDEX, next).apply();
            }
            // Widgets are redrawn even with no slides, which shows the placeholder texts.
            refreshAllWidgets(context);
        }
    }

    /**
     * A missing, null or unparsable value yields an empty array, so callers can use length()
     * without null checks.
     */
    private static JSONArray loadSlidesArray(SharedPreferences prefs) {
        try {
            String raw = prefs.getString(KEY_SLIDES_JSON, "[]");
            return new JSONArray(raw != null ? raw : "[]");
        } catch (Throwable ignored) {
            return new JSONArray();
        }
    }

    private static void updateWidgets(Context context, AppWidgetManager manager, int[] widgetIds) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray slides = loadSlidesArray(prefs);
        int idx = 0;
        JSONObject current = null;
        if (slides.length() > 0) {
            // The index is reduced again here so any stored value maps into range: index 4 with 3
            // slides selects slide 1, and the counter shows 2/3.
            idx = Math.abs(prefs.getInt(KEY_SLIDE_INDEX, 0)) % slides.length();
            // optJSONObject returns null for an element that is not an object, which leads to the
            // same defaults as an empty list.
            current = slides.optJSONObject(idx);
        }

        final String title = current != null ? current.optString("title", "QUAMERIX Marketplace") : "QUAMERIX Marketplace";
        // The subtitle falls back to ownerName, then to a fixed label, when the slide has no
        // subtitle key.
        final String subtitle = current != null
                ? current.optString("subtitle", current.optString("ownerName", "Offres sponsorisées"))
                : "Ouvrir pour voir les offres sponsorisées";
        final String bannerUrl = current != null ? current.optString("bannerUrl", "") : "";
        final String kind = current != null ? current.optString("kind", "product") : "";
        final String serviceId = current != null ? current.optString("serviceId", "") : "";
        final String ownerId = current != null ? current.optString("ownerId", "") : "";
        final int totalSlides = slides.length();
        final int displayPos = idx + 1;

        // A product slide with a serviceId opens /produit/<id>; otherwise a non-empty ownerId
        // gives /?sellerId=<id>; otherwise the root. A slide without kind counts as a product,
        // while with no slide at all kind and both ids are empty, so the route is /.
        String deepLink = "/";
        if ("product".equals(kind) && !serviceId.isEmpty()) deepLink = "/produit/" + serviceId;
        else if (!ownerId.isEmpty()) deepLink = "/?sellerId=" + ownerId;
        final String finalDeepLink = deepLink;

        final int update = UPDATE_COUNT.incrementAndGet();
        for (int appWidgetId : widgetIds) LATEST_UPDATE.put(appWidgetId, update);

        // The download runs off the calling thread because Android throws on network access from
        // the main thread. The bitmap is fetched once and reused for every widget id, and the
        // values captured into finals above keep the thread from reading preferences again.
        new Thread(() -> {
            Bitmap coverBitmap = null;
            // Only http and https URLs are fetched; anything else, and any failed download, shows
            // the launcher icon.
            if (!bannerUrl.isEmpty() && (bannerUrl.startsWith("https://") || bannerUrl.startsWith("http://"))) {
                coverBitmap = fetchScaledBitmap(bannerUrl);
            }

            for (int appWidgetId : widgetIds) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quamerix_slider_widget);

                views.setTextViewText(R.id.widget_title, title);
                views.setTextViewText(R.id.widget_subtitle, subtitle);
                views.setTextViewText(
                    R.id.widget_counter,
                    totalSlides > 0
                        ? "Sponsorisé " + displayPos + "/" + totalSlides + " • Appuyez pour ouvrir"
                        : "Appuyez pour ouvrir QUAMERIX"
                );

                if (coverBitmap != null) {
                    views.setImageViewBitmap(R.id.widget_cover_image, coverBitmap);
                } else {
                    views.setImageViewResource(R.id.widget_cover_image, R.mipmap.ic_launcher);
                }

                Intent openIntent = new Intent(context, MainActivity.class);
                openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                openIntent.putExtra(EXTRA_DEEP_LINK, finalDeepLink);
                // Adding 100 to the widget id gives each widget its own request code, so widgets
                // do not share one PendingIntent and its deep-link extra, and FLAG_UPDATE_CURRENT
                // replaces the extra on each redraw.
                PendingIntent pendingOpen = PendingIntent.getActivity(context, appWidgetId + 100, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_card_click, pendingOpen);

                Intent prev = new Intent(context, QuamerixSliderWidgetProvider.class);
                prev.setAction(ACTION_WIDGET_PREV);
                // The prev and next PendingIntents use fixed request codes shared by all widgets,
                // which matches the single shared slide index.
                PendingIntent prevPi = PendingIntent.getBroadcast(context, 9101, prev, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_prev_btn, prevPi);

                Intent next = new Intent(context, QuamerixSliderWidgetProvider.class);
                next.setAction(ACTION_WIDGET_NEXT);
                PendingIntent nextPi = PendingIntent.getBroadcast(context, 9102, next, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_next_btn, nextPi);

                synchronized (LATEST_UPDATE) {
                    if (LATEST_UPDATE.get(appWidgetId) == update) manager.updateAppWidget(appWidgetId, views);
                }
            }
        }).start();
    }

    /**
     * Télécharge une URL et la décode en bitmap, en la réduisant
     * à 320 px au plus de côté si la source est plus grande.
     */
    private static Bitmap fetchScaledBitmap(String rawUrl) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(rawUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(4500);
            conn.setReadTimeout(4500);
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            int code = conn.getResponseCode();
            // Non-2xx responses, decode failures and any exception all return null.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) return null;
            in = conn.getInputStream();

            Bitmap raw = BitmapFactory.decodeStream(in);
            if (raw == null) return null;

            final int MAX_DIM = 320;
            int w = raw.getWidth();
            int h = raw.getHeight();
            if (w <= MAX_DIM && h <= MAX_DIM) return raw;

            // The smaller ratio keeps the aspect ratio and fits both sides within 320: a 1280x720
            // source gives min(0.25, 0.444) = 0.25, so 320x180; Math.max keeps each side at least
            // 1 px for very thin images.
            float ratio = Math.min((float) MAX_DIM / w, (float) MAX_DIM / h);
            int newW = Math.max(1, Math.round(w * ratio));
            int newH = Math.max(1, Math.round(h * ratio));
            Bitmap scaled = Bitmap.createScaledBitmap(raw, newW, newH, true);
            // createScaledBitmap can return the same object when the size does not change, so the
            // source is recycled only when a new bitmap was made.
            if (scaled != raw) raw.recycle();
            return scaled;
        } catch (Throwable ignored) {
            return null;
        } finally {
            // Stream and connection are closed on every path, including the early returns.
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
    }
}

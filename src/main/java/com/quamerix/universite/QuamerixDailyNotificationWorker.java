/*
 * Posts at most one motivational notification per time slot per day, each time WorkManager runs
 * it. doWork checks the notification permission, then maps the current hour to a morning, midday
 * or evening slot. It picks that slot's message by day of year and stores a per-day, per-slot flag
 * in SharedPreferences, so later runs in the same slot do nothing. Display goes through
 * QuamerixFirebaseMessagingService.showNotification with no image and the root route "/".
 */
package com.quamerix.universite;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;

/**
 * Envoie 3 rappels quotidiens motivationnels QUAMERIX :
 *   - 7h–11h : motivation du matin
 *   - 12h–16h : opportunités de midi
 *   - 19h–22h : bilan du soir
 * Une seule notification par créneau par jour est envoyée (anti-doublon SharedPreferences).
 * Les messages tournent sur un tableau en utilisant l'index du jour dans l'année.
 */
public class QuamerixDailyNotificationWorker extends Worker {

    private static final String PREFS = "quamerix_daily_worker_prefs";

    /**
     * Each pool is indexed by day of year modulo its length, so the same message shows all day and
     * the pools rotate every 5, 4 and 3 days.
     */
    private static final String[] MORNING_7H = {
        "Bonjour Champion ! Des clients t'attendent sur QUAMERIX, viens faire de l'argent aujourd'hui !",
        "Réveil de boss ! C'est l'heure de propulser tes services et de prendre de l'avance !",
        "Debout vainqueur ! De nouvelles demandes et vidéos t'attendent sur QUAMERIX !",
        "Nouvelle journée, nouveaux gains ! Vérifie tes alertes et commandes sur QUAMERIX !",
        "L'avenir appartient à ceux qui publient tôt ! Découvre les opportunités du matin !",
    };

    private static final String[] MIDDAY_12H = {
        "Pause de midi ! Consulte les nouvelles offres et les Réels populaires sur QUAMERIX !",
        "Midi sonne ! Des membres cherchent des produits et services en ce moment !",
        "Pause rentable ! Fais un tour sur tes messages privés pour conclure tes ventes !",
        "Boost de midi ! Vérifie les statistiques de tes annonces sur QUAMERIX !",
    };

    private static final String[] EVENING_19H = {
        "Bonne soirée ! Fais le point sur tes ventes et tes messages du jour sur QUAMERIX !",
        "Soirée gagnante ! De nouvelles vidéos Réels et offres boostées sont en ligne !",
        "Bilan du soir ! Un nouveau message ou abonné t'attend peut-être sur QUAMERIX !",
    };

    public QuamerixDailyNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();

        // Returning success without permission writes no flag, so a run after permission is
        // granted can still post for that slot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return Result.success();
            }
        }

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int year = cal.get(Calendar.YEAR);
        int day  = cal.get(Calendar.DAY_OF_YEAR);
        // The year is part of the key, so day 45 of one year does not block day 45 of the next.
        String today = year + "_" + day + "_";

        String slot = null;
        String title = null;
        String message = null;
        int notifId = 7100;

        // Ranges are half-open on the 24-hour clock: hours 7–10, 12–15 and 19–21 give a slot,
        // while 11, 16–18 and 22–6 leave it null. On day 45, morning picks MORNING_7H[45 % 5] =
        // index 0 and midday picks MIDDAY_12H[45 % 4] = index 1.
        if (hour >= 7 && hour < 11) {
            slot = "7h";
            title = "QUAMERIX Motivation du Matin";
            message = MORNING_7H[day % MORNING_7H.length];
            notifId = 7101;
        } else if (hour >= 12 && hour < 16) {
            slot = "12h";
            title = "QUAMERIX Opportunités de Midi";
            message = MIDDAY_12H[day % MIDDAY_12H.length];
            notifId = 7102;
        } else if (hour >= 19 && hour < 22) {
            slot = "19h";
            title = "QUAMERIX Bilan du Soir";
            message = EVENING_19H[day % EVENING_19H.length];
            notifId = 7103;
        }

        if (slot == null) {
            return Result.success(); // hors plage horaire — nothing to do
        }

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The key has the form sent_<year>_<day>_<slot>, e.g. ending _45_12h, so each slot posts
        // at most once per day however often the worker runs.
        String key = "sent_" + today + slot;
        if (prefs.getBoolean(key, false)) {
            return Result.success(); // déjà envoyé aujourd'hui pour ce créneau
        }

        // Each slot has its own id, so a new post replaces only that slot's earlier notification.
        QuamerixFirebaseMessagingService.showNotification(ctx, notifId, title, message, null, "/");
        // apply writes to disk asynchronously, but the in-memory preferences see the flag at once,
        // so an immediate rerun already finds it.
        prefs.edit().putBoolean(key, true).apply();

        return Result.success();
    }
}

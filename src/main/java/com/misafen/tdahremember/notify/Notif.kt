/*
 * Builds and posts the medication-reminder notifications on one high-importance alarm channel,
 * which ensureChannels must create before showDue or showMissed post on it. Each notification id
 * is the hash of the dose id. A repeated showDue for a dose therefore replaces the earlier alert,
 * showMissed swaps it for a dismissable notice, and cancel removes either one. The full-screen tap
 * and the action buttons become PendingIntents that carry the dose id to AlarmActivity or
 * ActionReceiver. scheduleTest arms a test dose through AlarmScheduler.
 */
package com.misafen.tdahremember.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.misafen.tdahremember.R
import com.misafen.tdahremember.alarm.ActionReceiver
import com.misafen.tdahremember.alarm.AlarmActivity
import com.misafen.tdahremember.alarm.AlarmScheduler
import com.misafen.tdahremember.data.DoseLog

object Notif {

    /** Canal de alta importancia con sonido + vibración repetida */
    const val CH_ALARM = "dose_alarm_v1"
    /**
     * IMMUTABLE stops receivers from altering these intents. UPDATE_CURRENT refreshes the extras
     * when a matching PendingIntent already exists for the same request code and intent.
     */
    private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    // patrón insistente: 600-300-600-300-900
    private val VIBRATE = longArrayOf(0, 600, 300, 600, 300, 900)

    /**
     * Prefers the device's default alarm tone and falls back to the default notification tone if
     * the alarm lookup gives null.
     */
    private fun alarmSound(): Uri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Creation is skipped when the channel already exists, so later edits to VIBRATE or the
        // sound never reach a channel already on the device. Android lets the user, not the app,
        // change an existing channel's sound and vibration.
        if (nm.getNotificationChannel(CH_ALARM) == null) {
            val ch = NotificationChannel(CH_ALARM, "Recordatorios de tomas", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Avisos insistentes de medicamentos y suplementos"
                enableVibration(true)
                vibrationPattern = VIBRATE
                enableLights(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(
                    alarmSound(),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
            nm.createNotificationChannel(ch)
        }
    }

    /** Notificación estilo ALARMA, con pantalla completa */
    fun showDue(ctx: Context, dose: DoseLog, nag: Int) {
        // String.hashCode is stable, so the same dose id always gives the same notification id.
        // Request codes notifId, notifId+1 and notifId+2 keep the three PendingIntents of one dose
        // apart.
        val notifId = dose.id.hashCode()

        // Intent pantalla completa (igual que una alarma, aparece sobre la pantalla de bloqueo)
        val full = PendingIntent.getActivity(
            ctx, notifId,
            Intent(ctx, AlarmActivity::class.java).apply {
                // A data URI per dose makes each dose's intent distinct, so UPDATE_CURRENT never
                // rewrites another dose's dose_id extra.
                data = Uri.parse("tdah://alarm/${dose.id}")
                putExtra("dose_id", dose.id)
                // NEW_TASK lets the activity start from a non-activity context. CLEAR_TOP closes
                // activities above an existing AlarmActivity instead of stacking another one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            },
            FLAGS
        )

        val tomado = action(ctx, notifId + 1, "com.misafen.tdahremember.TAKEN", dose.id)
        val posp   = action(ctx, notifId + 2, "com.misafen.tdahremember.SNOOZE", dose.id)

        val sub = if (nag == 0) "\uD83D\uDC8A Hora de: " else "\uD83D\uDE24 Aviso #$nag · "
        val title = "$sub${dose.name}"
        val text = nagText(dose, nag)

        val notif = NotificationCompat.Builder(ctx, CH_ALARM)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(false)
            .setVibrate(VIBRATE)
            // ⤶ lo que la muestra a pantalla completa, como una alarma:
            .setFullScreenIntent(full, true)
            .setContentIntent(full)
            .addAction(0, "\u2705 Ya me lo tomé", tomado)
            .addAction(0, "\u23F0 Posponer 10 min", posp)
            .build()

        // que siga sonando mientras no la miren
        notif.flags = notif.flags or Notification.FLAG_INSISTENT

        notify(ctx, notifId, notif)
    }

    /** Aviso suave cuando se pasó la ventana sin confirmar */
    fun showMissed(ctx: Context, dose: DoseLog) {
        val notifId = dose.id.hashCode()
        val tomado = action(ctx, notifId + 1, "com.misafen.tdahremember.TAKEN", dose.id)
        val notif = NotificationCompat.Builder(ctx, CH_ALARM)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("❌ Se te pasó: ${dose.name}")
            .setContentText("No confirmaste la toma. Si ya te lo tomaste, márcalo.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .addAction(0, "✅ Sí me lo tomé", tomado)
            .build()
        notify(ctx, notifId, notif)
    }

    /** Alerta de prueba: a los 5 s, una toma con ese nombre, guardada como cualquier otra */
    fun scheduleTest(ctx: Context, title: String) {
        // The wall-clock time also goes into the key "test@<at>", so each test call arms its own
        // entry rather than reusing one.
        val at = System.currentTimeMillis() + 5_000
        AlarmScheduler.arm(ctx, at, AlarmScheduler.TEST, "test@$at") {
            putExtra("at", at)
            putExtra("name", title)
        }
    }

    fun cancel(ctx: Context, doseId: String) {
        NotificationManagerCompat.from(ctx).cancel(doseId.hashCode())
    }

    private fun action(ctx: Context, req: Int, act: String, doseId: String): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, req,
            Intent(ctx, ActionReceiver::class.java).apply {
                action = act
                // The action name plus the dose id in the URI keep the TAKEN and SNOOZE intents of
                // different doses from matching each other.
                data = Uri.parse("tdah://$act/$doseId")
                putExtra("dose_id", doseId)
            },
            FLAGS
        )

    @Suppress("MissingPermission")
    private fun notify(ctx: Context, id: Int, n: Notification) {
        // Suppressing the lint warning relies on this catch: if notification permission is denied,
        // the SecurityException is swallowed and nothing is posted.
        try { NotificationManagerCompat.from(ctx).notify(id, n) } catch (_: SecurityException) {}
    }

    /** Texto que escala según las veces que la ignoraste */
    private fun nagText(dose: DoseLog, nag: Int): String {
        // A blank dose amount is replaced by a generic instruction. For example, nag 0 with an
        // empty amount gives "Tómalo ahora · Confirma cuando te lo tomes 👇".
        val q = dose.dose.ifBlank { "Tómalo ahora" }
        // The tiers by ignored count are 0, 1–2, 3–5, 6–10 and above 10. For example, nag 7 lands
        // in the fourth branch and names the dose directly, and a negative nag falls into the 1–2
        // branch.
        return when {
            nag == 0 -> "$q · Confirma cuando te lo tomes 👇"
            nag <= 2 -> "Todavía no confirmas. $q. ¡Tómatelo ya! 💊"
            nag <= 5 -> "¡OYE! Van $nag avisos. $q. No lo dejes para después 😤"
            nag <= 10 -> "¡¡NO ME IGNORES!! $nag avisos. Tómate ${dose.name} y confirma ✅🔥"
            else -> "🚨 $nag AVISOS 🚨 ${dose.name} sigue pendiente. ¡YA! 😡"
        }
    }
}

/*
 * Keeps a live session in the foreground. Each start command posts the ongoing notification, asks
 * SessionController whether the service should stay alive, then starts GPS updates and starts or
 * stops voice listening according to the mode. Location fixes and voice events go straight to
 * SessionController callbacks. The listener and voice fields hold what onDestroy must release. A
 * failed foreground start or missing location access is reported to the controller as degraded
 * keep-alive.
 */
package com.selvinex.guardian

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat

/**
 * Foreground service of a live session, started by [SessionController] with extra "mode" =
 * ARMED | ACTIVE | DECOY. It keeps the ongoing notification, feeds location fixes to the
 * controller and, while armed with the voice trigger on, runs the [VoiceListener].
 */
class SessionService : Service() {

    private var listener: LocationListener? = null
    private var voice: VoiceListener? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, such as the one a sticky restart delivers, or a missing extra both fall
        // back to ARMED.
        val mode = intent?.getStringExtra("mode") ?: "ARMED"
        val voiceOn = mode == "ARMED" && SettingsStore.isVoiceTrigger(this)
        Notifs.ensureChannel(this, CHANNEL_ID, R.string.svc_channel_name, NotificationManager.IMPORTANCE_LOW)
        try {
            // This runs before the stay-alive check, so the service is in the foreground even on a
            // start it then ends. Any exception, such as a refused foreground start, only marks
            // keep-alive as degraded.
            startForeground(NOTIF_ID, notification(mode), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } catch (_: Exception) {
            SessionController.onKeepAliveDegraded()
        }
        // When the controller no longer wants the service, it stops itself and returns
        // START_NOT_STICKY so the system does not restart it.
        if (!SessionController.wantsServiceAlive()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands are harmless: startLocation and startVoice return early when
        // already running. Any mode other than ARMED, or the voice trigger being off, stops voice
        // listening.
        startLocation(mode)
        if (voiceOn) startVoice() else stopVoice()
        return START_STICKY
    }

    override fun onDestroy() {
        listener?.let { getSystemService(LocationManager::class.java)?.removeUpdates(it) }
        listener = null
        stopVoice()
        super.onDestroy()
    }

    private fun notification(mode: String): Notification {
        // The first match wins: disguise beats decoy, then discreet, then degraded, then
        // streaming, with the armed text otherwise. For example, disguise on with mode DECOY gives
        // notif_disguised.
        val textRes = when {
            SettingsStore.isDisguise(this) -> R.string.notif_disguised
            mode == "DECOY" || SessionController.isDecoyActive() -> R.string.notif_masked
            SettingsStore.isDiscreet(this) -> R.string.notif_discreet
            SessionController.state.value.keepAliveDegraded -> R.string.notif_degraded
            SessionController.isActiveStreaming() -> R.string.notif_streaming
            else -> R.string.notif_armed
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds, and
        // FLAG_IMMUTABLE stops senders from altering its intent.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(textRes))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    private fun startLocation(mode: String) {
        // A listener is registered once per service instance, so later start commands keep it even
        // when the mode changes.
        if (listener != null) return
        val lm = getSystemService(LocationManager::class.java)
        if (lm == null || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            SessionController.onKeepAliveDegraded()
            // The notification this start posted did not know yet: post it again, degraded.
            getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, notification(mode))
            return
        }
        val l = LocationListener { SessionController.onLocationFix(it) }
        // Uses the GPS provider only, every 5,000 ms with a 0 m minimum distance, delivered on the
        // main looper.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 0f, l, Looper.getMainLooper())
        listener = l
    }

    private fun startVoice() {
        // Detections, triggers and unavailability are forwarded straight to the matching
        // SessionController callbacks.
        if (voice?.isRunning == true) return
        voice = VoiceListener(
            applicationContext,
            SessionController::onVoiceDetection,
            SessionController::onVoiceTriggered,
            SessionController::onVoiceUnavailable,
        ).also { it.start() }
    }

    private fun stopVoice() {
        voice?.stop()
        voice = null
    }

    companion object {
        const val CHANNEL_ID = "ra_session"
        /**
         * startForeground and the degraded repost share this id, so the repost replaces the
         * ongoing notification instead of adding a second one.
         */
        const val NOTIF_ID = 4011
    }
}

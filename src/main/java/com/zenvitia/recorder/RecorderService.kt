/*
 * Runs one recording session at a time as a foreground service, driven by the start, pause, resume
 * and stop actions that onStartCommand dispatches. start reads a JSON config and promotes the
 * service to the foreground with types matching the requested sources. When video or system audio
 * is wanted it also takes a MediaProjection, then registers the session in Store and starts a
 * Capture. pause and resume keep elapsed time in accumulated and startedAt. stop detaches the
 * capture at once, closes it and finalizes the Store entry on a worker thread, then posts the
 * result to Bus on the main thread.
 */
package com.zenvitia.recorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Service d'enregistrement en avant-plan : possède le MediaProjection,
 *  ferme proprement les fichiers, puis publie le résultat (ou l'erreur).
 *  Une seule session à la fois. */
class RecorderService : Service() {
    /**
     * Non-null only while a session runs, which makes it the single-session guard: start returns
     * early while it is set, and stop clears it first.
     */
    private var capture: Capture? = null
    /**
     * Set only when the session needs a projection; stop hands it to its worker thread and nulls
     * it.
     */
    private var projection: MediaProjection? = null
    private lateinit var store: Store
    /**
     * Millisecond timestamp string, used as both the Store id and the recording's file name stem.
     */
    private var sessionId = ""
    /**
     * Start of the current unpaused stretch; accumulated holds earlier stretches. For example, 10
     * s of recording, a pause, then 5 s more gives stop a duration of 10000 + 5000 = 15000 ms.
     */
    private var startedAt = 0L
    private var accumulated = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Built by the first command, before any action reaches stop() or finish(); one lock for all.
        if (!::store.isInitialized) store = Store(this)
        when (intent?.action) {
            ACTION_START -> start(intent)
            ACTION_PAUSE -> pause()
            ACTION_RESUME -> resume()
            ACTION_STOP -> stop(null)
        }
        // The service is not recreated after being killed, so an interrupted session is never
        // restarted here.
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        // A second start during a session is dropped without any event.
        if (capture != null) return
        // A missing extra parses as an empty object, so every field takes its default: audio, no
        // mic, no system sound, 1080, 30 fps, 6 Mbps, 128 kbps.
        val cfg = JSONObject(intent.getStringExtra("cfg") ?: "{}").let {
            CaptureConfig(
                kind = it.optString("kind", "audio"),
                mic = it.optBoolean("mic"),
                sys = it.optBoolean("sys"),
                height = it.optInt("height", 1080),
                fps = it.optInt("fps", 30),
                videoBps = it.optInt("videoBps", 6_000_000),
                audioBps = it.optInt("audioBps", 128_000)
            )
        }
        val isVideo = cfg.kind == "video"
        // Mic-only audio needs no projection; screen video and system sound do.
        val needProjection = isVideo || cfg.sys

        // Types de service d'avant-plan selon les sources demandées.
        var fgType = 0
        if (needProjection) fgType = fgType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        // System sound also adds the microphone type. An audio config with neither mic nor system
        // sound starts with type 0.
        if (cfg.mic || cfg.sys) fgType = fgType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        try {
            // A refusal here ends the session through fatal before any projection, file or Store
            // entry exists.
            startForeground(NOTIF_ID, notification(false), fgType)
        } catch (e: Exception) {
            fatal("Android a refusé le service d'enregistrement : ${e.message}"); return
        }
        try {
            if (needProjection) {
                @Suppress("DEPRECATION")
                val data = intent.getParcelableExtra<Intent>("proj")
                if (data == null) { fatal("Autorisation de capture manquante."); return }
                val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                val p = mgr.getMediaProjection(intent.getIntExtra("code", 0), data)
                p.registerCallback(object : MediaProjection.Callback() {
                    // The identity check ignores callbacks from a projection already handed to
                    // stop or replaced by a newer session.
                    override fun onStop() { if (projection == p) stop("La capture a été arrêtée par le système.") }
                }, null)
                projection = p
            }
            sessionId = System.currentTimeMillis().toString()
            val out = store.newFile(cfg.kind, sessionId)
            val sources = buildList {
                if (cfg.mic) add("Micro")
                if (cfg.sys) add("Son interne")
                if (isVideo) add("Écran")
            }
            // The entry is written unfinalized before capture starts. If Capture then throws, the
            // entry stays unfinalized until Store.purgeInterrupted removes it.
            store.begin(sessionId,
                "Enregistrement ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE)
                    .format(Date())}",
                cfg.kind, out, sources, if (isVideo) cfg.height else 0)
            // Events are forwarded to Bus, and a capture error ends the session through stop, with
            // the message reported as the error.
            val c = Capture(this, cfg, projection, out,
                { ev -> Bus.emit(ev) }, { err -> stop(err) })
            c.start()
            // Assigned only after c.start() returns, so a throw leaves no session marked active.
            capture = c
            startedAt = System.currentTimeMillis(); accumulated = 0
            setState("recording")
        } catch (e: Exception) {
            capture = null
            // Rolls back the projection taken above, so a later start begins clean.
            projection?.stop(); projection = null
            fatal("Impossible de démarrer la capture : ${e.message}")
        }
    }

    private fun pause() {
        val c = capture ?: return
        // Pausing twice is a no-op, so the stretch is never added twice.
        if (c.paused) return
        c.pause()
        accumulated += System.currentTimeMillis() - startedAt
        setState("paused"); update(true)
    }

    private fun resume() {
        val c = capture ?: return
        if (!c.paused) return
        // Resetting startedAt keeps the paused interval out of the duration.
        c.resume(); startedAt = System.currentTimeMillis()
        setState("recording"); update(false)
    }

    private fun stop(error: String?) {
        // With no session, the command only tears the service down, with no event.
        val c = capture ?: run { stopForegroundCompat(); stopSelf(); return }
        capture = null
        // While paused, the last stretch is already in accumulated, so nothing is added.
        val ms = accumulated + if (c.paused) 0L else System.currentTimeMillis() - startedAt
        // A new recording may start while the files close.
        val p = projection; val id = sessionId; projection = null
        // Off the main thread because closing the capture and its files may block.
        Thread {
            val err = c.stop()
            // Stopped after the capture has closed its files.
            try { p?.stop() } catch (_: Exception) {}
            val s = store.finish(id, ms)
            // On the main thread, like start(): a new recording keeps its state and service.
            Handler(mainLooper).post {
                // Stays non-idle if a new session started while this one was closing.
                if (capture == null) setState("idle")
                // An error is reported when the entry is missing or its file is empty. The message
                // is chosen in order: stop's reason, then the capture's stop result, then the
                // empty-file text.
                if (s == null || !s.optBoolean("finalized")) {
                    Bus.emit(JSONObject().put("e", "error")
                        .put("m", error ?: err ?: "Le fichier est vide : rien n'a été enregistré."))
                } else {
                    // A non-empty file counts as done, even when an error occurred; the error
                    // travels as a warning.
                    Bus.emit(JSONObject().put("e", "done").put("session", s)
                        .put("warning", error ?: err ?: JSONObject.NULL))
                }
                if (capture == null) { stopForegroundCompat(); stopSelf() }
            }
        }.start()
    }

    private fun fatal(msg: String) {
        // Publishes idle before the error and leaves the Store untouched.
        Bus.setState("idle"); Bus.emit(JSONObject().put("e", "state").put("s", "idle"))
        Bus.emit(JSONObject().put("e", "error").put("m", msg))
        stopForegroundCompat(); stopSelf()
    }

    private fun setState(s: String) {
        Bus.setState(s); Bus.emit(JSONObject().put("e", "state").put("s", s))
    }

    private fun stopForegroundCompat() {
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
    }

    private fun update(paused: Boolean) {
        // Reusing NOTIF_ID replaces the foreground notification in place.
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, notification(paused))
    }

    private fun notification(paused: Boolean): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL, "Enregistrement en cours", NotificationManager.IMPORTANCE_LOW))
        // Tapping the notification opens MainActivity; the pause/resume and stop buttons send
        // actions back to this service.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(if (paused) "LeUp Recorder — en pause"
                             else "LeUp Recorder — enregistrement en cours")
            .setContentText("Les fichiers restent sur cet appareil.")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null,
                if (paused) "Reprendre" else "Pause",
                notificationAct(this, if (paused) ACTION_RESUME else ACTION_PAUSE, 1)).build())
            .addAction(Notification.Action.Builder(null, "Arrêter",
                notificationAct(this, ACTION_STOP, 2)).build())
            .build()
    }

    private fun notificationAct(c: RecorderService, act: String, req: Int): PendingIntent =
        PendingIntent.getService(c, req, Intent(c, RecorderService::class.java).setAction(act),
            PendingIntent.FLAG_IMMUTABLE)

    override fun onDestroy() {
        // Closes a capture still attached at destruction; no Store entry is finalized and no event
        // is sent.
        capture?.let { try { it.stop() } catch (_: Exception) {} }
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "leup.start"
        const val ACTION_PAUSE = "leup.pause"
        const val ACTION_RESUME = "leup.resume"
        const val ACTION_STOP = "leup.stop"
        private const val CHANNEL = "rec"
        /**
         * Shared by startForeground and update, so both address the same notification.
         */
        private const val NOTIF_ID = 17
    }
}

package com.zenvitia.recorder

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper.getMainLooper
import com.zenvitia.recorder.RecorderService.Companion.ACTION_PAUSE
import com.zenvitia.recorder.RecorderService.Companion.ACTION_RESUME
import com.zenvitia.recorder.RecorderService.Companion.ACTION_START
import com.zenvitia.recorder.RecorderService.Companion.ACTION_STOP
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioPolicyShadow::class])
class RecorderServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(RecorderService::class.java).create()
    private val events = mutableListOf<JSONObject>().also { e -> Bus.listener = { e += it } }

    /** Sends the action as Android does, then waits up to 5 s for an event of the kind given. */
    private fun send(action: String, cfg: String? = null, until: String = "state", proj: Intent? = null): JSONObject {
        val seen = events.size
        service.withIntent(Intent(action).putExtra("cfg", cfg).putExtra("code", Activity.RESULT_OK)
            .putExtra("proj", proj)).startCommand(0, 0)
        repeat(500) {
            shadowOf(getMainLooper()).idle()
            events.drop(seen).lastOrNull { it["e"] == until }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no $until event: $events")
    }

    /** Records until a level event, stops, checks the file and gives the session. */
    private fun record(cfg: String, proj: Intent? = null, meanwhile: () -> Unit = {}): JSONObject {
        send(ACTION_START, cfg, "level", proj); meanwhile()
        val s = send(ACTION_STOP, until = "done").getJSONObject("session")
        assertTrue(s.getBoolean("finalized") && File(s.getString("path")).length() > 0)
        return s
    }

    private fun states() = events.filter { it["e"] == "state" }.map { it["s"] }

    @Test fun microphone() {
        val s = record("""{"mic":true}""") { service.withIntent(Intent(ACTION_START)).startCommand(0, 0) }
        assertEquals(listOf("recording", "idle"), states())
        assertEquals("idle audio m4a [\"Micro\"]", "${Bus.state} ${s["kind"]} ${s["ext"]} ${s["sources"]}")
        assertEquals(listOf(s["id"]), Store(app).all().map { it["id"] })
    }

    @Test fun pauseAndResume() {
        val t0 = System.currentTimeMillis()
        val ms = record("""{"mic":true}""") {
            Thread.sleep(200); send(ACTION_PAUSE)
            val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(17)
            assertEquals("paused Reprendre", "${Bus.state} ${n.actions[0].title}")
            Thread.sleep(1000); send(ACTION_RESUME); Thread.sleep(200)
        }.getLong("ms")
        assertEquals(listOf("recording", "paused", "recording", "idle"), states())
        assertTrue("$ms", ms >= 400 && ms <= System.currentTimeMillis() - t0 - 1000)
    }

    @Test fun screenWithMicrophone() {
        var s = JSONObject() // the screen's, closed as a new recording starts
        record("""{"kind":"video","mic":true}""", ProjectionToken.consent()) { service.withIntent(Intent(ACTION_STOP)).startCommand(0, 0)
            s = send(ACTION_START, """{"mic":true}""", "done").getJSONObject("session"); assertEquals("recording", Bus.state) }
        assertEquals("mp4 1080 [\"Micro\",\"Écran\"] 2", "${s["ext"]} ${s["height"]} ${s["sources"]} ${Store(app).finalizedSorted().size}")
    }

    @Test fun internalSound() {
        assertEquals("[\"Son interne\"]", record("""{"sys":true}""", ProjectionToken.consent())["sources"].toString())
    }

    @Test fun mistakes() {
        assertEquals("Autorisation de capture manquante.", send(ACTION_START, """{"kind":"video"}""", "error")["m"])
        send(ACTION_START, "{}")
        assertEquals("Le fichier est vide : rien n'a été enregistré.", send(ACTION_STOP, until = "error")["m"])
        assertFalse(Store(app).all().single().getBoolean("finalized"))
        val t = ProjectionToken()
        send(ACTION_START, """{"kind":"video","height":0}""", "error", ProjectionToken.consent(t))
        assertTrue("stop" in t.calls)
    }
}

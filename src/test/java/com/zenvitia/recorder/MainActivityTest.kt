package com.zenvitia.recorder

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)
    private val a by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /** A session as RecorderService leaves it: finalized when its file holds something. */
    private fun session(id: String, bytes: Int) = store.newFile("audio", id).also {
        store.begin(id, "Session $id", "audio", it, listOf("Micro"), 0)
        it.writeBytes(ByteArray(bytes)); store.finish(id, 1000); Thread.sleep(2)
    }

    private fun views() = ((a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
        .getChildAt(0) as ViewGroup).let { r -> List(r.childCount) { r.getChildAt(it) } }
    private fun click(label: String) = views().first { (it as? TextView)?.text == label }.performClick()
    private fun list() = views().last() as ViewGroup
    private fun names() = List(list().childCount) { (list().getChildAt(it) as TextView).text.lines()[0] }
    private fun emit(ev: JSONObject) = (views()[6] as TextView).also { Bus.emit(ev); shadowOf(getMainLooper()).idle() }.text.toString()

    @Test fun start() {
        session("1", 10); val broken = session("2", 0); session("3", 10)
        assertEquals(listOf("Session 3", "Session 1"), names())
        assertEquals(listOf("1", "3"), store.all().map { it["id"] })
        assertFalse(broken.exists())
    }

    @Test fun record() {
        click("Micro"); click("Enregistrer")
        val audio = shadowOf(app).nextStartedService
        assertEquals(RecorderService.ACTION_START, audio.action)
        assertEquals("""{"kind":"audio","mic":true,"sys":false}""", audio.getStringExtra("cfg"))
        click("Écran"); click("Enregistrer")
        val consent = ProjectionToken.consent()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, consent)
        val video = shadowOf(app).nextStartedService
        assertEquals("video -1", "${JSONObject(video.getStringExtra("cfg")!!)["kind"]} ${video.getIntExtra("code", 0)}")
        assertEquals(consent, video.getParcelableExtra<Intent>("proj"))
    }

    @Test fun events() {
        a; session("1", 10)
        assertEquals("Enregistré : Session 1",
            emit(JSONObject().put("e", "done").put("session", store.find("1")).put("warning", JSONObject.NULL)))
        assertEquals(listOf("Session 1"), names())
        assertEquals("Micro coupé", emit(JSONObject().put("e", "error").put("m", "Micro coupé")))
    }

    @Test fun renameAndDelete() {
        session("1", 10)
        fun press(button: Int, name: String = "") {
            list().getChildAt(0).performClick()
            val d = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(d).view as EditText).append(name)
            d.getButton(button).performClick(); shadowOf(getMainLooper()).idle()
        }
        press(DialogInterface.BUTTON_POSITIVE, " bis")
        assertEquals(listOf("Session 1 bis"), names())
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf<String>(), names() + store.all())
    }

    @Test fun renameAndDeleteRules() {
        val f = session("1", 10)
        store.rename("1", " " + "a".repeat(130))
        assertEquals("a".repeat(120), store.find("1")!!["name"])
        assertFalse(store.delete("2"))
        assertTrue(store.delete("1") && !f.exists() && store.all().isEmpty())
    }

    @Test fun finishAndUnreadableRegistry() {
        assertNull(store.finish("1", 1000))
        File(app.filesDir, "sessions.json").writeText("[{")
        assertTrue(store.all().isEmpty())
        assertTrue(app.filesDir.list()!!.any { it.matches(Regex("""sessions\.corrompu-\d+\.json""")) })
    }
}

package com.zenvitia.recorder

import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/** Relie le service à l'écran : l'état courant ("idle", "recording", "paused"), lu à l'ouverture,
 *  et les événements JSON, remis sur le fil principal à l'écoute de l'écran quand il y en a une. */
object Bus {
    @Volatile var state = "idle"
        private set
    @Volatile var listener: ((JSONObject) -> Unit)? = null

    fun setState(s: String) { state = s }

    fun emit(ev: JSONObject) { Handler(Looper.getMainLooper()).post { listener?.invoke(ev) } }
}

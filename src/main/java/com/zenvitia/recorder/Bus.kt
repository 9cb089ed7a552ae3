package com.zenvitia.recorder

import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/** Relie le service à l'écran : l'état courant, lu à l'ouverture, et les événements JSON, remis
 *  sur le fil principal à l'écoute de l'écran. */
object Bus {
    @Volatile var state = "idle"
        private set
    @Volatile var listener: ((JSONObject) -> Unit)? = null

    fun setState(s: String) { state = s }

    fun emit(ev: JSONObject) { Handler(Looper.getMainLooper()).post { listener?.invoke(ev) } }
}

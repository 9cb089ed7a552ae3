package com.zenvitia.recorder

import android.content.Intent
import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import java.lang.reflect.Proxy

/** Stands in for the capture consent's projection token from Android's system server: its
 *  IMediaProjection answers yes, 0 or nothing, and keeps the names of the calls. */
class ProjectionToken : Binder() {
    val calls = mutableListOf<String>()
    override fun queryLocalInterface(descriptor: String): IInterface = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ -> calls += m.name
        when (m.returnType) { java.lang.Boolean.TYPE -> true; Integer.TYPE -> 0; else -> null }
    } as IInterface

    companion object {
        /** The consent's result, as the service gets it in "proj". */
        fun consent(token: ProjectionToken = ProjectionToken()): Intent = Intent().putExtras(Bundle().apply {
            putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
    }
}

/** Stands in for Android's audio server, which Robolectric lacks: it just marks the audio policy
 *  of internal sound capture registered. */
@Implements(AudioManager::class)
class AudioPolicyShadow : ShadowAudioManager() {
    companion object {
        @JvmStatic @Implementation
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int { policy.setRegistration("test"); return 0 }
    }
}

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

/** Stands in for the projection token that Android's system server hands out with the capture
 *  consent: a Binder whose IMediaProjection answers yes (canProjectAudio, isValid) and 0 or nothing. */
class ProjectionToken : Binder() {
    override fun queryLocalInterface(descriptor: String): IInterface = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
        when (m.returnType) { java.lang.Boolean.TYPE -> true; Integer.TYPE -> 0; else -> null }
    } as IInterface

    companion object {
        /** The consent's result data, as MainActivity hands it to the service in "proj". */
        fun consent(): Intent = Intent().putExtras(Bundle().apply {
            putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, ProjectionToken()) })
    }
}

/** Stands in for Android's audio server, which Robolectric lacks: registering the audio policy
 *  that internal sound capture builds just marks that policy registered. */
@Implements(AudioManager::class)
class AudioPolicyShadow : ShadowAudioManager() {
    companion object {
        @JvmStatic @Implementation
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int { policy.setRegistration("test"); return 0 }
    }
}

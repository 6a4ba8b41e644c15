package com.renbebex.testing

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.renbebex.music.RenbeBexMusicService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The host's part of the music: Android binds the app's own RenbeBexMusicService when the app's
 * MediaController connects to it, which Robolectric does only when told. As a rule before the
 * activity starts, this creates the service and hands its binder to the bind; the service is
 * destroyed after the test, since Media3 keeps its sessions JVM-wide.
 */
class MusicServiceHost : ExternalResource() {
    private lateinit var controller: ServiceController<RenbeBexMusicService>
    val service: RenbeBexMusicService get() = controller.get()

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        controller = Robolectric.buildService(RenbeBexMusicService::class.java).create()
        val component = ComponentName(app, RenbeBexMusicService::class.java)
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
    }

    override fun after() {
        controller.destroy()
    }
}

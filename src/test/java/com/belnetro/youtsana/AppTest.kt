package com.belnetro.youtsana

import android.app.Activity
import android.view.View
import android.widget.Button
import androidx.core.view.children
import com.belnetro.youtsana.host.AppHost
import com.belnetro.youtsana.host.StandInServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController

/** Starts the app as its users do, through the host of stubs/host, with the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h600dp")
abstract class AppTest {
    lateinit var service: PlaybackService
    lateinit var controller: ActivityController<Activity>
    val activity get() = controller.get() as MainActivity
    val binding get() = activity.binding
    val player get() = service.sessions.first().player

    @Before
    fun prepare() {
        StandInServer.initConfig = """{"announcement": {"enabled": false}}"""
        service = AppHost.prepare()
    }

    @After
    fun stop() = AppHost.stopServices()

    /** Launches the app (with a shared text, if given) and waits until its controller is connected. */
    fun start(share: String? = null) {
        controller = AppHost.launch(AppHost.intent(share))
        waitFor { binding.playerControlView.player != null }
    }

    fun waitFor(condition: () -> Boolean) = AppHost.waitFor(condition = condition)

    fun toasts() = AppHost.toasts()

    fun fetch(text: String) {
        binding.etUrl.setText(text)
        binding.btnFetch.performClick()
    }

    /** Fetches a link and waits for the card with its buttons. */
    fun showCard(link: String) {
        fetch(link)
        waitFor { binding.cardVideoInfo.visibility == View.VISIBLE && binding.layoutStreams.childCount > 0 }
    }

    fun buttons() = binding.layoutStreams.children.map { it as Button }.toList()

    fun button(prefix: String) = buttons().first { it.text.startsWith(prefix) }
}

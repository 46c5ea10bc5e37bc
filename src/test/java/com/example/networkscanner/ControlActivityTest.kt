/*
 * Tests ControlActivity's buttons against LanHost on the loopback address. A command is received
 * once, and a second command within five seconds is refused with a toast. A command with nothing
 * listening fails, and Wake-on-LAN sends a packet only for a well-formed MAC.
 */
package com.example.networkscanner

import android.content.Intent
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ControlActivityTest {

    private val lanHost = LanHost()
    private val controllers = mutableListOf<ActivityController<ControlActivity>>()

    @After
    fun stopAll() {
        controllers.forEach { it.pause().stop().destroy() }
        runCatching { lanHost.stop() }
    }

    /** ControlActivity as a row of MainActivity starts it. */
    private fun openControl(ip: String = "127.0.0.1", mac: String = "AA:BB:CC:DD:EE:01"): ControlActivity {
        // The same three extras a device row of MainActivity puts in its intent.
        val intent = Intent(RuntimeEnvironment.getApplication(), ControlActivity::class.java)
            .putExtra("DEVICE_NAME", "pc-bureau").putExtra("DEVICE_IP", ip).putExtra("DEVICE_MAC", mac)
        return Robolectric.buildActivity(ControlActivity::class.java, intent).setup().also { controllers += it }.get()
    }

    private fun ControlActivity.click(id: Int): Button = findViewById<Button>(id).apply { performClick() }

    private fun Button.waitForResult(): String {
        // Waits on the button's own text until it shows one of the two results.
        waitUntil { text == "Envoyé !" || text == "Erreur" }
        return text.toString()
    }

    @Test
    fun commandReachesTheCompanionAndASecondClickWithinFiveSecondsIsRefused() {
        lanHost.start()
        val activity = openControl()
        assertEquals("Envoyé !", activity.click(R.id.sleepButton).waitForResult())
        assertEquals(listOf("command veille"), lanHost.log)

        // Clicked right after the first command: the refusal shows a toast and leaves the button
        // enabled, and 300 ms later the log still holds only the first command.
        val ring = activity.click(R.id.ringButton)
        assertEquals("Veuillez attendre 5 secondes avant de réessayer", ShadowToast.getTextOfLatestToast())
        assertTrue(ring.isEnabled)
        Thread.sleep(300)
        assertEquals(listOf("command veille"), lanHost.log)
    }

    @Test
    fun commandWithNothingListeningEndsInError() {
        assertEquals("Erreur", openControl().click(R.id.lockButton).waitForResult())
    }

    @Test
    fun wakeOnLanSendsTheMagicPacketOfAValidMacOnly() {
        lanHost.start()
        assertEquals("Envoyé !", openControl().click(R.id.wakeOnLanButton).waitForResult())
        waitUntil { lanHost.log.isNotEmpty() }
        assertEquals(listOf("Wake-on-LAN AA:BB:CC:DD:EE:01"), lanHost.log)

        // An empty MAC, one with five groups and one with a non-hex group each end in "Erreur".
        // LanHost logs nothing more, not even a malformed packet.
        for (mac in listOf("", "AA:BB:CC:DD:EE", "AA:BB:CC:DD:EE:GG")) {
            assertEquals("Erreur", openControl(mac = mac).click(R.id.wakeOnLanButton).waitForResult())
        }
        Thread.sleep(300)
        assertEquals(1, lanHost.log.size)
        assertFalse(lanHost.log.any { it.startsWith("not a magic packet") })
    }
}

package com.obtenor.app

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Laptop
import stubs.NtfyServer
import stubs.awaitStatus
import stubs.click
import stubs.launch
import stubs.read
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh server on its
     * own port with no stored messages.
     */
    private val ntfy = NtfyServer()
    private val topic = "obtenor-YOUR_TOPIC_PLACEHOLDER"

    @Before fun pointAtReplacement() { System.setProperty("ntfy.server", ntfy.url) }
    @After fun stopReplacement() = ntfy.close()

    private fun grant() = shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)

    private fun answerDialog(activity: MainActivity, result: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT), request.requestedPermissions)
        // Every permission gets the same answer: for the two here, PERMISSION_DENIED gives [-1,
        // -1] and PERMISSION_GRANTED gives [0, 0].
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    @Test fun launcherShowsTheControllerScreen() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val activity = launch()
        assertEquals("ObteNor", activity.supportActionBar!!.title)
        assertEquals("Ring", activity.findViewById<Button>(R.id.ringButton)!!.text)
        assertEquals("Stop", activity.findViewById<Button>(R.id.stopButton)!!.text)
        for (id in listOf(R.id.statusText, R.id.ringButton, R.id.stopButton, R.id.connectionText)) {
            assertTrue(activity.findViewById<View>(id)!!.isShown)
        }
    }

    @Test fun ringGoesOverBluetooth() {
        grant()
        // The Laptop must exist before the tap, since it turns Bluetooth on and queues the scan
        // result that BleTrigger waits for.
        val laptop = Laptop(app)
        val activity = launch()
        activity.click(R.id.ringButton)
        assertEquals("Sent \"ring\" over Bluetooth.", activity.awaitStatus())
        assertEquals("ring", laptop.received)
        // An empty string means nothing reached the topic, so the ring did not also go over the
        // internet.
        assertEquals("", ntfy.read(topic))
    }

    @Test fun grantInTheDialogSendsStopOverBluetooth() {
        val laptop = Laptop(app)
        val activity = launch()
        activity.click(R.id.stopButton)
        // Granting after the tap but before the answer makes the shadow report the permissions as
        // held when the activity handles the result.
        grant()
        answerDialog(activity, PERMISSION_GRANTED)
        assertEquals("Sent \"stop\" over Bluetooth.", activity.awaitStatus())
        assertEquals("stop", laptop.received)
    }

    @Test fun stopFallsBackToTheInternetWhenBluetoothIsOff() {
        grant()
        // With no Laptop, nothing turns the adapter on, so BleTrigger fails before scanning and
        // the internet path is left.
        val activity = launch()
        activity.click(R.id.stopButton)
        assertEquals("Sent \"stop\" over the internet.", activity.awaitStatus())
        assertEquals("stop", ntfy.read(topic))
    }

    @Test fun denialInTheDialogUsesTheInternetOnly() {
        val activity = launch()
        activity.click(R.id.ringButton)
        // A fast reply can replace the denial text at once, so each text set is kept.
        val shown = mutableListOf<String>()
        activity.findViewById<TextView>(R.id.connectionText)!!.filters =
            arrayOf(InputFilter { text, _, _, _, _, _ -> shown += text.toString(); null })
        answerDialog(activity, PERMISSION_DENIED)
        assertEquals("Sent \"ring\" over the internet.", activity.awaitStatus())
        assertEquals("Bluetooth permission denied — using internet only.", shown.first())
        assertEquals("ring", ntfy.read(topic))
    }

    @Test fun failsWhenNoServerListens() {
        // ServerSocket(0) takes a free port and use closes it at once, so this url points at a
        // port nothing listens on, replacing the @Before setting for this test.
        System.setProperty("ntfy.server", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        grant()
        val activity = launch()
        activity.click(R.id.ringButton)
        assertEquals("Failed to send \"ring\". Check Bluetooth/internet.", activity.awaitStatus())
    }

    @Test fun bleTriggerFailsWithBluetoothOffOrNoLaptop() {
        // With the adapter off, the call fails at once with "Bluetooth is off or missing". After
        // enabling, no scan result is queued, so the second call waits the full 5 s scan and fails
        // with "No laptop found".
        assertFalse(BleTrigger.send(app, "ring") is BleTrigger.Result.Success)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        assertFalse(BleTrigger.send(app, "ring") is BleTrigger.Result.Success)
    }
}

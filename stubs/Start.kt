// Starts the app in its host, as Android would: Robolectric launches MainActivity with the
// real manifest and resources, beside the laptop stand-in and the ntfy replacement, and taps
// Ring (over Bluetooth), then Stop with Bluetooth off (over the internet). The tests share
// its helpers. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.obtenor.app.MainActivity
import com.obtenor.app.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() = NtfyServer().use { ntfy ->
        val app = RuntimeEnvironment.getApplication()
        System.setProperty("ntfy.server", ntfy.url)
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        val laptop = Laptop(app)
        val activity = launch()
        activity.click(R.id.ringButton)
        println(activity.awaitStatus() + " The laptop got: " + laptop.received)
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        activity.click(R.id.stopButton)
        println(activity.awaitStatus() + " The server holds: " + ntfy.read("obtenor-YOUR_TOPIC_PLACEHOLDER"))
    }
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

// Runs the main looper until the command has ended in "Sent …" or "Failed …", for 15 s at most.
fun MainActivity.awaitStatus(): String {
    val status = findViewById<TextView>(R.id.connectionText)!!
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (status.text.startsWith("Sent") || status.text.startsWith("Failed")) return status.text.toString()
        Thread.sleep(50)
    }
    return status.text.toString()
}

fun NtfyServer.read(topic: String) = URL("$url/$topic/raw?poll=1").readText()

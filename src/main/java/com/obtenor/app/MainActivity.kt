package com.obtenor.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.obtenor.app.databinding.ActivityMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

// The controller app.
// Simple screen with two buttons. Tapping a button first tries Bluetooth;
// if that fails, it automatically falls back to the internet (ntfy).

class MainActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityMainBinding
    // The command to run once permissions are granted. BLE permission dialogs
    // are asynchronous, so we stash the command here and pick it up in the
    // permission callback.
    private var pendingCommand: String? = null
    
    // ================================================================
    // INTERNET FALLBACK — used automatically when Bluetooth fails
    // ================================================================
    private val ntfyTopic = "obtenor-YOUR_TOPIC_PLACEHOLDER"
    private val ntfyServer = System.getProperty("ntfy.server", "https://ntfy.sh")

    // ================================================================
    // BLUETOOTH PERMISSIONS
    // ================================================================
    // Android 12+ (API 31) requires runtime permissions for both scanning
    // (finding the laptop's BLE signal) and connecting (talking to it).
    // On Android 11 and below we request the location permission instead,
    // because those older versions don't have the new Bluetooth-specific
    // permissions — they use "Location" permission instead.
    private fun getRequiredBlePermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ (API 31+): the new Bluetooth permissions
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            // Android 11 and below: old-style location permission
            // (yes, it's location, not Bluetooth — that's just how it works on older versions)
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // Permission launcher: asks the user once, handles granted/denied result
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val allGranted = results.values.all { it }
        // The command is cleared before anything else, so a second permission result cannot resend
        // it. If it is already null, nothing is sent.
        val command = pendingCommand
        pendingCommand = null
        if (command == null) return@registerForActivityResult

        // This calls runCommand again only on a grant, and the check there then passes. A denial
        // goes to the internet path instead, so the dialog never loops.
        if (allGranted) {
            // Permissions granted — now it's safe to try Bluetooth.
            runCommand(command)
        } else {
            // Permissions denied: skip Bluetooth attempt, go straight to internet fallback.
            binding.connectionText.text = "Bluetooth permission denied — using internet only."
            // sendOverInternet is a suspend function, so the denied path needs its own coroutine.
            lifecycleScope.launch { sendOverInternet(command) }
        }
    }

    // Checks if permissions are already granted.
    private fun hasBlePermissions(): Boolean {
        return getRequiredBlePermissions().all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Hook the buttons to the command runner, which handles permissions
        // before it attempts any Bluetooth work.
        binding.ringButton.setOnClickListener { runCommand("ring") }
        binding.stopButton.setOnClickListener { runCommand("stop") }
    }

    // Central command runner: ensures permissions first, then Bluetooth,
    // and falls back to internet automatically.
    private fun runCommand(command: String) {
        // Every tap with missing permissions overwrites pendingCommand. Only the command from the
        // most recent tap runs after the dialog.
        if (!hasBlePermissions()) {
            pendingCommand = command
            permissionLauncher.launch(getRequiredBlePermissions())
            return
        }

        binding.connectionText.text = "Trying Bluetooth..."
        lifecycleScope.launch {
            // The Bluetooth attempt runs on the IO dispatcher. Any result other than Success, not
            // just a failed connection, falls through to the internet path.
            val ble = withContext(Dispatchers.IO) { BleTrigger.send(applicationContext, command) }
            if (ble is BleTrigger.Result.Success) {
                binding.connectionText.text = "Sent \"$command\" over Bluetooth."
            } else {
                binding.connectionText.text = "Bluetooth unavailable, trying internet..."
                sendOverInternet(command)
            }
        }
    }

    // ================================================================
    // INTERNET FALLBACK — sends via ntfy.sh when Bluetooth is unavailable
    // ================================================================
    private suspend fun sendOverInternet(command: String) {
        val success = withContext(Dispatchers.IO) { postToNtfy(command) }
        // withContext resumes on lifecycleScope's main dispatcher, so the status text is set on
        // the UI thread.
        binding.connectionText.text = if (success) {
            "Sent \"$command\" over the internet."
        } else {
            "Failed to send \"$command\". Check Bluetooth/internet."
        }
    }

    /**
     * Posts a message to ntfy.sh. Runs on a background thread,
     * returns true if successful, false if it failed.
     */
    private fun postToNtfy(message: String): Boolean {
        return try {
            val url = URL("$ntfyServer/$ntfyTopic")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Each timeout is 8000 ms. A stalled server can hold the fallback for about 16 s
            // (connect plus read) before it reports failure.
            connection.connectTimeout = 8000
            connection.readTimeout = 8000

            val responseCode = try {
                // The body is the bare command text, with no headers or JSON.
                OutputStreamWriter(connection.outputStream).use { it.write(message) }
                // Reading responseCode waits for the server's reply to the written body.
                connection.responseCode
            } finally {
                connection.disconnect()
            }
            // Only a 2xx status counts as sent. A 4xx or 5xx reply returns false the same way an
            // exception does.
            responseCode in 200..299
        } catch (e: Exception) {
            false
        }
    }
}

/*
 * Runs a foreground Android service that owns the printers and the network print server for as
 * long as the process lives. onCreate builds the Bluetooth and USB printers, wraps them in
 * PrinterWrapper and hands that to PrintServer, then posts the foreground notification. It then
 * launches three coroutines on serviceScope: auto-connect, server start and a Bluetooth keep-alive
 * loop. These coroutines report progress by replacing the single ongoing notification, and bound
 * clients reach the same instances through LocalBinder; onDestroy tears everything down in
 * reverse.
 */
package com.obvoria.kpbtusbprintserver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrintServerService : Service() {

    companion object {
        private const val TAG = "PrintServerService"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "print_server_channel"
        private const val CHANNEL_NAME = "Print Server"
        // Keep-alive: how often to consider sending a tickle, and how long the
        // Bluetooth link may be idle before one is sent.
        private const val TICK_INTERVAL_MS = 30_000L
        private const val IDLE_THRESHOLD_MS = 60_000L
    }

    private val localBinder = LocalBinder()
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling its siblings, and
     * the IO dispatcher keeps blocking connect and socket calls off the main thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The loop's Job is kept so startKeepalive can cancel a previous loop before launching
     * another, which leaves at most one running.
     */
    private var keepaliveJob: Job? = null

    /**
     * These fields are assigned only in onCreate, so reading them earlier throws
     * UninitializedPropertyAccessException; bound clients read them through LocalBinder.service.
     */
    lateinit var bluetoothPrinter: BluetoothPrinter
    lateinit var usbPrinter: USBPrinter
    lateinit var printerWrapper: PrinterWrapper
    lateinit var printServer: PrintServer
    lateinit var preferencesManager: PreferencesManager

    /**
     * Returns the live service instance, so a component in the same process can call its printer
     * and server fields directly after binding.
     */
    inner class LocalBinder : Binder() {
        val service: PrintServerService
            get() = this@PrintServerService
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Service onCreate")

        bluetoothPrinter = BluetoothPrinter(this)
        usbPrinter = USBPrinter(this)
        // Order matters here: the wrapper needs both printers, and PrintServer below needs the
        // wrapper and the preferences.
        printerWrapper = PrinterWrapper(bluetoothPrinter, usbPrinter)
        preferencesManager = PreferencesManager(this)

        printServer = PrintServer(
            printer = printerWrapper,
            onStatusChange = { status ->
                Log.i(TAG, "Server status: $status")
            },
            preferencesManager = preferencesManager
        )

        createNotificationChannel()
        // The channel is created first because on API 26 and later a foreground notification must
        // point to an existing channel.
        startForeground(NOTIFICATION_ID, createNotification())

        // The three launches run concurrently. Auto-connect and server start both call
        // updateNotification, so whichever finishes last sets the text.
        autoConnectToPrinter()
        startPrintServer()
        startKeepalive()
    }

    private fun startKeepalive() {
        keepaliveJob?.cancel()
        keepaliveJob = serviceScope.launch {
            while (isActive) {
                // The wait comes before the check, so the first check is 30 s after start. Because
                // the check only runs every 30 s, a link last written just after a check is
                // tickled about 90 s later: it shows 29 s idle, then 59 s, then 89 s.
                delay(TICK_INTERVAL_MS)
                try {
                    if (printerWrapper.getCurrentType() == PrinterType.BLUETOOTH &&
                        bluetoothPrinter.isConnected() &&
                        bluetoothPrinter.millisSinceLastWrite() >= IDLE_THRESHOLD_MS
                    ) {
                        val ok = bluetoothPrinter.tickle()
                        Log.d(TAG, "Keepalive tickle ${if (ok) "sent" else "failed"}")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Keepalive tick error: ${e.message}")
                }
            }
        }
    }

    private fun autoConnectToPrinter() {
        serviceScope.launch {
            val lastAddress = preferencesManager.getLastPrinterAddress()
            // A printer can be saved while auto-connect is disabled. In that case neither branch
            // runs and nothing connects.
            if (lastAddress != null && preferencesManager.isAutoConnectEnabled()) {
                val lastName = preferencesManager.getLastPrinterName()
                // lastType is only logged. connectToPrinter receives just the address.
                val lastType = preferencesManager.getLastPrinterType()
                Log.i(TAG, "Auto-connecting to $lastName (type: $lastType)...")
                
                // Retry connection up to 3 times
                val maxAttempts = 3
                var attempt = 0
                var connected = false
                
                // With three attempts and a 1 s pause between them, a printer that never connects
                // costs three connect calls plus 2 s of waiting. An exception leaves connected
                // false, so it counts as a failed attempt.
                while (!connected && attempt < maxAttempts) {
                    attempt++
                    Log.i(TAG, "Auto-connect attempt $attempt of $maxAttempts to $lastName")
                    
                    try {
                        connected = printerWrapper.connectToPrinter(lastAddress)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error on attempt $attempt: ${e.message}")
                    }

                    if (connected) {
                        Log.i(TAG, "Auto-connected to $lastName on attempt $attempt")
                        updateNotification("Connected to $lastName")
                        break
                    }
                    
                    // Only wait before retrying if this wasn't the last attempt
                    if (!connected && attempt < maxAttempts) {
                        Log.w(TAG, "Auto-connect attempt $attempt failed, retrying in 1 second...")
                        delay(1000)
                    }
                }
                
                if (!connected) {
                    Log.w(TAG, "Failed to auto-connect to $lastName after $maxAttempts attempts")
                    updateNotification("Failed to connect to $lastName")
                }
            } else if (lastAddress == null) {
                // No saved printer, search for USB printers
                Log.i(TAG, "No saved printer, searching for USB printers...")
                // The USB scan runs only when no printer is saved, and it picks the first printer
                // in the returned list.
                try {
                    val usbPrinters = withContext(Dispatchers.IO) {
                        usbPrinter.getAvailableUSBPrinters()
                    }
                    
                    if (usbPrinters.isNotEmpty()) {
                        val firstPrinter = usbPrinters.first()
                        Log.i(TAG, "Found USB printer: ${firstPrinter.name}")
                        
                        val connected = withContext(Dispatchers.IO) {
                            printerWrapper.connectToPrinter(firstPrinter.deviceName)
                        }
                        
                        if (connected) {
                            // Saving the USB device name as the address and enabling auto-connect
                            // means later starts take the retry branch above instead of scanning.
                            preferencesManager.saveLastPrinter(
                                firstPrinter.deviceName,
                                firstPrinter.name
                            )
                            preferencesManager.setAutoConnectEnabled(true)
                            Log.i(TAG, "Successfully auto-connected to USB printer")
                            updateNotification("Connected to ${firstPrinter.name}")
                        } else {
                            Log.w(TAG, "Failed to connect to USB printer")
                        }
                    } else {
                        Log.i(TAG, "No USB printers found")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error auto-connecting to USB printer", e)
                }
            }
        }
    }

    private fun startPrintServer() {
        serviceScope.launch {
            // The server starts one second after onCreate, while auto-connect may still be
            // retrying.
            delay(1000)

            // Skip starting if the server is already running
            if (printServer.isRunning()) {
                Log.i(TAG, "Print server already running")
                val ip = withContext(Dispatchers.IO) {
                    NetworkUtils.getDeviceIpAddress()
                }
                updateNotification("Server running on $ip:${PrintServer.PORT}")
                return@launch
            }

            Log.i(TAG, "Starting print server...")
            // When start() returns false, the notification reports it but the service keeps
            // running.
            val started = printServer.start()
            if (started) {
                Log.i(TAG, "Print server started successfully on port ${PrintServer.PORT}")
                val ip = withContext(Dispatchers.IO) {
                    NetworkUtils.getDeviceIpAddress()
                }
                updateNotification("Server running on $ip:${PrintServer.PORT}")
            } else {
                Log.e(TAG, "Failed to start print server")
                updateNotification("Server failed to start")
            }
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Below that, the channel id passed to the
        // builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Print server status notifications"
                setShowBadge(false)
            }
            val notificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    private fun createNotification(contentText: String = "Print server is running"): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required when targeting
        // API 31 and later, and FLAG_UPDATE_CURRENT reuses the pending intent for request code 0
        // on each rebuild.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("KPBTUSBPrintServer")
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Posting with the same NOTIFICATION_ID replaces the foreground notification in place rather
     * than adding a second one.
     */
    private fun updateNotification(contentText: String) {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager?.notify(NOTIFICATION_ID, createNotification(contentText))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "Service onStartCommand")
        // START_STICKY asks the system to recreate the service after it is killed. A recreated
        // service runs onCreate again, which repeats auto-connect and server start, and the
        // possibly null intent is ignored.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        // Every bind receives the same binder instance.
        return localBinder
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, "Service onDestroy")
        // The scope is cancelled first so the keep-alive and retry loops stop before the server is
        // stopped and the printer disconnected.
        serviceScope.cancel()
        printServer.stop()
        printerWrapper.disconnect()
    }
}

/*
 * Runs a TCP print server on port 9100 that takes one print job per connection and forwards it to
 * a PrinterInterface. start() binds the socket and launches an accept loop, and each accepted
 * client gets its own child coroutine. That coroutine reads bytes until the client goes idle,
 * passes them to processData and writes back a one-line "OK" or "ERROR" reply. processData
 * reconnects the printer if needed, then sends PNG data to printBitmap and anything else to
 * printRaw with a cut decision. The companion flags and socket are shared by every instance in the
 * process, so a second instance adopts the first one's socket instead of binding again. stop()
 * clears those flags before closing the socket so that the accept loop ends quietly.
 */
package com.obvoria.kpbtusbprintserver

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onStatusChange is always invoked on Dispatchers.Main. When preferencesManager is null,
 * processData uses 2 extra lines and leaves the drawer print indicator off.
 */
class PrintServer(
    private val printer: PrinterInterface,
    val onStatusChange: (String) -> Unit,
    private val preferencesManager: PreferencesManager? = null
) {
    /**
     * The accept loop polls this flag, and stop() clears it before closing the socket so that the
     * resulting SocketException is read as a normal shutdown.
     */
    private var isRunning = false
    /**
     * serverJob owns the accept loop and every client handler launched inside it, so cancelling it
     * reaches them all.
     */
    private var serverJob: Job? = null
    private var serverSocket: ServerSocket? = null

    companion object {
        private const val TAG = "PrintServer"
        const val PORT = 9100
        /**
         * The limit is checked before each 4096-byte read, so a job can end up to 4095 bytes over
         * 10485760 bytes.
         */
        private const val MAX_DATA_SIZE = 10 * 1024 * 1024 // 10MB max

        // Drawer-only opens send a short ESC/POS pulse; cap payload size to avoid treating large jobs as drawer-only
        private const val DRAWER_ONLY_MAX_BYTES = 32

        // Static reference to detect if server is already running
        @Volatile
        private var globalIsRunning = false
        @Volatile
        private var globalServerSocket: ServerSocket? = null

        // PNG magic bytes: 0x89 'P' 'N' 'G' \r \n 0x1A \n
        private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    }

    // Convenience constructor wrapping a BluetoothPrinter
    constructor(
        bluetoothPrinter: BluetoothPrinter,
        onStatusChange: (String) -> Unit
    ) : this(
        object : PrinterInterface {
            // Each override forwards its arguments unchanged; only getCurrentIdentifier maps to a
            // differently named method, getCurrentPrinterAddress.
            override suspend fun connectToPrinter(identifier: String) = bluetoothPrinter.connectToPrinter(identifier)
            override suspend fun printText(text: String, extraLines: Int) = bluetoothPrinter.printText(text, extraLines)
            override suspend fun printCenteredText(text: String) = bluetoothPrinter.printCenteredText(text)
            override suspend fun printBitmap(bitmap: Bitmap, extraLines: Int) = bluetoothPrinter.printBitmap(bitmap, extraLines)
            override suspend fun printRaw(data: ByteArray, appendCut: Boolean) = bluetoothPrinter.printRaw(data, appendCut)
            override suspend fun openCashDrawer(printIndicator: Boolean) = bluetoothPrinter.openCashDrawer(printIndicator)
            override fun disconnect() = bluetoothPrinter.disconnect()
            override fun isConnected() = bluetoothPrinter.isConnected()
            override fun getCurrentIdentifier() = bluetoothPrinter.getCurrentPrinterAddress()
        },
        onStatusChange
    )

    /**
     * Returns true when this call binds the port or finds a server already running, and false
     * after reporting a bind, permission or other failure through onStatusChange. Binding happens
     * on Dispatchers.IO.
     */
    suspend fun start(): Boolean = withContext(Dispatchers.IO) {
        Log.i(TAG, "start() called, isRunning=$isRunning, globalIsRunning=$globalIsRunning")

        // When either flag is set, this instance adopts the global socket and returns without
        // binding, so that port 9100 is never bound twice in one process.
        if (isRunning || globalIsRunning) {
            Log.w(TAG, "Server already running (local=$isRunning, global=$globalIsRunning)")
            isRunning = true
            serverSocket = globalServerSocket
            return@withContext true
        }

        try {
            Log.i(TAG, "Attempting to start server on port $PORT")

            // Create and bind the server socket with explicit settings
            serverSocket = ServerSocket().apply {
                // SO_REUSEADDR has to be set before bind() to take effect; it lets a restart
                // rebind while old connections on the port are still in TIME_WAIT.
                reuseAddress = true
                // A zero timeout makes accept() block indefinitely, so only closing the socket
                // wakes the loop.
                soTimeout = 0 // No timeout for accept()
                bind(InetSocketAddress(PORT))
            }
            isRunning = true
            // The globals are published only after bind() succeeds, so a failed bind leaves them
            // untouched.
            globalServerSocket = serverSocket
            globalIsRunning = true

            Log.i(TAG, "Server started successfully on: ${serverSocket?.localSocketAddress}")

            withContext(Dispatchers.Main) {
                onStatusChange("Server listening on port $PORT")
            }

            // The loop runs in its own scope rather than the caller's, so it outlives start().
            // Because accept() blocks and does not respond to cancellation, stop() has to close
            // the socket as well as cancel this job.
            serverJob = CoroutineScope(Dispatchers.IO).launch {
                Log.i(TAG, "Starting to accept connections...")

                while (isRunning) {
                    try {
                        // A local copy keeps the null check and the accept() call on the same
                        // reference even if stop() sets the field to null at the same moment.
                        val currentSocket = serverSocket
                        if (currentSocket != null && !currentSocket.isClosed) {
                            Log.d(TAG, "Waiting for client connection...")
                            val clientSocket = currentSocket.accept()
                            Log.i(TAG, "Client connected from: ${clientSocket.inetAddress.hostAddress}")

                            // Handle client in separate coroutine
                            launch {
                                handleClient(clientSocket)
                            }
                        } else {
                            Log.w(TAG, "Server socket is closed, breaking loop")
                            break
                        }
                    } catch (e: SocketException) {
                        // stop() clears isRunning before closing, so a close caused by stop() is
                        // logged as a normal shutdown. An error while running stops the server, so
                        // a later start() binds again. Either way the loop ends.
                        if (isRunning) {
                            Log.e(TAG, "Socket error while accepting: ${e.message}")
                            stop()
                        } else {
                            Log.i(TAG, "Server stopped, socket closed")
                        }
                        break
                    } catch (e: Exception) {
                        Log.e(TAG, "Unexpected error accepting connection: ${e.message}", e)
                        if (isRunning) {
                            delay(100) // Brief pause before retry
                        }
                    }
                }

                Log.i(TAG, "Stopped accepting connections")
            }
            true
        } catch (e: BindException) {
            Log.e(TAG, "Port $PORT is already in use: ${e.message}")

            // Check if this is from our own process
            if (globalIsRunning) {
                Log.i(TAG, "Port in use but global state shows running - syncing state")
                isRunning = true
                serverSocket = globalServerSocket
                return@withContext true
            }

            withContext(Dispatchers.Main) {
                onStatusChange("Port $PORT is already in use")
            }
            isRunning = false
            false
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception - permission denied: ${e.message}")
            withContext(Dispatchers.Main) {
                onStatusChange("Permission denied for port $PORT")
            }
            isRunning = false
            false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start server: ${e.message}", e)
            withContext(Dispatchers.Main) {
                onStatusChange("Server error: ${e.message}")
            }
            isRunning = false
            false
        }
    }

    /**
     * Handles one connection: it reads a single job, prints it and sends a one-line reply, and
     * socket.use closes the socket on every path.
     */
    private suspend fun handleClient(socket: Socket) = withContext(Dispatchers.IO) {
        val clientAddress = socket.inetAddress.hostAddress
        Log.i(TAG, "Handling client from $clientAddress")

        var printSuccess = false
        var errorMessage: String? = null

        try {
            socket.use { clientSocket ->
                // Set socket timeout to prevent hanging on slow clients
                clientSocket.soTimeout = 5000 // 5 second timeout

                val inputStream: InputStream = clientSocket.getInputStream()
                val buffer = ByteArrayOutputStream()
                val data = ByteArray(4096)
                var totalBytes = 0

                Log.d(TAG, "Reading data from client $clientAddress")

                // Read until the client stops sending, the stream ends or the size limit is reached
                while (totalBytes < MAX_DATA_SIZE) {
                    // A timeout after some data ends reading, and a timeout with no data becomes
                    // -1, which also ends it. A connection reset becomes -1 as well, while any
                    // other SocketException propagates to the outer catch.
                    val bytesRead = try {
                        inputStream.read(data)
                    } catch (e: SocketTimeoutException) {
                        Log.d(TAG, "Read timeout - checking if we have data")
                        if (totalBytes > 0) {
                            // We have data, assume complete
                            break
                        }
                        // No data received
                        Log.w(TAG, "No data received from client within timeout")
                        -1
                    } catch (e: SocketException) {
                        if (e.message?.contains("Connection reset") == true) {
                            Log.d(TAG, "Connection reset by client (possibly a port scanner)")
                            -1
                        } else {
                            throw e
                        }
                    }
                    if (bytesRead == -1) {
                        break
                    }
                    buffer.write(data, 0, bytesRead)
                    totalBytes += bytesRead
                    Log.d(TAG, "Read $bytesRead bytes (total: $totalBytes)")

                    // Give the client a moment to send more before treating the data as complete
                    if (inputStream.available() == 0) {
                        delay(50)
                        if (inputStream.available() == 0) {
                            Log.d(TAG, "No more data available, processing $totalBytes bytes")
                            break
                        }
                    }
                }

                val receivedData = buffer.toByteArray()
                Log.i(TAG, "Received total of ${receivedData.size} bytes from $clientAddress")

                // An empty read never reaches the printer and is answered with "ERROR: No data
                // received".
                if (receivedData.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        onStatusChange("Processing ${receivedData.size} bytes from $clientAddress")
                    }

                    // Process the print data
                    val result = processData(receivedData)
                    printSuccess = result.first
                    errorMessage = result.second
                } else {
                    Log.w(TAG, "No data received from client $clientAddress")
                    errorMessage = "No data received"
                }

                // Send response back to client
                val response = if (printSuccess) {
                    "OK\n"
                } else {
                    "ERROR: ${errorMessage ?: "Print failed"}\n"
                }

                // The print has already happened by this point, so a failed reply is only logged.
                try {
                    clientSocket.getOutputStream().write(response.toByteArray())
                    clientSocket.getOutputStream().flush()
                    Log.d(TAG, "Sent response to $clientAddress: ${response.trim()}")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to send response to client: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // Don't report status updates for common network scanning issues
            if (e is SocketException && e.message?.contains("Connection reset") == true) {
                Log.d(TAG, "Connection reset by $clientAddress (likely port scanner)")
            } else {
                Log.e(TAG, "Error handling client $clientAddress: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    onStatusChange("Error handling client: ${e.message}")
                }
            }
        }

        Log.i(TAG, "Finished handling client $clientAddress")
    }

    /**
     * Returns a pair: success, and an error message that is null on success. Exceptions are caught
     * and turned into a failure pair rather than thrown.
     */
    private suspend fun processData(data: ByteArray): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        try {
            // Ensure printer is connected - auto-reconnect if needed with retry
            if (!printer.isConnected()) {
                // It reconnects to the last known identifier or, if there is none, to
                // BluetoothPrinter.DEFAULT_PRINTER_ADDRESS. It makes up to 3 attempts with 500 ms
                // pauses only between them, so at most 1 s of waiting in addition to the connect
                // calls.
                val savedPrinter = printer.getCurrentIdentifier() ?: BluetoothPrinter.DEFAULT_PRINTER_ADDRESS
                Log.w(TAG, "Printer not connected, reconnecting to: $savedPrinter")

                var connected = false
                var attempt = 0
                val maxAttempts = 3

                while (!connected && attempt < maxAttempts) {
                    attempt++
                    connected = printer.connectToPrinter(savedPrinter)
                    if (!connected) {
                        if (attempt < maxAttempts) {
                            Log.w(TAG, "Reconnect attempt $attempt failed, retrying...")
                            delay(500)
                        }
                    } else {
                        Log.i(TAG, "Reconnected on attempt $attempt to $savedPrinter")
                    }
                }

                if (!connected) {
                    Log.e(TAG, "Failed to reconnect to printer after $maxAttempts attempts")
                    withContext(Dispatchers.Main) {
                        onStatusChange("Print failed: Printer not connected after $maxAttempts attempts")
                    }
                    return@withContext Pair(false, "Printer not connected after $maxAttempts attempts")
                }
            }

            // The preference value, or 2 when no preferences manager is given.
            val extraLines = preferencesManager?.getExtraLines() ?: 2

            // Check if it's a PNG image
            if (isPngImage(data)) {
                Log.i(TAG, "Processing PNG image")

                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                if (bitmap != null) {
                    val success = printer.printBitmap(bitmap, extraLines)
                    val message = if (success) "Image printed via network" else "Image print failed"

                    withContext(Dispatchers.Main) {
                        onStatusChange(message)
                    }

                    // The bitmap is released only after printBitmap has returned.
                    bitmap.recycle()
                    return@withContext Pair(success, if (!success) "Failed to print image" else null)
                } else {
                    Log.e(TAG, "Failed to decode PNG image")
                    withContext(Dispatchers.Main) {
                        onStatusChange("Failed to decode image")
                    }
                    return@withContext Pair(false, "Failed to decode image")
                }
            } else {
                // Process as raw bytes
                val hasCutCommand = containsCutCommand(data)
                // Treat small payloads without a cut that contain a drawer-kick sequence as drawer-only
                val isDrawerOnly = !hasCutCommand && data.size <= DRAWER_ONLY_MAX_BYTES && containsDrawerCommand(data)
                val appendCut = if (isDrawerOnly) {
                    preferencesManager?.isDrawerPrintIndicatorEnabled() ?: false
                } else {
                    !hasCutCommand
                }

                Log.i(TAG, "Processing raw bytes (${data.size}), hasCut=$hasCutCommand, isDrawerOnly=$isDrawerOnly, appendCut=$appendCut")
                val success = printer.printRaw(data, appendCut)
                val message = if (success) "Raw print sent via network" else "Raw print failed"

                withContext(Dispatchers.Main) {
                    onStatusChange(message)
                }

                return@withContext Pair(success, if (!success) "Failed to print raw bytes" else null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error processing data: ${e.message}")
            withContext(Dispatchers.Main) {
                onStatusChange("Print error: ${e.message}")
            }
            return@withContext Pair(false, "Print error: ${e.message}")
        }
    }

    /**
     * Scans every adjacent byte pair without parsing command boundaries, so any occurrence of a
     * pair counts. Arrays of 0 or 1 bytes have no pair and return false.
     */
    private fun containsCutCommand(data: ByteArray): Boolean {
        for (i in 0 until data.size - 1) {
            val b0 = data[i].toInt() and 0xFF
            val b1 = data[i + 1].toInt() and 0xFF

            if (b0 == 0x1D && b1 == 0x56) {
                return true // GS V - Paper cut
            }
            if (b0 == 0x1B && (b1 == 0x64 || b1 == 0x69 || b1 == 0x6D)) {
                return true // ESC d, ESC i, ESC m - treated as cut
            }
        }
        return false
    }

    /**
     * Uses the same pairwise scan as containsCutCommand and only checks the two leading bytes of
     * each sequence, so arrays shorter than 2 bytes return false.
     */
    private fun containsDrawerCommand(data: ByteArray): Boolean {
        // ESC/POS drawer kick sequences:
        //   ESC p m t1 t2   => 1B 70 m t1 t2
        //   DLE DC4 ...     => 10 14 ...
        for (i in 0 until data.size - 1) {
            val b0 = data[i].toInt() and 0xFF
            val b1 = data[i + 1].toInt() and 0xFF

            if (b0 == 0x1B && b1 == 0x70) {
                return true
            }
            if (b0 == 0x10 && b1 == 0x14) {
                return true
            }
        }
        return false
    }

    /**
     * Compares only the first 8 bytes with the signature, and shorter arrays return false.
     */
    private fun isPngImage(data: ByteArray): Boolean {
        if (data.size < PNG_SIGNATURE.size) return false

        for (i in PNG_SIGNATURE.indices) {
            if (data[i] != PNG_SIGNATURE[i]) {
                return false
            }
        }
        return true
    }

    /**
     * The flags are cleared first so that the accept loop logs the close as a normal shutdown.
     * Closing the socket then unblocks accept(), and the accept loop itself calls this on a socket
     * error. Clearing the globals also affects every other instance, and calling this again when
     * the socket is already null only clears the flags again.
     */
    fun stop() {
        isRunning = false
        globalIsRunning = false
        serverJob?.cancel()
        try {
            serverSocket?.close()
        } catch (e: IOException) {
            Log.e(TAG, "Error closing server socket: ${e.message}")
        }
        serverSocket = null
        globalServerSocket = null
        Log.i(TAG, "Server stopped")
    }

    /**
     * True if this instance or any other in the process has marked the server as running.
     */
    fun isRunning(): Boolean = isRunning || globalIsRunning
}

/*
 * Stand-in receipt printers for Robolectric, the app's Android host here (no real printer is
 * attached to these machines). Custom shadows record what the app writes to a Bluetooth RFCOMM
 * socket and what it sends by UsbDeviceConnection.bulkTransfer, per printer; helpers pair a
 * Bluetooth printer, attach a USB printer and play "Allow" on a USB permission request. They only
 * read what the app writes: the app's own classes do all the printing work.
 */
package com.obvoria.kpbtusbprintserver.stubs

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

object StandInPrinters {
    private val received = mutableMapOf<String, ByteArrayOutputStream>()

    /** When set, every write is also appended to this file as it arrives. */
    var outputFile: File? = null

    @Synchronized
    fun record(printer: String, bytes: ByteArray) {
        received.getOrPut(printer) { ByteArrayOutputStream() }.write(bytes)
        outputFile?.appendBytes(bytes)
    }

    /** What the printer with this Bluetooth address or USB device name has received. */
    @Synchronized
    fun receivedBy(printer: String): ByteArray = received[printer]?.toByteArray() ?: ByteArray(0)

    @Synchronized
    fun clear() = received.clear()

    /** Turns Bluetooth on, grants what a user allows, and pairs a printer with this name. */
    fun pairBluetoothPrinter(context: Context, address: String, name: String): BluetoothDevice {
        shadowOf(context.applicationContext as Application).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices.orEmpty() + device)
        return device
    }

    /** Attaches a USB printer (interface class 7 with a bulk OUT endpoint). */
    fun attachUsbPrinter(
        context: Context, deviceName: String, vendorId: Int, productName: String, hasPermission: Boolean
    ): UsbDevice {
        val usbInterface = UsbInterface(0, 0, productName, UsbConstants.USB_CLASS_PRINTER, 1, 2)
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val configuration = UsbConfiguration(1, productName, 0, 50)
        configuration.setInterfaces(arrayOf(usbInterface))
        val device = UsbDevice.Builder(
            deviceName, vendorId, 0x0001, 0, 0, 0, "Stand-in", productName, "1.0",
            arrayOf(configuration), "0001", false, false, false, false, false
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?): String = "0001"
        })
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, hasPermission)
        return device
    }

    fun detachUsbPrinter(context: Context, device: UsbDevice) =
        shadowOf(usbManager(context)).removeUsbDevice(device)

    /** Plays the user's "Allow" on the last USB permission dialog the app opened. */
    fun allowUsbPermission(context: Context) {
        val request = StandInUsbManager.lastRequest ?: throw IllegalStateException("no permission request")
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(request.first, true)
        request.second.send(
            context, 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, request.first)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
        )
    }

    private fun usbManager(context: Context) = context.getSystemService(Context.USB_SERVICE) as UsbManager
}

/** A fresh stand-in socket for every RFCOMM connect, tied to the device's address. */
@Implements(BluetoothDevice::class)
class StandInBluetoothDevice : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        Shadow.extract<StandInBluetoothSocket>(socket).address = device.address
        return socket
    }
}

/** An RFCOMM socket whose output lands in [StandInPrinters]; writes after close fail. */
@Implements(BluetoothSocket::class)
class StandInBluetoothSocket {
    var address: String = ""
    @Volatile
    private var connected = false

    private val output = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            if (!connected) throw IOException("socket closed")
            StandInPrinters.record(address, b.copyOfRange(off, off + len))
        }
    }

    @Implementation
    fun connect() {
        connected = true
    }

    @Implementation
    fun isConnected(): Boolean = connected

    @Implementation
    fun getOutputStream(): OutputStream = output

    @Implementation
    fun getInputStream(): InputStream = InputStream.nullInputStream()

    @Implementation
    fun close() {
        connected = false
    }
}

/** Keeps the app's USB permission request, and tells each connection its device's name. */
@Implements(UsbManager::class)
class StandInUsbManager : ShadowUsbManager() {
    companion object {
        @Volatile
        var lastRequest: Pair<UsbDevice, PendingIntent>? = null
    }

    @Implementation
    fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        lastRequest = device to pendingIntent
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection {
        val connection = super.openDevice(device)
        Shadow.extract<StandInUsbDeviceConnection>(connection).deviceName = device.deviceName
        return connection
    }
}

/** Bulk transfers land in [StandInPrinters] under the device's name. */
@Implements(UsbDeviceConnection::class)
open class StandInUsbDeviceConnection : ShadowUsbDeviceConnection() {
    var deviceName: String = ""

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        StandInPrinters.record(deviceName, buffer.copyOf(length))
        return length
    }
}

package com.ellenia.meastem

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.ParcelUuid
import android.util.Log
import java.io.IOException
import java.util.UUID

class BluetoothUtils {
    companion object {
        private const val TAG = "BluetoothUtils"

        // Serial port profile, the link that the instrument's Bluetooth module offers.
        private val SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        fun getDeviceUuids(device: BluetoothDevice): ArrayList<ParcelUuid>? {
            return device.uuids?.let { ArrayList(it.asList()) }
        }

        /**
         * Returns null when no socket can be made, which ConnectThread treats as a failed connection.
         */
        fun createRfcommSocket(device: BluetoothDevice): BluetoothSocket? {
            return try {
                device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
            } catch (e: IOException) {
                Log.e(TAG, "unable to create socket", e)
                null
            }
        }
    }
}

/*
 * Snapshots a Bluetooth device's name, address, bond state, class codes and service UUIDs once, at
 * construction, so later changes on the device are not reflected.
 */
package com.ellenia.meastem

import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid

class DeviceData(device: BluetoothDevice, emptyName: String) {
    var name: String? = ""
    var address = ""
    val deviceClass: Int
    val majorDeviceClass: Int
    var uuids : ArrayList<ParcelUuid>?
    var bondState = BluetoothDevice.BOND_NONE

    init {
        name = device.name
        address = device.address
        bondState = device.bondState
        // A null or empty device name both fall back to emptyName.
        if (name.isNullOrEmpty()) {
            name = emptyName
        }
        deviceClass = device.bluetoothClass.deviceClass
        majorDeviceClass = device.bluetoothClass.majorDeviceClass
        uuids = BluetoothUtils.getDeviceUuids(device)
    }
}

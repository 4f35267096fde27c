/*
 * Manages one Bluetooth RFCOMM link to a measuring device and speaks a byte-level command protocol
 * over it. connect() starts a ConnectThread that opens the socket; on success connected() hands
 * the socket to a ConnectedThread, which discards stale input, decodes and uploads codeToLoad,
 * jumps to an address and then serves ElgeoHandler messages on its own Looper. Callers send
 * commands through connHandlerGlobal and learn of progress through MSG_CONNECTED,
 * MSG_CONNECTION_ERROR and MSG_DISCONNECTED on the Handler they passed to connect(). Each command
 * byte is echoed back, headers go low byte first, and data transfers end with an XOR checksum;
 * read, write, echo and checksum failures become a ConnectionError that ends the link.
 */
package com.ellenia.meastem

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.experimental.xor

/**
 * codeToLoad is hex ASCII text, decoded and uploaded on every successful connection before
 * MSG_CONNECTED is sent.
 */
class ElgeoConnector(deviceData: DeviceData, private val codeToLoad: ByteArray) {
    private val TAG = "ElgeoConnector"
    /**
     * Gates the debug logging under TAG; the MEAS_IP log lines are written regardless.
     */
    private val D = true
    private var btAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Resolved once in init from the device address, so every reconnect targets the same device.
     */
    private var connectedDevice: BluetoothDevice
    private var deviceName: String
    private var mConnectThread: ConnectThread? = null
    private var mConnectedThread: ConnectedThread? = null
    /**
     * Written by the ConnectedThread when it prepares its Looper and read by its cancel(), which
     * quits it to end the message loop.
     */
    private var looper: Looper? = null
    /**
     * Thrown by the protocol helpers on read, write, echo or checksum failure; run() and
     * ElgeoHandler catch it and tear the link down.
     */
    private class ConnectionError(message: String): Exception(message)

    companion object {
        // Constants that indicate the current connection state
        val STATE_NONE = 0 // we're doing nothing
        val STATE_CONNECTING = 1 // now initiating an outgoing connection
        val STATE_CONNECTED = 2 // now connected to a remote device
        /**
         * Set to deviceName only once connected() runs; nothing in this class clears it.
         */
        var connectedDeviceName: String = ""

        // Message types sent from the ElgeoConnector Handler
        val MSG_CONNECTED = 50
        val MSG_CONNECTION_ERROR = 51
        val MSG_DISCONNECTED = 52

        // message types for ElgeoHandler
        val WRITE_PARAMETERS = 102
        val WRITE_WORD = 104
        val MEASURE_UACCUM = 108
        val TEST_MEAS = 109
        val MEASURE = 110

        /**
         * Created on the ConnectedThread just before MSG_CONNECTED, so commands sent through it
         * run on that thread, one at a time.
         */
        var connHandlerGlobal : Handler? = null
        var connGlobal : ElgeoConnector? = null
    }

    /**
     * One of the STATE_ constants; changed only through setState under the connector lock.
     */
    private var state = STATE_NONE

    init {
        connectedDevice = btAdapter.getRemoteDevice(deviceData.address)
        // Falls back to the address when the device has no name.
        deviceName = deviceData.name ?: deviceData.address
    }

    /**
     * Restarts the link from scratch: a pending attempt and any running connection are cancelled
     * before a new ConnectThread is started. handler receives this attempt's MSG_ results and is
     * reused by the ConnectedThread afterwards.
     */
    @Synchronized
    fun connect(handler: Handler) {
        if (D) Log.d(TAG, "connect to: $connectedDevice")

        // Cancel any thread attempting to make a connection
        if (state == STATE_CONNECTING) {
            // A pending ConnectThread is cancelled only while the state is STATE_CONNECTING;
            // cancelling closes its socket.
            if (mConnectThread != null) {
                if (D) Log.d(TAG, "cancel mConnectThread")
                mConnectThread!!.cancel()
                mConnectThread = null
            }
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            if (D) Log.d(TAG, "cancel mConnectedThread")
            // cancel() with no argument also posts MSG_DISCONNECTED to that connection's handler.
            mConnectedThread!!.cancel()
            mConnectedThread = null
        }

        // Start the thread to connect with the given device
        mConnectThread = ConnectThread(connectedDevice, handler)
        mConnectThread!!.start()
        setState(STATE_CONNECTING)
    }

    @Synchronized
    fun stop() {
        if (D) Log.d(TAG, "stop")
        if (mConnectThread != null) {
            if (D) Log.d(TAG, "cancel mConnectThread")
            mConnectThread!!.cancel()
            mConnectThread = null
        }
        if (mConnectedThread != null) {
            if (D) Log.d(TAG, "cancel mConnectedThread")
            // intentionally = true keeps MSG_DISCONNECTED from being posted for a deliberate stop.
            mConnectedThread!!.cancel(true)
            mConnectedThread = null
        }
        setState(STATE_NONE)
    }

    /**
     * Called from the caller's thread and from both worker threads; the lock keeps the log line
     * and the change together.
     */
    @Synchronized
    private fun setState(state: Int) {
        if (D) Log.d(TAG, "setState() " + this.state + " -> " + state)
        this.state = state
    }

    @Synchronized
    fun getState(): Int {
        return state
    }

    /**
     * Called from ConnectThread.run once the socket is open; it holds the connector lock, so it
     * cannot interleave with connect() or stop().
     */
    @Synchronized
    fun connected(socket: BluetoothSocket, handler: Handler) {
        if (D) Log.d(TAG, "connected")

        // Cancel the thread that completed the connection
        if (mConnectThread != null) {
            if (D) Log.d(TAG, "cancel mConnectThread")
            // When the ConnectThread itself calls this, mConnectThread is already null, so its
            // freshly connected socket is not closed here.
            mConnectThread!!.cancel()
            mConnectThread = null
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            if (D) Log.d(TAG, "cancel mConnectedThread")
            mConnectedThread!!.cancel()
            mConnectedThread = null
        }

        setState(STATE_CONNECTED)
        connectedDeviceName = deviceName

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = ConnectedThread(socket, handler)
        // The new thread owns the socket from here on; the same handler gets MSG_CONNECTED after
        // the program upload.
        mConnectedThread!!.start()
    }

    /**
     * Only resets the state; MSG_CONNECTION_ERROR is posted by the caller.
     */
    private fun connectionFailed() {
        if (D) Log.d(TAG, "connectionFailed")
        setState(STATE_NONE)
    }

    /**
     * Only resets the state; ConnectedThread.cancel() posts MSG_DISCONNECTED.
     */
    private fun connectionLost() {
        setState(STATE_NONE)
    }

    /**
     * Opens the RFCOMM socket off the caller's thread, since connect() blocks until the link is up
     * or fails.
     */
    private inner class ConnectThread(
        private val mmDevice: BluetoothDevice,
        private val handler: Handler
    ) : Thread() {
        init {
            if (D) Log.d(TAG, "create ConnectThread")
        }

        /**
         * Created when the thread object is built, after the init block logs; null when
         * BluetoothUtils could not create a socket, a case run() and cancel() both check.
         */
        private val mmSocket = BluetoothUtils.createRfcommSocket(mmDevice)

        override fun run() {
            if (D) Log.d(TAG, "ConnectThread run")
            // Discovery in progress slows down a Bluetooth connection, so it is stopped first.
            btAdapter.cancelDiscovery()

            if (mmSocket == null) {
                if (D) Log.d(TAG, "unable to connect to device, socket isn't created")
                connectionFailed()
                handler.obtainMessage(MSG_CONNECTION_ERROR).sendToTarget()
                return
            }

            try {
                // Blocks until connected or failed; a close() from cancel() also makes it throw.
                mmSocket.connect()
            } catch (e: IOException) {
                if (D) Log.d(TAG, "socket connect() error")
                e.printStackTrace()
                try {
                    mmSocket.close()
                } catch (e2: IOException) {
                    if (D) Log.e(TAG, "unable to close() socket during connection failure", e2)
                }
                connectionFailed()
                // The caller learns of the failure only through this message, as with a null
                // socket above.
                handler.obtainMessage(MSG_CONNECTION_ERROR).sendToTarget()
                return
            }
            // Cleared under the lock before connected() runs, so connected() does not cancel this
            // thread and close the socket it has just opened.
            synchronized(this@ElgeoConnector) { mConnectThread = null }
            connected(mmSocket, handler)
        }

        /**
         * Closing the socket is how a blocking connect() is interrupted.
         */
        fun cancel() {
            if (D) Log.d(TAG, "ConnectThread cancel")
            if (mmSocket == null) {
                if (D) Log.d(TAG, "unable to close null socket")
                return
            }

            try {
                mmSocket.close()
            } catch (e: IOException) {
                if (D) Log.e(TAG, "close() of connect socket failed", e)
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private inner class ConnectedThread(
        private val mmSocket: BluetoothSocket,
        private val handler: Handler
    ) : Thread() {
        /**
         * Stay null if the socket throws while supplying its streams.
         */
        private val mmInStream: InputStream?
        private val mmOutStream: OutputStream?


        init {
            if (D) Log.d(TAG, "create ConnectedThread")
            var tmpIn: InputStream? = null
            var tmpOut: OutputStream? = null

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = mmSocket.inputStream
                tmpOut = mmSocket.outputStream
            } catch (e: IOException) {
                if (D) Log.e(TAG, "temp sockets not created", e)
            }
            mmInStream = tmpIn
            mmOutStream = tmpOut
        }

        override fun run() {
            // Prepares a Looper for this thread so ElgeoHandler, created below with no Looper
            // argument, binds to it and runs every command here.
            Looper.prepare()
            looper = Looper.myLooper()

            Log.d("MEAS_IP", "ConnectedThread run()")
            try {
                // Order matters: stale input is discarded first so later echoes and checksums line
                // up, then the program is uploaded, execution moves to 0x201, and only then are
                // callers given a handler and MSG_CONNECTED.
                this.clearRead()
                loadProgram(codeToLoad)
                gotoAddress(0x201)
                connHandlerGlobal = ElgeoHandler()
                handler.obtainMessage(MSG_CONNECTED).sendToTarget()
            } catch (e: ConnectionError) {
                e.printStackTrace()
                Log.d("MEAS_IP", "initial code error, terminating connection")
                connectionLost()
                cancel()
                return
            }
            // Blocks serving ElgeoHandler messages until cancel() or the handler's error path
            // quits the Looper.
            Looper.loop()
            Log.d("MEAS_IP", "looper has terminated")
        }

        /**
         * readFully blocks until b is completely filled; end of stream or any IOException becomes
         * a ConnectionError.
         */
        fun read(b: ByteArray) {
            try {
                DataInputStream(mmInStream).readFully(b)
            } catch (e: IOException) {
                if (D) Log.e(TAG, "Exception during read", e)
                throw (ConnectionError("error reading byte"))
            }
        }

        /**
         * available() is only an estimate of buffered bytes, so this drops what has arrived so far
         * and does not wait for more.
         */
        fun clearRead() {
            val available = mmInStream!!.available()
            if (available > 0) {
                Log.d("MEAS_IP", "skipping $available bytes")
                try {
                    mmInStream!!.skip(available.toLong())
                } catch (e: IOException) {
                    if (D) Log.e(TAG, "Exception during clearRead", e)
                }
            }
        }

        /**
         * Flushes after each write so the device gets the bytes before a reply is awaited.
         */
        fun writeData(chunk: ByteArray) {
            try {
                mmOutStream!!.write(chunk)
                mmOutStream!!.flush()
            } catch (e: IOException) {
                if (D) Log.e(TAG, "Exception during write", e)
                throw (ConnectionError("Exception during writeData()"))
            }
        }

        /**
         * Sends only the first size bytes, letting loadProgram reuse one buffer for a shorter last
         * packet.
         */
        fun writeData(chunk: ByteArray, size: Int) {
            try {
                mmOutStream!!.write(chunk, 0, size)
                mmOutStream!!.flush()
            } catch (e: IOException) {
                if (D) Log.e(TAG, "Exception during write", e)
                throw (ConnectionError("Exception during writeData()"))
            }
        }

        /**
         * The device echoes each command byte; a different byte back means the two sides are out
         * of step. For example sendByte(9) writes 9 and then blocks until one byte returns, which
         * must be 9.
         */
        private fun sendByte(b: Byte) {
            val echo = ByteArray(1)
            Log.d("MEAS_IP", "sendByte: sending ${b}")
            writeData(byteArrayOf(b))
            read(echo)
            if (echo[0] != b) {
                Log.d("MEAS_IP", "sendByte failed")
                throw (ConnectionError("sendByte has failed"))
            }
        }

        /**
         * Reads and discards bytes until a 14 arrives; unlike endItem, no checksum byte follows.
         */
        private fun endGotoAddress() {
            val b = ByteArray(1)
            while (true) {
                Log.d("MEAS_IP", "gotoAddress: expecting byte")
                read(b)
                Log.d("MEAS_IP", "gotoAddress: got ${b[0]}")
                if (b[0] == 14.toByte()) {
                    break
                }
            }
        }

        /**
         * The address goes low byte first: 0x201 = 513 is sent as 1 then 2. Returns once the
         * device answers with byte 14.
         */
        private fun gotoAddress(addr: Int) {
            val ba = byteArrayOf((addr % 256).toByte(), (addr / 256).toByte())
            sendByte(9)
            Log.d("MEAS_IP", "gotoAddress: writing ${ba[0]}, ${ba[1]}")
            writeData(ba)
            endGotoAddress()
            Log.d("MEAS_IP", "goto address ${addr} OK")
        }

        private fun startProgram(addr: Int) {
            val ba = byteArrayOf((addr % 256).toByte(), (addr / 256).toByte())
            sendByte(9)
            writeData(ba)
        }

        /**
         * Decodes the text, then uploads it in packets, each introduced by command 8 and closed by
         * a checksum check.
         */
        private fun loadProgram(b: ByteArray) {
            // Преобразовываем массив ASCII-символов (с двумя символами на байт) в двоичную форму
            // Convert ASCII array (2 ASCII chars per byte) to binary form
            var ba = ByteArray(b.size*3/8)
            // Each group of 8 characters yields 3 bytes: the pairs at offsets 0, 2 and 4 are
            // stored in reverse order and characters 6 and 7 are skipped, so "12345600" becomes
            // 0x56, 0x34, 0x12. Trailing characters short of a full group are dropped.
            for (i in 0..b.size/8-1) {
                for (j in 0..2) {
                    var ioff = i*8+j*2
                    ba[i*3+2-j] = (16*Character.digit(b[ioff].toInt().toChar(), 16)
                            +Character.digit(b[ioff+1].toInt().toChar(), 16)).toByte()
                }
            }


            // Each packet carries up to 1800 bytes, that is 600 three-byte words, behind a 4-byte
            // header of start address and word count, both low byte first.
            val chunkLength = 1800
            var chunk = ByteArray(chunkLength+4)
            val pkts = ba.size/chunkLength + 1
            // TODO  переформатировать чтоб pkts не включал последний пакет
            for (i_pkt in 0 until pkts) {
               // Example: ba.size 3900 gives pkts 3 with payloads of 1800, 1800 and 300 bytes,
               // word counts 600, 600 and 100, and start addresses begin_prog, +600 and +1200.
               val curChunkLength= chunkLength.coerceAtMost(ba.size-i_pkt*chunkLength)
               val curNumItems = curChunkLength/3
               // TODO  ввести pmAddrBase как параметр
               // TODO не забыть поменять в gotoAddress
               val curAddrBase = begin_prog
               val curAddr = curAddrBase + 200*3*i_pkt
               // XOR of the payload bytes only; endItem compares it with the checksum byte the
               // device returns after the packet.
               var checksum: Byte = 0
               chunk[0] = (curAddr % 256).toByte()
               chunk[1] = (curAddr / 256).toByte()
               chunk[2] = (curNumItems % 256).toByte()
               chunk[3] = (curNumItems / 256).toByte()
               for (i_elem in 0 until curChunkLength) {
                   var curVal = ba[i_pkt*chunkLength+i_elem]
                   chunk[i_elem+4] = curVal
                   checksum = checksum.xor(curVal)
               }
               sendByte(8)
               // Only the header and the current payload are sent, so leftover bytes from an
               // earlier packet in chunk are not transmitted.
               writeData(chunk, curChunkLength+4)
               endItem(checksum)
            }
            Log.d("MEAS_IP", "loadProgram OK")
        }

        private fun readWord24FromPM(adr: Int): Int {
            var resp = ByteArray(3)
            sendByte(5)
            writeData(byteArrayOf((adr % 256).toByte(), (adr / 256).toByte()))
            read(resp)
            endItem((resp[0].xor(resp[1]).xor(resp[2])))

            return resp[0].toInt().and(0xff) + 256*resp[1].toInt().and(0xff) + 256*256*resp[2].toInt().and(0xff)
        }

        /**
         * Closes every checked transfer: skips bytes until a 14, then reads one more byte that
         * must equal the locally computed XOR checksum, else throws ConnectionError.
         */
        private fun endItem(checksum : Byte) {
            val b = ByteArray(1)
            while (true) {
                // TODO: not to spin forever(?)
                read(b)
                if (b[0] == 14.toByte()) {
                    break
                }
            }
            read(b)
            Log.d("MEAS_IP", "endItem: checksum "+ (b[0] == checksum))
            if (b[0] != checksum) {
                throw(ConnectionError("checksum error: expected ${checksum.toInt()}, got ${b[0].toInt()}"))
            }
        }

        /**
         * Command 1: sends the address low byte first, reads two bytes and checks their XOR. The
         * bytes are masked with 0xff because Byte is signed, so 0x34 then 0xF0 give 52 + 256*240 =
         * 61492.
         */
        private fun readWord16FromDM(adr: Int): Int {
            var resp = ByteArray(2)
            sendByte(1)
            writeData(byteArrayOf((adr % 256).toByte(), (adr / 256).toByte()))
            read(resp)
            endItem((resp[0].xor(resp[1])))

            return resp[0].toInt().and(0xff) + 256*resp[1].toInt().and(0xff)
        }

        private fun callProgAndReadW16(adrProg : Int, adrVar: Int) : Short {
            var resp = ByteArray(2)
            sendByte(10)
            writeData(byteArrayOf(
                (adrProg % 256).toByte(),
                (adrProg / 256).toByte(),
                (adrVar % 256).toByte(),
                (adrVar / 256).toByte()
            ))
            read(resp)
            endItem((resp[0].xor(resp[1])))

            val res = resp[0].toInt().and(0xff) + 256*resp[1].toInt().and(0xff)
            return res.toShort()
        }



        /**
         * Command 4: one buffer holds address, word count and each value as low then high byte;
         * the checksum covers the value bytes only, not the header. For example block [0x1234]
         * sends data bytes 0x34, 0x12 and expects checksum 0x26.
         */
        private fun writeBlockDM(adr: Int, block: IntArray) {
            var resp = ByteArray(4+block.size*2)
            var iptr = 0
            resp[iptr++] = (adr % 256).toByte()
            resp[iptr++] = (adr / 256).toByte()
            resp[iptr++] = (block.size % 256).toByte()
            resp[iptr++] = (block.size / 256).toByte()
            var checksum : Byte = 0
            for (i in block) {
                resp[iptr++] = (i % 256).toByte()
                resp[iptr++] = (i / 256).toByte()
                checksum = checksum.xor(resp[iptr-2])
                checksum = checksum.xor(resp[iptr-1])
            }

            sendByte(4)
            writeData(resp)
            endItem(checksum)
        }

        /**
         * Command 3: asks for sz 16-bit words from adr and reads them one pair at a time, low byte
         * first, folding each byte into the XOR checked by endItem. Values above 32767 come back
         * as negative Shorts, so callers mask with 0xFFFF.
         */
        private fun readBlockDM(adr : Int, sz : Int) : ShortArray {
            var block = ShortArray(sz)
            val header : ByteArray = byteArrayOf(
                (adr%256).toByte(), (adr/256).toByte(),
                (sz%256).toByte(), (sz/256).toByte()
            )
            sendByte(3)
            writeData(header)

            var entrySZ = 2
            var tmp = ByteArray(entrySZ)

            var checksum : Byte = 0
            var entry : Short
            for (i in 0..sz-1) {
                read(tmp)
                checksum = checksum.xor(tmp[0])
                checksum = checksum.xor(tmp[1])
                entry = ((tmp[0].toInt() and 0xFF) + (tmp[1].toInt() and 0xFF)*256).toShort() // TODO лишняя конверсия!!
                block[i] = entry
            }

            endItem(checksum)
            return block
        }

        /**
         * Command 2: v is reduced to 16 bits first, so -1 is sent as 255, 255; the expected
         * checksum is the XOR of the two value bytes only.
         */
        private fun writeWord16ToDM(adr: Int, v: Int)
        {
            Log.d("MEAS_IP", "writeWord16ToDM  " + adr.toString() + " " + v.toString())
            var resp = ByteArray(4)
            var short_v = (v.toShort()).toInt().and(0xFFFF)

            resp[0] = (adr % 256).toByte()
            resp[1] = (adr / 256).toByte()
            resp[2] = (short_v % 256).toByte()
            resp[3] = (short_v / 256).toByte()
            sendByte(2)
            writeData(resp)

            val checkSum = resp[2].xor(resp[3])
            endItem(checkSum)
        }

        /**
         * Bound to the ConnectedThread's Looper, so each message runs its device exchange on that
         * thread, and callbacks taken from msg.obj are invoked there too, not on the sender's
         * thread.
         */
        private inner class ElgeoHandler : Handler() {
            override fun handleMessage(msg: Message) {
                Log.d("MEAS_IP", "Got message ${msg.what}")
                try {
                    when (msg.what) {
                        WRITE_WORD -> {
                            // arg1 is the data-memory address, arg2 the value.
                            writeWord16ToDM(msg.arg1, msg.arg2)
                        }
                        WRITE_PARAMETERS -> {
                            // msg.obj must be an IntArray; it is written starting at adr_array.
                            writeBlockDM(adr_array, msg.obj as IntArray)
                        }
                        MEASURE_UACCUM -> {
                            // The word read back is divided by 10 before the callback gets it, so
                            // a raw 125 is reported as 12.5.
                            gotoAddress(call_meas_uaccum)
                            val Uaccum = readWord16FromDM(adr_Uaccum)
                            val f = (msg.obj as (Double)-> Unit)
                            f(Uaccum/10.0)
                        }
                        TEST_MEAS -> {
                            // Reads 2N words and joins each pair as first + second*256, then
                            // divides by 4: words 8 and 1 give (8 + 256)/4 = 66.0.
                            val N = msg.arg1
                            val f = msg.obj as ((DoubleArray) -> Unit)
                            gotoAddress(call_test_meas)
                            val rawData = readBlockDM(adr_bufm_1, N*2)
                            val meas = DoubleArray(N, {i -> ((rawData[2*i].toInt().and(0xFFFF)) +
                                    (rawData[2*i+1].toInt().and(0xFFFF))*256)/4.0})
                            f(meas)
                        }
                        MEASURE -> {
                            val N = msg.arg1
                            val f = msg.obj as ((DoubleArray, DoubleArray) -> Unit)
                            // Reads 2N words from adr_data1 and then from adr_data0; each pair is
                            // joined as first + second*65536 and divided by 4, so words 8 and 1
                            // give 65544/4 = 16386.0. The callback receives the adr_data0 values
                            // first.
                            gotoAddress(begin_prog)
                            val rawDataE = readBlockDM(adr_data1, N*2)
                            val rawDataV = readBlockDM(adr_data0, N*2)
                            val meanE = DoubleArray(N, {i -> ((rawDataE[2*i].toInt().and(0xFFFF)) +
                                    (rawDataE[2*i+1].toInt().and(0xFFFF))*256*256)/4.0})
                            val meanV = DoubleArray(N, {i -> ((rawDataV[2*i].toInt().and(0xFFFF)) +
                                    (rawDataV[2*i+1].toInt().and(0xFFFF))*256*256)/4.0})
                            f(meanV, meanE)
                        }
                    }
                } catch (e: ConnectionError) {
                    e.printStackTrace()
                    Log.d("MEAS_IP", "got connection error, breaking looper")
                    // Clears the state, closes the socket, reports MSG_DISCONNECTED, and ends the
                    // loop so run() returns.
                    connectionLost()
                    cancel()
                    Looper.myLooper()?.quit()
                }
                Log.d("MEAS_IP", "Processed message ${msg.what}")
            }
        }

        /**
         * Closes the socket and quits the Looper; intentionally = true, as stop() passes,
         * suppresses MSG_DISCONNECTED.
         */
        fun cancel(intentionally: Boolean = false) {
            try {
                mmSocket.close()
            } catch (e: IOException) {
                if (D) Log.e(TAG, "close() of connect socket failed", e)
            }
            // Ends the message loop too, so run() returns and the thread does not outlive the link.
            looper?.quit()
            if (!intentionally)
                handler.obtainMessage(MSG_DISCONNECTED).sendToTarget()
        }
    }
}

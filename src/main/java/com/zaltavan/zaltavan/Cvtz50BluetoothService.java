/*
 * Manages one serial-style data link to a device over classic Bluetooth RFCOMM, TCP over Wi-Fi,
 * Bluetooth LE GATT or a USB serial adapter, and reports to the caller's Handler through numbered
 * messages. Each connect method first tears down every worker through cancelThreads(), posts state
 * 2 and hands off to a connect thread, or for USB to a permission request whose broadcast starts
 * the thread. RFCOMM and TCP connects pass their socket to onBluetoothConnected or
 * onWifiConnected, which start a ConnectedThread, while BLE and USB reach state 3 from their own
 * callbacks. Received text from every transport flows through onDataReceived to the Handler and
 * the native JniApiEx, and write() routes outgoing bytes to whichever worker is set. Failures and
 * lost links go through stop(), which clears all workers and posts state 0; the service's own lock
 * orders these hand-offs.
 */
package com.zaltavan.zaltavan;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import usbserial.CdcSerialPort;
import usbserial.SerialListener;
import usbserial.UsbSerialPort;

/**
 * Holds five worker fields, one per transport stage. Every connect and every hand-off method
 * clears all five through cancelThreads() before it sets one, and every such method is
 * synchronized on this object.
 */
public class Cvtz50BluetoothService{

    /**
     * Stays null if getDefaultAdapter() throws. It is used only to cancel discovery, and each of
     * those uses checks for null first.
     */
    private BluetoothAdapter adapter = null;
    private Context context;
    private BluetoothConnectThread btConnectThread = null;
    private InetConnectThread inetConnectThread = null;
    private ConnectedThread connectedThread = null;
    private BleConnectThread gattConnectThread = null;
    private UsbConnectThread usbConnectThread = null;
    /**
     * Takes the values set in this class: 0 after stop() or reset(), 2 while a connect is under
     * way, and 3 once a link can carry data. Both reads and writes go through synchronized
     * methods.
     */
    private int state;
    private final Handler handler;
    /**
     * Only connectBluetooth() sets this flag. A ConnectedThread reads it on every loop pass, so a
     * Wi-Fi link uses whatever value the last Bluetooth connect left, which is false if none has
     * run.
     */
    private boolean byteMode;
    /**
     * This 4096-byte ring is shared with ConnectedThread. In byte mode the thread fills it one
     * byte at a time, and the caller drains it with readAll().
     */
    public RingBuffer readBuffer;

    private SharedPreferences preferences;



    static {
        // Runs once when the class is initialised. If the native library cannot be loaded, the
        // class cannot be used, because JniApiEx is bound from it.
        System.loadLibrary("cvtz-lib");
    }

    /**
     * Receives each received string from onDataReceived(), after the Handler messages have been
     * posted.
     */
    public native void JniApiEx(String str);

    /**
     * This single-writer ring keeps two indices into a fixed array. Data between readIndex and
     * writeIndex is unread, and equal indices mean the ring is empty.
     */
    public class RingBuffer {
        int capacity = 65536;
        byte[] buffer;
        int writeIndex, readIndex;

        public RingBuffer(int size) {
            this.capacity = size;
            buffer = new byte[capacity];
            clear();
        }

        /**
         * Stores the low byte of the value and advances writeIndex, wrapping to 0. For example,
         * with capacity 4096 and writeIndex 4095, the byte goes to slot 4095 and writeIndex
         * becomes 0. put() never looks at readIndex.
         */
        public void put(int byt) {
            if (-1 == byt) return;
            buffer[writeIndex] = (byte) byt;
            if (writeIndex < capacity - 1) writeIndex++;
            else writeIndex = 0;
        }


        /**
         * Takes a snapshot of writeIndex so that bytes put during the call are left for the next
         * call. When the data wraps, as with ri=4000 and wi=100, it joins bytes 4000 to 4095 with
         * bytes 0 to 99. It then moves readIndex to the snapshot and decodes the bytes with the
         * platform default charset.
         */
        public String readAll() {
            String result = "";
            int wi = writeIndex;
            int ri = readIndex;
            if (ri == wi) return result;
            if (wi > ri) {
                result = new String(buffer, ri, wi - ri);
            } else {
                result = new String(buffer, ri, capacity - ri) + new String(buffer, 0, wi);
            }
            readIndex = wi;
            return result;
        }


        /**
         * Empties the ring by setting both indices to 0. The array contents are left in place.
         */
        public void clear() {
            readIndex = 0;
            writeIndex = 0;
        }
    }

    /**
     * Wraps one key/value string pair in a Bundle on a message of the given type. Type 5 and type
     * 20 messages carry the key "toast", and type 4 messages carry the key "device_name".
     */
    private void postMessage(int type, String key, String value) {
        // Send a single string entry to the handler
        if( handler == null ) return;
        Message msg = handler.obtainMessage(type);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Registers the USB permission receiver at once, so a later connectUsb() can get its grant
     * broadcast. Callers must pair each instance with release().
     */
    public Cvtz50BluetoothService(Context context, Handler handler) {
        try{ adapter = BluetoothAdapter.getDefaultAdapter(); }catch(Exception e){}
        this.context = context;
        state = 0;
        this.handler = handler;
        readBuffer = new RingBuffer(4096);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaltavan.zaltavan.USB_PERMISSION");
        // The receiver stays registered until release() is called; that method ignores
        // a second call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(usbPermissionReceiver, filter);
        // Read only by InetConnectThread, for the bind-mode setting.
        preferences = context.getSharedPreferences("cvtz50settings", Context.MODE_PRIVATE);
    }

    /**
     * Posts message type 1 with the new state in arg1 and -1 in arg2. Unlike postMessage(), it
     * does not check the handler for null.
     */
    private synchronized void setState(int state) {
        this.state = state;
        handler.obtainMessage(1, state, -1).sendToTarget();
    }

    /**
     * Closes each worker before nulling its field. Every caller of this method is synchronized on
     * the service. A worker thread that wakes up on its closed socket waits for that lock, and by
     * then its field no longer points to it, so it ends without reporting a loss.
     */
    private void cancelThreads() {
        if (btConnectThread != null) {
            btConnectThread.close();
            btConnectThread = null;
        }
        if (inetConnectThread != null) {
            inetConnectThread.close();
            inetConnectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.close();
            connectedThread = null;
        }
        if (gattConnectThread != null) {
            gattConnectThread.close();
            gattConnectThread = null;
        }
        if (usbConnectThread != null) {
            usbConnectThread.closeConnection();
            usbConnectThread = null;
        }
    }

    /**
     * Lists attached devices that UsbSerialPort accepts, each as "vendorId:productId" in decimal,
     * for example "1027:24577". connectUsb() compares its device argument against this same
     * format.
     */
    public static ArrayList<CharSequence> getSupportedUsbDevices(Context context) {
        ArrayList<CharSequence> list = new ArrayList<>();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (!deviceList.isEmpty()) {
            UsbDevice device;
            Iterator<Map.Entry<String, UsbDevice>> deviceIterator = deviceList.entrySet().iterator();
            while (deviceIterator.hasNext()) {
                device = deviceIterator.next().getValue();
                if (UsbSerialPort.isSupported(device)) {
                    list.add(String.format(Locale.US, "%d:%d", device.getVendorId(), device.getProductId()));
                }
            }
        }
        return list;
    }

    /**
     * Posts message type 2 with the length in arg1 and the string in obj, then a type 20 toast
     * with the same text. A null handler returns from inside the try, so JniApiEx is then skipped.
     * A failure while posting is swallowed, and the native call still runs.
     */
    private void onDataReceived(final String str){
        try{
            if( handler == null ) return;
            handler.obtainMessage(2, str.length(), -1, str).sendToTarget();
            postMessage(20,"toast",str );
        }catch(Exception e){}
        JniApiEx( str );
    }

    /**
     * Handles the grant or refusal for the request made in UsbConnectThread's constructor. A grant
     * starts the pending USB thread. A second grant for the same thread makes Thread.start()
     * throw, and the catch block swallows that.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("com.zaltavan.zaltavan.USB_PERMISSION")) {
                    Bundle extras = intent.getExtras();
                    if (extras.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED)) {
                        postMessage(5,"toast","USB Permission OK");
                        if (usbConnectThread != null) usbConnectThread.start();
                    } else {
                        postMessage(5,"toast","USB Permission REFUSED");
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Both failure paths post a type 5 toast and then call stop(), which closes all workers and
     * posts state 0. They are called from worker threads, and stop() takes the service lock for
     * them.
     */
    private void connectionFailed(String reason) {
        postMessage(5,"toast","Unable to connect: "+reason);
        Cvtz50BluetoothService.this.stop();
    }

    private void connectionLost() {
        postMessage(5,"toast","Device connection was lost");
        Cvtz50BluetoothService.this.stop();
    }
    /**
     * Callers see 0, 2 or 3, as set through setState().
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
        // Posts state 0 even when no worker was running.
        cancelThreads();
        setState(0);
    }

    /**
     * Does the same as stop(): it closes every worker and posts state 0.
     */
    public synchronized void reset() {
        cancelThreads();
        setState(0);
    }

    /**
     * Chooses the path from the first worker field that is set. Only the ConnectedThread path
     * needs state 3 and reads the field under the lock. The BLE and USB paths call their workers
     * directly, and those calls swallow any exception, for example when no characteristic or
     * driver exists yet.
     */
    public void write(byte[] out) {
        if( connectedThread != null ){
            ConnectedThread r;
            // Synchronize a copy of the ConnectedThread
            synchronized (this) {
                if (state != 3) return;
                r = connectedThread;
            }
            r.write(out);
        }else if( gattConnectThread != null ){
            gattConnectThread.write(out);
        }else if( usbConnectThread != null ){
            usbConnectThread.writeData(out);
        }
    }

    /**
     * Unregisters the receiver added in the constructor. The exception that a repeat call raises
     * is swallowed.
     */
    public void release(){
        try{context.unregisterReceiver(usbPermissionReceiver);}catch(Exception e ){}
    }

    /**
     * Encodes with the platform default charset before the bytes go to write().
     */
    public void writeString(String s) {
        write(s.getBytes());
    }

    /**
     * Replaces any current link and starts the RFCOMM attempt. The thread hands its socket to
     * onBluetoothConnected() on success, or calls connectionFailed() after all three tries fail.
     */
    public synchronized void connectBluetooth(BluetoothDevice device, boolean secure, boolean connectedCheck, boolean keepDiscoveryMode, boolean byteMode) {
        cancelThreads();
        this.byteMode = byteMode;
        btConnectThread = new BluetoothConnectThread(device, secure, connectedCheck, keepDiscoveryMode );
        btConnectThread.start();
        setState(2);
    }

    /**
     * Starts a TCP connect to ip:port. On success the thread calls onWifiConnected(). The byteMode
     * flag is not changed here.
     */
    public synchronized void connectInet(String ip, int port ) {
        cancelThreads();
        inetConnectThread = new InetConnectThread(ip,port);
        inetConnectThread.start();
        setState(2);
    }



    /**
     * Starts the GATT connect. State moves to 3 only later, when the notification descriptor write
     * succeeds in the callback.
     */
    public synchronized void connectBle(BluetoothDevice device, boolean secure) {
        cancelThreads();
        gattConnectThread = new BleConnectThread(device,secure);
        gattConnectThread.start();
        setState(2);
    }

    /**
     * Sets state 2 before building the thread, because the constructor can fail straight away
     * through connectionFailed() → stop(), which posts state 0; that 0 then stays last. The thread
     * is not started here, because usbPermissionReceiver starts it once permission is granted.
     */
    public synchronized void connectUsb(String device, int baud) {
        cancelThreads();
        setState(2);
        usbConnectThread = new UsbConnectThread(device, baud);
    }

    /**
     * Called by BluetoothConnectThread after it has nulled its own field, so cancelThreads() here
     * leaves the new socket open. It then posts message type 4 with the device name and sets state
     * 3.
     */
    public synchronized void onBluetoothConnected(BluetoothSocket socket, BluetoothDevice device) {
        cancelThreads();
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        postMessage(4,"device_name",device.getName());
        setState(3);
    }

    /**
     * Works the same as onBluetoothConnected(), but it takes a TCP socket and reports the fixed
     * device name "WiFi".
     */
    public synchronized void onWifiConnected( Socket socket ){
        cancelThreads();
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        postMessage(4,"device_name","WiFi" );
        setState(3);
    }




    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        /**
         * Exactly one of these two sockets is non-null, depending on which constructor ran.
         * close() handles either one.
         */
        private final BluetoothSocket socket;
        private final Socket inetSocket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        /**
         * If either stream cannot be obtained it stays null. Then run() throws on its first read,
         * and the link is reported as lost.
         */
        public ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            InputStream in = null;
            OutputStream out = null;
            inetSocket = null;


            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (Exception e) {
            }
            inputStream = in;
            outputStream = out;
        }

        public ConnectedThread(Socket inetSocket) {
            this.inetSocket = inetSocket;
            InputStream in = null;
            OutputStream out = null;
            socket = null;

            try {
                in = inetSocket.getInputStream();
                out = inetSocket.getOutputStream();
            } catch (Exception e) {
            }
            inputStream = in;
            outputStream = out;
        }

        public void run() {
            int numBytes;
            String printBytes;
            // In text mode the ring's array is only scratch space for each read, and its indices
            // never move. So readBuffer.readAll() returns data only in byte mode.
            readBuffer.clear();
            while (true) {
                try {
                    // Read from the InputStream
                    if (!byteMode) {
                        // Reads up to 4096 bytes straight into the ring's array. Each chunk is
                        // decoded with the default charset and passed on at once.
                        numBytes = inputStream.read(readBuffer.buffer);
                        // End of stream (the adapter closed the link) counts as a read error: the
                        // stream keeps returning -1, even after close().
                        if (numBytes < 0) throw new java.io.EOFException();
                        if(numBytes > 0) {
                            printBytes = new String(readBuffer.buffer, 0, numBytes);
                            onDataReceived(printBytes);
                        }
                    } else {
                        // This reads one byte per call; put() drops the -1 that read() returns at
                        // end of stream, so end of stream is checked first, as above.
                        numBytes = inputStream.read();
                        if (numBytes < 0) throw new java.io.EOFException();
                        readBuffer.put(numBytes);
                    }
                } catch (Exception e) {
                    // Any read error ends the loop. While this is still the current link it is
                    // reported through connectionLost(), which calls stop(); a link that stop() or
                    // a newer connect closed ends quietly, so the newer connect is left alone.
                    synchronized (Cvtz50BluetoothService.this) { if (connectedThread == this) connectionLost(); }
                    break;
                }
            }
        }

        /**
         * Runs each write off the calling thread through AsyncTask. onPostExecute runs on the main
         * thread and posts message type 3 with the written bytes in obj.
         */
        private class WriteTask extends AsyncTask<byte[], Void, byte[]>{

            @Override
            protected byte[] doInBackground(byte[]... param) {
                try {
                    ConnectedThread.this.outputStream.write(param[0]);
                } catch (Exception ex) {
                    return null;
                }

                // The returned bytes go to onPostExecute and are posted as message 3 only when
                // the write succeeded; a failed write returns null.
                return param[0];
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                if (bytes == null) return;
                handler.obtainMessage(3,-1,-1,bytes).sendToTarget();
            }
        }

        /**
         * Each call makes a new task, because an AsyncTask instance can be executed only once.
         */
        public void write(byte[] bytes) {
            new WriteTask().execute(bytes);
        }

        /**
         * Closes the streams and then the socket, catching each step separately so that one
         * failure does not stop the rest. Closing the socket makes a blocked read in run() throw,
         * which ends its loop.
         */
        public void close() {
            try { if( inputStream != null ) inputStream.close();
            } catch (Exception ex) { }
            try { if( outputStream != null ) outputStream.close();
            } catch (Exception ex) { }
            try {
                if( socket != null ) socket.close();
                if( inetSocket != null ) inetSocket.close();
            } catch (Exception ex) { }
        }
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    private class BluetoothConnectThread extends Thread {
        /**
         * This field is not final because each fallback attempt replaces it. close() always acts
         * on the current socket, so a cancel reaches whichever attempt is running.
         */
        private BluetoothSocket socket;
        private final BluetoothDevice device;
        private boolean secure = false;
        private boolean connectedCheck = false;
        private boolean keepDiscovery = false;

        /**
         * If socket creation throws, the socket stays null. connect() then fails with an
         * exception, and run() moves straight to the fallbacks.
         */
        public BluetoothConnectThread(BluetoothDevice device, boolean secure, boolean connectedCheck, boolean keepDiscoveryMode ) {
            this.secure = secure;
            this.connectedCheck = connectedCheck;
            this.keepDiscovery = keepDiscoveryMode;
            BluetoothSocket tmp = null;
            this.device = device;
            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                if(secure) {
                    tmp = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                } else {
                    tmp = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                }
            } catch (Exception e) { }
            socket = tmp;
        }

        /**
         * Called from cancelThreads() under the service lock, which makes the blocking connect()
         * in run() throw.
         */
        public void close() {
            try { socket.close();
            } catch (Exception ex) { }
        }

        /**
         * Makes up to three attempts: first the requested security, then the opposite security,
         * then a reflective createRfcommSocket(1). Each retry closes the previous socket first.
         * Only the final outcome is reported.
         */
        public void run() {
            setName("Cvtz50ConnectThread");

            // Make a connection to the BluetoothSocket
            try {
                if (!keepDiscovery) {
                    try{ if( adapter != null ) adapter.cancelDiscovery();}catch(Exception e){}
                }
                socket.connect();

            } catch (Exception first) {
                // A socket closed by stop() or a newer connect is a cancel, not a failure: no
                // fallback is tried and nothing is reported.
                synchronized (Cvtz50BluetoothService.this) { if (btConnectThread != this) return; }
                try {
                    socket.close();
                } catch (Exception e) {
                }
                // Retry with the opposite socket security
                try {
                    // Waits 500 ms between attempts, so a failed attempt can add up to about a
                    // second before the last try.
                    Thread.sleep(500);
                    if(!secure) {
                        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    } else {
                        socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    }
                    socket.connect();
                } catch (Exception second) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                    // Last fallback: hidden createRfcommSocket on channel 1
                    try {
                        Thread.sleep(500);
                        // Looks up the method by name at run time. If the method is missing, it
                        // throws, and the code falls through to the third failure branch.
                        Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                        socket = (BluetoothSocket) m.invoke(device, 1);
                        socket.connect();
                    } catch (Exception third) {
                        synchronized (Cvtz50BluetoothService.this) { if (btConnectThread != this) return; }
                        // Joins the three exception messages with " / ". A message that is null
                        // appears as "null".
                        connectionFailed(first.getMessage()+" / "+second.getMessage()+" / "+third.getMessage());
                        return;
                    }
                }
            }

            // Reset the BluetoothConnectThread because we're done
            synchronized (Cvtz50BluetoothService.this) {
                // Cleared before onBluetoothConnected, because its cancelThreads() would otherwise
                // call close() on this thread and shut the socket that has just connected. A
                // fallback socket that connected after a cancel is closed here instead.
                if (btConnectThread != this) { close(); return; }
                btConnectThread = null;
            }

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				// When connectedCheck is set on API 14 and newer, the socket is handed over only if
				// isConnected() reports true. Otherwise it is handed over as soon as one of the
				// three connect attempts returns without throwing.
				if (connectedCheck) {
					// Start the thread to manage the connection and perform transmissions
					if (socket.isConnected()) onBluetoothConnected(socket, device);
				} else {
					// Start the thread to manage the connection and perform transmissions
					onBluetoothConnected(socket, device);
				}
			}else{
				// Start the thread to manage the connection and perform transmissions
				onBluetoothConnected( socket, device );
			}
        }
    }

    /**
     * Runs a single TCP connect with a 5-second timeout. It can bind the local end to Wi-Fi first
     * and, if the connect fails, retries once with the other binding strategy.
     */
    private class InetConnectThread extends Thread {
        private Socket socket;
        private String host;
        private int port;

        public InetConnectThread(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * Strategy 1 binds to the device's Wi-Fi IPv4 address, strategy 2 binds to a Wi-Fi
         * Network, and any other value leaves the socket unbound. Errors are posted as type 20
         * toasts and never stop the connect that follows.
         */
        private void bindSocket( int bindingStrategy ){
            int id;
            int a, b, c, d;
            String addr = "n/a ";
            try {
                if (1 == bindingStrategy) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                id = wm.getConnectionInfo().getIpAddress();
                a = id & 0xFF;
                b = id >> 8 & 0xFF;
                c = id >> 16 & 0xFF;
                d = id >> 24 & 0xFF;
                addr = String.format(Locale.US, "%d.%d.%d.%d", a, b, c, d);
                // Port 0 lets the system pick the local port.
                socket.bind(new InetSocketAddress(addr, 0));
                    postMessage(20, "toast", "Bind completed: " + addr);
                } else if( 2 == bindingStrategy ){
                    if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // Tries each network with Wi-Fi transport and stops after the first bind
                        // that succeeds. A failed bind moves on to the next network. A null
                        // capabilities result throws, and the outer catch reports it as a bind
                        // failure, which ends the search.
                        Network[] networks = connectivityManager.getAllNetworks();
                        for (Network network : networks) {
                            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                try {
                                    network.bindSocket(socket);
                                    break;
                                } catch (Exception e) {
                                    postMessage(20, "toast", "Internal bind failed: " + addr + e.getMessage());
                                }
                            }
                        }
                    }
                }

            } catch (Exception e1) {
                postMessage(20, "toast", "Bind failed: " + addr + e1.getMessage());
            }
        }

        public void close(){ try{ socket.close();}catch(Exception e){} }

        @Override
        public void run() {
            setName("Cvtz50InetConnectThread");

            // Try to connect
            socket = new Socket();
            int bindMode = preferences.getInt("cvtz50ConnectionWifiBindToWifi", 1); // 0 = disabled, 1 = bind to the Wi-Fi IP address, 2 = bind to a Wi-Fi network
            bindSocket(bindMode);

            try {
                // Blocks for up to 5000 ms. close() from another thread makes the call throw, and
                // that is handled as a cancel.
                socket.connect(new InetSocketAddress(host, port), 5000);
            } catch (Exception connectException ) {
                // A socket closed by stop() or a newer connect is a cancel: no retry, no failure.
                synchronized (Cvtz50BluetoothService.this) { if (inetConnectThread != this) return; }
                // Switches between 1 and 2 on a fresh Socket, because a socket that failed to
                // connect cannot be used again.
                if( 0 != bindMode ) {
                    // Retry with the other binding strategy
                    bindMode = (1 == bindMode) ? 2:1;
                    socket = new Socket();
                    bindSocket(bindMode);
                    try {
                        socket.connect(new InetSocketAddress(host, port), 5000);
                    } catch (Exception bindException) {
                        synchronized (Cvtz50BluetoothService.this) { if (inetConnectThread != this) return; }
                        // connectionFailed() runs stop(), which nulls inetConnectThread. The
                        // locked block below then closes this socket and returns, without calling
                        // onWifiConnected().
                        connectionFailed( connectException.getMessage()+" "+bindException.getMessage() );
                    }
                } else {
                    connectionFailed( connectException.getMessage() );
                }
            }

            // Reset the InetConnectThread because we're done
            synchronized (Cvtz50BluetoothService.this) {
                // Same ordering as the Bluetooth path: while this field still points here,
                // cancelThreads() inside onWifiConnected would close the connected socket. A
                // socket that connected after a cancel is closed here instead.
                if (inetConnectThread != this) { close(); return; }
                inetConnectThread = null;
            }

            // Start the connection
            if( socket.isConnected() ) onWifiConnected(socket);

        }

    }


    /**
     * Drives a BLE link entirely from GATT callbacks. run() only opens the connection, service
     * discovery finds the characteristic pair, and the descriptor write result sets state 3.
     */
    private class BleConnectThread extends Thread {
        private boolean secure = false;
        private BluetoothGatt gatt = null;
        private final BluetoothDevice device;
        private final BluetoothGattCallback gattCallback;
        private BluetoothGattCharacteristic writeCharacteristic;
        private BluetoothGattCharacteristic notifyCharacteristic;

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public BleConnectThread(BluetoothDevice device, boolean secure) {
            this.secure = secure;
            this.device = device;
            // All callbacks act on the gatt field of this thread, which connectGatt() set. They
            // arrive on a Binder thread, not on this worker thread.
            gattCallback = new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if( newState == BluetoothProfile.STATE_CONNECTED ){
                        postMessage(5,"toast","GATT Connected");
                        // Runs each time the link connects, including auto-reconnects. The result
                        // comes in onServicesDiscovered().
                        BleConnectThread.this.gatt.discoverServices();
                    } else if( newState == BluetoothProfile.STATE_DISCONNECTED){
                        postMessage(5,"toast","GATT Disconnected ("+status+")");
                        // The link is gone: reported as lost, which stops it and returns to state 0.
                        synchronized (Cvtz50BluetoothService.this) { if (gattConnectThread == BleConnectThread.this) connectionLost(); }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if( status == BluetoothGatt.GATT_SUCCESS ) {

                        // Known services: {service, notify characteristic, write characteristic}
                        UUID[][] known_services = new UUID[][]{
                                {UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")},
                                {UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb"), UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb")},
                                {UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2"), UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f"), UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f")},
                                {UUID.fromString("0000ffe0-0000-1000-8000-00805F9B34FB"), UUID.fromString("0000ffe1-0000-1000-8000-00805F9B34FB"), UUID.fromString("0000ffe1-0000-1000-8000-00805F9B34FB")},
                                {UUID.fromString("e47c8027-cca1-4e3b-981f-bdc47abeb5b5"), UUID.fromString("e47c8027-cca1-4e3b-981f-bdc47abeb5b5"), UUID.fromString("cacc07ff-ffff-4c48-8fae-a9ef71b75e26")},
                        };
                        // Clears the characteristics from any earlier discovery, so a rediscovery
                        // cannot pair a stale characteristic with a new one.
                        BleConnectThread.this.writeCharacteristic = null;
                        BleConnectThread.this.notifyCharacteristic = null;

                        StringBuffer services = new StringBuffer();
                        int service_count = 0;
                        // For each service, tries each table row whose service UUID matches. A row
                        // counts only if both its notify and its write characteristic are found
                        // with the needed property bits. In some rows one characteristic serves as
                        // both. The first complete pair ends both loops.
                        for (BluetoothGattService service : BleConnectThread.this.gatt.getServices()) {
                            service_count++;
                            services.append("\nS: ");
                            services.append(service.getUuid().toString());
                            for (UUID[] uuids : known_services) {
                                if (service.getUuid().equals(uuids[0])) {

                                    for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                                        UUID chuuid = ch.getUuid();
                                        services.append("\nC: " );
                                        services.append(chuuid.toString());

                                        // Requires the NOTIFY property bit. The descriptor write
                                        // below sends the enable value, and
                                        // setCharacteristicNotification routes the changes to
                                        // onCharacteristicChanged.
                                        if (chuuid.equals(uuids[1] )&& ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)) {
                                            services.append(" N");
                                            List<BluetoothGattDescriptor> list = ch.getDescriptors();
                                            for (BluetoothGattDescriptor d : list) {
                                                // Notifications are enabled by writing
                                                // ENABLE_NOTIFICATION_VALUE to the configuration
                                                // descriptor (0x2902) of the notify characteristic
                                                // alone: one write may be outstanding at a time. Its
                                                // success later sets state 3 in onDescriptorWrite.
                                                if (!d.getUuid().equals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))) continue;
                                                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                                gatt.writeDescriptor(d);
                                            }
                                            BleConnectThread.this.gatt.setCharacteristicNotification(ch, true);
                                            BleConnectThread.this.notifyCharacteristic = ch;
                                        }
                                        // Accepts either write with response or write without
                                        // response.
                                        if (chuuid.equals( uuids[2] )&& ((ch.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)) {
                                            services.append(" W");
                                            BleConnectThread.this.writeCharacteristic = ch;
                                        }
                                    }

                                    // A half-match is cleared, so the next matching row or service
                                    // starts fresh.
                                    if( BleConnectThread.this.notifyCharacteristic != null && BleConnectThread.this.writeCharacteristic != null ){
                                        break;
                                    } else {
                                        BleConnectThread.this.notifyCharacteristic = BleConnectThread.this.writeCharacteristic = null;
                                    }

                                }
                            }

                            if (BleConnectThread.this.notifyCharacteristic != null && BleConnectThread.this.writeCharacteristic != null) break;
                        }

                        // Reports the number of services seen. The listing below is posted in
                        // every case, and only known services have their characteristics listed.
                        if( BleConnectThread.this.notifyCharacteristic == null || BleConnectThread.this.writeCharacteristic == null) {
                            postMessage(5, "toast", String.format(Locale.US,"Device not supported - no known services found (total %d)", service_count ) );
                        }
                        postMessage(20,"toast", "Services:"+ services.toString() );

                    } else {
                        postMessage(5,"toast", "onServicesDiscovered received: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if( status == BluetoothGatt.GATT_SUCCESS ) {
                        postMessage(5,"toast", "onCharacteristicRead");
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // Success posts the device name with " (BLE)" and sets state 3, which makes
                    // the link writable from the caller's side. A failure leaves state at 2.
                    if( status == BluetoothGatt.GATT_SUCCESS ) {
                        postMessage(4, "device_name", BleConnectThread.this.device.getName() + " (BLE)");
                        setState(3);
                    } else {
                        postMessage(5, "toast", "Descriptor write failed");
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // Decodes the characteristic value from offset 0 as a string. Empty values are
                    // dropped.
                    final String s = characteristic.getStringValue(0);
                    if(s.length() > 0) onDataReceived(s);
                }
            };
        }

        /**
         * Passes autoConnect=true, so the stack keeps trying to connect in the background. On API
         * 23 and newer it forces LE transport. A non-secure connect cancels discovery first.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private void connectGatt(BluetoothDevice device) {
            try{ if (!secure && adapter != null) adapter.cancelDiscovery(); } catch (Exception ex) {}
            try{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.gatt = device.connectGatt(context,true, gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    this.gatt = device.connectGatt(context, true, gattCallback);
                }
            }catch (Exception ex) { try{gatt.close();}catch(Exception ex2){} }
        }
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void close() { try{gatt.close();}catch(Exception ex){} }
            
        /**
         * Sends the whole array as one characteristic value. Any failure is swallowed, including
         * the case where no write characteristic was found.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void write(byte[] bytes) {
            try{ 
                 this.writeCharacteristic.setValue(bytes);
                 this.gatt.writeCharacteristic(this.writeCharacteristic);
            } catch(Exception e) {}
        }


        /**
         * Returns as soon as connectGatt() returns. The GATT object outlives the thread until
         * close().
         */
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void run() {
            setName("Cvtz50ConnectThread");

            connectGatt(device);
        }
    }

    /**
     * Finds the device and asks for permission in its constructor. The receiver starts the thread
     * after the grant, and run() opens the serial port and sets state 3.
     */
    private class UsbConnectThread extends Thread {
        UsbManager usbManager = null;
        UsbDevice usbDevice = null;
        UsbDeviceConnection usbConnection = null;
        UsbSerialPort driver = null;
        boolean ready;
        int baudRate;

        // The thread is started by the USB permission receiver once access is granted
        public UsbConnectThread(String str, int baudrate) {
            this.baudRate = baudrate;
            this.ready = false;
            this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
            if (!deviceList.isEmpty()) {
                Iterator<Map.Entry<String, UsbDevice>> it = deviceList.entrySet().iterator();
                while (it.hasNext()) {
                    this.usbDevice = it.next().getValue();
                    int vid = this.usbDevice.getVendorId();
                    int pid = this.usbDevice.getProductId();
                    // With a non-empty filter, a device is skipped unless its "vid:pid" matches,
                    // ignoring case. An empty filter takes the first supported device.
                    if (str.length() > 0 && !String.format(Locale.US,"%d:%d",vid,pid).equalsIgnoreCase(str))
                    {
                        this.usbDevice = null;
                        continue;
                    }
                    if (UsbSerialPort.isSupported(this.usbDevice)) {
                        // The grant or refusal arrives as the USB_PERMISSION broadcast that
                        // usbPermissionReceiver handles.
                        this.usbManager.requestPermission(this.usbDevice,
                            PendingIntent.getBroadcast(context, 0, new Intent("com.zaltavan.zaltavan.USB_PERMISSION"), 0) );

                        postMessage(5,"toast",
                                String.format(Locale.US,"USB device: %d:%d (%d:%d)", vid, pid, this.usbDevice.getDeviceClass(), this.usbDevice.getDeviceSubclass()));
                        break;
                    }
                    this.usbDevice = null;
                    usbConnection = null;
                }
                // The device stays null when no device matched or none was supported. Failing here
                // posts state 0 while connectUsb() still holds the lock.
                if (this.usbDevice == null) {
                    connectionFailed("No supported USB devices connected to the host");
                }
            } else {
                connectionFailed("No USB devices connected");
            }
        }

        /**
         * The ready flag is reset afterwards, so a repeat call closes nothing through the driver.
         */
        public void closeConnection() {
            try {
                // A driver whose open() failed is never marked ready, so it is not closed here;
                // the device connection opened for it is closed instead.
                if (this.ready && this.driver != null) this.driver.close();
                else if (this.usbConnection != null) this.usbConnection.close();
                this.ready = false;
            } catch (Exception ex) {
            }
        }

        /**
         * Does nothing until run() has created the driver.
         */
        public void writeData(byte[] outBytes) {
            try {
                if (this.driver != null) this.driver.write(outBytes);
            } catch (Exception ex) {}
        }

        /**
         * Opens the granted device and wraps it in a UsbSerialPort. On success it sets the line
         * parameters, attaches the listener and posts state 3. Every failure, including an
         * exception, goes to connectionFailed().
         */
        public void run() {
            setName("Cvtz50UsbConnectionThread");
            try {
                if (this.usbManager == null || this.usbDevice == null) {
                    connectionFailed("No USB manager or device");
                    return;
                }
                postMessage(5, "toast", "Opening USB device");
                // Needs the permission granted earlier. If it returns null, createPort() gets a
                // null connection.
                this.usbConnection = this.usbManager.openDevice(this.usbDevice);
                postMessage(5, "toast", "USB device opened");
                this.driver = UsbSerialPort.createPort(this.usbDevice, this.usbConnection);
                if (this.driver != null) {
                    if (this.driver.open()) {
                        this.ready = true;
                        // Uses 8 data bits and 1 stop bit, with parity and flow control set to 0,
                        // at the baud rate given to connectUsb().
                        this.driver.setBaudRate(this.baudRate);
                        this.driver.setDataBits(8);
                        this.driver.setStopBits(1);
                        this.driver.setParity(0);
                        this.driver.setFlowControl(0);
                        this.driver.setListener(this.dataListener);
                        postMessage(5, "toast", "USB ready");
                        setState(3);
                        return;
                    }
                    else if( driver instanceof CdcSerialPort){
                        connectionFailed("USB CDC driver not working");
                    }
                    else {
                        connectionFailed("USB device not working");
                    }
                } else {
                    connectionFailed("USB not supported");
                }
            } catch (Exception e) {
                connectionFailed("Unsuccessful USB run");
            }
        }

        /**
         * Decodes each chunk that the driver delivers as UTF-8 and forwards it to onDataReceived()
         * when it is not empty.
         */
        private SerialListener dataListener = new SerialListener() {

            @Override
            public void onNewData(byte[] data) {
                try {
                    String str = new String( data, "UTF-8" );
                    if( str.length() > 0 ) {
                        onDataReceived(str);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

}

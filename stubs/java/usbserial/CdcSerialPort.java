// Replacement for a USB serial driver library that is not served by Maven Central: a CDC-ACM
// port over android.hardware.usb.UsbDeviceConnection (claim interfaces, bulk endpoints, line
// coding by SET_LINE_CODING 0x20 and SET_CONTROL_LINE_STATE 0x22, a read thread).
package usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

public class CdcSerialPort extends UsbSerialPort {
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int TIMEOUT = 1000;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private int controlIndex = 0;
    private UsbEndpoint inEndpoint, outEndpoint;
    private int baudRate = 9600, dataBits = 8, stopBits = 1, parity = 0;
    private volatile SerialListener listener;
    private volatile boolean reading;
    private Thread readThread;

    CdcSerialPort(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    @Override
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                if (!connection.claimInterface(intf, true)) return false;
                controlIndex = intf.getId();
            }
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
            }
            if (in != null && out != null && inEndpoint == null) {
                if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_COMM && !connection.claimInterface(intf, true)) return false;
                inEndpoint = in;
                outEndpoint = out;
            }
        }
        if (inEndpoint == null) return false;
        // DTR and RTS on, then the current line settings
        if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_CONTROL_LINE_STATE, 0x03, controlIndex, null, 0, TIMEOUT) < 0) return false;
        setLineCoding();
        reading = true;
        readThread = new Thread("UsbSerialRead") {
            @Override
            public void run() {
                byte[] buffer = new byte[Math.max(64, inEndpoint.getMaxPacketSize())];
                while (reading) {
                    int n = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 200);
                    SerialListener l = listener;
                    if (n > 0 && l != null) l.onNewData(Arrays.copyOf(buffer, n));
                }
            }
        };
        readThread.start();
        return true;
    }

    private void setLineCoding() {
        int charFormat = stopBits == 3 ? 1 : stopBits == 2 ? 2 : 0;
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) charFormat, (byte) parity, (byte) dataBits};
        connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, controlIndex, coding, coding.length, TIMEOUT);
    }

    @Override
    public void close() {
        reading = false;
        try { if (readThread != null) readThread.join(1000); } catch (InterruptedException e) { }
        for (int i = 0; i < device.getInterfaceCount(); i++) connection.releaseInterface(device.getInterface(i));
        connection.close();
    }

    @Override
    public void write(byte[] data) {
        connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT);
    }

    @Override
    public void setBaudRate(int baudRate) { this.baudRate = baudRate; setLineCoding(); }

    @Override
    public void setDataBits(int dataBits) { this.dataBits = dataBits; setLineCoding(); }

    @Override
    public void setStopBits(int stopBits) { this.stopBits = stopBits; setLineCoding(); }

    @Override
    public void setParity(int parity) { this.parity = parity; setLineCoding(); }

    @Override
    public void setFlowControl(int flowControl) { }

    @Override
    public void setListener(SerialListener listener) { this.listener = listener; }
}

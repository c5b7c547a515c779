// Replacement for a USB serial driver library that is not served by Maven Central: only the
// members this app calls, over Android's own USB host API. Only CDC-ACM devices are driven.
package usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public abstract class UsbSerialPort {

    /** True when the device has a CDC communication or CDC data interface. */
    public static boolean isSupported(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            int cls = device.getInterface(i).getInterfaceClass();
            if (cls == UsbConstants.USB_CLASS_COMM || cls == UsbConstants.USB_CLASS_CDC_DATA) return true;
        }
        return false;
    }

    /** A port for a supported device over an opened connection, or null. */
    public static UsbSerialPort createPort(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null || !isSupported(device)) return null;
        return new CdcSerialPort(device, connection);
    }

    public abstract boolean open();
    public abstract void close();
    public abstract void write(byte[] data);
    public abstract void setBaudRate(int baudRate);
    public abstract void setDataBits(int dataBits);
    /** 1 = one stop bit, 3 = one and a half, 2 = two. */
    public abstract void setStopBits(int stopBits);
    /** 0 = none, 1 = odd, 2 = even, 3 = mark, 4 = space. */
    public abstract void setParity(int parity);
    /** 0 = off; CDC-ACM has no other flow control here. */
    public abstract void setFlowControl(int flowControl);
    public abstract void setListener(SerialListener listener);
}

// Replacement for a USB serial driver library that is not served by Maven Central: only the
// members this app calls, over Android's own USB host API.
package usbserial;

/** Receives each chunk of bytes read from the port, on the port's read thread. */
public interface SerialListener {
    void onNewData(byte[] data);
}

/*
 * Exposes a native routine from the gpio library that reports a GPIO sysfs file's values through a
 * Java callback.
 */
package devices.lilliput;

public class NativeGpio {

    public static interface GpioInterruptCallback {
        void onNewValue(int newValue);
    }

    public static native void readGpio(String gpioPath, GpioInterruptCallback callback);
    
    static {
        System.loadLibrary("gpio");
    }
}

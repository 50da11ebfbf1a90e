/*
 * STAND-IN (tests and examples only): Android's USB service as far as the SDK asks it for
 * permission. Robolectric's UsbManager shadow, plus requestPermission: the request is kept until
 * the user answers it (ScannerStandIn.answerPermission), then the app's PendingIntent fires with
 * the device and the answer, as Android does.
 */
package stubs.scanner;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;
import java.util.Map;

@Implements(UsbManager.class)
public class ShadowUsbHost extends ShadowUsbManager {
    private static final Map<String, PendingIntent> REQUESTS = new HashMap<>();

    /**
     * Every request waits for answer, even when permission is already granted, unlike Android,
     * which fires the intent at once with the grant.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        REQUESTS.put(device.getDeviceName(), pi);
    }

    void answer(UsbDevice device, boolean granted) {
        if (granted) {
            grantPermission(device);
        }
        PendingIntent pi = REQUESTS.remove(device.getDeviceName());
        if (pi == null) {
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            pi.send(context, 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean requested(UsbDevice device) {
        return REQUESTS.containsKey(device.getDeviceName());
    }

    public static void resetRequests() {
        REQUESTS.clear();
    }
}

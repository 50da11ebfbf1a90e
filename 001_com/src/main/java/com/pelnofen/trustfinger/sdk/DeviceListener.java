/*
 * Callback interface for scanner attach and detach events and for a USB permission request.
 */
package com.pelnofen.trustfinger.sdk;

import java.util.List;

/**
 * Receives scanner hot-plug events: the current device list after each rescan.
 */
public interface DeviceListener {
    void deviceAttached(List<String> deviceList);

    void deviceDetached(List<String> deviceList);

    void usbPermissionRequest();
}

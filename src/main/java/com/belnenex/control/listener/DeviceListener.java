/*
 * Per-operation callbacks reporting a found device and later status changes.
 */
package com.belnenex.control.listener;

import com.belnenex.control.device.Device;
import com.belnenex.client.status.DeviceStatus;

public interface DeviceListener {

    void onDeviceFound(Device device);

    void onStatusChanged(DeviceStatus status);

}

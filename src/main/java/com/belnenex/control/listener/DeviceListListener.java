/*
 * Discovery callbacks: status changes, and each refreshed set of devices delivered as a list.
 */
package com.belnenex.control.listener;

import com.belnenex.control.device.Device;
import com.belnenex.client.status.DeviceStatus;
import java.util.List;

public interface DeviceListListener {

    void onStatus(DeviceStatus status);

    void onDevicesUpdated(List<Device> devices);

}

/*
 * Orders devices by host address text; compare casts raw arguments to Device.
 */
package com.belnenex.optoma.sort;

import com.belnenex.control.device.Device;

import java.util.Comparator;

public class ShareItemComparator implements Comparator {
    public int compareShareItems(final Device item1, final Device item2) {
        return item1.getHostAddress().compareTo(item2.getHostAddress());
    }

    @Override
    public int compare(Object first, Object second) {
        return compareShareItems((Device)first, (Device)second);
    }
}

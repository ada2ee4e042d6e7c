/*
 * Describes one discovered endpoint by host address, name, control and data ports, serial number,
 * last-seen time and a mirroring flag. The full constructor parses the port text and derives the
 * flag from the serial, printing the error and keeping defaults when parsing fails. Identity in
 * equals and hashCode rests on name and host address only, so two records for the same host and
 * name match even when their ports, serial or last-seen time differ.
 */
package com.belnenex.control.device;

public class Device {

    private int port;

    private String hostAddress;

    private String deviceName;

    private long lastSeen;

    private boolean connected;

    private int dataPort;

    private String serialNumber;

    private int protocolVersion;

    private int flags;

    /**
     * Leaves hostAddress null and protocolVersion 0, so isProtocolCurrent returns false for
     * devices made here.
     */
    public Device(String deviceName) {
        this.port = 8121;
        this.flags = 0;
        this.deviceName = deviceName;
    }

    public Device(String hostAddress, String deviceName, String portText, String dataPortText, String serialNumber) {
        this.port = 8121;
        this.flags = 0;
        this.hostAddress = hostAddress;
        this.deviceName = deviceName;
        try {
            // A null or non-numeric portText keeps the default 8121, and a bad dataPortText leaves
            // dataPort at 0.
            this.port = Integer.valueOf(portText);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            this.dataPort = Integer.valueOf(dataPortText);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        this.serialNumber = serialNumber;
        this.connected = false;
        protocolVersion = 10;
        try {
            // Example: "sn=0x200" parses as 512, shifting right by 9 gives 1, and masking gives
            // flag 1, while "sn=0x1ff" gives 0. A null serial or a hex value too large for an int
            // throws and leaves flags at 0.
            this.flags = (Integer.valueOf(serialNumber.replace("sn=0x", ""), 16) >> 9) & 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setLastSeen(long time) {
        this.lastSeen = time;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    /**
     * Unlike the constructor, this can only raise flags to 1, so a serial with bit 9 clear keeps
     * whatever flag was set before.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        try {
            // bit 9 of the hex serial marks mirroring support
            if (((Integer.valueOf(serialNumber.replace("sn=0x", ""), 16) >> 9) & 1) == 1) {
                this.flags = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getPort() {
        return port;
    }

    public boolean isConnected() {
        return connected;
    }

    public final boolean isProtocolCurrent() {
        return protocolVersion == 10;
    }

    /**
     * Only the exact value 1 counts, so calling setFlags with any other value turns mirroring
     * support off.
     */
    public boolean supportsMirroring() {
        return flags == 1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes means an instance of a subclass never equals a plain Device.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Device other = (Device)obj;
        if (deviceName == null) {
            if (other.deviceName != null) {
                return false;
            }
        } else if (!deviceName.equals(other.deviceName)) {
            return false;
        }
        if (hostAddress == null) {
            if (other.hostAddress != null) {
                return false;
            }
        } else if (!hostAddress.equals(other.hostAddress)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int prime = 31;
        int result = 1;
        // Uses the same two fields as equals; with both null, the result is 31 * 31 = 961.
        result = prime * result + (deviceName == null ? 0 : deviceName.hashCode());
        result = prime * result + (hostAddress == null ? 0 : hostAddress.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Device <" + hostAddress + " - " + deviceName + " - " + protocolVersion + ">";
    }
}

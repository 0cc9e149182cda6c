/*
 * Holds device information parsed from a device-info string through
 * SettingsManager.paramByStringId: the constructor reads identity fields such as name, serial,
 * versions, wifi mode and battery, and loadPortsInfo separately fills four port codes from keys
 * bus_dev1 to bus_dev4. The query methods then classify ports by code, with "1" matching the SPL
 * checks, "2" the RTA checks and "3" the PWR checks, the same mapping maxChannel uses for
 * ModeType. Ports stay null until loadPortsInfo or the setters run, and most queries treat null as
 * no match; hasSPL and hasTwoChannel instead return false whenever any port is null.
 */
package com.jalsatec.refactor.device.devices.devinfo;

import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.util.SettingsManager;

public class DevInfo {
    private String name;
    private String serial_number;
    private String soft_ver;
    private String protocol_ver;
    private String wifi_mode;
    private String bat; // battery

    /**
     * Codes for ports 1 to 4; each is null until set, and an empty string after loadPortsInfo
     * finds no value for it.
     */
    private String port1;
    private String port2;
    private String port3;
    private String port4;

    /**
     * A null string returns early and leaves all six identity fields null; the ports stay null
     * either way, since the constructor never sets them.
     */
    public DevInfo(String dev_info)
    {
        if (dev_info == null)
        {
            return;
        }

        name = SettingsManager.paramByStringId(dev_info, "dev_name");
        serial_number = SettingsManager.paramByStringId(dev_info, "serial");
        soft_ver = SettingsManager.paramByStringId(dev_info, "soft_ver");
        protocol_ver = SettingsManager.paramByStringId(dev_info, "protocol_ver");
        // The wifi_mode field is read from the key wifi_mod, not wifi_mode.
        wifi_mode = SettingsManager.paramByStringId(dev_info, "wifi_mod");
        bat = SettingsManager.paramByStringId(dev_info, "bat");
    }

    public String getPort1() { return port1; }

    public void setPort1(String val) {
        port1 = val;
    }

    public String getPort2()
    {
        return port2;
    }

    public void setPort2(String val) {
        port2 = val;
    }

    public String getPort3() { return port3; }

    public void setPort3(String val) {
        port3 = val;
    }

    public String getPort4() { return port4; }

    public void setPort4(String val) {
        port4 = val;
    }

    /**
     * Stores the value of bus_dev1 to bus_dev4 in port1 to port4, so every port is non-null after
     * a call. The value from paramByStringId must not be null here, because its length is taken
     * directly.
     */
    public void loadPortsInfo(String dev_info)
    {
        for (int i = 1; i < 5; i++)
        {
            String key = "bus_dev"+Integer.toString(i);
            String val = SettingsManager.paramByStringId(dev_info, key);
            if (val.length() > 0)
            {
                switch(i)
                {
                    case 1:
                        port1 = val;
                        break;
                    case 2:
                        port2 = val;
                        break;
                    case 3:
                        port3 = val;
                        break;
                    case 4:
                        port4 = val;
                        break;
                }
            }
            else
            {
                // A zero-length value clears the port to "", which channelCount skips and every
                // code comparison rejects.
                switch(i)
                {
                    case 1:
                        port1 = "";
                        break;
                    case 2:
                        port2 = "";
                        break;
                    case 3:
                        port3 = "";
                        break;
                    case 4:
                        port4 = "";
                        break;
                }
            }
        }
    }

    /**
     * True when any port holds "2", the same test as getRTAChannels() > 0 or getMinRtaChannel() !=
     * -1.
     */
    public boolean hasRTA()
    {
        if (port1 != null && port1.equals("2"))
        {
            return true;
        }
        if (port2 != null && port2.equals("2"))
        {
            return true;
        }
        if (port3 != null && port3.equals("2"))
        {
            return true;
        }
        if (port4 != null && port4.equals("2"))
        {
            return true;
        }
        return false;
    }

    /**
     * Unlike hasRTA, this requires all four ports to be non-null, so one unset port yields false
     * even if another port holds "1".
     */
    public boolean hasSPL()
    {
        if (port1 == null || port2 == null || port3 == null || port4 == null)
        {
            return false;
        }

        if (port1.equals("1") || port2.equals("1") || port3.equals("1") || port4.equals("1"))
        {
            return true;
        }
        return false;
    }

    /**
     * True for two or more ports holding "1"; for example, ports "1","2","1","" give a count of 2
     * and return true.
     */
    public boolean hasTwoChannel()
    {
        if (port1 == null || port2 == null || port3 == null || port4 == null)
        {
            return false;
        }

        int count = 0;

        if (port1.equals("1"))
        {
            count++;
        }
        if (port2.equals("1"))
        {
            count++;
        }
        if (port3.equals("1"))
        {
            count++;
        }
        if (port4.equals("1"))
        {
            count++;
        }

        return count > 1;
    }

    /**
     * Counts ports holding "3", skipping nulls, so the result is 0 to 4.
     */
    public int getPWRChannels()
    {
        int count = 0;
        if (port1 != null && port1.equals("3"))
        {
            count++;
        }
        if (port2 != null && port2.equals("3"))
        {
            count++;
        }
        if (port3 != null && port3.equals("3"))
        {
            count++;
        }
        if (port4 != null && port4.equals("3"))
        {
            count++;
        }
        return count;
    }

    /**
     * Counts ports holding "2", skipping nulls, so the result is 0 to 4.
     */
    public int getRTAChannels() {
        int count = 0;
        if (port1 != null && port1.equals("2"))
        {
            count++;
        }
        if (port2 != null && port2.equals("2"))
        {
            count++;
        }
        if (port3 != null && port3.equals("2"))
        {
            count++;
        }
        if (port4 != null && port4.equals("2"))
        {
            count++;
        }
        return count;
    }

    /**
     * Scans ports 1 to 4 and returns the port number at which the second "1" is found, or 1 when
     * fewer than two ports hold "1". For example, ports "2","1","3","1" reach a count of 2 only at
     * port 4 and return 4.
     */
    public int maxSPLChannel()
    {
        int count = 0;
        int channel = 1;

        if (port1 != null && port1.equals("1"))
        {
            count++;
        }
        if (port2 != null && port2.equals("1"))
        {
            count++;
        }
        // The check runs after each port, so the first port that brings the count to two decides
        // the result.
        if (count == 2)
        {
            return 2;
        }

        if (port3 != null && port3.equals("1"))
        {
            count++;
        }
        if (count == 2)
        {
            return 3;
        }

        if (port4 != null && port4.equals("1"))
        {
            count++;
        }
        if (count == 2)
        {
            return 4;
        }

        return channel;
    }

    /**
     * Channel numbers start at 1, and any value outside 1 to 4 falls through the switch to false.
     */
    public boolean isSPL(int channel)
    {
        switch(channel)
        {
            case 1:
                if (port1 != null && port1.equals("1"))
                {
                    return true;
                }
                break;
            case 2:
                if (port2 != null && port2.equals("1"))
                {
                    return true;
                }
                break;
            case 3:
                if (port3 != null && port3.equals("1"))
                {
                    return true;
                }
                break;
            case 4:
                if (port4 != null && port4.equals("1"))
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Same 1-to-4 channel rule as isSPL, testing for "3".
     */
    public boolean isPWR(int channel)
    {
        switch(channel)
        {
            case 1:
                if (port1 != null && port1.equals("3"))
                {
                    return true;
                }
                break;
            case 2:
                if (port2 != null && port2.equals("3"))
                {
                    return true;
                }
                break;
            case 3:
                if (port3 != null && port3.equals("3"))
                {
                    return true;
                }
                break;
            case 4:
                if (port4 != null && port4.equals("3"))
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Returns the lowest port number holding "2", or -1 when none does, so callers must check for
     * -1 before using the result as a channel.
     */
    public int getMinRtaChannel()
    {
        if (port1 != null && port1.equals("2"))
        {
            return 1;
        }
        if (port2 != null && port2.equals("2"))
        {
            return 2;
        }
        if (port3 != null && port3.equals("2"))
        {
            return 3;
        }
        if (port4 != null && port4.equals("2"))
        {
            return 4;
        }
        return -1;
    }

    /**
     * Same 1-to-4 channel rule as isSPL, testing for "2".
     */
    public boolean isRTA(int channel) {
        switch (channel)
        {
            case 1:
                if (port1 != null && port1.equals("2"))
                {
                    return true;
                }
                break;
            case 2:
                if (port2 != null && port2.equals("2"))
                {
                    return true;
                }
                break;
            case 3:
                if (port3 != null && port3.equals("2"))
                {
                    return true;
                }
                break;
            case 4:
                if (port4 != null && port4.equals("2"))
                {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Counts ports with any non-empty code, whatever the mode; null and "" both count as absent,
     * so after loadPortsInfo with two values set it returns 2.
     */
    public int channelCount()
    {
        int cnt = 0;

        if (port1 != null && port1.length() > 0)
        {
            cnt++;
        }
        if (port2 != null && port2.length() > 0)
        {
            cnt++;
        }
        if (port3 != null && port3.length() > 0)
        {
            cnt++;
        }
        if (port4 != null && port4.length() > 0)
        {
            cnt++;
        }
        return cnt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public String getSoft_ver() {
        return soft_ver;
    }

    public void setSoft_ver(String soft_ver) {
        this.soft_ver = soft_ver;
    }

    public String getProtocol_ver() {
        return protocol_ver;
    }

    public void setProtocol_ver(String protocol_ver) {
        this.protocol_ver = protocol_ver;
    }

    public String getWifi_mode() {
        return wifi_mode;
    }

    public void setWifi_mode(String wifi_mode) {
        this.wifi_mode = wifi_mode;
    }

    public String getBat() {
        return bat;
    }

    public void setBat(String bat) {
        this.bat = bat;
    }

    /**
     * Returns how many ports hold the code for mode, not a port number: RTA maps to "2", PWR to
     * "3", and every other mode, including null, to "1".
     */
    public int maxChannel(Device.ModeType mode)
    {
        String mode_str;

        if (mode == Device.ModeType.RTA)
        {
            mode_str = "2";
        }
        else if (mode == Device.ModeType.PWR)
        {
            mode_str = "3";
        }
        else
        {
            mode_str = "1";
        }

        int count = 0;
        if (port1 != null && port1.equals(mode_str))
        {
            count++;
        }
        if (port2 != null && port2.equals(mode_str))
        {
            count++;
        }
        if (port3 != null && port3.equals(mode_str))
        {
            count++;
        }
        if (port4 != null && port4.equals(mode_str))
        {
            count++;
        }

        return count;
    }
}

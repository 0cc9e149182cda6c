/*
 * Stores app settings as key/value pairs in the Context's default SharedPreferences. Each setter
 * writes one key synchronously through commit, and each getter reads it back with a fixed
 * fallback. Most values are strings, the LAN and Bluetooth switches are booleans, and the
 * coefficient is the text form of a float. The rest are pure string helpers: splitting a
 * "name:port" device string, pulling a single-quoted value out of a reply, and mapping LAN device
 * codes 0 to 3 to display names and back.
 */
package com.jalsatec.refactor.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class SettingsManager {
    private static final String DEVICE_PREF = "device_select_spinner";
    private static final String DEFAULT_DEVICE = "";
    private static final String COEFF_PREF = "coeff_edit";
    private static final String CALIBRAION_TYPE = "calibraion_type";
    /**
     * An unset calibration type reads back as "classic" through getCalibraionType.
     */
    private static final String DEFAULT_CALIBRAION_TYPE = "classic";

    private static final String SSID_EDIT_KEY = "ssid_edit";
    private static final String PASS_EDIT_KEY = "password_edit";
    private static final String GATEWAY_EDIT_KEY = "gateway_edit";
    /**
     * These keys are public, so outside code reads and writes the same entries; changing a key's
     * text means values saved under the old text are no longer found.
     */
    public static final  String  LAN_EDIT_KEY = "lan_edit";
    public static final String LANPORT_EDIT_KEY = "lanip_edit";
    public static final String LANUSING_EDIT_KEY   = "lanusing_edit";
    public static final String BTUSING_EDIT_KEY   = "btusing_edit";
    public static final String POWER_HOLD_KEY   = "power_hold";

    public static void setCalibraionType(Context context, String type) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // commit writes on the calling thread before returning, as in every setter here.
        prefs.edit().putString(CALIBRAION_TYPE, type).commit();
    }

    public static String getCalibraionType(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return prefs.getString(CALIBRAION_TYPE, DEFAULT_CALIBRAION_TYPE);
    }

    public static String getPowerHold(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // An unset power-hold setting reads back as "max".
        return prefs.getString(POWER_HOLD_KEY, "max");
    }

    public static void setPowerHold(Context context, String hold) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        prefs.edit().putString(POWER_HOLD_KEY, hold).commit();
    }

    public static void setDevice(Context context, String device) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        prefs.edit().putString(DEVICE_PREF, device).commit();
    }

    public static String getDevice(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // An empty string means no device is chosen; clearDevice writes the same value, so both
        // read alike.
        return prefs.getString(DEVICE_PREF, DEFAULT_DEVICE);
    }

    public static void setCoeff(Context context, float coeff) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The coefficient is kept as text, e.g. 1.5f becomes "1.5", so getCoeff has to parse it
        // back.
        prefs.edit().putString(COEFF_PREF, Float.toString(coeff)).commit();
    }

    public static float getCoeff(Context context) {
        SharedPreferences prefs = PreferenceManager .getDefaultSharedPreferences(context);
        try {
            // An unset key gives "", which Float.parseFloat rejects; that, non-numeric text and a
            // non-string stored value all land in the catch and give 0, so 0 also means not set.
            String coeff_s = prefs.getString(COEFF_PREF, "");
            return Float.parseFloat(coeff_s);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void setPass(Context context, String v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        prefs.edit().putString(PASS_EDIT_KEY, v).commit();
    }

    public static String getPass(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // getString throws ClassCastException when the key holds a non-string value; the catch
            // turns that, like an unset key, into "". The SSID and gateway getters follow the same
            // rule.
            return prefs.getString(PASS_EDIT_KEY, "");
        } catch (Exception e) { return ""; }
    }

    public static void setSSID(Context context, String v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        prefs.edit().putString(SSID_EDIT_KEY, v).commit();
    }

    public static String getSSID(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return prefs.getString(SSID_EDIT_KEY, "");
        } catch (Exception e) { return ""; }
    }

    public static void setGateway(Context context, String v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        prefs.edit().putString(GATEWAY_EDIT_KEY, v).commit();
    }

    public static String getGateway(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return prefs.getString(GATEWAY_EDIT_KEY, "");
        } catch (Exception e) { return ""; }
    }

    public static void setLan(Context context, String v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        prefs.edit().putString(LAN_EDIT_KEY, v).commit();
    }

    public static String getLan(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Unset or non-string values fall back to a fixed default address; the port getter
            // below does the same with its own default.
            return prefs.getString(LAN_EDIT_KEY, "192.168.1.1");
        } catch (Exception e) { return "192.168.1.1"; }
    }

    public static void setLanPort(Context context, String v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        prefs.edit().putString(LANPORT_EDIT_KEY, v).commit();
    }

    public static String getLanPort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            return prefs.getString(LANPORT_EDIT_KEY, "4112");
        } catch (Exception e) { return "4112"; }
    }
    /**
     * v is unboxed for putBoolean, so a null Boolean throws NullPointerException; the same holds
     * for setBtUsing.
     */
    public static void setLanUsing(Context context, Boolean v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(LANUSING_EDIT_KEY, v).commit();
    }

    public static void setBtUsing(Context context, Boolean v) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(BTUSING_EDIT_KEY, v).commit();
    }

    public static Boolean getLanUsing(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // LAN use reads as on when never set.
            return prefs.getBoolean(LANUSING_EDIT_KEY, true);
        } catch (Exception e) { return true; }
    }

    public static Boolean getBtUsing(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Unset reads as off, while a stored non-boolean value lands in the catch and reads as
            // on.
            return prefs.getBoolean(BTUSING_EDIT_KEY, false);
        } catch (Exception e) { return true; }
    }

    public static void clearDevice(Context context) {
        setDevice(context, "");
    }

    /**
     * mode is used directly as the preference key, so a mode string equal to one of the fixed keys
     * above overwrites that setting.
     */
    public static void setSettingsForMode(Context context, String mode, String value) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        prefs.edit().putString(mode, value).commit();
    }

    public static String getSettingsForMode(Context context, String mode) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Unlike the typed getters, an unset mode returns null.
        return prefs.getString(mode, null);
    }

    /**
     * Case-sensitive match anywhere in the name: "MY NEXT 2" is true, "next" is false, null is
     * false.
     */
    public static boolean convinientDevice(String name) {
        if (name == null) {
            return false;
        } else {
            return name.contains("NEXT");
        }
    }

    /**
     * Returns the text before the first colon, or the whole string when there is none, e.g.
     * "SENSOR:12" gives "SENSOR"; null input throws NullPointerException.
     */
    public static String deviceName(String deviceData) {
        StringBuilder nameB = new StringBuilder();
        for (int i = 0; i < deviceData.length(); i++) {
            Character ch = deviceData.charAt(i);
            if (ch != ':') {
                nameB.append(ch);
            } else if (ch == ':') {
                return nameB.toString();
            }
        }
        return nameB.toString();
    }

    public static String devicePort(String deviceData) {
        // Removes the name part and then every colon, so "SENSOR:12" gives "12", and a string with
        // no colon gives "".
        return deviceData.replace(deviceName(deviceData), "").replace(":", "");
    }

    // Returns the text between the first pair of single quotes following param.
    public static String paramByStringId(String str, String param) {
        // The scan starts at the first place param occurs anywhere in str, so the value taken is
        // the first quoted one after that spot; a missing param gives "".
        int start = str.indexOf(param);
        if (start == -1)
            return "";
        StringBuilder buf = new StringBuilder();
        Boolean started = false;
        for (int i = start; i < str.length(); i++) {
            Character ch = str.charAt(i);
            // started is tested before the quote check, so the opening quote is skipped but the
            // closing one is appended and then deleted. For "a='x' b='yy'" and param "b": the
            // first quote sets started, "yy" and the closing quote are appended, the quote is
            // removed, and "yy" is returned. With no closing quote the rest of str comes back.
            if (started)
                buf.append(ch);
            if (ch == '\'')
                if (started) {
                    if (buf.length() > 0)
                        buf.deleteCharAt(buf.length() - 1);
                    break;
                } else
                    started = true;
        }
        return buf.toString();
    }
    public static String nameLanDeviceByCode(String code_s) {
        // parseInt throws NumberFormatException for null or non-numeric text; numeric codes other
        // than 0 to 3 map to "None".
        int code = Integer.parseInt(code_s);
        switch (code) {
            case 0:
                return "None";
            case 1:
                return "SPL Sensor";
            case 2:
                return "RTA Microphone";
            case 3:
                return "Power Sensor";
        }
        return "None";
    }
    /**
     * Inverse of nameLanDeviceByCode: unknown names map to "0", the same code as "None", and a
     * null name throws NullPointerException.
     */
    public static String codeLanDeviceByName(String name) {
        if (name.equals("None"))
            return "0";
        if (name.equals("SPL Sensor"))
            return "1";
        if (name.equals("RTA Microphone"))
            return "2";
        if (name.equals("Power Sensor"))
            return "3";
        return "0";
    }
}

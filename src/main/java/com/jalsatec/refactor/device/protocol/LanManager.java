/*
 * Finds meters on the local network over UDP and reports them as LAN devices. setUdpServerConfig
 * must be called first to obtain the shared UDP server; scanDevices then registers this object as
 * its listener and sends a stop, close and init command sequence. Replies arrive through the
 * UDPServerListener callbacks and are handled on the main thread. Each reply that names a device
 * adds it and later asks for its configuration, while a bus reply, a receive error or a send error
 * stops the server and hands the collected list to the scan listener.
 */
package com.jalsatec.refactor.device.protocol;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.jalsatec.R;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.devices.LanDevice;
import com.jalsatec.refactor.device.listener.OnScanComplete;
import com.jalsatec.refactor.util.SettingsManager;
import com.jalsatec.refactor.util.UDPServer;

import java.util.ArrayList;

public class LanManager implements UDPServer.UDPServerListener {

    private static final String TAG = "LanManager";
    /**
     * Singleton; the context from the first getInstance call is kept and contexts passed later are
     * ignored.
     */
    private static LanManager instance;
    private UDPServer udpServer;
    private OnScanComplete mListener;
    private ArrayList<Device> devices = new ArrayList<>();
    private LanDevice mCurrentDevice;
    private final Context mContext;

    private LanManager(Context mContext) {
        this.mContext = mContext;
    }

    public static LanManager getInstance(Context ctx) {
        if (instance == null)
            instance = new LanManager(ctx);
        return instance;
    }

    public void setUdpServerConfig(String port, String ip) {
        udpServer = UDPServer.getInstance(port, ip);
    }

    public boolean isEnabled() {
        return SettingsManager.getLanUsing(mContext);
    }

    /**
     * Stops the UDP server without removing this listener, and fails with a NullPointerException
     * if no server was configured.
     */
    public void stopScanning() {
       udpServer.stopServer();
    }

    public void scanDevices(OnScanComplete listener){
        devices.clear();
        mListener = listener;
        try{
            udpServer.addListener(this);
            // Runs on the caller's thread and blocks for about one second in the two busy waits,
            // so calling it from the main thread stalls the UI for that long.
            udpServer.sendMessage("stop_adc\n");
            Delay(500);
            udpServer.sendMessage("close\n");
            Delay(500);
            udpServer.sendMessage("init\n");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // busy-waits for the given number of milliseconds
    private void Delay(long ms){
        long last = System.currentTimeMillis();
        while ( (System.currentTimeMillis() - last)< ms){
        }
    }

    private String prepareName(String origin){
        int pos = origin.indexOf("\t");
        String prepared = origin.substring(0, pos);
        prepared = prepared.replace("\"", "");
        return prepared.replace("dev_name=","");
    }

    /**
     * The whole reply text, not just the name, goes to setDevInfoByString. Devices are keyed by
     * address, so a repeated reply from the same address builds a new object but adds nothing to
     * the list.
     */
    public void addDevice(String name, String address) {
        String deviceName = mContext.getString(R.string.lan_device);
        ArrayList<Device> lanDevices = DeviceFactory.getDevices(mContext, deviceName);
        for (Device device : lanDevices) {
            LanDevice lanDevice = (LanDevice) device;
            lanDevice.setAddress(address);
            if(!hasDevice(lanDevice)){
                lanDevice.setDevInfoByString(name);
                devices.add(device);
            }
        }
    }

    private boolean hasDevice(LanDevice newDevice) {
        boolean has = false;
        for (Device device : devices) {
            LanDevice lanDevice = (LanDevice) device;
            if (lanDevice.getAddress().equals(newDevice.getAddress())) {
                has = true;
                break;
            }
        }
        return has;
    }

    @Override
    public void receivePacket(UDPServer server, byte[] data, String socketAddress, int channel) {
    }

    public void setLanDevice(Device device) {
        this.mCurrentDevice = (LanDevice) device;
    }

    @Override
    public void receive(UDPServer server, final String message, final String socketAddress){
        if(!server.isRunning()) return;

        final LanManager manager = this;
        // Work is posted to the main looper so that list changes and the listener call happen on
        // the main thread; replies that arrive after the server has stopped are ignored.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(message.contains("dev_name")){
                    addDevice(message, socketAddress);
                    // Created inside a main-thread runnable, this handler also uses the main
                    // looper; the configuration request goes out two seconds after each device
                    // reply.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            server.sendMessage("get_cfg\n");
                        }
                    }, 2000);
                }else if (message.contains("bus_dev")){
                    // A bus reply ends the scan: the server is stopped and this listener removed
                    // before reporting. The port list is loaded into the first device only, so
                    // with several devices the others get no port info.
                    server.stopServer();
                    server.removeListener(manager);
                    if(devices.size() > 0){
                        LanDevice device = (LanDevice) devices.get(0);
                        if(device!=null){
                            device.getDevInfo().loadPortsInfo(message);
                        }
                    }
                    mListener.onScanComplete(DeviceManager.ManagerType.LAN, devices);
                }
            }
        });

    }

    /**
     * A receive error ends the scan with whatever devices were collected so far, possibly none.
     */
    @Override
    public void receiveError(UDPServer server,final String error) {
        final LanManager manager = this;
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(error != null) {
                    Log.e(TAG, error);
                }

                server.stopServer();
                server.removeListener(manager);
                mListener.onScanComplete(DeviceManager.ManagerType.LAN, devices);
            }
        });
    }

    @Override
    public void sendMesageError(UDPServer server ,final String error) {
        // The error is logged here and again inside the runnable; the scan ends the same way as
        // for a receive error.
        Log.e(TAG, error);
        final LanManager manager = this;
        Handler handler = new Handler(mContext.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(error != null) {
                    Log.e(TAG, error);
                }

                server.stopServer();
                server.removeListener(manager);
                mListener.onScanComplete(DeviceManager.ManagerType.LAN, devices);
            }
        });
    }
}

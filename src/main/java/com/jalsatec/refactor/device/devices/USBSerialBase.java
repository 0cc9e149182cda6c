/*
 * Drives a USB device that takes newline-terminated ASCII commands over bulk transfers on
 * interface 1, with endpoint 0 for output and endpoint 1 for input. connect opens the device, then
 * connectRun runs init and get_cfg on a background thread, fills m_devInfo and SharedPreferences
 * from the replies, and sets CONNECTED. start then runs startRun on its own thread. startRun sends
 * start_adc and splits the incoming stream at adc_bus headers into packets for the PowerCalculator
 * or receivePacket. The volatile m_isRunning flag ends that loop when stop, disconnect or an adc
 * stopped marker clears it.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.jalsatec.refactor.device.devices.base.USBDeviceBase;
import com.jalsatec.refactor.device.devices.devinfo.DevInfo;
import com.jalsatec.refactor.util.PowerCalculator;
import com.jalsatec.refactor.util.SettingsManager;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;

public abstract class USBSerialBase extends USBDeviceBase {

    public final static String TAG = "USBSerialBase";

    static Boolean TEST_MODE = false;

    /**
     * Stays null until init(true) gets a reply containing dev_name. loadConfig, getBat,
     * configPorts, receivePacket and startRun all dereference it, so they need a finished
     * handshake.
     */
    protected DevInfo m_devInfo = null;

    UsbInterface m_usbInterface = null;
    UsbDeviceConnection m_connection = null;
    String m_serialNumber = null;
    String m_outputString = null;
    /**
     * Holds a Device.DeviceState ordinal. Change it through setState so the listener is told.
     */
    public int m_state = 0;
    /**
     * Set once connect has opened and claimed the device. disconnect sends close only while this
     * is true.
     */
    Boolean m_isStarted = false;
    /**
     * Volatile because startRun's reader thread loops on it while stop and disconnect clear it
     * from other threads.
     */
    volatile Boolean m_isRunning = false;
    /**
     * Filled from m_devInfo.maxChannel for the current mode each time streaming starts.
     * receivePacket uses it to map a channel to listener slot 0 or 1.
     */
    int m_maxChannel = 0;
    /**
     * Number of blocks to throw away after a start, one entry per channel, indexed as channel - 1.
     * start resets it each time.
     */
    int[] m_skipFirst = new int[] {0, 0, 0, 0};
    /**
     * Time of the last start call that was accepted. It is used to ignore repeated calls that come
     * within 500 ms.
     */
    private long timeStart = 0;
    /**
     * setDB only raises this value, so it holds the highest dB passed in.
     */
    double m_DB = 0d;


    /**
     * The one helper thread that runs receivePacket. A packet that arrives while it is still alive
     * is dropped.
     */
    Thread m_sendAudioThread = null;
    /**
     * Reused sample buffer. Each full block is cloned before it reaches the listener, so clearing
     * the buffer does not empty a list the listener holds.
     */
    LinkedList<Integer> m_tempValsList = new LinkedList<>();

    public USBSerialBase(Context context) {
        super(context);

        p_Calc = new PowerCalculator();
    }

    @Override
    public void setReady(boolean value) {

    }

    /**
     * Keeps a running maximum and marks the calculator changed only when the value rises. For
     * example, with m_DB at 80, setDB(75) does nothing and setDB(82) stores 82.
     */
    @Override
    public void setDB(double db) {
        if (m_DB < db) {
            m_DB = db;
            p_Calc.set_mChange(true);
        }
    }

    @Override
    public void setPowerHoldMode(Boolean powerHoldMode){
        p_Calc.setPowerHoldMax(powerHoldMode);
    }

    public abstract int getVendorID();
    public abstract int getProductID();

    /**
     * Expects an int array in the form {vendorId, productId}. Null, a shorter array or any other
     * type throws inside the try and gives false.
     */
    @Override
    public boolean isEqual(Object object) {
        try {
            int[] arr = (int[]) object;
            if (arr[0] == getVendorID() && arr[1] == getProductID()) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public DevInfo getDevInfo() {
        return m_devInfo;
    }

    /*
     * Метод вызывается, когда необходимо начать отображать данные
     */
    @Override
    public void start() {
        long timeNow = System.currentTimeMillis();
        // A call within 500 ms of the last accepted one returns at once. For example, calls at
        // 1000 ms and 1300 ms run only the first.
        if ((timeNow - timeStart) < 500) {
            return;
        } else timeStart = timeNow;

        p_Calc.setInit(false);

        // BASSRIDE discards the first two blocks of every channel, and other modes discard one.
        if (getMode() == Device.ModeType.BASSRIDE) {
            m_skipFirst  = new int[] {2, 2, 2, 2};
        } else m_skipFirst  = new int[] {1, 1, 1, 1};

        // If the device is connected and idle, a reader thread starts at top priority. In UNKNOWN
        // state it only connects, so start must be called again to stream. Any other case, such as
        // CONNECTING or an already running stream, is reported as onCannotConnect.
        if (m_state == Device.DeviceState.CONNECTED.ordinal() && (!m_isRunning)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startRun();
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else if (m_state == Device.DeviceState.UNKNOWN.ordinal() && (!m_isRunning)) {
            this.connect();
        } else {
            Log.d(TAG, "onCannotConnect in start()");
            getDeviceToViewListener().onCannotConnect(this);
        }
    }

    /*
     * Вызывается, когда необходимо остановить измерение
     */
    @Override
    public void stop() {
        // Sends stop_adc up to 30 times. It stops early when a reply mentions adc_stopped or
        // error, or when the reader has cleared m_isRunning after seeing adc stopped in the
        // stream.
        if (m_isRunning) {
            for (int i = 0; i < 30; ++i) {
                if (m_isRunning) {
                    String ret = sendMessage("stop_adc\n");
                    if (ret != null && (ret.contains("adc_stopped") || ret.contains("error"))){
                        Log.d(TAG, String.format("Adc stopped with %d trying with message: %s", i, ret));
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        // Cleared whatever the replies were. The reader leaves its loop after the current read,
        // which can wait up to 2000 ms.
        m_isRunning = false;
    }

    @Override
    public void hold() {
        p_Calc.setHold(!p_Calc.getHold());
    }

    @Override
    public void disconnect() {
        if (m_isStarted) {
            sendMessage("close\n");
        }
        m_isStarted = false;
        m_isRunning = false;
        // State returns to UNKNOWN only when a listener is attached. Without one, m_state keeps
        // its old value.
        if (this.getDeviceToViewListener() != null) {
            this.setState(Device.DeviceState.UNKNOWN.ordinal());
            this.getDeviceToViewListener().onDisconnect(USBSerialBase.this);
        }
    }

    @Override
    public boolean isDeviceConnected() {
        return m_state == Device.DeviceState.CONNECTED.ordinal();
    }

    /**
     * Runs the close command off the caller's thread, because sendMessage blocks on bulk
     * transfers.
     */
    public void close() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                closeRun();
            }
        })).start();
    }

    @Override
    public void connect() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // With no UsbManager it returns without telling the listener.
        if (usbManager == null) return;

        if (usbManager.hasPermission(m_device)) {
            try {
                // A reconnect first closes the earlier connection, which also frees its interface.
                if (m_connection != null) m_connection.close();
                m_connection = usbManager.openDevice(m_device);
                if (m_connection != null) {
                    // Interface 1 is claimed with force set to true, which detaches a kernel
                    // driver if one holds it. sendMessage and startRun depend on its two
                    // endpoints.
                    m_usbInterface = m_device.getInterface(1);
                    m_connection.claimInterface(m_usbInterface, true);
                    m_serialNumber = m_connection.getSerial();
                    // CONNECTING lasts until connectRun either sets CONNECTED or reports
                    // onCannotConnect.
                    this.setState(Device.DeviceState.CONNECTING.ordinal());
                    if (getDeviceToViewListener() != null) {
                        getDeviceToViewListener().onDeviceName(USBSerialBase.this, getDeviceName());
                    }
                    m_isStarted = true;
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connectRun();
                        }
                    })).start();
                } else {
                   getDeviceToViewListener().onRequestPermissions(this);
                }
            } catch (Exception ex) {
                if (m_connection != null) m_connection.close();
                getDeviceToViewListener().onRequestPermissions(this);
            }
        } else {
            getDeviceToViewListener().onRequestPermissions(this);
        }
    }

    /*
     * Устанавливает и информирует о смене статуса
     */
    public void setState(int state) {
        // The listener is called before m_state changes, so getState still returns the old value
        // inside onStateChanged.
        if (this.getDeviceToViewListener() != null) {
            getDeviceToViewListener().onStateChanged(USBSerialBase.this, state);
        }
        m_state = state;
    }

    public int getState() {
        return m_state;
    }

    void saveDeviceInfo(String info) {
        // The init reply is stored so that isShowWA can rebuild a DevInfo later without a live
        // connection.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString("device_info", info);
        ed.apply();
    }

    void saveDeviceConfigInfo(String info) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString("config_device_info", info);
        ed.apply();
    }

    String getDeviceInfo() {
        // Returns an empty string if no handshake has been saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("device_info", "");
    }

    String getDeviceConfigInfo() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("config_device_info", "");
    }

    /**
     * sendMessageInBackground calls this once per message, on its worker thread.
     */
    public interface Result {
        void OnResult(Boolean res);
    }

    public void sendMessageInBackground(final String message, final Result result) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // A null reply counts as success. A reply starting with error counts as failure.
                // For example, ok\n gives true and error\n gives false.
                String ret = sendMessage(message);
                // A no init reply means the device lost its session: re-init, resend, then close,
                // and the resent command's reply is judged.
                if (ret != null && ret.equalsIgnoreCase("no init\n")) {
                    boolean success = init(true);
                    if (success) {
                        ret = sendMessage(message);
                        sendMessage("close\n");
                    } else {
                        result.OnResult(false);
                        return;
                    }
                }
                Log.d(TAG, "Answer on 'set_cfg' :" + (ret == null ? "null" : ret));
                if (ret == null) {
                    result.OnResult(true);
                } else {
                    result.OnResult(!ret.startsWith("error"));
                }
            }
        })).start();
    }

    /**
     * Needs connect to have succeeded first, since it uses m_usbInterface and m_connection. It
     * writes the command, then polls with 25 ms reads and appends each chunk. It stops at the
     * first empty read after data has arrived. With no data at all it gives up after 11 empty
     * reads and returns null.
     */
    String sendMessage(String str) {
        UsbEndpoint endpointIn = m_usbInterface.getEndpoint(1);
        UsbEndpoint endpointOut = m_usbInterface.getEndpoint(0);
        String message = null;
        byte[] input = new byte[256];
        m_outputString = str;
        byte[] output = str.getBytes(Charset.forName("US-ASCII"));
        m_connection.bulkTransfer(endpointOut, output, output.length, 500);
        boolean fail = true;
        int counter = 0;
        while (true) {
            int transferred = m_connection.bulkTransfer(endpointIn, input, 256, 25);
            if (transferred > 0) {
                String part = new String(input, Charset.forName("US-ASCII"));
                // The whole 256-byte buffer is decoded, so it is cut to the bytes actually
                // received. Bytes past that point may be left over from an earlier read.
                String part2 = part.substring(0, transferred);
                message = (message != null ? message+part2 : part2);
                fail = false;
            } else {
                if (!fail || ++counter > 10) break;
            }
        }
        return message;
    }

    Boolean loadConfig() {
        String config = sendMessage("get_cfg\n");
        // A reply counts as a configuration only if it contains bus_dev. It is then saved and
        // parsed into m_devInfo's port settings.
        if (config != null && config.contains("bus_dev")) {
            saveDeviceConfigInfo(config);
            m_devInfo.loadPortsInfo(config);
            return true;
        }
        return false;
    }

    /**
     * The handshake must succeed before loadConfig runs. Either failure reports onCannotConnect
     * and leaves the state at CONNECTING, so a later start also reports it cannot connect.
     */
    void connectRun() {
        Boolean success = init(false);
        if (success) {
            success = loadConfig();
            if (success == true) {
                connected();
            } else {
                connectionLost();
            }
        } else {
            connectionLost();
        }
    }

    void closeRun() {
        sendMessage("close\n");
    }

    void connectionLost() {
        Log.d(TAG, "onCannotConnect in connectionLost()");
        if (this.getDeviceToViewListener() != null) {
            this.getDeviceToViewListener().onCannotConnect(USBSerialBase.this);
        }
    }

    void connected() {
        this.setState(Device.DeviceState.CONNECTED.ordinal());
    }

    /**
     * If strict is false, it sends test first. Any reply other than exactly no init\n, including
     * none, is taken as an open session, so close is sent until the device answers closed or no
     * init. It then recurses with strict set to true. Strict mode sends init and accepts a reply
     * containing dev_name.
     */
    Boolean init(Boolean strict) {
        String ret = null;
        if (!strict) {
            ret = sendMessage("test\n");
        }
        // Note that strict mode, or a test reply of no init, goes straight to the init command.
        if (!strict && (ret == null || !ret.equalsIgnoreCase("no init\n"))) {
            UsbEndpoint endpointIn = m_usbInterface.getEndpoint(1);
            UsbEndpoint endpointOut = m_usbInterface.getEndpoint(0);
            String message = null;
            byte[] input = new byte[256];
            String str2 = "close\n";
            m_outputString = str2;
            byte[] output = str2.getBytes(Charset.forName("US-ASCII"));
            int transferred;

            // Отправляем close, пытаемся принять ответ.
            int counter = 0;
            m_connection.bulkTransfer(endpointOut, output, output.length, 500);
            // Each chunk is compared on its own and not appended. A read that returns data resets
            // the counter. After 201 empty reads in a row, with close resent after each one, the
            // method returns false.
            do {
                transferred = m_connection.bulkTransfer(endpointIn, input, 256, 25);
                if (transferred > 0) {
                    String part = new String(input, Charset.forName("US-ASCII"));
                    message = part.substring(0, transferred);
                    if (message != null && (message.equalsIgnoreCase("closed\n") || message.equalsIgnoreCase("no init\n"))) {
                        return init(true);
                    }
                    counter = 0;
                } else {
                    counter++;
                    if (counter > 200) {
                        return false;
                    }
                    m_connection.bulkTransfer(endpointOut, output, output.length, 500);
                }
            } while (true);
        } else {
            ret = sendMessage("init\n");
            if (ret != null && ret.contains("dev_name")) {
                saveDeviceInfo(ret);
                m_devInfo = new DevInfo(ret);
                return true;
            } else return false;
        }
    }

    /**
     * Parses the bat field with SettingsManager.paramByStringId. With no reply, m_devInfo is
     * returned without a battery update.
     */
    public DevInfo getBat() {
        String ret = sendMessage("get_bat\n");
        if (ret != null) {
            Log.d(TAG, "Get bat return: " + ret);
            m_devInfo.setBat(SettingsManager.paramByStringId(ret, "bat"));
        }
        return m_devInfo;
    }

    /**
     * Only RTA builds a set_cfg line. Any port value other than 2 is forced to 0, and the line is
     * sent only if some port was neither 0 nor 2. For example, ports 2, 1, 0, 0 send
     * set_cfg\tbus_dev1='2'\tbus_dev2='0'\tbus_dev3='0'\tbus_dev4='0'\n.
     */
    void configPorts() {
        Boolean configNeed = false;
        StringBuilder builder = new StringBuilder();
        builder.append("set_cfg");
        switch (this.getMode()) {
            case RTA: {
                String val = m_devInfo.getPort1();
                if (!val.equalsIgnoreCase("2")) {
                    if (!val.equalsIgnoreCase("0")) configNeed = true;
                    val = "0";
                }
                builder.append("\t");
                builder.append("bus_dev" + Integer.toString(1) + "='" + val + "'");

                val = m_devInfo.getPort2();
                if (!val.equalsIgnoreCase("2")) {
                    if (!val.equalsIgnoreCase("0")) configNeed = true;
                    val = "0";
                }
                builder.append("\t");
                builder.append("bus_dev" + Integer.toString(2) + "='" + val + "'");

                val = m_devInfo.getPort3();
                if (!val.equalsIgnoreCase("2")) {
                    if (!val.equalsIgnoreCase("0")) configNeed = true;
                    val = "0";
                }
                builder.append("\t");
                builder.append("bus_dev" + Integer.toString(3) + "='" + val + "'");

                val = m_devInfo.getPort4();
                if (!val.equalsIgnoreCase("2")) {
                    if (!val.equalsIgnoreCase("0")) configNeed = true;
                    val = "0";
                }
                builder.append("\t");
                builder.append("bus_dev" + Integer.toString(4) + "='" + val + "'");
            }
        }

        builder.append("\n");
        if (configNeed) {
            sendMessage(builder.toString());
        }
    }

    /*
     * Метод, обрабатывающий принятые пакеты.
     * После обработки, выкидывает этот пакет для отрисовки
     *
     * bytes - полученные байты.
     * channel - канал, в который был отправлены данные.
     * removeOffset - нужно ли обнулить по среднему(оффсет)
     *
     */
    void receivePacket(byte[] bytes, int channel, boolean removeOffset) {
        m_tempValsList.clear();

        // SPL and BASSRIDE accept SPL or PWR channels, and RTA accepts only RTA channels. The
        // switch has no default, so other modes pass every channel.
        switch (this.getMode()) {
            case SPL:
                if (!m_devInfo.isSPL(channel) && !m_devInfo.isPWR(channel)) {
                    return;
                }
                break;
            case RTA:
                if (!m_devInfo.isRTA(channel)) {
                    return;
                }
                break;
            case BASSRIDE:
                if (!m_devInfo.isSPL(channel) && !m_devInfo.isPWR(channel)) {
                    return;
                }
                break;
        }

        int size = getBlockSize(); // Размер считываем через проперти девайса в наследниках.

        int offset = 0; // Среднее значение сигнала (оффсет)

        // Если нужно - считаем среднее, убираем нулевой сигнал.
        if (removeOffset) {
            offset = 0;
            int cnt = 0;
            for (int i = 0; i < bytes.length; i += 2) {
                int v = (bytes[i] < 0) ? bytes[i] + 256 : bytes[i];
                v += (bytes[i + 1] << 8);
                v &= 0xFFFF;
                v -= 32768;
                offset += v;
                cnt++;
            }
            offset /= cnt;
        }

        for (int i = 0; i < bytes.length; i += 2) {
            // Reads little-endian unsigned 16-bit values and shifts them to signed. The mask
            // undoes sign extension of the high byte. For example, 0x00,0x80 gives 32768 and then
            // 0; 0xFF,0xFF gives 32767; 0x00,0x00 gives -32768.
            int v = (bytes[i] < 0) ? bytes[i] + 256 : bytes[i];

            v += (bytes[i + 1] << 8);
            v &= 0xFFFF;
            v -= 32768;
            m_tempValsList.add(v - offset);
            // Each group of size/2 samples forms a block, and samples left over at the end of a
            // packet are discarded. For example, with a block size of 4096 bytes, an 8192-sample
            // packet gives four blocks.
            if (m_tempValsList.size() == size / 2) {
                // channel must be between 1 and 4 to index m_skipFirst.
                if (m_skipFirst[channel - 1] > 0) {
                    m_skipFirst[channel - 1]--;
                } else if (this.getChannelCount() > 1) {
                    // Channels above m_maxChannel are reduced by 2. Lower channels then go to slot
                    // 0 and the rest to slot 1. For example, with m_maxChannel at 3, channel 4
                    // becomes 2 and goes to slot 0, and channel 3 goes to slot 1.
                    if (channel > m_maxChannel) {
                        channel -= 2;
                    }
                    if (channel < m_maxChannel) {
                        getDeviceToViewListener().onMessageRead(this, 0, (LinkedList<Integer>) m_tempValsList.clone());
                    } else {
                        getDeviceToViewListener().onMessageRead(this, 1, (LinkedList<Integer>) m_tempValsList.clone());
                    }
                } else {
                    getDeviceToViewListener().onMessageRead(this, 0, (LinkedList<Integer>) m_tempValsList.clone());
                }
                m_tempValsList.clear();
            }
        }
    }


    @Override
    public boolean isShowWA() {
        String str = getDeviceInfo();
        if (str != null) {
            DevInfo info = new DevInfo(str);
            info.loadPortsInfo(this.getDeviceConfigInfo());
            if (info.getPort1().equalsIgnoreCase("3")) {
                return true;
            } else if (info.getPort2().equalsIgnoreCase("3")) {
                return true;
            } else if (info.getPort3().equalsIgnoreCase("3")) {
                return true;
            } else if (info.getPort4().equalsIgnoreCase("3")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the unsigned value of a byte, from 0 to 255. For example, -1 gives 255 and 127 gives
     * 127.
     */
    public Short ByteToShort(byte b) {
        Short res = Short.valueOf(b);
        if (res < 0) {
            return (short) (res + 256);
        }
        return res;
    }

    void startRun() {
        UsbEndpoint endpointIn;
        String ret;

        // A no init reply triggers a strict init, a config reload and a second start_adc. Only the
        // two exact acknowledgement forms checked below begin streaming.
        ret = sendMessage("start_adc\n");
        if (ret != null && ret.equalsIgnoreCase("no init\n")) {
            boolean success = init(true);
            if (success) {
                loadConfig();
                ret = sendMessage("start_adc\n");

            } else {
                setState(Device.DeviceState.UNKNOWN.ordinal());
                if (this.getDeviceToViewListener() != null) {
                    Log.d(TAG, "onCannotConnect in startRun(1)");
                    this.getDeviceToViewListener().onCannotConnect(USBSerialBase.this);
                }
                return;
            }
        }
        Log.d(TAG, (ret == null ? "ret = null" : "ret = " + ret));

        if (ret != null && (ret.equalsIgnoreCase("adc started\n") || ret.equalsIgnoreCase("ok\nadc started\n"))) {

            m_maxChannel = m_devInfo.maxChannel(this.getMode());
            endpointIn = m_usbInterface.getEndpoint(1);
            m_isRunning = true;
            // Each read takes up to 20480 bytes and times out after 2000 ms. A timeout just loops
            // back to check m_isRunning.
            int readLen = 20480;
            byte[] arr = new byte[10];
            // Последние 11 принятых байт - для поиска служебных сообщений в потоке
            byte[] isMessageBuffer = new byte[11];
            char channel = '0';
            char t = '0';
            byte[] input = new byte[readLen];
            int packetSize = 0;
            int ppos = 0;
            while (m_isRunning) {
                int pos = m_connection.bulkTransfer(endpointIn, input, readLen, 2000);
                if (pos > 0) {

                    for (int i = 0; i < pos; ++i) {
                        // The window shifts one byte per input byte, so a marker split across two
                        // reads is still found.
                        System.arraycopy(isMessageBuffer, 1, isMessageBuffer, 0, 10);
                        isMessageBuffer[10] = input[i];
                        String message = new String(isMessageBuffer, 0, 11);
                        // The marker fills all 11 bytes. The rest of the current read is not
                        // processed.
                        if (message.startsWith("adc stopped")) {
                            Log.d(TAG, "USB rec 'adc stopped'");
                            m_isRunning = false;
                            break;
                        }
                        // The header matches once adc_bus reaches the start of the window. At that
                        // point the channel digit is at index 7 and the type at index 9. The byte
                        // that completes the header is not stored, so packet data starts with the
                        // next byte.
                        if (message.startsWith("adc_bus")) {
                            channel = message.charAt(7);
                            t = message.charAt(9);
                            switch (t) {
                                // A type 1 packet is 514 bytes, and types 2 and 3 are 16386 bytes.
                                // Any other type keeps the previous size.
                                case '1':
                                    packetSize = 514;
                                    break;
                                case '2':
                                case '3':
                                    packetSize = 16386;
                                    break;
                            }
                            // A fresh array is made for each packet, so an array already passed to
                            // p_Calc is not written again.
                            arr = new byte[packetSize];
                            ppos = 0;
                            continue;
                        }
                        if (packetSize > 0) {
                            arr[ppos++] = input[i];
                            if (ppos < (packetSize - 1) && ppos % 2 == 0) {
                                ByteToShort(arr[ppos - 2]).shortValue();
                                ByteToShort(arr[ppos - 1]).shortValue();
                            }
                            if (ppos >= packetSize) {
                                // In SPL, BASSRIDE and PWR modes, type 2 packets are read and then
                                // discarded.
                                if ((this.getMode() == Device.ModeType.SPL || this.getMode() == Device.ModeType.BASSRIDE || this.getMode() == Device.ModeType.PWR) && t == '2') {
                                    packetSize = 0;
                                } else {
                                    ByteToShort(arr[packetSize - 1]).shortValue();
                                    // The last two bytes of a packet are not used. For example,
                                    // 16386 bytes yield 16384 data bytes and 514 yield 512.
                                    packetSize -= 2;
                                    ByteToShort(arr[packetSize]).shortValue();
                                    // Type 3 data goes to the PowerCalculator on this reader
                                    // thread, with the channel digit from the header, so '2'
                                    // becomes 2.
                                    if (t == '3') {
                                        int tt = Integer.parseInt(String.valueOf(channel));
                                        p_Calc.AddChannelData(arr, packetSize, tt, this);
                                    } else {
                                        // Only one processing thread runs at a time. It gets a
                                        // trimmed copy, so the reader can move on to the next
                                        // packet at once.
                                        if (m_sendAudioThread == null || !m_sendAudioThread.isAlive()) {
                                            final byte[] copy = Arrays.copyOfRange(arr, 0, packetSize);
                                            final int tt = Integer.parseInt(String.valueOf(channel));
                                            m_sendAudioThread = (new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    receivePacket(copy, tt, true);
                                                }
                                            }));
                                            m_sendAudioThread.start();
                                        }
                                    }
                                    packetSize = 0;
                                }
                            }
                        }
                    }
                    continue;
                }
            }
        } else {
            // Any other reply, or none, sets UNKNOWN and reports onCannotConnect.
            setState(Device.DeviceState.UNKNOWN.ordinal());
            if (this.getDeviceToViewListener() != null) {
                Log.d(TAG, "onCannotConnect in startRun(2)");
                this.getDeviceToViewListener().onCannotConnect(USBSerialBase.this);
            }
            return;
        }
    }
}

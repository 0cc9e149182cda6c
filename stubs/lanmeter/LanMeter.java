// Stand-in for the LAN meter: the meter the app reaches over UDP (UDPServer, LanManager, LanDevice).
// It listens on a UDP port of this machine, answers the app's text commands and, after start_adc,
// streams "adc_bus" packets computed from its options: a sine on each sound port, voltage and
// current frames on each power port.
//
//   java stubs/lanmeter/LanMeter.java [--port 4112] [--ports 1,3,0,0] [--bat 3.85] [--volt 12]
//        [--amp 2] [--vac 0] [--aac 0] [--freq 50] [--amplitude 8000] [--serial LM0001]
//        [--firmware 1.0] [--parent PID]
//
// --port 0 takes a free port; the first line on standard output names the port. With --parent it
// ends when that process ends. --ports are the sensor types of ports 1..4 (0 none, 1 sound,
// 2 RTA microphone, 3 power), replaced by each set_cfg; --bat is the battery voltage. A power
// port measures --volt volts and --amp amperes of DC plus, in phase, --vac volts and --aac amperes
// (RMS) of AC at --freq Hz; a sound port sends a sine of --freq Hz and --amplitude peak counts.

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class LanMeter {

    static final int DATAGRAM = 4096;          // the app reads at most this much of one datagram
    static final double VOLT_COUNTS = 83;      // counts per volt of the power sensor
    static final double AMP_COUNTS = 20;       // counts per ampere

    final Map<String, String> opt = new HashMap<>();
    final String[] ports = new String[4];
    final DatagramSocket socket;
    volatile SocketAddress client;
    volatile Thread stream;

    LanMeter(String[] args) throws Exception {
        opt.put("port", "4112");
        opt.put("ports", "1,3,0,0");
        opt.put("bat", "3.85");
        opt.put("volt", "12");
        opt.put("amp", "2");
        opt.put("vac", "0");
        opt.put("aac", "0");
        opt.put("freq", "50");
        opt.put("amplitude", "8000");
        opt.put("serial", "LM0001");
        opt.put("firmware", "1.0");
        for (int i = 0; i + 1 < args.length; i += 2)
            opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        String[] p = opt.get("ports").split(",");
        for (int i = 0; i < 4; i++)
            ports[i] = i < p.length ? p[i].trim() : "0";
        socket = new DatagramSocket(Integer.parseInt(opt.get("port")));
    }

    double num(String key) {
        return Double.parseDouble(opt.get(key));
    }

    public static void main(String[] args) throws Exception {
        LanMeter meter = new LanMeter(args);
        System.out.println("LAN meter stand-in listening on UDP port " + meter.socket.getLocalPort());
        System.out.flush();
        if (meter.opt.containsKey("parent"))
            ProcessHandle.of(Long.parseLong(meter.opt.get("parent")))
                    .ifPresentOrElse(h -> h.onExit().thenRun(() -> System.exit(0)), () -> System.exit(0));
        meter.serve();
    }

    void serve() throws Exception {
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            socket.receive(in);
            client = in.getSocketAddress();
            String cmd = new String(buf, 0, in.getLength(), StandardCharsets.US_ASCII).trim();
            String reply = answer(cmd);
            if (reply != null)
                send(reply.getBytes(StandardCharsets.US_ASCII));
        }
    }

    synchronized String answer(String cmd) throws Exception {
        String name = cmd.split("\t", 2)[0];
        switch (name) {
            case "stop_adc":
                stopStream();
                return "adc stopped\n";
            case "close":
                stopStream();
                return "closed\n";
            case "init":
                return "dev_name='LAN meter'\tserial='" + opt.get("serial") + "'\tsoft_ver='"
                        + opt.get("firmware") + "'\tprotocol_ver='1'\twifi_mod='ap'\tbat='"
                        + opt.get("bat") + "'\n";
            case "get_bat":
                return "bat='" + opt.get("bat") + "'\n";
            case "get_cfg":
                return config();
            case "set_cfg":
                for (int i = 1; i <= 4; i++) {
                    String v = param(cmd, "bus_dev" + i);
                    if (v != null)
                        ports[i - 1] = v;
                }
                return "ok\n";
            case "start_adc":
                stopStream();
                send("adc started\n".getBytes(StandardCharsets.US_ASCII)); // before the first packet
                stream = new Thread(this::streamLoop);
                stream.start();
                return null;
            default:
                return "error\n";
        }
    }

    String config() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 4; i++)
            b.append(i == 0 ? "" : "\t").append("bus_dev").append(i + 1).append("='").append(ports[i]).append("'");
        return b.append("\n").toString();
    }

    static String param(String text, String key) {
        int at = text.indexOf(key + "='");
        if (at < 0)
            return null;
        int from = at + key.length() + 2;
        return text.substring(from, text.indexOf('\'', from));
    }

    void stopStream() {
        Thread t = stream;
        stream = null;
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    void send(byte[] data) throws Exception {
        for (int off = 0; off < data.length; off += DATAGRAM) {
            int len = Math.min(DATAGRAM, data.length - off);
            socket.send(new DatagramPacket(data, off, len, client));
        }
    }

    /**
     * Sends each port's packets at the port's sample rate: sound (type 1) 256 samples at 512 Hz,
     * RTA (type 2) 8192 samples at 44100 Hz, power (type 3) 4096 voltage/current frames at 30 kHz.
     */
    void streamLoop() {
        String[] types = ports.clone();
        long[] sent = new long[4];
        long start = System.nanoTime();
        try {
            while (stream == Thread.currentThread()) {
                double elapsed = (System.nanoTime() - start) / 1e9;
                for (int i = 0; i < 4; i++) {
                    int type = types[i].isEmpty() ? 0 : Integer.parseInt(types[i]);
                    if (type < 1 || type > 3)
                        continue;
                    int rate = type == 1 ? 512 : type == 2 ? 44100 : 30000;
                    int count = type == 1 ? 256 : type == 2 ? 8192 : 4096;
                    while (sent[i] <= elapsed * rate) {
                        send(packet(i + 1, type, sent[i], count, rate));
                        sent[i] += count;
                    }
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "adc_bus<port>_<type>\n", then the little-endian words (one sample, or a voltage and a
     * current word per frame), then their 16-bit sum.
     */
    byte[] packet(int port, int type, long first, int count, int rate) {
        double freq = num("freq"), volt = num("volt"), vac = num("vac"), amp = num("amp"), aac = num("aac");
        double amplitude = num("amplitude");
        int words = type == 3 ? 2 * count : count;
        byte[] body = new byte[2 * words + 2];
        int sum = 0;
        for (int n = 0; n < count; n++) {
            double phase = 2 * Math.PI * freq * (first + n) / rate;
            int[] w;
            if (type == 3) {
                double ac = Math.sqrt(2) * Math.sin(phase);
                w = new int[]{sensor((volt + vac * ac) * VOLT_COUNTS), sensor((amp + aac * ac) * AMP_COUNTS)};
            } else {
                int s = (int) Math.round(amplitude * Math.sin(phase));
                w = new int[]{Math.max(0, Math.min(65535, s + 32768))};
            }
            for (int k = 0; k < w.length; k++) {
                int at = 2 * (n * w.length + k);
                body[at] = (byte) w[k];
                body[at + 1] = (byte) (w[k] >> 8);
                sum += w[k];
            }
        }
        body[body.length - 2] = (byte) sum;
        body[body.length - 1] = (byte) (sum >> 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("adc_bus" + port + "_" + type + "\n").getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** A power sensor word: 14 bits, a quarter of (counts + 32768). */
    static int sensor(double counts) {
        return (int) Math.max(0, Math.min(0x3FFF, Math.round((counts + 32768) / 4)));
    }
}

/*
 * Exchanges text commands and binary measurement frames with one device over UDP, through one
 * shared server object and a background receiver thread. sendMessage stores the pending command
 * under the server's lock and starts the thread when none is running. The thread sends the command
 * to the configured address and port. It then waits for one text reply or, after start_adc, parses
 * the byte stream into checksummed frames until "adc stopped" arrives. Replies, frames and errors
 * reach the listeners on the receiver thread. The thread ends when a reply or stop arrives with no
 * command queued, after 5 seconds of silence, or on any error.
 */
package com.jalsatec.refactor.util;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class UDPServer {
    private final static String TAG = "UDPServer";

    /**
     * Stays null until the two-argument getInstance has run once, so the no-argument getInstance
     * can return null.
     */
    private static UDPServer uniqInstance;

    private String address;
    private String port;

    private ArrayList<UDPServerListener> listeners = new ArrayList<UDPServerListener>();

    private MyDatagramReceiver myDatagramReceiver = null;

    private UDPServer(String ip, String p) {
        address = ip;
        port = p;
    }

    public static UDPServer getInstance() {
        return uniqInstance;
    }

    /**
     * The first argument is the port and the second the address, the reverse of the constructor. A
     * later call keeps the same object and listeners but stops any running receiver before
     * changing the values.
     */
    public static UDPServer getInstance(
            String p,
            String ip) {

        if (uniqInstance == null) {
            uniqInstance = new UDPServer(ip, p);
        } else {
            uniqInstance.setPort(p);
            uniqInstance.setAddress(ip);
        }

        return uniqInstance;
    }


    public void addListener(UDPServerListener l) {
        // Duplicates are ignored, so one listener object is held at most once.
        if (!listeners.contains(l)) {
            this.listeners.add(l);
        }
    }

    public void removeListener(UDPServerListener l) {
        if (listeners.contains(l))
            listeners.remove(l);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void setPort(String p) {
        // Stopping first means the new value is used by the next thread started; kill only clears
        // a flag, so a thread blocked in receive ends after its current wait.
        if (myDatagramReceiver != null)
            stopServer();
        port = p;
    }

    public void setAddress(String ip) {
        if (myDatagramReceiver != null)
                stopServer();
        address = ip;
    }

    public int getPort() {
        // Throws NumberFormatException for non-numeric text; inside run that is caught and
        // reported through receiveError.
        return Integer.parseInt(port);
    }

    /**
     * Pending command, empty when none; set by sendMessage and cleared by the receiver after
     * sending, both under the server's lock.
     */
    private String sendMessage = "";

    public void startServer() {
        // A Thread cannot be restarted, so a fresh receiver is made each time; the old one is only
        // told to stop and may still finish a blocked receive.
        if (isRunning()) {
            myDatagramReceiver.kill();
        }

        myDatagramReceiver = new MyDatagramReceiver(this);
        myDatagramReceiver.setPriority(Thread.MAX_PRIORITY);
        myDatagramReceiver.start();
    }

    public void stopServer() {
        if (myDatagramReceiver != null) {
            myDatagramReceiver.kill();
            myDatagramReceiver = null;
        }
    }

    public boolean isRunning() {
        // Turns false once the receiver clears its own flag at the end of a run, which lets the
        // next sendMessage start a new thread.
        return (myDatagramReceiver != null && myDatagramReceiver.isRunning());
    }

    public void sendMessage(String message) {
        // The lock is taken on this server, as in run, so the pending command and the receiver's
        // end are seen by both sides alike.
        synchronized (this) {
            // A newer message replaces one not yet sent, so only the latest pending command goes
            // out.
            sendMessage = message;
            if (!isRunning())
                    startServer();
        }
    }

    /**
     * Callbacks run on the receiver thread, not the caller's; who is the sender's socket address
     * as text, and channel is the digit from a frame header.
     */
    public interface UDPServerListener {
        public void receive(UDPServer source, String msg, String who);

        public void receiveError(UDPServer source, String error);

        public void receivePacket(UDPServer source, byte[] packet, String who, int channel);

        public void sendMesageError(UDPServer source, String error);
    }

    /**
     * Owns one DatagramSocket for its whole life; each loop turn sends any pending command, then
     * reads in the current mode.
     */
    private class MyDatagramReceiver extends Thread {
        private boolean bKeepRunning;
        private String lastMessage;

        private UDPServer parent;
        public MyDatagramReceiver(UDPServer u) {
            super();
            bKeepRunning = true;
            lastMessage = "";
            parent = u;
        }

        public void run() {
            DatagramSocket clientSocket = null;
            try {
                // Frame length chosen by header length codes 2 and 3.
                int MAX_UDP_DATAGRAM_LEN = 16386;
                clientSocket = new DatagramSocket();// client socket used to send and receive UDP packet.
                clientSocket.setReceiveBufferSize(120000);
                // The address is resolved once per thread, so a later setAddress only affects
                // threads started afterwards.
                InetAddress IPAddress = InetAddress.getByName(address);
                // A 5-second silence ends the thread through the SocketTimeoutException handler.
                clientSocket.setSoTimeout(5000);
                DatagramPacket sendPacket;

                byte[] receiveData; //buffer to receive the UDP packet from the server.
                DatagramPacket receivePacket;
                Boolean adcReceive = false;

                // bufByte is a placeholder until an adc_bus header sizes it. messageBuf is an
                // 11-byte window (adcMessagePackSize + 1) of the latest bytes, used to spot text
                // markers inside the binary stream.
                bufByte = new byte[10];
                byte[] messageBuf = new byte[adcMessagePackSize + 1];
                channel = '0';
                packetLen = 0;
                _adcBufferPos = 0;
                receiveData = new byte[4096];
                int adcCheckSum = 0;
                while (bKeepRunning) {
                    synchronized (UDPServer.this) {
                        if (sendMessage.length() > 0) {
                            sendPacket = new DatagramPacket(sendMessage.getBytes(), sendMessage.length(), IPAddress, getPort());
                            clientSocket.send(sendPacket);

                            Log.d(TAG, "WiFi send command: " + sendMessage);
                            // a stop command keeps the current mode so the "adc stopped" reply is still parsed
                            if (!sendMessage.startsWith("stop_adc"))
                                adcReceive = false;
                            // After any command but stop_adc the mode is text replies; only
                            // start_adc turns frame parsing on, and it stays on across loop turns.
                            if (sendMessage.startsWith("start_adc"))
                                adcReceive = true;
                            // Clearing under the lock marks the command as sent, so the
                            // end-of-reply checks below can tell whether a new one is waiting.
                            sendMessage = "";
                        }
                    }

                    if (adcReceive) {
                        receivePacket = new DatagramPacket(receiveData, receiveData.length);
                        clientSocket.receive(receivePacket);
                        int len = receivePacket.getLength();
                        for (int i = 0; i < len; i++) {
                            // slide the received byte into the header match window
                            System.arraycopy(messageBuf, 1, messageBuf, 0, adcMessagePackSize);
                            messageBuf[adcMessagePackSize] = receiveData[i];
                            String message = new String(messageBuf, 0, adcMessagePackSize + 1);
                            // "adc stopped" is exactly 11 characters, the whole window, so it
                            // matches only once all its bytes have arrived.
                            if (message.startsWith("adc stopped")) {
                                Log.d(TAG, "WiFi rec 'adc stopped'");
                                for (UDPServerListener l : listeners) {
                                    if (l != null)
                                        l.receive(parent, message, receivePacket.getSocketAddress().toString());
                                }
                                // Receiving "adc stopped" ends the thread, unless a command was
                                // queued meanwhile; that one is sent next.
                                synchronized (UDPServer.this) {
                                    if (sendMessage.length() == 0)
                                        bKeepRunning = false;
                                }
                                break;
                            } else if (message.startsWith("adc_bus")) {
                                // Header layout: "adc_bus" at 0 to 6, channel at 7, length code at
                                // 9. A window "adc_bus3_1?" sets channel '3' and a 514-byte frame;
                                // codes 2 and 3 give the larger length, any other code keeps the
                                // previous one.
                                channel = message.charAt(7);
                                switch (message.charAt(9)) {
                                    case '1':
                                        packetLen = 514;
                                        break;
                                    case '2':
                                        packetLen = MAX_UDP_DATAGRAM_LEN;
                                        break;
                                    case '3':
                                        packetLen = MAX_UDP_DATAGRAM_LEN;
                                        break;
                                }
                                // A new array per header means one already handed to listeners is
                                // not overwritten by the next frame.
                                _adcBufferPos = 0;
                                bufByte = new byte[packetLen];
                                adcCheckSum = 0;
                            } else {
                                // With no frame open (packetLen 0), bytes are dropped, header
                                // bytes included.
                                if (packetLen > 0) {
                                    bufByte[_adcBufferPos++] = receiveData[i];
                                    // Tested after the increment, so a word is added at each even
                                    // position up to packetLen - 2, leaving out the last two bytes
                                    // that carry the sent checksum. Pairs are little-endian: bytes
                                    // 0x10, 0x02 add 16 + 2 * 256 = 528.
                                    if (packetLen - _adcBufferPos > 1) {
                                        if (_adcBufferPos % 2 == 0) {
                                            adcCheckSum = adcCheckSum + (ByteToShort(bufByte[_adcBufferPos-2])) + (ByteToShort(bufByte[_adcBufferPos-2+1]) * 256);
                                        }
                                    }
                                    if (_adcBufferPos >= packetLen) {
                                        // Keeps the low 16 bits, e.g. a sum of 70000 becomes 4464,
                                        // to match the 16-bit little-endian checksum in the last
                                        // two bytes.
                                        adcCheckSum = adcCheckSum & ((1 << 16) - 1);
                                        int cs1 = (ByteToShort(bufByte[packetLen-2])) + (ByteToShort(bufByte[packetLen-1]) * 256);
                                        Log.d(TAG, "WiFi receive meas. data: " + Integer.toString(packetLen) + ", channel: " + String.valueOf(channel) + " calc cs: " + Integer.toString(adcCheckSum) + "  rec cs: " + Integer.toString(cs1));
                                        if (adcCheckSum == cs1) {
                                            for (UDPServerListener l : listeners) {
                                                // The frame passed still ends with its two checksum
                                                // bytes; a non-digit channel makes parseInt throw,
                                                // ending the thread through the Throwable handler.
                                                if (l != null)
                                                    l.receivePacket(parent, bufByte, receivePacket.getSocketAddress().toString(), Integer.parseInt(String.valueOf(channel)));
                                            }
                                        } else {
                                            Log.e(TAG, "WRONG CS!!!");
                                        }
                                        // Closing the frame, good or bad, makes later bytes be
                                        // ignored until the next header.
                                        packetLen = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        receivePacket = new DatagramPacket(receiveData, receiveData.length);
                        clientSocket.receive(receivePacket);
                        int len = receivePacket.getLength();
                        Log.d(TAG, "WiFi rec command: " + Integer.toString(len) + " '" + new String(receiveData, 0, len - 1) + "'");
                        // In text mode one datagram is one reply, decoded whole and passed to the
                        // listeners.
                        String message = new String(receiveData, 0, len);
                        for (UDPServerListener l : listeners) {
                            if (l != null)
                                l.receive(parent, message, receivePacket.getSocketAddress().toString());
                        }
                        // In command mode, one reply ends the thread, unless a command was queued
                        // meanwhile; that one is sent next.
                        synchronized (UDPServer.this) {
                            if (sendMessage.length() == 0)
                                bKeepRunning = false;
                        }
                    }
                }
            } catch (SocketTimeoutException s) {
                // sendMessage starts a new thread after this, since isRunning is now false.
                bKeepRunning = false;
                for (UDPServerListener l : listeners) {
                    if (l != null)
                        l.receiveError(parent, s.getLocalizedMessage());
                }
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage());
                bKeepRunning = false;
                for (UDPServerListener l : listeners) {
                    if (l != null)
                        l.receiveError(parent, t.getLocalizedMessage());
                }
            } finally {
                // Every way out, a timeout or an error too, frees the socket.
                if (clientSocket != null)
                    clientSocket.close();
            }
        }

        private final int adcMessagePackSize = 10;
        private char channel;
        private byte[] bufByte;
        private int _adcBufferPos;
        private int packetLen;

        /**
         * Gives the unsigned value 0 to 255 of a byte, e.g. -1 becomes 255.
         */
        public Short ByteToShort(byte b) {
            Short x = (short) b;
            if (x < 0) {
                x = (short) (x + 256);
            }
            return x;
        }

        public void kill() {
            // Only clears the flag checked at the top of the loop; it neither closes the socket
            // nor interrupts a blocked receive.
            bKeepRunning = false;
        }

        public boolean isRunning() {
            return bKeepRunning;
        }

        public String getLastMessage() {
            return lastMessage;
        }
    }
}

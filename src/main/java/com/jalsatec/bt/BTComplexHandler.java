/*
 * Callbacks that each receive the BluetoothService connection involved, covering read data as
 * integers, written bytes, disconnection, failed connection, state and peer device name.
 */
package com.jalsatec.bt;

import java.util.LinkedList;

public interface BTComplexHandler {

	public void onMessageRead(BluetoothService connection, LinkedList<Integer> data);

	public void onMessageWrite(BluetoothService connection, byte[] message);

	public void onDisconnect(BluetoothService connection);

	public void onCannotConnect(BluetoothService connection);

	public void onStateChanged(BluetoothService connection, int state);

	public void onDeviceName(BluetoothService connection, String connectedDeviceName);
}

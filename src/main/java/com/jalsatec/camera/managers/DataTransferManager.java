/*
 * Passes messages and integer commands through one shared instance, created on first use, to
 * whichever handler was set last. putData forwards a Message to the data handler, and sendCommand
 * returns the command handler's reply. A handler must be set before anything is sent: with none
 * set, a message is dropped and sendCommand returns 0.
 */
package com.jalsatec.camera.managers;

import android.os.Message;

//data transfer class
public class DataTransferManager {

	//constants
    public static final int COMMAND_RUN = 1;
    public static final int COMMAND_RESET = 2;
    public static final int COMMAND_PLAY_MODE = 3;
	
	//for shared
	static DataTransferManager m_shared = null;
	public static DataTransferManager shared() {
		if (m_shared != null) return m_shared;
		m_shared = new DataTransferManager();
		return m_shared;
	}
	
	//handle data
	DataTransferHandle m_handle = null;
	CommandHandle m_commandHandle = null;
	
	public interface DataTransferHandle {
		void message(Message m);
	}
	
	//command handle
	public interface CommandHandle {
		int command(int command);
	}
	
	//put data
	public void putData(Message m) {
		if (m_handle != null) m_handle.message(m);
	}
	
	//set handle
	public void setHandle(DataTransferHandle handle) {
		m_handle = handle;
	}
	
	//set command handle
	public void setCommandHandle(CommandHandle handle) {
		m_commandHandle = handle;
	}
	
	//send command
	public int sendCommand(int command) {
		if (m_commandHandle != null) return m_commandHandle.command(command);
		return 0;
	}

}

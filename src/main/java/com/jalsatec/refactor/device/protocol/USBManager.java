/*
 * Manages one USB audio device through Android's USB service and a native library driven from a
 * worker thread. scanDevice obtains the UsbManager and groups attached devices into Device
 * objects; setCurrrentDevice picks one; openDevice asks for permission. The broadcast receiver
 * then calls onDeviceReady, which opens and claims the interface, starts a LoopingThread with the
 * connection's file descriptor and sends it the open command. The worker reports each result to
 * resultHandler, which updates isDeviceOpened and isAudioStarted and notifies the open listener.
 * Audio data flows from the native event loop through the static pipes, and scanDevice must run
 * before openDevice because it sets mUsbManager.
 */
package com.jalsatec.refactor.device.protocol;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalsatec.bt.Libusb;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.devices.USBDevice;
import com.jalsatec.refactor.device.listener.OnScanComplete;
import com.jalsatec.refactor.device.listener.OnUSBDeviceOpen;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * USB 设备通信管理
 */
public class USBManager {

	public static final int CMD_LIB_STOP=10;
	public static final int CMD_START=1;
	public static final int CMD_USB_OPEN=2;
	public static final int USB_FAILED=0;
	public static final int USB_OPENED=2;
	public static final int USB_OPENING=1;
	public static final int USB_UNKNOWN=-1;

	private OnUSBDeviceOpen mOnOpenListener;
	private static USBManager instance;

	/**
	 * The context passed on the first call is the one kept; later calls return the same instance
	 * and ignore their argument.
	 */
	public static USBManager getInstance(Context context){
		if(instance==null){
			instance=new USBManager(context);
		}
		return instance;
	}

	/**
	 * The native event loop writes into pipeout and pipeout2 and reads commands from cmdpipein;
	 * each data pipe buffers 2000000 bytes before a writer blocks. run connects these pairs, and
	 * disconnectAll replaces them with new ones, so readers must fetch the static fields afresh.
	 */
	public static PipedOutputStream pipeout = new PipedOutputStream();
	public static PipedInputStream pipein = new PipedInputStream(2000000);
	public static PipedOutputStream pipeout2 = new PipedOutputStream();
	public static PipedInputStream pipein2 = new PipedInputStream(2000000);

	public static PipedOutputStream cmdpipeout = new PipedOutputStream();
	public static PipedInputStream cmdpipein = new PipedInputStream(1000);

	private Context context;

	private boolean isDeviceOpened=false;
	private boolean isAudioStarted=false;
	private static String TAG="USBManager";
	private static AtomicBoolean isLibReceive=new AtomicBoolean(false);

	public static boolean getIsLibReceive(){
		return isLibReceive.get();
	}

	private UsbDeviceConnection mConnection;

	private UsbManager mUsbManager;
	private Handler resultHandler;

	private USBDevice mCurrentDevice;

	private static final String ACTION_USB_PERMISSION = "com.jalsatec.libusb.USB_PERMISSION";
	private PendingIntent mPermissionIntent;

	/**
	 * Only a granted permission that carries a device reaches onDeviceReady; a denial is dropped,
	 * so the open listener is not called.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					if (device != null) {
						onDeviceReady(device);
					}
				}
			}
		}
	};


	private USBManager(Context context){
		init(context);
	}

	private void init(Context context){
		this.context=context;
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), 
                /**支持安卓12
                 * FLAG_MUTABLE：是可变对象，FLAG_IMMUTABLE，不可变对象
                 * Targeting S+ (version 31 and above) 创建 PendingIntent 时必须指定 FLAG_IMMUTABLE 或 FLAG_MUTABLE
                 * Mutable, so that the system can fill in EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED,
                 * which mUsbReceiver reads; a mutable PendingIntent needs an explicit intent.
                 */
				PendingIntent.FLAG_MUTABLE);
		IntentFilter filter=new IntentFilter(ACTION_USB_PERMISSION);
		// From API 33 a receiver registered at runtime must state whether it is exported, or
		// Android 14 throws; the grant comes through our own PendingIntent.
		if(Build.VERSION.SDK_INT>=33){
			context.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			context.registerReceiver(mUsbReceiver, filter);
		}
		// Created without an explicit Looper, so it binds to the looper of the thread calling
		// init. Other worker codes such as SIG_CMD_USB_OPEN_FAILED or SIG_CMD_EXCEPTION match no
		// case, so after a failed open the listener is neither called nor cleared.
		resultHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what)
				{
					case LoopingThread.SIG_CMD_USB_OPEN_OK://设备打开成功
						isDeviceOpened=true;
						if(mOnOpenListener!=null)
						{
							mOnOpenListener.onUSBDeviceOpened();
						}
						// Cleared after one success, so each openDevice call yields at most one
						// onUSBDeviceOpened.
						mOnOpenListener=null;
						break;
					case LoopingThread.SIG_CMD_USB_CLOSE_OK://设备关闭，清空管道数据
						isDeviceOpened=false;
						clearPipes();
						break;
					case LoopingThread.SIG_CMD_USB_AUDIO_START_OK://设备开启
						isAudioStarted=true;
						break;
					case LoopingThread.SIG_CMD_USB_AUDIO_STOP_OK://设备录音停止
						isAudioStarted=false;
						break;
					case LoopingThread.SIG_CMD_QUIT_OK://退出，关闭连接
                         isDeviceOpened=false;
                         if(mConnection!=null){
                        	 mConnection.close();
							 mConnection=null;
						 }
					break;
				}
			}
		};
	}
	
	/**
	 * skip(available()) discards exactly the unread bytes without blocking.
	 */
	private void clearPipes(){
		try {
			pipein.skip(pipein.available());
			pipein2.skip(pipein2.available());
			cmdpipeout.flush();
			cmdpipein.skip(cmdpipein.available());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order is: unregister the receiver, ask the worker to close the device, then ask the
	 * worker to quit; the close and quit commands run later on the worker thread, and the
	 * connection is dropped on SIG_CMD_QUIT_OK, after them. Without a running worker it is
	 * dropped here.
	 */
	public void close(){
		try{
			context.unregisterReceiver(mUsbReceiver);
		}catch(Exception e){
		}
		isClosed=true;
		closeDevice();
		if((loopThread==null||!loopThread.isAlive())&&mConnection!=null){
			mConnection.close();
			mConnection=null;
		}
		if(loopThread!=null){
			loopThread.cmdQuitUsb();
		}
	}

	/**
	 * 开启设备
	 *
	 * @param listener
	 */
	public void openDevice(OnUSBDeviceOpen listener) {
		// The listener fires later from resultHandler, once permission is granted and the worker's
		// open succeeds.
		mOnOpenListener=listener;
		if(isClosed){
			// close() unregistered the receiver, and the answer to this request needs it again;
			// init registers it.
			init(context);
			isClosed=false;
		}

		try{
			// Needs mUsbManager from scanDevice and mCurrentDevice from setCurrrentDevice; any
			// exception here is swallowed and nothing further happens.
			mUsbManager.requestPermission(mCurrentDevice.getCurrentDevice(), mPermissionIntent);
		}catch(Exception e){
		}


	}



	/**
	 * The close runs on the worker, and isDeviceOpened turns false only when SIG_CMD_USB_CLOSE_OK
	 * arrives.
	 */
	public void closeDevice(){
		if(!isDeviceOpened){
			return;
		}
		isClosing=true;
		loopThread.cmdCloseDevice();
	}
	
	
	public boolean isDeviceOpened(){
		return isDeviceOpened;
	}


	
	public void setCurrrentDevice(USBDevice device){
		this.mCurrentDevice=device;
	}
	
	public USBDevice getCurrentDevice() {
		return mCurrentDevice;
	}

	public void startAudio() {
		// Audio starts only on an opened device and only once until SIG_CMD_USB_AUDIO_STOP_OK
		// resets isAudioStarted.
		if (!isDeviceOpened || isAudioStarted) {
			return;
		}
		loopThread.cmdStartDevice();
	}

	public void stopAudio() {
	}


	private boolean isClosing=false;
	private boolean isClosed=false;
	
	public LoopingThread loopThread;
	/**
	 * If the connection cannot be opened or the interface claimed, permission is requested for the
	 * next UsbDevice held by the current device, so the receiver comes back here with it; the
	 * chain ends when nextUsbDevice throws IndexOutOfBoundsException.
	 */
	public void onDeviceReady(UsbDevice d) {
		UsbDeviceConnection connection = mUsbManager.openDevice(d);
		mConnection=connection;
		if (connection == null) {
			try {
				mUsbManager.requestPermission(mCurrentDevice.nextUsbDevice(), mPermissionIntent);
			}catch(IndexOutOfBoundsException e){
				e.printStackTrace();
			}
			return;
		}
		// Passing true to claimInterface forces the claim, detaching a kernel driver bound to the
		// interface.
		boolean ret=connection.claimInterface(d.getInterface(mCurrentDevice.getInterfaceNum()), true);
		if(!ret){
			try{
				mUsbManager.requestPermission(mCurrentDevice.nextUsbDevice(), mPermissionIntent);
			}catch(IndexOutOfBoundsException e){
				e.printStackTrace();
			}
			return;
		}
		// The old worker's pipes are closed and its looper quit; disconnectAll installs fresh
		// static pipes for the new worker to connect. Exceptions from shutting it down are
		// ignored.
		if(loopThread!=null){
			try{
				loopThread.disconnectAll();
				loopThread.stop();
			}catch(Exception e){
			}
		}
		// UIHandler, device and usbfd must be set before start because run and the open command
		// read them; cmdOpenDevice blocks until run has built its handler.
		loopThread=new LoopingThread();
		loopThread.UIHandler=resultHandler;
		loopThread.device=d;
		loopThread.usbfd=mConnection.getFileDescriptor();
		loopThread.start();
		loopThread.cmdOpenDevice();
	}
	

	/**
	 * Each attached UsbDevice is added to every listed Device whose id pair matches; otherwise
	 * DeviceFactory supplies Devices for the pair, and each gets this UsbDevice and is listed. If
	 * the factory returns one Device for a pair, two units with that pair end up in that one
	 * Device.
	 */
	public void scanDevice(OnScanComplete listener) {
		ArrayList<Device> devices=new ArrayList<Device>();
		mUsbManager=(UsbManager)  context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList=mUsbManager.getDeviceList();
		Iterator<UsbDevice> itor=deviceList.values().iterator();
		while(itor.hasNext()){
			UsbDevice d=itor.next();

			int[] vid_pid=new int[]{d.getVendorId(),d.getProductId()};
			boolean isExist=false;
			for(Device d1:devices){
				if(d1.isEqual(vid_pid)){
					((USBDevice)d1).addUsbDevice(d);
					isExist=true;
				}
			}
			if(!isExist){
				ArrayList<Device> ds=DeviceFactory.getDevices(context,vid_pid);
				if(ds!=null&&ds.size()>0){
					for(Device d2:ds){
						((USBDevice)d2).addUsbDevice(d);
						devices.add(d2);
					}
				}
			}
		}


		// Called synchronously, also with an empty list.
		listener.onScanComplete(DeviceManager.ManagerType.USB,devices);
	}
	

	
	private static final String DEFAULT_USPFS_PATH = "/dev/bus/usb";
	/**
	 * Drops the last two path segments: "/dev/bus/usb/001/002" splits into "", "dev", "bus",
	 * "usb", "001", "002"; the loop keeps indices 0 to 3, giving "/dev/bus/usb". Null, blank or
	 * too short names give the default.
	 */
	private static final String properDeviceName(String deviceName) {
        if (deviceName == null) return DEFAULT_USPFS_PATH;
        deviceName = deviceName.trim();
        if (deviceName.isEmpty()) return DEFAULT_USPFS_PATH;

        	String res[] = deviceName.split("/");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < res.length - 2; i++) {
                if (i == 0)
                    sb.append(res[i]);
                else
                    sb.append("/" + res[i]);
            }
            String ret = sb.toString().trim();
            if (ret.isEmpty())
                return DEFAULT_USPFS_PATH;
            return ret;
       
    }

	
	/**
	 * run initialises the native library, connects the pipes and then loops; its handler runs
	 * commands in arrival order and reports each outcome to UIHandler with a SIG_ code. Command
	 * senders wait on syncLatch until that handler exists.
	 */
	private class LoopingThread extends Thread{

		public static final int CMD_USB_OPEN=100;
		public static final int CMD_TEST=101;
		public static final int CMD_QUIT=102;
		public static final int CMD_USB_AUDIO_START=103;
		public static final int CMD_USB_AUDIO_STOP=104;
		public static final int CMD_USB_CLOSE=105;
		
		
		public static final int SIG_CMD_USB_OPEN_OK=200;
		public static final int SIG_CMD_USB_OPEN_FAILED=-100;
		public static final int SIG_CMD_TEST_OK=202;
		public static final int SIG_CMD_QUIT_OK=203;
		public static final int SIG_CMD_USB_AUDIO_START_OK=204;
		public static final int SIG_CMD_USB_AUDIO_START_FAILED=-101;
		public static final int SIG_CMD_USB_AUDIO_STOP_OK=205;
		public static final int SIG_CMD_USB_AUDIO_STOP_FAILED=-102;
		public static final int SIG_CMD_EXCEPTION=207;
		public static final int SIG_CMD_USB_CLOSE_OK=208;
		public static final int SIG_CMD_2=210;
		public static final int SIG_CMD_FILE_WRITE=206;
		
		private static final String tag = "LoopingThread";
		public UsbDevice device;
		private Handler handler;
		public Handler UIHandler=null;
		private Libusb mUsb;
		
		private CountDownLatch  syncLatch = new CountDownLatch(1);
		
		/**
		 * -1 marks not done or failed; commands test for values of zero and above.
		 */
		public int LibInitResult=-1;
		public long UsbOpenResult=-1;
		public int UsbAudioStartResult=-1;
		public int usbfd=-1;
		
		
		@Override
		public void run() {
			try{
				mUsb=new Libusb();
				properDeviceName(device.getDeviceName());
				// 本地库始终以固定路径初始化
				LibInitResult=mUsb.init("/dev/bus/usb/001/002");

				// connect throws IOException if a pipe is already connected; the outer catch turns
				// that into SIG_CMD_EXCEPTION.
				pipein.connect(pipeout);
				pipein2.connect(pipeout2);
				cmdpipein.connect(cmdpipeout);
				Looper.prepare();
				handler=new Handler() {  
				  public void handleMessage(Message msg) {
					  if(msg.what==CMD_TEST){
						  UISendMsg(SIG_CMD_TEST_OK,0,0);
					  }
					  
					  // Acknowledged only when both init and open succeeded; otherwise no signal
					  // is sent and isDeviceOpened stays as it was.
					  if(msg.what==CMD_USB_CLOSE){
							if(LibInitResult>=0&&UsbOpenResult>=0){
								mUsb.close();
								UISendMsg(SIG_CMD_USB_CLOSE_OK,0,0);
							}
						  
					  }
					  
					  if(msg.what==CMD_QUIT){
						  // The quit acknowledgement is sent after native exit, so the UI side
						  // closes the connection only once the library is done with it.
						  if(LibInitResult>=0){
							  mUsb.exit();
						  }
						  UISendMsg(SIG_CMD_QUIT_OK,0,0);
						  Looper.myLooper().quit();  
						  return;
					  }
					  if(msg.what==CMD_USB_OPEN){
						  if(LibInitResult>=0){
							  // msg.arg1 carries the lib mode that cmdOpenDevice took from the
							  // current device.
							  UsbOpenResult=mUsb.open(device.getVendorId(),device.getProductId(),0,usbfd, msg.arg1);
						  }else{
							  UsbOpenResult=-1;
						  }
						  if(UsbOpenResult>=0){
							  UISendMsg(SIG_CMD_USB_OPEN_OK,0,0);
						  }else{
							  UISendMsg(SIG_CMD_USB_OPEN_FAILED,0,0);
						  }
					  }
					  if(msg.what==CMD_USB_AUDIO_START){
						  // Sent before the event loop starts, so a failure is reported after it.
						  // handleEvents blocks on its own thread, leaving this looper free for
						  // later commands.
						  UISendMsg(SIG_CMD_USB_AUDIO_START_OK,0,0);
						  if(LibInitResult>=0&&UsbOpenResult>=0){
							  new Thread(new Runnable(){
								  @Override
								  public void run()
								  {
									  // Writes device data into the two output pipes and reads
									  // commands from cmdpipein until it returns.
									  long res=mUsb.handleEvents(pipeout, pipeout2, cmdpipein, 1);
									  if (res>=0){
										  UsbAudioStartResult=0;
									  }else{
										  UsbAudioStartResult=-1;
									  }
									  // Audio has stopped only once handleEvents returns.
									  UISendMsg(SIG_CMD_USB_AUDIO_STOP_OK,0,0);
								  }
							  }).start();
						  }else{
							  UISendMsg(SIG_CMD_USB_AUDIO_START_FAILED,0,0);
						  }
					  }
					  
					  if(msg.what==CMD_USB_AUDIO_STOP){
						  UISendMsg(SIG_CMD_USB_AUDIO_STOP_OK,0,0);
					  }
				  }
				};
			
			syncLatch.countDown();
			Looper.loop();
			}catch(Exception e){
				// Any exception during setup or looping ends the thread with SIG_CMD_EXCEPTION.
				UISendMsg(SIG_CMD_EXCEPTION,0,0);
			}
		}

		public Handler getHandler(){
			try{
				// Blocks the caller until run has created the handler; an interrupted wait returns
				// null.
				syncLatch.await();
				return handler;
			}catch(Exception e){
				return null;
			}
			
		}
		
		/**
		 * Delivery goes to the thread owning UIHandler, so USBManager's state fields change there
		 * rather than on the worker.
		 */
		private void UISendMsg(int msgId,int arg1,int arg2){
			if(UIHandler!=null){
				Message msg = UIHandler.obtainMessage(msgId, arg1, arg2);
				UIHandler.sendMessage(msg);
			}
			
		}
		
		public void cmdOpenDevice(){	
			Handler sub=getHandler();
			Message msg = sub.obtainMessage(CMD_USB_OPEN, mCurrentDevice.getLibMode(), 0);
			sub.sendMessage(msg);
		}
		
		/**
		 * Runs on the caller's thread: closes both ends of every pipe, quits the worker's looper,
		 * then replaces the static fields with new unconnected pipes of the same sizes.
		 */
		public void disconnectAll(){
			try {
				pipein.close();
				pipein2.close();
				cmdpipein.close();
				pipeout.close();
				pipeout2.close();
				cmdpipeout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			handler.getLooper().quit();
			pipeout = new PipedOutputStream();
			pipeout2 = new PipedOutputStream();
			cmdpipeout = new PipedOutputStream();
			pipein = new PipedInputStream(2000000);
			pipein2 = new PipedInputStream(2000000);
			cmdpipein = new PipedInputStream(1000);
		}
		
		public void cmdCloseDevice(){
			Handler subHandler = getHandler();
			subHandler.sendEmptyMessage(CMD_USB_CLOSE);
		}
		
		public void cmdStartDevice(){
			Handler subHandler = getHandler();
			subHandler.sendEmptyMessage(CMD_USB_AUDIO_START);
		}
		
		public void cmdStopDevice(){
			Handler subHandler = getHandler();
			subHandler.sendEmptyMessage(CMD_USB_AUDIO_STOP);
		}
		
		public void cmdQuitUsb(){
			Handler subHandler = getHandler();
			subHandler.sendEmptyMessage(CMD_QUIT);
		}
		
	}
}

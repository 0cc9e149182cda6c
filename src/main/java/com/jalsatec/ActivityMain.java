/*
 * Runs the app's entry screen: it finds a supported USB meter, gets permission to open it, hands
 * its descriptor to a LoopingThread, and after checking or enabling Bluetooth shows a menu of
 * measuring modes. onCreate builds mUiHandler, which turns CMD_START and CMD_USB_OPEN messages
 * into commands for the looping thread and records the thread's status replies in the static
 * UsbOpen and LibRecvStart. Opening follows CMD_USB_OPEN, openDevice, the permission broadcast to
 * mUsbReceiver, onDeviceReady, then the thread's open command. The pipes, mode and status fields
 * are public static, so they hold one state for the whole process rather than per activity.
 * onDestroy closes the local Bluetooth device and tells the looping thread to quit.
 */
package com.jalsatec;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.ListView;

import com.ixlenix.Util;
import com.jalsatec.adapter.AdapterUni;
import com.jalsatec.bt.EncapsBluetooth;
import com.jalsatec.processing.LoopingThread;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.util.Common;

import it.gerdavax.android.bluetooth.BluetoothException;
import it.gerdavax.android.bluetooth.LocalBluetoothDevice;
import it.gerdavax.android.bluetooth.LocalBluetoothDeviceListener;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityMain extends Activity {

	private enum ContViewInnerType {
		NONE, MAIN_MENU

	}

	private static final String tag = "Jalsatec";
	/**
	 * Held as Object and used only through EncapsBluetooth calls; null when no adapter could be
	 * got or when the LocalBluetoothDevice path is taken.
	 */
	private Object bluetoothAdapter;

	/**
	 * Shared by startActivityForResult, onActivityResult and finishActivity in onDestroy.
	 */
	private final static int REQUEST_ENABLE_BT = 20025;
	public static boolean FREE_VERSION_APP = false;
	public static final boolean IS_CHECK_BT = false;

	/**
	 * Public static and null until onCreate assigns it; each new onCreate replaces it.
	 */
	public static Handler mUiHandler;

	/**
	 * Keeps mainSetup to one run per activity instance and stops onStart from checking Bluetooth
	 * again once the menu is shown.
	 */
	private boolean wasSetup = false;
	/**
	 * Records which layout is on screen so onConfigurationChanged knows whether to rebuild the
	 * menu.
	 */
	private ContViewInnerType curViewInnerType = ContViewInnerType.NONE;

	public static final int LIB_MODE_16KHZ_TO_512HZ_MONO = 1;
	public static final int LIB_MODE_16KHZ_TO_512HZ_STEREO = 2;
	public static final int LIB_MODE_44KHZ_TO_44KHZ_MONO = 3;
	/**
	 * Holds 0 until the first CMD_USB_OPEN, then that message's arg1; onDeviceReady uses it to
	 * choose the interface and passes it on to the looping thread.
	 */
	public static int LibMode = 0;
	/**
	 * Each PipedInputStream buffers up to 2,000,000 bytes; the pairs are created unconnected, and
	 * a pipe stream can only carry data once it is joined to its partner with connect.
	 */
	public static PipedOutputStream pipeout = new PipedOutputStream();
	public static PipedInputStream pipein = new PipedInputStream(2*1000000);  //2*1 000 000

	public static PipedOutputStream pipeout2 = new PipedOutputStream();
	public static PipedInputStream pipein2 = new PipedInputStream(2*1000000); //2*1 000 000

	public static PipedOutputStream cmdpipeout = new PipedOutputStream();
	/**
	 * Command pipe with a 1000-byte buffer, also created unconnected.
	 */
	public static PipedInputStream cmdpipein = new PipedInputStream(1000);

	/**
	 * Set true or false only by the thread's audio start and stop replies handled in mUiHandler.
	 */
	public static boolean LibRecvStart = false;

	/**
	 * Assigned in onCreate before any correction loading, which reads it.
	 */
	public static AssetManager assets;

	/**
	 * Codes handled by mUiHandler; the looping thread has its own CMD_ constants, which are sent
	 * to its handler.
	 */
	public static final int CMD_START = 1;
	public static final int CMD_USB_OPEN = 2;
	public static final int CMD_LIB_STOP = 10;

	private UsbManager mUsbManager;
	private UsbDevice mDevice = null;
	private PendingIntent mPermissionIntent;
	/**
	 * The broadcast action sent through mPermissionIntent and the only action mUsbReceiver acts
	 * on.
	 */
	private static final String ACTION_USB_PERMISSION = "com.jalsatec.libusb.USB_PERMISSION";

	/**
	 * UsbOpen states: set to OPENING when an open is asked for, then to OPENED, FAILED or UNKNOWN
	 * from status codes posted to mUiHandler, or to FAILED when the device cannot be opened or
	 * claimed.
	 */
	public final static int USB_UNKNOWN = -1;
	public final static int USB_FAILED = 0;
	public final static int USB_OPENING = 1;
	public final static int USB_OPENED = 2;
	public static int UsbOpen = USB_UNKNOWN;

	/**
	 * One thread object per activity; its UIHandler is pointed at mUiHandler in onCreate so its
	 * replies come back here.
	 */
	public LoopingThread loopThread = new LoopingThread();
	/**
	 * Set by scanDevice to a Common device constant; 0 until a supported device is found.
	 */
	public static int UsbDeviceType = 0;

	/**
	 * Kept in a field because the file descriptor passed to the thread belongs to this connection;
	 * it is closed here only when claiming fails.
	 */
	UsbDeviceConnection mConnection;

	/**
	 * Only asks the system for access; the device is opened later in onDeviceReady, once
	 * mUsbReceiver gets the broadcast with the grant, which is also sent when access was already
	 * granted.
	 */
	private void openDevice(UsbDevice usbDevice) {
			mUsbManager.requestPermission(usbDevice, mPermissionIntent);
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// A denied grant or a missing device does nothing, so UsbOpen stays at OPENING.
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice usbDevice = intent
							.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

						if (usbDevice != null) {
							onDeviceReady(usbDevice);
						}
					}
				}
			}
		}
	};

	/**
	 * Takes the last matching device in the list as mDevice and loads the corrections for its
	 * type: product 10502 is the USB Bass Meter (type 2), 10694 and 10672 the V2 (type 4).
	 */
	public void scanDevice() {
		// When nothing matches, mDevice and UsbDeviceType keep their earlier values, and
		// CMD_USB_OPEN does nothing while mDevice is null.
		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		for (UsbDevice usbDevice : deviceList.values()) {
			if (usbDevice.getVendorId() == 2235
					&& usbDevice.getProductId() == 10502) {
				// Relies on Util.init having run, which onCreate does before calling scanDevice.
				Util.showToastLong("Found device: USB Bass Meter");
				mDevice = usbDevice;
				UsbDeviceType = Common.DEVICE_USB_BASS_METER;
				Common.actualizeCorrections(assets,
						Common.DEVICE_USB_BASS_METER);


			}else if (usbDevice.getVendorId() == 2235
					&& usbDevice.getProductId() == 10694) {
				Util.showToastLong("Found device: USB Bass Meter V2");
				mDevice = usbDevice;
				UsbDeviceType = Common.DEVICE_USB_BASS_METER_V2;
				Common.actualizeCorrections(assets,
						Common.DEVICE_USB_BASS_METER_V2);

			}else if (usbDevice.getVendorId() == 2235
					&& usbDevice.getProductId() == 10672) {
				Util.showToastLong("Found device: USB Bass Meter V2");
				mDevice = usbDevice;
				UsbDeviceType = Common.DEVICE_USB_BASS_METER_V2;
				Common.actualizeCorrections(assets,
						Common.DEVICE_USB_BASS_METER_V2);

			}
		}
	}

	/**
	 * Runs on the main thread from mUsbReceiver; returns USB_UNKNOWN when opening or claiming
	 * fails, with UsbOpen set to FAILED, otherwise the UsbOpen value at posting time, normally
	 * still OPENING because the thread's reply arrives later through mUiHandler.
	 */
	public int onDeviceReady(UsbDevice _usbDevice) {
		int res = USB_FAILED;

		mConnection = mUsbManager.openDevice(_usbDevice);
		if (mConnection == null) {
			res = USB_UNKNOWN;
			UsbOpen = USB_FAILED;
			return res;
		}



		// USB interface index depends on the library mode
		int interfaceIndex = 0;
		// Example: LibMode 2 claims interface 15, LibMode 3 claims 9, and LibMode 0 or any other
		// value keeps interface 0.
		if(LibMode == LIB_MODE_16KHZ_TO_512HZ_MONO || LibMode == LIB_MODE_16KHZ_TO_512HZ_STEREO){
			interfaceIndex = 15;
		}
		if(LibMode == LIB_MODE_44KHZ_TO_44KHZ_MONO)
			interfaceIndex = 9;
		// The true argument forces the claim, detaching any kernel driver bound to that interface.
		boolean SuccessClaim = mConnection.claimInterface(_usbDevice.getInterface(interfaceIndex), true);
		if (SuccessClaim == false) {
			mConnection.close();
			res = USB_UNKNOWN;
			UsbOpen = USB_FAILED;
			return res;
		}

		int fileDescriptor = mConnection.getFileDescriptor();

		// The thread gets the device and descriptor before the open command, and the mode travels
		// as the message's arg1.
		loopThread.device = _usbDevice;
		loopThread.usbfd = fileDescriptor;

		// 100: ask the looping thread to open the device
		Message msg = loopThread.getHandler().obtainMessage(
				loopThread.CMD_USB_OPEN, LibMode, 0);
		loopThread.getHandler().sendMessage(msg);

		res = UsbOpen;

		return res;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Violations are only logged and sent to DropBox, never fatal; the thread policy watches
		// this thread for network use and custom slow calls.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectCustomSlowCalls()
				// or .detectAll() for all detectable problems
				.detectNetwork() // or .detectAll() for all detectable problems
				.penaltyDropBox().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedClosableObjects().detectLeakedSqlLiteObjects()
				.penaltyLog().penaltyDropBox().build());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		curViewInnerType = ContViewInnerType.NONE;

		// assets and Util.init must be set before actualizeCorrections and scanDevice, which read
		// assets and show toasts.
		assets = getAssets();
		Util.init(this, ActivityError.class);
		// Default corrections load first; scanDevice replaces them only when it finds a supported
		// device.
		Common.actualizeCorrections(assets, Common.DEVICE_DEFAULT);

			// The permission broadcast is caught by mUsbReceiver registered just below; from API
			// 33 it is registered as not exported. The intent is mutable, so the system can add
			// the device and the grant, and explicit, as a mutable PendingIntent must be.
			mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The two checks cover every SDK level, so the receiver is registered exactly once.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		if (Build.VERSION.SDK_INT < 33) {
			registerReceiver(mUsbReceiver, filter);
		}

		mUiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

				// Runs on the main looper, whichever thread posted the message.
				if (msg.what == CMD_START) {
					// 103: start processing in the looping thread
					loopThread.getHandler().sendEmptyMessage(loopThread.CMD_USB_AUDIO_START);
				} else if (msg.what == CMD_USB_OPEN) {
					if (mDevice != null) {
						// LibMode is stored before the permission request so onDeviceReady reads
						// the mode of this request.
						LibMode = msg.arg1;
						UsbOpen = USB_OPENING;
						openDevice(mDevice);
					}
				} else {
					// status codes reported by the looping thread
					if (msg.what == loopThread.SIG_CMD_USB_OPEN_OK) {
						UsbOpen = USB_OPENED;
					} else if (msg.what == loopThread.SIG_CMD_USB_OPEN_FAILED) {
						UsbOpen = USB_FAILED;
					} else if (msg.what == loopThread.SIG_CMD_QUIT_OK) {
						// A quit reply returns UsbOpen to its initial state.
						UsbOpen = USB_UNKNOWN;
					} else if (msg.what == loopThread.SIG_CMD_USB_AUDIO_START_OK) {
						LibRecvStart = true;
					} else if (msg.what == loopThread.SIG_CMD_USB_AUDIO_STOP_OK) {
						LibRecvStart = false;
					}

				}

			}
		};
		// Set before scanDevice and any open request, so every reply from the thread can reach
		// mUiHandler.
		loopThread.UIHandler = mUiHandler;

		// Only finds and records the device; it is not opened until a CMD_USB_OPEN message
		// arrives.
		scanDevice();

		/* BT */
		EncapsBluetooth.init();
		// When EncapsBluetooth reports present its default adapter is used; otherwise
		// LocalBluetoothDevice is tried, and on failure it stays null so later Bluetooth steps are
		// skipped.
		if (EncapsBluetooth.isPresent()) {
			try {
				bluetoothAdapter = EncapsBluetooth.getDefaultAdapter();
			} catch (Exception e) {
				bluetoothAdapter = null;
			}
		} else {
			bluetoothAdapter = null;
			try {
				Common.localBluetoothDevice = LocalBluetoothDevice
						.initLocalDevice(this);
			} catch (Exception e) {
				Util.showToast("Error BT initLocalDevice");
				Common.localBluetoothDevice = null;
			}
		}

		// Opens the privacy policy document with whichever app handles ACTION_VIEW for that
		// address.
		findViewById(R.id.privacyPolicyBt).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						String url = "http://www.vendor.example/download/privacy_policy.pdf";
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// Both results lead to mainSetup, so the menu is shown whether or not the user turned
			// Bluetooth on.
			if (resultCode == RESULT_OK) {
				mainSetup();
			} else {
				mainSetup();
			}
			break;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!wasSetup) {

				// True only when a Bluetooth object exists and reports disabled; a missing object
				// or a failing check goes straight to mainSetup.
				boolean enableBT = false;
				if (EncapsBluetooth.isPresent()) {
					if (bluetoothAdapter != null) {
						if (!EncapsBluetooth
								.isEnabledBTAdapter(bluetoothAdapter)) {
							enableBT = true;
						} else {
							enableBT = false;
						}
					} else {
						enableBT = false;
					}
				} else {
					if (Common.localBluetoothDevice != null) {
						try {
							if (!Common.localBluetoothDevice.isEnabled()) {
								enableBT = true;
							} else {
								enableBT = false;
							}
						} catch (Exception e) {
							enableBT = false;
							Util.showToast("Error BT isEnabled");
						}
					}
				}

				if (enableBT) {
					if (EncapsBluetooth.isPresent()) {
						Intent enableBtIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					} else {

						// The listener removes itself on the first enabled or disabled event and
						// then shows the menu; scan callbacks are ignored.
						Common.localBluetoothDevice
								.setListener(new LocalBluetoothDeviceListener() {

									@Override
									public void bluetoothEnabled() {
										Util.showToast("bluetoothEnabled");
										Common.localBluetoothDevice
												.setListener(null);
										mainSetup();
									}

									@Override
									public void bluetoothDisabled() {
										Common.localBluetoothDevice
												.setListener(null);
										mainSetup();
									}

									@Override
									public void deviceFound(String arg0) {

									}

									@Override
									public void scanCompleted(ArrayList<String> arg0) {

									}

									@Override
									public void scanStarted() {

									}
								});

						try {
							// If this throws, the local device is dropped and the menu shown at
							// once, so the listener set above is never needed.
							Common.localBluetoothDevice.setEnabled(true);
						} catch (BluetoothException e) {
							Util.showToast("Error enable BT");
							Common.localBluetoothDevice = null;
							mainSetup();
						}
					}
				} else {
					mainSetup();
				}
		}
	}
	/**
	 * Can be reached from onStart, onActivityResult and the listener callbacks; the flag lets only
	 * the first call build the menu.
	 */
	private void mainSetup() {
		if (wasSetup)
			return;
		wasSetup = true;

		setMainMenu();

	}
	private void setMainMenu() {
		// Replaces the whole content view, so views from the main layout, such as the privacy
		// button, are gone afterwards.
		setContentView(R.layout.layout_main_add);
		curViewInnerType = ContViewInnerType.MAIN_MENU;
		ListView lst_items = findViewById(R.id.list_main_menu);

		AdapterUni adapter = new AdapterUni(this, lst_items);

		adapter.add(new AdapterUni.ItemClass(R.string.title_main_mode_spl,
				R.drawable.mode_icon_spl) {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityMain.this,
						ActivitySPL.class);
				// modeType carries the enum ordinal, so reordering Device.ModeType changes what
				// ActivitySPL receives.
				intent.putExtra("modeType", Device.ModeType.SPL.ordinal());
				startActivity(intent);
			}
		});
		adapter.add(new AdapterUni.ItemClass(R.string.title_main_mode_rta,
				R.drawable.mode_icon_rta) {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityMain.this,
						ActivitySPL.class);
				intent.putExtra("modeType", Device.ModeType.RTA.ordinal());
				startActivity(intent);
			}
		});
		adapter.add(new AdapterUni.ItemClass(R.string.title_main_mode_bass,
				R.drawable.mode_icon_bassride) {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityMain.this,
						ActivitySPL.class);
				intent.putExtra("modeType", Device.ModeType.BASSRIDE.ordinal());
				startActivity(intent);
			}
		});

        adapter.add(new AdapterUni.ItemClass(R.string.title_main_mode_settings,
                R.drawable.icon_settings) {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityMain.this,
                                           ActivitySettings.class);
                startActivity(intent);
            }
        });
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {

		// Only the LocalBluetoothDevice path holds a handle that this activity closes.
		if (!EncapsBluetooth.isPresent()) {
			if (Common.localBluetoothDevice != null) {
				Common.localBluetoothDevice.close();
			}
		}

		// Finishes a Bluetooth enable screen still open from this activity's request.
		finishActivity(REQUEST_ENABLE_BT);
			super.onDestroy();
		// 102: tell the looping thread to exit
		loopThread.getHandler().sendEmptyMessage(loopThread.CMD_QUIT);
		// Pairs with the registration in onCreate; the thread's quit reply, if handled, sets
		// UsbOpen back to USB_UNKNOWN.
		unregisterReceiver(mUsbReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		
		// Switches on the ordinal: 0 is NONE and needs nothing, 1 is MAIN_MENU, which is rebuilt
		// so the layout is inflated again for the new configuration; reordering the enum changes
		// this mapping.
		switch (curViewInnerType.ordinal()) {
		case 0:

			break;
		case 1: // MAIN_MENU
			setMainMenu();
			break;
		}
	}
}

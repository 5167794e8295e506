/*
 * Finds a USB device with one fixed vendor ID, maps its interfaces and endpoints, gets the user's
 * permission, and claims the interfaces so bytes can be written to or read from the printer. The
 * constructor registers receivers for plug and unplug events and for the permission reply.
 * DSEnumDevices must run before sendMsg or getMsg, because it fills the interface and endpoint
 * fields and the interface count that those methods rely on. The connection opens in openDev,
 * either at once or later when the permission broadcast arrives. CONNECT_STATE is shared by every
 * path, and transfers run only while it equals CONNECT_SUCCESS.
 */
package com.fendario.print;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.pelrilia.uniplugin_print.Handler;
import com.pelrilia.uniplugin_print.Message;

import java.util.HashMap;

public class UsbAdmin {
	private final String TAG = "UsbAdmin";
	private Context context;
	public static final int CONNECT_SUCCESS = 0x1007;
	public static final int CONNECT_FAIL = 0x1008;
	public static final int NOT_PRINTER = 0x1009;
	public static final int PRINTER_FREE = 0x1014;
	/**
	 * Becomes CONNECT_SUCCESS only after openDev claims the bulk interface, and DSUsbClose sets it
	 * to 0, which matches none of the constants above.
	 */
	private int CONNECT_STATE = CONNECT_FAIL;
	/**
	 * Stays -1 until openDev claims the control interface.
	 */
	private int PRINTER_STATE = -1;
	private byte[] blank_data = new byte[82297];
	/**
	 * Interface count of the chosen device: 2 or 3 picks the interface layout, and 2 also blocks
	 * RFID transfers.
	 */
	private int count = 0;
	private Handler mHandler = null;

	/**
	 * These flags choose which interface role assignEndpoint fills and which endpoint sendMsg and
	 * getMsg use.
	 */
	private static final int USB_BULK = 1;
	private static final int USB_ENDPOINT = 2;
	private static final int USB_RFID = 3;
	private byte[] blankPrefix;

	public UsbAdmin(Context context,Handler handler) {
		this.context = context;
		this.mHandler = handler;

		blankPrefix = new byte[]{};
		// Appending an empty array to an empty one leaves a zero-length prefix.
		blankPrefix = byteAppend(blankPrefix, new byte[] {});

		// Fills bytes 0 to 82295 with 0xff, and the last byte, index 82296, holds 0x0d.
		for(int i = 0 ; i < 82296 ; i++){
			blank_data[i] = (byte)0xff;
		}
		blank_data[82296] = 0x0d;
		initBroadcast();
	}


	public void DSEnumDevices() {
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

		// An empty device list sets NOT_PRINTER. A non-empty list with no matching vendor leaves
		// the state as it was.
		if (deviceList.size() > 0) {
			for (UsbDevice device : deviceList.values()) 
			{
				// 只选取指定厂商ID的设备
				if(device.getVendorId() == 0x08BD){
					this.myUsbDevice = device;
					break;
				}
				// Only devices checked before the match are logged, since the loop breaks on the
				// match.
				Log.i(TAG, "" + device.getVendorId() + "pid---------" + device.getProductId());
			}
			if (myUsbDevice != null) {
				count = myUsbDevice.getInterfaceCount();

				Log.i(TAG, "interfaceCounts : " + myUsbDevice.getInterfaceCount());
				// Two interfaces map as 0 bulk and 1 control. Three map as 0 bulk, 1 RFID and 2
				// control. Any other count assigns nothing and requests no permission.
				if (count == 2) {
					usbInterfaceBulk = myUsbDevice.getInterface(0);
					usbInterfaceControl = myUsbDevice.getInterface(1);

					assignEndpoint(usbInterfaceBulk, USB_BULK);
					assignEndpoint(usbInterfaceControl, USB_ENDPOINT);
					requestPermission(myUsbDevice);
				} else if (count == 3) {
					usbInterfaceBulk = myUsbDevice.getInterface(0);
					usbinterfaceRFID = myUsbDevice.getInterface(1);
					usbInterfaceControl = myUsbDevice.getInterface(2);

					assignEndpoint(usbInterfaceBulk, USB_BULK);
					assignEndpoint(usbInterfaceControl, USB_ENDPOINT);
					assignEndpoint(usbinterfaceRFID, USB_RFID);
					requestPermission(myUsbDevice);
				}
			}
		} else {
			CONNECT_STATE = NOT_PRINTER;
		}

	}

	/**
	 * Bulk endpoints fill epBulkIn or epBulkOut whatever the flag, so a later bulk endpoint
	 * overwrites an earlier one. Interrupt endpoints are kept only for the USB_ENDPOINT and
	 * USB_RFID flags.
	 */
	private void assignEndpoint(UsbInterface usbInterface, int flag) {
		if (usbInterface != null) {
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint ep = usbInterface.getEndpoint(i);
				switch (ep.getType()) {

				case UsbConstants.USB_ENDPOINT_XFER_BULK:
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						epBulkOut = ep;
					} else {
						epBulkIn = ep;
					}
					Log.i(TAG, "----------bulk");
					break;
				case UsbConstants.USB_ENDPOINT_XFER_INT:
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						if (flag == USB_ENDPOINT) {
							epIntEndpointOut = ep;
						}
						if (flag == USB_RFID) {
							epIntRFIDEndpointOut = ep;
						}
					}
					if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
						if (flag == USB_ENDPOINT) {
							epIntEndpointIn = ep;
						}
						if (flag == USB_RFID) {
							epIntRFIDEndpointIn = ep;
						}
					}
					Log.i(TAG, "----------int");
					break;
				}

			} // end of for
		}
	}

	private UsbManager usbManager;
	private UsbDevice myUsbDevice;
	private UsbInterface usbInterfaceBulk;
	private UsbInterface usbInterfaceControl;
	private UsbInterface usbinterfaceRFID;
	private UsbEndpoint epBulkIn;
	private UsbEndpoint epBulkOut;
	private UsbEndpoint epIntEndpointOut;
	private UsbEndpoint epIntRFIDEndpointIn;
	private UsbEndpoint epIntRFIDEndpointOut;
	private UsbEndpoint epIntEndpointIn;
	private UsbDeviceConnection myDeviceConnection;

	private static final String ACTION_USB_PERMISSION = "com.android.usb_permission";
	/**
	 * Handles the reply to requestPermission and opens the device only when the grant extra is
	 * true.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (usbDevice != null) {
							openDev(usbDevice);
						}
					}else{
						CONNECT_STATE = CONNECT_FAIL;
						Log.i(TAG, "用户不允许USB访问设备，程序退出！");
					}
				}
			}
		}
	};

	/**
	 * Needs usbInterfaceBulk, which DSEnumDevices sets. The bulk interface is claimed with force,
	 * and its success alone sets CONNECT_SUCCESS. With three interfaces the RFID interface is
	 * claimed before the control one.
	 */
	private void openDev(UsbDevice device) {
		if (usbInterfaceBulk != null) {
			if (device != null) {
				myDeviceConnection = usbManager.openDevice(device);
				if (myDeviceConnection.claimInterface(usbInterfaceBulk, true)) {
					Log.i(TAG, "");
					CONNECT_STATE = CONNECT_SUCCESS;
					if (count == 2) {
						if (usbInterfaceControl != null) {
							myDeviceConnection.claimInterface(usbInterfaceControl, true);
							PRINTER_STATE = PRINTER_FREE;
						}
					} else {
						if (usbInterfaceControl != null) {
							myDeviceConnection.claimInterface(usbinterfaceRFID, true);
						}
						if (usbInterfaceControl != null) {
							myDeviceConnection.claimInterface(usbInterfaceControl, true);
							PRINTER_STATE = PRINTER_FREE;
						}
					}
				} else {
					Log.i(TAG, "无法打开连接通道。");
					CONNECT_STATE = CONNECT_FAIL;
				}
			} else {
				Log.i(TAG, "异常-----------》》》找不到设备");
				CONNECT_STATE = CONNECT_FAIL;
			}
		}
	}

	/**
	 * With permission already held, the device opens right away and true is returned. Otherwise
	 * the request is asynchronous: the return shows permission at that moment, and the opening
	 * happens later in mUsbReceiver.
	 */
	private boolean requestPermission(UsbDevice usbDevice) {
		boolean result = false;
		if (!usbManager.hasPermission(usbDevice)) {
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            //请求许可
            usbManager.requestPermission(usbDevice, pi);
            result = usbManager.hasPermission(usbDevice);
		} else {
			result = true;
			openDev(usbDevice);
		}
		return result;
	}

	/**
	 * Endpoints and interfaces stay assigned, but with a null connection and state 0, sendMsg and
	 * getMsg fail until the device is opened again. Always returns true.
	 */
	public boolean DSUsbClose() {
		if (myDeviceConnection != null) {
			myDeviceConnection.releaseInterface(usbInterfaceBulk);
			myDeviceConnection.releaseInterface(usbInterfaceControl);//关闭端点
			if (usbinterfaceRFID != null) myDeviceConnection.releaseInterface(usbinterfaceRFID);
			myDeviceConnection.close();
		}

		myDeviceConnection = null;
		myUsbDevice = null;
		CONNECT_STATE = 0x0000;
		return true;
	}

	public int DSUsbGetConnectStatus() {
		return CONNECT_STATE;
	}

	

	private byte[] byteAppend(byte[] org, byte[] add) {
		byte[] result = new byte[org.length + add.length];
		System.arraycopy(org, 0 , result, 0, org.length);
		System.arraycopy(add, 0, result, org.length, add.length);
		return result;
	}


	/**
	 * len goes to bulkTransfer as its timeout in milliseconds, and the whole buffer is sent. For
	 * example, sendMsg(USB_BULK, data, 1000) writes data.length bytes to epBulkOut and waits up to
	 * 1000 ms. True means at least one byte went out.
	 */
	public boolean sendMsg(int flag, byte[] buffer , int len) {
		if(myDeviceConnection != null){
			if (CONNECT_STATE == CONNECT_SUCCESS) {
				int result = -1;
				if (flag == USB_BULK) {
					result = myDeviceConnection.bulkTransfer(epBulkOut, buffer, buffer.length, len);
				} else if (flag == USB_ENDPOINT) {
					result = myDeviceConnection.bulkTransfer(epIntEndpointOut, buffer, buffer.length, len);
				} else if (flag == USB_RFID) {
					// A two-interface device has no RFID endpoints, so RFID sends are refused.
					if (count == 2) {
						return false;
					}
					result = myDeviceConnection.bulkTransfer(epIntRFIDEndpointOut, buffer, buffer.length, len);
				}

				// An unknown flag leaves result at -1, so the call returns false.
				if (result > 0) {
					return true;
				}
			}
			return false;

		}else return false;
	}

	/**
	 * Reads into the caller's own buffer and returns that same array on success. The byte count is
	 * not returned, so bytes past the received data keep their old values.
	 */
	public byte[] getMsg(int flag, byte[] buffer, int len) {
		if(myDeviceConnection != null){
			if (CONNECT_STATE == CONNECT_SUCCESS) {
				int result = -1;
				if (flag == USB_BULK) {
					result = myDeviceConnection.bulkTransfer(epBulkIn, buffer, buffer.length, len);
				} else if (flag == USB_ENDPOINT) {
					result = myDeviceConnection.bulkTransfer(epIntEndpointIn, buffer, buffer.length, len);
				} else if (flag == USB_RFID) {
					// With two interfaces there is no RFID endpoint, so null is returned without a
					// transfer.
					if (count == 2) {
						return null;
					}
					result = myDeviceConnection.bulkTransfer(epIntRFIDEndpointIn, buffer, buffer.length, len);
				}
				if (result > 0) {
					return buffer;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	BroadcastReceiver usbBroadcastReceiver = null;
	IntentFilter intentFilter = null;


	/**
	 * Runs from the constructor, so both receivers are live on the given context before any
	 * enumeration.
	 */
	private void initBroadcast() {
		usbBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// An attach event sends arg1 1 and a detach event sends arg1 0, both with what 9.
				// A detach then closes the connection.
				if (intent.getAction() == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
					Log.i("","");
					sendHandler(mHandler, 1, 0, null, 9, 0);
				} else if (intent.getAction() == UsbManager.ACTION_USB_DEVICE_DETACHED) {
					Log.i("","");
					sendHandler(mHandler, 0, 0, null, 9, 0);

					DSUsbClose();
				}
			}
		};

		intentFilter = new IntentFilter();
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// 注册监听USB插拔广播
		context.registerReceiver(usbBroadcastReceiver, intentFilter);

		// 只把权限Intent 注册了BroadcastReceiver
		// BroadcastReceiver 只注册了权限事件
		IntentFilter usbFilter = new IntentFilter();
		//为过滤器添加动作
		usbFilter.addAction(ACTION_USB_PERMISSION);
		// 注册 broadcast receiver
		context.registerReceiver(mUsbReceiver, usbFilter);
	}

	/**
	 * Builds a Message from the given fields and hands it to the passed Handler, which is the
	 * mHandler field at the calls shown.
	 */
	private void sendHandler(Handler mHandler,int arg1,int arg2,Object obj,int what,int delay){
		Message message = new Message();
		message.arg1 = arg1;
		message.arg2 = arg2;
		message.obj = obj;
		message.what = what;
		mHandler.sendMessage(message);

	}

}

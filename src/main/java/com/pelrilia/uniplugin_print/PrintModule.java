/*
 * Exposes WiFi and USB printer operations to page script, with each method forwarding to a
 * WifiAdmin or to the single UsbAdmin. Each admin is created on first use and kept for the
 * module's life. All admins share one Handler built over the page instance, so mUniSDKInstance
 * must be set before any call. WiFi methods keep one WifiAdmin per print type, so links for
 * different types stay apart. Byte payloads arrive as hex strings and are decoded before they are
 * passed on.
 */
package com.pelrilia.uniplugin_print;

import android.net.wifi.WifiConfiguration;

import com.fendario.print.UsbAdmin;
import com.fendario.print.WifiAdmin;

import java.util.List;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * uni-app加载的打印模块：WiFi方法的第一个参数是打印类型（Const.PrintType），字节以十六进制字符串传入
 **/
public class PrintModule extends UniModule {

    private Handler mHandler;
    /**
     * The array is indexed by print type and has length controller + 1, so a negative type or one
     * above Const.PrintType.controller throws ArrayIndexOutOfBoundsException in wifi().
     */
    private final WifiAdmin[] mWifiAdmins = new WifiAdmin[Const.PrintType.controller + 1];
    private UsbAdmin mUsbAdmin;

    /**
     * It is built on first need and then passed to every admin, so all of them get the same
     * Handler, made over the page instance current at that first call.
     */
    private Handler handler() {
        if (mHandler == null) {
            mHandler = new Handler(mUniSDKInstance);
        }
        return mHandler;
    }

    /**
     * A later call with the same type reuses this admin, which keeps a link made by WIFILink
     * available to WFSend, getMsg and WIFIClose.
     */
    private WifiAdmin wifi(int type) {
        if (mWifiAdmins[type] == null) {
            mWifiAdmins[type] = new WifiAdmin(mUniSDKInstance.getContext(), handler(), type);
        }
        return mWifiAdmins[type];
    }

    /**
     * There is one UsbAdmin per module, given the same shared handler; the first USB call of any
     * kind creates it.
     */
    private UsbAdmin usb() {
        if (mUsbAdmin == null) {
            mUsbAdmin = new UsbAdmin(mUniSDKInstance.getContext(), handler());
        }
        return mUsbAdmin;
    }

    /**
     * Decodes two characters per byte, so "1b40" gives {0x1b, 0x40}. Per WifiPrinterTest, an odd
     * length or a non-hex digit throws a RuntimeException. A null string throws
     * NullPointerException at toCharArray.
     */
    private static byte[] bytes(String hex) {
        return WifiAdmin.decodeHex(hex.toCharArray());
    }

    /**
     * With uiThread = false, here and on every method below, the host runs the call off the UI
     * thread. ipport is "ip:port". Per WifiPrinterTest, the outcome arrives later as an event
     * whose obj is the status and whose arg1 is the type.
     */
    @UniJSMethod(uiThread = false)
    public void WIFILink(int type, String ipport) {
        wifi(type).WIFILink(ipport);
    }

    @UniJSMethod(uiThread = false)
    public void setTimeOut(int type, int nTimeOut) {
        wifi(type).setTimeOut(nTimeOut);
    }

    @UniJSMethod(uiThread = false)
    public boolean WIFIState(int type) {
        return wifi(type).WIFIState();
    }

    @UniJSMethod(uiThread = false)
    public String ReadStat(int type) {
        return wifi(type).ReadStat();
    }

    @UniJSMethod(uiThread = false)
    public String getWifiSSID(int type) {
        return wifi(type).getWifiSSID();
    }

    @UniJSMethod(uiThread = false)
    public boolean WFSend(int type, String hex) {
        return wifi(type).WFSend(bytes(hex));
    }

    @UniJSMethod(uiThread = false)
    public byte[] getMsg(int type) {
        return wifi(type).getMsg();
    }

    @UniJSMethod(uiThread = false)
    public byte[] readWifi(int type, String hex) {
        // Sends the decoded bytes and returns the reply in one call; with the echoing test
        // printer, "100401" gives back {0x10, 0x04, 0x01}.
        return wifi(type).readWifi(bytes(hex));
    }

    @UniJSMethod(uiThread = false)
    public void WIFIClose(int type) {
        wifi(type).WIFIClose();
    }

    @UniJSMethod(uiThread = false)
    public void WFOpen(int type) {
        wifi(type).WFOpen();
    }

    @UniJSMethod(uiThread = false)
    public void WFClose(int type) {
        wifi(type).WFClose();
    }

    @UniJSMethod(uiThread = false)
    public int WFStat(int type) {
        return wifi(type).WFStat();
    }

    @UniJSMethod(uiThread = false)
    public void scan(int type) {
        wifi(type).scan();
    }

    @UniJSMethod(uiThread = false)
    public String getScanResult(int type) {
        return wifi(type).getScanResult();
    }

    @UniJSMethod(uiThread = false)
    public void connect(int type) {
        wifi(type).connect();
    }

    @UniJSMethod(uiThread = false)
    public void disconnectWifi(int type) {
        wifi(type).disconnectWifi();
    }

    @UniJSMethod(uiThread = false)
    public void checkNetWorkState(int type) {
        wifi(type).checkNetWorkState();
    }

    @UniJSMethod(uiThread = false)
    public int getNetworkId(int type) {
        return wifi(type).getNetworkId();
    }

    @UniJSMethod(uiThread = false)
    public int getIPAddress(int type) {
        return wifi(type).getIPAddress();
    }

    @UniJSMethod(uiThread = false)
    public String getMacAddress(int type) {
        return wifi(type).getMacAddress();
    }

    @UniJSMethod(uiThread = false)
    public String getBSSID(int type) {
        return wifi(type).getBSSID();
    }

    @UniJSMethod(uiThread = false)
    public String getWifiInfo(int type) {
        return wifi(type).getWifiInfo();
    }

    @UniJSMethod(uiThread = false)
    public List<WifiConfiguration> getConfiguration(int type) {
        return wifi(type).getConfiguration();
    }

    /**
     * index picks an entry of the list getConfiguration returns. Per WifiNetworkTest, 0 enables
     * the first saved network, and an index past the end did not enable it.
     */
    @UniJSMethod(uiThread = false)
    public void connectConfiguration(int type, int index) {
        wifi(type).connectConfiguration(index);
    }

    @UniJSMethod(uiThread = false)
    public int addNetwork(int type, WifiConfiguration wcg) {
        return wifi(type).addNetwork(wcg);
    }

    @UniJSMethod(uiThread = false)
    public void creatWifiLock(int type) {
        wifi(type).creatWifiLock();
    }

    @UniJSMethod(uiThread = false)
    public void acquireWifiLock(int type) {
        wifi(type).acquireWifiLock();
    }

    @UniJSMethod(uiThread = false)
    public void releaseWifiLock(int type) {
        wifi(type).releaseWifiLock();
    }

    /**
     * USB methods take no type; all of them go to the one UsbAdmin. Per UsbPrinterTest, this opens
     * the printer when permission is already held, and DSUsbGetConnectStatus reports the outcome.
     */
    @UniJSMethod(uiThread = false)
    public void DSEnumDevices() {
        usb().DSEnumDevices();
    }

    @UniJSMethod(uiThread = false)
    public int DSUsbGetConnectStatus() {
        return usb().DSUsbGetConnectStatus();
    }

    @UniJSMethod(uiThread = false)
    public boolean sendMsg(int flag, String hex, int len) {
        return usb().sendMsg(flag, bytes(hex), len);
    }

    /**
     * length sizes a fresh receive buffer, so a script asks for at most that many bytes; per
     * UsbPrinterTest, this returns null after DSUsbClose.
     */
    @UniJSMethod(uiThread = false)
    public byte[] usbGetMsg(int flag, int length, int len) {
        return usb().getMsg(flag, new byte[length], len);
    }

    @UniJSMethod(uiThread = false)
    public boolean DSUsbClose() {
        return usb().DSUsbClose();
    }
}

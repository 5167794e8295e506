/*
 * Keeps a TCP socket link to a printer over Wi-Fi and wraps WifiManager queries for the device's
 * own Wi-Fi connection. WIFILink stores an "ip:port" string and starts a thread running mRunnable,
 * which opens the socket, keeps its streams in fields, sets isConnecting and posts a WIFI_STATE
 * message whose status code, print type in arg1 and READDATE text describe the outcome. WFSend,
 * readWifi and getMsg use those shared streams only while isConnecting is true, and WIFIClose
 * tears them down and posts STATE_DISCONNECT. The WifiInfo snapshot taken in the constructor, and
 * refreshed only by connect(), feeds the SSID, address and id getters.
 */
package com.fendario.print;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.pelrilia.uniplugin_print.Handler;
import com.pelrilia.uniplugin_print.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

public class WifiAdmin  {
    private final String TAG = "WifiAdmin";
    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;
    private List<ScanResult> listResult;
    private ScanResult mScanResult;
    private StringBuffer mStringBuffer = new StringBuffer();
    private List<WifiConfiguration> mWifiConfiguration;
    WifiManager.WifiLock mWifiLock;
    /**
     * Status codes carried in WIFI_STATE messages: the connect thread sends STATE_SUCCESS,
     * STATE_FAIL, IPORPORTNOTCORRECT or PORTNOTEXIT, and WIFIClose sends STATE_DISCONNECT.
     */
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_FAIL=2;
    public static final int IPORPORTNOTCORRECT = 3;
    public static final int PORTNOTEXIT = 4;
    public static final int STATE_DISCONNECT = 5;
    public static final int WIFI_STATE = 9;
    private final Handler mHandler;
    private Context context=null;
    private String ipaddress = null;
    /**
     * Set true only after the socket and both streams are obtained; WFSend and getMsg refuse to
     * touch the streams unless it is true, and it is written from the connect thread.
     */
    private  boolean isConnecting = false;
    private Socket mSocketClient = null;
    private Thread mThreadClient = null;
    /**
     * Last status text: the SSID, an exception message or a fixed code string; it goes out as
     * READDATE and is returned by ReadStat.
     */
    private String recvMessageClient="";
    private OutputStream ops = null;
    /**
     * Read timeout in milliseconds, applied through setSoTimeout when a socket is opened, so
     * setTimeOut affects only connections made after it is called.
     */
    private int timeout = 10 * 1000;

    /**
     * Shared receive buffer and the byte count of the last read into it; readWifi and getMsg both
     * fill it and reset count to 0 once they have copied the data out.
     */
    byte[] buffer = new byte[255];
    int count = 0;
    private int recevCount = 0;
    private InputStream is = null;
    private int mPrintType = 0;
    /**
     * On API 28 and up, fine location is requested with request code 200 if not yet granted; the
     * context is cast to Activity there, so it must be one on those versions.
     */
    public WifiAdmin(Context context,Handler handler, int type){
        this.context = context;
        this.mPrintType = type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
            }
        }
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Get WifiInfo
        mWifiInfo = mWifiManager.getConnectionInfo();
        mHandler = handler;
    }
    public void  WIFILink(String ipport)
    {
        // The runnable reads ipaddress, so it is set before the thread starts; each call starts a
        // new connect thread.
        ipaddress = new String(ipport);
        mThreadClient = new Thread(mRunnable);
        mThreadClient.start();
    }
    // Connects to "ip:port" and reports the result through mHandler
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            Message msg = null;
            // An empty address reports IPORPORTNOTCORRECT with payload "1" and opens nothing.
            if( ipaddress.length() <=0)
            {
                recvMessageClient = "1";
                isConnecting = false;
                msg = mHandler.obtainMessage(WIFI_STATE,IPORPORTNOTCORRECT);
                msg.arg1 = mPrintType;
                JSONObject Jobj = new JSONObject();
                Jobj.put("READDATE",recvMessageClient);
                msg.setData(Jobj);
                mHandler.sendMessage(msg);
            }
            else
            {
                int indexpos = ipaddress.indexOf(":");
                int len = ipaddress.length();
                if(   indexpos!= -1 && indexpos+1<len)
                {
                    String ipstr = ipaddress.substring(0, indexpos);
                    try {
                        // A non-numeric port throws NumberFormatException, which the catch below
                        // reports as STATE_FAIL.
                        int port = Integer.parseInt(ipaddress.substring(indexpos + 1));
                        Log.d(TAG,"IP:"+ipstr+":"+port);
                        // Any earlier socket is closed before the new one replaces it; the Socket
                        // constructor blocks until connected, and setSoTimeout then bounds only
                        // later reads.
                        if (mSocketClient != null) mSocketClient.close();
                        mSocketClient = new Socket(ipstr, port);
                        mSocketClient.setSoTimeout(timeout);
                        ops = mSocketClient.getOutputStream();
                        is = mSocketClient.getInputStream();
                        isConnecting = true;
                        // The success payload is the SSID from the WifiInfo snapshot, or "null"
                        // without one.
                        if(mWifiInfo==null)
                            recvMessageClient="null";
                        else
                            recvMessageClient = mWifiInfo.getSSID();
                        msg = mHandler.obtainMessage(WIFI_STATE, STATE_SUCCESS);
                        msg.arg1 = mPrintType;
                        JSONObject Jobj = new JSONObject();
                        Jobj.put("READDATE", recvMessageClient);
                        msg.setData(Jobj);
                        mHandler.sendMessage(msg);
                    } catch (Exception e) {
                        // Any failure reports STATE_FAIL with the exception text plus a newline as
                        // payload.
                        recvMessageClient = e.toString() + "\n";
                        isConnecting = false;
                        msg = mHandler.obtainMessage(WIFI_STATE, STATE_FAIL);
                        msg.arg1 = mPrintType;
                        JSONObject Jobj = new JSONObject();
                        Jobj.put("READDATE", recvMessageClient);
                        msg.setData(Jobj);
                        mHandler.sendMessage(msg);
                        // Only when the exception text names SocketTimeoutException are the
                        // streams and socket closed and nulled here.
                        if (e.toString().contains("SocketTimeoutException")) {
                            try {
                                isConnecting = false;
                                if (ops != null) {
                                    ops.close();
                                    ops = null;
                                }
                                if (is != null) {
                                    is.close();
                                    is = null;
                                }
                                if (mSocketClient != null) {
                                    mSocketClient.close();
                                    mSocketClient = null;
                                }

                            } catch (IOException eee) {
                                eee.printStackTrace();
                            }
                        }
                    }
                }
                else
                {
                    // No colon, or nothing after it, reports PORTNOTEXIT with payload " 1",
                    // leading space included.
                    recvMessageClient =  " 1";
                    msg = mHandler.obtainMessage(WIFI_STATE,PORTNOTEXIT);
                    msg.arg1 = mPrintType;
                    JSONObject Jobj = new JSONObject();
                    Jobj.put("READDATE",recvMessageClient);
                    msg.setData(Jobj);
                    mHandler.sendMessage(msg);
                    isConnecting = false;
                }
            }
        }
    };
    public boolean  WIFIState()
    {
        return  isConnecting;
    }
    /**
     * Flushes and closes the output, then the input, then the socket, and only then posts
     * STATE_DISCONNECT with the SSID; an IOException from any close skips the rest of that block
     * and the message, but the thread is still interrupted.
     */
    public void WIFIClose()
    {
        Message msg = null;
        try
        {
            if(ops!= null) {
                ops.flush();
                ops.close();
                ops=null;
            }
            if(is != null)
            {
                is.close();
                is = null;
            }
            if(mSocketClient!=null) {
                mSocketClient.close();
                mSocketClient = null;
            }
            isConnecting = false;
            msg = mHandler.obtainMessage(WIFI_STATE, STATE_DISCONNECT);
            msg.arg1 = mPrintType;
            recvMessageClient = mWifiInfo == null ? "null" : mWifiInfo.getSSID();
            JSONObject Jobj = new JSONObject();
            Jobj.put("READDATE",recvMessageClient);
            msg.setData(Jobj);
            mHandler.sendMessage(msg);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        if(mThreadClient!=null)
        {
            mThreadClient.interrupt();
            mThreadClient = null;
        }
    }
    /**
     * Returns the SSID only while a link is up and a snapshot exists, otherwise an empty string.
     */
    public String getWifiSSID(){
        if(isConnecting && mWifiInfo!=null){
           return  mWifiInfo.getSSID();
        }
        else {
            return "";
        }
    }
    protected String getIpAddress()
    {
        if(mWifiInfo==null)
            return "0";
        else
            return String.format("%d.%d.%d.%d",
                    (mWifiInfo.getIpAddress() & 0xff),
                    (mWifiInfo.getIpAddress() >>8 & 0xff),
                    (mWifiInfo.getIpAddress() >> 16 & 0xff),
                    (mWifiInfo.getIpAddress() >> 24 & 0xff));
    }
    public void setTimeOut(int nTimeOut)
    {
        timeout = nTimeOut;
    }
    public String ReadStat() {
        return recvMessageClient;
    }

    // Open Wifi
    public void WFOpen()
    {
        if (!mWifiManager.isWifiEnabled())
        {
            mWifiManager.setWifiEnabled(true);
        }
    }
    // Close Wifi
    public void WFClose()
    {
        // Drops the printer socket before turning the Wi-Fi radio off.
        WIFIClose();
        if (mWifiManager.isWifiEnabled())
        {
            mWifiManager.setWifiEnabled(false);
        }
    }
    public int WFStat()
    {
        return mWifiManager.getWifiState();
    }
    //scan Wifi info
    public void scan()
    {
        // startScan only requests a scan; getScanResults returns whatever results the system
        // currently holds, which may come from an earlier scan.
        mWifiManager.startScan();
        listResult = mWifiManager.getScanResults();
        mWifiConfiguration = mWifiManager.getConfiguredNetworks();
        if (listResult != null)
        {
            Log.i(TAG, "when this area have wifi please check sacn result");
        }
        else
        {
            Log.i(TAG, "when this area no wifi");
        }
    }
    /**
     * Builds a new text each call, one entry per result as "NO.1
     * :SSID->BSSID->capabilities->frequency->level->describeContents" followed by a blank line,
     * and logs it before returning it.
     */
    public String getScanResult()
    {
        if (mStringBuffer != null)
        {
            mStringBuffer = new StringBuffer();
        }
        scan();
        listResult = mWifiManager.getScanResults();
        if (listResult != null)
        {
            for (int i = 0; i < listResult.size(); i++)
            {
                mScanResult = listResult.get(i);
                mStringBuffer = mStringBuffer
                        .append("NO.")
                        .append((i + 1))
                        .append(" :")
                        .append(mScanResult.SSID).append("->")
                        .append(mScanResult.BSSID).append("->")
                        .append(mScanResult.capabilities).append("->")
                        .append(mScanResult.frequency).append("->")
                        .append(mScanResult.level).append("->")
                        .append(mScanResult.describeContents())
                        .append("\n\n");
            }
        }
        Log.i(TAG, mStringBuffer.toString());
        return mStringBuffer.toString();
    }
    /**
     * Only refreshes the WifiInfo snapshot the getters read; it joins no network.
     */
    public void connect()
    {
        mWifiInfo = mWifiManager.getConnectionInfo();
    }
    /**
     * Disables the network of the snapshot's id, disconnects, then clears the snapshot so the
     * getters fall back to "NULL" or 0.
     */
    public void disconnectWifi()
    {
        // With no WifiInfo no network is disabled.
        int netId = getNetworkId();
        if (mWifiInfo != null) mWifiManager.disableNetwork(netId);
        mWifiManager.disconnect();
        mWifiInfo = null;
    }
    public void checkNetWorkState()
    {
        if (mWifiInfo != null)
        {
            Log.i(TAG, "network normal");
        }
        else
        {
            Log.i(TAG, "network disconnect");
        }
    }
    /**
     * Gives 0 when there is no snapshot.
     */
    public int getNetworkId()
    {
        return mWifiInfo == null ? 0 : mWifiInfo.getNetworkId();
    }
    public int getIPAddress()
    {
        return (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
    }
    /**
     * mWifiLock is assigned only in creatWifiLock, so that must be called first.
     */
    public void acquireWifiLock()
    {
        mWifiLock.acquire();
    }
    public void releaseWifiLock()
    {
        // Releases only a held lock, so calling this when nothing is held does nothing.
        if (mWifiLock.isHeld())
        {
            mWifiLock.release();
        }
    }

    public void creatWifiLock()
    {
        mWifiLock = mWifiManager.createWifiLock("Test");
    }

    public List<WifiConfiguration> getConfiguration()
    {
        return mWifiConfiguration;
    }

    /**
     * The index refers to the configured-network list saved by the last scan(); an index past its
     * end is ignored, and true asks the system to try connecting.
     */
    public void connectConfiguration(int index)
    {
        if (index >= mWifiConfiguration.size())
        {
            return;
        }
        mWifiManager.enableNetwork(mWifiConfiguration.get(index).networkId, true);
    }

    public String getMacAddress()
    {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getMacAddress();
    }
    public String getBSSID()
    {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getBSSID();
    }
    public String getWifiInfo()
    {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.toString();
    }

    /**
     * Returns the id from WifiManager.addNetwork, which Android sets to -1 on failure;
     * enableNetwork is called with whatever id came back.
     */
    public int addNetwork(WifiConfiguration wcg)
    {

        int wcgID = mWifiManager.addNetwork(wcg);
        mWifiManager.enableNetwork(wcgID, true);


        return wcgID;
    }
    /**
     * Two hex characters make one byte, high nibble first, e.g. {'1','B'} gives (1 << 4) | 11 = 27
     * = 0x1B; odd length throws before any output is allocated.
     */
    public static byte[] decodeHex(char[] data) {
        int len = data.length;

        if ((len & 0x01) != 0) {
            throw new RuntimeException("Odd number of characters.");
        }

        byte[] out = new byte[len >> 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; j < len; i++) {
            int f = toDigit(data[j], j) << 4;
            j++;
            f = f | toDigit(data[j], j);
            j++;
            out[i] = (byte) (f & 0xFF);
        }

        return out;
    }


    /**
     * Character.digit takes both upper and lower case; anything else throws with the character and
     * its index.
     */
    protected static int toDigit(char ch, int index) {
        int digit = Character.digit(ch, 16);
        if (digit == -1) {
            throw new RuntimeException("Illegal hexadecimal character " + ch
                    + " at index " + index);
        }
        return digit;
    }
    /**
     * Copies the first len characters; len beyond the array length throws.
     */
    private String getInfoBuff(char[] buff, int len) {
        char[] temp = new char[len];
        int i;
        for (i = 0; i < len; i++)
        {
            temp[i] = buff[i];
        }
        return new String(temp);
    }
    /**
     * Sends the command, waits for a reply and returns a copy of the bytes read, or null if the
     * send fails, nothing arrives or an exception occurs.
     */
    public byte[] readWifi(byte[] command)
    {

        System.out.println("before read count="+count);
        if(!WFSend(command))
        {
            count=0;
            buffer = new byte[256];
            System.out.println("send failure...");
            return null;
        }
        else {
            try
            {
                int i = 0;
                // wait up to 30 * 100 ms for data to arrive
                for (i = 0; i < 30; i++) {
                    // Waits up to 30 × 100 ms = 3 s for the reply, then reads what has come in.
                    if (is.available() > 0) {
                        // One read takes at most buffer.length bytes; a longer reply stays in the
                        // stream for the next read.
                        count = is.read(buffer);
                        break;
                    }
                    else
                        Thread.sleep(100);
                }
                // count is 0 here when no data came within the wait, so the call returns null.
                if(count<=0)
                {
                    Log.d("Error",String.valueOf(count));
                    System.out.println("read failure...");
                    return null;
                }
                else {
                    System.out.println("read num:"+count);
                    byte[] readdata = new byte[count];
                    int k;
                    for(k=0;k<count;k++)
                    {
                        readdata[k] = buffer[k];
                    }
                    count=0;
                    return readdata;
                }
            }
            catch (Exception e) {
                count=0;
                System.out.println("readWifi:"+e.toString());
                return null;
            }
        }
    }
    /**
     * Blocks on a read bounded by the socket timeout and returns a copy of what arrived.
     */
    public byte[] getMsg(){
        if(isConnecting){
            try {

                count = is.read(buffer);
                if(count>0){
                    byte[] m_readdata = new byte[count];
                    int k;
                    for(k=0;k<count;k++)
                    {
                        m_readdata[k] = buffer[k];
                    }
                    // A fresh 255-byte buffer replaces the shared one after each successful read.
                    buffer = new byte[255];
                    count = 0;
                    return m_readdata;
                }
                else {
                    // At end of stream read returns -1 and the caller gets a single zero byte.
                    byte[] m_readdata = new byte[1];
                    return m_readdata;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The same single zero byte is returned when not connected or after an IOException,
        // including a read timeout.
        byte[] m_readdata = new byte[1];
        return m_readdata;
    }

    /**
     * Writes and flushes the whole array only while connected with a live socket and stream;
     * returns false otherwise or on IOException.
     */
    public boolean WFSend(byte[] str) {
        try {
            if (isConnecting && mSocketClient!=null && ops!=null) {
                ops.write(str);
                ops.flush();
            } else {
                return false;
            }
            return true;
        } catch (IOException e) {
            System.out.println("io:" + e.toString());
            e.printStackTrace();
            return false;
        }
    }
}

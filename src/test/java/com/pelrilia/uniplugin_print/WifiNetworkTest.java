/*
 * Checks the module's WiFi management calls against Robolectric's WifiManager shadow, all through
 * the printer type. It covers turning WiFi off and on, listing scan results, holding a WiFi lock
 * and enabling a saved network by index. The shadow both feeds inputs and reports state, so
 * assertions read what the module changed on the system service.
 */
package com.pelrilia.uniplugin_print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiNetworkTest {

    private static final int PRINTER = Const.PrintType.printer;
    private PrintModule module;
    private WifiManager wifiManager;
    private ShadowWifiManager wifi;

    @Before
    public void setUp() {
        RecordingHost host = new RecordingHost();
        module = host.module();
        wifiManager = host.getContext().getSystemService(WifiManager.class);
        wifi = shadowOf(wifiManager);
    }

    @Test
    public void turnsWifiOffAndOn() {
        module.WFClose(PRINTER);
        assertEquals(WifiManager.WIFI_STATE_DISABLED, module.WFStat(PRINTER));
        module.WFOpen(PRINTER);
        assertEquals(WifiManager.WIFI_STATE_ENABLED, module.WFStat(PRINTER));
    }

    @Test
    public void listsEachScanResultOnce() {
        // Entries are numbered from 1 as "NO.n :ssid->". The second call returning the same text
        // shows the list is rebuilt each time, not appended to.
        wifi.setScanResults(Arrays.asList(scanResult("shop"), scanResult("office")));
        String list = module.getScanResult(PRINTER);
        assertTrue(list, list.startsWith("NO.1 :shop->"));
        assertTrue(list, list.contains("NO.2 :office->"));
        assertEquals(list, module.getScanResult(PRINTER));
    }

    private static ScanResult scanResult(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    @Test
    public void holdsTheWifiLockUntilReleased() {
        module.creatWifiLock(PRINTER);
        module.acquireWifiLock(PRINTER);
        assertEquals(1, wifi.getActiveLockCount());
        module.releaseWifiLock(PRINTER);
        assertEquals(0, wifi.getActiveLockCount());
    }

    @Test
    public void connectsASavedNetwork() {
        WifiConfiguration shop = new WifiConfiguration();
        shop.SSID = "\"shop\"";
        int id = module.addNetwork(PRINTER, shop);
        // The network is disabled first so the later check can see connectConfiguration enable it.
        wifiManager.disableNetwork(id);
        module.scan(PRINTER);
        assertEquals(shop.SSID, module.getConfiguration(PRINTER).get(0).SSID);
        // Index 1 is past the one saved network and leaves it disabled; index 0 then enables it.
        module.connectConfiguration(PRINTER, 1);
        assertFalse(wifi.isNetworkEnabled(id));
        module.connectConfiguration(PRINTER, 0);
        assertTrue(wifi.isNetworkEnabled(id));
    }
}

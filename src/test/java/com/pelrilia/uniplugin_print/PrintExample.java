/*
 * Runs the module end to end by hand and prints results rather than asserting them. It builds a
 * Robolectric page and attaches the module, then drives a WiFi round trip and a USB round trip.
 * With no printer property, it starts a local echoing NetworkPrinter and uses that printer's
 * address. Otherwise it talks to the given ip:port and has no printer of its own to close. The hex
 * property sets the bytes sent on both paths.
 */
package com.pelrilia.uniplugin_print;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbManager;

import com.pelrilia.uniplugin_print.printers.NetworkPrinter;
import com.pelrilia.uniplugin_print.printers.UsbPrinterDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * Plays the uni-app host: a page, its instance and the module, called as a page script would.
 * mvn -B test -Dtest=PrintExample [-Dprinter=IP:PORT] [-Dhex=1b40]
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void run() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        PrintModule module = new PrintModule();
        module.mUniSDKInstance = new AbsSDKInstance(page);
        String hex = System.getProperty("hex", "1b40");
        String address = System.getProperty("printer");
        // printer stays null when an address was given, and both later null checks rely on that.
        NetworkPrinter printer = address == null ? new NetworkPrinter() : null;
        if (printer != null) {
            address = printer.address();
        }

        int type = Const.PrintType.printer;
        module.WIFILink(type, address);
        // Polls up to 100 times at 100 ms, about 10 seconds, because the link need not be up when
        // WIFILink returns; the loop stops as soon as the link is up.
        for (int i = 0; i < 100 && !module.WIFIState(type); i++) {
            Thread.sleep(100);
        }
        System.out.println("WIFIState: " + module.WIFIState(type));
        System.out.println("WFSend: " + module.WFSend(type, hex));
        System.out.println("getMsg: " + hex(module.getMsg(type)));
        System.out.println("readWifi: " + hex(module.readWifi(type, hex)));
        module.WIFIClose(type);
        if (printer != null) {
            printer.close();
        }

        // Registers the fake printer with permission already granted, so DSEnumDevices can open it
        // at once.
        shadowOf(page.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(UsbPrinterDevice.create(), true);
        module.DSEnumDevices();
        System.out.println("DSUsbGetConnectStatus: " + module.DSUsbGetConnectStatus());
        System.out.println("sendMsg: " + module.sendMsg(1, hex, 1000));
        // hex.length() / 2 asks for as many bytes as were sent; for example, "1b40" gives 2.
        System.out.println("usbGetMsg: " + hex(module.usbGetMsg(1, hex.length() / 2, 1000)));
        System.out.println("DSUsbClose: " + module.DSUsbClose());
    }

    private static String hex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}

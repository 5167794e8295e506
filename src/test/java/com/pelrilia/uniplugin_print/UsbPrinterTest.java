/*
 * Checks the module's USB path against the fake printer device and the connection shadow: opening,
 * sending, reading back, closing, permission and plug events. The shadow keeps what goes out and
 * hands it back on the next read, so reads equal sends. Each test gets a fresh host and module, so
 * every test starts without a UsbAdmin.
 */
package com.pelrilia.uniplugin_print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fendario.print.UsbAdmin;
import com.pelrilia.uniplugin_print.printers.UsbPrinterConnection;
import com.pelrilia.uniplugin_print.printers.UsbPrinterDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UsbPrinterTest {

    private static final int BULK = 1;
    private RecordingHost host;
    private PrintModule module;
    private ShadowUsbManager usb;
    private final UsbDevice printer = UsbPrinterDevice.create();

    @Before
    public void setUp() {
        host = new RecordingHost();
        module = host.module();
        usb = shadowOf(host.getContext().getSystemService(UsbManager.class));
    }

    @Test
    public void opensPrintsReadsAndClosesTwice() {
        usb.addOrUpdateUsbDevice(printer, true);
        // The loop runs twice to show that a closed device can be found and opened again, and that
        // each close leaves no connection open.
        for (int i = 0; i < 2; i++) {
            module.DSEnumDevices();
            assertEquals(UsbAdmin.CONNECT_SUCCESS, module.DSUsbGetConnectStatus());
            assertTrue(module.sendMsg(BULK, "1b40", 1000));
            assertArrayEquals(new byte[] {0x1b, 0x40}, module.usbGetMsg(BULK, 2, 1000));
            assertTrue(module.DSUsbClose());
            assertEquals(0, UsbPrinterConnection.openConnections());
            // After closing, a read gives null rather than stale bytes.
            assertNull(module.usbGetMsg(BULK, 2, 1000));
        }
    }

    @Test
    public void opensWhenThePermissionIsGranted() {
        // false means no permission yet, so enumeration alone ends in CONNECT_FAIL.
        usb.addOrUpdateUsbDevice(printer, false);
        module.DSEnumDevices();
        assertEquals(UsbAdmin.CONNECT_FAIL, module.DSUsbGetConnectStatus());
        // Imitates the system's permission reply. Idling the main looper delivers the broadcast,
        // and only after that does the status read CONNECT_SUCCESS.
        host.getContext().sendBroadcast(new Intent("com.android.usb_permission")
                .putExtra(UsbManager.EXTRA_DEVICE, printer)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(UsbAdmin.CONNECT_SUCCESS, module.DSUsbGetConnectStatus());
        assertTrue(module.DSUsbClose());
    }

    @Test
    public void reportsNoPrinterWithoutDevices() {
        // With no device added, the status is NOT_PRINTER rather than CONNECT_FAIL.
        module.DSEnumDevices();
        assertEquals(UsbAdmin.NOT_PRINTER, module.DSUsbGetConnectStatus());
    }

    @Test
    public void reportsAttachAndDetach() throws Exception {
        module.DSUsbGetConnectStatus(); // the first call creates the UsbAdmin, which listens for plugging
        host.getContext().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertPlug(1, host.next());
        host.getContext().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertPlug(0, host.next());
    }

    /**
     * Plug events use code 9, with arg1 set to 1 on attach and 0 on detach.
     */
    private static void assertPlug(int attached, Map<String, Object> event) {
        assertEquals(9, event.get("what"));
        assertEquals(attached, event.get("arg1"));
    }
}

// Stand-in for the USB printer (a device), as a Robolectric shadow of UsbDeviceConnection:
// what goes to an OUT endpoint is kept and handed back on the next IN transfer. It counts the
// connections that claimed an interface and were not closed.
package com.pelrilia.uniplugin_print.printers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

@Implements(UsbDeviceConnection.class)
public class UsbPrinterConnection extends ShadowUsbDeviceConnection {

    private static final Set<UsbPrinterConnection> open = new HashSet<>();
    private final ByteArrayOutputStream waiting = new ByteArrayOutputStream();

    @Resetter
    public static void reset() {
        open.clear();
    }

    public static int openConnections() {
        return open.size();
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        open.add(this);
        return super.claimInterface(intf, force);
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        intf.getId(); // as on a device, the interface's number is read
        return super.releaseInterface(intf);
    }

    @Implementation
    protected void close() {
        open.remove(this);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            waiting.write(buffer, offset, length);
            return length;
        }
        byte[] data = waiting.toByteArray();
        int n = Math.min(length, data.length);
        System.arraycopy(data, 0, buffer, offset, n);
        waiting.reset();
        waiting.write(data, n, data.length - n);
        return n;
    }
}

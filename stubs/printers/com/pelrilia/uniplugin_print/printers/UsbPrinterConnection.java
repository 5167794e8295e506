// Stand-in for the USB printer (a device), as a Robolectric shadow of UsbDeviceConnection:
// what goes to an OUT endpoint is kept and handed back on the next IN transfer.
package com.pelrilia.uniplugin_print.printers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;

@Implements(UsbDeviceConnection.class)
public class UsbPrinterConnection extends ShadowUsbDeviceConnection {

    private final ByteArrayOutputStream waiting = new ByteArrayOutputStream();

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

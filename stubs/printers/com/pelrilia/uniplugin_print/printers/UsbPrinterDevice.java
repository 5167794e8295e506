// Stand-in for the USB printer's descriptor (a device): vendor 0x08BD, interface 0 with a bulk
// OUT and IN endpoint, interface 1 with an interrupt OUT and IN endpoint.
package com.pelrilia.uniplugin_print.printers;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

public class UsbPrinterDevice {

    public static UsbDevice create() {
        UsbInterface bulk = new UsbInterface(0, 0, "print", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        bulk.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbInterface control = new UsbInterface(1, 0, "control", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        control.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {bulk, control});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x08BD, 0x1000, 0, 0, 0, "printer",
                "USB printer", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }
}

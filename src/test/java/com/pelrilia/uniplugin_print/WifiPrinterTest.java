/*
 * Checks the module's socket path against a local echoing NetworkPrinter, started fresh for each
 * test and closed after it. Status arrives as events whose what is WIFI_STATE, whose obj is the
 * status and whose arg1 is the print type, so tests wait on host.next() after WIFILink and
 * WIFIClose. Because the printer echoes, the bytes read back equal those sent.
 */
package com.pelrilia.uniplugin_print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fendario.print.WifiAdmin;
import com.pelrilia.uniplugin_print.printers.NetworkPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiPrinterTest {

    private static final int PRINTER = Const.PrintType.printer;
    private static final int RFID = Const.PrintType.rfid;
    private RecordingHost host;
    private PrintModule module;
    private NetworkPrinter printer;

    @Before
    public void setUp() throws IOException {
        host = new RecordingHost();
        module = host.module();
        printer = new NetworkPrinter();
    }

    @After
    public void tearDown() throws IOException {
        printer.close();
    }

    private static void assertStatus(int status, int type, Map<String, Object> event) {
        assertEquals(WifiAdmin.WIFI_STATE, event.get("what"));
        assertEquals(status, event.get("obj"));
        assertEquals(type, event.get("arg1"));
    }

    @Test
    public void connectsSendsReadsAndClosesWithTheTargetsType() throws Exception {
        // Uses the rfid type to show that events carry the type passed in, not a fixed one.
        module.WIFILink(RFID, printer.address());
        assertStatus(WifiAdmin.STATE_SUCCESS, RFID, host.next());
        module.WFSend(RFID, "1b40");
        // getMsg returns the echo, and printer.received() confirms the bytes really reached the
        // printer.
        assertArrayEquals(new byte[] {0x1b, 0x40}, module.getMsg(RFID));
        assertArrayEquals(new byte[] {0x1b, 0x40}, printer.received());
        module.WIFIClose(RFID);
        assertStatus(WifiAdmin.STATE_DISCONNECT, RFID, host.next());
    }

    @Test
    public void readWifiReturnsThePrintersReply() throws Exception {
        module.WIFILink(PRINTER, printer.address());
        // Waits for the link event before reading, so the read does not run ahead of the
        // connection.
        host.next();
        assertArrayEquals(new byte[] {0x10, 0x04, 0x01}, module.readWifi(PRINTER, "100401"));
    }

    @Test
    public void scriptCanSendOnTheSuccessEvent() throws Exception {
        BlockingQueue<Boolean> sent = new LinkedBlockingQueue<>();
        // This host's callback sends at once on any event, as a page script might. A true result
        // shows the link is already usable by the time the first event fires.
        module = new RecordingHost() {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                sent.add(module.WFSend(PRINTER, "1b40"));
            }
        }.module();
        module.WIFILink(PRINTER, printer.address());
        assertEquals(true, sent.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void refusesBadAddressesAndHex() throws Exception {
        // Three address faults give three statuses: an empty address gives IPORPORTNOTCORRECT, no
        // port gives PORTNOTEXIT, and a non-numeric port gives STATE_FAIL.
        module.WIFILink(PRINTER, "");
        assertStatus(WifiAdmin.IPORPORTNOTCORRECT, PRINTER, host.next());
        module.WIFILink(PRINTER, "localhost");
        assertStatus(WifiAdmin.PORTNOTEXIT, PRINTER, host.next());
        module.WIFILink(PRINTER, "localhost:port");
        assertStatus(WifiAdmin.STATE_FAIL, PRINTER, host.next());
        // Bad hex throws while the argument is decoded, before WifiAdmin is asked to send
        // anything.
        assertThrows(RuntimeException.class, () -> module.WFSend(PRINTER, "1b4"));
        assertThrows(RuntimeException.class, () -> module.WFSend(PRINTER, "1g"));
    }
}

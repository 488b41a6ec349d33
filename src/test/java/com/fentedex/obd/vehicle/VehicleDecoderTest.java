package com.fentedex.obd.vehicle;

import static com.fentedex.obd.Start.card;
import static com.fentedex.obd.Start.connect;
import static com.fentedex.obd.Start.launch;
import static com.fentedex.obd.Start.status;
import static org.junit.Assert.assertEquals;

import com.fentedex.obd.MainActivity;
import com.fentedex.obd.model.VehicleProfile;
import com.fentedex.obd.stubs.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class VehicleDecoderTest {
    /** A car that answers only its VIN: 2T1BR32E54C123456, whose maker the vPIC stand-in has no row for. */
    private static final String UNKNOWN_CAR = "0100: 41 00 00 00 00 00\n"
            + "0902: 49 02 01 32 54 31 42 52 33 32 45 35 34 43 31 32 33 34 35 36\n";

    @Test public void aVinTheServiceDoesNotKnowLeavesTheIdentityPending() throws Exception {
        MainActivity app = launch(UNKNOWN_CAR, "");
        connect(app);
        // The bitmap lists no PIDs, so no signals are discovered.
        assertEquals("Connected • 0 signals discovered", status(app));
        // Only the VIN and the protocol search mode are shown while the identity is pending.
        assertEquals("Vehicle identity pending\nVIN: 2T1BR32E54C123456\nProtocol: AUTO", card(app, "VEHICLE"));
    }

    @Test public void aServiceThatDoesNotAnswerLeavesTheConnectionUsable() throws Exception {
        MainActivity app = launch(Loopback.text("f150-5.4l.car"), "");
        // The port is bound and then released, so the address has nothing listening when decode
        // runs.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("fentedex.vpic.url", "http://127.0.0.1:" + closed.getLocalPort() + "/DecodeVinValues/");
        }
        connect(app);
        // Connecting still succeeds, with all 24 signals found, even though decoding failed.
        assertEquals("Connected • 24 signals discovered", status(app));
        assertEquals("Vehicle identity pending", card(app, "VEHICLE").split("\n")[0]);
    }

    @Test public void nullAndAbsentValuesStayEmpty() throws Exception {
        System.setProperty("fentedex.vpic.url", Loopback.serve("/vpic/", exchange -> new Loopback.Reply(200,
                "{\"Results\":[{\"ModelYear\":\"2009\",\"Make\":null,\"Model\":\"F-150 \"}]}")));
        VehicleProfile profile = new VehicleDecoder().decode("1FTPW14V09FA12345");
        assertEquals("2009", profile.year);
        // Null Make becomes "", the Model's trailing space is trimmed, and the missing BodyClass
        // becomes "".
        assertEquals("", profile.make);
        assertEquals("F-150", profile.model);
        assertEquals("", profile.bodyClass);
    }
}

package com.fentedex.obd.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the OBDLink MX adapter and the car behind it (a device that cannot be had here): a
 * plain ELM327 on the RFCOMM socket that Robolectric hands out. It answers AT commands as an ELM327
 * does (echo until ATE0, OK, its id for ATI, AUTO for ATDP unless the car names its protocol) and
 * OBD requests from a car that the run describes: lines of "request: reply" (see f150-5.4l.car),
 * with SEARCHING... before the first OBD reply,
 * NO DATA for what the car lacks, and the '>' prompt after every reply.
 */
public final class Elm327StandIn {
    private Elm327StandIn() {}

    /** Turns Bluetooth on and pairs the adapter under the given name; it answers from the car text. */
    public static BluetoothDevice pair(String name, String car) throws IOException {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:04:3E:4F:42:44");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        Map<String, List<String>> replies = new HashMap<>();
        for (String line : car.split("\n")) {
            if (line.isBlank() || line.startsWith("#")) continue;
            int colon = line.indexOf(':');
            replies.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>())
                    .add(line.substring(colon + 1).trim().replace('|', '\r'));
        }
        Thread elm = new Thread(() -> answer(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), replies), "ELM327 stand-in");
        elm.setDaemon(true);
        elm.start();
        return device;
    }

    private static void answer(InputStream commands, OutputStream out, Map<String, List<String>> car) {
        Map<String, Integer> turns = new HashMap<>();
        StringBuilder command = new StringBuilder();
        boolean echo = true, searched = false;
        try {
            for (int c; (c = commands.read()) != -1; ) {
                if (c != '\r') { command.append((char) c); continue; }
                String sent = command.toString();
                String request = sent.replace(" ", "").toUpperCase();
                command.setLength(0);
                List<String> answers = car.get(request);
                String reply;
                if (answers != null) reply = answers.get((turns.merge(request, 1, Integer::sum) - 1) % answers.size());
                else if (request.equals("ATZ") || request.equals("ATI")) reply = "ELM327 v1.5";
                else if (request.equals("ATDP")) reply = "AUTO";
                else if (request.startsWith("AT")) reply = "OK";
                else reply = "NO DATA";
                if (!request.startsWith("AT") && !searched) { searched = true; reply = "SEARCHING...\r" + reply; }
                if (request.equals("ATZ")) echo = true;
                String shown = (echo ? sent + "\r" : "") + reply + "\r\r>";
                if (request.equals("ATE0")) echo = false;
                out.write(shown.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException linkEnded) {
            // The app's side of the pipe is gone: the adapter stops answering.
        }
    }
}

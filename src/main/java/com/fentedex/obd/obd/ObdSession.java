/*
 * Manages one Bluetooth RFCOMM session with an ELM327 adapter and keeps every reading in one
 * shared VehicleSnapshot. connect resets that state, sets up the adapter, finds the supported
 * mode-01 PIDs by following the bitmap chain, and reads the vehicle's identity. refreshCodes,
 * refreshLive and runAutomatedTest then issue requests through send, which writes one command and
 * waits for the '>' prompt. Most paths finish with analyze, so the findings reflect the newest
 * data. The priorities list is built on the first code scan or live read and reused by later live
 * reads, while statistics keep accumulating until beginLiveCapture clears them.
 */
package com.fentedex.obd.obd;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.fentedex.obd.model.AutomatedTestResult;
import com.fentedex.obd.model.Dtc;
import com.fentedex.obd.model.LiveDatum;
import com.fentedex.obd.model.MonitorResult;
import com.fentedex.obd.model.SignalStats;
import com.fentedex.obd.model.VehicleSnapshot;
import com.fentedex.obd.units.UnitFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * One ELM327 link to the vehicle over Bluetooth RFCOMM, and the one snapshot that its reads fill.
 * Every test it runs only reads: nothing is written to the vehicle.
 */
public final class ObdSession {
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when the link is opened.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Long enough for the adapter's protocol search on the first OBD request. */
    private static final long REPLY_TIMEOUT_MS = 10000;
    /**
     * Limit handed to DiagnosticPlanner.prioritize whenever the live PID list is ranked.
     */
    private static final int LIVE_LIMIT = 16;
    /**
     * Passes a sampling test makes over its PIDs; each pass adds one reading per answering PID, so
     * a single test contributes up to 8 samples per signal.
     */
    private static final int SAMPLES = 8;
    /** The mode-01 PIDs each sampling test reads. */
    private static final Map<String, List<Integer>> SAMPLED = Map.of(
            "IDLE_STABILITY_SAMPLE", List.of(0x0C, 0x0D, 0x11),
            "FUEL_AIR_CORRELATION", List.of(0x06, 0x07, 0x08, 0x09, 0x0B, 0x10),
            "TEMPERATURE_CORRELATION", List.of(0x05, 0x0F, 0x46, 0x5C),
            "CHARGING_STABILITY", List.of(0x42, 0x0C));

    /**
     * Replaced by a new instance on each connect, so a reference taken earlier through snapshot()
     * keeps the previous vehicle's data.
     */
    private VehicleSnapshot snapshot = new VehicleSnapshot();
    /**
     * Used by HealthAnalyzer and by the test observations; a change appears at the next analyze or
     * test, not in findings already built.
     */
    private UnitFormatter.System units = UnitFormatter.System.US;
    /**
     * Null means no link: requireLink checks this field, and close nulls it together with both
     * streams.
     */
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Standard definitions whose PIDs appeared in the mode-01 bitmaps, in the table's iteration
     * order; cleared on every connect.
     */
    private final List<PidDefinition> supported = new ArrayList<>();
    /** Null until a code scan or the first live read ranks the supported PIDs. */
    private List<PidDefinition> priorities;

    public void setUnitSystem(UnitFormatter.System units) { this.units = units; }

    public VehicleSnapshot snapshot() { return snapshot; }

    /** Opens the link, sets up the ELM327 and reads the vehicle's identity and supported PIDs. */
    @SuppressWarnings("MissingPermission")
    public void connect(BluetoothDevice device) throws Exception {
        // Closes any earlier socket first, so calling connect again does not leave the previous
        // link open.
        close();
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        socket.connect();
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // Per-vehicle state is reset only after the socket connects, so a failed socket.connect
        // leaves the old snapshot in place.
        snapshot = new VehicleSnapshot();
        supported.clear();
        priorities = null;
        // Resets the adapter, turns echo off so replies do not repeat the command, and selects
        // automatic protocol search; all three replies are discarded.
        send("ATZ"); send("ATE0"); send("ATSP0");
        snapshot.adapter = send("ATI");
        // An empty frame suffix makes the chain send 0100, then 0120, 0140 and so on.
        Set<Integer> pids = supportedSet("01", "", ObdParser::supportedPids);
        // Asked after the first OBD request, once the automatic search has settled on a protocol.
        snapshot.protocol = send("ATDP");
        // Keeps only definitions whose PID was reported; the labels go into availableSignals in
        // the same order.
        for (PidDefinition d : PidDefinition.standard().values()) if (pids.contains(d.pid())) {
            supported.add(d);
            snapshot.availableSignals.add(d.label());
        }
        // Mode 09 info types 02, 04 and 0A; each parser is given the info type it expects in the
        // reply.
        snapshot.vin = ObdParser.parseVin(send("0902"));
        snapshot.calibrationId = ObdParser.parseMode09Ascii(send("0904"), 0x04);
        snapshot.ecuName = ObdParser.parseMode09Ascii(send("090A"), 0x0A);
    }

    public void close() {
        // A failing close is ignored, and the fields are cleared either way, so every later send
        // throws through requireLink.
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        socket = null; in = null; out = null;
    }

    /** Codes, readiness, freeze frame and Mode 06, then the live priorities and findings. */
    public VehicleSnapshot refreshCodes() throws Exception {
        // Stored, pending and permanent codes come from modes 03, 07 and 0A, whose replies start
        // with the mode plus 0x40. The same code can appear under several statuses and is kept
        // once for each.
        List<Dtc> codes = new ArrayList<>(ObdParser.parseDtcs(send("03"), 0x43, "stored"));
        codes.addAll(ObdParser.parseDtcs(send("07"), 0x47, "pending"));
        codes.addAll(ObdParser.parseDtcs(send("0A"), 0x4A, "permanent"));
        // The list is built completely before the snapshot is touched, so a send that throws
        // part-way leaves the previous codes in place.
        snapshot.codes.clear();
        snapshot.codes.addAll(codes);
        snapshot.readiness = ObdParser.parseReadiness(send("0101"));
        // Mode 02 requests carry a frame number, so the chain sends 020000, 022000 and so on.
        Set<Integer> frozen = supportedSet("02", "00", ObdParser::supportedFreezePids);
        snapshot.freezeFrame.clear();
        for (PidDefinition d : PidDefinition.standard().values()) if (frozen.contains(d.pid())) {
            // PID 0x0C, for example, becomes 020C00; a reply that cannot be parsed is skipped, not
            // stored.
            LiveDatum value = ObdParser.parseFreezePid(send("02%02X00".formatted(d.pid())), d);
            if (value != null) snapshot.freezeFrame.add(value);
        }
        readMonitors();
        // Ranking uses the codes just read, and later refreshLive calls reuse this list instead of
        // ranking without codes.
        priorities = DiagnosticPlanner.prioritize(supported, codes, LIVE_LIMIT);
        analyze();
        return snapshot;
    }

    /** Starts new capture statistics. */
    public void beginLiveCapture() { snapshot.signalStats.clear(); }

    /** Reads each prioritized PID once; the readings replace the live values. */
    public VehicleSnapshot refreshLive() throws Exception {
        // Checked before the lazy ranking, so a call without a link fails without building
        // priorities.
        requireLink();
        // Without an earlier code scan, the ranking runs with an empty code list.
        if (priorities == null) priorities = DiagnosticPlanner.prioritize(supported, List.of(), LIVE_LIMIT);
        // Live values are cleared first, so a PID that does not parse this round disappears
        // instead of showing an old value.
        snapshot.live.clear();
        read(priorities);
        return snapshot;
    }

    /** Runs one allow-listed read-only test; its samples go into the capture statistics. */
    public AutomatedTestResult runAutomatedTest(String id) throws Exception {
        requireLink();
        long start = System.currentTimeMillis();
        // The status stays "completed" unless a branch finds nothing to report.
        String status = "completed", observation;
        if (id.equals("REFRESH_DIAGNOSTICS")) {
            // Also replaces the codes, freeze frame and monitor results, and re-ranks the live
            // priorities.
            refreshCodes();
            observation = String.format(Locale.US, "%d code entries (%s); MIL %s; not ready: %s; %d freeze-frame values; %d Mode 06 results",
                    snapshot.codes.size(), snapshot.codes.stream().map(d -> d.code() + " " + d.status()).collect(Collectors.joining(", ")),
                    snapshot.readiness.milOn ? "on" : "off", snapshot.readiness.notReady.isEmpty() ? "none" : String.join(", ", snapshot.readiness.notReady),
                    snapshot.freezeFrame.size(), snapshot.monitorResults.size());
        } else if (id.equals("MISFIRE_MONITOR_REFRESH")) {
            // Rereads only the Mode 06 results; codes, freeze frame and priorities stay as they
            // were.
            readMonitors();
            analyze();
            // MIDs A1-AD are the misfire monitors: the whole engine, then cylinders 1 to 12.
            List<MonitorResult> misfire = snapshot.monitorResults.stream()
                    .filter(m -> m.monitorId().compareTo("MID A1") >= 0 && m.monitorId().compareTo("MID AD") <= 0)
                    .collect(Collectors.toList());
            // The range test compares text, so it relies on IDs having the form "MID XX"; "MID
            // A7", for example, sorts between A1 and AD.
            if (misfire.isEmpty()) { status = "not supported"; observation = "The ECU reported no Mode 06 misfire monitor results."; }
            else {
                // Picks the largest raw value, not the result furthest past its limit; on a tie
                // the earlier result is kept. get() cannot fail here because the list is not
                // empty.
                MonitorResult top = misfire.stream().max(Comparator.comparingInt(MonitorResult::value)).get();
                observation = String.format(Locale.US, "%d misfire monitor results, %d outside their limits; highest: %s, raw %d (limits %d–%d)",
                        misfire.size(), misfire.stream().filter(m -> !m.passed()).count(),
                        top.description().isBlank() ? top.monitorId() + " / " + top.testId() : top.description(), top.value(), top.minimum(), top.maximum());
            }
        } else {
            // Any ID that is neither of the two above nor a key of SAMPLED is rejected;
            // "CLEAR_CODES", for example, throws here.
            List<Integer> pids = SAMPLED.get(id);
            if (pids == null) throw new IllegalArgumentException("Unknown automated test " + id);
            // Narrows the test's PIDs to those the vehicle reported, in the order of supported.
            List<PidDefinition> defs = supported.stream().filter(d -> pids.contains(d.pid())).collect(Collectors.toList());
            // When none are supported, no request is sent and analyze does not run.
            for (int i = 0; i < SAMPLES && !defs.isEmpty(); i++) read(defs);
            List<String> lines = new ArrayList<>();
            for (PidDefinition d : defs) {
                // Statistics cover every sample since beginLiveCapture, so a PID read by an
                // earlier test averages over more than 8 samples (for example, 16 for engine speed
                // after both the idle and charging tests).
                SignalStats s = snapshot.signalStats.get(d.id());
                if (s == null) continue;
                // Statistics are stored in their own unit and converted only for display.
                var avg = UnitFormatter.display(s.average(), s.unit, units);
                lines.add(String.format(Locale.US, "%s averaged %.1f %s (%.1f–%.1f) over %d samples", s.label, avg.value(), avg.unit(),
                        UnitFormatter.display(s.min, s.unit, units).value(), UnitFormatter.display(s.max, s.unit, units).value(), s.count));
            }
            if (lines.isEmpty()) { status = "not supported"; observation = "The vehicle reported none of the signals this test samples."; }
            else observation = String.join("; ", lines);
        }
        // The elapsed time in milliseconds covers the whole test, including every adapter round
        // trip.
        return new AutomatedTestResult(id, status, observation, System.currentTimeMillis() - start);
    }

    /** Reads each PID once: each reading replaces that PID's live value and joins its statistics. */
    private void read(List<PidDefinition> defs) throws Exception {
        for (PidDefinition d : defs) {
            LiveDatum value = ObdParser.parsePid(send(d.command()), d);
            if (value == null) continue;
            // Keeps one live entry per PID; the new reading is moved to the end of the list.
            snapshot.live.removeIf(old -> old.pid().equals(value.pid()));
            snapshot.live.add(value);
            snapshot.signalStats.computeIfAbsent(value.pid(), pid -> new SignalStats(value)).add(value.value());
        }
        // Runs once per batch, not once per PID.
        analyze();
    }

    private void readMonitors() throws Exception {
        // Mode 06 bitmap chain: sends 0600, 0620 and so on.
        Set<Integer> mids = supportedSet("06", "", ObdParser::supportedMode06);
        snapshot.monitorResults.clear();
        // The vehicle profile decides which MIDs are queried and in what order; each one is sent
        // as, for example, 06A1, and every result is enriched with the profile.
        for (int mid : FordMode06.queryOrder(mids, FordMode06.applies(snapshot.profile)))
            for (MonitorResult m : ObdParser.parseMonitorResults(send("06%02X".formatted(mid))))
                snapshot.monitorResults.add(FordMode06.enrich(m, snapshot.profile));
    }

    private void analyze() {
        // Findings are rebuilt from scratch on every call, not merged with the earlier ones.
        snapshot.findings.clear();
        snapshot.findings.addAll(HealthAnalyzer.analyze(snapshot, units));
    }

    /** Follows a supported-bitmap chain (00, 20, 40, ...) while each range's last bit says the next exists. */
    private Set<Integer> supportedSet(String mode, String frame, BiFunction<String, Integer, Set<Integer>> parse) throws Exception {
        Set<Integer> all = new HashSet<>();
        // Covers at most eight ranges, 0x00 to 0xE0. For example, PID 0x42 is reached only if the
        // 0x00 range lists 0x20 and the 0x20 range lists 0x40.
        for (int base = 0; base < 0x100; base += 0x20) {
            Set<Integer> range = parse.apply(send(mode + "%02X".formatted(base) + frame), base);
            all.addAll(range);
            // Stops at the first range that does not report base + 0x20, and later ranges are
            // never asked.
            if (!range.contains(base + 0x20)) break;
        }
        return all;
    }

    private void requireLink() {
        if (socket == null) throw new IllegalStateException("no adapter connected; tap Connect first");
    }

    /** Sends one command and returns the reply up to the '>' prompt, failing once the time limit passes. */
    private String send(String command) throws Exception {
        // Without a link this throws IllegalStateException before either stream is used.
        requireLink();
        // The ELM327 treats a carriage return as the end of a command.
        out.write((command + "\r").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        StringBuilder reply = new StringBuilder();
        // The deadline is measured from the send, so the whole reply must arrive within 10
        // seconds.
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (true) {
            // Polls available() with 5 ms sleeps instead of a blocking read, which could not be
            // interrupted when the deadline passes.
            if (in.available() > 0) {
                int c = in.read();
                // The prompt itself is dropped, and only whitespace at the ends is trimmed; line
                // breaks inside multi-line replies remain.
                if (c == '>') return reply.toString().trim();
                // Each byte is taken as one character, matching the ASCII used for sending.
                reply.append((char) c);
            } else if (System.currentTimeMillis() > deadline) {
                throw new IOException("no reply from the adapter to " + command);
            } else Thread.sleep(5);
        }
    }
}

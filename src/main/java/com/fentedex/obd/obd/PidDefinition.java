/*
 * Builds an ordered table of standard OBD mode-01 parameters, each pairing a PID number with its
 * label, unit, expected data-byte count, display category, symptom tags and a function that turns
 * response data bytes into a number. standard() fills a LinkedHashMap keyed by PID through the add
 * helper, so iteration follows insertion order. A caller sends command() for a chosen definition
 * and passes the reply's data bytes to decode(), which yields a LiveDatum tagged with id().
 * Two-byte values are combined by the u16 and signed16 helpers.
 */
package com.fentedex.obd.obd;

import com.fentedex.obd.model.LiveDatum;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Definition of one standard mode-01 PID. */
public record PidDefinition(
        int pid,
        String label,
        String unit,
        int bytes,
        String category,
        /** Which symptom presets this PID is relevant for. */
        Set<String> relevance,
        /** Convert the data bytes (A..) into the real-world value. */
        Function<int[], Double> formula) {

    /**
     * Mode prefix plus two-digit uppercase hex PID, e.g. pid 0x0C gives "010C".
     */
    public String command() {
        return "01%02X".formatted(pid);
    }

    /**
     * Returns the same text as command(), so a LiveDatum's id matches the request string that
     * produced it.
     */
    public String id() {
        return "01%02X".formatted(pid);
    }

    /**
     * dataBytes holds only the data bytes A, B and so on; two-byte formulas read b[0] and b[1], so
     * a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public LiveDatum decode(int[] dataBytes) {
        return new LiveDatum(id(), label, category, formula.apply(dataBytes), unit);
    }

    private static void add(Map<Integer, PidDefinition> m, int pid, String label, String unit,
                            int bytes, String category, String relevance, Function<int[], Double> f) {
        // The comma-separated tags become an immutable set; spaces are not trimmed, a repeated tag
        // makes Set.of throw IllegalArgumentException, and reusing a PID replaces the earlier
        // entry.
        m.put(pid, new PidDefinition(pid, label, unit, bytes, category, Set.of(relevance.split(",")), f));
    }

    private static double u16(int[] b) {
        // Big-endian unsigned A*256+B, e.g. 0x1A,0xF8 gives 6904, which engine speed divides by 4
        // to 1726 rpm.
        return b[0] * 256.0 + b[1];
    }

    private static double signed16(int[] b) {
        int v = b[0] * 256 + b[1];
        // Two's complement: totals above 32767 wrap negative, e.g. 0xFF,0xFC gives 65532, then -4,
        // which evap pressure turns into -1 Pa.
        return v > 32767 ? v - 65536 : v;
    }

    /** The standard mode-01 PIDs with their decoders. */
    public static Map<Integer, PidDefinition> standard() {
        Map<Integer, PidDefinition> m = new LinkedHashMap<>();
        // Maps the byte range 0..255 onto 0..100 %, e.g. 128 gives about 50.2 %.
        add(m, 0x04, "Calculated engine load", "%", 1, "Engine", "CORE,MISFIRE,FUEL_AIR", b -> b[0] * 100.0 / 255.0);
        // Offset of -40 spans -40 °C at 0 up to 215 °C at 255.
        add(m, 0x05, "Coolant temperature", "°C", 1, "Temperatures", "CORE,MISFIRE,FUEL_AIR,EMISSIONS", b -> b[0] - 40.0);
        // Centred on 128: 128 gives 0 %, 0 gives -100 %, 255 about +99.2 %.
        add(m, 0x06, "Short-term fuel trim B1", "%", 1, "Fuel & air", "FUEL_AIR,MISFIRE", b -> b[0] / 1.28 - 100.0);
        add(m, 0x07, "Long-term fuel trim B1", "%", 1, "Fuel & air", "FUEL_AIR,MISFIRE", b -> b[0] / 1.28 - 100.0);
        add(m, 0x08, "Short-term fuel trim B2", "%", 1, "Fuel & air", "FUEL_AIR,MISFIRE", b -> b[0] / 1.28 - 100.0);
        add(m, 0x09, "Long-term fuel trim B2", "%", 1, "Fuel & air", "FUEL_AIR,MISFIRE", b -> b[0] / 1.28 - 100.0);
        add(m, 0x0A, "Fuel pressure", "kPa", 1, "Fuel & air", "FUEL_AIR", b -> b[0] * 3.0);
        add(m, 0x0B, "Intake manifold pressure", "kPa", 1, "Fuel & air", "CORE,FUEL_AIR,MISFIRE", b -> (double) b[0]);
        add(m, 0x0C, "Engine speed", "rpm", 2, "Engine", "CORE,MISFIRE,SPEED_IDLE", b -> u16(b) / 4.0);
        add(m, 0x0D, "Vehicle speed", "km/h", 1, "Motion", "CORE,SPEED_IDLE,TRANSMISSION", b -> (double) b[0]);
        add(m, 0x0E, "Timing advance", "°", 1, "Engine", "MISFIRE,FUEL_AIR", b -> b[0] / 2.0 - 64.0);
        add(m, 0x0F, "Intake air temperature", "°C", 1, "Temperatures", "CORE,FUEL_AIR,MISFIRE", b -> b[0] - 40.0);
        add(m, 0x10, "Mass air flow", "g/s", 2, "Fuel & air", "CORE,FUEL_AIR,MISFIRE", b -> u16(b) / 100.0);
        add(m, 0x11, "Throttle position", "%", 1, "Driver demand", "CORE,SPEED_IDLE,FUEL_AIR", b -> b[0] * 100.0 / 255.0);

        // Eight sensors: n/4 picks the bank and n%4 the sensor, so 0x19 (n=5) is B2S2; only byte A
        // is read, at 0.005 V per count, and the second byte is ignored.
        for (int pid = 0x14; pid <= 0x1B; pid++) {
            int n = pid - 0x14;
            add(m, pid, "Oxygen sensor B" + (n / 4 + 1) + "S" + (n % 4 + 1), "V", 2, "Emissions", "FUEL_AIR,EMISSIONS,MISFIRE", b -> b[0] / 200.0);
        }

        add(m, 0x1F, "Run time since start", "s", 2, "Trip", "CORE", PidDefinition::u16);
        add(m, 0x21, "Distance with MIL on", "km", 2, "Diagnostics", "EMISSIONS", PidDefinition::u16);
        add(m, 0x23, "Fuel rail pressure", "kPa", 2, "Fuel & air", "FUEL_AIR", b -> u16(b) * 10.0);
        add(m, 0x2C, "Commanded EGR", "%", 1, "Emissions", "EMISSIONS", b -> b[0] * 100.0 / 255.0);
        add(m, 0x2D, "EGR error", "%", 1, "Emissions", "EMISSIONS", b -> b[0] / 1.28 - 100.0);
        add(m, 0x2E, "Commanded evaporative purge", "%", 1, "Emissions", "EMISSIONS", b -> b[0] * 100.0 / 255.0);
        add(m, 0x2F, "Fuel tank level", "%", 1, "Fuel & air", "CORE,EMISSIONS", b -> b[0] * 100.0 / 255.0);
        add(m, 0x30, "Warm-ups since codes cleared", "", 1, "Diagnostics", "CORE,EMISSIONS", b -> (double) b[0]);
        add(m, 0x31, "Distance since codes cleared", "km", 2, "Diagnostics", "CORE,EMISSIONS", PidDefinition::u16);
        add(m, 0x32, "Evap system vapor pressure", "Pa", 2, "Emissions", "EMISSIONS", b -> signed16(b) / 4.0);
        add(m, 0x33, "Barometric pressure", "kPa", 1, "Fuel & air", "FUEL_AIR", b -> (double) b[0]);

        // Four sensors: n/2 picks the bank and n%2 the sensor, so 0x3E (n=2) is B2S1.
        for (int pid = 0x3C; pid <= 0x3F; pid++) {
            int n = pid - 0x3C;
            add(m, pid, "Catalyst temperature B" + (n / 2 + 1) + "S" + (n % 2 + 1), "°C", 2, "Emissions", "EMISSIONS", b -> u16(b) / 10.0 - 40.0);
        }

        add(m, 0x42, "Control module voltage", "V", 2, "Electrical", "CORE,ELECTRICAL", b -> u16(b) / 1000.0);
        // 32768 decodes to exactly 1.0.
        add(m, 0x44, "Commanded equivalence ratio", "λ", 2, "Fuel & air", "FUEL_AIR,EMISSIONS", b -> u16(b) / 32768.0);
        add(m, 0x45, "Relative throttle position", "%", 1, "Driver demand", "SPEED_IDLE,FUEL_AIR", b -> b[0] * 100.0 / 255.0);
        add(m, 0x46, "Ambient air temperature", "°C", 1, "Temperatures", "CORE", b -> b[0] - 40.0);
        add(m, 0x47, "Absolute throttle position B", "%", 1, "Driver demand", "SPEED_IDLE", b -> b[0] * 100.0 / 255.0);
        add(m, 0x4B, "Commanded throttle actuator", "%", 1, "Driver demand", "SPEED_IDLE,FUEL_AIR", b -> b[0] * 100.0 / 255.0);
        add(m, 0x4C, "Time with MIL on", "min", 2, "Diagnostics", "EMISSIONS", PidDefinition::u16);
        add(m, 0x4D, "Time since codes cleared", "min", 2, "Diagnostics", "CORE", PidDefinition::u16);
        add(m, 0x52, "Ethanol fuel percentage", "%", 1, "Fuel & air", "FUEL_AIR", b -> b[0] * 100.0 / 255.0);
        add(m, 0x5C, "Engine oil temperature", "°C", 1, "Temperatures", "CORE,MISFIRE", b -> b[0] - 40.0);
        add(m, 0x5E, "Engine fuel rate", "L/h", 2, "Fuel & air", "FUEL_AIR", b -> u16(b) / 20.0);
        // Offset of -125, so a byte of 125 means 0 % torque.
        add(m, 0x61, "Driver demand torque", "%", 1, "Engine", "TRANSMISSION,SPEED_IDLE", b -> b[0] - 125.0);
        add(m, 0x62, "Actual engine torque", "%", 1, "Engine", "TRANSMISSION,SPEED_IDLE", b -> b[0] - 125.0);
        add(m, 0x63, "Engine reference torque", "Nm", 2, "Engine", "TRANSMISSION", PidDefinition::u16);
        // A new map is built on every call, so changes a caller makes do not reach later calls.
        return m;
    }
}

/*
 * Adapts Mode 06 monitor results for vehicles whose profile make is Ford. applies checks the make,
 * queryOrder picks which supported monitor IDs to request and in what order, and enrich attaches a
 * description and unit to results whose monitor and test IDs match known misfire entries,
 * returning every other result unchanged.
 */
package com.fentedex.obd.obd;

import com.fentedex.obd.model.MonitorResult;
import com.fentedex.obd.model.VehicleProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** Ford-specific presentation for SAE-standard Mode 06 test results. */
public final class FordMode06 {
    private FordMode06() {}

    public static boolean applies(VehicleProfile profile) {
        // Surrounding spaces and letter case are ignored, and a null profile or make counts as not
        // Ford.
        return profile != null && profile.make != null && profile.make.trim().equalsIgnoreCase("Ford");
    }

    /** Drops MIDs that are multiples of 0x20 and, for Ford, orders the cylinder misfire monitors first. */
    public static List<Integer> queryOrder(Set<Integer> supported, boolean ford) {
        final List<Integer> mids = new ArrayList<>();
        // In Mode 06, MIDs 0x00, 0x20, 0x40 and so on ask which MIDs are supported rather than
        // returning test results.
        for (final int mid : supported) if (mid % 0x20 != 0) mids.add(mid);
        mids.sort(Comparator.comparingInt((Integer mid) ->
                ford && mid >= 0xA1 && mid <= 0xAD ? 0 : 1).thenComparingInt(mid -> mid));
        return mids;
    }

    public static MonitorResult enrich(MonitorResult raw, VehicleProfile profile) {
        if (!applies(profile)) return raw;
        // An ID that cannot be parsed becomes -1, which matches no branch, so the raw result comes
        // back unchanged.
        final int mid = parseHex(raw.monitorId()), tid = parseHex(raw.testId());
        String description = "", unit = "";
        if (mid == 0xA1) {
            if (tid == 0x80) { description = "Total-engine catalyst-damage misfire rate (updated every 200 revolutions)"; unit = "percent"; }
            else if (tid == 0x81) { description = "Total-engine emissions-threshold misfire rate (updated every 1,000 revolutions)"; unit = "percent"; }
            else if (tid == 0x82) { description = "Highest catalyst-damage misfire rate recorded"; unit = "percent"; }
            else if (tid == 0x83) { description = "Highest emissions-threshold misfire rate recorded"; unit = "percent"; }
            else if (tid == 0x84) { description = "Catalyst temperature associated with the misfire monitor"; unit = "temperature"; }
        } else if (mid >= 0xA2 && mid <= 0xAD) {
            // MID 0xA2 gives cylinder 1 and 0xAD gives cylinder 12.
            final int cylinder = mid - 0xA1;
            if (tid == 0x0B) { description = "Cylinder " + cylinder + " EWMA misfire result over the previous 10 driving cycles"; unit = "events"; }
            else if (tid == 0x0C) { description = "Cylinder " + cylinder + " misfire result for the current/most recent driving cycle"; unit = "events"; }
            else if (tid == 0x80) { description = "Cylinder " + cylinder + " catalyst-damage misfire rate"; unit = "percent"; }
            else if (tid == 0x81) { description = "Cylinder " + cylinder + " emissions-threshold misfire rate"; unit = "percent"; }
        }
        // A MID in range with an unlisted TID also leaves the description blank and returns the
        // original object.
        if (description.isBlank()) return raw;
        return new MonitorResult(raw.monitorId(), raw.testId(), raw.unitsAndScalingId(), raw.value(),
                raw.minimum(), raw.maximum(), description, unit);
    }

    private static int parseHex(String value) {
        // Only the text after the last space is parsed, so "MID A3" yields 0xA3 and a value with
        // no spaces is parsed whole.
        final int at = value.lastIndexOf(' ');
        final String hex = at >= 0 ? value.substring(at + 1) : value;
        try { return Integer.parseInt(hex, 16); } catch (final NumberFormatException e) { return -1; }
    }
}

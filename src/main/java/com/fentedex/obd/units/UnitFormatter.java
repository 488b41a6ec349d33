/*
 * Converts a metric value and unit into the chosen display system: METRIC returns it unchanged,
 * while US maps recognized unit strings to imperial ones by a fixed factor or, for temperature,
 * the Fahrenheit formula.
 */
package com.fentedex.obd.units;

import com.fentedex.obd.model.LiveDatum;

/**
 * Converts live data into the user's chosen display system.
 *
 * <p>Values are stored metric (matching OBD defaults); this converts them
 * for display only.
 */
public final class UnitFormatter {
    public enum System {US, METRIC}

    public record DisplayValue(double value, String unit) {}

    private UnitFormatter() {}

    public static DisplayValue display(LiveDatum datum, System system) {
        return display(datum.value(), datum.unit(), system);
    }

    public static DisplayValue display(double value, String metricUnit, System system) {
        if (system == System.METRIC) return new DisplayValue(value, metricUnit);
        return switch (metricUnit) {
            // Two spellings of the Celsius label are accepted; e.g. 90 °C gives 90*9/5+32 = 194
            // °F.
            case "°C", "Â°C" -> new DisplayValue(value * 9 / 5 + 32, "°F");
            case "km/h" -> new DisplayValue(value * 0.621371, "mph");
            case "km" -> new DisplayValue(value * 0.621371, "mi");
            case "kPa" -> new DisplayValue(value * 0.1450377, "psi");
            case "g/s" -> new DisplayValue(value * 0.132277, "lb/min");
            case "Pa" -> new DisplayValue(value * 0.00401463, "inH₂O");
            case "L/h" -> new DisplayValue(value * 0.264172, "gal/h");
            case "Nm" -> new DisplayValue(value * 0.737562, "lb-ft");
            // Units with no US form, such as %, rpm, V, λ or the empty unit, pass through
            // unchanged.
            default -> new DisplayValue(value, metricUnit);
        };
    }
}

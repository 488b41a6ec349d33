package com.fentedex.obd.stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the NHTSA vPIC service's DecodeVinValues (a public service that no run may reach):
 * a plain HTTP server on loopback that decodes the VIN itself. The model year comes from the 10th
 * character (the 7th, a letter from 2010 on, tells the 30-year cycle), the maker from the WMI, and
 * the rest from vpic-table.tsv keyed by WMI and VDS. A VIN with no row gets empty values.
 */
public final class VpicStandIn {
    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";
    private static final String[] FIELDS = {"ModelYear", "Make", "Model", "Trim", "EngineModel", "EngineCylinders",
            "DisplacementL", "FuelTypePrimary", "DriveType", "TransmissionStyle", "BodyClass"};

    private VpicStandIn() {}

    /** Returns the address to put before the VIN. */
    public static String serve() throws IOException {
        Map<String, Map<String, String>> table = new HashMap<>();
        for (String line : Loopback.text("vpic-table.tsv").split("\n")) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\t");
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 1; i < cells.length; i++) row.put(cells[i].substring(0, cells[i].indexOf('=')), cells[i].substring(cells[i].indexOf('=') + 1));
            table.put(cells[0], row);
        }
        return Loopback.serve("/api/vehicles/DecodeVinValues/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String vin = path.substring(path.lastIndexOf('/') + 1).toUpperCase();
            JSONObject result = new JSONObject().put("VIN", vin);
            for (String field : FIELDS) result.put(field, "");
            Map<String, String> row = vin.length() == 17 ? table.get(vin.substring(0, 8)) : null;
            if (row != null) {
                int year = 1980 + YEAR_CODES.indexOf(vin.charAt(9)) + (Character.isLetter(vin.charAt(6)) ? 30 : 0);
                result.put("ModelYear", String.valueOf(year));
                for (var e : table.getOrDefault(vin.substring(0, 3), Map.of()).entrySet()) result.put(e.getKey(), e.getValue());
                for (var e : row.entrySet()) result.put(e.getKey(), e.getValue());
            }
            return new Loopback.Reply(200, new JSONObject().put("Count", 1).put("Results", new JSONArray().put(result)).toString());
        });
    }
}

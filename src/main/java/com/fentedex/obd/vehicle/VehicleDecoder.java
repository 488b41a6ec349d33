/*
 * Fetches the vPIC decode JSON for a VIN over HTTP and copies eleven fields from the first entry
 * of Results into a new VehicleProfile. Every field is a trimmed string, and an absent or null
 * value becomes empty.
 */
package com.fentedex.obd.vehicle;

import com.fentedex.obd.BuildConfig;
import com.fentedex.obd.model.VehicleProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Decodes a VIN through the NHTSA vPIC DecodeVinValues service. The system property
 * fentedex.vpic.url, when set, replaces the service address.
 */
public final class VehicleDecoder {
    /** Throws when the service cannot be reached or answers with an error. */
    public VehicleProfile decode(String vin) throws Exception {
        // The VIN is appended URL-encoded and followed by ?format=json, so the base must end with
        // a path separator, for example ".../DecodeVinValues/".
        String base = System.getProperty("fentedex.vpic.url", BuildConfig.VPIC_DECODE_URL);
        HttpURLConnection c = (HttpURLConnection)
                new URL(base + URLEncoder.encode(vin, "UTF-8") + "?format=json").openConnection();
        // Waits up to 10 s to connect and 30 s for each read.
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        StringBuilder body = new StringBuilder();
        // getInputStream throws on an HTTP error status, so an error body is never parsed.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            // Lines are joined without separators, which does not affect the JSON.
            for (String line; (line = in.readLine()) != null; ) body.append(line);
        }
        // An empty Results array makes this throw.
        JSONObject r = new JSONObject(body.toString()).getJSONArray("Results").getJSONObject(0);
        VehicleProfile p = new VehicleProfile();
        p.year = value(r, "ModelYear");
        p.make = value(r, "Make");
        p.model = value(r, "Model");
        p.trim = value(r, "Trim");
        p.engine = value(r, "EngineModel");
        p.cylinders = value(r, "EngineCylinders");
        p.displacementLiters = value(r, "DisplacementL");
        p.fuelType = value(r, "FuelTypePrimary");
        p.driveType = value(r, "DriveType");
        p.transmission = value(r, "TransmissionStyle");
        p.bodyClass = value(r, "BodyClass");
        return p;
    }

    /** An absent or null value stays "". */
    private static String value(JSONObject r, String key) {
        // isNull is true both for a missing key and for JSON null; other values are converted to
        // text with surrounding spaces removed.
        return r.isNull(key) ? "" : r.optString(key).trim();
    }
}

/*
 * Holds vehicle attributes as strings defaulting to empty and builds display text from them.
 * Fields must stay non-null, since several methods call isBlank on them.
 */
package com.fentedex.obd.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class VehicleProfile {
    public String year = "";
    public String make = "";
    public String model = "";
    public String trim = "";
    public String engine = "";
    public String cylinders = "";
    public String displacementLiters = "";
    public String fuelType = "";
    public String driveType = "";
    public String transmission = "";
    public String bodyClass = "";
    /**
     * Counts as decoded if any of year, make or model is non-blank; trim or engine details alone
     * don't count.
     */
    public boolean isDecoded() { return !make.isBlank() || !model.isBlank() || !year.isBlank(); }
    public String title() {
        // Collapsing whitespace removes gaps left by blank parts: year 2015, blank make and model
        // Civic give "2015 Civic"; all blank gives the fallback.
        String value = String.join(" ", year, make, model, trim).replaceAll("\\s+", " ").trim();
        return value.isBlank() ? "Vehicle detected" : value;
    }

    public String engineDescription() {
        // An explicit engine string wins; otherwise 2.0, 4 and Gasoline build "2.0L 4 cylinder
        // Gasoline", and all blank yields an empty string.
        if (!engine.isBlank()) return engine;
        return String.join(" ",
                displacementLiters.isBlank() ? "" : displacementLiters + "L",
                cylinders.isBlank() ? "" : cylinders + " cylinder",
                fuelType
        ).replaceAll("\\s+", " ").trim();
    }

    public VehicleProfile copy() {
        VehicleProfile p = new VehicleProfile();
        p.year = year;
        p.make = make;
        p.model = model;
        p.trim = trim;
        p.engine = engine;
        p.cylinders = cylinders;
        p.displacementLiters = displacementLiters;
        p.fuelType = fuelType;
        p.driveType = driveType;
        p.transmission = transmission;
        p.bodyClass = bodyClass;
        return p;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("year", year).put("make", make).put("model", model).put("trim", trim)
                .put("engine", engineDescription())
                .put("cylinders", cylinders)
                .put("displacement_liters", displacementLiters)
                .put("fuel_type", fuelType)
                .put("drive_type", driveType)
                .put("transmission", transmission)
                .put("body_class", bodyClass);
    }
}

/*
 * Mutable readiness summary whose public fields callers fill in directly; copy returns an object
 * with new lists, so later list changes on either side don't reach the other.
 */
package com.fentedex.obd.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReadinessStatus {
    public boolean available;
    public boolean milOn;
    public int ecuDtcCount;
    /**
     * Each list serialises as a JSON array in insertion order; nothing stops one name from
     * appearing in more than one list.
     */
    public final List<String> ready = new ArrayList<>();
    public final List<String> notReady = new ArrayList<>();
    public final List<String> unsupported = new ArrayList<>();
    public ReadinessStatus copy() {
        ReadinessStatus r = new ReadinessStatus();
        r.available = available;
        r.milOn = milOn;
        r.ecuDtcCount = ecuDtcCount;
        r.ready.addAll(ready);
        r.notReady.addAll(notReady);
        r.unsupported.addAll(unsupported);
        return r;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("available", available)
                .put("mil_on", milOn)
                .put("ecu_dtc_count", ecuDtcCount)
                .put("ready", new JSONArray(ready))
                .put("not_ready", new JSONArray(notReady))
                .put("unsupported", new JSONArray(unsupported));
    }
}

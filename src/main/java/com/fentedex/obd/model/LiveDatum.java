package com.fentedex.obd.model;

/**
 * One numeric reading tagged with pid, label, category and unit.
 */
public record LiveDatum(String pid, String label, String category, double value, String unit) {}

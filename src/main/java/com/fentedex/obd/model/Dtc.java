package com.fentedex.obd.model;

/**
 * Pairs a code string with a status string and adds no behaviour.
 */
public record Dtc(String code, String status) {}

/*
 * Declares an empty final class with no fields or methods.
 */
package com.fentedex.obd.obd;

public final class FordMode06$$ExternalSyntheticBackport0 {}

/*
 * Declares an empty final class with no members or behavior.
 */
package com.fentedex.obd;

public final class MainActivity$$ExternalSyntheticBackport0 {}

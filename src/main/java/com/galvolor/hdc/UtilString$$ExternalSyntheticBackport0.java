/*
 * Declares an empty final class with no members.
 */
package com.galvolor.hdc;

public final class UtilString$$ExternalSyntheticBackport0 {}

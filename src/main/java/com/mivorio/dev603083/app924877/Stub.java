/*
 * Declares an empty final class with no members.
 */
package com.mivorio.dev603083.app924877;

public final class Stub {
}

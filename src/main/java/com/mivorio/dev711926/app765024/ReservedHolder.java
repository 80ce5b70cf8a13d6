/*
 * Declares an empty public final class with no members or behaviour.
 */
package com.mivorio.dev711926.app765024;

public final class ReservedHolder {
}

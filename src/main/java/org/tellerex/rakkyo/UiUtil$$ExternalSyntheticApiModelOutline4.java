/*
 * Declares an empty abstract class with no members or behavior.
 */
package org.tellerex.rakkyo;

public abstract class UiUtil$$ExternalSyntheticApiModelOutline4 {
}

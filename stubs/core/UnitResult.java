/*
 * Stand-in for the recording library's result type (no registry serves the library): a callback
 * that has nothing to report returns null of this type.
 */
package core;

public final class UnitResult {
    private UnitResult() {
    }
}

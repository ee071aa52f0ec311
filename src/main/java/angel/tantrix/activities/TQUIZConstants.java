/*
 * Declares an empty final class with no fields or methods.
 */
package angel.tantrix.activities;

public final class TQUIZConstants {
}

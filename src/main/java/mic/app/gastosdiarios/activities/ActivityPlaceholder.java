/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package mic.app.gastosdiarios.activities;

public final class ActivityPlaceholder {
}

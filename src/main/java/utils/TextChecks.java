/*
 * True only for non-null text with something left after trimming.
 */
package utils;

public class TextChecks {

    /** Not null and not blank. */
    public static boolean hasText(String text) {
        return text != null && !text.trim().isEmpty();
    }
}

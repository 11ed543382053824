/*
 * Holds constant user-facing strings, grouped in nested classes that cannot be instantiated.
 */
package us.music;

/**
 * Fixed message texts.
 */
public final class Messages {
    private Messages() {
    }

    public static final class Errors {
        public static final String appNotFound = "App not found";

        private Errors() {
        }
    }
}

package com.dalbelix.compiler;

/**
 * Class for methods to query the current system.
 */
public final class Systems {

    private Systems() {
        // static class
    }

    /**
     * Read once when the class loads.
     */
    private static String _osName = System.getProperty("os.name");
    /**
     * The prefix match is case sensitive and covers only Mac and Linux; all other system names
     * give false.
     */
    private static boolean _isUnix =
            _osName.startsWith("Mac") || _osName.startsWith("Linux");

    public static boolean isUnix() {
        return _isUnix;
    }
}

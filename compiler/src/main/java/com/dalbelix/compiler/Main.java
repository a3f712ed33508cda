package com.dalbelix.compiler;

import com.dalbelix.common.VersionNumber;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Main {
    static {
        // Static blocks run in textual order, so this logging choice is set before the manifest is
        // read below.
        System.setProperty("org.apache.commons.logging.Log",
                           "org.apache.commons.logging.impl.Jdk14Logger");
    }

    private static final String _buildNumber;
    private static final VersionNumber _version;

    static {
        // This assumes the class was loaded from a jar. The manifest is read from that jar through
        // a jar: URL, and any failure aborts class initialization.
        String jarPath =
                Main.class.getProtectionDomain().getCodeSource().getLocation().toString();

         // Get the buildNumber and version out of the manifest
        Manifest manifest;
        try {
            final URL manifestUrl = new URL("jar:" + jarPath + "!/META-INF/MANIFEST.MF");
            try (InputStream manifestStream = manifestUrl.openStream()) {
                manifest = new Manifest(manifestStream);
            }
        } catch (MalformedURLException mue) {
            throw new com.dalbelix.compiler.InternalCompilerException("Unable to construct URL for jar manifest!");
        } catch (IOException ioe) {
            throw new com.dalbelix.compiler.InternalCompilerException("Unable to open jar manifest for reading!");
        }
        Attributes attrs = manifest.getMainAttributes();
        _buildNumber = attrs.getValue("BloxCompiler-Version");

        String lbVersion = attrs.getValue("DalbeLix-Version");
        // DalbeLix-Version must have at least three "/"-separated parts. Only the first and third
        // are kept, joined by ".", so "4/x/15" becomes "4.15".
        String parts[] = lbVersion.split("/");
        Optional<VersionNumber> optVersion =
                VersionNumber.newInstance(parts[0]+"."+parts[2]);

        if (!optVersion.isPresent()) {
            throw new com.dalbelix.compiler.InternalCompilerException("jar manifiest contains an invalid version number: " + lbVersion);
        }
        _version = optVersion.get();
    }

    public static void init(boolean debug) {}

    /**
     * Returns the version number of the compiler itself.
     */
    public static String getBuildNumber() {
        return _buildNumber;
    }

    /**
     * Returns the version number of the overall release.
     */
    public static VersionNumber getVersion() {
        return _version;
    }
}

/*
 * Wraps the builder that build() was called on; everything the scan needs is read back through
 * getBuilder.
 */
package me.qrcode.barcode.scanner.reader.lib;

/**
 * A built scanner configuration, handed to the activity that runs the scan.
 */
public class ScannerSession {
    private final ScannerBuilder builder;

    public ScannerSession(ScannerBuilder builder) {
        this.builder = builder;
    }

    public ScannerBuilder getBuilder() {
        return builder;
    }

    /**
     * Marker for whoever started the session; it has no callbacks.
     */
    public interface SessionListener {
    }
}

/*
 * Immutable record of one scan. Its contents, title, count and format are set once in the
 * constructor and can only be read after that.
 */
package me.qrcode.barcode.scanner.reader.model;

public class ScanResult {

    private String format;
    private int count;
    private String title;
    private String contents;

    /**
     * Arguments run contents, title, count, format, the reverse of the field order, so callers
     * must follow this order.
     */
    public ScanResult(String contents, String title, int count, String format) {
        super();
        this.contents = contents;
        this.title = title;
        this.count = count;
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public String getContents() {
        return contents;
    }

}

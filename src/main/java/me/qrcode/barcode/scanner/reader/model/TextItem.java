/*
 * Mutable holder of four independent strings: text, label, value and extra. Each has a plain
 * getter and setter with no checks, and all four stay null until they are set.
 */
package me.qrcode.barcode.scanner.reader.model;

public class TextItem

{
    private String text;
    private String label;
    private String value;
    private String extra;

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }


    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}

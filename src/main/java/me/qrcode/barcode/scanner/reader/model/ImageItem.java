/*
 * Mutable holder for one MediaStore image row, filled by the gallery loader through its setters.
 * Only name, path, dateTaken and selected can be read back: the grid binding, the decode click and
 * the two comparators use them.
 */
package me.qrcode.barcode.scanner.reader.model;

public class ImageItem {

    private String name;
    private int imageId;
    private String path;
    private String originalPath;
    private String mimeType;
    /**
     * Starts false, which keeps the grid cell's selection mark hidden.
     */
    private boolean selected;
    private long dateTaken;
    /**
     * The three text fields start as empty strings, but the loader's setters may overwrite tag and
     * description with null cursor values.
     */
    private String note = "";
    private String tag = "";
    private String description = "";



    public void setImageId(int id) {
        imageId = id;
    }

    public void setDateTaken(long date) {
        dateTaken = date;
    }

    public long getDateTaken() {
        return dateTaken;
    }



    /**
     * The gallery loader passes the image's title, and sorting by name compares these strings.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }



    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }


    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getPath() {
        return path;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public void setPath(String path) {
        this.path = path;
    }

}

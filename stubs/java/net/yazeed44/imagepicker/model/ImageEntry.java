// Stand-in for the image picker's ImageEntry: one picked image, as a file path the app can read.
package net.yazeed44.imagepicker.model;

public class ImageEntry {

    public final String path;

    public ImageEntry(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "ImageEntry{path='" + path + "'}";
    }
}

/*
 * Holds a pixel width and height; toString joins them as in 1080x1920.
 */
package model;

/** A width and height in pixels. */
public class ViewDimension {
    public final int width;
    public final int height;

    public ViewDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}

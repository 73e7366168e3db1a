package inapp;

import model.ViewDimension;

/** What building an in-app view needs to know of the screen. */
public class ViewCreationMeta {
    public final ViewDimension deviceDimensions;
    public final int statusBarHeight;

    public ViewCreationMeta(ViewDimension deviceDimensions, int statusBarHeight) {
        this.deviceDimensions = deviceDimensions;
        this.statusBarHeight = statusBarHeight;
    }
}

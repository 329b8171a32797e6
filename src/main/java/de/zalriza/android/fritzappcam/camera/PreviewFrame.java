/*
 * Bundles a camera, one frame's byte array and its width and height; the constructor stores each
 * through its setter, keeping the array reference as given.
 */
package de.zalriza.android.fritzappcam.camera;

import android.hardware.Camera;

public class PreviewFrame {

    private Camera camera;

    private byte[] data;

    /**
     * Width and height are stored as given; nothing checks them against the data length.
     */
    private int width, height;

    public PreviewFrame() {
    }

    public PreviewFrame( Camera camera, byte[] data, int width, int height ) {
        setCamera( camera );
        setData( data );
        setWidth( width );
        setHeight( height );
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCamera( Camera camera ) {
        this.camera = camera;
    }

    public byte[] getData() {
        return data;
    }

    public void setData( byte[] data ) {
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth( int width ) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight( int height ) {
        this.height = height;
    }
}

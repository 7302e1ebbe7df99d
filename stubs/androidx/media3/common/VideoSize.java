// Stand-in for Media3's VideoSize (Media3 is not served by the registries here): width and height
// in pixels, 0 while unknown.
package androidx.media3.common;

public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

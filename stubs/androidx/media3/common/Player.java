// Stand-in for Media3's Player (Media3 is not served by the registries here): the playback
// states and repeat modes that ExoPlayerAdapter reads, with Media3's values.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
}

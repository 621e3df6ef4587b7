// Stand-in for the native pjsua2 library (not available here): the sound device ports (capture and playback).
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia capture = new AudioMedia();
    private final AudioMedia playback = new AudioMedia();

    public AudioMedia getCaptureDevMedia() { return capture; }

    public AudioMedia getPlaybackDevMedia() { return playback; }
}

// Stand-in for the native pjsua2 library (not available here): an audio port; startTransmit records its sinks.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AudioMedia extends Media {
    public final List<AudioMedia> sinks = new ArrayList<>();

    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : null;
    }

    /**
     * Only records the sink; pjsua2 starts audio flowing to it.
     */
    public void startTransmit(AudioMedia sink) {
        sinks.add(sink);
    }
}

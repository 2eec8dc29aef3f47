// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
// Its sinks (the renderers) are plain stand-ins: they are kept here, no frames reach them.
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
    final Set<VideoSink> sinks = new LinkedHashSet<>();

    VideoTrack(dev.onvoid.webrtc.media.video.VideoTrack t) { super(t); }

    public void addSink(VideoSink sink) { sinks.add(sink); }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }
}

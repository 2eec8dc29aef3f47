// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
// Its audio is webrtc-java's dummy audio device: the platform one aborts the JVM without a sound device.
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioLayer;
import dev.onvoid.webrtc.media.audio.AudioOptions;

public class PeerConnectionFactory {
    private final dev.onvoid.webrtc.PeerConnectionFactory f = new dev.onvoid.webrtc.PeerConnectionFactory(new AudioDeviceModule(AudioLayer.kDummyAudio));

    // webrtc-java loads its natives itself: nothing to initialize.
    public static void initialize(InitializationOptions options) {}

    public static class InitializationOptions {
        public static Builder builder(android.content.Context context) { return new Builder(); }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) { return this; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static Builder builder() { return new Builder(); }

    // The codec factories are plain stand-ins; webrtc-java brings its own codecs.
    public static class Builder {
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) { return new PeerConnection(f, config, observer); }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(f.createAudioSource(new AudioOptions())); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(f.createAudioTrack(id, source.s)); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(f.createVideoTrack(id, source.s)); }
}

// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCBundlePolicy;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCIceTransportPolicy;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtcpMuxPolicy;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    // Only the values the app sets; each has its namesake in webrtc-java except the last two
    // (webrtc-java always uses unified plan and its own gathering).
    public enum IceTransportsType { ALL }
    public enum BundlePolicy { MAXBUNDLE }
    public enum RtcpMuxPolicy { REQUIRE }
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        default void onTrack(RtpTransceiver transceiver) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username, password;

        private IceServer(List<String> urls, String username, String password) { this.urls = urls; this.username = username; this.password = password; }

        public static Builder builder(String url) { return new Builder(url); }

        public static class Builder {
            private final String url;
            private String username = "", password = "";

            private Builder(String url) { this.url = url; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(Collections.singletonList(url), username, password); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }

        dev.onvoid.webrtc.RTCConfiguration toRtc() {
            dev.onvoid.webrtc.RTCConfiguration c = new dev.onvoid.webrtc.RTCConfiguration();
            for (IceServer s : iceServers) {
                RTCIceServer r = new RTCIceServer();
                r.urls = s.urls; r.username = s.username; r.password = s.password;
                c.iceServers.add(r);
            }
            c.iceTransportPolicy = RTCIceTransportPolicy.valueOf(iceTransportsType.name());
            if (bundlePolicy != null) c.bundlePolicy = RTCBundlePolicy.MAX_BUNDLE;
            c.rtcpMuxPolicy = RTCRtcpMuxPolicy.valueOf(rtcpMuxPolicy.name());
            return c;
        }
    }

    private final RTCPeerConnection pc;

    PeerConnection(dev.onvoid.webrtc.PeerConnectionFactory f, RTCConfiguration config, Observer o) {
        pc = f.createPeerConnection(config.toRtc(), new PeerConnectionObserver() {
            public void onSignalingChange(RTCSignalingState s) { o.onSignalingChange(SignalingState.valueOf(s.name().replace("PR_", "PR"))); }
            public void onIceConnectionChange(RTCIceConnectionState s) { o.onIceConnectionChange(IceConnectionState.valueOf(s.name())); }
            public void onIceConnectionReceivingChange(boolean receiving) { o.onIceConnectionReceivingChange(receiving); }
            public void onIceGatheringChange(RTCIceGatheringState s) { o.onIceGatheringChange(IceGatheringState.valueOf(s.name())); }
            public void onIceCandidate(dev.onvoid.webrtc.RTCIceCandidate c) { o.onIceCandidate(candidate(c)); }
            public void onIceCandidatesRemoved(dev.onvoid.webrtc.RTCIceCandidate[] cs) { o.onIceCandidatesRemoved(Arrays.stream(cs).map(PeerConnection::candidate).toArray(IceCandidate[]::new)); }
            public void onRenegotiationNeeded() { o.onRenegotiationNeeded(); }
            // The streams webrtc-java reports are dropped and an empty array is passed on, whereas
            // Android passes the streams the track belongs to.
            public void onAddTrack(RTCRtpReceiver r, dev.onvoid.webrtc.media.MediaStream[] streams) { o.onAddTrack(new RtpReceiver(r), new MediaStream[0]); }
            public void onTrack(RTCRtpTransceiver t) { o.onTrack(new RtpTransceiver(t)); }
        });
    }

    private static IceCandidate candidate(dev.onvoid.webrtc.RTCIceCandidate c) { return new IceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp); }

    private static CreateSessionDescriptionObserver created(SdpObserver o) {
        return new CreateSessionDescriptionObserver() {
            public void onSuccess(RTCSessionDescription d) { o.onCreateSuccess(new SessionDescription(SessionDescription.Type.valueOf(d.sdpType.name()), d.sdp)); }
            public void onFailure(String error) { o.onCreateFailure(error); }
        };
    }

    private static SetSessionDescriptionObserver set(SdpObserver o) {
        return new SetSessionDescriptionObserver() {
            public void onSuccess() { o.onSetSuccess(); }
            public void onFailure(String error) { o.onSetFailure(error); }
        };
    }

    /**
     * createOffer and createAnswer ignore the constraints and use default options, whereas Android
     * turns constraints such as OfferToReceiveAudio into offer and answer options.
     */
    public void createOffer(SdpObserver o, MediaConstraints constraints) { pc.createOffer(new RTCOfferOptions(), created(o)); }

    public void createAnswer(SdpObserver o, MediaConstraints constraints) { pc.createAnswer(new RTCAnswerOptions(), created(o)); }

    public void setLocalDescription(SdpObserver o, SessionDescription d) { pc.setLocalDescription(d.toRtc(), set(o)); }

    public void setRemoteDescription(SdpObserver o, SessionDescription d) { pc.setRemoteDescription(d.toRtc(), set(o)); }

    /**
     * This always returns true, whereas Android returns whether the native connection accepted the
     * candidate.
     */
    public boolean addIceCandidate(IceCandidate c) { pc.addIceCandidate(c.toRtc()); return true; }

    public void addIceCandidate(IceCandidate c, AddIceObserver o) {
        try { pc.addIceCandidate(c.toRtc()); } catch (RuntimeException e) { o.onAddFailure(e.getMessage()); return; }
        o.onAddSuccess();
    }

    /**
     * This returns a new RtpSender built with no arguments instead of one wrapping the sender
     * webrtc-java creates, unlike Android, whose result wraps the native sender.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) { pc.addTrack(track.t, streamIds); return new RtpSender(); }

    public List<RtpSender> getSenders() {
        List<RtpSender> l = new ArrayList<>();
        // This gives one RtpSender built with no arguments for each webrtc-java sender, none tied
        // to it, unlike Android, whose senders wrap the native ones.
        for (RTCRtpSender ignored : pc.getSenders()) l.add(new RtpSender());
        return l;
    }

    public List<RtpTransceiver> getTransceivers() {
        List<RtpTransceiver> l = new ArrayList<>();
        for (RTCRtpTransceiver t : pc.getTransceivers()) l.add(new RtpTransceiver(t));
        return l;
    }

    public IceConnectionState iceConnectionState() { return IceConnectionState.valueOf(pc.getIceConnectionState().name()); }

    public void getStats(RTCStatsCollectorCallback cb) { pc.getStats(r -> cb.onStatsDelivered(new RTCStatsReport(r))); }

    public void close() { pc.close(); }

    // webrtc-java frees the connection on close.
    public void dispose() {}
}

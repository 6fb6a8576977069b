/*
 * Keeps one device's side of a shared presentation, as host or as participant, on top of a
 * MagnetAgent whose callbacks the constructor routes into onAgentConnected, onAgentChannelEvent,
 * onAgentData and onAgentFileEvent. startLocalPresentation or joinPresentation records the role
 * and base channel. If the agent is already connected, it goes live or asks to join at once;
 * otherwise onAgentConnected does so when the connection comes, so start() may come before or
 * after them. Incoming messages update the Model and the flags live, accepted, downloadComplete,
 * ended and failed, which the is* getters combine into the state the listener hears has changed.
 */
package com.samsung.allshare.presenter.session;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.samsung.allshare.presenter.AppLog;
import com.samsung.allshare.presenter.LogTags;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * A presentation shared between devices through the mesh messaging service (MagnetAgent).
 * <p>
 * The host joins a channel of its own (the base channel) and announces it with its content
 * description on the presenter's discovery channel, where PresentationScanner listens. A
 * participant joins the base channel and asks to join with the PIN; the host checks the PIN,
 * accepts, sends the presentation file and the current slide. From then on every device sends
 * its slide changes and pen strokes to the whole base channel.
 */
public class PresenterSession {
    private static final String TAG = LogTags.tagFor(PresenterSession.class);
    /** The messaging service's client protocol version this app speaks. */
    public static final int MAGNET_SDK_VERSION = 1;
    /** Where hosts announce their presentations. */
    public static final String DISCOVERY_CHANNEL = "com.samsung.allshare.presenter";
    /** Discovery channel: a host's [base channel, content description JSON]. */
    public static final String TYPE_ANNOUNCE = "ANNOUNCE";
    /** Discovery channel: a scanner asks hosts to announce. */
    public static final String TYPE_QUERY = "QUERY";
    /** Discovery and base channel: [base channel], the host stopped sharing. */
    public static final String TYPE_ENDED = "ENDED";
    /**
     * Base channel payloads, as built and parsed below: JOIN carries [pin], ACCEPT [content id,
     * file name, total size], REJECT one empty string, SLIDE [index, audio offset in ms], STROKE
     * [stroke id, color, x, y].
     */
    static final String TYPE_JOIN = "JOIN";
    static final String TYPE_ACCEPT = "ACCEPT";
    static final String TYPE_REJECT = "REJECT";
    static final String TYPE_SLIDE = "SLIDE";
    static final String TYPE_STROKE = "STROKE";
    /**
     * MIME type passed to sendFile along with the slide archive.
     */
    static final String CONTENT_TYPE = "application/zip";

    /**
     * Every callback is skipped while no listener is set, so events that arrive before setListener
     * or after release are not delivered.
     */
    public interface SessionListener {
        void onMagnetConnected();

        void onMagnetDisconnected();

        void onIncompatibleMagnetVersionDetected();

        void onMagnetConnectionFailed();

        void onDownloadProgress();

        void onSharingPresentationWithPeer();

        void onPeersChanged();

        void onSessionConnectionStateChanged();

        void onContentAvailable();

        void onCurrentSlideChanged();

        void onStrokePointReceived(String strokeId, int strokeColor, PointF strokePoint);
    }

    /** What the session knows of the presentation. */
    public static class Model {
        /**
         * -1 means no slide yet, in which case getAudioOffset returns 0.
         */
        private int currentSlideIndex = -1;
        /**
         * Value of SystemClock.elapsedRealtime() shifted back by the received audio offset, so the
         * offset keeps growing locally.
         */
        private long slideStartTime;
        private boolean pendingAudio;
        private String contentPath;
        private String contentId;
        private long totalSize;
        private long downloadedSize;

        public int getCurrentSlideIndex() {
            return this.currentSlideIndex;
        }

        public boolean hasCurrentSlide() {
            return this.currentSlideIndex >= 0;
        }

        public String getContentPath() {
            return this.contentPath;
        }

        public String getContentId() {
            return this.contentId;
        }

        /** True when the slide (and its audio position) came from another device. */
        public boolean hasPendingAudio() {
            return this.pendingAudio;
        }

        /** Milliseconds since the current slide was shown, on the device that changed to it. */
        public int getAudioOffset() {
            // Example: a slide received with offset 3000 and read 500 ms later gives 3500.
            return hasCurrentSlide() ? (int) (SystemClock.elapsedRealtime() - this.slideStartTime) : 0;
        }

        public long getTotalSize() {
            return this.totalSize;
        }

        public long getDownloadedSize() {
            return this.downloadedSize;
        }

        /**
         * Storing now minus audioOffset rather than the offset itself lets getAudioOffset add the
         * time passed since the call.
         */
        final void setCurrentSlide(int index, int audioOffset) {
            this.currentSlideIndex = index;
            this.slideStartTime = SystemClock.elapsedRealtime() - audioOffset;
        }
    }

    private final Model model = new Model();
    private final MagnetAgent agent;
    private SessionListener listener;
    private boolean host;
    private boolean live;
    private String baseChannel;
    private String pin;
    private String contentDescriptionJson;
    private String fileName;
    /**
     * Host only: nodes admitted with the right PIN, in admission order. Only their SLIDE and
     * STROKE messages are applied, and a node is dropped when it leaves the base channel.
     */
    private final LinkedHashSet<String> participants = new LinkedHashSet<String>();
    /**
     * On the host, the node admitted last; on a participant, the node that sent ACCEPT.
     */
    private String peer;
    /**
     * Set from ACCEPT. Only this node's ENDED message or channel PART ends a participant's
     * session.
     */
    private String hostNode;
    private boolean accepted;
    private boolean downloadComplete;
    private boolean ended;
    private boolean failed;

    public PresenterSession(Activity activity) {
        // Each agent callback only forwards to a method of this class or flips a flag. Payloads
        // are unpacked to strings before onAgentData sees them.
        this.agent = new MagnetAgent(activity, new MagnetAgent.Callback() {
            public void onConnected(String localName) {
                onAgentConnected();
            }

            public void onDisconnected() {
                // A lost connection takes the host off air. A later onConnected goes live again
                // because baseChannel is still set.
                live = false;
                if (listener != null) {
                    listener.onMagnetDisconnected();
                }
            }

            public void onIncompatibleVersion() {
                if (listener != null) {
                    listener.onIncompatibleMagnetVersionDetected();
                }
            }

            public void onConnectionFailed() {
                failed = true;
                if (listener != null) {
                    listener.onMagnetConnectionFailed();
                }
            }

            public void onChannelEvent(String origin, String event, String channel) {
                onAgentChannelEvent(origin, event, channel);
            }

            public void onData(String origin, String channel, String type, byte[][] payload) {
                onAgentData(origin, channel, type, MagnetAgent.unpack(payload));
            }

            public void onFileEvent(int what, Bundle data) {
                onAgentFileEvent(what, data);
            }
        });
    }

    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    public void start() {
        this.agent.bind();
    }

    /** Shares the file at path (the slide archive) as a presentation that participants join with pin. */
    public void startLocalPresentation(String path, String fileName, String pin, String contentDescriptionJson) {
        this.host = true;
        this.pin = pin;
        this.fileName = fileName;
        this.contentDescriptionJson = contentDescriptionJson;
        // A fresh random channel on every call, so two presentations never share one.
        this.baseChannel = "presenter." + UUID.randomUUID();
        this.model.contentPath = path;
        this.model.contentId = UUID.randomUUID().toString();
        // File.length() gives 0 for a missing file. The size is what ACCEPT tells participants.
        this.model.totalSize = new File(path).length();
        this.model.setCurrentSlide(0, 0);
        // When not connected yet, onAgentConnected calls goLive later.
        if (this.agent.isConnected()) {
            goLive();
        }
    }

    /** Joins the presentation announced on baseChannel, with the PIN its host asks for. */
    public void joinPresentation(String baseChannel, String pin, String contentDescriptionJson) {
        this.host = false;
        this.baseChannel = baseChannel;
        this.pin = pin;
        this.contentDescriptionJson = contentDescriptionJson;
        // When not connected yet, onAgentConnected calls requestJoin later.
        if (this.agent.isConnected()) {
            requestJoin();
        }
    }

    public String getPeer() {
        return this.peer;
    }

    public int getParticipantCount(String peer) {
        // Counts all admitted nodes; the argument only matters when it is null, which gives 0.
        return peer == null ? 0 : this.participants.size();
    }

    public Model getModel() {
        return this.model;
    }

    public boolean isConnected() {
        // A host counts as connected once live; a participant only after the whole archive has
        // arrived.
        return this.agent.isConnected() && (this.host ? this.live : this.downloadComplete) && !this.ended && !this.failed;
    }

    public boolean isConnecting() {
        // True from construction until the agent connects, unless the connection failed or the
        // session ended.
        return !this.agent.isConnected() && !this.failed && !this.ended;
    }

    public boolean isSearching() {
        return !this.host && this.agent.isConnected() && !this.accepted && !this.failed && !this.ended;
    }

    public boolean isDownloading() {
        // Stays true once accepted, also after the download completes; isDownloadComplete tells
        // the two apart.
        return !this.host && this.accepted;
    }

    public boolean isDownloadComplete() {
        return this.downloadComplete;
    }

    public boolean isSessionEnded() {
        return this.ended;
    }

    public boolean isSessionFailed() {
        return this.failed;
    }

    /** Shows slide index here and on every other device of the presentation. */
    public void goToSlide(int index) {
        // A local change starts at audio offset 0 and clears pendingAudio, so local audio is not
        // treated as received. The null target in sendData addresses the whole channel.
        this.model.setCurrentSlide(index, 0);
        this.model.pendingAudio = false;
        if (this.baseChannel != null) {
            this.agent.sendData(this.baseChannel, null, TYPE_SLIDE, MagnetAgent.pack(String.valueOf(index), "0"));
        }
    }

    public void sendStrokePoint(String strokeId, int color, PointF point) {
        if (this.baseChannel != null) {
            // Coordinates travel as decimal strings, which receivers read back with
            // Float.parseFloat.
            this.agent.sendData(this.baseChannel, null, TYPE_STROKE, MagnetAgent.pack(strokeId, String.valueOf(color),
                    String.valueOf(point.x), String.valueOf(point.y)));
        }
    }

    public void clearPendingAudio() {
        this.model.pendingAudio = false;
    }

    /** The host stops sharing: scanners drop the presentation and participants see it end. */
    public void stopSharing() {
        if (this.host && this.live) {
            // The same one-string payload goes to scanners on the discovery channel and to
            // participants on the base channel.
            byte[][] ended = MagnetAgent.pack(this.baseChannel);
            this.agent.sendData(DISCOVERY_CHANNEL, null, TYPE_ENDED, ended);
            this.agent.sendData(this.baseChannel, null, TYPE_ENDED, ended);
        }
        this.live = false;
    }

    /** Leaves the presentation's channels; false keeps them for an instance that takes over. */
    public void disconnect(boolean leaveChannels) {
        // Only the host joined the discovery channel, so only it leaves it.
        if (leaveChannels && this.baseChannel != null) {
            this.agent.leaveChannel(this.baseChannel);
            if (this.host) {
                this.agent.leaveChannel(DISCOVERY_CHANNEL);
            }
        }
        this.live = false;
    }

    public void release() {
        // Clearing the listener after unbinding stops late agent callbacks from reaching the
        // caller.
        this.agent.unbind();
        this.listener = null;
    }

    final void onAgentConnected() {
        // baseChannel is null until startLocalPresentation or joinPresentation has run, so a bare
        // connect only notifies the listener.
        if (this.baseChannel != null) {
            if (this.host) {
                goLive();
            } else {
                requestJoin();
            }
        }
        if (this.listener != null) {
            this.listener.onMagnetConnected();
        }
    }

    private void goLive() {
        // live is set before announcing so that discovery JOIN events and QUERY messages from then
        // on are answered with announce().
        this.agent.joinChannel(this.baseChannel);
        this.agent.joinChannel(DISCOVERY_CHANNEL);
        this.live = true;
        announce();
        if (this.listener != null) {
            this.listener.onSessionConnectionStateChanged();
        }
    }

    private void announce() {
        this.agent.sendData(DISCOVERY_CHANNEL, null, TYPE_ANNOUNCE, MagnetAgent.pack(this.baseChannel, this.contentDescriptionJson));
    }

    private void requestJoin() {
        // The host's node is not known yet, so the JOIN request goes to the whole channel.
        this.agent.joinChannel(this.baseChannel);
        this.agent.sendData(this.baseChannel, null, TYPE_JOIN, MagnetAgent.pack(this.pin));
    }

    final void onAgentChannelEvent(String origin, String event, String channel) {
        // Channel events are handled per channel: on the discovery channel, a joining scanner gets
        // an announcement; on the base channel, the action depends on the role.
        if (DISCOVERY_CHANNEL.equals(channel)) {
            // a scanner came: tell it about this presentation
            if (this.host && this.live && "JOIN".equals(event)) {
                announce();
            }
        } else if (channel != null && channel.equals(this.baseChannel)) {
            if (this.host) {
                // remove() returns false for nodes never admitted, so their leaving raises no
                // callback.
                if ("PART".equals(event) && this.participants.remove(origin)) {
                    notifyPeersChanged();
                }
            } else if ("JOIN".equals(event) && !this.accepted && !this.failed) {
                // the host may have come after the request: ask again
                this.agent.sendData(this.baseChannel, origin, TYPE_JOIN, MagnetAgent.pack(this.pin));
            } else if ("PART".equals(event) && origin != null && origin.equals(this.hostNode)) {
                endSession();
            }
        }
    }

    final void onAgentData(String origin, String channel, String type, String[] p) {
        // Discovery traffic is answered only by a live host. Everything else there, such as other
        // hosts' ANNOUNCE or ENDED, is ignored here.
        if (DISCOVERY_CHANNEL.equals(channel)) {
            if (this.host && this.live && TYPE_QUERY.equals(type)) {
                announce();
            }
            return;
        }
        if (channel == null || !channel.equals(this.baseChannel)) {
            return;
        }
        // Drawing and slide changes are accepted on the host only from admitted participants, and
        // on a participant only after its own ACCEPT.
        if ((TYPE_SLIDE.equals(type) || TYPE_STROKE.equals(type))
                && !(this.host ? this.participants.contains(origin) : this.accepted)) {
            return;
        }
        if (TYPE_SLIDE.equals(type)) {
            this.model.setCurrentSlide(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            // Marks the slide as received, so the caller can start its audio at getAudioOffset()
            // and then clearPendingAudio().
            this.model.pendingAudio = true;
            if (this.listener != null) {
                this.listener.onCurrentSlideChanged();
            }
        } else if (TYPE_STROKE.equals(type)) {
            if (this.listener != null) {
                this.listener.onStrokePointReceived(p[0], Integer.parseInt(p[1]),
                        new PointF(Float.parseFloat(p[2]), Float.parseFloat(p[3])));
            }
        } else if (this.host) {
            if (TYPE_JOIN.equals(type) && this.live) {
                // A JOIN without payload is checked as an empty PIN. A host that is no longer live
                // ignores JOIN.
                admit(origin, p.length > 0 ? p[0] : "");
            }
        } else if (TYPE_ACCEPT.equals(type) && !this.accepted) {
            this.accepted = true;
            this.hostNode = origin;
            this.peer = origin;
            this.model.contentId = p[0];
            this.fileName = p[1];
            this.model.totalSize = Long.parseLong(p[2]);
            notifyStateChanged();
        } else if (TYPE_REJECT.equals(type) && !this.accepted) {
            AppLog.debug(TAG, "onAgentData() => the host refused the PIN");
            this.failed = true;
            notifyStateChanged();
        } else if (TYPE_ENDED.equals(type) && origin != null && origin.equals(this.hostNode)) {
            endSession();
        }
    }

    /** Host: lets a participant in when its PIN matches, then sends it the presentation and the slide. */
    private void admit(String node, String pinGiven) {
        // A null PIN is treated as empty, so such a host admits only joins that send an empty PIN.
        String expected = this.pin == null ? "" : this.pin;
        if (!expected.equals(pinGiven)) {
            Log.w(TAG, "admit() => wrong PIN from " + node);
            this.agent.sendData(this.baseChannel, node, TYPE_REJECT, MagnetAgent.pack(""));
            return;
        }
        // add() is false for a node already admitted, so a repeated JOIN gets no second ACCEPT or
        // file but still gets the slide below.
        if (this.participants.add(node)) {
            this.agent.sendData(this.baseChannel, node, TYPE_ACCEPT, MagnetAgent.pack(this.model.contentId, this.fileName,
                    String.valueOf(this.model.totalSize)));
            this.agent.sendFile(this.baseChannel, node, CONTENT_TYPE, this.model.contentPath, this.model.contentId);
            this.peer = node;
            if (this.listener != null) {
                this.listener.onSharingPresentationWithPeer();
            }
            notifyPeersChanged();
        }
        // Sends the current slide with the ms since it was shown, so the new participant starts
        // its audio at the same point.
        this.agent.sendData(this.baseChannel, node, TYPE_SLIDE, MagnetAgent.pack(
                String.valueOf(this.model.currentSlideIndex), String.valueOf(this.model.getAudioOffset())));
    }

    final void onAgentFileEvent(int what, Bundle d) {
        // Only a participant that was accepted handles file events, and only for transfers on its
        // own base channel.
        if (this.host || !this.accepted || !this.baseChannel.equals(d.getString("channel"))) {
            return;
        }
        switch (what) {
            case 50:
                // Takes "file_size" from the event when present and otherwise keeps the size from
                // ACCEPT.
                this.model.totalSize = d.getLong("file_size", this.model.totalSize);
                break;
            case 51:
                // "offset" is the number of bytes received so far.
                this.model.downloadedSize = d.getLong("offset");
                break;
            case 52:
                this.model.contentPath = d.getString("path");
                // Downloaded size is set to the total so progress shows complete. The early return
                // skips the trailing onDownloadProgress, which was already called above.
                this.model.downloadedSize = this.model.totalSize;
                this.downloadComplete = true;
                if (this.listener != null) {
                    this.listener.onDownloadProgress();
                    this.listener.onContentAvailable();
                }
                notifyStateChanged();
                return;
            case 53:
                // A failed transfer fails the whole session; isConnected then stays false.
                this.failed = true;
                notifyStateChanged();
                return;
            default:
                // Unknown event codes give no progress callback.
                return;
        }
        if (this.listener != null) {
            this.listener.onDownloadProgress();
        }
    }

    private void endSession() {
        // ended is never cleared, so isConnected, isConnecting and isSearching stay false
        // afterwards.
        this.ended = true;
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        if (this.listener != null) {
            this.listener.onSessionConnectionStateChanged();
        }
    }

    private void notifyPeersChanged() {
        if (this.listener != null) {
            this.listener.onPeersChanged();
        }
    }
}

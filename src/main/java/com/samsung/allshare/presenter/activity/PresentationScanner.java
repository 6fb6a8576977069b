/*
 * Keeps a live list of the presentations that hosts announce on the discovery channel. start binds
 * the MagnetAgent. Once the agent reports connected, the scanner joins the discovery channel and
 * broadcasts a query with an empty payload. Announce messages add or update entries, keyed by base
 * channel name. Ended messages remove an entry by base channel, and a node parting the channel
 * removes every entry that node announced. Each change reaches the ScanListener's onListChanged; a
 * refused version or a failed binding goes to onScanError. stop leaves the channel, unbinds and
 * empties the list.
 */
package com.samsung.allshare.presenter.activity;

import android.os.Bundle;

import com.samsung.allshare.presenter.AppLog;
import com.samsung.allshare.presenter.LogTags;
import com.samsung.allshare.presenter.session.MagnetAgent;
import com.samsung.allshare.presenter.session.PresenterSession;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Finds the presentations that hosts on the network announce on the presenter's discovery channel
 * of the mesh messaging service. Listener calls come on the main thread.
 */
public class PresentationScanner {
    private static final String TAG = LogTags.tagFor(PresentationScanner.class);

    public interface ScanListener {
        void onListChanged();

        void onScanError();
    }

    public static class DiscoveredPresentation {
        public String baseChannelName;
        /**
         * Replaced in place when the same base channel announces again.
         */
        public String contentDescriptionJson;
        /** The node of the host. */
        String origin;
    }

    private final MagnetAgent agent;
    /**
     * getDiscoveredPresentations hands out this very list, so it changes under the caller on each
     * notification.
     */
    private final ArrayList<DiscoveredPresentation> presentations = new ArrayList<DiscoveredPresentation>();
    private ScanListener listener;

    public PresentationScanner(PresentationSearchActivity activity) {
        this.agent = new MagnetAgent(activity, new MagnetAgent.Callback() {
            public void onConnected(String localName) {
                agent.joinChannel(PresenterSession.DISCOVERY_CHANNEL);
                // A null destination sends the query to every node on the channel.
                agent.sendData(PresenterSession.DISCOVERY_CHANNEL, null, PresenterSession.TYPE_QUERY, MagnetAgent.pack(""));
            }

            public void onDisconnected() {
                // Losing the service empties the list, because none of its entries can be
                // confirmed any more.
                presentations.clear();
                notifyListChanged();
            }

            public void onIncompatibleVersion() {
                notifyError();
            }

            public void onConnectionFailed() {
                notifyError();
            }

            public void onChannelEvent(String origin, String event, String channel) {
                // Only PART events on the discovery channel matter here; JOIN and other events are
                // ignored.
                if (PresenterSession.DISCOVERY_CHANNEL.equals(channel) && "PART".equals(event)) {
                    remove(origin, null);
                }
            }

            public void onData(String origin, String channel, String type, byte[][] payload) {
                if (!PresenterSession.DISCOVERY_CHANNEL.equals(channel)) {
                    return;
                }
                // An announce payload is the base channel name, then the description JSON. An
                // ended payload is the base channel name. Messages with fewer parts than that are
                // dropped.
                String[] p = MagnetAgent.unpack(payload);
                if (PresenterSession.TYPE_ANNOUNCE.equals(type) && p.length >= 2) {
                    add(origin, p[0], p[1]);
                } else if (PresenterSession.TYPE_ENDED.equals(type) && p.length >= 1) {
                    remove(null, p[0]);
                }
            }

            // Discovery uses no file transfers.
            public void onFileEvent(int what, Bundle data) {
            }
        });
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    public void start() {
        this.agent.bind();
    }

    public void stop() {
        // The channel is left only while connected. The list is then cleared without notifying the
        // listener.
        if (this.agent.isConnected()) {
            this.agent.leaveChannel(PresenterSession.DISCOVERY_CHANNEL);
        }
        this.agent.unbind();
        this.presentations.clear();
    }

    public ArrayList<DiscoveredPresentation> getDiscoveredPresentations() {
        return this.presentations;
    }

    /**
     * Matching is by base channel only. An update keeps the first origin, so a later PART from
     * that origin still removes the entry.
     */
    final void add(String origin, String baseChannel, String json) {
        for (DiscoveredPresentation p : this.presentations) {
            if (p.baseChannelName.equals(baseChannel)) {
                p.contentDescriptionJson = json;
                notifyListChanged();
                return;
            }
        }
        DiscoveredPresentation p = new DiscoveredPresentation();
        p.origin = origin;
        p.baseChannelName = baseChannel;
        p.contentDescriptionJson = json;
        this.presentations.add(p);
        AppLog.debug(TAG, "add() => found " + baseChannel + " of " + origin);
        notifyListChanged();
    }

    /** Drops the presentations of a host node, or the one on a base channel. */
    final void remove(String origin, String baseChannel) {
        // Either key may be null. An entry goes when it matches any non-null key, and the listener
        // hears only when something was removed.
        boolean changed = false;
        for (Iterator<DiscoveredPresentation> it = this.presentations.iterator(); it.hasNext();) {
            DiscoveredPresentation p = it.next();
            if ((origin != null && origin.equals(p.origin)) || (baseChannel != null && baseChannel.equals(p.baseChannelName))) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            notifyListChanged();
        }
    }

    private void notifyListChanged() {
        if (this.listener != null) {
            this.listener.onListChanged();
        }
    }

    private void notifyError() {
        if (this.listener != null) {
            this.listener.onScanError();
        }
    }
}

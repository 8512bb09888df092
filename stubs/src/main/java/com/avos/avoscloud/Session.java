// Local stand-in for the chat cloud SDK (not the real one): in-process chat session; peers reach each other by id through a static registry and mailbox.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Session {
    // peerId -> open Session; also the lock guarding MAILBOX.
    private static final Map<String, Session> OPEN = new HashMap<String, Session>();
    // peerId -> messages waiting for that peer, each {message, fromPeerId}, in send order.
    private static final Map<String, List<String[]>> MAILBOX = new HashMap<String, List<String[]>>();

    private final Context context;
    private final SessionListener listener;
    private final Set<String> watched = Collections.synchronizedSet(new LinkedHashSet<String>());
    private volatile SignatureFactory signatureFactory;
    private volatile String selfId;
    private volatile boolean open;

    public Session(Context context, SessionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setSignatureFactory(SignatureFactory f) {
        this.signatureFactory = f;
    }

    public void open(String selfPeerId, List<String> watchPeerIds) {
        List<String> watch = watchPeerIds == null ? Collections.<String>emptyList() : watchPeerIds;
        Throwable refusal = checkSignature(selfPeerId, watch);
        if (refusal != null) {
            postError(refusal);
            return;
        }
        synchronized (OPEN) {
            unregister();
            selfId = selfPeerId;
            OPEN.put(selfPeerId, this);
            open = true;
            watched.clear();
            watched.addAll(watch);
            post(() -> listener.onSessionOpen(this));
            List<String[]> waiting = MAILBOX.remove(selfPeerId);
            if (waiting != null) {
                for (final String[] m : waiting) {
                    post(() -> listener.onMessage(this, m[0], m[1]));
                }
            }
        }
    }

    public void close() {
        synchronized (OPEN) {
            unregister();
            open = false;
            watched.clear();
        }
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isWatching(String peerId) {
        return watched.contains(peerId);
    }

    /**
     * Only records the ids; this stub never calls onStatusOnline or onStatusOffline for them,
     * whereas the real SDK reports the presence of watched peers.
     */
    public boolean watchPeers(List<String> peerIds) {
        if (!open) {
            return false;
        }
        List<String> ids = peerIds == null ? Collections.<String>emptyList() : peerIds;
        Throwable refusal = checkSignature(selfId, ids);
        if (refusal != null) {
            postError(refusal);
            return false;
        }
        synchronized (OPEN) {
            if (!open) {
                return false;
            }
            watched.addAll(ids);
        }
        return true;
    }

    public void unwatchPeers(List<String> peerIds) {
        if (peerIds != null) {
            watched.removeAll(peerIds);
        }
    }

    /**
     * Reaches only sessions opened in this same process, and queues mail for other ids until one
     * opens here; the real SDK sends messages through its cloud service.
     */
    public void sendMessage(final String message, final List<String> toPeerIds) {
        synchronized (OPEN) {
            if (!open) {
                postError(new SessionPausedException(SessionPausedException.Actions.SEND_MESSAGE, message));
                return;
            }
            final String from = selfId;
            if (toPeerIds != null) {
                for (String peer : toPeerIds) {
                    final Session target = OPEN.get(peer);
                    if (target != null) {
                        post(() -> target.listener.onMessage(target, message, from));
                    } else {
                        List<String[]> box = MAILBOX.get(peer);
                        if (box == null) {
                            box = new ArrayList<String[]>();
                            MAILBOX.put(peer, box);
                        }
                        box.add(new String[] {message, from});
                    }
                }
            }
            post(() -> listener.onMessageSent(this, message, toPeerIds));
        }
    }

    // Caller holds OPEN. Removes this session's id from the registry if it is still registered to this session.
    private void unregister() {
        if (selfId != null && OPEN.get(selfId) == this) {
            OPEN.remove(selfId);
        }
    }

    // Asks the factory (on the calling thread); returns null when allowed, else the reason for the refusal.
    private Throwable checkSignature(String self, List<String> ids) {
        SignatureFactory f = signatureFactory;
        if (f == null) {
            return null;
        }
        Signature s;
        try {
            s = f.createSignature(self, ids);
        } catch (Exception e) {
            return e;
        }
        if (s == null) {
            return new Exception("No signature for peer " + self);
        }
        List<String> signed = s.getSignedPeerIds();
        for (String id : ids) {
            if (signed == null || !signed.contains(id)) {
                return new Exception("Peer " + id + " is not in the signed peer ids");
            }
        }
        return null;
    }

    private void postError(final Throwable t) {
        post(() -> listener.onError(this, t));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

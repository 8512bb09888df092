// Local stand-in for the chat cloud SDK (not the real one): callbacks a Session reports to on the main thread.
package com.avos.avoscloud;

import java.util.List;

public interface SessionListener {
    void onSessionOpen(Session session);

    void onSessionResumed(Session session);

    void onError(Session session, Throwable t);

    void onMessage(Session session, String message, String fromPeerId);

    void onMessageSent(Session session, String message, List<String> toPeerIds);

    void onMessageFailure(Session session, String message, List<String> toPeerIds);

    void onStatusOnline(Session session, List<String> onlinePeerIds);

    void onStatusOffline(Session session, List<String> offlinePeerIds);

    void onSessionPaused(Session session);
}

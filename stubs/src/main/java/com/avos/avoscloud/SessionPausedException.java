// Local stand-in for the chat cloud SDK (not the real one): error reported when acting on a session that is not open.
package com.avos.avoscloud;

public class SessionPausedException extends Exception {
    public enum Actions { SEND_MESSAGE, OPEN, WATCH }

    private final Actions action;

    public SessionPausedException(Actions action, String message) {
        super(message);
        this.action = action;
    }

    public Actions getAction() {
        return action;
    }
}

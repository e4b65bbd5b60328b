package com.ibm.jsse;

import com.ibm.sslite.SessionState;

import java.util.Hashtable;

/**
 * The sessions of one side of a context: one {@link SslSession} for each session state.
 */
final class SessionContext {
    /** 0 for the client side, 1 for the server side. */
    private int mode;

    private final Hashtable sessions = new Hashtable();

    void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Answers the session for a state, making it the first time.
     */
    synchronized SslSession getSession(SessionState state, JsseSslContext context) {
        SslSession session = (SslSession) sessions.get(state);
        if (session == null) {
            session = new SslSession(state, this);
            sessions.put(state, session);
        }
        session.lastAccessedTime = System.currentTimeMillis();
        return session;
    }

    synchronized void remove(SslSession session) {
        sessions.remove(session.state);
    }
}

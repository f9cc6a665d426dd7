/*
 * Stand-in for the host platform's SessionDAOFactory: the in-memory session store, one
 * SessionDAO per session id.
 */
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDAOFactory {

    private static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();

    public static SessionDAO getSessionDAO(String sessionId) {
        return new SessionDAO(SESSIONS.computeIfAbsent(sessionId, id -> new ConcurrentHashMap<>()));
    }
}

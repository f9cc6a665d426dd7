/*
 * Stand-in for the host platform's SessionManager: changes one value of a session.
 */
package kd.bos.session;

import java.util.Collections;

public class SessionManager {

    public static void editSessionValue(String sessionId, String key, String value) {
        SessionDAOFactory.getSessionDAO(sessionId).setAttributes(Collections.singletonMap(key, value));
    }
}

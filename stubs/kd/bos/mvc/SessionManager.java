// Stand-in for the host platform's session view registry: the views (pages) open in the session.
package kd.bos.mvc;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.form.IFormView;

/**
 * One registry for the whole JVM. StandInFormView registers itself when built.
 */
public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final ConcurrentMap<String, IFormView> views = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /**
     * The open view of that page id, or null.
     */
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /**
     * Registers (or replaces) a view under its page id.
     */
    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }
}

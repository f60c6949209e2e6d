/*
 * Holds a per-thread helpdesk name that starts from a system property.
 */
package com.manageengine.mdh;

public class MDHThreadLocal {
    /**
     * The property is read the first time each thread calls get; later changes never reach threads
     * that already read it.
     */
    private static final ThreadLocal<String> HELPDESK = ThreadLocal.withInitial(() -> System.getProperty("helpdesk", "default"));

    /**
     * The current thread's helpdesk name: the helpdesk system property, else "default".
     */
    public static String getHelpdesk() {
        return HELPDESK.get();
    }
}

package com.ralnetra.notif;

/**
 * Information about a subagent (its kind of event and its name).
 */
public class SubagentNotification extends Notification {
    /**
     * This field is named subagentType because type already holds the notification type.
     */
    private int subagentType;
    private String name;

    /**
     * @param subagentType the kind of subagent event
     * @param name the subagent's name
     */
    public SubagentNotification(int subagentType, String name) {
        // The type is fixed here; the event kind lives in subagentType.
        this.type = NotificationType.NOTIF_SUBAGENT_INFO;
        this.subagentType = subagentType;
        this.name = name;
    }

    @Override
    public String toString() {
        return "SubagentNotification[type=" + subagentType
            + ", name=" + name + "]";
    }

    /** Returns the kind of subagent event. */
    public int getSubagentType() { return subagentType; }
    /** Returns the subagent's name. */
    public String getName() { return name; }
}

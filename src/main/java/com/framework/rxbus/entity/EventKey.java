/*
 * Value type used as the map key for posts, subscribers and producers; equality needs the same tag
 * text and the very same Class.
 */
package com.framework.rxbus.entity;

/**
 * A tag and an event type: the channel that posts, subscribers and producers meet on.
 */
public class EventKey {

    private final String tag;
    private final Class<?> clazz;

    public EventKey(String tag, Class<?> clazz) {
        // Rejecting nulls up front lets equals and hashCode use both fields without checks.
        if (tag == null || clazz == null) {
            throw new NullPointerException("EventKey needs a tag and a class");
        }
        this.tag = tag;
        this.clazz = clazz;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventKey)) {
            return false;
        }
        EventKey other = (EventKey) o;
        // Class identity, not assignability: ("a", String.class) never equals ("a", Object.class).
        return tag.equals(other.tag) && clazz == other.clazz;
    }

    @Override
    public int hashCode() {
        return 31 * tag.hashCode() + clazz.hashCode();
    }

    @Override
    public String toString() {
        return "[EventKey tag=" + tag + ", class=" + clazz.getName() + "]";
    }
}

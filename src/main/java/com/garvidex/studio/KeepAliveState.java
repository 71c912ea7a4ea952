/*
 * Tracks a single keep-alive tag. begin() issues a fresh pending tag, accept() marks it ready only
 * for a matching candidate, and clear() returns the tag and resets everything.
 */
package com.garvidex.studio;

import java.util.UUID;

final class KeepAliveState {
    private String tag;
    private boolean ready;

    String begin() {
        tag = UUID.randomUUID().toString();
        ready = false;
        return tag;
    }

    boolean current(String candidate) {
        return candidate != null && candidate.equals(tag);
    }

    /**
     * Stale or null tags are rejected and leave the state unchanged.
     */
    boolean accept(String candidate) {
        if (!current(candidate)) return false;
        ready = true;
        return true;
    }

    boolean ready() {
        return tag != null && ready;
    }

    boolean pending() {
        return tag != null && !ready;
    }

    String clear() {
        String current = tag;
        tag = null;
        ready = false;
        return current;
    }
}

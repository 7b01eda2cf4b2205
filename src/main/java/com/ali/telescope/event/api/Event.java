/*
 * Base contract for every event: a timestamp plus a short code.
 */
package com.ali.telescope.event.api;

public interface Event {
    long getTimestamp();

    short getCode();
}

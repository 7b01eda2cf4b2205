/*
 * Declares an event identified by a text label on top of its timestamp and code.
 */
package com.ali.telescope.event.api;

public interface TextEvent extends Event {
    String getLabel();
}

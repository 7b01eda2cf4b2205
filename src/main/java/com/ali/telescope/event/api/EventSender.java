/*
 * Single-method sink that accepts any Event for delivery.
 */
package com.ali.telescope.event.api;

public interface EventSender {
    void send(Event event);
}

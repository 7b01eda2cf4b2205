/*
 * Event with no code whose constructor fixes type to 3.
 */
package com.ali.telescope.event.model;

public class EmptyEvent extends BaseEvent {

    public EmptyEvent() {
        this.type = 3;
    }
}

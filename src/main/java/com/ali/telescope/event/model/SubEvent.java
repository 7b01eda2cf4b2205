/*
 * Type-2 event whose code is 1 or 2, handed out as two shared instances rather than new objects.
 */
package com.ali.telescope.event.model;

public class SubEvent extends BaseEvent {
    private final static SubEvent ONE = new SubEvent(1);
    private final static SubEvent TWO = new SubEvent(2);

    public int code;

    private SubEvent(int code) {
        this.code = code;
        this.type = 2;
    }

    /**
     * Returns the cached instance for 1 or 2, so every caller asking for the same code gets the
     * same object; any other value, such as 3, throws IllegalArgumentException.
     */
    public static SubEvent fromCode(int subEvent) {
        switch (subEvent) {
            case 1:
                return ONE;
            case 2:
                return TWO;
            default:
                throw new IllegalArgumentException("subEvent : " + subEvent + " is not valid");
        }
    }
}

/*
 * Declares an event that describes a failure through a label, a throwable, a message and details.
 */
package com.ali.telescope.event.api;

public interface ErrorEvent extends Event {
    String getLabel();

    Throwable getThrowable();

    String getMessage();

    String getDetails();
}

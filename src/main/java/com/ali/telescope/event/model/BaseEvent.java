/*
 * Root of the model events; the shown subclasses set type to 1, 2 or 3 in their constructors.
 */
package com.ali.telescope.event.model;

public class BaseEvent {

    public int type;

}

/*
 * Declares an event whose content is carried as a raw byte array.
 */
package com.ali.telescope.event.api;

public interface BinaryEvent extends Event {
    byte[] getPayload();
}

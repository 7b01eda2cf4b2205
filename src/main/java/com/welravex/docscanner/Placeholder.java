/*
 * Declares an empty final class with no members or behaviour.
 */
package com.welravex.docscanner;

public final class Placeholder {
}

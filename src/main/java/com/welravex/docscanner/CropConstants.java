/*
 * Holds one shared crop constant: the default AspectRatio, built with of(4, 3).
 */
package com.welravex.docscanner;

public interface CropConstants {
	 public static final AspectRatio DEFAULT_ASPECT_RATIO = AspectRatio.of(4, 3);
}

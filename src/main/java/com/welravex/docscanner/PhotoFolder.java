/*
 * Groups images under a folder name in a mutable list that callers can append to, replace, read
 * directly or sort newest first. getImages returns the list itself, so changes a caller makes to
 * it affect the folder.
 */
package com.welravex.docscanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds a folder name and the list of images in that folder.
 */

public class PhotoFolder {

	private ArrayList<ImageItem> images;
	private String folderName;

	public PhotoFolder(String name) {
		folderName = name;
		images = new ArrayList<>();
	}

	public String getFolderName() {
		return folderName;
	}

	public void addImage(ImageItem item) {
		images.add(item);
	}

	public void setImages(ArrayList<ImageItem> items)
	{
		// Replaces the list reference. Passing null here makes later addImage and sortImages calls
		// throw NullPointerException.
		images = items;
	}

	ArrayList<ImageItem> getImages()
	{
		return images;
	}

	public void sortImages() {
		Collections.sort(images, new ImageComparator()); //根据日期降序排列
	}

	/**
	 * A raw Comparator: compare casts both arguments and throws ClassCastException for anything
	 * that is not an ImageItem.
	 */
	protected class ImageComparator implements Comparator {

		@Override
		public int compare(Object leftImage, Object rightImage) {
			return compareItems((ImageItem)leftImage, (ImageItem)rightImage);
		}

		public int compareItems(ImageItem leftImage, ImageItem rightImage) {
			// The arguments are swapped so larger timestamps sort first; for example, 200 comes
			// before 100. Long.compare avoids the overflow that subtracting timestamps could
			// cause.
			return Long.compare(rightImage.getTimestamp(), leftImage.getTimestamp());
		}
	}
}

package com.welravex.docscanner;

import java.util.ArrayList;
import java.util.Observable;

/**
 * A process-wide list of pages and selected pages. Observers are told of changes only through
 * notifyChanged.
 */
public class ScanPageModel extends Observable {
	private ArrayList<ImageItem> pages;
	private ArrayList<ImageItem> selectedPages;
	private static ScanPageModel instance;
	private ScanPageModel()
	{
		pages=new ArrayList<ImageItem>();
		selectedPages=new ArrayList<ImageItem>();
	}
	public static ScanPageModel getInstance()
	{
		if(instance==null)
		{
			synchronized(ScanPageModel.class)
			{
				if(instance==null)
					instance=new ScanPageModel();
			}			
		}
		return instance;
	}
	/**
	 * Copies the entries, so later changes to the given list are not seen. Null empties the pages;
	 * the live list itself is kept as it is.
	 */
	public void setPages(ArrayList<ImageItem> pages)
	{
		if(pages==this.pages)
			return;
		this.pages.clear();
		if(pages!=null)
			this.pages.addAll(pages);
	}
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<ImageItem> getPages()
	{
		return this.pages;
	}
	public ArrayList<ImageItem> getSelectedPages()
	{
		return this.selectedPages;
	}
	public void notifyChanged()
	{
		this.setChanged();
		this.notifyObservers();
	}
	public void clearAll()
	{
		this.pages.clear();
		this.selectedPages.clear();
	}
}

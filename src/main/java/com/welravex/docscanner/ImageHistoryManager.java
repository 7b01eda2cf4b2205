/*
 * Lazily created, process-wide list of Placeholder entries; addHistory appends in call order, with
 * no bound or duplicate check.
 */
package com.welravex.docscanner;

import java.util.ArrayList;

public class ImageHistoryManager {
	private static volatile ImageHistoryManager instance;
	private Placeholder current;
	private ArrayList<Placeholder> history=new ArrayList<Placeholder>();
	/**
	 * Double-checked locking: the volatile field lets the unlocked check see a fully built object,
	 * and the locked recheck keeps a second one from being built.
	 */
	public static ImageHistoryManager getInstance()
	{
		if(instance==null)
		{
			synchronized(ImageHistoryManager.class)
			{
				if(instance==null)
					instance=new ImageHistoryManager();
			}
		}
		return instance;
	}
	public Placeholder getCurrent()
	{
		return current;
	}
	public void addHistory(Placeholder place)
	{
		history.add(place);
	}
}

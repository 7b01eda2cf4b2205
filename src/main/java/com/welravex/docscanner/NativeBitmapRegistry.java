/*
 * Process-wide, lazily created list of NativeBitmapHolder objects, where a holder's list index
 * serves as its int handle. register appends a holder and returns its handle. get returns null for
 * a handle out of range or already released, and release frees the holder's buffers. All list
 * access is synchronized.
 */
package com.welravex.docscanner;

import java.util.ArrayList;

public final class NativeBitmapRegistry {
	private ArrayList<NativeBitmapHolder> holders;
	private static volatile NativeBitmapRegistry instance;
	private NativeBitmapRegistry() {
		this.holders=new ArrayList<NativeBitmapHolder>();
	}
	public static NativeBitmapRegistry getInstance()
	{
		if(instance==null)
		{
			synchronized(NativeBitmapRegistry.class)
			{
				if(instance==null)
				{
					instance=new NativeBitmapRegistry();
					instance.init();
				}					
			}
		}
		return instance;
	}
	private void init(){};
	public synchronized int register(NativeBitmapHolder holder)
	{
		this.holders.add(holder);
		// indexOf finds the first match, so registering the same holder twice returns its earlier
		// handle.
		return this.holders.indexOf(holder);
	}
	synchronized NativeBitmapHolder get(int nativeId)
	{
		if(nativeId<0||nativeId>=this.holders.size())
			return null;
		return this.holders.get(nativeId);
	}
	/**
	 * The slot is emptied, not removed, so the handles given out for later holders stay valid.
	 */
	public synchronized void release(int nativeId)
	{
		if(nativeId<0||nativeId>=this.holders.size())
			return ;
		NativeBitmapHolder holder=this.holders.get(nativeId);
		if(holder!=null)
		{
			holder.freeAll();
			this.holders.set(nativeId, null);
		}
	}
	synchronized int size()
	{
		return this.holders.size();
	}
}

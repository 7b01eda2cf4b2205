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
	/**
	 * The returned index is the handle passed between components as picindex.
	 */
	public synchronized int register(NativeBitmapHolder holder)
	{
		this.holders.add(holder);
		return this.holders.indexOf(holder);
	}
	NativeBitmapHolder get(int nativeId)
	{
		if(nativeId<0||nativeId>=this.holders.size())
			return null;
		return this.holders.get(nativeId);
	}
	/**
	 * Removing an entry shifts the indices of every later holder, which changes the handles
	 * already given out for them.
	 */
	public synchronized void release(int nativeId)
	{
		if(nativeId<0||nativeId>=this.holders.size())
			return ;
		NativeBitmapHolder holder=this.holders.get(nativeId);
		if(holder!=null)
		{
			holder.freeAll();
			this.holders.remove(nativeId);
		}
	}
	int size()
	{
		return this.holders.size();
	}
}

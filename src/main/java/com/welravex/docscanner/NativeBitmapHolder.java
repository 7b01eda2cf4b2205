/*
 * Maps small int ids to native image buffers made by OcreJniLib; ImportPicOcrTask puts the buffer
 * it reads under id 1. store converts a Bitmap and put adopts an existing buffer, and both free
 * whatever the id held before. The resize getters return null for an id with no buffer. free and
 * freeAll release native memory, and finalize frees anything left over and logs a warning.
 */
package com.welravex.docscanner;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;

/**
 * Holds native bitmap buffers by id.
 * Release them with free or freeAll once they are no longer needed.
 */
public class NativeBitmapHolder {
	private SparseArray<ByteBuffer> buffers;
	private int idCounter=1;
	private String tag;
	public NativeBitmapHolder(String tag)
	{
		buffers=new SparseArray<ByteBuffer>();
		this.tag=tag;
	}
	public String getTag()
	{
		return this.tag;
	}
	/**
	 * Frees the old buffer at this id first, so replacing it does not leave native memory behind.
	 */
	public synchronized ByteBuffer store(int id,Bitmap bitmap)
	{
		ByteBuffer bufPtr=buffers.get(id);
		if(bufPtr!=null)
			free(id);
		ByteBuffer buffer=OcreJniLib.storeBitmap(bitmap);
		buffers.put(id, buffer);
		return buffer;
	}
	public synchronized void put(int id,ByteBuffer buffer)
	{
		ByteBuffer bufPtr=buffers.get(id);
		if(bufPtr!=null)
		{
			// Putting the same buffer again does nothing; freeing it first would release the very
			// buffer being stored.
			if(bufPtr!=buffer)
				free(id);
			else {
				//already stored
				return;
			}
		}
		buffers.put(id, buffer);
	}
	public ByteBuffer get(int id)
	{
		return buffers.get(id);
	}
	public Bitmap getResized(int id,int width,int height)
	{
		ByteBuffer bufPtr=buffers.get(id);
		if(bufPtr==null)
			return null;
		return OcreJniLib.getResizebitmap(bufPtr, width, height);
	}
	public Bitmap getRotatedResized(int id,int width,int height,int angle)
	{
		ByteBuffer bufPtr=buffers.get(id);
		if(bufPtr==null)
			return null;
		return OcreJniLib.getRotateResizebitmap(bufPtr, width, height, angle);
	}
	/**
	 * Does nothing for an id that holds no buffer.
	 */
	public void free(int id)
	{
		ByteBuffer bufPtr=buffers.get(id);
		if(bufPtr!=null)
		{
			OcreJniLib.freeBitmap(bufPtr);
			buffers.delete(id);
		}
	}
	/**
	 * Frees every buffer and then clears the map, so a second call returns at once.
	 */
	public void freeAll()
	{
		if(buffers.size()==0)
			return ;
		for(int i=0;i<buffers.size();i++)
		{
			OcreJniLib.freeBitmap(buffers.valueAt(i));
		}
		buffers.clear();
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Log.w("JniBitmapHolder","JNI bitmap wasn't freed nicely.please remember to free the bitmap as soon as you can");
		freeAll();
	}
	
}

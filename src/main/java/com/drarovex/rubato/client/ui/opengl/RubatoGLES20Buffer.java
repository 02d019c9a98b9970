/*
 * Holds a session frame in a direct byte buffer plus a heap buffer of the same size, and copies a
 * rectangular region of the frame into the heap buffer on request. One reentrant lock guards both
 * buffers. Callers can also hold it around their own access through lock and unlock, and resize
 * replaces or clears the buffers under that lock.
 */
package com.drarovex.rubato.client.ui.opengl;

import com.drarovex.rubato.client.util.RubatoConstants;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RubatoGLES20Buffer
{
	private final Lock theLock = new ReentrantLock();
	private ByteBuffer theBuffer;
	private ByteBuffer theSubBuffer;
	
	public RubatoGLES20Buffer(final int size)
	{
		super();
		
		theBuffer = ByteBuffer.allocateDirect(size);
		theSubBuffer = ByteBuffer.allocate(size);
	}

	public ByteBuffer get()
	{
		return theBuffer;
	}
	
	/**
	 * Packs h rows of w pixels, starting at pixel (x, y) of a frame bw pixels wide, into the heap
	 * buffer from its start. For example, x=2, y=1, bw=10 starts at pixel 12.
	 */
	public ByteBuffer getSubBuffer(final int x, final int y, final int w, final int h, final int bw)
	{
		lock();
		try
		{
			((Buffer)theSubBuffer).rewind();
			final int rowInBytes     = w * RubatoConstants.BYTES_PER_PIXEL;
			final int fullRowInBytes = bw * RubatoConstants.BYTES_PER_PIXEL;
			final byte[] buff        = theBuffer.array();
			final int arrayOffset    = theBuffer.arrayOffset();
			final int capacity       = theSubBuffer.capacity();
			int offset = ((y * bw) + x) * RubatoConstants.BYTES_PER_PIXEL;
			for (int rowNo = 0; rowNo < h; rowNo++, offset += fullRowInBytes)
			{
				// A row whose end would pass the heap buffer's capacity is skipped, and because
				// offsets only grow, every later row is skipped too.
				if (offset + rowInBytes <= capacity)
				{
					theSubBuffer.put(buff, offset + arrayOffset, rowInBytes);
				}
			}
			((Buffer)theSubBuffer).rewind();
			
			return theSubBuffer;
		}
		finally
		{
			unlock();
		}
	}
	
	public void lock()
	{
		theLock.lock();
	}
	
	public void unlock()
	{
		theLock.unlock();
	}
	
	public int capacity()
	{
		return theBuffer.capacity();
	}
	
	/**
	 * A larger capacity reallocates both buffers; an equal or smaller one keeps them and zeroes
	 * their contents.
	 */
	public void resize(final int newCapacity)
	{
		lock();
		try
		{
			if (newCapacity > capacity())
			{
				theBuffer = ByteBuffer.allocateDirect(newCapacity);
				theSubBuffer = ByteBuffer.allocate(newCapacity);
			}
			else
			{
				Arrays.fill(theBuffer.array(), (byte)0);
				Arrays.fill(theSubBuffer.array(), (byte)0);
			}
		}
		finally
		{
			unlock();
		}
	}
}

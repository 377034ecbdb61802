/*
 * Reads several input streams back to back as one stream, consuming each for exactly its declared
 * size, and reports progress only for parts flagged to count. switchToNextIfNeeded runs before
 * every read and moves on once the current part has delivered its full size. A part that ends
 * early raises IOException, and so does a progress callback that returns false.
 */
package com.brarefen.im.data.files;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MultiPartInputStream extends InputStream
{
	private ProgressCallback mCallback;
	
	private ArrayList<Part> mParts = new ArrayList<Part>();
	
	/**
	 * Sum of the sizes of counted parts only; mTotalReaded is measured against it.
	 */
	private long mTotalSize;	
	private long mTotalReaded;	
	
	private Part mCurrentSource;
	private long mReaded;
	private boolean mNeedNext;
	
	public MultiPartInputStream(ProgressCallback callback, Part...parts)
	{
		for(Part p : parts) {
			mParts.add(p);
			
			if(p.mAppendToReaded) {
				mTotalSize += p.mSize;
			}
		}
		
		mCallback = callback;
	}
	
	@Override
	public int read() throws IOException
	{
		switchToNextIfNeeded();
		
		int value = mCurrentSource.mSource.read();
		
		if(value < 0) {
			throw new IOException("Unexpected end of stream (readed: " + mReaded + "   expected: " + mCurrentSource.mSize +  "   current: " + mParts.indexOf(mCurrentSource) + "   total: " + mParts.size() + ")");
		}
		
		mReaded += 1;
		
		if(mCurrentSource.mAppendToReaded)
		{
			mTotalReaded += 1;
			
			if((mCallback != null) && !mCallback.onProgress(mTotalReaded, mTotalSize)) {
				throw new IOException("Reading aborted");
			}
		}
		
		return value;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		switchToNextIfNeeded();
		
		// Caps the request at what is left in the current part, so one call never spans two parts.
		// Example: with parts of 10 and 5 bytes, reads of 8 return up to 8, then up to 2, then
		// continue in the second part.
		int possible = (int) Math.min(mCurrentSource.mSize - mReaded, length);
		
		int readed = mCurrentSource.mSource.read(buffer, offset, possible);
		
		if(readed < 0) {
			throw new IOException("Unexpected end of stream (readed: " + mReaded + "   expected: " + mCurrentSource.mSize +  "   current: " + mParts.indexOf(mCurrentSource) + "   total: " + mParts.size() + ")");
		}
		
		boolean notify = readed > 0;

		mReaded += readed;
		
		if(mCurrentSource.mAppendToReaded)
		{
			mTotalReaded += readed;
			
			if (mCallback != null && notify) {
				if(!mCallback.onProgress(mTotalReaded, mTotalSize)) {
					throw new IOException("Reading aborted");
				}				
			}
		}
		
		return readed;
	}
	
	private void switchToNextIfNeeded()
	{
		if(mCurrentSource != null && mReaded >= mCurrentSource.mSize) {
			mNeedNext = true;
		}
		
		if(mCurrentSource == null || mNeedNext)
		{
			int i;
			
			// indexOf gives the position of the current part so the following one can be taken,
			// and -1 means start with the first.
			if(mCurrentSource == null)
				i = -1;
			else 
				i = mParts.indexOf(mCurrentSource);
			
			mCurrentSource = null;
			mReaded = 0;
			mNeedNext = false;
			
			if(i != (mParts.size() - 1)) {
				mCurrentSource = mParts.get(i + 1);
			}
		}
	}
	
	public static class Part
	{
		private InputStream mSource;
		private long mSize;
		private boolean mAppendToReaded;

		public Part(InputStream source, long size, boolean appendToReaded)
		{
			mSource = source;
			mSize = size;
			
			mAppendToReaded = appendToReaded;
		}
	}
	
	public interface ProgressCallback
	{
		boolean onProgress(long readed, long total);
	}
}

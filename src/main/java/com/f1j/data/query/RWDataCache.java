package com.f1j.data.query;

import com.f1j.util.Disposable;

import java.io.File;

//  The data cache of a book as it is read and written with the book's package.

public interface RWDataCache extends Disposable
{
	// Is there cached data to write?
	public boolean hasCachedData() throws Exception;

	// Get the folders of the cache's descriptions and of its data.
	public File getCacheInfoRoot();
	public File getCacheRoot();

	// Write out what the caches hold, so that their folders can be written.
	public void prepareForWrite() throws Exception;
}

/*
 * Supplies one fixed GIF data string through the GIFData interface.
 */
package com.f1j.impl.paint.images;

import com.f1j.impl.paint.GIFData;

public final class Oak implements GIFData {
	private static final String OakData = "";
	
	@Override
	public String getGifData(){
            return OakData;
        }
    
}

/*
 * Adds a compact stream format to java.util.BitSet. write emits size() as an int and then packs
 * the bits eight per byte, bit i at position i%8 of byte i/8, least significant bit first. read
 * decodes the same layout. Both methods reuse the given stream when it already has the data
 * wrapper type and wrap it otherwise, so the byte count matches between them.
 */
package com.f1j.util.array;

import com.obvivio.io.DataInputStream;
import com.obvivio.io.DataOutputStream;
import com.obvivio.io.InputStream;
import com.obvivio.io.OutputStream;

import java.io.IOException;

public class BitSet extends java.util.BitSet {

	public BitSet() {
		super();
	}
	public BitSet(int nbits) {
		super(nbits);
	}
	/** reads contents of this BitSet from given stream. */
	public void read(InputStream sin) throws IOException {
		
		DataInputStream in;
		if ( sin instanceof DataInputStream ) {
			in = (DataInputStream) sin;
		}
		else {
			in = new DataInputStream(sin);
		}

		int i,size;
		byte thisByte=0;
		
		// The count is bit capacity as written by size(), so ceil(size/8) bytes follow; bits at or
		// beyond size are left as they were before the read.
		size = in.getInt();
		for ( i=0; i<size; i++) {
			// A new byte is fetched at every multiple of 8: for size 10, bytes are read at i = 0
			// and i = 8.
			if (i%8==0) {
				thisByte = in.getByte();
			}
			set(i,((thisByte & (1<<(i%8))) != 0));
		}
	}
	
	/** writes contents of this BitSet onto given stream. */
	public void write(OutputStream sout) throws IOException {
		
		DataOutputStream out;
		if ( sout instanceof DataOutputStream ) {
			out = (DataOutputStream) sout;
		}
		else {
			out = new DataOutputStream(sout);
		}

		int i,size;
		byte thisByte;
		
		// size() is the set's capacity, not the index of the highest set bit plus one, so trailing
		// clear bits are still written.
		size = size();
		out.putInt(size);
		if ( size > 0 ) {
			// Bit 0 is placed before the loop so the flush at each multiple of 8 can run before
			// the next bit is added.
			thisByte = get(0)?(byte)1:0;
			for ( i=1; i<size; i++ ){
				if ( i%8==0 ) {
					// Flushes the full byte for bits i-8..i-1 and starts a fresh one for bit i.
					out.putByte(thisByte);
					thisByte = 0;
				}
				if ( get(i) ) {
					// Setting bit 7 yields 0x80, stored in the byte as -128; read masks with 1<<7
					// and still sees it as set.
					thisByte |= 1<<(i%8);
				}
			}
			// Writes the last partial or full byte: for size 10, bits 8 and 9 go out here, giving
			// 2 bytes in all.
			out.putByte(thisByte);
		}
	}
}

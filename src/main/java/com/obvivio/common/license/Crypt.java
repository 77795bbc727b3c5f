/*
 * Turns a password string into a 64-bit hash using a table-driven CRC whose register is split into
 * two 32-bit halves, h1 high and h2 low. CompressPassword builds a fresh CrcHash on every call,
 * fills its lookup table with inithash, runs testhash over the characters and packs the two halves
 * into one long. HashPassword and HashPasswordAsString are wrappers around it.
 */
package com.obvivio.common.license;

public final class Crypt
{

	static class Hash
	{
		long h1;
		long h2;
		
		public Hash()
		{
			
		}
	}

	static class CrcHash
	{
		/**
		 * This int literal has its top bit set, so it widens to a negative long; testhash masks h1
		 * back to 32 bits after loading it.
		 */
		private final long HINIT1 = 0xFAC432B1;
		private final long HINIT2 = 0x0CD5E44A;

		private final long POLY1 = 0x600340;
		private final long POLY2 = 0xF0D50B;
		private final long MASK = (1L << 32) - 1;
		private final int HashLimit = 64;
		private final Hash[] Poly = new Hash[HashLimit + 1];
		private final Hash[] CrcXor = new Hash[256];

		public void inithash()
		{
		    for(int i = 0; i < 64 + 1; i++)
		    {
		        Poly[i] = new Hash();
		    }
		    
		    for(int i = 0; i < 256; i++)
		    {
		        CrcXor[i] = new Hash();
		    }
		    
		    
			int i, j;
			Hash pj;
			Poly[HashLimit].h1 = POLY1;
			Poly[HashLimit].h2 = POLY2;
			for (i = 63; i >= 16; --i)
			{
				Poly[i].h1 = (Poly[i + 1].h1 >> 1) & MASK;
				Poly[i].h2 = (Poly[i + 1].h2 >> 1
						| ((Poly[i + 1].h1 & 1) << 31) | 1)
						& MASK;
			}
			// Each of the 256 table entries starts from its byte value and runs 8 CRC steps. Each
			// step shifts the 64-bit pair left, carrying bit 31 of h2 into h1, and XORs in the
			// Poly[HashLimit] pair when the byte's current top bit is set.
			for (i = 0; i < 256; i++)
			{
				j = i;
				pj = new Hash();
				pj.h1 = 0;
				pj.h2 = 0;
				for (int t = 0; t < 8; t++)
				{
					pj.h1 <<= 1;
					int a = (int) pj.h2;
					if ((a & 0x80000000) == 0x80000000)
					{
						pj.h1 |= 1L;
					}
					
					pj.h2 = (pj.h2 << 1) & MASK;
					
					if ((j & 0x80) == 0x80)
					{
						pj.h1 ^= (Poly[HashLimit].h1 & MASK);
						pj.h2 ^= (Poly[HashLimit].h2 & MASK);
					}
					j = j << 1;
				}
				CrcXor[i] = pj;
			}
		}

		public Hash testhash(char pass[])
		{
			Hash hvalue = new Hash();
			hvalue.h1 = HINIT1;
			hvalue.h2 = HINIT2;
			hvalue.h1 &= MASK;
			for (int i = 0; i < pass.length; i++)
			{
				// For each character, the top byte of h1 selects a table entry. The pair then
				// shifts left by 8 bits, and the character is XORed into the low end of h2.
				int si = (int) (hvalue.h1 >> 24) & 0xff;
				
				hvalue.h1 = (((hvalue.h1 << 8) & MASK)
						^ ((hvalue.h2 >> 24) & 0xFFFFFFFF)
						^ (CrcXor[si].h1 & MASK)) & MASK;
				
				hvalue.h2 = (hvalue.h2 << 8) ^ pass[i] ^ (CrcXor[si].h2 & MASK);
				hvalue.h2 = hvalue.h2 & MASK;
			}
			return hvalue;
		}
	}

	public static long CompressPassword(String passwd)
	{
		long hash2 = 0;
		// An empty password skips hashing and yields 0.
		if (passwd.length() != 0)
		{
			CrcHash comp = new CrcHash();
			comp.inithash();
			Hash thisHash = new Hash();
			thisHash = comp.testhash(passwd.toCharArray());
			// Packs the result as h1 shifted left 32 bits plus h2; for example, h1 = 1 and h2 = 2
			// give 4294967298. When bit 31 of h1 is set the long is negative, so the decimal
			// string form starts with a minus sign.
			hash2 = (hash2 + thisHash.h1) << 32;
			hash2 += thisHash.h2;
		}

		return (hash2);
	}

	/**
	 * HashPassword
	 * 
	 * Hashes the password.
	 * 
	 * @return Password hash, 8 bytes
	 */
	public static long HashPassword(String passwd)
	{
		return CompressPassword(passwd);
	}
	
	  /**
	   * HashPassword
	   * 
	   * Hashes the password.
	   * 
	   * @return Password hash as a decimal String
	   */
	  public static String HashPasswordAsString(String password)
	  {

	    // change long to string object and then return
	    return String.valueOf(Crypt.HashPassword(password));

	  }
	  

	
	/* end  Crypt class */
}

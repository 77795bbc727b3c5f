package com.obvivio.util;

import java.io.IOException;

/** Generic reference counter interface.
 */
public interface RefCounter {
	
	/** Add a reference to the object.
	 * @return new Reference counter.
	 */
	public int addRef();
	
	/** Release a reference to the object.
	 * @return Current reference counter.
	 * @throws IOException I/O errors raised while releasing the object.
	 */
	public int release() throws IOException;

}

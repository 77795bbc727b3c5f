package com.f1j.io.ole;

import java.io.IOException;

/**
 * The holder of open elements: a storage, or the directory for the root storage. Each open
 * element holds a reference on its container.
 */
interface Container
{
	int addRef();

	int release() throws IOException;

	void addChild(Element child);

	void removeChild(Element child);

	Element getFirstChild();
}

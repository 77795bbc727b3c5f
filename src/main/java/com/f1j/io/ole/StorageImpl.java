/*
 * Manages one storage node of a compound-file directory. It finds, creates, opens and copies child
 * streams and storages, whose entries hang off this node's own entry as a binary tree linked by
 * left and right sibling ids and ordered by compare. Entries are read and written through the
 * shared DirChain, with m_entry reused as a scratch buffer. Each open storage or stream links
 * itself into its parent's singly linked child list and holds a reference on the parent. release
 * unlinks it and releases the parent when the count reaches zero. Tree walks record visited ids so
 * that a cyclic directory raises an IOException instead of looping forever.
 */
package com.f1j.io.ole;

import com.obvivio.io.Stream;
import com.f1j.io.Storage;
import com.f1j.util.CharBuffer;
import com.f1j.util.GUID;
import com.f1j.util.Obj;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

final class StorageImpl extends Obj implements Storage, Element, Container {

	Fat 		m_fat;
	DirChain 	m_dirChain;
	/**
	 * Directory id of this storage's own entry; that entry's m_sidChild is the root of the
	 * children's sibling tree.
	 */
	int 		m_sidRoot;
	/**
	 * Rights granted at open; child opens are checked against them, and release flushes only when
	 * m_bWrite is set.
	 */
	boolean 	m_bRead;
	boolean 	m_bWrite;

	/**
	 * Scratch buffer overwritten by every directory read in this class, so a method must re-read
	 * its own entry before relying on it, as setClass and addEntry do.
	 */
	DirEntry 	m_entry;

	/**
	 * m_firstChild heads the list of currently open children, chained through each child's
	 * m_nextSibling; m_parent holds the list this object is linked into.
	 */
	Container 	m_parent;
	Element 	m_firstChild;
	Element 	m_nextSibling;
	/**
	 * The creator owns the initial reference.
	 */
	int m_nRefCount = 1;

	StorageImpl(Container parent, Fat fat, int sidRoot, boolean read, boolean write)
			throws IOException {
		m_fat = fat;
		m_dirChain = fat.m_dirChain;
		(m_parent = parent).addRef();
		m_parent.addChild(this);

		try {
			m_sidRoot = sidRoot;
			m_bRead = read;
			m_bWrite = write;
			m_entry = m_dirChain.readEntry(m_sidRoot, m_entry);
			// Only entry types 1 and 5 are accepted; a stream entry (type 2) is rejected here.
			if (m_entry.m_type != 1 && m_entry.m_type != 5)
				throwNotAStorage();
		} catch (RuntimeException e) {
			cleanupAfterError();
			throw e;
		} catch (IOException e) {
			cleanupAfterError();
			throw e;
		}
	}

	/**
	 * Drops the count to zero without flushing, unlinks from the parent and releases the parent
	 * reference taken in the constructor.
	 */
	private void cleanupAfterError() throws IOException {
		m_nRefCount = 0;
		m_parent.removeChild(this);
		m_parent.release();
	}

	public int addRef() {
		return ++m_nRefCount;
	}

	/**
	 * At zero a writable storage flushes first; the finally block still unlinks and releases the
	 * parent if flush throws, so a failed flush does not leave this object linked. Open children
	 * must already be released, as the asserts check.
	 */
	public int release() throws IOException {
		--m_nRefCount;
		if (m_nRefCount == 0) {
			try {
				if (m_bWrite) flush();
			} finally {
				m_parent.removeChild(this);
				assert this.getFirstChild() == null;
				assert this.getNextSibling() == null;
				m_fat = null;
				m_dirChain = null;
				m_entry = null;
				m_parent.release();
				m_parent = null;
			}
		}
		return m_nRefCount;
	}

	public void addChild(Element child) {
		child.setNextSibling(m_firstChild);
		m_firstChild = child;
	}

	public Element getFirstChild() {
		return m_firstChild;
	}

	/**
	 * setNextSibling returns the old link, so next.setNextSibling(null) both detaches the element
	 * and yields its successor to splice in. An element not in the list leaves the list unchanged.
	 */
	public void removeChild(Element element) {
		if (m_firstChild != element) {
			Element previous = m_firstChild;
			while (previous != null) {
				Element next = previous.getNextSibling();
				if (next == element) {
					previous.setNextSibling(next.setNextSibling(null));
					break;
				} else
					previous = next;
			}
		} else
			m_firstChild = m_firstChild.setNextSibling(null);
	}

	public Element getNextSibling() {
		return m_nextSibling;
	}

	public int getSid() {
		return m_sidRoot;
	}

	public Element setNextSibling(Element sibling) {
		Element old = m_nextSibling;
		m_nextSibling = sibling;
		return old;
	}

	/**
	 * Copy all entries in this storage to the specified storage under the
	 * same names. Child storages are copied recursively.
	 */
	public void copyTo(Storage dest) throws Exception {
		// Flag 1 makes moveElementTo copy each element; a directory cycle makes getElementNames
		// throw before anything is copied.
		String names[] = getElementNames();
		int i = 0;
		for (; i < names.length; i++)
			moveElementTo(names[i], dest, names[i], 1);
	}

	public Storage createStorage(String name, int mode) throws IOException {
		// Mode bits: bit 0 clear grants read, either of bits 0 and 1 grants write, and bit 0x10
		// must be set. E.g. 18 (0x12) gives read and write, 16 gives read only.
		boolean read = (mode & 1) == 0;
		boolean write = (mode & 3) != 0;
		// Creating always needs this storage to be writable, whatever mode is requested.
		if (read & !m_bRead || !m_bWrite)
			throwAccessDenied();
		if ((mode & 0x10) == 0)
			throwNotSupported();
		Storage s = new StorageImpl(this, m_fat, addEntry(name, (byte) 1, mode),
				read, write);
		return s;
	}

	public Stream createStream(String name, int mode) throws IOException {
		boolean read = (mode & 1) == 0;
		boolean write = (mode & 3) != 0;
		if (read && !m_bRead || !m_bWrite)
			throwAccessDenied();
		if ((mode & 0x10) == 0)
			throwNotSupported();
		Stream s = new StreamImpl(this, m_fat, addEntry(name, (byte) 2, mode),
				read, write);
		return s;
	}

	public void flush() throws IOException {
		if (!m_bWrite) throwAccessDenied();
		m_fat.flush();
	}

	/**
	 * Cascades _flush through the open children only when this storage is writable.
	 */
	public void _flush() throws IOException {
		if (m_bWrite) {
			Element child = getFirstChild();
			while (child != null) {
				child._flush();
				child = child.getNextSibling();
			}
		}
	}

	public String[] getElementNames() throws Exception {
		// The array is sized by one traversal and filled by a second identical one, so both must
		// visit the same entries.
		String a[] = new String[getEntryCount()];
		getEntryNames(a);
		return a;
	}

	public void moveElementTo(String src, Storage destStorage, String dest,
			int flags) throws Exception {
		if (flags != 1) throwNotSupported();

		// findEntry leaves the found element's entry in m_entry, which the type test below relies
		// on; any directory read in between would change it.
		if (findEntry(src) < 0) throwNotFound();

		if (m_entry.m_type == 2) // stream
		{
			Stream ss = openStream(src, 16);
			try {
				Stream ds = destStorage.createStream(dest, 18);
				try {
					// The whole stream is buffered in one array, so its length must fit in an int.
					byte a[] = new byte[(int) ss.length()];
					ss.read(a, 0, a.length);
					ds.write(a, 0, a.length);
				} finally {
					ds.release();
				}
			} finally {
				ss.release();
			}
		} else if (m_entry.m_type == 1) // storage
		{
			Storage ss = openStorage(src, 16);
			try {
				Storage ds = destStorage.createStorage(dest, 18);
				try {
					ss.copyTo(ds);
				} finally {
					ds.release();
				}
			} finally {
				ss.release();
			}
		} else
			throwNotSupported();
	}

	public Storage openStorage(String name, int mode) throws IOException {
		boolean read = (mode & 1) == 0;
		boolean write = (mode & 3) != 0;
		// Unlike create, opening needs write access on this storage only when the child is opened
		// for writing.
		if (read & !m_bRead || write && !m_bWrite) throwAccessDenied();
		if ((mode & 0x10) == 0) throwNotSupported();

		int entry = findEntry(name);
		if (entry < 0) throwNotFound();
		// An element already open below this storage cannot be opened a second time.
		if (isOpen(entry)) throwAccessDenied();
		Storage s = new StorageImpl(this, m_fat, entry, read, write);
		return s;
	}

	public Stream openStream(String name, int mode) throws IOException {
		boolean read = (mode & 1) == 0;
		boolean write = (mode & 3) != 0;
		if (read && !m_bRead || write && !m_bWrite) throwAccessDenied();
		if ((mode & 0x10) == 0) throwNotSupported();

		int entry = findEntry(name);
		if (entry < 0) throwNotFound();
		if (isOpen(entry)) throwAccessDenied();
		Stream s = new StreamImpl(this, m_fat, entry, read, write);
		return s;
	}

	public void setClass(GUID clsid) throws IOException {
		if (!m_bWrite) throwAccessDenied();
		// Re-read because m_entry may still hold a child's entry from an earlier lookup.
		m_entry = m_dirChain.readEntry(m_sidRoot, m_entry);
		m_entry.m_clsid = clsid;
		m_dirChain.writeEntry(m_sidRoot, m_entry);
	}

	private void throwNotAStorage() throws IOException {
		IOException e = new IOException("Not a storage");
		throw e;
	}

	private void throwNotSupported() throws IOException {
		IOException e = new IOException("Unsupported feature");
		throw e;
	}

	private void throwAccessDenied() throws IOException {
		IOException e = new IOException("Access denied");
		throw e;
	}

	private void throwAlreadyExists() throws IOException {
		IOException e = new IOException("Element already exists");
		throw e;
	}

	private void throwNameTooLong() throws IOException {
		IOException e = new IOException("Name too long");
		throw e;
	}

	private void throwNotFound() throws IOException {
		IOException e = new IOException("Element not found");
		throw e;
	}

	private void markVisited(Set<Integer> visited, int sid) throws IOException {
		// Set.add returns false for a repeated id, meaning the sibling links form a cycle.
		if (!visited.add(sid)) {
			IOException e = new IOException("Corrupt directory");
			throw e;
		}
	}

	/**
	 * Inserts a new entry into this storage's sibling tree and returns its id. With no children
	 * the new id becomes m_sidChild; otherwise the walk goes left when the stored name compares
	 * greater and right otherwise, keeping the last node in parent so its link can be set and
	 * written back.
	 */
	private int addEntry(String name, byte type, int mode) throws IOException {
		assert name.length() > 0;
		assert m_bWrite == true;
		// not supported
		if ((mode & 0x1000) != 0) throwNotSupported();

		// 31 characters is the longest accepted name.
		if (name.length() > 31) throwNameTooLong();

		int parent = m_sidRoot; // later we are going to need parent
		m_entry = m_dirChain.readEntry(parent, m_entry);
		int sid = m_entry.m_sidChild;
		if (sid < 0) {
			m_entry.m_sidChild = sid = m_dirChain.findEmpty();
		} else {
			// walk the sibling tree to the insertion point
			int cmp = 0;
			Set<Integer> visited = new HashSet<Integer>();
			// The loop stops on any id at or below zero; cmp still holds the result for the last
			// node and chooses which of its links gets the new id.
			for (; sid > 0; sid = cmp > 0 ? m_entry.m_sidLeftSib
					: m_entry.m_sidRightSib) {
				markVisited(visited, sid);
				m_entry = m_dirChain.readEntry(sid, m_entry);
				cmp = compare(m_entry.m_cbName, name);
				if (cmp == 0) throwAlreadyExists();
				parent = sid;
			}
			sid = m_dirChain.findEmpty();
			if (cmp > 0)
				m_entry.m_sidLeftSib = sid;
			else
				m_entry.m_sidRightSib = sid;
		}
		// The parent's updated link is written before m_entry is reused to build the new entry.
		m_dirChain.writeEntry(parent, m_entry);
		// The buffer still holds the parent's data, so the name is cleared before appending and
		// the links, type and size are reset below.
		m_entry.m_cbName.clear();
		m_entry.m_cbName.append(name);
		m_entry.m_type = type;
		m_entry.m_color = 1 /* black */;
		m_entry.m_sidChild = m_entry.m_sidRightSib = m_entry.m_sidLeftSib = -1;
		m_entry.m_nUserFlags = 0;
		m_entry.m_nSectStart = -2 /* end of chain */;
		m_entry.m_nSize = 0;
		m_dirChain.writeEntry(sid, m_entry);
		return sid;
	}

	private boolean isOpen(int sid) {
		Element child = getFirstChild();
		while (child != null) {
			if (child.getSid() == sid) return true;
			child = child.getNextSibling();
		}
		return false;
	}

	private void getEntryNames(String a[]) throws IOException {
		m_entry = m_dirChain.readEntry(m_sidRoot, m_entry);
		getEntryNames(m_entry.m_sidChild, a, 0);
	}

	/**
	 * Depth-first walk with an explicit stack; ids at or below zero mark absent siblings and are
	 * skipped. pos advances once per entry, so the array must be at least as long as the count
	 * getEntryCount reported.
	 */
	private int getEntryNames(int sid, String a[], int pos) throws IOException {
		Set<Integer> visited = new HashSet<Integer>();
		Deque<Integer> pending = new ArrayDeque<Integer>();
		pending.push(sid);
		while (!pending.isEmpty()) {
			int cur = pending.pop();
			if (cur <= 0) continue;
			markVisited(visited, cur);
			m_entry = m_dirChain.readEntry(cur, m_entry);
			a[pos++] = m_entry.m_cbName.toString();
			// the right sibling is visited before the left sibling
			pending.push(m_entry.m_sidLeftSib);
			pending.push(m_entry.m_sidRightSib);
		}
		return pos;
	}

	private int getEntryCount() throws IOException {
		m_entry = m_dirChain.readEntry(m_sidRoot, m_entry);
		return getEntryCount(m_entry.m_sidChild);
	}

	/**
	 * Same traversal as getEntryNames, counting instead of collecting names.
	 */
	private int getEntryCount(int sid) throws IOException {
		int count = 0;
		Set<Integer> visited = new HashSet<Integer>();
		Deque<Integer> pending = new ArrayDeque<Integer>();
		pending.push(sid);
		while (!pending.isEmpty()) {
			int cur = pending.pop();
			if (cur <= 0) continue;
			markVisited(visited, cur);
			m_entry = m_dirChain.readEntry(cur, m_entry);
			++count;
			pending.push(m_entry.m_sidLeftSib);
			pending.push(m_entry.m_sidRightSib);
		}
		return count;
	}

	/**
	 * Binary search down the sibling tree, returning the matching id or -1; on a match that entry
	 * stays in m_entry for the caller.
	 */
	private int findEntry(String name) throws IOException {
		int sid;
		m_entry = m_dirChain.readEntry(m_sidRoot, m_entry);
		sid = m_entry.m_sidChild;
		Set<Integer> visited = new HashSet<Integer>();
		while (sid > 0) {
			markVisited(visited, sid);
			m_entry = m_dirChain.readEntry(sid, m_entry);
			int cmp = compare(m_entry.m_cbName, name);
			if (cmp == 0)
				return sid;
			else
				sid = cmp > 0 ? m_entry.m_sidLeftSib : m_entry.m_sidRightSib;
		}
		return -1;
	}

	/**
	 * Orders by length first, then by upper-cased characters, so a shorter name sorts first. E.g.
	 * "Zz" vs "abc" gives 2-3 = -1, and "abc" vs "ABD" gives 'C'-'D' = -1; a positive result sends
	 * searches to the left sibling.
	 */
	private int compare(CharBuffer a, String b) {
		int n = a.length();
		int cmp = n - b.length();
		int i = 0;
		while (cmp == 0 && i < n) {
			cmp = Character.toUpperCase(a.charAt(i))
					- Character.toUpperCase(b.charAt(i));
			++i;
		}
		return cmp;
	}
}

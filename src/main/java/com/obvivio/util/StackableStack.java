package com.obvivio.util;

import java.util.EmptyStackException;
import java.util.Stack;

/** Push and popable stack container.  All items are pushed on the top of the stack.
 * When the stack is empty, peek and pop throw an EmptyStackException.
 * 
 */
public class StackableStack {
	
	/**
	 * Layer below this one. It is read through peek, search, size and empty, but never pushed to
	 * or popped from here.
	 */
	private final StackableStack m_base;
	
	Stack m_stack = new Stack();

	/** Initialize with no base stack.
	 */
	public StackableStack() {
		this(null);
	}

	/** Add this stack to baseStack.  Any objects in these stack must not be null, those are
	 * considered an empty stack.  It is important that all objects in baseStack be synchronized to assure
	 * consistent results.
	 * @param baseStack  Base stack.  Objects in this collection may not NULL.
	 */
	public StackableStack(StackableStack baseStack) {
		m_base = baseStack;
	}

	/**
	 * Returns true if this stack contains no elements.
	 *
	 * @return true if this stack contains no elements.
	 */
	public synchronized boolean empty() {
		// Empty only when this layer and every base layer below it are empty.
		return
			m_stack.empty() &&
		    (m_base == null || m_base.empty());
	}
	
	/** Return top object in this stack.
	 *  This object is not removed from the stack.
	 * @return Top object of this stack, or of the base stack if this stack has no items.
	 * @throws EmptyStackException if the stack is empty.
	 */
	public synchronized Object peek() {
		Object rtn;
		if (m_stack.size() > 0)
			rtn = m_stack.peek();
		else if (m_base == null)
			throw new EmptyStackException();
		else
			// Lock the parent while reading from it.
			synchronized (m_base) {
				if (m_base.empty())
					throw new EmptyStackException();
				
				rtn = m_base.peek();
			}
		return rtn;
	}

	/**
	 * Removes the object at the top of this stack and returns that
	 * object as the value of this function.
	 *
	 * @return  The object at the top of this stack (the last item
	 *						of the <tt>Vector</tt> object).
	 * @exception  EmptyStackException  if this stack is empty.
	 */
	public synchronized Object pop() {
		// Pops only this layer. With this layer empty, EmptyStackException is thrown even if a
		// base has items.
		return m_stack.pop();		
	}

	/**
	 * Returns the 1-based position where an object is on this stack.
	 * If the object <tt>o</tt> occurs as an item in this stack, this
	 * method returns the distance from the top of the stack of the
	 * occurrence nearest the top of the stack; the topmost item on the
	 * stack is considered to be at distance <tt>1</tt>. The <tt>equals</tt>
	 * method is used to compare <tt>o</tt> to the
	 * items in this stack.
	 *
	 * @param o   the desired object.
	 * @return  the 1-based position from the top of the stack where
	 *		    the object is located; the return value <code>-1</code>
	 *		    indicates that the object is not on the stack.
	 */
	public synchronized int search(Object o) {
		// This layer is searched first, then the base.
		int rtn = m_stack.search(o);
		if (rtn == -1 && m_base != null && !m_base.empty())
		{
			rtn = m_base.search(o);
			if (rtn != -1)
				rtn += m_stack.size();
		}
		return rtn;
	}
	
	/**
	 * Pushes an item onto the top of this stack. This has exactly
	 * the same effect as:
	 * <blockquote><pre>
	 * addElement(item)</pre></blockquote>
	 *
	 * @param   o   the item to be pushed onto this stack.
	 * @return  the <code>o</code> parameter.
	 * @see     java.util.Vector#addElement
	 */		
	public synchronized Object push(Object o) {
		return m_stack.push(o);
	}
	
	/** Return item count for the stack.
	 * @return Item count of the stack and all of its parent stacks.
	 */
	public synchronized int size() {
		// Counts the whole chain, e.g. 2 items here plus 3 in the base gives 5.
		return m_stack.size() + (m_base != null ? m_base.size() : 0);
	}
}

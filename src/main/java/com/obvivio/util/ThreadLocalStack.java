package com.obvivio.util;

import com.obvivio.util.ref.Getter;

import java.util.EmptyStackException;

/** A stack based on the ThreadLocal facility.  Items are pushed and popped
 * onto the top of a thread local stack.  These stacks are capable of capturing
 * parent stack states upon thread creation.  To achieve this behavior,
 * put a single item on the stack in the root thread.
 * 
 * Pushing and popping from the thread only effect the top stack item,
 * without affecting parent or base threads.
 * 
 * The peek() operator is synchronized on the stack to assure thread safety.
 * 
 */
public class ThreadLocalStack {
    
	/**
	 * Each thread holds its own StackableStack. A child thread's stack layers over its parent's.
	 */
	StackHolder m_holder = new StackHolder();
    
    /** Construct stack and place a single item in it.
     * @param item  Item to add to top of stack.
     */
    public ThreadLocalStack(Object item) {
    	// Pushed into the constructing thread's stack, so threads it later creates inherit this
    	// item as their base.
    	m_holder.get(true).push(item);
    }
    
    /** Push a new item onto the thread's stack.  This item
     * will mask (make invisible) all items below it in the stack
     * until the item is popped from the stack.
     * @param o Item to push.
     */
    public void push(Object o) {
    	m_holder.get(true).push(o);
    }
    
    /** Pop items from the stack.
     * @return Top of stack item.
     * @throws EmptyStackException if there are no stack elements in this thread.
     *   Items are never removed from a stack beyond the frame this thread was created in.
     */
    public Object pop() {
    	// A thread with no stack has nothing of its own to pop. Items inherited from a parent
    	// thread are never popped here.
    	StackableStack s = m_holder.get(false);
    	if (s != null)
    		return s.pop();
    	else
    		throw new EmptyStackException();
    }
    
    /** Return top object in stack, without changing stack.
     * @return Top of stack item, or null if the stack is empty.
     */
    public Object peek() {
    	Object rtn = null;
    	StackableStack s = m_holder.get(false);
    	if (s != null)
    		// We will synchronize on the stack to assure that a base stack is not changed while we examine it.
    		synchronized (s) {
    			// size() includes the base layers. An empty stack gives null rather than an
    			// exception.
    			if (s.size() > 0)
    				rtn = s.peek();
    		}
		return rtn;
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
     * @param   o   the desired object.
     * @return  the 1-based position from the top of the stack where
     *          the object is located; the return value <code>-1</code>
     *          indicates that the object is not on the stack.
     */
    public int search(Object o) {
    	StackableStack s = m_holder.get(false);
    	return s != null ?
    			s.search(o) :
    			-1;
    }
    
    /** Return current true if stack has no items in it.
     * @return true if the stack has no items.
     */
    public boolean empty() {
    	StackableStack s = m_holder.get(false);
    	return s == null || s.empty();
    }
    
    private class StackHolder
    	extends InheritableThreadLocal
    {

        // A child thread gets a new stack layered on the parent's stack.
        protected Object childValue(Object parent) {
        	// Called when a thread is created by one that has a stack. The child shares the
        	// parent's stack object as its base, so the parent's later pushes and pops show
        	// through. The child's pushes and pops never reach the parent.
        	return new StackableStack((StackableStack) parent);
        }
        
        /** Get call stack from specific thread item.
         * @param create TRUE to create stack.  FALSE to return null when stack is empty.
         * @return Stack for the thread.
         */
        StackableStack get(boolean create) {
    		// A thread with no stack and no inherited one reads null here.
    		StackableStack rtn = (StackableStack) get();
    		if (rtn == null && create) {
    			rtn = new StackableStack(null);
    			set(rtn);
    		}
    		return rtn;
        }
    }
    
	/** Getter to return the callstack item at time of call.
	 */
    public Getter getPeekReference(){
    	return new PeekReference();
    }

	/**
	 * Getter that returns the current top of the stack.
	 */
	private class PeekReference
		implements Getter
	{
		public Object get() {
			// Reads the top at the moment get() is called, on whatever thread calls it.
			return ThreadLocalStack.this.peek();
		}
	}
}

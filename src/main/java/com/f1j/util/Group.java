package com.f1j.util;

import java.io.Serializable;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;

/**
 * A <code>Group</code> holds objects that share state and should be treated
 * as a group when performing an operation.
 *
 */
public class Group extends SharedObj implements ParseConstants, Serializable,
												Lockable
{
	/**
	 * Guards the named-group list, the weak list of all groups, creation of the shared thread pool
	 * and the group-local index counter.
	 */
	private static final Object s_classLock = new Object(); // static object lock

	private static volatile ThreadPool g_threadPool; 	// The thread pool shared by every group
	/**
	 * Head of a singly linked list, chained through m_next, of groups that have a name; setName
	 * and remove keep it in step with m_name.
	 */
	private static Group s_first;		// Pointer the first group in the list

	/**
	 * Weak list of every constructed group, newest first; findAvailable searches it for a group
	 * owned by the calling thread.
	 */
	private static WeakListReference s_longListFirst;		// pointer to 1st group in a long list

	public static final short eDigitSubstitutionNever = 0;
	public static final short eDigitSubstitutionAlways  = 1;
	public static final short eDigitSubstitutionContext = 2;

	public boolean m_bShowChartTips = true;

	private ThreadPool m_threadPool;		// The thread pool in use by this group

	private String	m_name;					// Optional name
	private Group	m_next;					// Next name in name list

	private		String m_strAppName;		// Application name.
	private		String m_strUserName;		// User name.

	// lock members
	private int			m_sleepingCount;		// Number of threads waiting for the lock
	/**
	 * Zero or the owner's nesting depth; each getLock by the owner adds one and each releaseLock
	 * takes one off.
	 */
	private int			m_lockCount;			// recursive lock count owned by the lock owner
	/**
	 * Usually a Thread, but any object may own the lock; null means the lock is free.
	 */
	private Object		m_lockOwner;			// The object that owns the lock
	private int			m_nReadingFile;			// Non-zero while a file is being read into this group

	private final ReleaseLockListenerList m_releaseLockListeners = new ReleaseLockListenerList();
	private final ObjectArray m_members = new ObjectArray(Member.class);
	private final LocaleObjCache m_localeObjCache = new LocaleObjCache(16);

	final StringComparator m_stringComparator;
	private final WeightTable m_wt;
	private StringParser m_firstSP;

	private StringParser firstSPMyChars;

	private final int m_lcidFormat;
	private final int m_lcidUI;
	private final short m_eCodePage;

	/**
	 * Default Constructor.
	 * Creates the group in the user's default locale.
	 */
	public Group()
	{
		this(0, 0);
	}

	/**
	 * Constructor.
	 * Creates a group with the given UI locale where the default
	 * digit substitution.
	 *
	 * @param javaUILocale The Java Locale for the user interface.
	 */
	public Group(java.util.Locale javaUILocale)
	{
		this(Locale.makeLocaleID(javaUILocale.getLanguage(), javaUILocale.getCountry(),(short)0));
	}

	/**
	 * Constructor.
	 * Creates a group with the given UI locale.
	 *
	 * @param javaUILocale The Java Locale for the user interface.
	 * @param digitSubstitionType the digit substitution type.
	 */
	public Group(java.util.Locale javaUILocale , short digitSubstitionType)
	throws F1Exception
	{
		this(javaUILocale);
		setDigitSubstitution(digitSubstitionType);
	}

	/**
	 * Constructor.
	 * Creates a group, setting the UI locale and the non-UI locale independently.
	 * The non-UI locale is used for things which shouldn't normally change for the UI,
	 * like date formats.
	 *
	 * @param javaUILocale the Java Locale for the user interface.
	 * @param javaFormatLocale the Java Locale used for non-translatable purposes.
	 */
	public Group(java.util.Locale javaUILocale, java.util.Locale javaFormatLocale)
	{
		this(Locale.makeLocaleID(javaUILocale.getLanguage(), javaUILocale.getCountry(),(short)0),
					Locale.makeLocaleID(javaFormatLocale.getLanguage(), javaFormatLocale.getCountry(),(short)0));
	}

	/**
	 * Constructor.
	 * Creates a group, setting the UI locale and the non-UI locale independently.
	 * The non-UI locale is used for things which shouldn't normally change for the UI,
	 * like date formats.
	 *
	 * @param javaUILocale the Java Locale for the user interface.
	 * @param javaFormatLocale the Java Locale used for non-translatable purposes.
	 * @param digitSubstitionType the digit substitution type.
	 */
	public Group(java.util.Locale javaUILocale, java.util.Locale javaFormatLocale, short digitSubstitionType)
	throws F1Exception
	{
		this(javaUILocale,javaFormatLocale);
		setDigitSubstitution(digitSubstitionType);
	}

	/**
	 * Constructor.
     * Creates a group with the given UI locale. The format locale
	 * is the default locale.
     *
     * @param uiLocaleID Locale identifier for the user interface.
     */
	 public Group(int uiLocaleID)
	 {
	 	this(uiLocaleID,0);
	 }

	 /**
	 * Constructor.
     * Creates a group, separately setting the UI locale ID and the format
	 * locale ID.
   	 *
     * @param uiLocaleID Locale identifier for the user interface.
     * @param formatLocaleID Locale identifier for non-translatable purposes.
   	 * @param digitSubstitionType the  digit substitution type.
	 * @throws F1Exception
    */
	 public Group (int uiLocaleID, int formatLocaleID, short digitSubstitionType)
	 throws F1Exception
	 {
	 	this(uiLocaleID, formatLocaleID);
		setDigitSubstitution(digitSubstitionType);
	 }

    /**
     * Constructor.
     * Creates a group, separately setting the UI locale ID and the format
	 * locale ID.
     *
     * @param uiLocaleID Locale identifier for the user interface.
     * @param formatLocaleID Locale identifier for non-translatable purposes,
	 *                       like date formats.
     */
    public Group(int uiLocaleID, int formatLocaleID)
    {
		// The group must not have been constructed yet when this runs.
		assert new com.obvivio.util.Debug.AssertBlock()
			{
				protected void run()
				{
					assert m_isConstructed == false;
				}
			}.result();

 		synchronized(s_classLock) // So other threads can simultaneously traverse the list
 		{
 			// Registered before the locale fields are set; compact drops entries whose group has
 			// been collected.
 			s_longListFirst = new WeakListReference(this, WeakListReference.compact(s_longListFirst));
 		}

 		int iLocale;
		for (iLocale = 0; iLocale < formatDigits.length; ++iLocale)
 		{ formatDigits[iLocale] = new FormatDigits(this); }


        // A zero locale ID means the default locale, both here and for the UI locale below.
        m_lcidFormat = (formatLocaleID == 0) ? Locale.getDefault() : formatLocaleID;

		int lcidUseUI = (uiLocaleID == 0 ) ? Locale.getDefault() : uiLocaleID;
		// A UI locale that isn't available falls back to a fixed locale ID.
		if (Locale.isAvailableUILocale(lcidUseUI) == true)
		{
			m_lcidUI = lcidUseUI;
		}
		else
		{
			m_lcidUI = 1415342;
		}

		// These lookups assert checkLock, which passes without the lock because m_isConstructed is
		// still false.
		m_bli = getBasicLocaleInfo(m_lcidFormat, m_lcidUI);
		m_eli = getExtendedLocaleInfo(m_lcidFormat,m_lcidUI);

		short theCodePage = Locale.getCodePage(m_lcidUI);
		m_eCodePage = (theCodePage);

		// Must follow the assignment of m_bli, which getBasicLocaleInfo() returns.
		m_bMetric = getBasicLocaleInfo().m_bMetric;

		com.f1j.util.pvt.Resources resources = com.f1j.util.pvt.Resources.getResources(this);
		m_ctDecimalSeparator = m_bli.m_ctDecimalSeparator;

		// The comparator and weight table are built from this group, so the locale IDs must
		// already be set.
		m_stringComparator = Locale.getStringComparator(this);
		m_wt = WeightTable.getWeightTable(this);
		// Needs m_wt, so it must come after the weight table.
		m_stFalse = resources.getStringToken(m_wt,1073741871);
		m_stTrue = resources.getStringToken(m_wt,1073741870);
		// Set last; from here on checkLock requires the calling thread to hold the lock.
		m_isConstructed = true;
    }

    /**
     * Copy constructor.
     * Group members are not copied.
     *
     * @param group the group to copy.
     * @param copyInfo the copy information object.
     */
    protected Group(Group group, CopyInfo copyInfo)
    {
		// Locale state and the locale info objects are shared with the source group; the
		// comparator, weight table and format digits are rebuilt for the copy.
		super(group, copyInfo);

		synchronized(s_classLock) // So other threads can simultaneously traverse the list
 		{
 			s_longListFirst = new WeakListReference(this, WeakListReference.compact(s_longListFirst));
 		}
        m_lcidFormat = group.m_lcidFormat;
		m_lcidUI = group.m_lcidUI;
		m_eCodePage = group.m_eCodePage;
		this.m_bli = group.m_bli;
		this.m_eli = group.m_eli;
		this.m_stTrue = group.m_stTrue;
		this.m_stFalse = group.m_stFalse;
		this.m_ctDecimalSeparator =  group.m_ctDecimalSeparator;
		m_stringComparator = Locale.getStringComparator(this);
		this.m_wt = WeightTable.getWeightTable(this);
		for (int iLocale = 0; iLocale < formatDigits.length; ++iLocale)
 		{ formatDigits[iLocale] = new FormatDigits(this); }
		m_isConstructed=true;
    }

	/**
	 * The copy gets no members and is not on the named-group list.
	 */
	protected Mutable sharedNewInstance(CopyInfo copyInfo)
    { return new Group(this, copyInfo); }

	/**
	 * Copies the settings that can change after construction; the final locale state was already
	 * copied by the copy constructor.
	 */
	protected void sharedCopy(Const source, CopyInfo info)
	{
		Group sourceGroup = (Group) source;

		this.m_eDigitSubstitution = sourceGroup.m_eDigitSubstitution;
		this.m_bMetric = sourceGroup.m_bMetric;
		this.m_bShowChartTips = sourceGroup.m_bShowChartTips;

		super.sharedCopy(source,info);

		return;
	}

	/**
	 * Only the three eDigitSubstitution values are accepted; any other value throws F1Exception
	 * and leaves the current setting unchanged.
	 */
	private void setDigitSubstitution(short digitSubstitionType)
	throws F1Exception
	{
		if (  (digitSubstitionType != eDigitSubstitutionNever)
		&&(digitSubstitionType != eDigitSubstitutionAlways)
		&&(digitSubstitionType != eDigitSubstitutionContext))
		{
			throw new F1Exception((short) 2);
		}
		m_eDigitSubstitution = digitSubstitionType;
	}

    /**
     * Ensures there's a thread pool available for this group.
     * All groups share one thread pool.
     */
    public void useThreadPool()
    {
		// Every group shares one pool, created by whichever group asks for it first.
		assert(checkLock());

		if (m_threadPool == null)
		{
			if (g_threadPool == null)
			{
	    	    synchronized(s_classLock)
	    	   	{
					if (g_threadPool == null)
					{
        				g_threadPool = new ThreadPool(1, 64);
					}
				 }
			}

			m_threadPool = g_threadPool;
		}
    }

    /**
     * @return the Group's current ThreadPool
     */
    public ThreadPool getThreadPool()
  	{
		return m_threadPool;
	}


    /**
     * Returns the name of the Group,
     * or null if the Group is unnamed.
     *
     * @return the name of this <code>Group</code> instance
     * @see #setName
     */
    public String getName()
    {
		return m_name;
    }

    /**
     * Determines if a given member is in this Group.
     *
     * @param member the member being tested
     * @return true if the member is in this Group.
     */
	public synchronized boolean contains(Member member)
	{
		return m_members.contains(member);
	}

    /**
     * Adds a <code>Member</code> instance to the Group.
     * This method is thread safe.
     *
     * @param member the member to add
     * @see #setName
     */
	public synchronized void add(Member member)
	{
		assert(checkLock());
		m_members.add(member);
		member.setGroup(this);
	}

	public synchronized void removeMembers()
	{
		// Always takes index 0 because each remove shrinks the list. Each remove asserts that the
		// caller holds the lock.
		while (m_members.getSize() > 0)
		{
			this.remove((Member) m_members.getObject(0));
		}
	}

    public synchronized void remove(Member member)
	{
		assert(checkLock());

		// Clears the member's back reference before it is taken out of the list.
		member.setGroup(null);

		m_members.remove(member);

		// Once a named group has no members it leaves the named list, but it keeps m_name.
		if (m_members.getSize() == 0)
		{
			// if we're now empty and this group has a name, remove it from the global list
			if (m_name != null)
			{
				removeFromList(this);
			}
		}
	}

   /**
	* Sets the group name and returns the appropriate Group for the member.
	*
	* If there is already a group with the given name, that group will be returned
	* with the member passed in added to it.
	* If the group is a singleton and a non-null name is passed in that no group has yet,
	* this method returns itself with the name set.
	* If the group is a named singleton and a null name is passed in, this method
	* returns itself with the name cleared. If the group is unnamed and a null name is
	* passed in, this method returns itself.
	*
	* If the group belongs to more than one Member and a non-null name is passed in that
	* no group has yet, a new group is created for that name and returned with the Member added to it.
	* If a named group belongs to more than one Member and a null name is passed in,
	* a new group is created and returned with the Member added to it.
	*
	* This method is thread safe and the caller of this method is expected to have the lock
	* on this group.
	*
	* In all cases if the member is not attached to the returned group, it is removed from
	* this group and added to the returned group.
	*
	* @param groupName the name of the group to set, can be null
	* @param member the member whose group is being set
	* @return the group that is appropriate for the given member.
	*/
	public Group setName(String groupName, Member member)
	throws F1Exception
	{
		assert(checkLock());

		Group newGroup = this;
		Object prevLockOwner = m_lockOwner;

		// An empty name is treated like null, meaning unnamed.
		if (groupName != null && groupName.length() == 0)
		{
			groupName = null;
		}

        if (groupName != null)
		{
			synchronized(s_classLock) // Traversing the list
			{
				// Names are compared exactly with equals. Every listed group has a non-null name.
				for (newGroup = s_first; newGroup != null; newGroup = newGroup.m_next)
				{
					if (newGroup.m_name.equals(groupName))
					{
						break;
					}
				}

				if (newGroup == null) // Need a new group.
				{

					// A sole member renames its group in place. The group only needs linking if it
					// wasn't named before.
					if (m_members.getSize() == 1)
					{
						// reuse the current group
						newGroup = this;

						if (m_name == null)
						{
							addToList(this);
						}

						m_name = groupName;
					}
					else // create a new group
					{
						// The new group is built with the default locales, not with this group's
						// locales.
						newGroup = new Group();

						// create a new group with the correct name and add member to that group.
						addToList(newGroup);

						newGroup.m_name = groupName;
					}
				}
			}
		}
 		else if (m_name != null)
 		{
			synchronized(s_classLock) // Traversing the list
			{
				// A sole member unnames its group in place. With more members, it moves to a fresh
				// unnamed group.
				if (m_members.getSize() == 1 )
				{
					// reuse the current group
					newGroup = this;

             		m_name = null;

             		removeFromList(this);
				}
				else  // create a new group
				{
					newGroup = new Group();
				}
			}
 		}

        // The member moves to newGroup under the same owner, and that owner's lock depth moves
        // with it. For example, if this group was held at depth 2: getLock gives newGroup 1,
        // unwindLock frees this group and returns 2, rewindLock raises newGroup to 3, and the
        // finally block leaves it at 2.
        if (newGroup != this)
        {
			newGroup.getLock(prevLockOwner);

        	try
		    {
		    	// remove the member from the old group
		    	this.remove(member);

				int prevLockCount = this.unwindLock();

				newGroup.rewindLock(prevLockOwner, prevLockCount);

		    	// add member to the new group
		    	newGroup.add(member);

				assert(member.getGroup() == newGroup);
		    }
		    finally
		    {
				newGroup.releaseLock();
		    }
		}

		return newGroup;
	}

	/******************************** Lock Methods ***********************************/

	public boolean hasLock()
	{
		// Only true when the owner is the current thread; owners that are other objects use
		// hasLock(Object).
		return m_lockOwner == Thread.currentThread();
	}

	private boolean hasLock(Object lockOwner)
	{
		return m_lockOwner == lockOwner;
	}

	public void getLock()
	{
		getLock(Thread.currentThread());
	}

	/**
	 * 	Gets the lock if it is free or already owned by the caller,
	 *  otherwise returns false without waiting.
	 *
	 */
	public boolean canGetLock()
	{
		return canGetLock(Thread.currentThread());
	}

	/**
	 * Checking and acquiring inside one monitor keeps them atomic. getLock cannot block here
	 * because the lock is free or already owned by this owner.
	 */
	public boolean canGetLock(Object lockOwner)
	{
		synchronized(this)
	    {
			if ( (m_lockOwner == null) || (m_lockOwner == lockOwner) )
			{
				getLock(lockOwner);
				return true;
			}
			return false;
		}
	}

	/**
	 * Re-entry by the owner only increments the count. Otherwise the caller waits until the lock
	 * is free, with no timeout and no way out on interrupt.
	 */
	public void getLock(Object lockOwner)
	{
		if(_isTrace()){actrace("+Group.getLock() lockCount="+m_lockCount+" lockOwner="+m_lockOwner);}
		if (lockOwner == m_lockOwner)
		{
			m_lockCount++;
			if(_isTrace()){actrace("-Group.getLock() lockCount="+m_lockCount+" lockOwner="+m_lockOwner+" Exit = 1");}
			return;
		}
		for (;;)
	    {
	    	synchronized(this)
	    	{
				if (m_lockOwner != null)
				{
					try
					{
						if (_isTrace())
						{
							actrace("getLock() calling wait " + "lockOwner="+m_lockOwner);
						}

						// The count of sleepers lets releaseLock skip notify when nobody waits,
						// and lets checkForInterrupt ask the owner to give way.
						m_sleepingCount++;

						long lStartTime = 0;

						boolean bCheckWait = _checkLongWait();

						// if we're in debugging mode, then we want to
						// warn if the wait doesn't succeed.
						if(bCheckWait)
						{
							lStartTime = System.currentTimeMillis();
							// The timed wait only adds a report after 30 seconds; the loop still
							// keeps waiting for the lock.
							wait(30000L);
						}
						else
						{
							wait();
						}


						if(bCheckWait && m_lockOwner != null)
						{
							long lWaitedTime = System.currentTimeMillis() - lStartTime;

							// if not the lock owner, then report
							// status.
							if(lWaitedTime >= 30000L)
							{
								actrace("Group.wait(30000l) timed out - lockOwner=[" + m_lockOwner.toString() + ']');
								Thread.dumpStack();
							}
						}
					}
					catch(InterruptedException e)
					{
						// ignored; loop around and try again
					}
					finally
					{
						m_sleepingCount--;
					}
					continue; // goes back to the top to try for the lock again
				}
				// Reached only while holding the monitor with the lock free, so ownership is taken
				// at depth 1.
				m_lockOwner = lockOwner;
				m_lockCount = 1;
				if(_isTrace())
				{actrace("-Group.getLock() lockCount="+m_lockCount+" lockOwner="+m_lockOwner+" Exit = 2");}
				return;
			}
	    }
	}

	public void releaseLock()
	{
		releaseLock(Thread.currentThread());
	}

	/**
	 * Only the outermost release fires the release listeners, and it does so while the lock is
	 * still owned. It then frees the lock and wakes one waiter.
	 */
	public void releaseLock(java.lang.Object lockOwner)
	{
		if(_isTrace()){actrace("+Group.releaseLock() lockCount="+m_lockCount+" lockOwner="+m_lockOwner);}

 		// should only be called by lock owner
		assert(m_lockCount > 0 && hasLock(lockOwner));

		if (m_lockCount == 1)
		{
			// onReleaseLock() catches and logs listener errors so that
			// the lock is still released.
			onReleaseLock();
		}

		if (--m_lockCount == 0)
		{
			synchronized(this)
		    {
				m_lockOwner = null;
				// notify any sleeping threads so another thread can pick up lock
				if (m_sleepingCount != 0)
				{
					// wake up one waiting thread
					notify();
				}
			}
 		}

		if(_isTrace()){actrace("-Group.releaseLock() lockCount="+m_lockCount+" lockOwner="+m_lockOwner);}
	}

	/**
	 * Gives up the lock completely so waiting threads can run, then takes it back at the same
	 * depth. This may block.
	 */
	public void yield()
	{
		Object lockOwner = m_lockOwner;
		int lockCount = unwindLock();
		Thread.yield();
		rewindLock(lockOwner, lockCount);
	}

	public int unwindLock()
	{
		return unwindLock(Thread.currentThread());
	}

	/**
	 * Returns the depth that was held, or 0 (doing nothing) if the lock isn't owned by lockOwner.
	 * The count drops to 1 first so a single release frees the lock and fires the listeners.
	 */
	public int unwindLock(Object lockOwner)
	{
		int ret = 0;
		if (hasLock(lockOwner))
		{
			ret = m_lockCount;
			m_lockCount = 1;
			releaseLock(lockOwner);
		}
		return ret;
	}

	/**
	 * A count of 0 does nothing. Otherwise getLock adds one level and the rest of whichCount is
	 * added on top; for example, restoring 3 from free gives 1 + 2 = 3.
	 */
	public void rewindLock(int whichCount)
	{
		if (whichCount > 0)
		{
			getLock(Thread.currentThread());
    		m_lockCount += (whichCount - 1);
		}
	}

	public void rewindLock(Object lockOwner, int whichCount)
	{
		if (whichCount > 0)
		{
			getLock(lockOwner);
    		m_lockCount += (whichCount - 1);
		}
	}

	/**
	 * Processes blocked threads waiting for a lock.
	 *
	 * If other threads have been blocked trying to get a lock, this
	 * method should be called periodically during a long-running operation.
	 *
	 * If any threads are blocked, an InterruptedException is thrown.
	 * Typically the long-running operation should catch exceptions, close out the
	 * operation and propogate the exception up the call stack.
	 * In many cases, a finally statement will ensure that the lock is released.
	 *
	 * @exception java.lang.InterruptedException if other threads are waiting for the lock
	 * @see InterruptedException
	 * @see Lockable#getLock
	 * @see Lockable#releaseLock
	 */

	public void checkForInterrupt() throws InterruptedException
	{
		// Lets a long-running lock holder bail out when other threads are waiting.
		if (m_sleepingCount > 0)
		{
			if(_isTrace()){actrace("Throwing interruptedException");}

			throw new InterruptedException();
		}
	}

	/**
	 * Always false, so every trace call in this class is skipped.
	 */
	public static final boolean _isTrace()
	{
		return false;
	}

	public static final boolean _checkLongWait()
	{
		return com.obvivio.util.Debug.s_bIsDebugging;
	}


	/**
	 * Prepends the group. The caller must make sure it is not already listed.
	 */
	private static void addToList(Group newGroup)
	{

		synchronized(s_classLock)
 		{
			// put group on the first
			newGroup.m_next = s_first;
			s_first = newGroup;
 		}
	}

	/**
	 * The group must be on the list; the unlinked group's m_next is cleared.
	 */
	private static void removeFromList(Group oldGroup)
	{

		synchronized(s_classLock)
 		{
			if (s_first == oldGroup)
			{
				s_first = oldGroup.m_next;
			}
			else
			{
				// remove the old group from the list
				Group theGroup = s_first;
				while (theGroup.m_next != oldGroup)
				{
 					theGroup = theGroup.m_next;
				}
				theGroup.m_next = oldGroup.m_next;
			}

			// the removed group no longer links into the list.
			oldGroup.m_next = null;
		}
	}

	/**
     * @return the format locale LCID
     */
	public final int getFormatLocale()
	{
		return m_lcidFormat;
	}

	/**
     * @return the user interface LCID
     */
    public final int getUILocale()
    { return m_lcidUI; }
    /**
     * @return the user interface Java Locale
     */
    public final java.util.Locale getJavaUILocale()
    { return new java.util.Locale(Locale.getLanguage(m_lcidUI).substring(0,2), Locale.getCountry(m_lcidUI)); }

    public final java.util.Locale getJavaFormatLocale()
    { return new java.util.Locale(Locale.getLanguage(m_lcidFormat).substring(0,2), Locale.getCountry(m_lcidFormat)); }

	  /**
     * @return the user interface codepage
     */
	public final short getCodePage()
	{
		return m_eCodePage;
	}

	public final LocaleObj getLocaleObj(int lcidTarget, int lcidRvc, int lcidOwner)
	{
		assert(checkLock());
		return m_localeObjCache.get(lcidTarget, lcidRvc, lcidOwner);
	}

	public final void addLocaleObj(LocaleObj localeObj)
	{
		assert(checkLock());
		m_localeObjCache.add(localeObj);
		return;
	}

	/******************************************************
	 * Information methods
	 ******************************************************/
    /**
     * @return the basic locale info object for the format locale
     */
    private final BasicLocaleInfo m_bli;
	public final BasicLocaleInfo getBasicLocaleInfo()
	{ return m_bli; }
    /**
     * @param lcidToUse the id that specifies which locale you want to use
     * @return the basic locale info object for the specified locale id
     */


	public final BasicLocaleInfo getBasicLocaleInfo(int lcidToUse )
	{
		assert(checkLock());
    	return Locale.getBasicLocaleInfo(this, lcidToUse, lcidToUse);
	}


	public final BasicLocaleInfo getBasicLocaleInfo(int lcidToUse, int lcidUIToUse)
	{
		assert(checkLock());
    	return Locale.getBasicLocaleInfo(this, lcidToUse, lcidUIToUse);
	}

	public final BasicLocaleInfo getBasicLocaleInfo(java.util.Locale javaLocale)
	{
		assert(checkLock());
    	return getBasicLocaleInfo(Locale.makeLocaleID(javaLocale.getLanguage(), javaLocale.getCountry(),(short)0 ));
	}

    /**
     * @return the extended locale info object for the format locale
     */
    private final ExtendedLocaleInfo m_eli;
	public final ExtendedLocaleInfo getExtendedLocaleInfo()
	{ return m_eli; }

    /**
     * @param lcidToUse the id that specifies which locale you want to use
     * @return the extended locale info object for the specified locale id
     */
	public final ExtendedLocaleInfo getExtendedLocaleInfo( int lcidToUse )
	{
		assert(checkLock());
    	return Locale.getExtendedLocaleInfo(this, lcidToUse, lcidToUse);
	}

    /**
     * @param lcidToUse the id that specifies which locale you want to use
     * @param lcidUIToUse the id that specifies which UI locale you want to use
     * @return the extended locale info object for the specified locale id
     */
	public final ExtendedLocaleInfo getExtendedLocaleInfo( int lcidToUse, int lcidUIToUse)
	{
		assert(checkLock());
    	return Locale.getExtendedLocaleInfo(this, lcidToUse, lcidUIToUse);
	}

	/**
	 * @return the string compairator for this group's locale
	 */
	public final StringComparator getStringComparator()
	{
		assert(checkLock());
		return m_stringComparator;
	}

	/**
	 * Compares two string to determine if they are equal when ignoring case.
	 *
	 * This method uses the group's string comparator for comparison.
	 *
	 * @param str1 the first string to compare
	 * @param str2 the second string to compare
	 * @return true if the strings are equal when ignoring case, false otherwise.
	 */
	public boolean equalsIgnoreCase(String str1, String str2)
	{
		// This uses the group's string comparator for comparison instead of
		// the java.lang.String.equalsIgnoreCase() method which depends on
		// the default system locale.
		eicSB1.init(str1);
		// eicSB1 and eicSB2 are per-group scratch buffers, so overlapping calls on one group would
		// overwrite each other.
		eicSB2.init(str2);
		return m_stringComparator.compare(eicSB1.getChars(), eicSB1.length(), eicSB2.getChars(), eicSB2.length(), true) == 0;
	}

	/**
     * The digit substitution type.
     */
    private short m_eDigitSubstitution = eDigitSubstitutionContext;
	public short getDigitSubstitution()
	{ return m_eDigitSubstitution; }


	final Date tmpDate = new Date();
	final Value tmpValue = new Value();

	final CharBuffer eicSB1 = new CharBuffer(), eicSB2 = new CharBuffer();

	/**
	 * A reusable temporary date object.
	 */
	public final DateTime tmpDateTime = new DateTime();

	public final WeightTable getWeightTable()
	{ return m_wt; }

	/**
	 * Pops a parser from the free list chained through m_next, or creates one. Parsers handed out
	 * by getStringParser(String) come from a separate list.
	 */
	public StringParser getStringParser()
	{
		assert checkLock();
		StringParser ret = m_firstSP;
		if (ret != null)
		{
			m_firstSP = ret.m_next;
			ret.m_next = null;
		}
		else
		{
			ret = new StringParser(this);
		}
		return ret;
	}

	public StringParser getStringParser(String str)
	{
		assert checkLock();
		StringParser ret = this.firstSPMyChars;
		if (ret != null)
		{
			this.firstSPMyChars = ret.m_next;
			ret.m_next = null;
		}
		else
		{
			ret = new StringParser(this);
		}
		ret.init(str);
		return ret;
	}

	/**
	 * Routes the parser back to a pool by m_bMyChars. Parsers without their own characters drop
	 * m_chars so the pool does not keep the caller's array.
	 */
	public void release(StringParser sp)
	{
		assert checkLock();
		if (sp.m_bMyChars)
		{
    		sp.m_next = this.firstSPMyChars;
			this.firstSPMyChars = sp;
		}
		else
		{
			sp.m_chars = null;
			sp.m_next = m_firstSP;
			m_firstSP = sp;
		}
	}

	/**
	 *	Get or create an StringParser from a pool with the given init
	 *
	 *@param	chars  	The chars to init with
	 *@param	start	The start position
	 *@param	count  	The size to init with
	 */
	public StringParser getStringParser(char[] chars, int start, int count)
	{
		assert checkLock();
		StringParser ret = getStringParser();
		ret.init(chars, start,count);
		return ret;
	}

	/**
	 *	Get or create an StringParser from a pool as a copy of the given parser
	 *
	 *@see		StringParser#copy(StringParser)
	 */
	public StringParser getStringParser(StringParser sp)
	{
		assert checkLock();
		StringParser ret = getStringParser();
		ret.copy(sp);
		return ret;
	}

	/**
	 *	Get or create an StringParser from a pool with the given init
	 *
	 *@see		StringParser#init(StringParser,int,int)
	 */
	public StringParser getStringParser(StringParser sp, int theStart, int theCount)
	{
		assert checkLock();
		StringParser ret = getStringParser();
		ret.init(sp, theStart, theCount);
		return ret;
	}

	public StringParser getStringParser(CharBuffer sb)
	{
		assert checkLock();
		StringParser sp = getStringParser();
		sp.init(sb);
		return sp;
	}

	public boolean m_bMetric;

	private final DoubleToDigits d2d = new DoubleToDigits();

	/**
	 * Appends textual representation of a double value to buf.
	 * The caller must hold the group lock.
	 *
	 * @param dVal The double value.
	 * @param buf buffer for number text.
	 * @param ctDecPt the decimal separator.
	 */
	public void append(double dVal, CharBuffer buf, CharToken ctDecPt)
	{
		assert(checkLock());
		d2d.appendDoubleToBuf(dVal, buf, ctDecPt);
	}

	public void append(double dVal, int iPrecision, CharBuffer buf, CharToken ctDecPt)
	{
		assert(checkLock());
		d2d.appendDoubleToBuf(dVal, iPrecision, buf, ctDecPt);
	}

	public void init(double dVal, CharBuffer buf, CharToken ctDecPt)
	{
		assert(checkLock());
		buf.clear();
		d2d.appendDoubleToBuf(dVal, buf, ctDecPt);
	}

	public void init(double dVal, int iPrecision, CharBuffer buf, CharToken ctDecPt)
	{
		assert(checkLock());
		buf.clear();
		d2d.appendDoubleToBuf(dVal, iPrecision, buf, ctDecPt);
	}
	/**
	 * Drops both parser pools; parsers already handed out are unaffected.
	 */
	public void gc()
	{
		firstSPMyChars =null;
		m_firstSP = null;
	}

	public String getApplicationName()
	{
		assert(checkLock());
		// Loaded from resources on first use. Setting null makes the next get reload it.
		if(m_strAppName == null)
		{
			Resources pRsc = Resources.getResources(this);
			m_strAppName = pRsc.getString(1073742047);
		}
		return m_strAppName;
	}

	public void setApplicationName(String strAppName)
	{
		assert(checkLock());
		m_strAppName = strAppName;
	}

	public String getUserName()
	{
		assert(checkLock());
		if(m_strUserName == null)
		{
			m_strUserName = System.getProperty("user.name");
			// A missing user.name property is cached as an empty string.
			if(m_strUserName == null)
			{
				m_strUserName = "";
			}
		}
		return m_strUserName;
	}

	public void setUserName(String strUserName)
	{
		assert(checkLock());
		m_strUserName = strUserName;
	}

	/**
	 * Always returns true so it can sit inside assert. It fails only after construction, when the
	 * current thread doesn't own the lock.
	 */
	private boolean checkLock()
	{
		assert !(m_isConstructed) || hasLock();
		return true;
	}

	public static Group findAvailable(boolean ownedOnly)
	{
		synchronized(s_classLock) // So other threads can simultaneously traverse the list
		{
			Group noOwners = null;
			Group group = null;

			Thread thisThread = Thread.currentThread();

			// Compacts the weak list while walking it. A group owned by the current thread wins at
			// once.
			for (WeakListReference entry = s_longListFirst =
					WeakListReference.compact(s_longListFirst);
					entry != null;
					entry = entry.m_next)
			{
				group = (Group) entry.get();

				if (group != null)
				{
					if(group.m_lockOwner == thisThread)
					{
						return group;
					}
					else
					{
						// Each free group overwrites the last one found, so the result is the
						// oldest surviving unowned group.
						if (group.m_lockOwner == null)
							noOwners = group;
					}
				}
			}

			if (ownedOnly)
				return null;

			return noOwners; // no group is owned by this thread; return one that noone owns
		}
	}

	// Uses the group locked by the current thread, if any
	public static String getString(Class clazz, int id)
	{
		// Passes only a group the current thread owns, or null.
		return RscBase.getResourcesWithoutException(
			clazz, Group.findAvailable(true), false).getString(id);
	}

	public static String getLocalizedString(Class clazz, int id)
	{
		return RscBase.getResourcesWithoutException(
			clazz, Group.findAvailable(true), true).getString(id);
	}

	/**
	 * A counter rather than a flag, so nested reads stay balanced.
	 */
	public void beginReadingFile()
	{ ++m_nReadingFile; }

	public void endReadingFile()
	{ --m_nReadingFile; }

	public boolean isReadingFile()
	{ return m_nReadingFile > 0; }

	private static class ReleaseLockListenerList extends ListenerList
	{
		protected void notifyListener(EventListener listener, EventObject event)
		{
			((Event) event).notify((ReleaseLockListener) listener);
		}
	}

	/**
	 * An event object representing a releaseLock() occurence.
	 */
	abstract private static class Event extends EventObject
	{
		/**
		 * A releaseLock() event from {@code source}.
		 *
		 * @param source the occurence source
		 */
		Event(Group source)
		{ super(source); }

		/**
		 * Notify {@code listener} of this event.
		 * @param listener the listener of this occurence
		 */
		protected abstract void notify(ReleaseLockListener listener);
	}

	/**
	 * This is the release lock event object for this Group.
	 */
	private final Event m_releaseLockEvent = new Event(this) {
		protected void notify(ReleaseLockListener releaseLockListener)
		{
			releaseLockListener.onRelease();
		}
	};

    final FormatDigits[] formatDigits = new FormatDigits[4];

	final DateTime formatDateTime = new DateTime();

	final DoubleToDigits formatD2D = new DoubleToDigits();

	public final StringToken m_stTrue;
	public final StringToken m_stFalse;
	
	public final CharToken m_ctDecimalSeparator;

	private static int s_nNextGroupLocal ;
	/**
	 * One slot per GroupLocal index, grown on demand in setGroupLocal.
	 */
	private Object[] m_groupLocals = new Object[32];
	
	private final boolean m_isConstructed;
	
	/**
	 * Indices are handed out once and never reused.
	 */
	static int newGroupLocalIndex()
	{
		synchronized(s_classLock)
		{
			int index = s_nNextGroupLocal++;
			return index;
		}
	
	}
	
	Object getGroupLocal(int index)
	{
		// An index beyond the array reads as null, the same as an unset slot.
		Object ret = index < m_groupLocals.length
					? m_groupLocals[index]
					: null;
		return ret;
	}
	
	<T> T setGroupLocal(int index, T initialValue)
	{
		assert(index < s_nNextGroupLocal);
		
		if (index >= m_groupLocals.length)
		{
			// Doubles until every issued index fits; for example, length 32 with 70 issued indices
			// grows to 128.
			int newSize = m_groupLocals.length * 2;
			while(s_nNextGroupLocal > newSize)
				newSize *= 2;
				
			Object[] groupLocals = new Object[newSize];
			System.arraycopy(
					m_groupLocals, 0, 
					groupLocals, 0, 
					m_groupLocals.length);
			
			m_groupLocals = groupLocals;
		}
		
		// Each slot may be set only while it is still null.
		assert m_groupLocals[index] == null;
		m_groupLocals[index] = initialValue;
		return initialValue;
	}
	
	/**
	 * Fire releaseLock() events and clean up listeners.
	 * It is expected that this method be called while the group is still
	 * locked by the releasing thread, hence why it is not synchronized.
	 */
	private void onReleaseLock()
	{
		try
		{
			// A failing listener is logged so the lock still gets released.
			m_releaseLockListeners.notifyAll(m_releaseLockEvent);
		} catch (Throwable throwable)
		{
			// log the failure and keep going
			assert logExceptionAndAssert(throwable);
		}
		
		// Important cleanup, cleanup the listeners
		m_releaseLockListeners.clear();
	}
	
	/**
	 * The listener fires at the next outermost releaseLock, then is dropped.
	 */
	public void addReleaseLockListener(ReleaseLockListener releaseLockListener)
	{ m_releaseLockListeners.addListener(releaseLockListener); }

	public void removeReleaseLockListener(ReleaseLockListener releaseLockListener)
	{ m_releaseLockListeners.removeListener(releaseLockListener); }

}

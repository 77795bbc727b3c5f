package com.obvivio.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

/*
 *  ReflectionManager
 *
 *  Provides caching mechanism for class methods
 */
public class ReflectionManager extends Debug {

	/**
	 * Cache of Methods, keyed by the signature string built in getHashKey.
	 */
	private final HashMap m_hshMethods = new HashMap();
	/**
	 * Shared scratch buffer and argument arrays make an instance unsuitable for use by several
	 * threads at once.
	 */
	private final StringBuffer m_sbHashKey = new StringBuffer();
	
	private final ClassLoader m_classLoader;
	/**
	 * Loaded on first use by getTheClass unless given to the constructor.
	 */
	private Class m_class;
	private final String m_strClass;
	/**
	 * Context loader saved by setContextClassLoader. Non-null only between a set and its restore.
	 */
	private ClassLoader m_oldClassLoader;

	/**
	 *
	 * Constructor to create a manager for a specific class method reflection.
	 * @param strClass Name target class.
	 */
	public ReflectionManager(String strClass){
		this(strClass, null);
	}

	/**
	 * Constructor to create a manager for a specific class method reflection.
	 * @param strClass Name of Class to reflect upon.
	 * @param classLoader ClassLoader to load class from.  May be NULL.  When NULL,
	 * 	the default System classloader is used in Class.forName();
	 */
	public ReflectionManager(String strClass, ClassLoader classLoader){
		m_classLoader = classLoader;
		m_strClass = strClass;
	}

	/** Cosntructor to manage a loaded class.
	 * @param classLoaded Class to manage.
	 */
	public ReflectionManager(Class classLoaded){
		// The class name stays null. Setting m_class means getTheClass never tries to load by
		// name.
		this(null, classLoaded.getClassLoader());
		m_class = classLoaded;
	}

	private Class getTheClass() {
		if (m_class == null)
			m_class = getClass(m_strClass);
		return m_class;
	}

	/**
	 * The loader chain text is built inside an assert, so no work is done when assertions are
	 * disabled.
	 */
	private static String trace(final ClassLoader cl) {
		final IndirectValue result = new IndirectValue(null);
		assert new AssertBlock() {
			protected void run() {
				String str = cl.toString() + '\n';
				if (cl instanceof URLClassLoader) {
					URLClassLoader ucl = (URLClassLoader) cl;
					URL[] list = ucl.getURLs();
					str += "   " + list;
					for (int i=0; list != null && i < list.length; i++)
						str += "\n      " + i + ')' + list[i].toString();
					str += "\n";
				}
				// Recurses up the parent chain, appending each loader's URLs.
				if (cl.getParent() != null)
					str += trace(cl.getParent());
				result.set(str);
			}
		}.result();
		return (String) result.get();
	}

	/**
	 * Always returns true so it can sit inside an assert statement.
	 */
	private boolean trace(final String strHead) {
		assert new AssertBlock() {
			protected void run() {
				assert actrace(strHead);
				if (m_classLoader == null) {
					assert actrace("ClassLoader is null.");
					assert actrace("current ClassLoader:" + trace(Thread.currentThread().getContextClassLoader()));
				} else
					assert actrace("ClassLoader:" + trace(m_classLoader));
			}
		}.result();
		return true;
	}

	/** Return class loader associated with this Manager.
	 * @return ClassLoader associated with this Manager.
	 */
	public ClassLoader getClassLoader() {
		return m_classLoader;
	}

	/** Get Class object for a target class.  No class change is permitted while
	 * this manager is in use.
	 *
	 */
	public Class getClass(String str) {
		try {
			// The context loader is switched while the class loads and initializes, so static
			// initializers that use it see m_classLoader. With no loader, Class.forName(str)
			// resolves through the loader that loaded this class.
			setContextClassLoader();
			return m_classLoader == null ?
					Class.forName(str) :
					Class.forName(str, true, m_classLoader);
		} catch (ClassNotFoundException e) {
			assert trace("Can't find " + str);
			// The checked exception becomes unchecked and keeps only the message.
			throw new IllegalStateException(e.getMessage());
		} finally {
			restoreContextClassLoader();
		}
	}

	/** Create class object instance.
	 * Creates a new instance of managed object.
	 *
	 * @return Class object instance.
	 */
	public Object createInstance()
					throws IllegalAccessException, NoSuchMethodException,
						InvocationTargetException, InstantiationException{
		return createInstance(null, null);
	}

	/**
	 * Create class instance given a set of arguments.
	 *
	 * @param classes Array of classes that identify the object constructor.
	 * @param args Variable number of arguments.
	 * @return Created Class object.
	 */
	public Object createInstance(Class[] classes, Object[] args)
					throws NoSuchMethodException, IllegalAccessException,
						InvocationTargetException, InstantiationException {
		if (getTheClass() == null)
			throw new IllegalStateException("Class is null");

		try {
			setContextClassLoader();
			// Null classes and args select the public no-argument constructor.
			return getTheClass().getConstructor(classes).newInstance(args);
		} finally {
			restoreContextClassLoader();
		}
	}

	/**
	 * Invoke a method with no arguments.
	 *
	 * @param instance Instance of a class.
	 * @param strMethodName Method to invoke.
	 * @return Results of method call.
	 */
	public Object invokeMethod(Object instance, String strMethodName)
					throws IllegalAccessException, NoSuchMethodException,
						InvocationTargetException{
		return invokeMethod(instance, strMethodName, (Class[]) null, (Object[]) null);
	}

	/**
	 * Reused for every single-argument call, so these arrays keep the last arguments until the
	 * next one.
	 */
	private final Class[] m_clsSingle = new Class[1];
	private final Object[] m_objSingle = new Object[1];

	/**
	 * Invoke a method with a single argument.
	 *
	 * @param instance Class instance of class managed by manager.
	 * @param strMethodName Method to invoked.
	 * @param clsParam Single parameter class.
	 * @param objParam Single parameter value.
	 * @return Results of method call.
	 */
	public Object invokeMethod(Object instance, String strMethodName,
								Class clsParam, Object objParam)
					throws IllegalAccessException, NoSuchMethodException,
						InvocationTargetException {
		m_clsSingle[0] = clsParam;
		m_objSingle[0] = objParam;
		return invokeMethod(instance, strMethodName, m_clsSingle, m_objSingle);
	}

	private final Class[] m_clsDouble = new Class[2];
	private final Object[] m_objDouble = new Object[2];

	/**
	 * Invoke a method with two arguments.
	 *
	 * @param instance Instance of a managed class.
	 * @param strMethodName Method to invoked.
	 * @param cls1 First parameter class.
	 * @param cls2 Second parameter class.
	 * @param obj1 First parameter value.
	 * @param obj2 Second parameter value.
	 * @return Results of method call.
	 */
	public Object invokeMethod(Object instance, String strMethodName, Class cls1, Class cls2,
										Object obj1, Object obj2)
						throws IllegalAccessException, NoSuchMethodException,
							InvocationTargetException{
		m_clsDouble[0] = cls1;
		m_objDouble[0] = obj1;
		m_clsDouble[1] = cls2;
		m_objDouble[1] = obj2;
		return invokeMethod(instance, strMethodName, m_clsDouble, m_objDouble);
	}

	/**
	 * Invoke a method with a variable number of arguments.
	 *
	 * @param instance Instance of a managed class.
	 * @param strMethodName Method to invoked.
	 * @param classes Array of parameter classes.  Matches values in args.
	 * @param args Array of parameter values.  Matches values in classes.
	 * @return Results of method call.
	 */
	public Object invokeMethod(Object instance, String strMethodName, Class[] classes, Object[] args)
					throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return invokeMethod(instance, getMethod(strMethodName, classes), args);
	}

	/** Invoke a method.
	 *
	 * @param instance Instance of a managed class.
	 * @param method Method to invoked.
	 * @param args Array of parameter values.
	 * @return Results of method call.
	 *
	 */
	public Object invokeMethod(Object instance, Method method, Object[] args)
					throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

		// A null instance is rejected, so static methods cannot be called through this path.
		if (instance == null)
			throw new IllegalStateException("Instance is null");

		try {
			setContextClassLoader();
			return method.invoke(instance, args);
		} finally {
			restoreContextClassLoader();
		}
	}

	/** Set our class loader in the current thread.
	 *
	 */
	public void setContextClassLoader() {
	    // Does nothing when there is no loader or it is already the context loader. In that case
	    // nothing is saved and restore does nothing either.
	    if (m_classLoader != null) {
	    	ClassLoader cl = Thread.currentThread().getContextClassLoader();
	        if (m_classLoader != cl) {
	            // A second set, before restore, that would replace a different loader is refused
	            // rather than losing the saved one.
	            if (m_oldClassLoader != null)
	                throw new IllegalStateException("A class loader is already set.");
	    		Thread.currentThread().setContextClassLoader(m_classLoader);
	            m_oldClassLoader = cl;
	        }
	  	}
	}

	/** Restore the old ClassLoader in the current thread.
	 *	Always call in finally block to make sure ContextClassLoader is restored to
	 *	the previous state.
	 *
	 */
	public void restoreContextClassLoader() {
	    if (m_classLoader != null && m_oldClassLoader != null)
	          Thread.currentThread().setContextClassLoader(m_oldClassLoader);
	    // Always cleared so the next set can proceed.
	    m_oldClassLoader = null;
	}

	/**
	 * Retrieve a class method.
	 *
	 * Uses internal caching for named class methods.
	 *
	 * @param strMethodName Name of method to retrieve.
	 * @param classes array of classes that identity the method.
	 * @return Method found.
	 */
	public Method getMethod(String strMethodName, Class[] classes)
						throws NoSuchMethodException{

		// The cache is checked before the class is touched. The key is built in the shared buffer.
		String hashKey = getHashKey(strMethodName, classes);
		Method method = (Method) m_hshMethods.get(hashKey);

		if (method == null){
			getTheClass();
			try {
				setContextClassLoader();
				// Class.getMethod finds public methods, including inherited ones.
				method = getTheClass().getMethod(strMethodName, classes);
				if (method != null)
					m_hshMethods.put(hashKey, method);
			} finally {
				restoreContextClassLoader();
			}
		}
		return method;
	}

	/**
	 * Example: "put(java.lang.Object, java.lang.Object)". A null or empty classes array both give
	 * "name()".
	 */
	private String getHashKey(String strMethodName, Class[] classes){
		m_sbHashKey.setLength(0);
		m_sbHashKey.append(strMethodName);
		m_sbHashKey.append('(');
		if (classes != null)
			for (int i = 0; i < classes.length; i++) {
				if (i != 0)
					m_sbHashKey.append(", ");
				m_sbHashKey.append(classes[i].getName());
			}

		m_sbHashKey.append(')');

		return m_sbHashKey.toString();
	}
}

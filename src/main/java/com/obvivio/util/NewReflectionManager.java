package com.obvivio.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Static entry point to a shared cache of per-class reflection helpers. Each helper is keyed by
 * class name and loader, and caches its own method lookups.
 */
public class NewReflectionManager
{
    /**
     * One cache for the whole process. Nothing in this class removes entries from it.
     */
    private static final ReflectionCollecionImpl m_rflCollection = new ReflectionCollecionImpl();

    /**
     * Get the Class object for the provided class name.
     *
     * @param strClass Name of the class to retrieve the Class object for
     * @return Class object of the class
     */
    public static Class getClassObject(final String strClass)
    {
        // No class loader is given, so the thread context loader is never changed. An unknown
        // class name surfaces as IllegalStateException.
        return getReflectionClass(strClass).getClassObject();
    }

	public static Class getClassObject(final ClassLoader classLoader, final String strClass)
	{
		// The class is loaded through the given loader. The thread context loader is switched to
		// it while loading.
		return getReflectionClass(strClass, classLoader, true).getClassObject();
	}

    /**
     * Create a new instance of the given class
     *
     * @param strClass Name of the Class to instantiate
     * @return instantiated class
     * @throws IllegalAccessException    Not allowed to access the underlying Class object.
     * @throws NoSuchMethodException     Could not find constructor matching parameters.
     * @throws InvocationTargetException Propagate exception from the called constructor.
     * @throws InstantiationException    Error on object instantiation; Class's
     *                                   constructor might throw the exception
     */

    public static Object createInstance(final String strClass) throws
                                                               IllegalAccessException,
                                                               NoSuchMethodException,
                                                               InvocationTargetException,
                                                               InstantiationException {
        // Needs a public constructor with no parameters, because getConstructor only sees public
        // constructors.
        return getReflectionClass(strClass).createInstance();
    }

    /**
     * Create a new instance of the given class that has only one parameter of the passed class type.
     *
     * @param strClass       Name of the Class to instantiate
     * @param parmClass Parmter class type
     * @param objParameter      Parameter data
     * @return instantiated class
     * @throws NoSuchMethodException     No constructor matching the signature exists for the class.
     * @throws IllegalAccessException    Not allowed to access the underlying Class object.
     * @throws InvocationTargetException Propagate exception from the called constructor.
     * @throws InstantiationException    Error on object instantiation; Class's
     *                                   constructor might throw the exception.
     */
    public static Object createInstance(final String strClass, Class parmClass, Object objParameter)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // parmClass must equal the declared parameter type. getConstructor does not match
        // supertypes or interfaces.
        return createInstance(strClass, new Class[]{parmClass}, new Object[]{objParameter});
    }

    /**
     * Create a new instance of the given class that has only one parameter of the passed class type.
     *
     * @param strClass       Name of the Class to instantiate
     * @param objParameter      Parameter data
     * @return instantiated class
     * @throws NoSuchMethodException     No constructor matching the signature exists for the class.
     * @throws IllegalAccessException    Not allowed to access the underlying Class object.
     * @throws InvocationTargetException Propagate exception from the called constructor.
     * @throws InstantiationException    Error on object instantiation; Class's
     *                                   constructor might throw the exception.
     */

    public static Object createInstance(String strClass, Object objParameter)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // The argument's runtime class is the parameter type, so a constructor declared with a
        // supertype or interface is not found. A null argument throws NullPointerException here.
        return createInstance(strClass, objParameter.getClass(), objParameter);
    }

    /**
     * Create a new instance of the given class using the constructor that has a signature matching
     * parmClasses.
     *
     * @param strClass  Name of the Class to instantiate
     * @param parmClasses Paramter types
     * @param objParams    parameters
     * @return instantiated class
     * @throws NoSuchMethodException     No constructor matching the signature exists for the class.
     * @throws IllegalAccessException    Not allowed to access the underlying Class object.
     * @throws InvocationTargetException Propagate exception from the called constructor.
     * @throws InstantiationException    Error on object instantiation; Class's
     *                                   constructor might throw the exception.
     */

    public static Object createInstance(final String strClass, final Class[] parmClasses,
                                        final Object[] objParams)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
        // Exceptions thrown by the constructor arrive wrapped in InvocationTargetException.
        return getReflectionClass(strClass).createInstance(parmClasses, objParams);
    }

	public static Object createInstance( final ClassLoader loader, final String className )
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
	{
		// Needs a public no-argument constructor. The context loader is swapped to the given
		// loader during construction.
		return getReflectionClass(className, loader, true).createInstance();
	}

	public static Object createInstance( final ClassLoader loader, final String className,
										 final Class[] parmClasses,
										 final Object[] objParams )
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
	{
		// The loader is used both to load the class and as the context loader while the
		// constructor runs.
		return getReflectionClass(className, loader, true).createInstance(parmClasses, objParams);
	}

    /**
     * Invoke a method on an instance of a class. The method called is static.
     *
     * @param strClass The fully qualified name of the class for which the method is to be invoked.
     * @param classObj  Instance of the class the method is to be invoked on.
     * @param strMethod Name of the method to invoke.
     * @return Return value of the method.
     * @throws IllegalAccessException    Not allowed to access the underlying Method object.
     * @throws NoSuchMethodException     Couldn't find the method with no arguments.
     * @throws InvocationTargetException Propogate exception from the called method.
     */

    public static Object invoke( final String strClass, final Object classObj, final String strMethod)
            throws
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Looks up a public method, inherited ones included, with no parameters. classObj must be
        // non-null even for static methods, or IllegalStateException is thrown.
        return getReflectionClass(strClass).invoke(classObj, strMethod);
    }

    /**
     * Invoke a method on an instance of a class. The method called is static.
     *
     * @param classObj  Instance of the class the method is to be invoked on.
     * @param strMethod Name of the method to invoke.
     * @return Return value of the method.
     * @throws IllegalAccessException    Not allowed to access the underlying Method object.
     * @throws NoSuchMethodException     Couldn't find the method with no arguments.
     * @throws InvocationTargetException Propogate exception from the called method.
     */

    public static Object invoke( final Object classObj, final String strMethod)
            throws
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The helper is chosen by the instance's runtime class name. A null instance throws
        // NullPointerException here.
        return invoke(classObj.getClass().getName(), classObj, strMethod);
    }

    /**
     * Invoke a method on an instance of a class. The method called is static.
     *
     * @param strClass  The fully qualified name of the class for which the method is to be invoked.
     * @param classObj   Instance of the class the method is to be invoked on.
     * @param strMethod  Name of the method to invoke.
     * @param passOnObjClass Class of the Object being passed
     * @param objArg         Argument to pass.
     * @return Return value of the method.
     * @throws IllegalAccessException    Not allowed to access the underlying Method object.
     * @throws NoSuchMethodException     Couldn't find the method with the parameters passed in.
     * @throws InvocationTargetException Propogate exception from the called method.
     */
    public static Object invoke( final String strClass, Object classObj, String strMethod,
                                 final Class passOnObjClass, Object objArg)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // passOnObjClass must equal the declared parameter type exactly. The method lookup is
        // cached per name and signature.
        return getReflectionClass(strClass).invoke(classObj, strMethod, passOnObjClass, objArg);
    }

    /**
     * Single parameter static method.
     *
     * @param classObj   Instance of the class the method is to be invoked on.
     * @param strMethod  Name of the method to invoke.
     * @param passOnObjClass Class of the Object being passed
     * @param objArg         Argument to pass.
     * @return Return value of the method.
     * @throws IllegalAccessException    Not allowed to access the underlying Method object.
     * @throws NoSuchMethodException     Couldn't find the method with the parameters passed in.
     * @throws InvocationTargetException Propogate exception from the called method.
     */
    public static Object invoke( Object classObj, String strMethod,
                                 final Class passOnObjClass, Object objArg)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Uses the runtime class of classObj, so a method declared only on a subclass of the
        // static type is still found.
        return invoke(classObj.getClass().getName(), classObj, strMethod, passOnObjClass, objArg);
    }

    /**
     * Two parameter static method.
     *
     * @param strClass  The fully qualified name of the class for which the method is to be invoked.
     * @param classObj  Instance of the class the method is to be invoked on.
     * @param strMethod Name of the method to invoke.
     * @param pClass1   Class of first parameter.
     * @param pClass2   Class of second parameter.
     * @param obj1      first parameter.
     * @param obj2      second parameter.
     * @return Return value of the method.
     * @throws IllegalAccessException    Not allowed to access the underlying Method object.
     * @throws NoSuchMethodException     Couldn't find the method with the parameters passed in.
     * @throws InvocationTargetException Propogate exception from the called method.
     */

    public static Object invoke( final String strClass, Object classObj, String strMethod,
                                 final Class pClass1, final Class pClass2, Object obj1,
                                 Object obj2)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Both parameter classes must match the declared signature exactly and in order.
        return getReflectionClass(strClass).invoke(classObj, strMethod, pClass1, pClass2, obj1, obj2);
    }

    /**
     * Two parameter method.
     *
     * @param classObj  Instance of the class the method is to be invoked on.
     * @param strMethod Name of the method to invoke.
     * @param pClass1   Class of first parameter.
     * @param pClass2   Class of second parameter.
     * @param obj1      first parameter.
     * @param obj2      second parameter.
     * @return Return value of the method.
     * @throws IllegalAccessException    Not allowed to access the underlying Method object.
     * @throws NoSuchMethodException     Couldn't find the method with the parameters passed in.
     * @throws InvocationTargetException Propogate exception from the called method.
     */

    public static Object invoke( Object classObj, String strMethod,
                                 final Class pClass1, final Class pClass2, Object obj1,
                                 Object obj2)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return invoke(classObj.getClass().getName(), classObj, strMethod, pClass1, pClass2, obj1, obj2);
    }

    /**
     * Generic static method.
     *
     * @param strClass   Name of the class to be invoked on.
     * @param classObj   Instance of the class the method is to be invoked on.
     * @param strMethod  Name of the method to invoke.
     * @param parmClasses Array of Parameter Classes.
     * @param objParams    Array of passed objects.
     * @return Return value of the method.
     * @throws IllegalAccessException    Not allowed to access the underlying Method object.
     * @throws NoSuchMethodException     Couldn't find the method with the parameters passed in.
     * @throws InvocationTargetException Propogate exception from the called method.
     */

    public static Object invoke( final String strClass, Object classObj, String strMethod,
                                 final Class[] parmClasses, final Object[] objParams)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Null arrays mean a method with no parameters.
        return getReflectionClass(strClass).invoke(classObj, strMethod, parmClasses, objParams);
    }

    /**
     * Generic static method.
     *
     * @param classObj   Instance of the class the method is to be invoked on.
     * @param strMethod  Name of the method to invoke.
     * @param parmClasses Array of Parameter Classes.
     * @param objParams    Array of passed objects.
     * @return Return value of the method.
     * @throws IllegalAccessException    Not allowed to access the underlying Method object.
     * @throws NoSuchMethodException     Couldn't find the method with the parameters passed in.
     * @throws InvocationTargetException Propogate exception from the called method.
     */

    public static Object invoke( Object classObj, String strMethod,
                                 final Class[] parmClasses, final Object[] objParams)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return invoke(classObj.getClass().getName(), classObj, strMethod, parmClasses, objParams);
    }

    /**
     * Generic static method.
     *
     * @param strClass Name of the class to be invoked on.
     * @param classObj  Instance of the class the method is to be invoked on.
     * @param method   Reflection Method Object.
     * @param objParams   Array of passed objects.
     * @return Return value of the method.
     * @throws IllegalAccessException    Not allowed to access the underlying Method object.
     * @throws InvocationTargetException Propogate exception from the called method.
     */
    public static Object invoke( final String strClass, Object classObj, Method method,
                                 Object[] objParams)
            throws IllegalAccessException, InvocationTargetException {
        // The given Method is invoked as is. strClass only selects the helper, and with it the
        // context loader handling.
        return getReflectionClass(strClass).invoke(classObj, method, objParams);
    }

    /**
     * Generic static method.
     *
     * @param classObj  Instance of the class the method is to be invoked on.
     * @param method   Reflection Method Object.
     * @param objParams   Array of passed objects.
     * @return Return value of the method.
     * @throws IllegalAccessException    Not allowed to access the underlying Method object.
     * @throws InvocationTargetException Propogate exception from the called method.
     */
    public static Object invoke( Object classObj, Method method,
                                 Object[] objParams)
            throws IllegalAccessException, InvocationTargetException {
        // A null instance throws NullPointerException before any lookup.
        return invoke(classObj.getClass().getName(), classObj, method, objParams);
    }

	/**
	 * Invoke a method on an instance of a class using the given class loader.
	 *
	 * @param classLoader   Class loader used to load the class of the instance.
	 * @param classObj Instance of the class the method is to be invoked on.
	 * @param strMethod  Name of the method to invoke.
	 * @return Return value of the method.
	 * @throws IllegalAccessException    Not allowed to access the underlying Method object.
	 * @throws NoSuchMethodException     Couldn't find the method with no arguments.
	 * @throws InvocationTargetException Propogate exception from the called method.
	 */

	public static Object invoke( ClassLoader classLoader, final Object classObj, final String strMethod)
			throws
			IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		// The helper is keyed by class name and this loader, so one name under two loaders gets
		// two helpers and two method caches.
		return getReflectionClass(classObj.getClass().getName(),classLoader, true).invoke(classObj, strMethod);
	}

	public static Object invoke( ClassLoader classLoader, Object classObj, String strMethod,
								 final Class passOnObjClass, Object objArg)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		// The context loader is switched to classLoader for the method lookup and again for the
		// call.
		return getReflectionClass(classObj.getClass().getName(), classLoader, true).invoke(classObj, strMethod, passOnObjClass, objArg);
	}

	public static Object invoke( ClassLoader classLoader, Object classObj, String strMethod,
								 final Class[] parmClasses, final Object[] objParams)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		// parmClasses must match the declared signature exactly. Null arrays select a method with
		// no parameters.
		return getReflectionClass(classObj.getClass().getName(), classLoader, true).invoke(classObj, strMethod, parmClasses, objParams);
	}

 /**
     * Returns true if if class object represented by className is of the instance.
     *
     * @param strClass The fully qualified name of the class to be tested against.
     * @param inst     The instance of the class an object to test.
     * @return true if the instance is a instance of the strClass class
     */
    public static boolean isInstanceOf( final String strClass, final Object inst)
    {
		// null is an instance of nothing, so the class is not even loaded.
		if( inst == null )
			return false;
        // An unknown class name throws IllegalStateException instead of returning false.
        Class cls = getClassObject(strClass);
        return  cls != null && cls.isInstance(inst);
    }

    /**
     * Get a Method reference for the specified object.
     *
     * @param strClass   The fully qualified class name of the class to get the reference of.
     * @param strMethod  Name of the method.
     * @param parmClasses Parameter types for the method.
     * @return A reference to a method.
     * @throws NoSuchMethodException No method matching the parameters found.
     */
    public static Method getMethod( final String strClass, final String strMethod,
                                    final Class[] parmClasses)
            throws NoSuchMethodException
    {
        // Only public methods are found, and the result is cached per name and parameter types.
        return getReflectionClass(strClass).getMethod(strMethod, parmClasses);
    }

    /**
     * Return the reflectionClass object for the given class.
     *
     * @param strClass Name of the class for which the reflection class is needed..
     * @return reflection class
     */
    public static ReflectionClass getReflectionClass(final String strClass) {
        // With no loader, Class.forName(name) resolves through the loader that loaded this utility
        // class.
        return getReflectionClass(strClass, null, false);
    }


	public static ReflectionClass getReflectionClass( final String strClass,
													  final ClassLoader classLoader,
													  boolean needsSetContextClassLoader )
	{
		// The first request for a name and loader fixes the context-switch flag. Later requests
		// with a different flag get the cached helper unchanged.
		return m_rflCollection.getReflectionClass( strClass, classLoader, needsSetContextClassLoader );
	}


	/**
     * Class used to maintain the collection of reflection classes.
     */
    private static class ReflectionCollecionImpl {

        /**
         * Containater of previously instantiated reflection classes.
         */
        private final HashMap m_hshClasses = new HashMap();

        /**
         * String buffer used to create the hash key for the classes.
         */
        private final StringBuffer m_sbHashKey = new StringBuffer();

        /**
         * Get a reflection class instance that corresponds to strClass.
         *
         * @param strClass name of the class to get an instance of
         * @return the reflectionClass instance of the class.
         */
		private ReflectionClassImpl getReflectionClass( final String strClass,
														final ClassLoader classLoader,
														boolean needsSetCLassLoaderThreadContext)
		{

            // Key examples: "java.lang.String()" without a loader, or the class name followed by
            // the loader's toString in parentheses.
            final String hashKey = getHashKey(strClass, classLoader);
            ReflectionClassImpl rflToUse;
            // Lookup and insert happen under one lock, so concurrent callers share one helper. The
            // helper loads its class while the lock is held. If loading fails, nothing is stored
            // and a later call tries again.
            synchronized (m_hshClasses) {
                rflToUse = (ReflectionClassImpl) m_hshClasses.get(hashKey);
                if (rflToUse == null) {
                    rflToUse = new ReflectionClassImpl(strClass, classLoader, needsSetCLassLoaderThreadContext);
                    m_hshClasses.put(hashKey, rflToUse);
                }
            }
            return rflToUse;
        }



        private String getHashKey(String strClass, ClassLoader classLoader)
        {
            String rc;
            // The key buffer is shared by all callers, so building a key must hold its lock.
            synchronized( m_sbHashKey )
            {
                // Clears the previous key before building this one.
                m_sbHashKey.setLength(0);
                m_sbHashKey.append(strClass);
                m_sbHashKey.append('(');
                if( classLoader != null )
                {
                    m_sbHashKey.append(classLoader.toString());
                }
                m_sbHashKey.append(')');
                rc = m_sbHashKey.toString();
            }

            return rc;
        }


    }

    /**
     * Class used to maintain class instance specific information.
     */
    private static class ReflectionClassImpl implements ReflectionClass {

        /**
         * Cache of previously looked up methods.
         */
        private final HashMap<String, Method> m_hshMethods =
                new HashMap<String, Method>();

        /**
         * String buffer used to hold the hash key for methods.
         */
        private final StringBuffer m_sbHashKey = new StringBuffer();
        private final ClassLoader m_classLoader;

		/**
		 * Whether the thread context loader is swapped to m_classLoader during loading,
		 * construction and calls.
		 */
		final boolean m_bSetClassLoader;

        /**
         * Instance of the class this stores information for.
         */
        private final Class m_class;

		/**
		 * The context loader each thread had before the swap. An entry exists only between
		 * setContextClassLoader and restoreContextClassLoader.
		 */
		private final HashMap<Thread, ClassLoader> m_hshClassLoaders = new HashMap<Thread, ClassLoader>();

        /**
         * Constructor.
         *
         * @param strClass Name of the class.
         */
        private ReflectionClassImpl(final String strClass, ClassLoader classLoader, boolean needsSetLoader)
        {
			m_classLoader = classLoader;
			m_bSetClassLoader = needsSetLoader;
            // The class is loaded here, so an unknown name fails helper creation and nothing is
            // cached.
            m_class = getClass(strClass);
        }


        public Class getClassObject() {
            return m_class;
        }


        public ClassLoader getClassLoader() {
            return m_classLoader;
        }


        /**
         * Helper method to get the class instance.
         *
         * @param strClass the nam eof the class to get an instance of
         * @return the requested instance of the class
         */
        private Class getClass(final String strClass) {
            Class cls;
			try
            {
                setContextClassLoader();
				// With no loader, Class.forName uses this class's own loader. With one, the class
				// is loaded and initialized through it.
				cls = m_classLoader == null ? Class.forName(strClass) :
                      Class.forName(strClass,true, m_classLoader);
            }
            catch (ClassNotFoundException cNFE) {
                // Turns the checked exception into an unchecked one, keeping the cause, so lookups
                // need no throws clause.
                final IllegalStateException ise = new IllegalStateException(cNFE.getMessage());
                ise.initCause(cNFE);
                throw ise;
            }
            finally
            {
                // Runs on success and failure alike, so the thread never keeps the swapped loader.
                restoreContextClassLoader();
            }
            return cls;
        }

        /**
         * Create a new instance of the given class
         *
         * @return instantiated class
         * @throws IllegalAccessException    Not allowed to access the underlying Class object.
         * @throws NoSuchMethodException     Could not find constructor matching parameters.
         * @throws InvocationTargetException Propagate exception from the called constructor.
         * @throws InstantiationException    Error on object instantiation; Class's
         *                                   constructor might throw the exception.
         */
        public Object createInstance()
                throws IllegalAccessException, NoSuchMethodException,
                       InvocationTargetException, InstantiationException
        {
            // Reflection treats null arrays as empty, which selects the public no-argument
            // constructor.
            return createInstance( (Class[])null, (Object [])null );
        }

        /**
         * Create a new instance of the given class using the constructor that has a signature matching
         * parmClasses.
         *
         * @param parmClasses Paramter types
         * @param objParams    parameters
         * @return instantiated class
         * @throws NoSuchMethodException     No constructor matching the signature exists for the class.
         * @throws IllegalAccessException    Not allowed to access the underlying Class object.
         * @throws InvocationTargetException Propagate exception from the called constructor.
         * @throws InstantiationException    Error on object instantiation; Class's
         *                                   constructor might throw the exception.
         */
        public Object createInstance(final Class[] parmClasses, final Object[] objParams)
                throws NoSuchMethodException,
                       IllegalAccessException,
                       InvocationTargetException, InstantiationException
        {
            if ( m_class == null )
            {
                throw new IllegalStateException("Class is null");
            }
            Object obj;
            try
            {
                setContextClassLoader();
                final Constructor ctor =
                        m_class.getConstructor(parmClasses);
				obj = ctor.newInstance(objParams);
            }
            finally {
                restoreContextClassLoader();
            }
			return obj;
        }

        /**
         * Generic method invocation convience method. Will start by getting the method object then
         * call the generic Method invocation routine;
         *
         * @param classObj   Instance of the class the method is to be invoked on.
         * @param strMethod  Name of the method to invoke.
         * @param parmClasses Array of Parameter Classes.
         * @param objParams    Array of passed objects.
         * @return Return value of the method.
         * @throws IllegalAccessException    Not allowed to access the underlying Method object.
         * @throws NoSuchMethodException     Couldn't find the method with the parameters passed in.
         * @throws InvocationTargetException Propogate exception from the called method.
         */
        public Object invoke( Object classObj, String strMethod,
                              final Class[] parmClasses, final Object[] objParams)
                throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            return invoke(classObj, getMethod(strMethod, parmClasses), objParams);
        }

        /**
         * Generic static method.
         *
         * @param classObj   Instance of the class the method is to be invoked on.
         * @param method   Reflection Method Object.
         * @param objParams   Array of passed objects.
         * @return Return value of the method.
         * @throws IllegalAccessException    Not allowed to access the underlying Method object.
         * @throws InvocationTargetException Propogate exception from the called method.
         */
        public Object invoke( Object classObj, Method method,
                              Object[] objParams)
                throws IllegalAccessException, InvocationTargetException {
            Object rc;
            // An instance is required even when the target method is static.
            if ( classObj == null )
            {
                throw new IllegalStateException("Instance is null");
            }
            try
            {
                setContextClassLoader();
                // Exceptions from the target arrive wrapped in InvocationTargetException. Wrong
                // argument types or counts throw IllegalArgumentException.
                rc = method.invoke(classObj, objParams);
            }
            finally
            {
                restoreContextClassLoader();
            }
            return rc;
        }


        public boolean needsSetContextClassLoader() {
            return m_bSetClassLoader;
        }


        /**
         * Get a Method reference for the specified object.
         *
         * @param strMethod  Name of the method.
         * @param parmClasses Parameter types for the method.
         * @return A reference to a method.
         * @throws NoSuchMethodException No method matching the parameters found.
         */
        public Method getMethod(final String strMethod,
                                final Class[] parmClasses)
                throws NoSuchMethodException
        {

            final String hashKey = getHashKey(strMethod, parmClasses);
            Method mthToUse;
            // Lookup and reflection happen under the cache lock, so a name and signature is
            // resolved once per helper. A failed lookup throws NoSuchMethodException, is not
            // cached, and is searched again on the next call.
            synchronized (m_hshMethods) {
                mthToUse = m_hshMethods.get(hashKey);
                if (mthToUse == null) {
                    try
                    {
                        setContextClassLoader();
                        mthToUse = m_class.getMethod(strMethod, parmClasses);
                        if (mthToUse != null) {
                            m_hshMethods.put(hashKey, mthToUse);
                        }
                    }
                    finally
                    {
                        restoreContextClassLoader();
                    }

                }
            }
            return mthToUse;
        }


        public Object invoke(Object classObj,
                             final String strMethod)
                throws IllegalAccessException, NoSuchMethodException,
                       InvocationTargetException {
            // Null arrays mean no parameters. The cache key becomes "name()".
            return invoke(classObj, strMethod, (Class[]) null, (Object[]) null );
        }


        public Object invoke(Object classObj, final String strMethod,
                             final Class passOnObjClass,
                             Object objArg)
                throws IllegalAccessException, NoSuchMethodException,
                       InvocationTargetException {
            return invoke(classObj, strMethod,
                          new Class[]{passOnObjClass},
                          new Object[]{objArg});
        }


        public Object invoke(Object classObj, final String strMethod,
                             final Class pClass1, final Class pClass2,
                             Object obj1, Object obj2)
                throws IllegalAccessException, NoSuchMethodException,
                       InvocationTargetException
        {
            return invoke(classObj, strMethod,
                          new Class[]{pClass1, pClass2},
                          new Object[]{obj1, obj2});
        }


        protected void setContextClassLoader() {
			// Swaps only when a loader was supplied and the helper was created asking for the
			// swap.
			if( m_classLoader != null && m_bSetClassLoader )
			{
				Thread thread = Thread.currentThread();
				synchronized( m_hshClassLoaders )
				{
					ClassLoader current = m_hshClassLoaders.get(thread);
					// A thread holds at most one saved loader per helper. A second set before
					// restore throws, unless the thread's context loader is already this helper's
					// loader, in which case nothing changes.
					if( thread.getContextClassLoader() != m_classLoader )
					{
						if( current != null )
						{
							throw new IllegalStateException("A class loader is already set.");
						}
						// Saves the thread's current context loader so restore can put it back.
						m_hshClassLoaders.put(thread, thread.getContextClassLoader());
						thread.setContextClassLoader( m_classLoader );
					}
				}
			}
		}


		protected void restoreContextClassLoader() {
			// No entry exists for the thread when no swap happened, so in that case nothing
			// changes.
			if( m_classLoader != null)
			{
				Thread thread = Thread.currentThread();
				synchronized( m_hshClassLoaders )
				{
					ClassLoader current = m_hshClassLoaders.get(thread);
					if( current != null || m_hshClassLoaders.containsKey(thread) )
					{
						thread.setContextClassLoader( current );
						// Removing the entry allows the next set on this thread.
						m_hshClassLoaders.remove( thread );
					}
				}
			}
		}


	    /**
         * Get the hash key for the string.
         *
         * @param strMethod  Name of the method.
         * @param parmClasses Parameter types for the method.
         * @return the key from the string buffer.
         */
        private String getHashKey(final String strMethod,
                                  final Class[] parmClasses)
        {
            String rc;
            // Key example: "parse(java.lang.String, int)". The buffer is shared, so building the
            // key must hold its lock.
            synchronized (m_sbHashKey) {
                m_sbHashKey.setLength(0);
                m_sbHashKey.append(strMethod);
                m_sbHashKey.append('(');
                if (parmClasses != null) {
                    for (int ii = 0; ii < parmClasses.length; ++ii) {
                        if (ii != 0) {
                            m_sbHashKey.append(", ");
                        }
                        m_sbHashKey.append(parmClasses[ii].getName());
                    }
                }
                m_sbHashKey.append(')');
                rc = m_sbHashKey.toString();
            }
            return rc;
        }


    }

}

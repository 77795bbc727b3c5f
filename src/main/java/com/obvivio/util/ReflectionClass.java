package com.obvivio.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection access to one target class: creating instances, looking up methods and invoking them.
 */
public interface ReflectionClass {

	/**
	 * Create an instance of target class.
	 *
	 * @return Instance of target class.
	 */
	public Object createInstance()
							throws IllegalAccessException, NoSuchMethodException,
								InvocationTargetException, InstantiationException;
	
	/**
	 * classes selects the constructor and args are passed to it. The two arrays must match in
	 * length and order.
	 */
	public Object createInstance(Class[] classes, Object[] args) 
							throws NoSuchMethodException, IllegalAccessException,
								InvocationTargetException, InstantiationException;
	
	public Class getClassObject();
	
	public boolean needsSetContextClassLoader();
	
	/**
	 * Retrieve readily accessible class loader that loaded target class.
	 */
	public ClassLoader getClassLoader();

	/**
	 * Get specified class method.
	 *
	 * @param strMethod Name of class method.
	 * @param classes Array of argument classes.
	 * @return class method found.
	 */
	public Method getMethod(String strMethod, Class[] classes)
							throws NoSuchMethodException;
	
	/**
	 * Invoke a method with no arguments on the instance.
	 *
	 * @param instance Instance to invoke the method on.
	 * @param sMethod Name of the method to invoke.
	 * @return  Result of call.
	 */
	public Object invoke(Object instance, String sMethod)
								throws IllegalAccessException, NoSuchMethodException,
									InvocationTargetException;

	/**
	 * Convenience forms for one and two arguments. Each class gives the type of the matching
	 * argument.
	 */
	public Object invoke(Object instance, String sMethod, Class clsParam, Object objParam)
								throws IllegalAccessException, NoSuchMethodException,
									InvocationTargetException;
	
	public Object invoke(Object instance, String sMethod, Class cls1, Class cls2,
							Object obj1, Object obj2)
								throws IllegalAccessException, NoSuchMethodException,
									InvocationTargetException;
	
	/**
	 * aryClasses selects the method by name and parameter types, and args are passed in the same
	 * order.
	 */
	public Object invoke(Object instance, String sMethod, Class[] aryClasses, Object[] args)
								throws NoSuchMethodException, IllegalAccessException,
									InvocationTargetException;
	
	/**
	 * Invokes a Method already looked up, skipping the name lookup.
	 */
	public Object invoke(Object instance, Method method, Object[] args)
							throws IllegalAccessException, InvocationTargetException;
}

package com.f1j.swing.tools;

import java.awt.Component;
import java.lang.reflect.Field;

/**
 * Names the components a dialog holds in public fields after those fields, so that tests and
 * tools can find each control by name.
 */
public class ComponentNameSetter
{
	public static void setAllComponentNames(Object holder)
	{
		Field[] fields = holder.getClass().getFields();
		for (int i = 0; i < fields.length; i++)
		{
			try
			{
				Object value = fields[i].get(holder);
				if (value instanceof Component)
					((Component)value).setName(fields[i].getName());
			}
			catch (IllegalAccessException e)
			{
				assert com.f1j.util.Debug.logException(e);
			}
		}
	}
}

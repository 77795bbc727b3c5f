package com.obvivio.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Selects classes based on a matching regular expression, with the option of including
 * subclasses in the selection.
 */
public class RegularExpressionClassSelector implements ClassSelector
{
    /**
     * Regular expression pattern.  Only classes with FQCN
     * matching this pattern will be selected.
     */
    private Pattern pattern;
    
    /**
     * Indicate whether subclasses of selected classes should
     * also be selected.
     */
    private boolean selectSubclasses;
    
    /**
     * Constructor.
     * @param pattern pattern to match
     * @param selectSubclasses true if subclasses are to be selected, false otherwise
     */
    public RegularExpressionClassSelector(String pattern, boolean selectSubclasses)
    {
        setPattern(pattern);
        setSelectSubclasses(selectSubclasses);
    }

    /** Get the regular expression that is applied to class names.
     * @return regular expression that is applied to class names, or null if none is set.
     */
    public String getPattern() {
        return pattern == null ? null : pattern.pattern();
    }

    /** Set the regular expression that is applied to class names.
     * @param pPattern the regular expression that is applied to class names.
     */
    public void setPattern(String pPattern) {
        // Null or empty means no pattern, and selectsClass then returns false for every class.
        if (pPattern == null || pPattern.length() == 0)
            pattern = null;
        else
            pattern = Pattern.compile(pPattern);
    }

    /** Determine whether all subclasses of selected classes are selected.
     * @return true if all subclasses of selected classes are selected; false otherwise.
     */
    public boolean isSelectSubclasses() {
        return selectSubclasses;
    }

    /** Indicate whether all subclasses of selected classes are selected.
     * @param selectSubclasses true if all subclasses of selected classes, false otherwise.
     */
    public void setSelectSubclasses(boolean selectSubclasses) {
        this.selectSubclasses = selectSubclasses;
    }

    /**
     * Determine if the given class is selected, based on its class name or on
     * the names of its superclasses.
     * @param c class to inspect
     * @return true if the class is selected, false if not
     */
    public boolean selectsClass(Class c)
    {
        Class current = c;
        boolean result = false;
        if (pattern != null) {
            // matches needs the whole fully qualified name to match, e.g. "java\\.util\\..*".
            Matcher m = pattern.matcher(c.getName());
            // Example: the pattern "java\\.util\\.AbstractList" with selectSubclasses on.
            // ArrayList fails its own name, then matches on AbstractList. With selectSubclasses
            // off, only c's own name is tested. Interfaces are never tested.
            do {
                result = m.matches();
                // If no match yet, check for match against super classes.
                if (!result && selectSubclasses) {
                    current = current.getSuperclass();
                    if (current == null)
                        break;
                    // Reuses the matcher on the superclass name instead of building a new one.
                    m.reset(current.getName());
                }
            } while (!result && selectSubclasses);
        }

        return result;
    }
}

/*
 * A GridBagLayout that also accepts a String as a constraint and turns it into GridBagConstraints
 * when the component is added; any other constraint object passes through unchanged. The string is
 * "x,y" followed by optional comma-separated name=value pairs, for example
 * "2,0,gridwidth=remainder,fill=horizontal,insets=0;6;0;6". Names match case-insensitively. A
 * value is an integer or the name of a GridBagConstraints int constant, and insets take four
 * semicolon-separated integers ordered top, left, bottom, right. Malformed strings throw
 * RuntimeExceptions, so errors surface at add time.
 */
package com.f1j.swing.tools.layout;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringTokenizer;

public class StringGridBagLayout extends GridBagLayout {

    public StringGridBagLayout() {
        super();
    }

    public void addLayoutComponent(Component component, Object constraints) {
        if (constraints instanceof String) {
            // Fields not named in the string keep the defaults of a new GridBagConstraints.
            constraints = constraint((String)constraints);
        }
        super.addLayoutComponent(component, constraints);
    }

    private GridBagConstraints constraint(String constraint) {
        //400,400,anchor=west,ipady=20
        GridBagConstraints retVal = new GridBagConstraints();
        StringTokenizer st = new StringTokenizer(constraint, ",");
        if (!st.hasMoreTokens())
            throw new IllegalArgumentException("X not specified");
        try {
            // Surrounding spaces are trimmed, so " 2 , 0" is accepted for x and y.
            retVal.gridx = Integer.parseInt(st.nextToken().trim());
        } catch (NumberFormatException ex) {
            throw new RuntimeException("First value in String constraints must be an integer representing the x coordinate on the grid", ex);
        }

        if (!st.hasMoreTokens())
            throw new IllegalArgumentException("Y not specified");
        try {
            retVal.gridy = Integer.parseInt(st.nextToken().trim());
        } catch (NumberFormatException ex) {
            throw new RuntimeException("Second value in String constraints must be an integer representing the y coordinate on the grid", ex);
        }

        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();

            // Only the whole pair is trimmed, not the text around '=', so "anchor = west" yields
            // the name "anchor " and is rejected as unknown.
            StringTokenizer st2 = new StringTokenizer(token, "=");
            // Anything other than exactly one name and one value, such as "fill" or "a=b=c", is
            // rejected; the tokenizer skips empty tokens, so "fill==both" still parses as a pair.
            if (st2.countTokens() != 2) {
                throw new RuntimeException("Value after x and y components was not a name value pair with an ='s sign. Constraint was: " + token);
            }
            String name = st2.nextToken();
            String value = st2.nextToken();
            if (name.equalsIgnoreCase("gridwidth")) {
                retVal.gridwidth = parseValue(value);
            }
            else if (name.equalsIgnoreCase("gridheight")) {
                retVal.gridheight = parseValue(value);
            }
            else if (name.equalsIgnoreCase("fill")) {
                retVal.fill = parseValue(value);
            }
            else if (name.equalsIgnoreCase("ipadx")) {
                retVal.ipadx = parseValue(value);
            }
            else if (name.equalsIgnoreCase("ipady")) {
                retVal.ipady = parseValue(value);
            }
            else if (name.equalsIgnoreCase("anchor")) {
                retVal.anchor = parseValue(value);
            }
            else if (name.equalsIgnoreCase("weightx")) {
                // Weights pass through the same int parser, so only whole numbers or int constants
                // are accepted here.
                retVal.weightx = parseValue(value);
            }
            else if (name.equalsIgnoreCase("weighty")) {
                retVal.weighty = parseValue(value);
            }
            else if (name.equalsIgnoreCase("insets")) {
                retVal.insets = parseInsets(value);
            }
            else {
                throw new RuntimeException("Unknown constraint: " + name);
            }
        }
        return retVal;
    }

    private static Insets parseInsets(String value) {
        StringTokenizer tokenizer = new StringTokenizer(value, ";");
        if (tokenizer.countTokens() != 4) {
            throw new RuntimeException("Inset specification: " + value + " did not have four values");
        }
        // Parts are not trimmed, so "0; 6;0;6" fails with a NumberFormatException.
        int top = Integer.parseInt(tokenizer.nextToken());
        int left = Integer.parseInt(tokenizer.nextToken());
        int bottom = Integer.parseInt(tokenizer.nextToken());
        int right = Integer.parseInt(tokenizer.nextToken());
        return new Insets(top, left, bottom, right);
    }

    /**
     * Integer parsing is tried first, so "5" gives 5; "west" fails that step and is then looked up
     * as the constant WEST.
     */
    private static int parseValue(String value) {
        try {
            return parseIntegerValue(value);
        } catch (NumberFormatException ex) {
            return parseConstantValue(value, ex);
        }
    }

    private static int parseIntegerValue(String value) {
        return Integer.parseInt(value, 10);
    }

    // Looks the value up as a public static final int constant of GridBagConstraints;
    // rethrows the original parse failure if no such field can be read.
    private static int parseConstantValue(String value, NumberFormatException notInteger) {
        try {
            Field field = GridBagConstraints.class.getField(value.toUpperCase());
            int modifiers = field.getModifiers();
            // Only public static final int fields qualify; an instance field such as "gridx" is
            // found but skipped and falls through to the error below.
            if (Modifier.isFinal(modifiers) && Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
                if (field.getType().equals(Integer.TYPE)) {
                    // A null target is allowed because the field is static.
                    return field.getInt(null);
                }
            }
        } catch (NoSuchFieldException e) {
            throw notInteger;
        } catch (IllegalAccessException e) {
            throw notInteger;
        }
        throw new RuntimeException("Value: " + value + " was not an integer or constant known to GridBagConstraints");
    }

}

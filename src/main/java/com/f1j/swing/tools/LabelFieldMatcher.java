package com.f1j.swing.tools;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

/**
 * Associates {@code JLabel} fields with "prompt" names with components.
 */

public class LabelFieldMatcher
  {
  private static final String PROMPT_TOKEN = "prompt";

  private static final int PROMPT_TOKEN_SIZE = PROMPT_TOKEN.length();

  /**
   * Match up {@code JLabel} fields in {@code view} with the named components.
   * <p/>
   * For example, match a {@code JLabel} field named {@code namePrompt} in
   * {@code view} with a field named {@code name}. Postcondition: for each
   * "{@code ...Prompt}"-named {@code JLabel} field in {@code view} {@code L},
   * {@code L.getLabelFor()} is set to the field in {@code view} named
   * {@code "..."} (as a {@code Component}).
   *
   * @param view the view to process
   *
   * @throws RuntimeException if an exception is thrown in a field access
   *                          attempt
   * @throws IllegalStateException
   *                          if no component exists in {@code view} with a
   *                          name that matches the prompt
   */

  public static void matchPrompts(final Object view)
    {
    Map<String, Component> nameMap = new HashMap<String, Component>();
    List<NameAndPrompt> promptList = new ArrayList<NameAndPrompt>();

    // getFields returns public fields only, inherited ones included.
    for (Field field : view.getClass().getFields())
      {
      Object fieldValue;

      try
        {
        fieldValue = field.get(view);
        }
      catch (Exception e)
        {
        throw new RuntimeException(e);
        }

      // Null fields and non-Component fields are skipped.
      if (fieldValue != null && Component.class.isInstance(fieldValue))
        {
        String name = field.getName();

        // JLabels never enter nameMap, so a prompt cannot label another JLabel. A JLabel whose
        // name does not end in the token is ignored.
        if (JLabel.class.isInstance(fieldValue))
          {
          if (name.length() >= PROMPT_TOKEN_SIZE)
            {
            String suffix = name.substring(name.length() - PROMPT_TOKEN_SIZE,
                                           name.length());

            // The suffix test ignores case, so both namePrompt and nameprompt qualify.
            if (suffix.equalsIgnoreCase(PROMPT_TOKEN))
              promptList.add(new NameAndPrompt(name, (JLabel)fieldValue));
            }
          }
        else
          {
          nameMap.put(name, (Component)fieldValue);
          }
        }
      }

    for (int i = 0; i < promptList.size(); i++)
      {
      NameAndPrompt nameAndPrompt = promptList.get(i);

      // Strips the suffix, for example namePrompt to name. This lookup is case-sensitive.
      Component component = nameMap.get(nameAndPrompt.m_name.substring(
        0,
        nameAndPrompt.m_name.length() - PROMPT_TOKEN_SIZE));

      // Fails on the first unmatched prompt; labels matched before it keep their target.
      if (component == null)
        throw new IllegalStateException("No control for prompt: " +
                                        nameAndPrompt.m_name);

      nameAndPrompt.m_label.setLabelFor(component);
      }
    }

  /**
   * Pairs a prompt field name with its {@code JLabel} component.
   */

  private static class NameAndPrompt
    {
    /** The {@code JLabel}'s field name */

    public final String m_name;

    /** The {@code JLabel} */

    public final JLabel m_label;

    /**
     * Sole constructor.
     *
     * @param name  field name of the {@code JLabel}
     * @param label associated {@code JLabel} instance
     */

    NameAndPrompt(final String name, final JLabel label)
      {
      m_name = name;
      m_label = label;
      }
    }
  }

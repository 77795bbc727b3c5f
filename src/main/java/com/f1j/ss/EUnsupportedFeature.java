package com.f1j.ss;

import com.f1j.util.F1Enum;
import com.f1j.util.Group;

/**
 * A kind of unsupported feature; an optional reason is appended to its formatted message.
 */
public class EUnsupportedFeature extends F1Enum
{
   private final String reason;
   
   /**
    * No reason, so the formatted message is the base text alone.
    */
   protected EUnsupportedFeature(Class resBundle, int nIndex)
   {
      this(resBundle, nIndex, null);
   }
   protected EUnsupportedFeature(Class resBundle, int nIndex, String reason)
   {
      super(resBundle, nIndex);
      this.reason = reason;
   }

   /**
    * The feature's message, with its reason, in the group's user interface locale.
    */
   public String getMessage(Group group)
   {
      return formatString(group, null, false);
   }

   @Override
   protected String formatString(Group group, String[] extensionNameAndLocal, boolean stackTrace)
   {
      // The reason is concatenated with no separator, so it must carry its own leading space or
      // punctuation; null adds nothing.
      return super.formatString(group, extensionNameAndLocal, stackTrace) + (reason == null ? "": reason);
   }
}

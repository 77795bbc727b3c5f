package com.f1j.ss;

import com.f1j.util.Group;

/**
 * The 16-bit password hash that workbook files store for sheet, book and write-reservation
 * passwords. The hash is part of the file format, so it must match the one other readers compute.
 */
final class EncryptPassword
{
   private EncryptPassword()
   {
   }

   /**
    * Hashes the password. Without case sensitivity the password is upper-cased first, in the
    * group's locale. An empty or null password hashes to 0.
    */
   static short encryptPassword(String password, boolean bCaseSensitive, Group group)
   {
      if (password == null || password.length() == 0)
         return 0;

      if (!bCaseSensitive)
         password = password.toUpperCase(group == null ? java.util.Locale.getDefault() : group.getJavaFormatLocale());

      int hash = 0;
      int len = password.length();
      // The characters are folded in from last to first, rotating the 15-bit hash left by one
      // before each.
      for (int i = len - 1; i >= 0; i--)
      {
         hash = ((hash >> 14) & 0x01) | ((hash << 1) & 0x7FFF);
         hash ^= password.charAt(i);
      }
      hash = ((hash >> 14) & 0x01) | ((hash << 1) & 0x7FFF);
      hash ^= len;
      hash ^= 0xCE4B;
      return (short) hash;
   }
}

package com.f1j.ss;

import java.util.ArrayList;

/**
 * What a read found out about a workbook file: its file type and code page, its passwords and
 * encryption, the protection to apply to views, and the features it holds that are not supported.
 * The readers fill the fields directly; writers update the passwords they write.
 */
public class ReadResults
{
   final BookImpl m_book;

   short m_eFileType;
   int m_nCodePage;
   /**
    * Old-style encryption code: 0 none, 1 weak, 2 Excel 97.
    */
   short m_eEncryption;
   String m_strOpenPassword;
   /**
    * Hash of the write-reservation password, 0 when there is none.
    */
   short m_nSavePassword;
   String m_strSavePasswordUser;
   int m_deprecatedDataFlags;
   boolean m_bReadOnly;
   boolean m_bModified;

   private String m_strOpenPasswordForView;
   private String m_strModifyPasswordForView;
   private DocumentEncryption m_encryptionForView = DocumentEncryption.AUTO;
   private final ArrayList<EUnsupportedFeature> m_unsupportedFeatures = new ArrayList<EUnsupportedFeature>();

   /**
    * A new book has read nothing yet, so it counts as a book of the current format.
    */
   ReadResults(BookImpl book)
   {
      m_book = book;
      m_eFileType = DocumentType.CURRENT_FORMAT.getOldFileType();
   }

   /**
    * A copy of src for the same book.
    */
   ReadResults(ReadResults src, boolean bCopy)
   {
      m_book = src.m_book;
      if (bCopy)
      {
         m_eFileType = src.m_eFileType;
         m_nCodePage = src.m_nCodePage;
         m_eEncryption = src.m_eEncryption;
         m_strOpenPassword = src.m_strOpenPassword;
         m_nSavePassword = src.m_nSavePassword;
         m_strSavePasswordUser = src.m_strSavePasswordUser;
         m_deprecatedDataFlags = src.m_deprecatedDataFlags;
         m_bReadOnly = src.m_bReadOnly;
         m_bModified = src.m_bModified;
         m_strOpenPasswordForView = src.m_strOpenPasswordForView;
         m_strModifyPasswordForView = src.m_strModifyPasswordForView;
         m_encryptionForView = src.m_encryptionForView;
         m_unsupportedFeatures.addAll(src.m_unsupportedFeatures);
      }
   }

   /**
    * The old file type code of the file read.
    */
   public short getFileType()
   {
      return m_eFileType;
   }

   public int getCodePage()
   {
      return m_nCodePage;
   }

   public short getEncryption()
   {
      return m_eEncryption;
   }

   public String getOpenPassword()
   {
      return m_strOpenPassword;
   }

   public boolean isSavePasswordProtected()
   {
      return m_nSavePassword != 0;
   }

   /**
    * True when the password hashes to the write-reservation password of the file. The hash is
    * case sensitive.
    */
   public boolean testSavePassword(String password)
   {
      return password != null
         && EncryptPassword.encryptPassword(password, true, m_book.getGroup()) == m_nSavePassword;
   }

   public String getSavePasswordUser()
   {
      return m_strSavePasswordUser;
   }

   /**
    * @return the unsupported features found, or null when there were none
    */
   public EUnsupportedFeature[] getUnsupportedFeatures()
   {
      if (m_unsupportedFeatures.isEmpty())
         return null;
      return m_unsupportedFeatures.toArray(new EUnsupportedFeature[m_unsupportedFeatures.size()]);
   }

   /**
    * Each feature is recorded once.
    */
   void addUnsupportedFeature(EUnsupportedFeature feature)
   {
      if (!m_unsupportedFeatures.contains(feature))
         m_unsupportedFeatures.add(feature);
   }

   String getOpenPasswordForView()
   {
      return m_strOpenPasswordForView;
   }

   void setOpenPasswordForView(String password)
   {
      m_strOpenPasswordForView = password;
   }

   String getModifyPasswordForView()
   {
      return m_strModifyPasswordForView;
   }

   void setModifyPasswordForView(String password)
   {
      m_strModifyPasswordForView = password;
   }

   DocumentEncryption getDocumentEncryptionForView()
   {
      return m_encryptionForView;
   }

   void setEncryptionForView(DocumentEncryption encryption)
   {
      m_encryptionForView = encryption;
   }
}

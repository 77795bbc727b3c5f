/*
 * Holds the save settings of a workbook: a code page, an auto-execute flag, a document cache use,
 * and two sets of passwords plus encryption, one for the design role and one for the view role.
 * Outside callers reach it through the inner API wrapper returned by getAPI, and fromAPI maps that
 * wrapper back to this object. Each wrapper method takes the shared group lock, delegates to the
 * unlocked outer method and releases the lock in a finally block. ProtectionImpl keeps the
 * password state, and its own API wrapper locks the same group. checkUpdateFileProtection rewrites
 * the design protection when a document changes role.
 */
package com.f1j.ss;

import com.f1j.util.Group;
import com.f1j.util.StringHelpers;

public class DocumentSaveOptionsImpl
{
    /**
     * Lock shared with the owning book or group; every wrapper method here and in
     * ProtectionImpl.API locks this same object, so these options are serialized with other work
     * on that group.
     */
    private final Group m_group;
    /**
     * One wrapper per instance, so getAPI hands out the same object each time and fromAPI can cast
     * it back to reach this instance.
     */
    private final API m_api = new API();

    /**
     * Settings for the design role; the API password methods and designProtection() act on this
     * object.
     */
    private ProtectionImpl m_designProtection = new ProtectionImpl();
    /**
     * Settings for the view role, reached through viewProtection(); checkUpdateFileProtection may
     * copy them into the design protection.
     */
    private ProtectionImpl m_viewProtection = new ProtectionImpl();
    /**
     * Field initializers run in textual order, so both protection objects already exist when these
     * option objects take their API wrappers; moving these lines above the protections would pass
     * a null instance and fail.
     */
    private DocumentSaveOptions.DesignProtectionOptions m_designProtectionOptions =
        new DocumentSaveOptions.DesignProtectionOptions(m_designProtection.getAPI());
    private DocumentSaveOptions.ViewProtectionOptions m_viewProtectionOptions =
        new DocumentSaveOptions.ViewProtectionOptions(m_viewProtection.getAPI());
    private int  m_nCodePage = 0;
    private boolean  m_bAutoExecute  = true;
	private DocumentCacheUse m_documentCacheUse = DocumentCacheUse.USE_AUTO;

    /**
     * Starts with null passwords, AUTO encryption and USE_AUTO cache use, and binds the lock to
     * the book's group.
     */
    DocumentSaveOptionsImpl(BookImpl book)
    {
        m_group = book.getGroup();
        m_nCodePage   = 0;
        m_bAutoExecute = true;
    }

    /**
     * Copy constructor: locks the given group, which becomes this object's group, not the group of
     * that. Protection state is copied field by field, so the copy shares no ProtectionImpl or
     * option objects with the source.
     */
    DocumentSaveOptionsImpl(Group group, DocumentSaveOptionsImpl that)
    {
        group.getLock();

        try
        {
            m_group = group;

            m_nCodePage = that.m_nCodePage;

            m_designProtection.copy(that.m_designProtection);
            m_viewProtection.copy(that.m_viewProtection);

            m_bAutoExecute = that.m_bAutoExecute;
            m_documentCacheUse = that.m_documentCacheUse;
        }
        finally
        {
            group.releaseLock();
        }
    }

    /**
     * Overwrites every setting with those of that under this object's own group lock; the lock of
     * that's group is not taken.
     */
    void set(DocumentSaveOptionsImpl that)
    {
        m_group.getLock();

        try
        {
            m_nCodePage = that.m_nCodePage;

            m_designProtection.copy(that.m_designProtection);
            m_viewProtection.copy(that.m_viewProtection);

            m_bAutoExecute = that.m_bAutoExecute;
            m_documentCacheUse = that.m_documentCacheUse;
        }
        finally
        {
            m_group.releaseLock();
        }
    }

    /**
     * Takes no lock; the API wrapper takes it around this call.
     */
    int getCodePage()
    {
        return m_nCodePage;
    }

    /**
     * Stores any int unchecked; zero is the default used by the book constructor.
     */
    void setCodePage(int nCodePage)
    {
        m_nCodePage = nCodePage;
    }
    
    /**
     * Returns the live object, so any change made through it goes straight into these options.
     */
    public ProtectionImpl getDesignProtection()
    {
        return m_designProtection;
    }
    
    public ProtectionImpl getViewProtection()
    {
        return m_viewProtection;
    }

    boolean isAutoExecute() 
    {
        return m_bAutoExecute;
    }

    void setAutoExecute(boolean bAutoExecute) 
    {
        m_bAutoExecute = bAutoExecute;
    }

    /**
     * Public but takes no lock, unlike the API wrapper's getter.
     */
    public DocumentCacheUse getDocumentCacheUse()
    {
        return m_documentCacheUse;
    }

	/**
	 * Takes no lock and stores null as given.
	 */
	public void  setDocumentCacheUse(DocumentCacheUse documentCacheUse)
	{
        m_documentCacheUse = documentCacheUse;
	}

    /**
     * Builds options from a file just read. The design protection takes the passwords passed in
     * and the file's encryption converted by fromOldEncryption, while the view protection takes
     * the view passwords and encryption from the read results. init skips the 1 to 15 length check
     * that the setters apply.
     */
    DocumentSaveOptionsImpl(ReadResults readResults, String sOpenPassword, String sModifyPassword)
    {
        m_group = readResults.m_book.getGroup();

        m_nCodePage = readResults.getCodePage();

        m_designProtection.init
            (
                sOpenPassword,
                sModifyPassword,
                DocumentEncryption.fromOldEncryption(readResults.getEncryption())
            );

        m_viewProtection.init
            (
                readResults.getOpenPasswordForView(),
                readResults.getModifyPasswordForView(),
                readResults.getDocumentEncryptionForView()
            );

        m_bAutoExecute = true;
    }

    DocumentSaveOptions getAPI()
    {
        return m_api;
    }

    /**
     * Returns null for null input; any other DocumentSaveOptions implementation fails the cast
     * with ClassCastException.
     */
    public static DocumentSaveOptionsImpl fromAPI(DocumentSaveOptions documentSaveOptions)
    {
        return (documentSaveOptions == null) ? null
                                   : ((DocumentSaveOptionsImpl.API)documentSaveOptions).getDocumentSaveOptionsImpl();
    }

    /**
     * Locked facade. Each method locks the group, delegates, and releases in finally, so an
     * exception such as IllegalArgumentException from a password setter still releases the lock.
     */
    class API implements DocumentSaveOptions
    {
        DocumentSaveOptionsImpl getDocumentSaveOptionsImpl()
        {
            return DocumentSaveOptionsImpl.this;
        }

        @Override
        public void getLock()
        {
            m_group.getLock();
        }

        @Override
        public void releaseLock()
        {
            m_group.releaseLock();
        }

        @Override
        public int getCodePage()
        {
            getLock();

            try
            {
                return DocumentSaveOptionsImpl.this.getCodePage();
            }
            finally
            {
                releaseLock();
            }
        }
        
        @Override
        public void setCodePage(int nCodePage)
        {
            getLock();

            try
            {
                DocumentSaveOptionsImpl.this.setCodePage(nCodePage);
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * The open and modify password methods and the encryption methods of this wrapper act only
         * on the design protection; view settings are reached through viewProtection().
         */
        @Override
        public String getOpenPassword()
        {
            getLock();
            
            try
            {
                return getDesignProtection().getOpenPassword();
            }
            finally
            {
                releaseLock();
            }
        }
        
        @Override
        public void setOpenPassword(String sOpenPassword)
        {
            getLock();
            
            try
            {
                getDesignProtection().setOpenPassword(sOpenPassword);
            }
            finally
            {
                releaseLock();
            }
        }

        @Override
        public boolean isOpenPassword(String sOpenPassword)
        {
            getLock();
            
            try
            {
                return getDesignProtection().isOpenPassword(sOpenPassword);
            }
            finally
            {
                releaseLock();
            }
        }

        @Override
        public String getModifyPassword()
        {
            getLock();
            
            try
            {
                return getDesignProtection().getModifyPassword();
            }
            finally
            {
                releaseLock();
            }
        }
        
        @Override
        public void setModifyPassword(String sModifyPassword)
        {
            getLock();
            
            try
            {
                getDesignProtection().setModifyPassword(sModifyPassword);
            }
            finally
            {
                releaseLock();
            }
        }

        @Override
        public boolean isModifyPassword(String sModifyPassword)
        {
            getLock();
            
            try
            {
                return getDesignProtection().isModifyPassword(sModifyPassword);
            }
            finally
            {
                releaseLock();
            }
        }

        @Override
        public DocumentEncryption getDocumentEncryption()
        {
            getLock();
            
            try
            {
                return getDesignProtection().getDocumentEncryption();
            }
            finally
            {
                releaseLock();
            }
        }
        
        @Override
        public void setDocumentEncryption(DocumentEncryption de)
        {
            getLock();
            
            try
            {
                getDesignProtection().setDocumentEncryption(de);
            }
            finally
            {
                releaseLock();
            }
        }

        @Override
        public boolean isAutoExecute()
        {
            getLock();

            try
            {
                return DocumentSaveOptionsImpl.this.isAutoExecute();
            }
            finally
            {
                releaseLock();
            }
        }
            
        @Override
        public void setAutoExecute(boolean bAutoExecute)
        {
            getLock();

            try
            {
                DocumentSaveOptionsImpl.this.setAutoExecute(bAutoExecute);
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * Read-only in this wrapper; the cache use is set through the outer object's setter.
         */
        public DocumentCacheUse getDocumentCacheUse()
        {
            getLock();

            try
            {
                return DocumentSaveOptionsImpl.this.getDocumentCacheUse();
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * Returns the design protection's own wrapper, whose methods lock the same group again on
         * each call.
         */
        @Override
        public Protection  designProtection()
        {
            getLock();

            try
            {
                return m_designProtection.getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        @Override
        public Protection  viewProtection()
        {
            getLock();

            try
            {
                return m_viewProtection.getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * Returns the option object built at field initialization, without taking the lock.
         */
        @Override
        public DesignProtectionOptions getDesignProtectionOptions()
        {
            return m_designProtectionOptions;
        }

        @Override
        public ViewProtectionOptions getViewProtectionOptions()
        {
            return m_viewProtectionOptions;
        }
    }

    /**
     * Inner, non-static class, so each instance and its API wrapper use the enclosing object's
     * m_group for locking.
     */
    public class ProtectionImpl
    {
        private final API m_api = new API();
        private String m_openPassword = null;
        private String m_modifyPassword = null;
        /**
         * AUTO is both the starting value and the value clear() restores.
         */
        private DocumentEncryption m_encryption = DocumentEncryption.AUTO;

        ProtectionImpl()
        {
        }

        public String getOpenPassword()
        {
            return m_openPassword;
        }

        /**
         * A null argument matches only when no password is set; otherwise equals is used, so a
         * stored "Abc" does not match "abc".
         */
        public boolean isOpenPassword(String openPassword)
        {
            //open password is case sensitive
            return (openPassword == null) ? getOpenPassword() == null
                                          : openPassword.equals(getOpenPassword());
            
        }

        /**
         * Null removes the password. Any other value must be 1 to 15 characters: "" throws, a
         * 15-character string is kept, and a 16-character one throws IllegalArgumentException.
         */
        public void setOpenPassword(String openPassword)
        {
            if (openPassword != null && (openPassword.length() < 1 || openPassword.length() > 15))
                throw new IllegalArgumentException();
            m_openPassword = openPassword;
        }

        public String getModifyPassword()
        {
            return m_modifyPassword;
        }

        public boolean isModifyPassword(String modifyPassword)
        {
            //modify password is case sensitive
            return (modifyPassword == null) ? getModifyPassword() == null
                                          : modifyPassword.equals(getModifyPassword());
            
        }
        
        /**
         * Same rule as the open password: null clears it, and lengths outside 1 to 15 throw.
         */
        public void setModifyPassword(String modifyPassword)
        {
            if (modifyPassword != null && (modifyPassword.length() < 1 || modifyPassword.length() > 15))
                throw new IllegalArgumentException();
            m_modifyPassword = modifyPassword;
        }

        public DocumentEncryption getDocumentEncryption()
        {
            return m_encryption;
        }
        
        /**
         * Stores the value without checks, including null.
         */
        public void setDocumentEncryption(DocumentEncryption encryption)
        {
            m_encryption = encryption;
        }

        /**
         * Copies both passwords and the encryption with no length check; the strings are shared,
         * which is harmless because they are immutable.
         */
        public void copy(ProtectionImpl protection)
        {
            m_openPassword = protection.m_openPassword;
            m_modifyPassword = protection.m_modifyPassword;
            m_encryption = protection.m_encryption;
        }

        /**
         * Returns to the state of a new instance.
         */
        public void clear()
        {
            m_openPassword = null;
            m_modifyPassword = null;
            m_encryption = DocumentEncryption.AUTO;
        }

        /**
         * Sets all three values directly, bypassing the setters' length check.
         */
        public void init(String openPassword, String modifyPassword, DocumentEncryption encryption)
        {
            m_openPassword = openPassword;
            m_modifyPassword = modifyPassword;
            m_encryption = encryption;
        }

        /**
         * Equal when both passwords match by StringHelpers.equals and the encryption is the same
         * constant; the unchecked cast throws ClassCastException for an object of any other type.
         */
        public boolean equals(Object obj)
        {
            ProtectionImpl that = (ProtectionImpl) obj;

            return StringHelpers.equals(m_openPassword, that.m_openPassword)
                   && StringHelpers.equals(m_modifyPassword, that.m_modifyPassword)
                   && m_encryption == that.m_encryption;
        }

        DocumentSaveOptions.Protection getAPI()
        {
            return m_api;
        }

        /**
         * Locked wrapper over one protection. Each method locks the enclosing options' group and
         * delegates to the unlocked ProtectionImpl method of the same name.
         */
        class API implements DocumentSaveOptions.Protection
        {
            @Override
            public void getLock()
            {
                m_group.getLock();
            }

            @Override
            public void releaseLock()
            {
                m_group.releaseLock();
            }

            @Override
            public String getOpenPassword()
            {
                getLock();

                try
                {
                    return ProtectionImpl.this.getOpenPassword();
                }
                finally
                {
                    releaseLock();
                }
            }

            @Override
            public boolean isOpenPassword(String openPassword)
            {
                getLock();

                try
                {
                    return ProtectionImpl.this.isOpenPassword(openPassword);
                }
                finally
                {
                    releaseLock();
                }
            }

            @Override
            public void setOpenPassword(String openPassword)
            {
                getLock();

                try
                {
                    ProtectionImpl.this.setOpenPassword(openPassword);
                }
                finally
                {
                    releaseLock();
                }
            }

            @Override
            public String getModifyPassword()
            {
                getLock();

                try
                {
                    return ProtectionImpl.this.getModifyPassword();
                }
                finally
                {
                    releaseLock();
                }
            }

            @Override
            public boolean isModifyPassword(String modifyPassword)
            {
                getLock();

                try
                {
                    return ProtectionImpl.this.isModifyPassword(modifyPassword);
                }
                finally
                {
                    releaseLock();
                }
            }

            @Override
            public void setModifyPassword(String modifyPassword)
            {
                getLock();

                try
                {
                    ProtectionImpl.this.setModifyPassword(modifyPassword);
                }
                finally
                {
                    releaseLock();
                }
            }

            @Override
            public DocumentEncryption getDocumentEncryption()
            {
                getLock();
                
                try
                {
                    return ProtectionImpl.this.getDocumentEncryption();
                }
                finally
                {
                    releaseLock();
                }
            }

            @Override
            public void setDocumentEncryption(DocumentEncryption encryption)
            {
                getLock();
                
                try
                {
                    ProtectionImpl.this.setDocumentEncryption(encryption);
                }
                finally
                {
                    releaseLock();
                }
            }

        }
    }

    /**
     * Keeps the design passwords consistent with a role change. Going from VIEW to INSTANCE or
     * EXECUTABLE copies the view passwords and encryption into the design protection. Going from
     * EXECUTABLE or INSTANCE to DESIGN resets the design protection to null passwords and AUTO.
     * Other pairs, such as DESIGN to VIEW, change nothing, and the view protection is never
     * modified here.
     */
    public void  checkUpdateFileProtection(DocumentRole updatedRole, DocumentRole origRole)
    {
        if ((updatedRole == DocumentRole.INSTANCE || updatedRole == DocumentRole.EXECUTABLE) &&
                origRole == DocumentRole.VIEW)
        {
            // copy passwords from view role
            m_designProtection.copy(m_viewProtection);
        }
        else if (updatedRole == DocumentRole.DESIGN &&
                    (origRole == DocumentRole.EXECUTABLE || origRole == DocumentRole.INSTANCE))
        {
            // don't copy any passwords from non-design role
            m_designProtection.clear();
        }
    }
}

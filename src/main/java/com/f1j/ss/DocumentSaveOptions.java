/*
 * Describes the save settings for a document: code page, open and modify passwords, encryption and
 * auto-execution, plus two protection sets, one for design and one for view. Each set is backed by
 * a Protection, and the ProtectionOptions wrappers forward every getter, setter and password check
 * to the Protection they were built with. The wrapper constructors are package-private, so only
 * code in com.f1j.ss can create them. Other callers obtain them through getDesignProtectionOptions
 * and getViewProtectionOptions.
 */
package com.f1j.ss;

import com.f1j.util.CodePageConstants;
import com.f1j.util.Lockable;

/** An interface for saving a document.
 */
public interface DocumentSaveOptions extends Lockable, CodePageConstants
{
    public int getCodePage();
    public void setCodePage( final int nCodePage );

    public abstract Protection designProtection();
    public abstract Protection viewProtection();
    /**
     * Abstract, yet it declares no abstract methods. It is only instantiated through its two
     * subclasses and keeps one Protection for its whole lifetime.
     */
    public abstract class ProtectionOptions {

        private final Protection m_protection;

        ProtectionOptions( Protection protection ) {
            m_protection = protection;
        }

        public String getOpenPassword()
        {
        	return m_protection.getOpenPassword();
        }

        public boolean isOpenPassword( String strPassword ) {
            return m_protection.isOpenPassword( strPassword );
        }

        public void setOpenPassword( final String openPassword )
        {
        	m_protection.setOpenPassword( openPassword );
        }

        public String getModifyPassword()
        {
        	return m_protection.getModifyPassword();
        }

        public boolean isModifyPassword( String strPassword )
        {
        	return m_protection.isModifyPassword( strPassword );
        }

        public void setModifyPassword( final String strModifyPassword )
        {
        	m_protection.setModifyPassword( strModifyPassword );
        }

        public DocumentEncryption getDocumentEncryption()
        {
        	return m_protection.getDocumentEncryption();
        }

        public void setDocumentEncryption( final DocumentEncryption documentEncryption )
        {
        	m_protection.setDocumentEncryption( documentEncryption );
        }
    }
    /**
     * The subclasses add nothing but a type, which lets design and view options be told apart at
     * compile time.
     */
    public class DesignProtectionOptions extends ProtectionOptions{
    	DesignProtectionOptions( Protection protection ) { super( protection ); }
    }
    public class ViewProtectionOptions extends ProtectionOptions{
    	ViewProtectionOptions( Protection protection ) { super( protection ); }
    }
    /**
     * As an interface member, this type is implicitly public and static. It is the backing store
     * the wrappers forward to, and it extends Lockable.
     */
    interface Protection extends Lockable {
        public String getOpenPassword();
        public boolean isOpenPassword( String strPassword );
        public void setOpenPassword( final String openPassword );
        public String getModifyPassword();
        public boolean isModifyPassword( String strPassword );
        public void setModifyPassword( final String documentModifyPassword );
        DocumentEncryption getDocumentEncryption();
        void setDocumentEncryption( DocumentEncryption documentEncryption );
    }

    public DesignProtectionOptions getDesignProtectionOptions();
    public ViewProtectionOptions getViewProtectionOptions();

    /**
     * Top-level password and encryption accessors, separate from the design and view protection
     * sets. How they relate to those sets is left to the implementing class.
     */
    public String getOpenPassword();
    public void setOpenPassword(String strPassword);
    public boolean isOpenPassword( String strPassword );
    public String getModifyPassword();
    public void setModifyPassword(String strPassword);
    public boolean isModifyPassword( String strPassword );
    public DocumentEncryption getDocumentEncryption();
    public void setDocumentEncryption( final DocumentEncryption documentEncryption );
    
    public boolean isAutoExecute();
    public void setAutoExecute( final boolean autoExecute );

}

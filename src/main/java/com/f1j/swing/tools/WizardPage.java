package com.f1j.swing.tools;

import com.f1j.util.RscBase;

import java.awt.Insets;

/**
 *  Wizard pages are used in conjuction with Wizard.
 */
public class WizardPage extends ContainerImpl {
    private Wizard m_wiz;
    /**
     * -1 means no resource id. initPage then passes null for that part of the heading.
     */
    private int m_iHeading = -1,
       m_iText = -1;

    public WizardPage(Wizard wiz, RscBase rb) {
        super(wiz, rb);
        m_wiz = wiz;

    } // WizardPage

    public WizardPage(Wizard wiz, RscBase rb, int nIDLayout, int nIDText) {
        super(wiz, rb, nIDLayout, nIDText);
        m_wiz = wiz;
    } // WizardPage


    public WizardPage(Wizard wiz, RscBase rb, int nIDLayout, int nIDText,
                      int iHeading, int iText) {
        super(wiz, rb, nIDLayout, nIDText);
        m_wiz = wiz;
        m_iHeading = iHeading;
        m_iText = iText;
        // The heading is set here only when at least one id was given. initPage sets it again
        // every time regardless.
        if (m_iHeading != -1 || m_iText != -1)
        {
            m_wiz.setHeading(m_iHeading == -1 ? null : rb.getString(m_iHeading),
                              m_iText == -1 ? null : rb.getString(m_iText));
        }
    } // WizardPage


    public WizardPage(Wizard wiz, RscBase rsc, int iRId) {
        // The same resource id names the page's layout and its texts.
        this(wiz, rsc, iRId, iRId);
    }
/********************************* PUBLIC *******************************************************/

    /**
     *  Returns the wizard we're a page on.
     */
    public Wizard getWizard() {
        return m_wiz;
    } // getWizard


    /** Use <code>initPage</code> for initializing components on the page.
     * It sets the page heading and enables or disables the finish button
     * according to <code>canFinish()</code>, then shows the optional panel.
     */
    protected void initPage(WizardData wd) throws Throwable {
        // This counts initPage calls, so it is 1 during the first call. isFirstTimeInit relies on
        // that, and reInitPage resets it to 0.
        m_iInitPage++;
        m_wiz.setHeading(m_iHeading == -1 ? null : getResources().getString(m_iHeading),
            m_iText == -1 ? null : getResources().getString(m_iText));
        setFinishButton(canFinish());
        setOptionalPanel();
    } // initPage


    /**
     * Callback for page-specific initialization. By default, this method does nothing
     * @throws java.lang.Throwable
     */
    protected void afterInitPage() throws Throwable
    {
        // Do nothing
    }

    /**
     * Shows the 'default' optional panel
     */
    protected void setOptionalPanel()
    {
        getWizard().showOptionalPanel("default");
    }


    /** onNext calls this function. By default it does nothing.
     * @return true if next is allowed, false otherwise.
     */
    protected boolean advance() throws Throwable {
        return true;
    } // advance


    /** onBack calls this function. By default it does nothing.
     * @return true if back is allowed, false otherwise.
     */
    protected boolean retreat() throws Throwable {
        return true;
    } // retreat


    /** Removes the insets around the page.
     */
    @Override
    protected void initLayout() {
        super.initLayout();
        setInsets(new Insets(0, 0, 0, 0));
    } // initLayout


    /** This method is called when user clicks the next button.
    */
    public boolean onNext() throws Throwable {
        WizardData wd = m_wiz.getWizardData();

        // When the page refuses, the current index and the button states stay unchanged.
        if(!advance())
            return false;

        wd.setCurrentIndex(wd.getCurrentIndex() + 1);
        // Next stays enabled only while the new index is before the last page. With 4 pages,
        // moving to index 3 disables it.
        boolean bNextOK = wd.getCurrentIndex() >= (wd.getNumPages() - 1)
                          ? false : true;
        wd.setWizButtons(true, true, bNextOK, true);
        return true;
    } // onNext


    public boolean onBack() throws Throwable {
        WizardData wd = m_wiz.getWizardData();

        if(!retreat())
            return false;

        wd.setCurrentIndex(wd.getCurrentIndex() - 1);

        // Check if we're at the begining
        boolean bBackOK = wd.getCurrentIndex() <= 0 ? false : true;

        // Is next enabled
        boolean bNextOK = wd.getNumPages() < 2 ? false : true;

        // Back is disabled once the index reaches 0. Next is enabled whenever the wizard has at
        // least two pages, because a step back always leaves a page ahead.
        wd.setWizButtons(true, bBackOK, bNextOK, true);
        return true;
    } // onBack


    public boolean onCancel() throws Throwable {

        // When canceling, reset the wizard to the first page.

        WizardData wd = m_wiz.getWizardData();

        // Call onBack for each visited page
        while (wd.getBack())
        {
            // Each pass calls onBack on the current page, which steps the index back by one when
            // that page's retreat allows it. The loop stops once getBack reports false.
            if (!wd.getCurrentPage().onBack())
                break;
        }
        // onBack is never called on the page reached last, so it still gets its retreat callback
        // here.
        wd.getCurrentPage().retreat();
        return true;
    } // onCancel


    /** onFinish calls this method.
     * @return false if we cannot finish.
     */
    public boolean onFinish() throws Throwable {
        // Finish uses the same check as next but does not move the index or touch the buttons.
        boolean bRtn = advance();
        return bRtn;
    } // finish

    private int m_iInitPage = 0;

    /** If you need to distinguish between the first time and later
     * initializations of the page, then use this function.
     * @return true if initPage has been called at most once.
     */
    protected boolean isFirstTimeInit() {
        // This is true both before any initPage call (0) and during or after the first one (1).
        return (m_iInitPage <= 1);
    } // isFirstTimeInit


    /**
     * Causes the page to be re-initialized next time it is made visible.
     */
    public void reInitPage()
    {
        m_iInitPage = 0;
    }


    /** Called by initPage, but overridable, giving user absolute control
     * of when finish is enabled or disabled.
     * @return true if we can finish at this time.
     */
    protected boolean canFinish() {
        return true;
    } // canFinish


    /** Enables/Disables the next and finish buttons.
     */
    protected void setNextButton(boolean bEnabled) {
        // Set variables
        getWizard().getWizardData().setNext(bEnabled);

        // Set buttons
        getWizard().setNext(bEnabled);
        // Finish always follows next, so disabling next also disables finish.
        setFinishButton(bEnabled);
    } // setNextButton


    /** Enables/disables finish button
     */
    protected void setFinishButton(boolean bEnabled) {
        // Set variables
        getWizard().getWizardData().setFinish(bEnabled);

        // Set buttons
        getWizard().setFinish(bEnabled);
    } // setFinishButton


    /** Enables/disables back button
     */
    protected void setBackButton(boolean bEnabled) {
        // Set variables
        getWizard().getWizardData().setBack(bEnabled);

        // Set buttons
        getWizard().setBack(bEnabled);
    } // setBackButton


    /** Default does nothing.
     */
    @Override
    public void set() throws Throwable {
    } // set

    private boolean m_bSameSize = false;

    /** Returns true if this page will be resized to fit other pages in Wizard.
    */
    public boolean isSameSize() {
        return m_bSameSize;
    } // isSameSize

    /** Set to true, so that Wizard will resize it.
    */
    public void setSameSize(boolean b) {
        m_bSameSize = b;
    } // setSameSize
} // WizardPage

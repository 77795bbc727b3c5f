package com.f1j.swing.tools;

import com.f1j.util.CharBuffer;
import com.f1j.util.Group;
import com.f1j.util.StringHelpers;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

import javax.swing.Timer;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * The NumberWheel class is a Composite of a
 * number edit field and two arrow buttons.
 */

public class NumberWheel   extends javax.swing.JPanel
               implements TextListener,
                          MouseListener,
                          ActionListener,
                          TextControl
    {
    EditField m_txtField;
    ArrowButton m_btnUp;
    ArrowButton m_btnDown;
    /**
     * m_dStep stays 0 until setStep is called, and until then the arrows leave the value
     * unchanged.
     */
    double m_dMin = Double.NEGATIVE_INFINITY, m_dMax = Double.POSITIVE_INFINITY, m_dStep;
    double m_dValue;
    Group m_group;

   // possible values for m_eActionState  (ugh)
   final static
    short eStateNoAction    = 0;
   final static
    short eStateRepeatDelay = 1;
   final static
    short eStateRepeating   = 2;
    ArrowButton m_btnAction;               // the button whose action we're currently involved with
    /**
     * Press moves NoAction to RepeatDelay, the 500 ms timer moves it to Repeating, and release
     * returns it to NoAction.
     */
    short       m_eActionState;            // our state
    boolean     m_bMouseOffButton;         // true if mouse is not over the active button
    Timer       m_timerRepeatDelay;        // delay before first repeat (arrow repeat up/down effect)
    Timer       m_timerRepeating;          // delay between repeats (wheel repeat up/down effect)

    public NumberWheel( Group group ) {
        m_group = group;
        m_txtField = new EditField(this);
        // The panel takes the field's border and the field drops its own, so a single border
        // frames the field and both arrows.
        setBorder( m_txtField.getBorder() );
        m_txtField.setBorder(null);

        m_btnUp   = new ArrowButton( BasicArrowButton.NORTH );
        m_btnDown = new ArrowButton( BasicArrowButton.SOUTH );

        GridBagConstraints bc = new GridBagConstraints();
        GridBagLayout      gb = new GridBagLayout();

        setLayout( gb );

        bc.anchor = GridBagConstraints.CENTER;
        bc.fill = GridBagConstraints.BOTH;
        bc.weightx = 1.0;
        bc.weighty = 1.0;

        bc.gridwidth = 1;
        // The field spans both rows. The arrows stack in column 1 with weightx 0, so extra width
        // goes to the field.
        bc.gridheight = 2;        
        bc.gridx = 0;
        bc.gridy = 0;
        gb.setConstraints( m_txtField, bc );
        add( m_txtField );

        bc.fill = GridBagConstraints.BOTH;
        bc.weightx = 0.0;
        bc.gridheight = 1;
        bc.gridx = 1;
        gb.setConstraints( m_btnUp, bc );
        add( m_btnUp );

        bc.gridy = 1;
        gb.setConstraints( m_btnDown, bc );
        add( m_btnDown );

       // init button action state and timers
       m_eActionState     = eStateNoAction;
       m_timerRepeatDelay = new Timer( 500, null ); // count down before repeating button action
       m_timerRepeating   = new Timer( 50, null );  // time between repetitions of button action

        // hook up listeners
       	m_btnUp  .addMouseListener(this);
        m_btnDown.addMouseListener(this);

        // timer listeners
       m_timerRepeatDelay.addActionListener(this);
       m_timerRepeating  .addActionListener(this);
     
        m_txtField.addTextListener(this);
    }

    /**
     * Min and max are set before the value, so setValue clamps against the final bounds.
     */
    public NumberWheel( Group group,
                        double dValue, double dMin, double dMax, double dStep ) {
        this( group );
        setMin( dMin );
        setMax( dMax );
        setValue( dValue );
        setStep( dStep );
    }

    // ---------- listener implementations ----------

    // -- ActionListener --
    public void actionPerformed( ActionEvent event ) {
        Object source = event.getSource();
       // After the delay, one repeat runs at once and the fast timer takes over. The state
       // advances even while the pointer is off the button, so repeating resumes when it returns.
       if ( source == m_timerRepeatDelay ) {
            m_timerRepeatDelay.stop();
            if ( m_eActionState == eStateRepeatDelay ) {
               if ( m_bMouseOffButton == false )
                    buttonAction( m_btnAction );   // execute the up or down action
               m_eActionState = eStateRepeating;
               m_timerRepeating.start();
            }
        }
        else
       if ( source == m_timerRepeating ) {
            // Repeats happen only while the pointer is over the pressed button. mouseReleased
            // stops this timer.
            if ( m_eActionState == eStateRepeating ) {
               if ( m_bMouseOffButton == false ) {
                  buttonAction( m_btnAction ); 
               }
            }
        }
    }

/**
 * The list and the shared event are created on the first add. Every listener receives the same
 * event object, with command "brushChanged".
 */
public    void  addActionListener( ActionListener listener ) {
   if ( m_vctActionListeners == null ) {
      m_vctActionListeners = new Vector(1);
      m_evtAction = new ActionEvent( this, ActionEvent.ACTION_PERFORMED,"brushChanged");
    }   
    m_vctActionListeners.addElement(listener);
}

/**
 * Any other source is ignored.
 */
public void    buttonAction( ArrowButton button ) {
        if (button == m_btnUp)
            changeValue( m_dStep );
        else if (button == m_btnDown)
            changeValue( -m_dStep );
}

    public boolean isEmpty() {
       return StringHelpers.toNullIfPossible( m_txtField.getText(), true ) == null;
    }
    public void setEmpty() {
       m_txtField.setText( "" );
    }

    // ---------------- TextControl Interface

    public double getValue() throws DialogDataException {
        return m_txtField.getDouble();
    }

   // -- MouseListener --
    public void mouseClicked(MouseEvent event) {
    }


   // mouse events come from the arrow buttons themselves
    public void  mouseEntered( MouseEvent event ) {
        if ( event.getSource() == m_btnAction )
            m_bMouseOffButton = false; // just in case we didn't see it exit
    }

    public void  mouseExited( MouseEvent event ) {
        if ( event.getSource() == m_btnAction ) {
           m_bMouseOffButton = true; // stop doing action repeats for this button
        }
    }

    /**
     * The cast relies on this listener being registered only on the two arrow buttons. A press
     * acts once immediately, then waits 500 ms before repeating.
     */
    public void mousePressed( MouseEvent event ) {
       m_timerRepeating.stop();
        m_btnAction = (ArrowButton)event.getSource();
        m_bMouseOffButton = false;  // must be on button if we're getting press
        buttonAction( m_btnAction ); // initial action
        m_eActionState = eStateRepeatDelay;
       m_timerRepeatDelay.start();
    }

    public void mouseReleased( MouseEvent event ) {
       m_timerRepeatDelay.stop();
       m_timerRepeating.stop();
        m_eActionState     = eStateNoAction;
        m_btnAction = null;
    }

public    void     removeActionListener( ActionListener listener ) {
  // Requires an earlier addActionListener, because the vector exists only after the first add.
  m_vctActionListeners.removeElement(listener);
}

    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        m_btnUp.setEnabled( enabled );
        m_btnDown.setEnabled( enabled );
        m_txtField.setEnabled( enabled );
    }

    public void setMax( double dMax ) {
        m_dMax = dMax;
        m_txtField.setMinMax( m_dMin, m_dMax );
    }

    public void setMin( double dMin ) {
        m_dMin = dMin;
        m_txtField.setMinMax( m_dMin, m_dMax );
    }

    public void setStep( double dStep ) {
        m_dStep = dStep;
    }

    // set the value without generating an event
    public void setValueNoEvent( double dValue ) {
        m_txtField.enterNoEvent();
        setValue( dValue );
        m_txtField.leaveNoEvent();
    }

public    void   setValue( double dValue ) {
    // Clamps into [m_dMin, m_dMax]. NaN fails both comparisons and passes through unchanged.
    if ( dValue < m_dMin )   { dValue = m_dMin; }
    else   if ( dValue > m_dMax )   { dValue = m_dMax; }
    // m_dValue should always be m_txtField.getDouble(), but on the off chance
    // something backdoor'ish has happened, we want to trap it and reset
    // the display to be accurate with our value
    m_dValue = dValue;
    // getDouble throws for empty, unparseable or out-of-range text. The catch then rewrites the
    // display from the clamped value.
    try {
      // if new value is different than the one in the display...
       if ( dValue != m_txtField.getDouble() )
        // then put new one up (paranoid recovery from above exceptional case)
        m_txtField.setDouble( dValue );
    }
    catch( Throwable t ) {
       m_txtField.setDouble( dValue );
    }
}

/**
 * Steps from the displayed value when it parses, otherwise from the last stored m_dValue. setValue
 * clamps the result, and listeners are notified once per step.
 */
void   changeValue( double dChange ) {
    double  dValue;
    try {
        dValue = m_txtField.getDouble();
        dValue += dChange;
    }
    catch( Throwable t ) {
        dValue = m_dValue + dChange;
    }
    setValueNoEvent( dValue );

    fireActionEvent();
}

    CharBuffer getText(double value) {
        CharBuffer sb = new CharBuffer();
        m_group.append( value, sb, m_txtField.m_ctDecimal );
        return sb;
    }

    /**
     * Widest formatted length among value, value+step and value-step. For example, value 9 with
     * step 1 gives "9", "10" and "8", so 2.
     */
    int getNumDigits(double value) {
        int numDigits = getText(value).getLength();
        if (numDigits < getText(value + m_dStep).getLength())
            numDigits = getText(value + m_dStep).getLength();
        if (numDigits < getText(value - m_dStep).getLength())
            numDigits = getText(value - m_dStep).getLength();
        return numDigits;
    }


    public class EditField extends NumberTextField {
        private NumberWheel m_Parent;
        public EditField( NumberWheel parent ) {
            super( parent.m_group );
            this.m_Parent = parent;
        }
    }

ActionEvent          m_evtAction = null;
Vector        m_vctActionListeners  = null;

/**
 * Listeners run in registration order on the calling thread, and null entries are skipped.
 */
void    fireActionEvent() {
  if ( (m_vctActionListeners != null) && (m_vctActionListeners.size() > 0) ) {
    for (int i = 0; i < m_vctActionListeners.size(); i ++) {
        if (m_vctActionListeners.elementAt(i) != null) {
            ((ActionListener)m_vctActionListeners.elementAt(i)).actionPerformed(m_evtAction);
        }
    }   
  }
}

public class ArrowButton extends BasicArrowButton {
    public ArrowButton(int direction) {
        super(direction);
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        // Each arrow is half the field's preferred height (rounded) tall and 7/8 of it wide. A
        // height of 20 gives 17 x 10.
        float fHeight = m_txtField.getPreferredSize().height;
       return new Dimension( (int)((fHeight*7F)/8F), (int)(fHeight/2F + 0.5) );
    }

    // Paint the arrow one pixel up and left, and two pixels larger
    public void paintTriangle(Graphics g, int x, int y, int size, int direction, boolean isEnabled) {
        x--;
        y--;
        size += 2;
        super.paintTriangle(g, x, y, size, direction, isEnabled);
    }
}

  public  void     setText( String sText ) { m_txtField.setText(sText); }
  public String          getText(        ) { return m_txtField.getText(); }

  /**
   * Every text change is forwarded to the action listeners.
   */
  public  void textValueChanged  ( TextEvent e ) { fireActionEvent(); }


   /** Standard size of the NumberWheel, converted from dialog units to pixels.
    */

   Dimension  m_standardSize;

   
   /**
    * Computed lazily once, as 6 x 12 dialog units converted to pixels.
    */
   void      checkStandardSize() {
       if ( m_standardSize == null ) {
           m_standardSize = DlgUnits.dlusToPixels(this, new Dimension(6, 12));
       }
   }
 
   public Dimension    getMinimumSize() { 
       checkStandardSize();
       // A hidden wheel reports zero size, so layouts leave no gap for it.
       if (!isVisible ()) {
           return new Dimension(0,0);
       }
       return m_standardSize == null
               ? super.getMinimumSize()
               : new Dimension(m_standardSize); 
   }
   
   public Dimension getPreferredSize() { 
       if(!isVisible()) {
           return new Dimension(0,0);    
       }
       m_group.getLock();
       try {
            checkStandardSize();
            // find the greatest number of digits we need to represent
            int maxDigits = getNumDigits(m_dMax);
            // if not enough room for min value then grow to fit that too
            if (getNumDigits(m_dMin) > maxDigits)
                maxDigits = getNumDigits(m_dMin);
            if (getNumDigits(m_dValue) > maxDigits)
                maxDigits = getNumDigits(m_dValue);

            // Allows 10 pixels per character, so 4 characters need at least 40 pixels before the
            // arrow width is added.
            Dimension size = m_txtField.getPreferredSize();
            if ( size.width < maxDigits * 10 ) {
                    size.width = maxDigits * 10;
            }
            size.width += m_btnUp.getPreferredSize().width;
            // The height always comes from the standard size, not from the field.
            size.height = m_standardSize.height;
            return size;
       }
       finally { m_group.releaseLock(); }
   }

   /**
    * Maximum height equals minimum height, so the wheel never stretches vertically.
    */
   public Dimension getMaximumSize() { return new Dimension( super.getMaximumSize().width,
                                                             getMinimumSize().height); }

} // NumberWheel

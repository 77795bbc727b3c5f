/*
 * Alignment tab that edits one of two kinds of alignment format through an AlignmentChooser. The
 * constructor used decides which format field is set, and init and set hand whichever one is
 * non-null to the chooser. The chooser is built in createCustomControl when the layout reaches its
 * control, so it must exist before init or set runs.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.AlignFormat;
import com.f1j.ss.styles.AlignmentFormat;
import com.f1j.util.RscDialog;

import javax.swing.JComponent;

class TabAlignment extends Tab {
  TabAlignment(TabDialog aDialog, AlignFormat format)
    {
    super(aDialog, 1073741928);
    m_format = format;
    }
  TabAlignment(TabDialog aDialog, AlignmentFormat alignmentFormat)
    {
    super(aDialog, 1073741928);
    m_alignmentFormat = alignmentFormat;
    }

  //------------------------------------
  // private members
  //------------------------------------

  private AlignmentChooser m_alignmentChooser;
  private AlignFormat m_format;
  private AlignmentFormat m_alignmentFormat;
  // Options shown by the alignment chooser
  private int m_iFlags = 65534;

  //------------------------------------
  // implementation
  //------------------------------------

  public JComponent createCustomControl(RscDialog rsc)
    {
    if (rsc.m_nID == 1073873016)
      {
      m_alignmentChooser = new AlignmentChooser(this, m_iFlags);
      return m_alignmentChooser;
      }
    else
      return super.createCustomControl(rsc);
    }

  public void init() throws Throwable
    {
    // Merging is offered in the chooser only when the book's view allows merged cells.
    if (!(getJBook().getSSView().canMergeCells()))
        {
        m_alignmentChooser.setMergeDisabled();
      }

    // Only one constructor sets m_format, so a null here means the other constructor filled
    // m_alignmentFormat.
    if (m_format != null)
      {
      m_alignmentChooser.setFormat(m_format);
      }
    else
      {
      m_alignmentChooser.setFormat(m_alignmentFormat);
      }
    }

  // Store the chosen alignment in the format
  public void set() throws Throwable
    {
    if (m_format != null)
      {
      m_alignmentChooser.getFormat(m_format);
      }
    else
      {
      m_alignmentChooser.getFormat(m_alignmentFormat);
      }
    }

  }

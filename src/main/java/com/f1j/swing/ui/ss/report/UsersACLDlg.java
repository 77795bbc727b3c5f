/*
 * Shows a dialog that edits four per-user ACL strings and records which of the four users is
 * current, all kept in the Properties object passed in. init copies the properties into four radio
 * buttons and four text fields, and set writes the controls back, so nothing reaches the
 * properties until set runs. Both depend on the controls that initLayout binds.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.swing.engine.ss.JBook;

import java.util.Properties;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class UsersACLDlg extends Dialog
{
	private final Properties	m_properties;

	// Private Constants
	private static final int	kNumUsers = 4,
								kUser1    = 0,
								kUser2    = 1,
								kUser3    = 2,
								kUser4    = 3;

	private JRadioButton		m_rdbUser1,
								m_rdbUser2,
								m_rdbUser3,
								m_rdbUser4;
	/**
	 * Indexed 0 to 3 by the kUser constants, while the radio buttons are held in separate fields.
	 */
	private JTextField			m_txtUser[]	= new JTextField[kNumUsers];



	public UsersACLDlg(JBook jbook, Properties properties)
	{
		super(jbook, 1073742181);

		m_properties = properties;

		setSaveSize(true);
		setResizable(true);
	}

	protected void initLayout()
	{
		super.initLayout();

		m_rdbUser1 = getJRadioButton(1073873220);
		m_rdbUser2 = getJRadioButton(1073873222);
		m_rdbUser3 = getJRadioButton(1073873224);
		m_rdbUser4 = getJRadioButton(1073873226);

		m_txtUser[kUser1] = getJTextField(1073873221);
		m_txtUser[kUser2] = getJTextField(1073873223);
		m_txtUser[kUser3] = getJTextField(1073873225);
		m_txtUser[kUser4] = getJTextField(1073873227);
	}

	private JTextField	getTxtUser(int nID)				{return(m_txtUser[nID]);}

	public void	init() throws Throwable
	{
		super.init();

		// The stored value is 1-based, so 2, 3 and 4 select the matching button and any other
		// value selects the first user.
		switch(getCurrentUser())
		{
			case 2:
				m_rdbUser2.setSelected(true);
				break;

			case 3:
				m_rdbUser3.setSelected(true);
				break;

			case 4:
				m_rdbUser4.setSelected(true);
				break;

			default:
				m_rdbUser1.setSelected(true);
				break;
		}

		for (int nUser = 0; nUser < kNumUsers; nUser++)
			getTxtUser(nUser).setText(getUserACL(nUser));
	}

	public void	set() throws Throwable
	{
		super.set();

		int nUser;
		// The final else records 4 whenever none of the first three buttons is selected.
		if (m_rdbUser1.isSelected())
			nUser = 1;
		else if (m_rdbUser2.isSelected())
			nUser = 2;
		else if (m_rdbUser3.isSelected())
			nUser = 3;
		else
			nUser = 4;
		setCurrentUser(nUser);

		for (int i = 0; i < kNumUsers; i++)
			setUserACL(i, getTxtUser(i).getText());
	}

	/**
	 * A stored value that is not a whole number makes Integer.parseInt throw
	 * NumberFormatException, which propagates out of init.
	 */
	private int		getCurrentUser()
	{
		// The default of 0 makes init() fall back to selecting the first user
		return(Integer.parseInt(
					m_properties.getProperty("UsersACL_CurrentUser",
												Integer.toString(kUser1))));
	}

	private void	setCurrentUser(int nUser)
	{
		// nUser is 1-based: 1 is the first user, 2 the second, etc.
		m_properties.setProperty("UsersACL_CurrentUser", Integer.toString(nUser));
	}

	/**
	 * Index 0 reads the key "UsersACL_1", and a missing key reads as the empty string.
	 */
	private String		getUserACL(int nIndex)
	{
		// nIndex is 0-based; property keys are numbered from 1
		return(m_properties.getProperty("UsersACL_" + (nIndex + 1), ""));
	}

	private void		setUserACL(int nIndex, String strUserACL)
	{
		// nIndex is 0-based; property keys are numbered from 1
		m_properties.setProperty("UsersACL_" + (nIndex + 1), strUserACL);
	}
}

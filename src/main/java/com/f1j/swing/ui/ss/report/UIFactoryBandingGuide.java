/*
 * Drives the banding guide of a report range. Right-clicks open a popup chosen by the kind of the
 * selected group, double-clicks open the matching properties dialog, and menu commands insert,
 * delete or move groups and bands. Every handler looks up the selected banding model group afresh
 * from the report range view's banding guide selection. Band and group structure changes run
 * inside an UndoableEditWrapper. The group, sort and range dialogs instead clear the undo history
 * whenever they close without being canceled. onCommand, updateCommandUI and the two popup
 * callbacks take the lock and release it in finally.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.GroupInfoModifier;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.GroupingModelInfoImpl;
import com.f1j.ss.UndoableEdit;
import com.f1j.ss.report.Band;
import com.f1j.ss.report.BandingGuideMouser;
import com.f1j.ss.report.BandingGuideSelection;
import com.f1j.ss.report.BandingModel;
import com.f1j.ss.report.GroupingModel;
import com.f1j.ss.report.ReportRange;
import com.f1j.ss.report.View;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.CommandUI;
import com.f1j.ui.mvc.UIEvent;
import com.f1j.util.F1Exception;
import com.f1j.util.RscBase;

import java.awt.Component;

import javax.swing.event.PopupMenuEvent;

public class UIFactoryBandingGuide extends com.f1j.swing.tools.UIFactory
{
	//{{ Construction

	private UIFactoryBandingGuide(JBook aJBook, RscBase aResources)
	{
		// Lets the public constructor pass the resources it looks up straight to the base class.
		super(aJBook, aResources);
	}

	public UIFactoryBandingGuide(JBook aJBook)
	{
		this(aJBook, Resources.lockAndGetResources(aJBook.getAdapter().getGroup()));
	}

	//}}

	//{{ Messaging Methods

	public void	actionPerformed(UIEvent aEvent)
	{
		// Events from other contexts are ignored, which lets UIFactory forward every event here
		// without filtering.
		if (aEvent.getContext() == com.f1j.ss.report.UIEvent.eContextBandingGuide)
		{
			BandingModel.Group	bandingModelGroup = getSelectedBandingModelGroup();

			if (aEvent.isActionRBtnDown())
			{
				// Row groups, range groups and all other groups each get their own main menu, with
				// the same submenu in every case.
				final int	nMainMenuID = (bandingModelGroup.isRowGroup())
										? 1073742075
										: ((bandingModelGroup.isRangeGroup())
											? 1073742077
											: 1073742070);

				final int	nSubMenuID = 1073742078;

				doPopupMenu(nMainMenuID, nSubMenuID,
								aEvent.getX(), aEvent.getY());
			}
			else if (aEvent.isActionDblClick())
			{
				// The checks run in order, so a group that supports group info never reaches the
				// sort dialog even if it also supports sorting; a group matching none of the three
				// opens nothing.
				if (bandingModelGroup.isGroupInfoSupported())
				{
					showGroupPropertiesDlg(bandingModelGroup.getGroupInfoModifier(),
											getOuterGroupName(bandingModelGroup),
											getInnerGroupName(bandingModelGroup));
				}
				else if (bandingModelGroup.isSortingModelInfoSupported())
					showSortPropertiesDlg();

				else if (bandingModelGroup.isRangeGroup())
					showRangePropertiesDlg();
			}
		}
	}

	public void	popupMenuWillBecomeVisible(PopupMenuEvent aEvent)
	{
		// Highlighting is switched off while the menu is open; the closing callback switches it
		// back on before calling the base class, in the reverse of this order.
		super.popupMenuWillBecomeVisible(aEvent);

		getLock();
		try
		{
			getBandingGuideMouser().setHighlightEnabled(false);
		}
		finally
		{
			releaseLock();
		}
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent aEvent)
	{
		getLock();
		try
		{
			// Restores the highlighting that was turned off when the menu opened.
			getBandingGuideMouser().setHighlightEnabled(true);
		}
		finally
		{
			releaseLock();
		}

		super.popupMenuWillBecomeInvisible(aEvent);
	}

	//}}

	//{{ Command Methods
	public UndoableEdit createUndoableEdit(int nID)
	{
		// Returns null when undoable edits are not wanted; otherwise the edit is labelled with the
		// command's short presentation string.
		return (wantsUndoableEdit())
					? UndoableEdit.getSheetEdit(getJBook().getSSView(),
												m_rscImpl.getShortPresentationString(nID))
					: null;
	}

	/**
	 * Runs each command against the selected group under the lock. Two IDs map to outer group
	 * insertion and two to inner. Unrecognized IDs fall through and still return true, as do
	 * commands that fail once their error has been shown.
	 */
	public boolean	onCommand(int nID, int nCode, Component cmpnt)
	{
		getLock();
		try
		{
			// Fetched once before the switch so that every case acts on the same group.
			final BandingModel.Group	bandingModelGroup = getSelectedBandingModelGroup();

			switch(nID)
			{
				case 1073742056:
				{
					insertGroup(nID, bandingModelGroup, GroupingModel.Group.EPosition.Outer);
				}
				break;
					
				case 1073742071:
				{
					insertGroup(nID, bandingModelGroup, GroupingModel.Group.EPosition.Outer);
				}
				break;

				case 1073742057:
				{
					insertGroup(nID, bandingModelGroup, GroupingModel.Group.EPosition.Inner);
				}
				break;
					
				case 1073742076:
				{
					insertGroup(nID, bandingModelGroup, GroupingModel.Group.EPosition.Inner);
				}
				break;

				case 1073742059:
				{
					insertBand(nID, bandingModelGroup, Band.EType.EHeader);
				}
				break;

				case 1073742060:
				{
					insertBand(nID, bandingModelGroup, Band.EType.EFooter);
				}
				break;

				case 1073742062:
				{
					deleteBand(nID, bandingModelGroup, Band.EType.EHeader);
				}
				break;

				case 1073742063:
				{
					deleteBand(nID, bandingModelGroup, Band.EType.EFooter);
				}
				break;

				case 1073742064:
				{
					deleteGroup(nID, bandingModelGroup);
				}
				break;

				case 1073742066:
				{
					moveGroup(nID, bandingModelGroup, GroupingModel.Group.EPosition.Outer);
				}
				break;

				case 1073742067:
				{
					moveGroup(nID, bandingModelGroup, GroupingModel.Group.EPosition.Inner);
				}
				break;

				case 1073742068:
				{
					showGroupPropertiesDlg(bandingModelGroup.getGroupInfoModifier(),
											getOuterGroupName(bandingModelGroup),
											getInnerGroupName(bandingModelGroup));
				}
				break;

				case 1073742069:
				{
					showRangePropertiesDlg();
				}
				break;

				case 1073742072:
				{
					insertBand(nID, bandingModelGroup, Band.EType.EDetail);
				}
				break;

				case 1073742073:
				{
					deleteBand(nID, bandingModelGroup, Band.EType.EDetail);
				}
				break;
					
				case 1073742074:
				{
					showSortPropertiesDlg();
				}
				break;

				default:
					break;
			}
		}
		catch (Throwable t)
		{
			showError(t);
			return(true);
		}
		finally
		{
			releaseLock();
		}
	
		return(true);
	}

	/**
	 * Opens the group properties dialog with a modifier that describes a new group instead of the
	 * selected one: its info starts as an empty GroupInfoImpl, and saving it inserts the new group
	 * on the ePos side of group. No undoable edit is made; the dialog clears the undo history when
	 * it is not canceled.
	 */
	private void	insertGroup(final int nID, final BandingModel.Group group, final GroupingModel.Group.EPosition ePos)
	{
		GroupInfoModifier modifier = new GroupInfoModifier()
		{
			private GroupingModelInfo.GroupInfo m_groupInfo;

			// JSDoc @see com.f1j.data.query.GroupInfoModifier#getGroupInfo()
			public GroupingModelInfo.GroupInfo	getGroupInfo()
			{
				// Created on first request and reused afterwards, so every later call returns the
				// same object.
				if (m_groupInfo == null)
					m_groupInfo = new GroupingModelInfoImpl.GroupInfoImpl();

				return(m_groupInfo);
			}

			// JSDoc @see com.f1j.data.query.GroupInfoModifier#setGroupInfo(GroupingModelInfo.GroupInfo)
			public void	setGroupInfo(GroupingModelInfo.GroupInfo groupInfo) throws F1Exception
			{
				// Saving inserts a new group next to the selected one rather than changing the
				// selected group's own info.
				group.insertGroup(groupInfo, ePos);
			}

			// JSDoc @see com.f1j.data.query.GroupInfoModifier#isDataBindingValid(GroupingModelInfo.GroupInfo)
			public boolean	isDataBindingValid(GroupingModelInfo.GroupInfo groupInfo)
			{
				// Binding checks are delegated to the selected group's own modifier.
				return(group.getGroupInfoModifier().isDataBindingValid(groupInfo));
			}
		};

		String	outerGroupName,
				innerGroupName;

		// The names describe the neighbours the new group will sit between. Example: with groups
		// A, B, C and B selected, inner insertion gives outer B and inner C, while outer insertion
		// gives outer A and inner B.
		if (ePos.isInner())
		{
			outerGroupName = group.getName();
			innerGroupName = getInnerGroupName(group);
		}
		else
		{
			outerGroupName = getOuterGroupName(group);
			innerGroupName = group.getName();
		}

		showGroupPropertiesDlg(modifier, outerGroupName, innerGroupName);
	}

	private void	insertBand(final int nID, final BandingModel.Group group, final Band.EType eBand) throws Throwable
	{
		// The wrapper receives the edit from createUndoableEdit, which is null when undoable edits
		// are not wanted, and invoke runs doUndoableEdit; deleteBand, moveGroup and deleteGroup
		// follow the same pattern.
		new UndoableEditWrapper(createUndoableEdit(nID))
		{
			protected void			doUndoableEdit() throws F1Exception
			{
				group.insertBand(eBand);
			}
		}.invoke();
	}

	private void	deleteBand(final int nID, final BandingModel.Group group, final Band.EType eBand) throws Throwable
	{
		new UndoableEditWrapper(createUndoableEdit(nID))
		{
			protected void			doUndoableEdit() throws F1Exception
			{
				group.deleteBand(eBand);
			}
		}.invoke();
	}

	private void	moveGroup(final int nID, final BandingModel.Group group, final GroupingModel.Group.EPosition ePosition) throws Throwable
	{
		new UndoableEditWrapper(createUndoableEdit(nID))
		{
			protected void			doUndoableEdit() throws F1Exception
			{
				group.move(ePosition);
			}
		}.invoke();
	}

	private void	deleteGroup(final int nID, final BandingModel.Group group) throws Throwable
	{
		new UndoableEditWrapper(createUndoableEdit(nID))
		{
			protected void			doUndoableEdit() throws F1Exception
			{
				group.delete();
			}
		}.invoke();
	}

	private void	showGroupPropertiesDlg(GroupInfoModifier modifier, String outerGroupName, String innerGroupName)
	{
		GroupPropertiesDialog	dlg;

		dlg = new GroupPropertiesDialog(getJBook(), 
										getJBook().getAdapter(),
										getSelectedReportRange(),
										modifier,
										outerGroupName,
										innerGroupName);
		dlg.setVisible(true);
		// clearUndoableEdits is skipped when the dialog was canceled; the sort and range dialogs
		// below apply the same rule.
		if (!dlg.wasCanceled())
			clearUndoableEdits();
	}

	private void	showSortPropertiesDlg()
	{
		DetailSortingDialog	dlg;

		dlg = new DetailSortingDialog(getJBook(), getSelectedReportRange());
		dlg.setVisible(true);
		if (!dlg.wasCanceled())
			clearUndoableEdits();
	}

	private void	showRangePropertiesDlg()
	{
		ReportRangePropertiesDialog	dlg;

		dlg = new ReportRangePropertiesDialog(getJBook(),
											  getJBook(),
											  null,
											  getSelectedReportRange());
		dlg.setVisible(true);
		if (!dlg.wasCanceled())
			clearUndoableEdits();
	}

	/**
	 * Sets each command's enabled state from the selected group under the lock, and for delete
	 * group, group properties and sort it also sets visibility. It returns true for every ID,
	 * including unknown ones that it leaves untouched.
	 */
	public boolean	updateCommandUI(CommandUI pCommandUI, Component cmpnt)
	{
		getLock();
		try
		{
			final BandingModel.Group	bandingModelGroup = getSelectedBandingModelGroup();

			switch(pCommandUI.m_nID)
			{
				case 1073742056:
				case 1073742071:
				{
					pCommandUI.m_bEnabled = bandingModelGroup.isInsertGroupEnabled(GroupingModel.Group.EPosition.Outer);
				}
				break;
					
				case 1073742057:
				case 1073742076:
				{
					pCommandUI.m_bEnabled = bandingModelGroup.isInsertGroupEnabled(GroupingModel.Group.EPosition.Inner);
				}
				break;

				case 1073742059:
				{
					pCommandUI.m_bEnabled = bandingModelGroup.isInsertBandEnabled(Band.EType.EHeader);
				}
				break;

				case 1073742060:
				{
					pCommandUI.m_bEnabled = bandingModelGroup.isInsertBandEnabled(Band.EType.EFooter);
				}
				break;

				case 1073742062:
				{
					pCommandUI.m_bEnabled = bandingModelGroup.isDeleteBandEnabled(Band.EType.EHeader);
				}
				break;

				case 1073742063:
				{
					pCommandUI.m_bEnabled = bandingModelGroup.isDeleteBandEnabled(Band.EType.EFooter);
				}
				break;

				case 1073742064:
				{
					// Shown and enabled only when the selected group can be deleted.
					pCommandUI.m_bEnabled =
					pCommandUI.m_bVisible = bandingModelGroup.isDeleteSupported();
				}
				break;

				case 1073742066:
				{
					pCommandUI.m_bEnabled = bandingModelGroup.isMoveEnabled(GroupingModel.Group.EPosition.Outer);
				}
				break;

				case 1073742067:
				{
					pCommandUI.m_bEnabled = bandingModelGroup.isMoveEnabled(GroupingModel.Group.EPosition.Inner);
				}
				break;

				case 1073742068:
				{
					// Shown and enabled only when the selected group has group properties.
					pCommandUI.m_bEnabled =
					pCommandUI.m_bVisible = bandingModelGroup.isGroupInfoSupported();
					// The menu text is run through Resources.formatString with the selected
					// group's name each time the UI is updated.
					pCommandUI.m_strText = Resources.formatString(pCommandUI.m_strText, 
																	bandingModelGroup.getName());
				}
				break;

				case 1073742069:
					// Enabled always
					pCommandUI.m_bEnabled = true;
				break;

				case 1073742072:
				{
					pCommandUI.m_bEnabled = bandingModelGroup.isInsertBandEnabled(Band.EType.EDetail);
				}
				break;

				case 1073742073:
				{
					pCommandUI.m_bEnabled = bandingModelGroup.isDeleteBandEnabled(Band.EType.EDetail);
				}
				break;

				case 1073742074:
				{
					// Shown and enabled only when the selected group supports sorting.
					pCommandUI.m_bVisible =
					pCommandUI.m_bEnabled = bandingModelGroup.isSortingModelInfoSupported();
					pCommandUI.m_strText = Resources.formatString(pCommandUI.m_strText, 
																	bandingModelGroup.getName());
				}
				break;
				
				default:
					break;
			}
		}
		finally
		{
			releaseLock();
		}

		return(true);
	}

	public void	updateCommandUIInfo() throws Throwable
	{
	}

	//}}

	//{{ Helper Methods

	private BandingGuideSelection	getBandingGuideSelection()
	{
		return(getReportRangeView().getBandingGuideSelection());
	}

	private View	getReportRangeView()
	{
		return(getJBook().getSSView().getReportRangeView());
	}

	private BandingGuideMouser	getBandingGuideMouser()
	{
		return(getReportRangeView().getRRController().getBandingGuideMouser());
	}

	/**
	 * Treats the group just before innerGroup in the model's list as its outer group, matching
	 * with equals. With groups A, B, C, B yields A, A yields null, and a group not found also
	 * yields null.
	 */
	private BandingModel.Group	getOuterGroup(BandingModel.Group innerGroup)
	{
		BandingModel		bandingModel = getSelectedBandingModel();
		BandingModel.Group	outerGroup = null;
		int					index,
							bandingModelGroupCount = bandingModel.getGroupCount();

		for (index = 0; index < bandingModelGroupCount; index++)
		{
			if (bandingModel.getGroup(index).equals(innerGroup))
			{
				outerGroup = (index > 0) ? bandingModel.getGroup(index - 1) : null;
				break;
			}
		}

		return(outerGroup);
	}

	/**
	 * Gives the empty string when there is no outer group, so the dialog receives "" rather than
	 * null for a missing neighbour.
	 */
	private String	getOuterGroupName(BandingModel.Group innerGroup)
	{
		BandingModel.Group outerGroup = getOuterGroup(innerGroup);

		return((outerGroup == null) ? "" : outerGroup.getName());
	}

	/**
	 * Mirror of getOuterGroup using the next index: with groups A, B, C, B yields C and the last
	 * group C yields null.
	 */
	private BandingModel.Group	getInnerGroup(BandingModel.Group outerGroup)
	{
		BandingModel		bandingModel = getSelectedBandingModel();
		BandingModel.Group	innerGroup = null;
		int					index,
							bandingModelGroupCount = bandingModel.getGroupCount();

		for (index = 0; index < bandingModelGroupCount; index++)
		{
			if (bandingModel.getGroup(index).equals(outerGroup))
			{
				innerGroup = (index < bandingModelGroupCount - 1) ? bandingModel.getGroup(index + 1) : null;
				break;
			}
		}

		return(innerGroup);
	}

	private String	getInnerGroupName(BandingModel.Group outerGroup)
	{
		BandingModel.Group innerGroup = getInnerGroup(outerGroup);

		return((innerGroup == null) ? "" : innerGroup.getName());
	}

	/**
	 * Each of these three reads the current banding guide selection through the report range view
	 * at the time of the call.
	 */
	private BandingModel	getSelectedBandingModel()
	{
		return(getBandingGuideSelection().getBandingModel());
	}

	private BandingModel.Group		getSelectedBandingModelGroup()
	{
		return(getBandingGuideSelection().getBandingModelGroup());
	}

	private ReportRange		getSelectedReportRange()
	{
		return(getBandingGuideSelection().getReportRange());
	}

	/**
	 * Casts the base class's panel back to the JBook that the constructors receive.
	 */
	private JBook	getJBook()
	{
		return((JBook)m_jPanel);
	}

	//}}

}

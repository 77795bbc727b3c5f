package com.f1j.swing.tools;

import com.f1j.stdgui.tools.Resources;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;

/**
 * Provides a composite list control with a text field for the purpose of
 * filtering the list based on the text field's contents.
 * 
 */

public class FilteredList extends JPanel
{
  /**
   * The list of FilteredListListeners.
   */
  private final List<FilteredListListener> m_filteredListListeners;
  /**
   * The underlying filtering list.
   */
  private final FilteringList m_list;
  /**
   * The filter text field.
   */
  private final JTextField m_filter;
  /**
   * The scroll pane for scrolling the filtering list.
   */
  private final JScrollPane m_listPane;
  /**
   * Used to determine whether the user selected the 'no selection' string.
   */
  private final String m_noSelectionString;
  /**
   * The added item whose string form is empty; it is shown in the list as the
   * 'no selection' string and returned when that string is selected.
   */
  private Object m_noSelectionObj;
  
  /**
   * Constructor.
   * 
   * @param color -
   *          the name space border color.
   * @param namespace -
   *          the namespace to be used for images resources.
   * @param filter -
   *          an actual concrete filtering object.
   * @param noSelectionStr - the string that the user can select for 'no selection'
   * @param multiSelect - true to allow multiple selection; false o.w.
   */
  public FilteredList(Color color, Group namespace, FilteredListFilter filter, String noSelectionStr, boolean multiSelect)
  {
    // Listeners are notified in the order they were added.
    m_filteredListListeners = new ArrayList<FilteredListListener>();
    RscBase rsc = Resources.lockAndGetResources(namespace);
    m_filter = new JTextField();
    // The list is not focusable, so key handling lives on the text field and navigation keys are
    // forwarded to the list.
    m_filter.addKeyListener(new KeyListener());
    // FilteringList listens to m_filter's document, so every edit re-filters the list.
    m_list = new FilteringList(m_filter, filter);
    m_list.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
    m_list.addMouseListener(new MouseListener());
    m_list.addListSelectionListener(new ListSelectionListener());
    m_listPane = new JScrollPane(m_list);
    JLabel label = new JLabel(new ImageIcon(rsc.getImageData(1073741847)));
    label.setFocusable(false);
    Box box = new Box(BoxLayout.X_AXIS);
    box.setOpaque(true);
    Color background = m_list.getBackground();
    box.setBackground(background);
    box.add(m_filter);
    box.add(label);
    // A 2-pixel gap at the right end of the search box. It gets the same bottom edge below so the
    // line under the box stays unbroken.
    Component c = Box.createHorizontalStrut(2);
    box.add(c);
    setLayout(new BorderLayout());
    add(m_listPane, BorderLayout.CENTER);
    add(box, BorderLayout.NORTH);
    m_noSelectionString = noSelectionStr;
    // Some hackery to hide default list, panel and scroll pane's borders,
    // and to put an edge on the search box.
    label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, color));
    m_filter.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, color));
    // createHorizontalStrut is declared to return Component, so the border is set only if the
    // result is a JComponent.
    if(c instanceof JComponent)
    {
      JComponent jc = (JComponent)c;
      jc.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, color));
    }
    m_list.setBorder(null);
    m_listPane.setBorder(null);
    setBorder(null);
  }

  /**
   * Adds a FilteredListListener if one is not already registered.
   * 
   * @param listener
   */
  public void addFilteredListListener(FilteredListListener listener)
  {
    // Duplicates are detected with equals, so the same listener is never notified twice per event.
    if (!m_filteredListListeners.contains(listener))
      m_filteredListListeners.add(listener);
  }

  /**
   * Removes a FilteredListListener from this list.
   * 
   * @param listener
   */
  public void removeFilteredListListener(FilteredListListener listener)
  {
    m_filteredListListeners.remove(listener);
  }

  /**
   * Adds the passed adjustment listener to the vertical scroll bar for this
   * list.
   * 
   * @param listener
   *          an AdjustmentListener to add to this list's vertical scrollbar.
   */
  public void addAdjustmentListener(AdjustmentListener listener)
  {
    m_listPane.getVerticalScrollBar().addAdjustmentListener(listener);
  }

  /**
   * Removes the passed AdjustmentListener from this list.
   * 
   * @param listener
   *          an AdjustmentListener to remove from this list's vertical
   *          scrollbar
   */
  public void removeAdjustmentListener(AdjustmentListener listener)
  {
    m_listPane.getVerticalScrollBar().removeAdjustmentListener(listener);
  }

  /**
   * Returns the vertical location of the center of the item at index 'iIndex'.
   * 
   * @param iIndex
   *          - the index of the item to return.
   * @return an int, the y coordinate of the item at 'iIndex'.
   */
  public int getYOffset(int iIndex)
  {
    // The result is relative to this panel. The list's y within the viewport goes negative when
    // scrolled. Example: pane at 20, list scrolled by -40, cell at y=60 with height 16 gives
    // 20-40+60+8 = 48.
    int y = m_listPane.getBounds().y + m_list.getBounds().y;
    Rectangle bounds = m_list.getCellBounds(iIndex, iIndex);
    // An index outside the filtered list has no cell bounds. The result is then the top edge of
    // the visible list area.
    if (bounds == null)
      bounds = new Rectangle();
    y += bounds.y + bounds.height / 2;
    return y;
  }

  public JList getJList()
  {
    return m_list;
  }

  /**
   * Adds each item in the collection to the list model of this List.
   * 
   * @param items -
   *          a collection of items.
   */
  public void addItems(Collection items)
  {
    ((FilteringModel)m_list.getModel()).addItems(items);
    // This selection must come after addItems. Re-filtering fires a change that clears the
    // selection, so selecting earlier would be lost.
    if (m_list.getModel().getSize() > 0)
      m_list.setSelectedIndex(0);
  }

  /**
   * Clears all items out of the list.
   */
  public void clearItems()
  {
    ((FilteringModel)m_list.getModel()).removeAllItems();
    // Clearing a non-empty field fires a document removal, which re-filters with "" and fires the
    // change the list needs after removeAllItems.
    m_filter.setText("");
    m_list.clearSelection();
  }

  /**
   * Gets the selected item.
   */
  public Object getSelectedValue()
  {
    Object selectedObj = m_list.getSelectedValue();
    // The list shows the no-selection string, but callers get back the original item whose string
    // form was empty.
    if (isNoSelectionItem(selectedObj))
    {
      selectedObj = m_noSelectionObj;
    }
    return selectedObj;
  }
  
  /**
   * Gets the selected items.
   * 
   * @return an array of Objects containing the values of the selected items.
   */
  public Object[] getSelectedValues()
  {
    Object[] selectedObjs = m_list.getSelectedValues();
    // Only the first matching entry is replaced.
    for(int i = 0; i < selectedObjs.length; i++)
    {
      if(isNoSelectionItem(selectedObjs[i]))
      {
        selectedObjs[i] = m_noSelectionObj;
        break;
      }
    }
    return selectedObjs;
  }
  
  private boolean isNoSelectionItem(Object selectedObj)
  {
    // The match is by string. Any item whose string form equals the no-selection string counts,
    // but only once an empty-string item has been added.
    return selectedObj != null 
                   && m_noSelectionObj != null
                   && selectedObj.toString().equals(m_noSelectionString);
  }

  /**
   * Fires a selection-changed event.
   */
  private void fireSelectionChangedEvent()
  {
    fireEvent(EventNotifier.SELECTION_CHANGED_EVENT);
  }

  /**
   * Fires a choice-made event.
   */
  private void fireChoiceMadeEvent()
  {
    fireEvent(EventNotifier.CHOICE_MADE_EVENT);
  }

  /**
   * Fires a canceled event.
   */
  private void fireCanceledEvent()
  {
    fireEvent(EventNotifier.CANCELED_EVENT);
  }

  /**
   * Fires a FilteredListEvent.
   * 
   * @param event
   *          an kind of event to notify listeners about.
   */
  private void fireEvent(EventNotifier event)
  {
    // The index is within the filtered view, or -1 when nothing is selected.
    FilteredListEvent fle = new FilteredListEvent(this, m_list.getSelectedIndex());
    Iterator iter = m_filteredListListeners.iterator();
    // Listeners must not add or remove listeners from inside a notification, since the list is
    // iterated directly.
    for (; iter.hasNext();)
      event.notify((FilteredListListener) iter.next(), fle);
  }

  /**
   * Base class for an event notifier.
   */
  private static abstract class EventNotifier
  {
    /**
     * Each shared instance routes an event to one FilteredListListener method.
     */
    private static final EventNotifier SELECTION_CHANGED_EVENT = new EventNotifier() {
      void notify(FilteredListListener listener, FilteredListEvent event)
      {
        listener.selectionChanged(event);
      }
    };

    private static final EventNotifier CHOICE_MADE_EVENT = new EventNotifier() {
      void notify(FilteredListListener listener, FilteredListEvent event)
      {
        listener.choiceMade(event);
      }
    };

    private static final EventNotifier CANCELED_EVENT = new EventNotifier() {
      void notify(FilteredListListener listener, FilteredListEvent event)
      {
        listener.canceled(event);
      }
    };

    abstract void notify(FilteredListListener listener, FilteredListEvent event);
  }
  
  /**
   * KeyListener implementation to catch specific key events.
   */
  private class KeyListener extends KeyAdapter
  {

    /* (non-Javadoc)
     * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed(KeyEvent e)
    {
      int keyCode = e.getKeyCode();
      switch (keyCode)
      {
      // Enter and Escape are taken from the filter field itself, since focus stays there.
      case KeyEvent.VK_ENTER:
        fireChoiceMadeEvent();
        break;
      case KeyEvent.VK_ESCAPE:
        fireCanceledEvent();
        break;
      case KeyEvent.VK_PAGE_UP:
      case KeyEvent.VK_PAGE_DOWN:
      case KeyEvent.VK_UP:
      case KeyEvent.VK_DOWN:
        // The list cannot take focus, so arrow and page keys are handed to it to move the
        // selection while typing continues in the field.
        m_list.dispatchEvent(e);
        break;
      default: // Do nothing by default
        break;
      }
    }
  }

  /**
   * ListSelectionListener implementation
   */
  private class ListSelectionListener implements javax.swing.event.ListSelectionListener
  {
    public void valueChanged(ListSelectionEvent e)
    {
      fireSelectionChangedEvent();
    }
  }

  /**
   * MouseListener implementation
   */
  private class MouseListener extends MouseAdapter
  {
    public void mouseClicked(MouseEvent e)
    {
      // A double-click chooses the item. Every click sends focus back to the filter field so
      // typing keeps filtering.
      if (e.getClickCount() > 1)
        fireChoiceMadeEvent();
      // Return focus to filter text field.
      m_filter.requestFocusInWindow();
    }
  }

  /**
   * Implements a filtering list model that acts as a proxy for an underlying
   * model and all filtering is performed by calling out to a
   * FilteredListFilter implementation. If the model is configured to not use a
   * delegate model, than an internal ArrayList, m_list, is used to hold all of
   * the items. Items may then be added and removed from the list by calling
   * addItems and/or removeAllItems. If a delegate model has been configured,
   * the internal ArrayList, m_list, is not used and the contents of the list
   * are taken from the delegate model.
   */
  private class FilteringModel extends AbstractListModel
  {
    /**
     * Exactly one of m_list and m_delegateModel is non-null, chosen by whether a delegate model
     * was given.
     */
    private final List m_list;
    private final ListModel m_delegateModel;
    private final List m_filteredList = new ArrayList();
    private final FilteredListFilter m_listFilter;
    private String m_lastFilter = "";
    /**
     * Cleared during bulk add and clear so that filter() does nothing until the batch is done.
     */
    private boolean m_isFiltering = true;

    private FilteringModel(FilteredListFilter filter, ListModel delegateModel)
    {
      m_list = null == delegateModel ? new ArrayList() : null;
      m_listFilter = filter;
      m_delegateModel = delegateModel;
      if (null != m_delegateModel)
      {
        // Filtering with "" right away makes all of the delegate's items visible before any text
        // is typed.
        filter("");
        m_delegateModel.addListDataListener(new DelegateModelListener());
      }
    }

    /**
     * Adds the passed objects to this list's model. An object whose string
     * form is empty is stored as the 'no selection' string.
     * 
     * @param items -
     *          a Collection of objects.
     */
    private void addItems(Collection items)
    {
      if (null != m_list)
      {
        m_isFiltering = false;
        for (Iterator iter = items.iterator(); iter.hasNext();)
        {
          Object o = iter.next();
          // A null item throws NullPointerException here. Each empty-string item is shown as the
          // no-selection string. If there are several, the last one becomes m_noSelectionObj.
          if(o.toString().equals(""))
          {
            m_noSelectionObj = o;
            o = m_noSelectionString;
          }
          m_list.add(o);
        }
        m_isFiltering = true;
        // Re-applying the current filter text makes new items follow what is already typed.
        filter(m_lastFilter);
      }
      else
      {
        assert false : "addItems called on a FilteringModel with no backing store";
        throw new IllegalStateException();
      }
    }

    /**
     * Removes all the items from this list model.
     */
    private void removeAllItems()
    {
      if (null != m_list)
      {
        m_isFiltering = false;
        m_list.clear();
        // No change event is fired here. The list sees the removal only when a later filter call
        // fires one.
        m_filteredList.clear();
        m_noSelectionObj = null;
        m_isFiltering = true;
      }
      else
      {
        assert false : "removeAllItems called on a FilteringModel with no backing store";
        throw new IllegalStateException();
      }
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.ListModel#getSize()
     */
    public int getSize()
    {
      return m_filteredList.size();
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.ListModel#getElementAt(int)
     */
    public Object getElementAt(int index)
    {
      Object res = null;
      // An index past the end returns null instead of throwing.
      if (index < m_filteredList.size())
        res = m_filteredList.get(index);
      return res;
    }

    /**
     * Re-filters the list with the passed in String 'f'.
     * 
     * @param f -
     *          the String filter to apply to the list.
     */
    private void filter(String f)
    {
      if (m_isFiltering)
      {
        if (null != m_list)
          m_listFilter.filter(f, m_list, m_filteredList);
        else
          m_listFilter.filter(f, m_delegateModel, m_filteredList);
        // The whole range is reported changed because filtering can reorder or drop any item.
        fireContentsChanged(this, 0, getSize());
      }
    }

    /**
     * Sets the last filter string and applies the filter to the model's entire
     * contents to determine which items match.
     * 
     * @param filter -
     *          the String filter to apply to the list.
     */
    private void updateFilter(String filter)
    {
      m_lastFilter = filter;
      filter(m_lastFilter);
    }

    /**
     * ListDataListener implemenation used to re-filter the model whenever the
     * delegate model changes.
     */
    private class DelegateModelListener implements ListDataListener
    {
      public void contentsChanged(ListDataEvent e)
      {
        filter(m_lastFilter);
      }

      public void intervalAdded(ListDataEvent e)
      {
        filter(m_lastFilter);
      }

      public void intervalRemoved(ListDataEvent e)
      {
        filter(m_lastFilter);
      }
    }
  }

  /**
   * Filtering JList implementation using a text field and delegate FilteringModel
   * for filtering.
   */
  private class FilteringList extends JList implements DocumentListener
  {

    private FilteringModel m_model;
    private final FilteredListFilter m_listFilter;

    private FilteringList(JTextField filter, FilteredListFilter listFilter)
    {
      // Must be set before setModel, because the FilteringModel created there takes this filter.
      m_listFilter = listFilter;
      // setModel is overridden, so a null here yields a model with its own internal list.
      setModel(null);
      filter.getDocument().addDocumentListener(this);
      // Keeps focus in the filter field. The outer key listener forwards navigation keys.
      setFocusable(false);
      setSelectedIndex(0);
    }

    /**
     * Updates the filter string and filters the list using it.
     * 
     * @param f -
     *          the String filter to apply to the list.
     */
    private void updateFilter(String f)
    {
      // The model change clears the selection first. The first match is then reselected and
      // scrolled into view.
      m_model.updateFilter(f);
      if (m_model.getSize() > 0)
      {
        setSelectedIndex(0);
        ensureIndexIsVisible(0);
      }
    }

    /**
     * Creates a FilteringModel and uses it for this list's model.
     */
    public void setModel(ListModel listModel)
    {
      m_model = new FilteringModel(m_listFilter, listModel);
      m_model.addListDataListener(new FilteringModelListener());
      super.setModel(m_model);
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
     */    
    public void insertUpdate(DocumentEvent e)
    {
      updateFilter(m_filter.getText());
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
     */
    public void removeUpdate(DocumentEvent e)
    {
      updateFilter(m_filter.getText());
    }

    /*
     * (non-Javadoc)
     * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    public void changedUpdate(DocumentEvent e)
    {
    }

    /**
     * Clears the list selection whenever the filtering model changes.
     */
    private class FilteringModelListener implements ListDataListener {
      /**
       * Any model change clears the selection, which also fires selectionChanged to
       * FilteredListListeners.
       */
      public void contentsChanged(ListDataEvent e)
      {
        clearSelection();
      }

      public void intervalAdded(ListDataEvent e)
      {
        clearSelection();
      }

      public void intervalRemoved(ListDataEvent e)
      {
        clearSelection();
      }
    }
  }
}

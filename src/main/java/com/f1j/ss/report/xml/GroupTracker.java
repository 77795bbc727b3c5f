/*
 * Records, for one grouping level of a sheet, which cells belong to each named virtual name in the
 * current group, and resolves that name's pending virtual references against those cells when the
 * group ends. Names come from comma or space separated lists, and each new name gets a
 * VirtualNameTracker that is also added as a listener on the grouping level. Cells arrive through
 * accumulate with a name list and references arrive through addVirtualReference. Group begin and
 * end events then restart and resolve each tracker. endVirtualRefResolution detaches the trackers
 * from the level.
 */
package com.f1j.ss.report.xml;

import com.f1j.ss.CalcVirtualReference;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TCell;
import com.f1j.ss.report.GroupingLevel;
import com.f1j.ss.report.Tracker;
import com.f1j.ss.report.VirtualName;
import com.f1j.ss.report.VirtualNameImpl;
import com.f1j.util.Group;
import com.f1j.util.StringToken;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class GroupTracker {
   /**
    * Holds per-name state: the cells tracked in the current group and the virtual references
    * waiting to be resolved against them.
    */
   public class VirtualNameTracker implements GroupingLevel.Listener {
      private final String m_name;
      private final VirtualName m_virtualName;
      private final ArrayList m_virtualReferences = new ArrayList();
      private Tracker m_tracker;

      /**
       * Hashes by name only, which is consistent with equals between trackers of the same name.
       */
      public int hashCode() {
         return this.m_name.hashCode();
      }

      // Matches other trackers by name, and also plain name strings so the list can be searched by name.
      public boolean equals(Object other) {
         return other == this || other instanceof VirtualNameTracker && this.m_name.equals(((VirtualNameTracker)other).m_name) || other instanceof String && this.m_name == other || this.m_name.equals(other);
      }

      public VirtualNameTracker(String name) {
         // Starts with an empty Tracker, so cells can be accumulated even before the first
         // onBeginGroup.
         this.m_tracker = new Tracker(GroupTracker.this.m_sheet);
         this.m_name = name;
         Group group = GroupTracker.this.m_sheet.getBook().getGroup();
         this.m_virtualName = new VirtualNameImpl(new StringToken(group, name));
      }

      public VirtualName getVirtualName() {
         return this.m_virtualName;
      }

      public void accumulate(TCell cell) {
         this.accumulate(cell.getRow(), cell.getCol());
      }

      public void accumulate(int row, int col) {
         this.m_tracker.track(row, col);
      }

      public void addVirtualReference(CalcVirtualReference reference) {
         this.m_virtualReferences.add(reference);
      }

      public void onBeginGroup() {
         // Discards the previous group's cells, so each group's region covers only its own cells.
         this.m_tracker = new Tracker(GroupTracker.this.m_sheet);
      }

      public void onEndGroup() {
         Region region = this.m_tracker.getRegion();
         // Copies the list before clearing it because addVirtualReference appends to this same
         // list, and iterating the live list while adding would throw
         // ConcurrentModificationException. Afterwards the list holds one resolved reference per
         // original, in the same order.
         Iterator iterator = ((ArrayList)this.m_virtualReferences.clone()).iterator();
         this.m_virtualReferences.clear();

         while(iterator.hasNext()) {
            CalcVirtualReference reference = (CalcVirtualReference)iterator.next();
            this.addVirtualReference(reference.resolve(region));
         }

      }
   }

   // Vector whose lookups call equals on the stored element, so trackers can be found by name string.
   static class MyVector extends java.util.Vector {
      /**
       * Vector's contains and indexOf(Object) route through this method, so a String argument can
       * match a stored tracker. A null argument matches only null slots.
       */
      public synchronized int indexOf(Object o, int index) {
         int i;
         if (o == null) {
            for(i = index; i < this.elementCount; ++i) {
               if (this.elementData[i] == null) {
                  return i;
               }
            }
         } else {
            for(i = index; i < this.elementCount; ++i) {
               if (this.elementData[i] != null && this.elementData[i].equals(o)) {
                  return i;
               }
            }
         }

         return -1;
      }

      /**
       * Searches backward from index. An index at or past the size throws, while a negative index
       * skips both loops and returns -1.
       */
      public synchronized int lastIndexOf(Object o, int index) {
         if (index >= this.elementCount) {
            throw new IndexOutOfBoundsException(index + " >= " + this.elementCount);
         } else {
            int i;
            if (o == null) {
               for(i = index; i >= 0; --i) {
                  if (this.elementData[i] == null) {
                     return i;
                  }
               }
            } else {
               for(i = index; i >= 0; --i) {
                  if (this.elementData[i] != null && this.elementData[i].equals(o)) {
                     return i;
                  }
               }
            }

            return -1;
         }
      }
   }

   /**
    * Holds the trackers in registration order, and no two share a name because addVirtualName
    * checks for an existing one first.
    */
   private final Vector m_virtualNameTrackers = new MyVector();
   private final String m_name;
   private final SheetImpl m_sheet;
   private final GroupingLevel m_groupingLevel;

   public GroupingLevel getGroupingLevel() {
      return this.m_groupingLevel;
   }

   public GroupTracker(SheetImpl sheet, String name, GroupingLevel groupingLevel) {
      this.m_sheet = sheet;
      this.m_name = name;
      this.m_groupingLevel = groupingLevel;
   }

   public int hashCode() {
      return this.m_name.hashCode();
   }

   /**
    * Equals another GroupTracker with the same name, or a String with the same text.
    */
   public boolean equals(Object other) {
      return other == this || other instanceof GroupTracker && this.m_name.equals(((GroupTracker)other).m_name) || other instanceof String && this.m_name == other || this.m_name.equals(other);
   }

   public void addVirtualName(String name) {
      // A duplicate name is ignored, so calling this twice with "Total" keeps one tracker and one
      // listener registration.
      if (!this.m_virtualNameTrackers.contains(name)) {
         VirtualNameTracker tracker = new VirtualNameTracker(name);
         this.m_virtualNameTrackers.add(tracker);
         this.m_groupingLevel.addListener(tracker);
      }

   }

   public void addVirtualReference(String name, CalcVirtualReference reference) {
      int index = this.m_virtualNameTrackers.indexOf(name);

      // The assert fires only when assertions are enabled. Otherwise a reference for an
      // unregistered name is dropped by the check below.
      assert index != -1;

      if (index != -1) {
         ((VirtualNameTracker)this.m_virtualNameTrackers.elementAt(index)).addVirtualReference(reference);
      }

   }

   public void addVirtualNames(Enumeration names) {
      while(names.hasMoreElements()) {
         this.addVirtualName((String)names.nextElement());
      }

   }

   protected void addVirtualNames(String names) {
      this.addVirtualNames(this.getNames(names));
   }

   /**
    * Comma and space are each delimiters and empty tokens are skipped, so "Total, Count,Avg"
    * yields Total, Count and Avg, and an empty string yields nothing.
    */
   protected Enumeration getNames(String names) {
      return new StringTokenizer(names, ", ");
   }

   protected Enumeration getElements() {
      return this.m_virtualNameTrackers.elements();
   }

   public boolean isTrackerFor(GroupingLevel level) {
      return this.m_groupingLevel == level;
   }

   public boolean hasVirtualNames() {
      return !this.m_virtualNameTrackers.isEmpty();
   }

   public boolean hasVirtualName(String name) {
      return this.hasVirtualNames() && this.m_virtualNameTrackers.contains(name);
   }

   public void accumulate(TCell cell, String names) {
      this.accumulate(cell, this.getNames(names));
   }

   /**
    * Names without a registered tracker are skipped. For example, with only Total registered, the
    * names "Total, Count" add the cell to Total alone.
    */
   public void accumulate(TCell cell, Enumeration names) {
      while(names.hasMoreElements()) {
         int index = this.m_virtualNameTrackers.indexOf(names.nextElement());
         if (index != -1) {
            this.accumulate(cell, (VirtualNameTracker)this.m_virtualNameTrackers.get(index));
         }
      }

   }

   public void accumulate(TCell cell, VirtualNameTracker tracker) {
      tracker.accumulate(cell);
   }

   /**
    * The trackers stay in the list after being removed as listeners, so name lookups and
    * getTrackerFor still work.
    */
   public void endVirtualRefResolution() {
      Enumeration elements = this.getElements();

      while(elements.hasMoreElements()) {
         VirtualNameTracker tracker = (VirtualNameTracker)elements.nextElement();
         this.m_groupingLevel.removeListener(tracker);
      }

   }

   /**
    * Each call returns a new listener that forwards begin and end events to every tracker present
    * when the event fires.
    */
   public GroupingLevel.Listener getGroupListener() {
      return new GroupingLevel.Listener() {
         public void onBeginGroup() {
            Enumeration elements = GroupTracker.this.getElements();

            while(elements.hasMoreElements()) {
               VirtualNameTracker tracker = (VirtualNameTracker)elements.nextElement();
               tracker.onBeginGroup();
            }

         }

         public void onEndGroup() {
            Enumeration elements = GroupTracker.this.getElements();

            while(elements.hasMoreElements()) {
               VirtualNameTracker tracker = (VirtualNameTracker)elements.nextElement();
               tracker.onEndGroup();
            }

         }
      };
   }

   public VirtualNameTracker getTrackerFor(String name) {
      int index = this.m_virtualNameTrackers.indexOf(name);
      // Returns null when no tracker has that name.
      return (VirtualNameTracker)(index == -1 ? null : this.m_virtualNameTrackers.get(index));
   }
}

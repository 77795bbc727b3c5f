/*
 * Represents a name reached through a supporting book entry: either an add-in function or a
 * defined name in that book, optionally scoped to one sheet. setName stores the fields and then
 * calls update to resolve them. For an add-in, update looks up the function and may load a class
 * of that name; otherwise it finds the best defined name for the sheet. hashCode folds case, so
 * names that differ only in case hash alike.
 */
package com.f1j.calc;

import com.f1j.ss.BookImpl;
import com.f1j.ss.DefinedName;
import com.f1j.ss.SheetImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.Mutable;

class ExternName
  extends HitIndexObj
{
  CalcEngine m_calcEngine;
  boolean m_bBuiltin;
  String m_name;
  DefinedName m_definedName;
  Formula m_formula;
  Func m_addin;
  int m_iSheet;
  
  public Mutable newInstance(CopyInfo info)
  {
    // Copying into another book gives the new instance the destination book's engine; otherwise it
    // keeps the same engine.
    CalcEngine calcEngine = (info instanceof com.f1j.ss.CopyInfo) ? (CalcEngine)((com.f1j.ss.CopyInfo)info).getDstBook().getCalcEngine() : this.m_calcEngine;
    return new ExternName(calcEngine);
  }
  
  public int compare(Const c)
  {
    ExternName name = (ExternName)c;
    // Returns 0 when equal and 1 otherwise, so it gives no ordering.
    return (this.m_calcEngine.m_group.equalsIgnoreCase(this.m_name, name.m_name)) && (this.m_bBuiltin == name.m_bBuiltin) && (this.m_iSheet == name.m_iSheet) ? 0 : 1;
  }
  
  public void copy(Const c, CopyInfo info)
  {
    ExternName name = (ExternName)c;
    this.m_bBuiltin = name.m_bBuiltin;
    // The resolved defined name is left null until update runs again.
    this.m_definedName = null;
    this.m_name = name.m_name;
    this.m_iSheet = name.m_iSheet;
    if ((info instanceof com.f1j.ss.CopyInfo)) {
      // A book copy clones the formula; other copies share the same formula object.
      this.m_formula = (name.m_formula != null ? (Formula)name.m_formula.clone((com.f1j.ss.CopyInfo)info) : null);
    } else {
      this.m_formula = name.m_formula;
    }
  }
  
  public int hashCode()
  {
    int hash = 0;
    if (this.m_name != null)
    {
      int length = this.m_name.length();
      for (int index = 0; index < length; index++) {
        hash = 31 * hash + Character.toUpperCase(this.m_name.charAt(index));
      }
    }
    return hash;
  }
  
  ExternName(CalcEngine calcEngine)
  {
    this.m_calcEngine = calcEngine;
    this.m_iSheet = -1;
  }
  
  char charAt(int index)
  {
    // Returns the null character past the end instead of throwing.
    return index < this.m_name.length() ? this.m_name.charAt(index) : '\000';
  }
  
  void setName(Group group, String name, int iSheet, boolean builtin, SupBook supBook)
  {
    this.m_name = name;
    this.m_bBuiltin = builtin;
    this.m_iSheet = iSheet;
    update(group, supBook, false);
  }
  
  void update(Group group, SupBook supBook, boolean remapSheet)
  {
    if (supBook.m_bRefersToAddin) {
      // If the first lookup fails and no load has yet been tried for this supporting book, one
      // class load is attempted and the lookup is repeated.
      for (int attempt = 1; attempt <= 2; attempt++)
      {
        if (((this.m_addin = Func.getAddin(FuncLists.getFuncLists(group), this.m_name, group)) != null) || (supBook.m_bTriedToLoad)) {
          break;
        }
        try
        {
          // Set before loading, so a failed load is not retried for any name of this supporting
          // book.
          supBook.m_bTriedToLoad = true;
          // loading the add-in class lets it register its functions
          Class<?> addinClass = Class.forName(this.m_name, false, ExternName.class.getClassLoader());
          // A class that is not a Func subclass is not instantiated.
          if (!Func.class.isAssignableFrom(addinClass)) {
            break;
          }
          addinClass.newInstance();
        }
        catch (Throwable e)
        {
          assert (actrace("Got exception e=" + e + " trying to load class " + this.m_name));
          break;
        }
      }
    } else {
      this.m_definedName = null;
      BookImpl book = supBook.m_book;
      if (book != null)
      {
        SheetImpl sheet = null;
        if (this.m_iSheet >= 0)
        {
          if (remapSheet)
          {
            // When remapping, the stored index is replaced by the supporting sheet's new index, or
            // by -1 if there is none.
            SupSheet supSheet = supBook.getSupSheet(this.m_iSheet);
            if ((supSheet == null) || ((this.m_iSheet = supSheet.getLegacyNewIndex()) < 0)) {
              this.m_iSheet = -1;
            }
          }
          if (this.m_iSheet >= 0) {
            sheet = book.getSheetImpl(this.m_iSheet);
          }
        }
        // A null sheet is passed when no sheet index applies.
        this.m_definedName = supBook.m_book.findBestDefinedName(this.m_name, sheet);
      }
    }
  }
}

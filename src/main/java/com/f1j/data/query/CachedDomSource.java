/*
 * Wraps one DOM Document reference in a SharedObj: setDom and copy replace the reference and
 * getDom returns it, without copying the tree itself.
 */
package com.f1j.data.query;

import com.f1j.util.SharedObj;

import org.w3c.dom.Document;

/** Provides shared access to a DOM */
public class CachedDomSource extends SharedObj implements DomSource
{

/////////////////////////////
// =/[ CachedDomSource( ... ]=---
//----------------------------------------------------------------------------
  public CachedDomSource (Document dom)
  {
    // A null document is stored as given, and getDom then returns null.
    setDom (dom);
  }

///////////////////////////////////
// =/[ CachedDomSource.setDom(...) ]=-----
//----------------------------------------------------------------------------
  public void setDom (Document dom)
  {
    m_dom = dom;
  }

//////////////////////////////////////////
// =/[ CachedDomSource.getDom(...) ]=--------
//----------------------------------------------------------------------------
  public Document getDom ()
  {
    return m_dom;
  }

  /** Copy a CachedDomSource. */
  public void copy (CachedDomSource src)
  {
    // Only the reference moves, so both objects then share one Document and edits to it show
    // through either.
    m_dom = src.m_dom;
  }

/////////////////
// =/[ members ]=---------
//----------------------------------------------------------------------------
  private Document   m_dom;
}

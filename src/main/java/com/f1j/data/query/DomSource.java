package com.f1j.data.query;

import com.f1j.util.SharedConst;

import org.w3c.dom.Document;

//  The result of a query as a DOM.

public interface DomSource extends SharedConst
{
	// Get the document, or null when there is none.
	public Document getDom();
}

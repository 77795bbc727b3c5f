package com.f1j.data.query;

//  Listener that is handed the result of a query as a DOM.

public interface DomListener extends ResultListener
{
	public void onDom(DomSource domSource);
}

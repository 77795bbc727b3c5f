package com.f1j.data.query;

import java.util.EventListener;

//  A listener to the result of a query: its rows, its rowset, its text or its DOM.
//
//  @see QueryContext#addResultListener

public interface ResultListener extends EventListener
{
}

package com.f1j.data.query;

import com.f1j.util.F1Exception;

//  Listener that is handed the result of a query as text.

public interface TextListener extends ResultListener
{
	public void onText(TextSource textSource) throws F1Exception;
}

/*
 * Receives reported problems either as an F1Exception or as a text message.
 */
package com.f1j.ss.matrix;

import com.f1j.util.F1Exception;

public interface ErrorListener {

	void onException(F1Exception exception);

	void onMessage(String message);

}

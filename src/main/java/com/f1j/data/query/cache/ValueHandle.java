/*
 * Defines the handle contract plus helpers built on it. A Collection holds built-in handles ahead
 * of dynamic ones and finds the handle for a value by offering the value to each in turn. Handler
 * walks an iterator and, through its ListenerList, hands every element to each registered Listener
 * inside one reused Event.
 */
package com.f1j.data.query.cache;

import com.f1j.util.F1Exception;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

/**
 * A value handle is used to get at a key value within a row. It encapsulates
 * this because the way the key value is obtained is different for each object
 * stored.
 */
interface ValueHandle {
	
	ValueHandle setValue(Object value);

	Object getValue();

	int compareTo(ValueHandle other);

	void setHandle(ValueHandle valueHandle);

	ValueHandle getValueHandle();

	static abstract class Collection {

		protected final ValueHandle[] m_handles;
		protected final int m_builtInHandleCount;

		protected Collection(ValueHandle[] builtInHandles,
				ValueHandle[] dynamicHandles) {
			// Either array may be null; built-in handles fill the front and dynamic ones follow,
			// so indexes below getBuiltInHandleCount are built-in.
			m_builtInHandleCount = (builtInHandles == null) ? 0
					: builtInHandles.length;

			m_handles = new ValueHandle[m_builtInHandleCount
					+ ((dynamicHandles != null) ? dynamicHandles.length : 0)];

			if (builtInHandles != null) {
				System.arraycopy(builtInHandles, 0, m_handles, 0,
						m_builtInHandleCount);
			}

			if (dynamicHandles != null) {
				System.arraycopy(dynamicHandles, 0, m_handles,
						m_builtInHandleCount, dynamicHandles.length);
			}
		}

		protected interface Visitor {
			ValueHandle visit(ValueHandle handle);
		}

		/**
		 * Array order sets priority: the first non-null result wins and later handles are not
		 * visited; null if none answers.
		 */
		protected ValueHandle visit(Visitor visitor) {
			for (int i = 0; i < m_handles.length; ++i) {
				ValueHandle visitedHandle = visitor.visit(m_handles[i]);

				if (visitedHandle != null) {
					return visitedHandle;
				}
			}

			return null;
		}

		/**
		 * A handle accepts the value by returning non-null from setValue, so the first accepting
		 * handle is the one returned.
		 */
		protected ValueHandle getValueHandle(final Object value) {
			return visit(new Visitor() {
				public ValueHandle visit(ValueHandle handle) {
					return handle.setValue(value);
				}
			});
		}

		protected int getBuiltInHandleCount() {
			return m_builtInHandleCount;
		}

	}

	static class Event extends EventObject {

		private ValueHandle m_valueHandle;

		Event(RowCache source) {
			super(source);
		}

		public void setValueHandle(ValueHandle valueHandle) {
			m_valueHandle = valueHandle;
		}

		public ValueHandle getValueHandle() {
			return m_valueHandle;
		}

		protected void notify(Listener listener) {
			listener.onValue(getValueHandle());
		}

	}

	static class ListenerList extends com.f1j.util.ListenerList {

		/**
		 * One Event per list, reused for every fire; its handle is overwritten on each call.
		 */
		private Event m_valueEvent;

		public ListenerList(RowCache source) {
			m_valueEvent = new Event(source);
		}

		protected void notifyListener(EventListener listener,
				EventObject message) {
			Event event = (Event) message;

			event.notify((Listener) listener);
		}

		public void fireValueEvent(ValueHandle valueAccessor) throws F1Exception {
			m_valueEvent.setValueHandle(valueAccessor);

			notifyAll(m_valueEvent);
		}
	}

	static interface Listener extends EventListener {
		void onValue(ValueHandle valueHandle);
	}

	static class Handler {

		private final Iterator m_iterator;
		private final ListenerList m_list;

		/**
		 * The iterator is supplied at construction; iterate() fires a value
		 * event to the listeners for each element it returns.
		 */
		Handler(RowCache source, Iterator iterator) {
			m_iterator = iterator;
			m_list = new ListenerList(source);
		}

		void addListener(Listener listener) {
			m_list.addListener(listener);
		}

		void removeListener(Listener listener) {
			m_list.removeListener(listener);
		}

		/**
		 * Consumes the iterator, so a second call fires nothing; an F1Exception from a listener
		 * stops the walk.
		 */
		void iterate() throws F1Exception {
			while (m_iterator.hasNext()) {
				m_list.fireValueEvent((ValueHandle) m_iterator.next());
			}
		}

	}

}

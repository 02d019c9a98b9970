/*
 * Runs a singleton event bus. Events posted from any thread go into a blocking queue, and one
 * daemon thread takes them in order and hands each one to every listener in turn. Listener adds
 * and removes are queued as deltas under a lock, and only the dispatch thread applies them, just
 * before each delivery. A scheduled pool posts a warning event when a listener holds the thread
 * past 100 ms. Shutdown clears the running flag, cancels the queued events and wakes the thread so
 * that it exits.
 */
package com.drarovex.rubato.client.bus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;

import com.drarovex.rubato.client.util.RubatoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Managed event bus for broadcasting events
 * 
 */
@SuppressLint("Assert")
public final class RubatoEventBus {
	
	private static RubatoEventBus theInstance = null;
	
	
	private final List<RubatoBusEventListener> theListenerList = new ArrayList<RubatoBusEventListener>();
	private final BlockingQueue<RubatoBusEvent> theEventQueue = new LinkedBlockingQueue<RubatoBusEvent>();
	
	
	/**
	 * Pending add and remove requests, in call order; guarded by listenerModsLock and drained by
	 * updateListenerList.
	 */
	private final List<ListenerListDelta> listenerModsList = new ArrayList<ListenerListDelta>(); 
	private final ReentrantLock listenerModsLock = new ReentrantLock();
	private final AtomicBoolean running = new AtomicBoolean(true);
	
	private final ScheduledThreadPoolExecutor theExecutor = new ScheduledThreadPoolExecutor(4);
	
	private RubatoEventBus() {
		Thread thread = new Thread(new Runnable() {
			@TargetApi(8) @Override
			public void run() {
				while (running.get()) {
					RubatoBusEvent event = null;
					try {
						event = theEventQueue.take();
						// consume fails for an event that was cancelled while it was queued, for
						// example by shutdown, so such an event is dropped without delivery.
						if (event.consume()) {
							updateListenerList();
							for (RubatoBusEventListener listener : theListenerList) {
								try {
									// The 100 ms timer starts before the call and is cancelled
									// right after it. A listener that returns in time never
									// triggers it; a slower one causes a warning event to be
									// queued behind the current event.
									ScheduledFuture<?> task = theExecutor.schedule(new WarningTask().setListener(listener),
											WarningTask.DELAY_MS, TimeUnit.MILLISECONDS);
									boolean handled = listener.onBusEvent(event);
									task.cancel(false);
									if (handled) {
										event.setHandled();
									}
								} catch (Throwable t) {
									// A throwing listener is logged and skipped; the remaining
									// listeners still receive the event.
									RubatoLog.e(RubatoEventBus.class.getSimpleName(), 
											"An exception occurred on bus-event [" + event + "] in listener [" + listener + "]", t);
								}
							}
							
							event.finish();
							if (!event.isHandled()) {
								RubatoLog.w(RubatoEventBus.class.getSimpleName(),
										"No listeners reported handling bus-event [" + event + "]");
							}

						}
					} catch (InterruptedException e) {
						// Loop around
					} catch (Throwable t) {
						t.printStackTrace();
						RubatoLog.wtf(RubatoEventBus.class.getSimpleName(), t.getMessage(), t);
					}
				}
				
				// Reached after the shutdown event wakes take() and the loop then sees that
				// running is false.
				theExecutor.shutdown();
				RubatoLog.i(RubatoEventBus.class.getSimpleName(), "Event-thread exiting.");
			}
		});
		thread.setName(getClass().getSimpleName());
		thread.setDaemon(true);
		thread.setPriority(Thread.NORM_PRIORITY + 1);
		thread.start();
	}
	
	/**
	 * Shutdown an existing {@link #getInstance() instance}, if it exists, and
	 * create a new instance. Hard switch. Use with caution.
	 */
	public static RubatoEventBus recreateInstance() {
		if (theInstance != null) {
			theInstance.shutdown();
		}
		return theInstance = new RubatoEventBus();
	}
	
	/**
	 * Create the singleton instance if it does not exist. Throws exception if
	 * the {@link #getInstance() instance} exists and is running.
	 */
	public static RubatoEventBus createInstance() {
		// A stopped instance may be replaced here, but a running one must go through
		// recreateInstance so that it is shut down first.
		if (theInstance != null && theInstance.running.get()) {
			throw new IllegalStateException("There is already a running instance.  Please use recreate instead.");
		}
		
		return theInstance = new RubatoEventBus();
	}
	
	/**
	 * Returns the existing instance, if any. Returns null when no instance
	 * exists.
	 */
	public static RubatoEventBus getInstance() {
		return theInstance;
	}
	
	public boolean isRunning() {
		return running.get();
	}
	
	/**
	 * Disables all further event-dispatching and shutsdown the event bus.
	 */
	public void shutdown() {
		if (running.getAndSet(false)) {
			// Events the thread has not yet taken are cancelled, so consume refuses them.
			for (RubatoBusEvent event : theEventQueue) {
				event.cancel();
			}
			listenerModsLock.lock();
			try {
				// This only queues removal deltas; removeListener takes the same lock again, which
				// a ReentrantLock allows, and the thread applies them before delivering the
				// shutdown event.
				for (RubatoBusEventListener listener : theListenerList) {
					removeListener(listener);
				}
			} finally {
				listenerModsLock.unlock();
			}
			// running is already false, so post would reject it: the shutdown event is queued
			// directly, to wake the event thread so that it exits.
			theEventQueue.offer(new RubatoShutdownBusEvent());
		}
	}
	
	private void updateListenerList() {
		// The unlocked isEmpty check avoids locking in the common case; a delta added just after
		// the check waits until the next event.
		if (!listenerModsList.isEmpty()) {
			listenerModsLock.lock();
			try {
				for (ListenerListDelta delta : listenerModsList) {
					if (delta.add) {
						// Duplicate adds are ignored, so no listener appears twice in the list.
						if (!theListenerList.contains(delta.listener)) {
							RubatoLog.v(getClass().getSimpleName(), "Adding listener: " + delta.listener + " [src=" + delta.source + "]");
							theListenerList.add(delta.listener);
						} else {
							RubatoLog.d(getClass().getSimpleName(), "Ignoring add-listener: " + delta.listener + " [src=" + delta.source + "]");
						}
					} else {
						RubatoLog.v(getClass().getSimpleName(), "Removing listener: " + delta.listener + " [src=" + delta.source + "]");
						theListenerList.remove(delta.listener);
					}
				}
				listenerModsList.clear();
			} finally {
				listenerModsLock.unlock();
			}
		}
	}

	public void addListener(RubatoBusEventListener listener) {
		if (listener != null) {
			listenerModsLock.lock();
			try {
				listenerModsList.add(new ListenerListDelta(listener, getSource(), true));
			} finally {
				listenerModsLock.unlock();
			}
		}
	}

	public void removeListener(RubatoBusEventListener listener) {
		if (listener != null){
			listenerModsLock.lock();
			try {
				listenerModsList.add(new ListenerListDelta(listener, getSource(), false));
			} finally {
				listenerModsLock.unlock();
			}
		}
	}

	/**
	 * Returns a best-guess string as to the code line that called into the
	 * bus (add-listener, remove-listener, post).
	 */
	private String getSource() {
		String source = "";
		try {
			throw new Exception();
		} catch (Exception e) {
			try {
				StackTraceElement ste = e.getStackTrace()[2];
				final String filename = ste.getFileName();
				source = filename.substring(0, filename.indexOf('.')) + "." + ste.getMethodName() + "@" + ste.getLineNumber();
			} catch (Exception ee) {}
		}
		return source;
	}

	
	public boolean post(RubatoBusEvent event) {
		
		// A source that is already set, such as the one post(Type) records, is kept, so the caller
		// of post(Type) is named.
		if (event.getSource() == null) {
			event.setSource(getSource());
		}
		
		// contains uses equals, so an event with the same id and type that is still queued is
		// refused.
		if (!isRunning() || theEventQueue.contains(event)) {
			return false;
		}
		try {
			theEventQueue.put(event);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	
	public boolean post(RubatoBusEvent.Type type) {
		// Anonymous subclass, because RubatoBusEvent is abstract; it carries nothing but the type.
		RubatoBusEvent event = new RubatoBusEvent(type) {};
		event.setSource(getSource());
		return post(event);
	}
	

	private class WarningTask implements Runnable {
		
		static final long DELAY_MS = 100L;
		RubatoBusEventListener listener;
		
		
		WarningTask setListener(RubatoBusEventListener listener) {
			this.listener = listener;
			return this;
		}

		@Override public void run() {
			// Runs on a pool thread and goes through post, so the warning is dropped once the bus
			// has stopped.
			post(RubatoListenerWarningEvent.createHandlingTimeEvent(listener));
		}
		
	}
	
	

	private static class ListenerListDelta {
		final RubatoBusEventListener listener;
		final String source;
		final boolean add;
		
		ListenerListDelta(RubatoBusEventListener listener, String source, boolean add) {
			this.listener = listener;
			this.source = source;
			this.add = add;
		}
	}
}

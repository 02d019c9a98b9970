package com.drarovex.rubato.client.event;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

import com.drarovex.rubato.client.util.RubatoLog;
import com.drarovex.rubato.client.util.RubatoSide;
import com.drarovex.rubato.client.util.RubatoUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class RubatoGestureDetector
{
	//
	// Constants.
	//
	
	/**
	 * The size of the thread pool used to run queued gesture states (such as
	 * HOLD and TAP) and to post flicks.
	 */
	private static final int CORE_POOL_SIZE = 2;
	
	/**
	 * The tolerance within which two coordinates are still considered to be
	 * at the same position.
	 */
	private static final float EPS = 0.5f;
	
	
	//
	// Members.
	//
	
	/**
	 * A monotonically increasing counter that provides unique IDs for
	 * instances of {@link RubatoGestureEvent}.
	 */
	private static int eventCounter = 0;
	
	
	/**
	 * Our gesture map onto which we post our detected gestures or trigger
	 * actions.  That is, when we detect something that we think the user
	 * wanted to happen, we trigger that action through this map.
	 */
	private final RubatoAbstractGestureMap theMap;
	
	/**
	 * In order to properly detect gestures, we need to thresholds based on how
	 * fast or slow a user can be while we still think they're performing a
	 * specific gesture.  This class contains all of the appropriate threshold
	 * values.
	 */
	private final RubatoGestureParameters theParameters;
	
	/**
	 * The executor that we use to posted delayed states for a current gesture.
	 * Determining a tap is the easier state to detect.  We can safely declare a
	 * tap after a certain threshold has passed.  Similarly, we can declare a
	 * hold has occurred if a finger has been pressed long enough (and importantly,
	 * without any accompanying motion).  These two delayed operations are
	 * simple runnables that are posted to this executor.  When a hold or tap
	 * finally occurs, we'll post the appropriate gesture to the {@link #theMap}.
	 */
	private final ScheduledThreadPoolExecutor theExecutor;
	
	/**
	 * The current gesture event that we are processing.
	 */
	private RubatoGestureEvent currentGestureEvent;
	
	
	//
	// Constructors.
	//
	
	/**
	 * Constructs a new gesture detector that will route results through
	 * the specified map.
	 * @param theMap the map through which to update posted gestures.
	 * @param theParameters the parameters informing all thresholds.
	 */
	RubatoGestureDetector(
	    final RubatoAbstractGestureMap theMap, final RubatoGestureParameters theParameters)
	{
		this.theExecutor = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE);
		this.theMap = theMap;
		this.theParameters = theParameters;
	}
	
	
	//
	// Methods.
	//
	
	/**
	 * Provides a motion event to the gesture detector so that it can determine
	 * gestures (and report those appropriately) or so that it can send the
	 * action appropriately.
	 * @param event the {@link MotionEvent} to process.
	 */
	void onMotion(final MotionEvent event)
	{
		// A gesture lives until it is cancelled or finished. Every event in between is fed into
		// the same instance.
		if ((currentGestureEvent == null) || currentGestureEvent.isCancelled() ||
		    currentGestureEvent.isFinished())
		{
			// No gesture is in progress, so this event starts a new one.
			currentGestureEvent = new RubatoGestureEvent(event);
		}
		
		else if (event.getPointerCount() > currentGestureEvent.getNumberOfFingers())
		{
			currentGestureEvent.cancel();
			currentGestureEvent = new RubatoGestureEvent(event);
		}
		
		else
		{
			currentGestureEvent.update(event);
		}
	}
	
	
	//
	// Nested types.
	//
	
	/**
	 * A snapshot of a single motion event in the history of a gesture.
	 */
	private static class RubatoGestureEventInfo
	{
		/**
		 * The raw x-coordinate of the event.
		 */
		final float x;
		
		/**
		 * The raw y-coordinate of the event.
		 */
		final float y;
		
		/**
		 * The x-coordinates for all fingers touching the screen, indexed
		 * by pointer index.
		 */
		final float[] xs;
		
		/**
		 * The y-coordinates for all fingers touching the screen, indexed
		 * by pointer index.
		 */
		final float[] ys;
		
		/**
		 * Whether the action is a down, up, or drag.
		 */
		final int action;
		
		/**
		 * The timestamp for the event.
		 */
		final long timestamp;
		
		RubatoGestureEventInfo(final MotionEvent event)
		{
			// Pointer-down and pointer-up are folded into plain down and up, so the tap and hold
			// checks count them alike. Any other action throws, which update() callers turn into a
			// cancel.
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					// Both down actions are recorded as ACTION_DOWN.
					this.action = MotionEvent.ACTION_DOWN;
					break;
				
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Same rule applies as the down case.  Only we treat these three
					// case together since they are logically all the same.
					this.action = MotionEvent.ACTION_UP;
					break;
				
				case MotionEvent.ACTION_MOVE:
					this.action = MotionEvent.ACTION_MOVE;
					break;
				
				default:
					throw new IllegalArgumentException(
					    "Unsupported action: " + event.getAction() + " [" + event + "]");
			}
			
			// The raw coordinates are screen-based, while xs/ys come from getPointerCoords and are
			// relative to the view.
			this.x = event.getRawX();
			this.y = event.getRawY();
			
			final MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
			
			final int pc = event.getPointerCount();
			this.xs = new float[pc];
			this.ys = new float[pc];
			
			for (int i = 0; i < pc; ++i)
			{
				event.getPointerCoords(i, coords);
				this.xs[i] = coords.x;
				this.ys[i] = coords.y;
			}
			
			// This stamp records when the entry was created, not the event's own time.
			this.timestamp = SystemClock.uptimeMillis();
		}
		
		@Override
		public String toString()
		{
			return
			    "[x=" + x + ", " +
			    "y=" + y + ", " +
			    "action=" + action + ", " +
			    "timestamp=" + timestamp + "]";
		}
	}
	
	
	/**
	 * The states a gesture passes through while it is being detected.
	 */
	private enum GestureState
	{
		UNKNOWN,
		FINISHED,
		CANCELLED,
		TAP_QUEUED,
		HOLD_QUEUED,
		DOUBLE_TAP,
		DRAG,
		HOLD_DRAG,
		TAP_HOLD_DRAG,
		FLICK,
		PINCH_SPREAD;
		
		public boolean isDrag()
		{
			return (this == DRAG) || (this == HOLD_DRAG) || (this == TAP_HOLD_DRAG);
		}
	}
	
	/**
	 * A POJO describing a gesture event.  Every interesting gesture event
	 * from start to finish will have its own event.  In practical uses,
	 * however, there may be more than one of these for the same gesture.
	 * For example, suppose you're processing a 2-finger drag.  There will
	 * be more than one {@link MotionEvent} for the whole gesture.  In
	 * such case, each of these events is guaranteed to have the same
	 * number of fingers in contact with the touch-screen (an implementing
	 * restriction).
	 */
	private class RubatoGestureEvent
	implements Runnable
	{
		/**
		 * A globally unique ID to use as a tag when printing to the
		 * logbuffer.
		 */
		private final int id;
		
		/**
		 * The number of fingers touching the screen during the initial
		 * event and throughout the whole duration of events leading
		 * up to the final results for this event.  The user CANNOT
		 * change the number of fingers (touching the screen) for the
		 * duration of the event.  They must retract all digits first,
		 * even if they are just switching from two fingers to one.
		 */
		private final int numberOfFingers;
		
		/**
		 * The initial spread between the two fingers (in the initial
		 * event) if the gesture is a two-finger gesture.  You can
		 * determine a pinch or spread if the spread between those two
		 * fingers grows or shrinks.  Otherwise this value is NaN.
		 */
		private final float initialSpread;
		
		/**
		 * A lock on the gesture event instance used when timing out.  In
		 * particular, while 'run' is being called for this gesture event,
		 * the state must not have changed or another event must not have
		 * been posted for this instance.
		 */
		private final Lock lock;
		
		/**
		 * This gesture event's history that describes all touch events.  In particular
		 * each ACTION_POINTER_DOWN, ACTION_POINTER_UP, and ACTION_MOVE is captured
		 * herein.
		 */
		private final List<RubatoGestureEventInfo> eventInfoList;
		
		/**
		 * The index of the last eventInfoList entry that generated a drag action.  This
		 * is used when computing for example chains of drag events.  For example, then
		 * we need to compute the dragX and dragY values for the current drag event, we
		 * use the lastDraggedEvent's values.
		 */
		private int lastDragEventIndex;
		
		/**
		 * The current state of this instance.  This determines where the next event
		 * will be placed.
		 */
		private volatile GestureState state;
		
		/**
		 * The most recent, non-null, motion event to be processed which allows us to
		 * put together the mouse action arguments for the rubato payload.
		 */
		private MotionEvent currentEvent;
		
		
		/**
		 * Constructs a new gesture event.
		 * @param event the initial touch event.
		 */
		RubatoGestureEvent(final MotionEvent event)
		{
			// The id is only used to tag log lines.
			this.id = eventCounter++;
			
			RubatoLog.v(getClass().getSimpleName(),
			    "Starting new gesture, " +
			    "id=" + id + "," +
			    "evt=" + event.getAction() + "," +
			    "num-ptrs=" + event.getPointerCount());
			
			this.numberOfFingers = event.getPointerCount();
			this.lock = new ReentrantLock();
			this.eventInfoList = new ArrayList<RubatoGestureEventInfo>();
			this.lastDragEventIndex = 0;
			this.state = GestureState.UNKNOWN;
			
			// initialSpread is only meaningful for exactly two fingers. Otherwise it is NaN and
			// isPinchOrSpread never reads it.
			if (this.numberOfFingers == 2)
			{
				final PointerCoords coord0 = new MotionEvent.PointerCoords();
				final PointerCoords coord1 = new MotionEvent.PointerCoords();
				
				event.getPointerCoords(0, coord0);
				event.getPointerCoords(1, coord1);
				
				this.initialSpread = this.getDistance(coord0, coord1);
			}
			
			else
			{
				this.initialSpread = Float.NaN;
			}
			
			// The first event goes through the same path as later ones, so a down schedules the
			// hold checks immediately.
			update(event);
		}
		
		
		/**
		 * Determines whether or not the event constitutes a single-tap.
		 * @param start the event info representing the down event.
		 * @param end the event info representing the up event.
		 * @return whether or not these two events form a single-tap.
		 */
		private boolean isSingleTap(final RubatoGestureEventInfo start, final RubatoGestureEventInfo end)
		{
			// Both entries must be present and ordered down then up. Otherwise a warning is logged
			// and false is returned.
			if ((start != null) && (end != null) && (start.action == MotionEvent.ACTION_DOWN) &&
			    (end.action == MotionEvent.ACTION_UP))
			{
				// The tap must be shorter than the tap threshold and must not have moved past the
				// motion test.
				return ((end.timestamp - start.timestamp) < theParameters.getTapThresholdMs()) &&
				    !isMotion(start.x, start.y, end.x, end.y);
			}
			
			final IllegalArgumentException e = new IllegalArgumentException(
			    "Issue checking single-tap: start=" + start + "," + "end=" + end);
			
			RubatoLog.w(getClass().getSimpleName(), e.getMessage(), e);
			
			return false;
		}
		
		/**
		 * Determines if the history of events for this instance describe a single tap.
		 * A single tap has two entries: a 'down' and an 'up,' respectively.  The 'down'
		 * must preceed the 'up' in the history.
		 * @return whether or not the event constitutes a single finger tap.
		 */
		private boolean isSingleTap()
		{
			RubatoGestureEventInfo down = null;
			RubatoGestureEventInfo up = null;
			
			for (final RubatoGestureEventInfo eventInfo : this.eventInfoList)
			{
				if (eventInfo.action == MotionEvent.ACTION_DOWN)
				{
					if (down == null)
					{
						down = eventInfo;
					}
					
					else
					{
						// More than one down or up in the history means this cannot be a single
						// tap.
						return false;
					}
				}
				
				else if (eventInfo.action == MotionEvent.ACTION_UP)
				{
					if (up == null)
					{
						up = eventInfo;
					}
					
					else
					{
						return false;
					}
				}
			}
			
			return isSingleTap(down, up);
		}
		
		/**
		 * Determines if the history of events for this instance describe a double tap.
		 * A double tap has four entries: a pair of 'down's and 'up's, respectively.
		 * Of the down-up pairs, each down and up should follow the next in the first
		 * pair, intervening actions do not matter.
		 * @return whether or not the event constitutes a double-tap.
		 */
		private boolean isDoubleTap()
		{
			RubatoGestureEventInfo firstDown = null;
			RubatoGestureEventInfo firstUp = null;
			
			RubatoGestureEventInfo secondDown = null;
			RubatoGestureEventInfo secondUp = null;
			
			for (final RubatoGestureEventInfo rubatoGestureEventInfo : eventInfoList)
			{
				if (rubatoGestureEventInfo.action == MotionEvent.ACTION_DOWN)
				{
					if (firstDown == null)
					{
						firstDown = rubatoGestureEventInfo;
					}
					
					else if (secondDown == null)
					{
						secondDown = rubatoGestureEventInfo;
					}
					
					else
					{
						return false;
					}
				}
				
				else if (rubatoGestureEventInfo.action == MotionEvent.ACTION_UP)
				{
					if (firstUp == null)
					{
						firstUp = rubatoGestureEventInfo;
					}
					
					else if (secondUp == null)
					{
						secondUp = rubatoGestureEventInfo;
					}
					
					else
					{
						return false;
					}
				}
			}
			
			// The first two checks short-circuit when an entry is missing, so the timestamps are
			// only read when all four entries exist. The gap measured is from the first up to the
			// second down.
			return isSingleTap(firstDown, firstUp) && isSingleTap(secondDown, secondUp) &&
			    ((secondDown.timestamp - firstUp.timestamp) < theParameters.getDoubleTapThresholdMs());
		}
		
		/**
		 * Determines if the history of events for this instance describe a tap
		 * followed by a short hold: a single tap ('down' and 'up'), then a second
		 * 'down' that is held.
		 * @return whether or not the event constitutes a tap and hold.
		 */
		private boolean isTapHold()
		{
			RubatoGestureEventInfo down = null;
			RubatoGestureEventInfo up = null;
			
			// dragIdx marks the second down. A down before any up, or a third down, means this is
			// not a tap-hold.
			int dragIdx = -1;
			int idx = 0;
			
			for (final RubatoGestureEventInfo rubatoGestureEventInfo : eventInfoList)
			{
				if (rubatoGestureEventInfo.action == MotionEvent.ACTION_DOWN)
				{
					if (down == null)
					{
						down = rubatoGestureEventInfo;
					}
					
					else if ((up == null) || (dragIdx != -1))
					{
						return false;
					}
					
					else
					{
						// Remember where the second, held, down starts.
						dragIdx = idx;
					}
				}
				
				else if (rubatoGestureEventInfo.action == MotionEvent.ACTION_UP)
				{
					if (up == null)
					{
						up = rubatoGestureEventInfo;
					}
					
					else
					{
						return false;
					}
				}
				
				++idx;
			}
			
			return isSingleTap(down, up) && isShortHold(dragIdx);
		}
		
		/**
		 * Determine whether the event info's starting in the 'index'th event in
		 * our history is a beginning of a long hold.
		 * @param index the starting event info for the hold.
		 * @param minTime the minimum time it must take to trigger a hold.
		 * @return whether or not the 'index'th event (onward) is a hold.
		 */
		private boolean isHold(final int index, final long minTime)
		{
			boolean result;
			
			// The index must point into the history, otherwise get() throws. A hold only counts
			// while the gesture is still waiting in HOLD_QUEUED.
			final RubatoGestureEventInfo down = eventInfoList.get(index);
			
			if ((down.action == MotionEvent.ACTION_DOWN) && (getState() == GestureState.HOLD_QUEUED))
			{
				for (int i = index + 1; i < eventInfoList.size(); ++i)
				{
					final RubatoGestureEventInfo info = eventInfoList.get(i);
					
					if (info.action == MotionEvent.ACTION_UP)
					{
						// If the finger lifted, the hold stands only when it lifted after minTime.
						return (info.timestamp - down.timestamp) >= minTime;
					}
					
					else if (((info.timestamp - down.timestamp) < minTime) && isMotion(down, info))
					{
						return false;
					}
				}
				
				// If the finger is still down, the hold is measured against the current time.
				result = SystemClock.uptimeMillis() - down.timestamp >= minTime;
			}
			
			else
			{
				result = false;
			}
			
			return result;
		}
		
		/**
		 * Determine whether the event info's starting in the 'first' event in
		 * our history is a beginning of a short hold.  Note that we don't post
		 * a hold and continue delaying some moment to see if it's perhaps a
		 * long hold.  Thereby we won't post a hold every time we even have some
		 * amount of motion.  Instead, we post either the slightest vibration
		 * or a long hold.
		 * @return whether or not the first event is a hold.
		 */
		private boolean isShortHold()
		{
			return isShortHold(0);
		}
		
		/**
		 * Determine whether the event info's starting in the 'index'th event in
		 * our history is a beginning of a short hold.  Note that we don't post
		 * a hold and continue delaying some moment to see if it's perhaps a
		 * long hold.  Thereby we won't post a hold every time we even have some
		 * amount of motion.  Instead, we post either the slightest vibration
		 * or a long hold.
		 * @param index the 'index'th event in our history.
		 * @return whether or not the 'index'th event is a short hold.
		 */
		private boolean isShortHold(final int index)
		{
			return isHold(index, theParameters.getShortHoldThresholdMs());
		}
		
		/**
		 * Determine whether the event info's starting in the first 'down' event in
		 * our history is a beginning of a long hold.
		 * @return whether or not the first event is a hold.
		 */
		private boolean isHold()
		{
			int idx = 0;
			
			for (final RubatoGestureEventInfo info : eventInfoList)
			{
				if (info.action == MotionEvent.ACTION_DOWN)
				{
					return isHold(idx, theParameters.getHoldThresholdMs());
				}
				
				++idx;
			}
			
			return false;
		}
		
		/**
		 * Determine whether moving between two points counts as motion.
		 * @param x0 x of the point one.
		 * @param y0 y of the point one.
		 * @param x1 x of the point two.
		 * @param y1 x of the point two.
		 * @return <tt>true</tt> if the points are far enough apart to count
		 * as motion, <tt>false</tt> otherwise.
		 */
		private boolean isMotion(final float x0, final float y0, final float x1, final float y1)
		{
			// Operator precedence groups this as (drag-or-pinch state AND moved more than EPS on
			// either axis) OR (distance at least the move threshold). Once a drag or pinch has
			// started, any shift beyond 0.5 counts as motion. Before that, the full move threshold
			// is needed.
			return (getState().isDrag() || (getState() == GestureState.PINCH_SPREAD)) &&
			    (!RubatoUtility.areCloseEnough(x0, x1, EPS) || !RubatoUtility.areCloseEnough(y0, y1, EPS)) ||
			    (getDistance(x0, y0, x1, y1) >= theParameters.getMoveThresholdDistance());
		}
		
		/**
		 * Determine whether moving between two event infos counts as motion.
		 * @param info1 the start point.
		 * @param info2 the end point.
		 * @return <tt>true</tt> if the end point is a move far enough from the
		 * start point to count as motion, <tt>false</tt> otherwise.
		 */
		private boolean isMotion(
		    final RubatoGestureEventInfo info1, final RubatoGestureEventInfo info2)
		{
			return (info2.action == MotionEvent.ACTION_MOVE) &&
			    isMotion(info1.x, info1.y, info2.x, info2.y);
		}
		
		/**
		 * Determine, using the pythagorean theorom, the distance between two
		 * points.
		 * @param coords1 one of the two points.
		 * @param coords2 the other of the two points.
		 * @return the distance between these two points.
		 */
		private float getDistance(final PointerCoords coords1, final PointerCoords coords2)
		{
			return getDistance(coords1.x, coords1.y, coords2.x, coords2.y);
		}
		
		/**
		 * Determine, using the pythagorean theorom, the distance between two
		 * points.
		 * @param x1 x of the first point.
		 * @param y1 y of the first point.
		 * @param x2 x of the second point.
		 * @param y2 y of the second point.
		 * @return the distance between these two points.
		 */
		private float getDistance(final float x1, final float y1, final float x2, final float y2)
		{
			final float xdelta = x1 - x2;
			final float ydelta = y1 - y2;
			
			return (float) Math.sqrt(xdelta * xdelta + ydelta * ydelta);
		}
		
		/**
		 * Determines if this event is a two-finger gesture to determine
		 * if its spread between those two fingeres is irreconcilably
		 * different to the inital spread to be a pinch or a spread
		 * @return <tt>true</tt> if the spread between the two fingers
		 * initially is significantly different than the current fingers'
		 * locations, <tt>false</tt> otherwise or if this gesture is NOT
		 * a two-finger gesture.
		 */
		private boolean isPinchOrSpread()
		{
			if (this.numberOfFingers == 2)
			{
				final PointerCoords coord0 = new MotionEvent.PointerCoords();
				final PointerCoords coord1 = new MotionEvent.PointerCoords();
				
				this.currentEvent.getPointerCoords(0, coord0);
				this.currentEvent.getPointerCoords(1, coord1);
				
				// The difference is taken in either direction, so both pinching and spreading by
				// the threshold count.
				return
				    (Math.abs(this.initialSpread - this.getDistance(coord0, coord1)) >=
				        theParameters.getPinchOrSpreadThresholdDistance());
			}
			
			return false;
		}
		
		/**
		 * Determines whether a drag has (readily) occurred.
		 * @return whether a drag has (readily) occurred.
		 */
		private boolean isDrag()
		{
			// Drag and flick split on the same time threshold. Movement at or after it is a drag,
			// movement before it is a flick. Motion is measured from the last posted drag entry,
			// so each drag step is incremental.
			return ((eventInfoList.size() >= 2) &&
			    (((getLastEventInfo().timestamp - getFirstEventInfo().timestamp) >= theParameters.getFlickThresholdMs()) &&
			        isMotion(getLastDragEventInfo(), getLastEventInfo()) ));
		}
		
		/**
		 * Determines whether a flick has (readily) occurred.
		 * @return whether a flick has (readily) occurred.
		 */
		private boolean isFlick()
		{
			// A flick compares the first and last entries on each axis separately, and never
			// applies during a pinch or spread.
			return ((eventInfoList.size() >= 2) && (getState() != GestureState.PINCH_SPREAD) &&
			    ((getLastEventInfo().timestamp - getFirstEventInfo().timestamp) < theParameters.getFlickThresholdMs()) &&
			    ((Math.abs(getLastEventInfo().x - getFirstEventInfo().x) >= theParameters.getFlickThresholdDistance()) ||
			        (Math.abs(getLastEventInfo().y - getFirstEventInfo().y) >= theParameters.getFlickThresholdDistance()) ));
		}
		
		/**
		 * Determines whether this event is a small-hold-drag gesture.
		 * @return whether this event is a small-hold-drag gesture.
		 */
		private boolean isHoldDrag()
		{
			// This requires a short hold first (state HOLD_QUEUED, no early motion), then a drag.
			return isShortHold() && isDrag();
		}
		
		/**
		 * @return the first event info entry at the beginning of the history
		 * for this gesture.
		 */
		private RubatoGestureEventInfo getFirstEventInfo()
		{
			return eventInfoList.get(0);
		}
		
		/**
		 * @return the entry that last produced a drag, pinch or spread, or the
		 * first entry of the history if none has yet.
		 */
		private RubatoGestureEventInfo getLastDragEventInfo()
		{
			return eventInfoList.get(lastDragEventIndex);
		}
		
		/**
		 * @return the last entry in the history for this gesture.
		 */
		private RubatoGestureEventInfo getLastEventInfo()
		{
			return eventInfoList.get(eventInfoList.size() - 1);
		}
		
		/**
		 * @return the last, previous event info for this gesture, or <tt>null</tt>
		 * if there is no previous event info.
		 */
		private RubatoGestureEventInfo getPreviousEventInfo()
		{
			// With two entries, both branches return index 0.
			switch (eventInfoList.size())
			{
				case 0:
				case 1:
					return null;
				
				case 2:
					return getFirstEventInfo();
				
				default:
					return eventInfoList.get(eventInfoList.size() - 2);
			}
		}
		
		/**
		 * Updates this gesture instances history with the specified event if
		 * the event has the same number of fingers touching the screen as the
		 * fingers for this instance.
		 * @param event the event with which to update this gesture's history.
		 */
		void update(final MotionEvent event)
		{
			if (event.getPointerCount() == numberOfFingers)
			{
				// The lock is reentrant, so processMotionEvent can call getState/setState while
				// update already holds it. The lock also keeps a scheduled run() from interleaving
				// with recording and processing.
				lock.lock();
				
				try
				{
					// Record the event.
					eventInfoList.add(new RubatoGestureEventInfo(event));
					
					// Process the event appropriately.
					processMotionEvent(event);
				}
				
				finally
				{
					lock.unlock();
				}
			}
		}
		
		
		private GestureState getState()
		{
			this.lock.lock();
			
			try
			{
				return this.state;
			}
			
			finally
			{
				this.lock.unlock();
			}
		}
		
		
		private void setState(final GestureState state)
		{
			this.lock.lock();
			
			try
			{
				this.state = state;
			}
			
			finally
			{
				this.lock.unlock();
			}
		}
		
		
		@Override
		public void run()
		{
			// run() executes on executor threads, concurrently with update() on the caller's
			// thread. Holding the lock for the whole body keeps the state and history stable while
			// a decision is made.
			lock.lock();
			
			try
			{
				// The vibration check runs on every timer firing. isHold only succeeds while the
				// state is HOLD_QUEUED, so a tap, drag or finish in the meantime suppresses it.
				if (isShortHold())
				{
					theMap.postRubatoFeedback(RubatoFeedback.VIBRATE);
				}
				
				switch (getState())
				{
					case TAP_QUEUED:
					{
						final RubatoGestureEventInfo info = getLastEventInfo();
						
						// A hold timer of the tap's down may fire first: the tap waits for the
						// double-tap window after its up.
						if (SystemClock.uptimeMillis() - info.timestamp < theParameters.getDoubleTapThresholdMs())
						{
							break;
						}
						
						finish(RubatoGesture.getTap(numberOfFingers), currentEvent,
						    info.x, info.y);
						
						break;
					}
					
					case HOLD_QUEUED:
					{
						if (isHold())
						{
							final RubatoGestureEventInfo info = getLastEventInfo();
							
							finish(RubatoGesture.getHold(numberOfFingers), currentEvent,
							    info.x, info.y);
						}
						
						else if (isTapHold())
						{
							final RubatoGestureEventInfo info = getLastEventInfo();
							
							// The state changes before posting, so the following moves are
							// reported as tap-hold drags instead of being classified again.
							setState(GestureState.TAP_HOLD_DRAG);
							
							theMap.postRubatoGesture(RubatoGesture.getTapAndHold(
							    numberOfFingers), currentEvent, info.x, info.y);
						}
						
						else
						{
							RubatoLog.v(getClass().getSimpleName(),
							    "Unhandled case. Ignoring...");
							
							dumpHistory();
						}
						
						break;
					}
				}
			}
			
			catch (final IllegalArgumentException e)
			{
				RubatoLog.w(getClass().getSimpleName(), e.getMessage());
				cancel();
			}
			
			catch (final RuntimeException e)
			{
				RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
				
				throw e;
			}
			
			finally
			{
				lock.unlock();
			}
		}
		
		
		private void processMotionEvent(final MotionEvent event)
		{
			try
			{
				this.currentEvent = event;
				
				switch (event.getAction() & MotionEvent.ACTION_MASK)
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
					{
						// Queue a check on the short hold (vibration) and on the full hold.
						setState(GestureState.HOLD_QUEUED);
						
						// The same runnable is scheduled twice. The first run, at the short-hold
						// threshold, may vibrate. The second run, at the hold threshold, may
						// declare the hold. Each run re-reads the state under the lock, so events
						// that arrive in between decide what, if anything, it does.
						theExecutor.schedule(this, theParameters.getShortHoldThresholdMs(),
						    TimeUnit.MILLISECONDS);
						
						theExecutor.schedule(this, theParameters.getHoldThresholdMs(),
						    TimeUnit.MILLISECONDS);
						
						break;
					}
					
					case MotionEvent.ACTION_MOVE:
					{
						// Motion needs two entries to compare. The entry just added is the last
						// one.
						if ((this.eventInfoList.size() >= 2))
						{
							final RubatoGestureEventInfo lastDragEvent = this.getLastDragEventInfo();
							
							if ((lastDragEvent != null) && isMotion(lastDragEvent, this.getLastEventInfo()))
							{
								switch (this.getState())
								{
									case DRAG:
									case HOLD_DRAG:
									case TAP_HOLD_DRAG:
									{
										postDrag();
										break;
									}
									
									case PINCH_SPREAD:
									{
										postPinchOrSpread();
										break;
									}
									
									default:
									{
										// Order matters: hold-drag is tested before pinch and
										// plain drag, so a qualifying hold wins.
										if (this.isHoldDrag())
										{
											this.setState(GestureState.HOLD_DRAG);
											this.postDrag();
										}
										
										else if (this.isPinchOrSpread())
										{
											this.setState(GestureState.PINCH_SPREAD);
											this.postPinchOrSpread(true);
										}
										
										else if (this.isDrag())
										{
											this.setState(GestureState.DRAG);
											this.postDrag();
										}
										
										break;
									}
								}
							}
						}
						
						break;
					}
					
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_CANCEL:
					{
						// A history that began with a down is classified as a tap, double tap,
						// flick or drag end. Otherwise only a hold-drag release, or cancelling,
						// applies.
						if (getFirstEventInfo().action == MotionEvent.ACTION_DOWN)
						{
							if (isSingleTap())
							{
								// Enqueue the single-tap for later processing.
								setState(GestureState.TAP_QUEUED);
								
								// The tap is only posted after the double-tap window. If another
								// down arrives first, the state leaves TAP_QUEUED and this run no
								// longer posts a tap.
								theExecutor.schedule(this,
								    theParameters.getDoubleTapThresholdMs(),
								    TimeUnit.MILLISECONDS);
							}
							
							else if (isDoubleTap())
							{
								setState(GestureState.DOUBLE_TAP);
								
								final RubatoGestureEventInfo info = this.getLastEventInfo();
								
								finish(RubatoGesture.getDoubleTap(numberOfFingers), this.currentEvent, info.x, info.y);
							}
							
							else if (this.isFlick())
							{
								setState(GestureState.FLICK);
								
								final RubatoGestureEventInfo first = getFirstEventInfo();
								final RubatoGestureEventInfo last = getLastEventInfo();
								
								postFlick(first.x, first.y, last.x, last.y);
								
								finish();
							}
							
							else if ((getState() == GestureState.DRAG) || (getState() == GestureState.PINCH_SPREAD))
							{
								finish();
							}
							
							else if (getState() == GestureState.HOLD_DRAG)
							{
								// A hold-drag ends by releasing the left button at the last
								// recorded position.
								finish(RubatoAction.MOUSE_LEFT_BUTTON_UP);
							}
							
							else
							{
								RubatoLog.e(getClass().getSimpleName(),
								    "Unhandled case, cancelling: " +
								    "id=" + id + "," +
								    "state=" + getState());
								
								dumpHistory();
								
								cancel();
							}
						}
						
						else if (getState() == GestureState.HOLD_DRAG)
						{
							finish(RubatoAction.MOUSE_LEFT_BUTTON_UP);
						}
						
						else if (getState() == GestureState.UNKNOWN)
						{
							// The gesture should be finished somehow (cancelled, handled, whatever).
							cancel();
						}
						
						else
						{
							RubatoLog.e(getClass().getSimpleName(),
							    "Unhandled case! " +
							    "id=" + this.id + "," +
							    "state=" + getState());
							
							dumpHistory();
							
							cancel();
						}
						
						break;
					}
				}
			}
			
			catch (final IllegalArgumentException e)
			{
				RubatoLog.w(getClass().getSimpleName(), e.getMessage());
				
				cancel();
			}
		}
		
		
		private void postFlick(final float startX, final float startY, final float endX, final float endY)
		{
			try
			{
				final RubatoSide side = getSide(startX, startY, endX, endY);
				final RubatoGesture gesture = RubatoGesture.getFlick(this.numberOfFingers, side);
				
				final float xdelta = startX - endX;
				final float ydelta = startY - endY;
				// The elapsed time comes from the uptimeMillis stamps taken when each entry was
				// recorded, not from the MotionEvent times. The speed below is distance / ms /
				// 1000 and then raised to at least 1.0. For example, 300 px in 100 ms gives 0.003,
				// so the factor becomes 1 and the flick length equals the finger's travel along
				// the chosen axis.
				final float milliseconds = getLastEventInfo().timestamp - getFirstEventInfo().timestamp;
				final float speed = (float) Math.max(Math.sqrt(xdelta * xdelta + ydelta * ydelta) / milliseconds / 1000, 1.0f);
				
				final float[] dxs;
				final float[] dys;
				int dragCount;
				
				// The flick is sent as a series of steps along one axis, each at most the move
				// threshold long. The other axis gets an empty array.
				switch (side)
				{
					case BOTTOM:
					case TOP:
					{
						// The delta is start minus end, so a positive sign means the finger moved
						// up (y) or left (x). Each step keeps that sign.
						final float sign = (ydelta >= 0) ? 1 : -1;
						float distance = Math.abs(ydelta) * speed;
						dragCount = 0;
						
						dxs = new float[dragCount];
						// There is always one more slot than whole thresholds fit into the
						// distance. For example, distance 250 with threshold 100 gives 3 steps:
						// 100, 100, 50. Because the loop below uses '>', a distance of exactly 200
						// also gives 3 steps: 100, 100, 0.
						dragCount = Math.max(0, (int) (distance / theParameters.getMoveThresholdDistance()) + 1);
						dys = new float[dragCount];
						
						if (dragCount > 0)
						{
							int idx = 0;
							
							while (distance > theParameters.getMoveThresholdDistance())
							{
								dys[idx] = theParameters.getMoveThresholdDistance() * sign;
								distance -= theParameters.getMoveThresholdDistance();
								++idx;
							}
	
							// The remainder always goes in the last slot, which the +1 above
							// reserves.
							dys[idx] = distance * sign;
						}
						
						break;
					}
					
					case LEFT:
					case RIGHT:
					{
						final float sign = (xdelta >= 0) ? 1 : -1;
						float distance = Math.abs(xdelta) * speed;
						dragCount = 0;
						
						dys = new float[dragCount];
						dragCount = Math.max(0, (int) (distance / theParameters.getMoveThresholdDistance()) + 1);
						dxs = new float[dragCount];
						
						if (dragCount > 0)
						{
							int idx = 0;
							
							while (distance > theParameters.getMoveThresholdDistance())
							{
								dxs[idx] = theParameters.getMoveThresholdDistance() * sign;
								distance -= theParameters.getMoveThresholdDistance();
								++idx;
							}
	
							dxs[idx] = distance * sign;
						}
						
						break;
					}
					
					default:
					{
						throw new IllegalArgumentException("Invalid value for enum: " + side);
					}
				}
				
				if (dragCount > 0)
				{
					// The flick is posted on the executor, so the map receives it after this call
					// returns, on a pool thread.
					theExecutor.execute(new Runnable ()
					{
						@Override
						public void run()
						{
							theMap.postRubatoGesture(
							    gesture, currentEvent, startX, startY, dxs, dys);
						}
					});
				}
			}
			
			catch (final IllegalArgumentException e)
			{
				RubatoLog.w(getClass().getSimpleName(), e.getMessage());
				
				cancel();
			}
			
			catch (final RuntimeException e)
			{
				dumpHistory();
				
				RubatoLog.e(getClass().getSimpleName(), e.getMessage(), e);
				
				throw e;
			}
			
		}
		
		/**
		 * Posts a drag event to the {@link #theMap}.
		 */
		private void postDrag()
		{
			final RubatoGestureEventInfo first = this.getFirstEventInfo();
			final RubatoGestureEventInfo lastDrag = this.getLastDragEventInfo();
			final RubatoGestureEventInfo last = this.getLastEventInfo();
			
			final RubatoGesture gesture;
			
			try
			{
				switch (getState())
				{
					case HOLD_DRAG:
					{
						gesture = RubatoGesture.getHoldDrag(numberOfFingers,
							getSide(lastDrag.x, lastDrag.y, last.x, last.y));
						
						break;
					}
					
					case TAP_HOLD_DRAG:
					{
						gesture = RubatoGesture.getTapHoldDrag(numberOfFingers,
							getSide(lastDrag.x, lastDrag.y, last.x, last.y));
						
						break;
					}
					
					case DRAG:
					{
						gesture = RubatoGesture.getDrag(numberOfFingers,
							getSide(lastDrag.x, lastDrag.y, last.x, last.y));
						
						break;
					}
					
					default:
					{
						// This is an IllegalStateException, so it is not caught below and
						// propagates to the caller.
						throw new IllegalStateException(
						    "Expected: " + GestureState.DRAG + ", " +
						    GestureState.HOLD_DRAG + ", " + "or " +
						    GestureState.TAP_HOLD_DRAG + ".  Actual: " +
						    getState());
					}
				}
				
				// The deltas are lastDrag minus last, so they are positive when the finger moved
				// left or up. They are relative to the previous posted step, while the origin
				// stays the first entry.
				theMap.postRubatoGesture(gesture, this.currentEvent,
				    first.x, first.y, new float[]{ lastDrag.x - last.x },
				    new float[]{ lastDrag.y - last.y });
				
				// The index advances only after a successful post, so the next delta starts from
				// here.
				lastDragEventIndex = this.eventInfoList.size() - 1;
			}
			
			catch (final IllegalArgumentException e)
			{
				RubatoLog.w(getClass().getSimpleName(), e.getMessage());
				this.cancel();
			}
		}
		
		
		/**
		 * Posts a pinch or a spread as appropriate to the map.
		 */
		private void postPinchOrSpread()
		{
			this.postPinchOrSpread(false);
		}
		
		
		/**
		 * Posts a pinch or a spread as appropriate to the map.
		 * @param isStart whether this pinch or spread is the start
		 * of the gesture.  If it is, then this method will cause it
		 * to be posted but with a <tt>null</tt> end-point.
		 */
		private void postPinchOrSpread(final boolean isStart)
		{
			/*
			 * First let's construct the 'source' point.  The first event info
			 * will have the source for both fingers.  If it does not, then
			 * something has gone horribly wrong.
			 */
			
			final RubatoGestureEventInfo eventInfo0 = this.getFirstEventInfo();
			final PointerCoords coords0 = new MotionEvent.PointerCoords();
			final PointerCoords coords1 = new MotionEvent.PointerCoords();
			
			// These reads assume the first entry has two pointers. numberOfFingers guarantees
			// that, since update() records only matching events.
			coords0.x = eventInfo0.xs[0];
			coords0.y = eventInfo0.ys[0];
			
			coords1.x = eventInfo0.xs[1];
			coords1.y = eventInfo0.ys[1];
			
			/*
			 * Next, we're informed by the motion event's movement (delta)
			 * from the previous event infos.  (Of course, these might be
			 * identically declared as the event info first (i.e. it's the
			 * second entry in the list).
			 */
			
			final RubatoGestureEventInfo previousEventInfo = this.getPreviousEventInfo();
			final PointerCoords prevCoords0 = new MotionEvent.PointerCoords();
			final PointerCoords prevCoords1 = new MotionEvent.PointerCoords();
			
			// Callers reach this only with at least two entries, so the previous entry is never
			// null here.
			prevCoords0.x = previousEventInfo.xs[0];
			prevCoords0.y = previousEventInfo.ys[0];
			
			prevCoords1.x = previousEventInfo.xs[1];
			prevCoords1.y = previousEventInfo.ys[1];
			
			/*
			 * We must also grab for the sake of argument the current points.
			 */
			
			final PointerCoords curCoords0 = new MotionEvent.PointerCoords();
			final PointerCoords curCoords1 = new MotionEvent.PointerCoords();
			
			this.currentEvent.getPointerCoords(0, curCoords0);
			this.currentEvent.getPointerCoords(1, curCoords1);
			
			/*
			 * Use the current points' change in distance to determine a pinch or
			 * a spread.  If the spread decreases, then we have a pinch.  If the
			 * spread increases, then a spread.
			 */
			
			final RubatoGesture gesture = (this.getDistance(curCoords0, curCoords1) < this.getDistance(prevCoords0, prevCoords1)) ?
			    RubatoGesture.PINCH_2F : RubatoGesture.SPREAD_2F;
			
			if (!isStart)
			{
				theMap.postRubatoGesture(gesture, this.currentEvent,
				    eventInfo0.x, eventInfo0.y, coords0, coords1,
				    curCoords0, curCoords1);
			}
			
			else
			{
				// The start post carries null end points. Later posts carry the current pointer
				// positions.
				theMap.postRubatoGesture(gesture, this.currentEvent,
				    eventInfo0.x, eventInfo0.y, coords0, coords1,
				    null, null);
			}
			
			// Like postDrag, this marks the reference point for the next motion test.
			this.lastDragEventIndex = this.eventInfoList.size() - 1;
		}
		
		
		/**
		 * Returns the side that the drag most resembles.
		 * @param startX the starting x-coordinate.
		 * @param startY the starting y-coordinate.
		 * @param endX the ending x-coordinate
		 * @param endY the ending y-coordinate.
		 * @return the side corresponding to the drag path.
		 */
		private RubatoSide getSide(
		    final float startX, final float startY, final float endX, final float endY)
		{
			// Ties go to the horizontal sides. Equal start and end points yield LEFT.
			if (Math.abs(endX - startX) >= Math.abs(endY - startY))
			{
				return (startX >= endX) ? RubatoSide.LEFT : RubatoSide.RIGHT;
			}
			
			return (startY >= endY) ? RubatoSide.TOP : RubatoSide.BOTTOM;
		}
		
		
		private void finish()
		{
			RubatoLog.v(getClass().getSimpleName(),
			    "Finishing gesture, " + "id=" + id + "," + "state=" + getState());
			
			setState(GestureState.FINISHED);
		}
		
		private void dumpHistory()
		{
			int idx = 0;
			for (final RubatoGestureEventInfo info : this.eventInfoList)
			{
				RubatoLog.v(getClass().getSimpleName(), idx + ": " + info.toString());
				++idx;
			}
		}
		
		
		private void finish(
		    final RubatoGesture gesture, final MotionEvent event, final float x, final float y,
		    final Object... args)
		{
			// The state is set before posting, so onMotion sees a finished gesture even while the
			// map handles the post.
			this.finish();
			theMap.postRubatoGesture(gesture, event, x, y, args);
		}
		
		
		private void finish(final RubatoAction action)
		{
			this.finish();
			
			theMap.postRubatoAction(action, this.currentEvent,
			    this.getLastEventInfo().x, this.getLastEventInfo().y);
		}
		
		void cancel()
		{
			RubatoLog.v(getClass().getSimpleName(),
			    "Cancelling gesture: " + "id=" + id + "," + "state=" + getState());
			
			this.setState(GestureState.CANCELLED);
		}
		
		boolean isCancelled()
		{
			return getState() == GestureState.CANCELLED;
		}
		
		boolean isFinished()
		{
			return getState() == GestureState.FINISHED;
		}
		
		int getNumberOfFingers()
		{
			return this.numberOfFingers;
		}
	}
}

package com.renvinor.ui;

import com.renvinor.touchhandlers.TouchHandler;

/**
 * A small state machine class that is used to detect different click gestures.
 *
 */
public class ClickThread extends Thread {
	/**
	 * Travel limits apply to the summed |dx| + |dy| over all move events: 12 while one pointer is
	 * down, 15 while two are.
	 */
	private static final int MAX_TRAVEL = 12;
	private static final int MAX_JITTER_TRAVEL = 15;
	/**
	 * Delays are in milliseconds and all count from init(), not from each pointer event. Long
	 * press and the double-tap window both end 400 ms after init; the dual-pointer window starts
	 * at 100 ms and dual click ends at 400 ms.
	 */
	private static final int LONG_TAP_FIRST_DELAY = 400;
	private static final int LONG_TAP_SECOND_DELAY = 400;
	private static final int TOUCH_JITTER_DELAY = 100;
	private static final int TOUCH_JITTER_DELAY2 = 300;
	// State variables
	private volatile int gestureState;
	private int pointerCount;
	private long longPressDeadline;
	private long doubleClickDeadline;
	private long dualPointerWindowStart;
	private long dualClickDeadline;
	// Finger/pen coordinates
	private float pointer1X;
	private float pointer1Y;
	private float pointer1Travel;
	private float pointer2X;
	private float pointer2Y;
	private float pointer2Travel;
	/**
	 * These flags are volatile because the pointer methods and the polling loop in run() read and
	 * write them from different threads.
	 */
	private volatile boolean gestureEnded;
	private volatile boolean gestureAccepted;
	private volatile boolean running;
	private TouchHandler touchHandler;

	/**
	 * Construct a new ClickThread.
	 */
	public ClickThread() {
		super("ClickThread");
		setPriority(MIN_PRIORITY);
		// The thread starts here and idles in run() until init() sets running.
		start();
	}

	/**
	 * Sets the current touch handler.
	 * 
	 * @param touchHandler the touch handler to set
	 */
	public void setTouchHandler(final TouchHandler touchHandler) {
		this.touchHandler = touchHandler;
	}

	/**
	 * (Re)initialize ClickThread, so that it can be used again.
	 */
	public void init() {
		longPressDeadline = System.currentTimeMillis() + LONG_TAP_FIRST_DELAY;
		doubleClickDeadline = System.currentTimeMillis()
				+ LONG_TAP_SECOND_DELAY;
		dualPointerWindowStart = System.currentTimeMillis()
				+ TOUCH_JITTER_DELAY;
		dualClickDeadline = dualPointerWindowStart + TOUCH_JITTER_DELAY2;
		// State codes: 1 one pointer down, 2 one pointer lifted, 3 two pointers down.
		gestureState = 1;
		pointerCount = 0;
		pointer1Travel = 0;
		pointer2Travel = 0;
		gestureEnded = false;
		gestureAccepted = false;
		// Set last, so the fields written above are visible to run() once it reads running as
		// true.
		running = true;
	}
	
	/**
	 * Check if click detection is running.
	 * @return If the click detection is running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Register pointer 1 touch-down event.
	 * 
	 * @param pointer1X x coordinate of the pointer that was touched
	 * @param pointer1Y y coordinate of the pointer that was touched
	 */
	public void pointer1Down(float pointer1X, float pointer1Y) {
		pointerCount++;
		this.pointer1X = pointer1X;
		this.pointer1Y = pointer1Y;
		if (gestureState == 2) {
			// Single tap after single tap -> double tap
			gestureEnded = true;
		}
	}

	/**
	 * Register pointer 1 movement event.
	 * 
	 * @param pointer1X x coordinate of the pointer that was moved
	 * @param pointer1Y y coordinate of the pointer that was moved
	 */
	public void pointer1Moved(float pointer1X, float pointer1Y) {
		if (gestureEnded) {
			return;
		}
		// Travel is path length, not displacement: moving 7 right then 7 back adds 14 and counts
		// as a drag.
		pointer1Travel += Math.abs(pointer1X - this.pointer1X);
		pointer1Travel += Math.abs(pointer1Y - this.pointer1Y);
		this.pointer1X = pointer1X;
		this.pointer1Y = pointer1Y;
		
		if (gestureState == 1) {
			// In "single pointer down" state
			if (pointer1Travel >= MAX_TRAVEL) {
				// Signal drag events
				gestureEnded = true;
				gestureAccepted = true;
			}
		} else if(gestureState == 3) {
			// In "dual pointer down" state
			if (pointer1Travel >= MAX_JITTER_TRAVEL) {
				// A drag in this state needs both pointers still touching; with one lifted, the
				// gesture waits for the deadline.
				if(pointerCount == 2){
					// Signal drag events
					gestureEnded = true;
					gestureAccepted = true;
				 }
			}
		} 
	}

	/**
	 * Register pointer 1 touch-up (finger/pen lift) event.
	 */
	public void pointer1Up() {
		pointerCount--;
		// In state 3, lifting the last pointer ends the gesture with gestureAccepted still false,
		// which run() reports as a dual click.
		if (gestureState == 1) {
			// In "mouse down" state
			gestureState = 2;
		} else if (gestureState == 3) {
			// In "dual pointer down" state
			if (pointerCount == 0) {
				// Both pointers were touched and then released -> dual click
				gestureEnded = true;

			} else if (pointerCount == 1) {
				// Set the non-released pointer to pointer 1
				pointer1X = pointer2X;
				pointer1Y = pointer2Y;
			}
		}
	}

	/**
	 * Register pointer 2 touch-down event.
	 * 
	 * @param pointer2X x coordinate of the pointer that was touched
	 * @param pointer2Y y coordinate of the pointer that was touched
	 */
	public void pointer2Down(float pointer2X, float pointer2Y) {
		// Counted even after the gesture ended, so pointer2Up keeps pointerCount balanced.
		pointerCount++;
		if(gestureEnded){
			return;
		}
		this.pointer2X = pointer2X;
		this.pointer2Y = pointer2Y;
		// Any second pointer moves to state 3, even after the first pointer was lifted.
		gestureState = 3;
		// A second pointer arriving more than 100 ms after init starts a dual-pointer gesture at
		// once. An earlier one waits for a drag, both lifts, or the 400 ms deadline.
		if (System.currentTimeMillis() > dualPointerWindowStart) {
			// Signal dual pointer start
			gestureEnded = true;
			gestureAccepted = true;
		}
	}

	/**
	 * Register pointer 2 movement event.
	 * 
	 * @param pointer2X x coordinate of the pointer that was moved
	 * @param pointer2Y y coordinate of the pointer that was moved
	 */
	public void pointer2Moved(float pointer2X, float pointer2Y) {
		if(gestureEnded){
			return;
		}
		pointer2Travel += Math.abs(pointer2X - this.pointer2X);
		pointer2Travel += Math.abs(pointer2Y - this.pointer2Y);
		this.pointer2X = pointer2X;
		this.pointer2Y = pointer2Y;
		// In "dual pointer down" state
		if ((gestureState == 3) && (pointer2Travel >= MAX_JITTER_TRAVEL) && (pointerCount == 2)) {
			// Signal drag events 
			gestureEnded = true;
			gestureAccepted = true;
		}
	}

	/**
	 * Register pointer 2 touch-up (finger/pen lift) event.
	 */
	public void pointer2Up() {
		pointerCount--;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// Never exits; between gestures it yields while running is false. touchHandler must be set
		// before a gesture ends.
		while (true) {
			if (running) {
				// Busy-wait until the gesture has ended
				while (!gestureEnded) {
					// Check timeout events
					final long now = System.currentTimeMillis();
					switch (gestureState) {
						case 1: // Single pointer down
							if (now >= longPressDeadline) {
								gestureEnded = true;
							}
							break;
						case 2: // Single pointer up
							if (now >= doubleClickDeadline) {
								gestureEnded = true;
								gestureAccepted = true;
							}
							break;
						case 3: // Dual pointer down
							if (now >= dualClickDeadline) {
								gestureEnded = true;
								gestureAccepted = true;
							}
							break;
						default:
							break;
					}
					yield();
				}
				// Outcome by state and gestureAccepted: 1 gives drag or long click, 2 gives click
				// or double click, 3 gives one- or two-pointer drag or dual click.
				switch (gestureState) {
					case 1:
						if (gestureAccepted) {
							// Pointer moved too far, treat as drag
							touchHandler.singlePointer(pointer1X, pointer1Y);
							running = false;
							break;
						} else {
							// Pointer was held down long enough -> long click
							touchHandler.longClick(pointer1X, pointer1Y);
							running = false;
							break;
						}
					case 2:
						if (gestureAccepted) {
							// No second tap in time -> single click
							touchHandler.click(pointer1X, pointer1Y);
							running = false;
							break;
						} else {
							touchHandler.doubleClick(pointer1X, pointer1Y);
							running = false;
							break;
						}
					case 3:
						if (gestureAccepted) {
							// Continue with one or two pointers
							if (pointerCount == 1) {
								// for the first pointer finger 
								touchHandler.singlePointer(pointer1X, pointer1Y);
							} else if (pointerCount >= 2) {
								// for the two first pointer fingers
								touchHandler.dualPointer(pointer1X, pointer1Y,
										pointer2X, pointer2Y);
							}
							running = false;
							break;
						} else {
							touchHandler.dualClick();
							running = false;
							break;
						}
					default:
						break;
				}
			} else {
				yield();
			}
		}
	}
}

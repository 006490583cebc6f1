package com.briberia.adapter.vroom.proxy;

import java.awt.AWTException;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shares the mouse pointer between several heads.
 * 
 * One robot delegate is instantiated per head. Mouse moves on a delegate are only
 * recorded; a time-slicing thread gives each delegate in turn the chance to really
 * move the mouse cursor on the screen.
 * 
 * A delegate whose recorded position is its hide point is skipped, unless it is the
 * one that currently owns the mouse cursor or no delegate owns it yet.
 * While a mouse button is pressed, only the delegate that pressed it may move the cursor.
 * 
 * Keyboard events are still handled independently per display.
 */
public class MultiRobotManager extends Thread {
	
	private static final Log log = LogFactory.getLog(MultiRobotManager.class);
	
	/**
	 * Time in ms each robot has to move (or not) the mouse pointer on the screen
	 */
	private static final int TIME_SLICING_DELAY = Integer.getInteger("com.briberia.adapter.vroom.proxy.MultiRobotManager.sliceTime", 17);
	
	/**
	 * Delegate for one head. mouseMove only records the position. The real pointer moves only in
	 * reallyMoveMouse, mousePress and mouseRelease, and all three hold the lock on the shared
	 * mousePosition.
	 */
	private class RobotDelegate extends RobotFacade {

		private Point screenMousePosition = new Point();
		private Point hidePoint = new Point();
		private final String robotDelegateName;
		
		public RobotDelegate(HeadInfo headInfo) throws AWTException {
			super(headInfo.getGraphicsDevice());
			
			// both head number and display name are needed to uniquely identify the head
			hidePoint = headInfo.getHidePoint();
			robotDelegateName = headInfo.getHeadNumber() + " on " + headInfo.getDisplayName(); 
		}
		
		@Override
		public synchronized String toString() {
			return "RobotDelegate[ head " + robotDelegateName + ", hidePoint=" + hidePoint + "]";
		}

		public void setHidePoint(Point hidePoint) {
			this.hidePoint = new Point(hidePoint);
		}
		
		@Override
		public void mouseMove(int x, int y) {
			screenMousePosition.setLocation(x, y);
		}
		
		public boolean shouldBeHidden() {
			boolean ret = screenMousePosition.equals(hidePoint);
			
			if(log.isDebugEnabled() && ret)
				log.debug("mouse should be hidden for " + this);
			
			return ret;
		}

		@Override
		public void mousePress(int buttons) {
			// Only the first delegate to press while no button is held gets the press; presses
			// from other heads are dropped until it releases. The pointer is first moved to this
			// head's recorded position so the press lands there.
			synchronized(mousePosition) {
				if(mousePressedRobotDelegate == null) {
					mousePressedRobotDelegate = this;
					super.mouseMove(screenMousePosition.x, screenMousePosition.y);
					super.mousePress(buttons);
					if(log.isDebugEnabled())
						log.debug("mouse has been pressed on " + this);
				}
			}
		}

		@Override
		public void mouseRelease(int buttons) {
			synchronized(mousePosition) {
				// A release from a delegate that did not press is ignored. Clearing
				// mousePressedRobotDelegate lets the other heads move the pointer again.
				if(mousePressedRobotDelegate == this) {
					super.mouseMove(screenMousePosition.x, screenMousePosition.y);
					super.mouseRelease(buttons);
					if(log.isDebugEnabled())
						log.debug("mouse has been released on " + this);
					mousePressedRobotDelegate = null;
				}
			}
		}

		/**
		 * Called by {@link MultiRobotManager} timer once per time slice.
		 * Depending on the {@link RobotDelegate#shouldBeHidden() shouldBeHidden()} implementation,
		 * the (invisible) mouse cursor is really moved or not on the screen.
		 */
		public void reallyMoveMouse() {
			synchronized(mousePosition) {
				if(mousePressedRobotDelegate == null || mousePressedRobotDelegate == this) {
					int x = screenMousePosition.x;
					int y = screenMousePosition.y;
					
					// When this delegate already owns the pointer and its position is unchanged,
					// no move is issued, so an idle head does not repeat the same move every
					// slice.
					if(mouseCurrentRobotDelegate != this || x != mousePosition.x || y != mousePosition.y) {
						super.mouseMove(x, y);
						if(log.isDebugEnabled()) {
							log.debug("Mouse moved to (" + x + ", " + y + ") on " + this);
							log.debug("***State is: mousePressedRobotDelegate=" + mousePressedRobotDelegate + ", mouseCurrentRobotDelegate=" + mouseCurrentRobotDelegate + ", previous mouse position=" + mousePosition);
						}
						mousePosition.setLocation(x, y);
						mouseCurrentRobotDelegate = this;
					}
				}
			}
		}
	}

	private static MultiRobotManager instance = null;
	
	private Map<Integer, RobotDelegate> delegateMap = new Hashtable<Integer,RobotDelegate>(2);
	/**
	 * Indexed by head number and grown on demand in getRobot.
	 */
	private RobotDelegate realRobots[] = new RobotDelegate[0];
	
	private RobotDelegate mouseCurrentRobotDelegate;
	private RobotDelegate mousePressedRobotDelegate;
	private Point mousePosition = new Point();

	private MultiRobotManager() {
		super("MultiMouse manager Thread");
		mouseCurrentRobotDelegate = null;
		mousePressedRobotDelegate = null;
		// Daemon, so this endless loop never keeps the JVM alive.
		setDaemon(true);
		setPriority(Thread.NORM_PRIORITY + 1);
		start();
	}

	public static MultiRobotManager getInstance() {
		if(instance == null) {
			instance = new MultiRobotManager();
		}
		return instance;
	}
	
	public RobotI getRobot(HeadInfo headInfo) throws AWTException {
		Integer key = headInfo.getHeadID();
		RobotDelegate robot = delegateMap.get(key);
		if(robot == null) {
			
			robot = new RobotDelegate(headInfo);
			delegateMap.put(key, robot);
			
			// add it to realRobots
			int headNumber = headInfo.getHeadNumber();
			// The array is grown to headNumber + 1. For example, head 2 registered first on the
			// empty array gives length 3.
			if (headNumber >= realRobots.length) {
				RobotDelegate newRealRobots[] = new RobotDelegate[headNumber+1];
				System.arraycopy(realRobots, 0, newRealRobots, 0, realRobots.length);
				realRobots = newRealRobots;
			}
			realRobots[headNumber] = robot;
		}
		// The hide point is refreshed on every call, also for a delegate that already exists.
		robot.setHidePoint(headInfo.getHidePoint());
		return robot;
	}

	@Override
	public void run() {
		int timerScreenIndex = -1;
		
		for(;;) {
			timerScreenIndex++;
			
			// The array reference is read once, so a replacement by getRobot during this slice
			// cannot change the length under the index.
			final RobotDelegate localRobots[] = realRobots;
			final int localRobotCount = localRobots.length;
			// Round robin over the heads. With no delegates the index stays 0 and nothing is
			// moved.
			if(timerScreenIndex >= localRobotCount) {
				timerScreenIndex = 0;
			}
			if(timerScreenIndex < localRobotCount && localRobots[timerScreenIndex] != null) {
				final RobotDelegate nextDelegate = localRobots[timerScreenIndex];
				// A head sitting on its hide point is skipped unless it owns the pointer or nobody
				// owns it yet.
				if (nextDelegate == mouseCurrentRobotDelegate || !nextDelegate.shouldBeHidden() || mouseCurrentRobotDelegate == null) {
					nextDelegate.reallyMoveMouse();
				}
			}
			
			// Interruption does not end the loop.
			try {
				// Each head gets a turn every heads × slice ms. For example, 3 heads at the
				// default 17 ms gives 51 ms.
				Thread.sleep(TIME_SLICING_DELAY);
			} catch (InterruptedException e) {
				// silently ignore
			}
		}
	}
}

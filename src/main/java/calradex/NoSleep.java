/*
 * Runs as a thread that compares pointer positions two minutes apart and, when they match, moves
 * the pointer one pixel. startOrStop keeps at most one instance running, following the noSleep
 * setting.
 */
package calradex;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Robot;

import calradex.domain.Settings;

/**
 * Keeps the system from going to sleep by nudging the mouse pointer one pixel whenever it has not moved for two
 * minutes.
 */
public class NoSleep extends InterruptibleThread {
	public static volatile NoSleep instance;
	/**
	 * Flipped after each nudge, so the pointer goes back and forth instead of drifting, for
	 * example from x 500 to 501 and then back to 500.
	 */
	boolean moveLeft;
	int x;
	int y;

	public NoSleep() {
		super("NoSleep", false);
	}

	/**
	 * Stores the current position and returns true only when it differs from the previous reading.
	 */
	private boolean readMouse() {
		int previousX = this.x;
		int previousY = this.y;

		PointerInfo pointerInfo = MouseInfo.getPointerInfo();
		Point point = pointerInfo.getLocation();
		this.x = (int) point.getX();
		this.y = (int) point.getY();
		if (previousX == x && previousY == y) {
			return false;
		}

		return true;
	}

	@Override
	public void loopImpl() throws Exception {
		// This first reading sets the baseline for the two-minute comparison.
		readMouse();
		Thread.sleep(120000);
		if (!readMouse()) {// no movement
			int newX = moveLeft ? x - 1 : x + 1;
			Robot robot = new Robot();
			robot.mouseMove(newX, y);
			moveLeft = !moveLeft;
		}
	}

	/**
	 * Synchronized so that concurrent calls cannot start two threads or stop one while it is being
	 * created.
	 */
	public static synchronized void startOrStop(Settings settings) {
		if (settings.noSleep) {
			if (instance == null) {
				instance = new NoSleep();
				instance.start();
			}
		} else {
			if (instance != null) {
				instance.stopAndWait(1000);
			}
			instance = null;
		}
	}
}

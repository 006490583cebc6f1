package com.briberia.adapter.vroom.proxy;

/**
 * Common interface for the robots handed out by {@link RobotFactory}.
 */
public interface RobotI {

	public void setAutoDelay(int i);

	public void setAutoWaitForIdle(boolean b);

	/**
	 * Under MultiRobotManager this only records the position; the pointer moves on a later time
	 * slice.
	 */
	public void mouseMove(int x, int y);

	public void mousePress(int buttons);

	public void mouseRelease(int buttons);

	public void keyPress(int keyCode);

	public void keyRelease(int keyCode);

	public void keyboardEvent(int keyCode, byte modifiers);

	public boolean keyboardEvent(char keyChar);

}

/*
 * Hands out a RobotI per head: a MultiRobotManager delegate that shares the mouse pointer, or a
 * plain RobotFacade when the system property turns that off.
 */
package com.briberia.adapter.vroom.proxy;

import java.awt.AWTException;

public class RobotFactory {

	/** System property that allows you to disable the multi robot feature. */
	private static final String DEACTIVATE_MULTI_ROBOT_KEY = "com.briberia.adapter.vroom.proxy.deactivateMultiRobot";
	private static final boolean useMultiRobot;
	
	static {
		useMultiRobot = !Boolean.getBoolean(DEACTIVATE_MULTI_ROBOT_KEY);
	}
	
	public static RobotI getRobot(HeadInfo headInfo) {
		try {
			if (useMultiRobot) {
				return MultiRobotManager.getInstance().getRobot(headInfo);
			}
			else
			{
				return new RobotFacade(headInfo.getGraphicsDevice());
			}
		}
		catch (AWTException e) {
			// An AWTException from either path yields null, so callers must check the result.
			return null;
		}
	}
}

package com.briberia.adapter.vroom.proxy;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * A {@link Robot} on one screen device, which also types key codes with their
 * modifiers and single characters.
 */
public class RobotFacade extends Robot implements RobotI {

	/** Modifier bits as sent by Vroom (the AWT InputEvent masks) and the keys they hold down. */
	private static final int[][] MODIFIER_KEYS = {
		{ InputEvent.SHIFT_MASK, KeyEvent.VK_SHIFT },
		{ InputEvent.CTRL_MASK, KeyEvent.VK_CONTROL },
		{ InputEvent.META_MASK, KeyEvent.VK_META },
		{ InputEvent.ALT_MASK, KeyEvent.VK_ALT },
		{ InputEvent.ALT_GRAPH_MASK, KeyEvent.VK_ALT_GRAPH },
	};

	public RobotFacade(GraphicsDevice screen) throws AWTException {
		super(screen);
	}

	/**
	 * Presses the modifier keys of the mask, types the key and releases the
	 * modifiers in reverse order.
	 */
	public void keyboardEvent(int keyCode, byte modifiers) {
		for (int[] modifier : MODIFIER_KEYS) {
			if ((modifiers & modifier[0]) != 0) {
				keyPress(modifier[1]);
			}
		}
		try {
			keyPress(keyCode);
			keyRelease(keyCode);
		} finally {
			for (int i = MODIFIER_KEYS.length - 1; i >= 0; i--) {
				if ((modifiers & MODIFIER_KEYS[i][0]) != 0) {
					keyRelease(MODIFIER_KEYS[i][1]);
				}
			}
		}
	}

	/**
	 * Types one character; an upper-case letter is typed with Shift.
	 *
	 * @return false when the character has no key on this keyboard
	 */
	public boolean keyboardEvent(char keyChar) {
		int keyCode = KeyEvent.getExtendedKeyCodeForChar(keyChar);
		if (keyCode == KeyEvent.VK_UNDEFINED) {
			return false;
		}
		try {
			keyboardEvent(keyCode, (byte) (Character.isUpperCase(keyChar) ? InputEvent.SHIFT_MASK : 0));
			return true;
		} catch (IllegalArgumentException e) {
			// no key of the keyboard map gives this character
			return false;
		}
	}
}

package com.briberia.icontrol.common.gui;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Gives the screens access to the system clipboard.
 */
public class ClipboardManager {
	private static final ClipboardManager instance = new ClipboardManager();

	private ClipboardManager() {
	}

	public static ClipboardManager get() {
		return instance;
	}

	/**
	 * Puts the text on the system clipboard, replacing what it held.
	 */
	public void setContent(String text) {
		StringSelection selection = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}
}

package com.briberia.adapter.parser.dtvcc.model.window;

import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenAttributes;
import com.briberia.adapter.parser.dtvcc.model.window.attribute.PenColor;
import com.briberia.monako.data.types.TextModelChangeListener;

import java.util.Arrays;

/**
 * The Model of the DTVCC windows
 */
public final class WindowsModel {

    /**
     * Window IDs run from 0 to 7, and every slot-indexed method relies on this bound.
     */
    public static final int WINDOW_COUNT = 8;

    /**
     * A null slot means no window with that ID exists.
     */
    private final Window[] windows;
    /**
     * This is either null or the same instance held in one of the slots. While it is null, the
     * current-window methods below do nothing.
     */
    private Window currentWindow;

    private WindowsModelChangeListener changeListener;

    /**
     * Ctor
     */
    public WindowsModel() {
        windows = new Window[WINDOW_COUNT];
    }

    /**
     * updates this model with the information from another model
     * @param origin
     */
    public synchronized void update(WindowsModel origin) {
        // The copy runs while holding both this model's monitor and origin's monitor.
        synchronized(origin) {
            for(int windowID=0; windowID < WINDOW_COUNT; windowID++) {
                
                // A slot that is empty in origin is emptied here and notifies even if it was
                // already empty, so each absent window yields one onModelChanged call.
                if( origin.getWindow(windowID) == null ) {
                    // original windows does not to exist any more
                    // so this window has to be deleted
                    windows[windowID] = null;
                    modelChanged();
                }
                else if( getWindow(windowID) == null ) {
                    // window does not exist in this model
                    // but exists in the original -> create it
                    createWindow(windowID);
                    // update the window content
                    getWindow(windowID).update(origin.getWindow(windowID));
                    // createWindow already notified once, so a newly created slot produces two
                    // onModelChanged calls.
                    modelChanged();
                }
                else {
                    // window exists in both models
                    // update the window content
                    getWindow(windowID).update(origin.getWindow(windowID));
                }
            }
            // currentWindow is always reassigned from origin here, so it never keeps a reference
            // to a window the loop removed.
            if( origin.getCurrentWindow() == null ) {
                // current window is null in the original
                // -> set it null in this model
                currentWindow = null;
            }
            else {
                // choose the same window as current
                // that was current in the original
                setCurrentWindow(origin.getCurrentWindow().getWindowId());
            }
        }
    }

    /**
     * returns the specified window
     * @param windowID
     * @return
     */
    public final Window getWindow(int windowID) {
        // The asserts run only with assertions enabled. Otherwise an ID outside 0 to 7 fails with
        // ArrayIndexOutOfBoundsException at the array access.
        assert windowID >= 0;
        assert windowID < WINDOW_COUNT;

        return windows[windowID];
    }

    /**
     * creates a new window with the specified windowID,
     * replacing any window already using it
     * @param windowID
     */
    public final void createWindow(int windowID) {
        assert windowID >= 0;
        assert windowID < WINDOW_COUNT;

        {
            // The listener is bound to this exact instance, so events from this window always name
            // the window that raised them.
            windows[windowID] = new Window(windowID);
            windows[windowID].setChangeListener(new WindowChangeListener(windows[windowID]));
        }
        modelChanged();
    }

    /**
     * deletes the specified window
     * @param windowID
     */
    public final void deleteWindow(int windowID) {
        assert windowID >= 0;
        assert windowID < WINDOW_COUNT;

        // The current window is cleared by identity before the slot is emptied. With the order
        // reversed, getWindow would return null and the stale current window would survive.
        if( currentWindow == getWindow(windowID) ) {
            currentWindow = null;
        }
        windows[windowID] = null;
        modelChanged();
    }

    /**
     * clears the content of the specified window
     * @param windowID
     */
    public final void clearWindow(int windowID) {
        assert windowID >= 0;
        assert windowID < WINDOW_COUNT;

        // Clear, display, hide and toggle do nothing for an empty slot, and none of them calls
        // modelChanged here.
        if( windows[windowID] != null ) {
            windows[windowID].clear();
        }
    }

    /**
     * sets the visibility of the specified window to TRUE
     * @param windowID
     */
    public final void displayWindow(int windowID) {
        assert windowID >= 0;
        assert windowID < WINDOW_COUNT;

        if( windows[windowID] != null ) {
            windows[windowID].setVisible(true);
        }
    }

    /**
     * sets the visibility of the specified window to FALSE
     * @param windowID
     */
    public final void hideWindow(int windowID) {
        assert windowID >= 0;
        assert windowID < WINDOW_COUNT;

        if( windows[windowID] != null ) {
            windows[windowID].setVisible(false);
        }
    }

    /**
     * toggles the visibility of the specified window
     * @param windowID
     */
    public final void toggleWindow(int windowID) {
        assert windowID >= 0;
        assert windowID < WINDOW_COUNT;

        if( windows[windowID] != null ) {
            boolean state = windows[windowID].isVisible();
            windows[windowID].setVisible(!state);
        }
    }

    /**
     * returns TRUE if the specified windowID is used in this model
     * @param windowID
     * @return
     */
    public final boolean windowExist(int windowID) {
        assert windowID >= 0;
        assert windowID < WINDOW_COUNT;

        if( windows[windowID] == null )
            return false;
        else
            return true;
    }

    /**
     * deletes all windows
     */
    public final void reset() {
        // The current window is dropped too, so no reference to a removed window remains.
        Arrays.fill(windows, null);
        currentWindow = null;
        modelChanged();
    }

    /**
     * sets the current window
     * @param windowID
     */
    public final void setCurrentWindow(int windowID) {
        // An ID without a window clears the current window instead of keeping the previous one.
        if( windowExist(windowID) )
            currentWindow = getWindow(windowID);
        else
            currentWindow = null;
    }

    /**
     * returns the current window
     * @return
     */
    public final Window getCurrentWindow() {
        return currentWindow;
    }
    
    /**
     * sets the Style of the current window
     * @param windowStyle
     */
    public final void setCurrentWindowStyle(WindowStyle windowStyle) {
        if( currentWindow != null ) {
            currentWindow.setWindowStyle(windowStyle);
        }
    }
    
    /**
     * sets the PenAttributes of the current window
     * @param penAttributes
     */
    public final void setCurrentPenAttributes(PenAttributes penAttributes) {
        if( currentWindow != null ) {
            currentWindow.setCurrentPenAttributes(penAttributes);
        }
    }
    
    /**
     * sets the PenColor of the current window
     * @param penColor
     */
    public final void setCurrentPenColor(PenColor penColor) {
        if( currentWindow != null ) {
            currentWindow.setCurrentPenColor(penColor);
        }
    }
    
    /**
     * sets the Pen location of the current window
     * @param row
     * @param column
     */
    public final void setCurrentPenLocation(int row, int column) {
        if( currentWindow != null ) {
            currentWindow.setPenLocation(row, column);
        }
    }
    
    /**
     * appends a character to the current window
     * @param c
     */
    public final void addCharacterToCurrentWindow(char c) {
        if( currentWindow != null ) {
            currentWindow.append(c);
        }
    }
    
    /**
     * invokes newLine() on the current window
     */
    public final void newLineCurrentWindow() {
        if( currentWindow != null ) {
            currentWindow.newLine();
        }
    }
    
    /**
     * invokes clearLine() on the current window
     */
    public final void clearLineCurrentWindow() {
        if( currentWindow != null ) {
            currentWindow.clearLine();
        }
    }
    
    /**
     * invokes backspace() on the current window
     */
    public final void backspaceCurrentWindow() {
        if( currentWindow != null ) {
            currentWindow.backspace();
        }
    }

    
    public WindowsModelChangeListener getChangeListener() {
        return changeListener;
    }

    /**
     * sets the ChangeListener and invokes modelChanged()
     * @param changeListener
     */
    public void setChangeListener(WindowsModelChangeListener changeListener) {
        this.changeListener = changeListener;
        // This fires at once so a newly set listener is told to read the current state. Passing
        // null just stops notifications.
        modelChanged();
    }

    /**
     * invokes modelChanged() on the change listener if it was set
     */
    public void modelChanged() {
        // Every notification method here does nothing while no listener is set.
        if( changeListener != null ) {
            changeListener.onModelChanged();
        }
    }

    /**
     * invokes windowChanged() on the change listener if it was set
     */
    public void windowChanged(Window window) {
        if( changeListener != null ) {
            changeListener.onWindowChanged(window);
        }
    }

    public void rowChanged(Window window, int row) {
        if( changeListener != null ) {
            changeListener.onRowChanged(window, row);
        }
    }

    public void rowAppended(Window window, int row, int index, int length) {
        if( changeListener != null ) {
            changeListener.onRowAppended(window, row, index, length);
        }
    }

    
    public void penRowChanged(Window window, int row) {
        if( changeListener != null ) {
            changeListener.onPenRowChanged(window, row);
        }
    }

    public void penRowAppended(Window window, int row, int index, int length) {
        if( changeListener != null ) {
            changeListener.onPenRowAppended(window, row, index, length);
        }
    }

    /**
     * inner class handles changes in the Window instances
     */
    private final class WindowChangeListener implements TextModelChangeListener {

        /**
         * Adapts the per-window callbacks, which carry no window, into WindowsModelChangeListener
         * calls that name the window. A window's own onModelChanged becomes onWindowChanged, not a
         * model-level change.
         */
        private final Window window;

        public WindowChangeListener(Window window) {
            this.window = window;
        }

        public void onModelChanged() {
            windowChanged(window);
        }

        public void onRowAppended(int index, int offs, int len) {
            rowAppended(window, index, offs, len);
        }

        public void onRowChanged(int index) {
            rowChanged(window, index);
        }

        public void onPenRowAppended(int index, int offs, int len) {
            penRowAppended(window, index, offs, len);
        }

        public void onPenRowChanged(int index) {
            penRowChanged(window, index);
        }

    }

	public boolean isNotEmpty() {
		// Only visible windows count, so text in hidden windows alone gives false.
		for (int i = 0; i < WindowsModel.WINDOW_COUNT; i++) {
			Window wnd = getWindow(i);
			if (wnd != null && wnd.isVisible() && wnd.isNotEmpty() ) {
				return true;
			}
		}
		return false;
	}
    
}

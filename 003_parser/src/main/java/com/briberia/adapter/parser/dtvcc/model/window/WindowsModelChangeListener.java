package com.briberia.adapter.parser.dtvcc.model.window;

/**
 * onModelChanged reports structural changes: a window created or deleted, a reset, or a new
 * listener. Changes inside one window arrive through onWindowChanged and the row callbacks.
 */
public interface WindowsModelChangeListener {

    /**
     * called if there are some changes in the model
     */
    void onModelChanged();

    /**
     * called if there are some changes in a window
     * @param window
     */
    void onWindowChanged(Window window);

    /**
     * called if the content of a special row changes
     * @param row
     */
    void onRowChanged(Window window, int row);

    /**
     * called if something was appended to a row
     * @param row
     * @param offs
     * @param len
     */
    void onRowAppended(Window window, int row, int offs, int len);
    
    /**
     * called if the content of a special row changes
     * @param row
     */
    void onPenRowChanged(Window window, int row);

    /**
     * called if something was appended to a pen row
     * @param row
     * @param offs
     * @param len
     */
    void onPenRowAppended(Window window, int row, int offs, int len);


}

package com.briberia.monako.data;

/**
 * A video signal of a card; the statuses below it belong to that signal's device.
 */
public interface Video extends Data
{
}

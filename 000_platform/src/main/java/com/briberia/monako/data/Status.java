package com.briberia.monako.data;

/**
 * A value probed on a card: a state level, and a text when {@link #isTextual()}.
 */
public interface Status extends Data
{
	/**
	 * @return true while the status is not acquired (its card is gone, or nobody activated it).
	 */
	boolean isDisabled();

	StatusState getStatusState();

	/**
	 * @return the time of the last change, in milliseconds.
	 */
	long getTimestamp();

	/**
	 * @return the timecode of the last change packed as four bytes h:m:s:f, 0 when there is none.
	 */
	long getPackedTimecode();

	/**
	 * @return true when the status is a {@link TextStatus}.
	 */
	boolean isTextual();
}

/*
 * Checked exception that carries an optional integer error code alongside the usual message and
 * cause. Constructors given no code leave it at UNDEFINED (-1), and getMessage adds the code in
 * front only when one is set. For example, code 1 with message "x" gives "[ErrorCode = 1] x".
 */
package com.briberia.adapter.vroom;

public class VroomException extends Exception {

	private static final long serialVersionUID = 6187785279306520861L;
	
	private int errorCode = -1;

	static public final int UNDEFINED   		= -1;
	static public final int NESTED              =  0;
	static public final int DOES_NOT_EXIST      =  1;
	static public final int MUST_FORCE			=  2;
	
	public VroomException() {
		super();
	}

	public VroomException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public VroomException(String message) {
		super(message);
	}

	public VroomException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public VroomException(Throwable cause, int errorCode) {
		super(cause);
		this.errorCode = errorCode;
	}

	public VroomException(String message, Throwable cause) {
		super(message, cause);
	}

	public VroomException(String message, Throwable cause, int errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		// With a code but no message, this yields for example "[ErrorCode = 2] null".
		if (errorCode != UNDEFINED)
			return "[ErrorCode = " + errorCode + "] " + super.getMessage();
		else
			return super.getMessage();
	}

}

package com.briberia.adapter.vroom.server;

/**
 * Singleton for VroomServer retrieval
 *
 */
public class VroomFactory
{
	private static final VroomFactory fINSTANCE = new VroomFactory();

	public static VroomFactory getInstance()
	{
		return fINSTANCE;
	}

	private VroomServer vroom = null;

	/**
	 * Default constructor
	 */
	private VroomFactory()
	{
	}

	/**
	 * Instance getter
	 * @return a VroomServer unique instance
	 */
	public synchronized VroomServer getVroomManager()
	{
		// Created lazily on first call; the lock makes concurrent callers share one instance, and
		// init runs before anyone receives it.
		if (vroom==null)
		{
			vroom  = new VroomServer();
			vroom.init();
		}
		return vroom;
	}
}

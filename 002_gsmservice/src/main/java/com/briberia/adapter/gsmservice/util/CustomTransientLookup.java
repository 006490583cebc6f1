/*
 * Starts a transient service by loading a named starter class through a codebase class loader and
 * calling its static create method by reflection, then applies the parsed groups, and for
 * non-registrars the locators, to the returned proxy. createTransient parses the arguments and
 * hands off to doCreateTransient, which checks the codebase, policy and log directory, installs an
 * RMI security manager and swaps the thread context class loader around the create call. Failures
 * are printed as message keys through StartUtil and rethrown as RemoteException, IOException or
 * RuntimeException, and the static invocationTargetException flag keeps a second stack trace from
 * being printed.
 */
package com.briberia.adapter.gsmservice.util;

import com.sun.jini.start.ClassLoaderUtil;
import com.sun.jini.start.HTTPDStatus;
import com.sun.jini.start.ParsedArgs;
import com.sun.jini.start.ServiceStarter;
import com.sun.jini.start.StartUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.rmi.MarshalledObject;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;

import net.jini.core.lookup.ServiceRegistrar;

/**
 * Launches a transient service (such as a Reggie lookup service) directly through its starter class, then sets its
 * lookup member groups or its join groups and locators.
 */
public class CustomTransientLookup extends ServiceStarter {
	
	/**
	 * Set only by handleReflectionException when create itself threw; it is static and no shown
	 * code resets it, so once true it silences createTransient's stack trace for all later calls
	 * in this JVM.
	 */
	private static boolean invocationTargetException = false;

    public static Object createTransient(String[] args,
    		String starterClassName,
    		String classpath,String codebase,
			String resourcename,
			boolean validateHttpCodebase) {
        StartUtil startUtil = // dispatcher for messages
            new StartUtil(resourcename);
        ParsedArgs parsedArgs =  // parsed command line args
            startUtil.parseTransientArgs(args);
        // Unparseable arguments print usage and yield null without loading anything.
        if (parsedArgs == null) {    // parsing problem
            startUtil.printTransientUsage();
            return null;
        }
        try {
            // persistState is fixed to true here, so a log directory is mandatory and create is
            // called with it.
            return doCreateTransient(parsedArgs,starterClassName,classpath,codebase,startUtil,true, validateHttpCodebase);
        } catch (Exception e) {
        	// The target's own stack trace was already printed, so only other failures print
        	// theirs; every failure returns null.
        	if (!invocationTargetException) {
        		e.printStackTrace();
        	}
           	return null;
        }
    }
    private static Object doCreateTransient(ParsedArgs parsedArgs,
    		String starterClassName, String classpath,String codebase,
			StartUtil startUtil,boolean persistState,boolean validateHttpCodebase )
	        throws java.io.IOException {
        if (classpath == null)
            classpath = System.getProperty("java.class.path");
        if (codebase == null)
            codebase = System.getProperty("java.rmi.server.codebase");
        String policyFile = System.getProperty("java.security.policy");
        String logDir = parsedArgs.getLogDir();
        // Checks run in order codebase, policy, log directory; the first one missing prints its
        // key and returns null.
        if (codebase == null) {
            startUtil.print("codebase.null", null);
            return null;
        }
        if (policyFile == null) {
            startUtil.print("policy.null", null);
            return null;
        }
        // Only persistent starts need a log directory; with persistState false a null log
        // directory is accepted.
        if (persistState && (logDir == null)) {
            startUtil.print("logdir.null", null);
            return null;
        }
        // determine if codebase supplier is alive
        if (validateHttpCodebase)
        	HTTPDStatus.httpdStatus(codebase, startUtil);
        /* loading starter class */
        URLClassLoader newClassLoader = null;
        Class starterClass = null;
        try {
            newClassLoader =
                ClassLoaderUtil.getCodebaseClassLoader(
                    classpath, codebase, // multiple codebase URLs
                    -1);                 // not used if no class found
            starterClass =
                newClassLoader.loadClass(starterClassName);
        } catch (Exception e) {
            startUtil.print("starterclass.loadproblem",
                            starterClassName);
            // The rethrow always throws, so starterClass is non-null from here on.
            rethrowExceptionTransient(e);
        }    
		
	    // Installed before create so the codebase-loaded service code runs under a security
	    // manager.
	    System.setSecurityManager(new RMISecurityManager());
	    Thread curThread = Thread.currentThread();
	    ClassLoader oldClassLoader = curThread.getContextClassLoader();
	    // Classes resolved during create come from the codebase loader; the finally block below
	    // restores the caller's loader even when create fails.
	    curThread.setContextClassLoader(newClassLoader);
	    Object proxy = null;
	    try {
            try {
                /* create the service through the starter's static create method */
            	Class[] argTypes = {String.class};
            	Object[] argVals = {logDir};
        	    // With persistState false the no-argument create() is looked up instead of
        	    // create(String).
        	    if (!persistState) {
        	    	argTypes = new Class[0];
        	    	argVals = new Object[0];
        	    }
                Method m = starterClass.getMethod("create", argTypes);
                proxy = m.invoke(null, argVals); 
            } catch (Exception e) {
                handleReflectionException(e,
                                          starterClassName,
                                          "create", 
                                          startUtil);
                rethrowExceptionTransient(e);
            }

            // The caller's loader is restored before the MarshalledObject round trip, so the
            // returned copy has its classes resolved as a client would resolve them.
            curThread.setContextClassLoader(oldClassLoader);
            proxy = new MarshalledObject(proxy).get();     // unmarshal proxy
      	  	if (proxy instanceof ServiceRegistrar) {
      	  		try {
  				setLookupMemberGroups((ServiceRegistrar) proxy, parsedArgs.getGroups());
      	  		} catch (Exception e) {
      	  			startUtil.print("membergroups.problem", null); 
      	  			rethrowExceptionTransient(e);
      	  		}
      	  	} else {
      	  		try {
      	  			setGroupsAndLocators(proxy, parsedArgs.getGroups(), parsedArgs.getLocators());
          	  	} catch (Exception e) {
          	  		startUtil.print("joingroupslocs.problem", null); 
          	  		rethrowExceptionTransient(e);
          	  	}
      	  	}	    
	    } catch (Exception e) {
	        // An InvocationTargetException from create is reported in the inner catch and rethrown
	        // wrapped in a RuntimeException, which matches no branch of handleReflectionException,
	        // so it is not reported twice.
	        handleReflectionException(e,
	                                  starterClassName,
	                                  "create", 
	                                  startUtil);
	        rethrowExceptionTransient(e);
	    } finally {
	        curThread.setContextClassLoader(oldClassLoader);
	    }
	    return proxy;
	}

    /**
     * Re-throws the <code>exception</code> as either a
     * <code>RemoteException</code>, <code>IOException</code>, or
     * <code>RuntimeException</code>.
     */
    private static void rethrowExceptionTransient(Throwable exception) 
        throws java.rmi.RemoteException, java.io.IOException
    {
        // Never returns normally; callers rely on this to skip the rest of their work.
        if (exception instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException) exception;
        } else if (exception instanceof java.io.IOException) {
            throw (java.io.IOException) exception;
        } else if (exception instanceof RuntimeException) {
            throw (RuntimeException) exception;
        } else {
            // Other checked exceptions, such as ClassNotFoundException, are wrapped in a
            // RuntimeException that carries only their toString text.
            throw new RuntimeException(exception.toString());
        }    
    }

    /**
     * Handles different exceptions caught in the reflection code in
     * method <code>doCreateTransient</code>.
     */
    private static void handleReflectionException(Throwable throwable,
	                                              String classname,
						      					  String methodname,
						      					  StartUtil startUtil) 
	{
        // Each matched type prints the shared problem key with class.method and then its own key;
        // unmatched types print nothing.
        if (throwable instanceof IllegalArgumentException) {
            startUtil.print("reflectinvoke.problem", 
                            classname + "." + methodname);
            startUtil.print("reflectinvoke.illegalarg", null);

        } else if (throwable instanceof IllegalAccessException) {
            startUtil.print("reflectinvoke.problem", 
                            classname + "." + methodname);
            startUtil.print("reflectinvoke.illegalaccess", null);
        } else if (throwable instanceof InvocationTargetException) {
            startUtil.print("reflectinvoke.problem", 
                            classname + "." + methodname);
            startUtil.print("reflectinvoke.targetexception", null);
            ((InvocationTargetException) throwable)
		    .getTargetException().printStackTrace();
            // Tells createTransient the target's stack trace is already printed.
            invocationTargetException = true;
        } else if (throwable instanceof NoSuchMethodException) {
            startUtil.print("reflectinvoke.problem", 
                            classname + "." + methodname);
            startUtil.print("reflect.nosuchmethod", null);
        }    
    }
}

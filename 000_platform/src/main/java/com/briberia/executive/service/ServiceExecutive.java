package com.briberia.executive.service;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the services of a card. A service is named by its definition's name, its device's URI and
 * uid (empty for a frame service); each such triple runs one {@link Serviceable}, created from the
 * definition's class by its public no-argument constructor, or else taken from its static
 * <code>getInstance()</code>. The services are stopped in the reverse order of their start.
 */
public class ServiceExecutive {

	private static final Log log = LogFactory.getLog(ServiceExecutive.class);

	private static final class Running {
		final ServiceDefinition definition;
		final String label;
		Serviceable service;

		Running(ServiceDefinition definition, String label) {
			this.definition = definition;
			this.label = label;
		}
	}

	private final List<ServiceDefinition> frameServices;
	private final List<ServiceDefinition> deviceServices;
	/** The services started or starting, in the order of their start; guarded by itself. */
	private final Map<String, Running> running = new LinkedHashMap<String, Running>();

	public ServiceExecutive(List<ServiceDefinition> frameServices, List<ServiceDefinition> deviceServices) {
		this.frameServices = frameServices;
		this.deviceServices = deviceServices;
	}

	private static String key(String name, String uri, String uid) {
		return name + '\n' + (uri == null ? "" : uri) + '\n' + (uid == null ? "" : uid);
	}

	private static String label(String name, String uri, String uid) {
		return name + (uri == null || uri.isEmpty() ? "" : " [" + uri + "]") + (uid == null || uid.isEmpty() ? "" : " uid " + uid);
	}

	private ServiceDefinition findDefinition(String name) {
		for (List<ServiceDefinition> definitions : List.of(frameServices, deviceServices)) {
			for (ServiceDefinition definition : definitions) {
				if (definition.getName().equals(name)) {
					return definition;
				}
			}
		}
		return null;
	}

	public boolean isRunning(String name, String uri, String uid) {
		synchronized (running) {
			Running entry = running.get(key(name, uri, uid));
			return entry != null && entry.service != null;
		}
	}

	/**
	 * Starts the service with its definition's arguments; a failure is logged.
	 */
	public void startService(String name, String uri, String uid) {
		try {
			startService(name, uri, uid, null);
		} catch (ServiceException e) {
			log.error("Service " + label(name, uri, uid) + " could not be started", e);
		}
	}

	/**
	 * Starts the service; a service running or starting already is left as it is.
	 *
	 * @param args the start arguments, or null for those of the definition
	 * @throws ServiceException when no definition has the name, its class is no usable
	 *             Serviceable or its start fails
	 */
	public void startService(String name, String uri, String uid, String[] args) throws ServiceException {
		ServiceDefinition definition = findDefinition(name);
		if (definition == null) {
			throw new ServiceException("No service is defined with the name " + name);
		}
		String key = key(name, uri, uid);
		Running entry = new Running(definition, label(name, uri, uid));
		synchronized (running) {
			if (running.containsKey(key)) {
				log.info("Service " + entry.label + " is running already");
				return;
			}
			running.put(key, entry);
		}
		try {
			Serviceable service = create(definition);
			service.start(args != null ? args : definition.getArgsParameters());
			synchronized (running) {
				entry.service = service;
			}
			log.info("Service started: " + entry.label);
		} catch (ServiceException | RuntimeException | LinkageError e) {
			synchronized (running) {
				running.remove(key);
			}
			throw e instanceof ServiceException ? (ServiceException) e
					: new ServiceException("Service " + entry.label + " failed to start", e);
		}
	}

	/**
	 * Reloads the running service with its definition's arguments.
	 */
	public void reloadService(String name, String uri, String uid) throws ServiceException {
		reloadService(name, uri, uid, null);
	}

	/**
	 * @param args the new arguments, or null for those of the definition
	 * @throws ServiceException when the service is not running or its reload fails
	 */
	public void reloadService(String name, String uri, String uid, String[] args) throws ServiceException {
		Running entry;
		synchronized (running) {
			entry = running.get(key(name, uri, uid));
		}
		if (entry == null || entry.service == null) {
			throw new ServiceException("Service " + label(name, uri, uid) + " is not running");
		}
		entry.service.reload(args != null ? args : entry.definition.getArgsParameters());
		log.info("Service reloaded: " + entry.label);
	}

	/**
	 * Stops the service; one that is not running is left as it is.
	 */
	public void stopService(String name, String uri, String uid) {
		Running entry;
		synchronized (running) {
			entry = running.get(key(name, uri, uid));
			if (entry == null || entry.service == null) {
				log.info("Service " + label(name, uri, uid) + " is not running");
				return;
			}
			running.remove(key(name, uri, uid));
		}
		stop(entry);
	}

	/**
	 * Starts the enabled frame services of the group, in the order of their definitions.
	 */
	public void startServices(String jvm) {
		for (ServiceDefinition definition : frameServices) {
			if (definition.isEnabled() && definition.getJvmParameters().equals(jvm)) {
				startService(definition.getName(), "", "");
			}
		}
	}

	/**
	 * Stops the running services of the group, the last started first.
	 */
	public void stopServices(String jvm) {
		stop(jvm);
	}

	/**
	 * Stops every running service, the last started first.
	 */
	public void stopServices() {
		stop((String) null);
	}

	private void stop(String jvm) {
		List<Running> stopping = new ArrayList<Running>();
		synchronized (running) {
			for (Map.Entry<String, Running> entry : new ArrayList<Map.Entry<String, Running>>(running.entrySet())) {
				Running service = entry.getValue();
				if (service.service != null && (jvm == null || service.definition.getJvmParameters().equals(jvm))) {
					stopping.add(service);
					running.remove(entry.getKey());
				}
			}
		}
		Collections.reverse(stopping);
		for (Running service : stopping) {
			stop(service);
		}
	}

	private static void stop(Running entry) {
		try {
			entry.service.stop();
			log.info("Service stopped: " + entry.label);
		} catch (RuntimeException e) {
			log.error("Service " + entry.label + " failed to stop", e);
		}
	}

	private static Serviceable create(ServiceDefinition definition) throws ServiceException {
		try {
			Class<?> type = Class.forName(definition.getClassName());
			if (Serviceable.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
				for (Constructor<?> constructor : type.getConstructors()) {
					if (constructor.getParameterCount() == 0) {
						return (Serviceable) constructor.newInstance();
					}
				}
			}
			for (Method method : type.getMethods()) {
				if (method.getName().equalsIgnoreCase("getInstance") && method.getParameterCount() == 0
						&& Modifier.isStatic(method.getModifiers()) && Serviceable.class.isAssignableFrom(method.getReturnType())) {
					return (Serviceable) method.invoke(null);
				}
			}
			throw new ServiceException("The class " + definition.getClassName() + " of service " + definition.getName()
					+ " gives no Serviceable (public constructor without arguments or static getInstance())");
		} catch (ReflectiveOperationException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new ServiceException("Service " + definition.getName() + " cannot be created from " + definition.getClassName(), cause);
		}
	}
}

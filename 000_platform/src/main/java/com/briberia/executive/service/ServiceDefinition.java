package com.briberia.executive.service;

/**
 * A service as the executive's definitions give it: its name, its {@link com.briberia.commons.lang.Serviceable}
 * class, its start arguments, the group ("JVM") it runs in and, for a device service, the
 * patterns of the device ids it serves.
 */
public class ServiceDefinition {

	private final String name;
	private final String className;
	private String[] argsParameters;
	private final String[] startParameters;
	private final String jvmParameters;
	private final boolean enabled;

	/**
	 * @param startParameters regular expressions matched against <code>supportedUri=agent.&lt;device id&gt;</code>
	 * @param jvmParameters the group of services started and stopped together
	 * @param enabled false keeps a frame service from being started
	 */
	public ServiceDefinition(String name, String className, String[] argsParameters, String[] startParameters,
			String jvmParameters, boolean enabled) {
		this.name = name;
		this.className = className;
		this.argsParameters = argsParameters;
		this.startParameters = startParameters;
		this.jvmParameters = jvmParameters;
		this.enabled = enabled;
	}

	public ServiceDefinition(ServiceDefinition definition) {
		this(definition.name, definition.className, definition.argsParameters.clone(),
				definition.startParameters.clone(), definition.jvmParameters, definition.enabled);
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public String[] getArgsParameters() {
		return argsParameters;
	}

	public void setArgsParameters(String[] argsParameters) {
		this.argsParameters = argsParameters;
	}

	public String[] getStartParameters() {
		return startParameters;
	}

	public String getJvmParameters() {
		return jvmParameters;
	}

	public boolean isEnabled() {
		return enabled;
	}
}

package com.briberia.monako.data.types.dtvcc;

/**
 * One entry of the caption service directory: language and display format of a DTVCC service.
 */
public class ServiceDescriptor {

	private final int serviceNumber;
	private boolean easyReader;
	private boolean wideAspectRatio;
	private String language;

	public ServiceDescriptor(int serviceNumber) {
		this.serviceNumber = serviceNumber;
	}

	public int getServiceNumber() {
		return serviceNumber;
	}

	public boolean isEasyReader() {
		return easyReader;
	}

	public void setEasyReader(boolean easyReader) {
		this.easyReader = easyReader;
	}

	public boolean isWideAspectRatio() {
		return wideAspectRatio;
	}

	public void setWideAspectRatio(boolean wideAspectRatio) {
		this.wideAspectRatio = wideAspectRatio;
	}

	/** @return the ISO 639 language code */
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public String toString() {
		return "Service" + serviceNumber + "[" + language + (easyReader ? " easy-reader" : "") + (wideAspectRatio ? " 16:9" : " 4:3") + "]";
	}
}

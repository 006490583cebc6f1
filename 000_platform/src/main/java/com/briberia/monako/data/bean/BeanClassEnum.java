package com.briberia.monako.data.bean;

import java.io.Serializable;

import com.briberia.monako.data.bean.equipmentlayout.DeviceNetworkBean;
import com.briberia.monako.data.bean.equipmentlayout.EquipmentLayoutBean;
import com.briberia.monako.data.bean.federation.FederationBean;
import com.briberia.monako.data.bean.icontrol.IcontrolXmlResourceBean;

/**
 * The bean types of the store, each kept by its own DAO. A type whose bean class lives in one part
 * only is declared raw here, so that the platform does not name that class.
 *
 * @param <T> the bean class of the type
 */
@SuppressWarnings("rawtypes")
public final class BeanClassEnum<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final BeanClassEnum<IcontrolXmlResourceBean> ICONTROL_XML_RESOURCE_BEAN = new BeanClassEnum<IcontrolXmlResourceBean>("ICONTROL_XML_RESOURCE_BEAN");
	public static final BeanClassEnum<FederationBean> FEDERATION_BEAN = new BeanClassEnum<FederationBean>("FEDERATION_BEAN");
	public static final BeanClassEnum<EquipmentLayoutBean> EQUIPMENT = new BeanClassEnum<EquipmentLayoutBean>("EQUIPMENT");
	public static final BeanClassEnum<DeviceNetworkBean> DEVICE_NETWORK = new BeanClassEnum<DeviceNetworkBean>("DEVICE_NETWORK");

	/** 001: alarm.VirtualAlarmBean */
	public static final BeanClassEnum VIRTUAL_ALARM = new BeanClassEnum("VIRTUAL_ALARM");
	/** 001: stb.StbBean */
	public static final BeanClassEnum STB_BEAN = new BeanClassEnum("STB_BEAN");
	/** 001: snmp.SnmpTrapEnabledBean */
	public static final BeanClassEnum SNMP_TRAPENABLED = new BeanClassEnum("SNMP_TRAPENABLED");
	/** 002: gsm.GsmConfigurationBean */
	public static final BeanClassEnum GSMCONFIGURATION_BEAN = new BeanClassEnum("GSMCONFIGURATION_BEAN");
	/** 005: room.RoomBean */
	public static final BeanClassEnum ROOM = new BeanClassEnum("ROOM");
	/** 005: layout.MultiHeadLayoutBean */
	public static final BeanClassEnum LAYOUT = new BeanClassEnum("LAYOUT");
	/** 005: room.FullscreenZoneBean */
	public static final BeanClassEnum FULLSCREEN_ZONE = new BeanClassEnum("FULLSCREEN_ZONE");
	/** 005: layout.HeadLessLayoutBean */
	public static final BeanClassEnum HEADLESS_LAYOUT = new BeanClassEnum("HEADLESS_LAYOUT");
	/** 005: channel.LevelBean */
	public static final BeanClassEnum LEVEL = new BeanClassEnum("LEVEL");
	/** 005: channel.ChannelBean */
	public static final BeanClassEnum CHANNEL = new BeanClassEnum("CHANNEL");
	/** 005: executive.MachineConfigBean */
	public static final BeanClassEnum MACHINE_CONFIG = new BeanClassEnum("MACHINE_CONFIG");
	/** 005: device.DeviceBean */
	public static final BeanClassEnum DEVICE = new BeanClassEnum("DEVICE");
	/** 005: head.ResolutionSettingsBean */
	public static final BeanClassEnum RESOLUTION = new BeanClassEnum("RESOLUTION");

	private final String name;

	private BeanClassEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BeanClassEnum && ((BeanClassEnum) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}

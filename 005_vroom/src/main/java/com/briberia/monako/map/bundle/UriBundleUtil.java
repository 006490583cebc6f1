package com.briberia.monako.map.bundle;

import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.equipmentlayout.EquipmentLayoutBean;
import com.briberia.monako.sam.Frame;
import com.briberia.monako.sam.Slot;
import com.briberia.monako.sam.hat.spi.EquipmentPhysicalConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maps slot ids between the hard numbering of the frames' slots and the logical
 * numbering of the cluster, as the equipment layout in the store gives them for
 * each slot. A slot the layout does not know keeps its number.
 */
public class UriBundleUtil {

	private static final Log log = LogFactory.getLog(UriBundleUtil.class);

	private static final String EQUIPMENT_LAYOUT_UUID = "EquipmentLayoutBeanSingleton";

	private static final UriBundleUtil instance = new UriBundleUtil();

	private UriBundleUtil() {
	}

	public static UriBundleUtil getInstance() {
		return instance;
	}

	public int getLogicalSlotId(int hardSlotId) {
		Slot slot = findSlot(hardSlotId, true);
		return slot == null ? hardSlotId : slot.getLogicalId();
	}

	public int getHardSlotId(int logicalSlotId) {
		Slot slot = findSlot(logicalSlotId, false);
		return slot == null ? logicalSlotId : slot.getHardId();
	}

	private Slot findSlot(int id, boolean byHardId) {
		try {
			BeanDAO<EquipmentLayoutBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.EQUIPMENT);
			EquipmentPhysicalConfiguration config = new EquipmentPhysicalConfiguration(
					dao.retrieve(EQUIPMENT_LAYOUT_UUID));
			for (Frame frame : config.getEquipment().getCluster().getFrames()) {
				for (Slot slot : frame.getSlotArray()) {
					Integer slotId = byHardId ? slot.getHardId() : slot.getLogicalId();
					if (slotId != null && slotId.intValue() == id) {
						return slot;
					}
				}
			}
			log.debug("No slot " + id + " in the equipment layout");
		} catch (Exception e) {
			log.warn("Cannot read the equipment layout; slot " + id + " is left as it is", e);
		}
		return null;
	}
}

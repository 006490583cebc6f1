package com.briberia.adapter.gsmplugin.alarm;

import com.briberia.adapter.gsmplugin.daq.util.PathFormatHandlerManager;
import com.briberia.adapter.gsmservice.core.KxVirtualAlarmURIMapping;
import com.briberia.adapters.generic.UriResolver;
import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.client.AlarmHelper;
import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.OpMode;
import com.briberia.icontrol.gsm.server.core.VirtualAlarm;
import com.briberia.icontrol.gsm.server.plugins.providers.VirtualAlarmPlugin;
import com.briberia.icontrol.gsm.server.plugins.providers.VirtualAlarmPluginUIFactory;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BeanURIEncoderException;
import com.briberia.monako.data.bean.alarm.SubAlarmBean;
import com.briberia.monako.data.bean.alarm.VirtualAlarmBean;
import com.briberia.store.hibernatedb.util.PostgresqXmlBeanListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xmldb.api.modules.XMLResource;

/**
 * Virtual alarm stored as a database bean keyed by uuid and published under a GSM URI built from
 * the frame IP address, the path and the name.
 */
public class KxVirtualAlarmPlugin extends VirtualAlarmPlugin {

  private static final Logger log = Logger.getLogger(KxVirtualAlarmPlugin.class);

  public static final String NO_SAVE = "NO_SAVE";
  public static final String VIRTUAL_ALARM_ROOT_FOLDER = "Virtual alarms";

  private final UriResolver uriResolver;
  /**
   * Empty until the first configuration. Once set it is never replaced, so the database key and
   * the URI mapping stay stable when the alarm is renamed or moved.
   */
  private String uuid = "";

  public KxVirtualAlarmPlugin() {
    uriResolver = new UriResolver();
    PathFormatHandlerManager.getPathFormatHandler();
  }

  /**
   * Return configuration.
   * 
   */
  @Override
  public synchronized Object getConfiguration(Object key) {
    Object obj = super.getConfiguration(key);
    // Paths handed out always carry the system name and root folder prefix, whatever form the
    // stored path has.
    if (obj instanceof VirtualAlarmPluginUIFactory.Config) {
      VirtualAlarmPluginUIFactory.Config config = (VirtualAlarmPluginUIFactory.Config) obj;
      config.path = VirtualAlarmURIEncoder.getValidPath(config.path, true);
    }

    return obj;
  }

  /**
   * Set configuration for plugin.
   * 
   */
  public void setConfiguration(Object key, Object configuration) {
    // Control keys return early. Any other key must carry a VirtualAlarmPluginUIFactory.Config, or
    // the cast below throws ClassCastException.
    if ("alarm-decoration".equals(key)) {
      decorationValue = (Alarm) configuration;
      return;
    }

    if ("recalculate".equals(key)) {
      virtualAlarm.recalculateStatus(null);
      return;
    }

    if ("pushMetaDataToLogPlugin".equals(key)) {
      pushMetaDataToLogPlugin();
      return;
    }

    VirtualAlarmPluginUIFactory.Config config = (VirtualAlarmPluginUIFactory.Config) configuration;

    synchronized (this) {
      virtualAlarm.statusLogic = config.statusLogic;
      virtualAlarm.textLogic = config.textLogic;

      // get alarms to remove
      Map<AlarmDescriptor, VirtualAlarm.SubAlarm> subAlarms = virtualAlarm.getSubAlarms();
      Set<AlarmDescriptor> oldAlarmSet;
      // The keys are copied under the map's own lock, so the scan below runs on a snapshot.
      synchronized (subAlarms) {
        oldAlarmSet = new HashSet<AlarmDescriptor>(subAlarms.keySet());
      }

      // remove these
      if (oldAlarmSet.size() > 0) {
        Iterator<AlarmDescriptor> iter = oldAlarmSet.iterator();
        List<AlarmDescriptor> alarmsToDeregister = new ArrayList<AlarmDescriptor>();
        while (iter.hasNext()) {
          AlarmDescriptor desc = iter.next();
          // Sub alarms absent from the new config are removed. Those still present are re-added
          // further down with their new contributions.
          if (!config.subAlarms.containsKey(desc)) {
            alarmsToDeregister.add(desc);
            log.info("setConfiguration - removing alarm " + desc + " from " + this);
            iter.remove();
          }
        }

        int oldAlarmCount = alarmsToDeregister.size();
        if (oldAlarmCount > 0) {
          AlarmDescriptor[] oldAlarms = alarmsToDeregister.toArray(new AlarmDescriptor[oldAlarmCount]);
          virtualAlarm.removeSubAlarms(oldAlarms);
        }
      }

      // set up new alarm descriptor
      AlarmDescriptor newDescriptor = null;
      try {
        // descriptor type flags
        int type = "null".equals(config.textLogic) ? 1 : 5;

        if (config.noLog)
          type |= 0x10;
        if (config.forIncident) {
          type |= 0x20;
        }
        forIncident = config.forIncident;

        // The uuid is fixed the first time only: taken from the config if given, otherwise
        // generated by the DAO.
        if (StringUtils.isBlank(uuid)) {
          if (!StringUtils.isEmpty(config.uuid))
            this.uuid = config.uuid;
          else
            this.uuid = ((BeanDAO<VirtualAlarmBean>) DAOManager.getFactory().getBeanDAO(BeanClassEnum.VIRTUAL_ALARM)).generateUUID();
        }

        URI myURI = VirtualAlarmURIEncoder.encodeGsmURI(config.path, config.name);

        //stores mapping of the uuid of this alarm to its new uri.
        KxVirtualAlarmURIMapping.getInstance().add(uuid, myURI);

        String[] validPath = VirtualAlarmURIEncoder.getValidPath(config.path, true);
        String name = config.name;
        // The GlobalAlarm_ prefix is stripped from the friendly name only; the URI above keeps the
        // full name.
        if (name != null && name.startsWith("GlobalAlarm_"))
          name = name.substring("GlobalAlarm_".length());

        newDescriptor = new AlarmDescriptorImpl(myURI, name, validPath, "Virtual alarm", myURI, type);
      }
      catch (BeanURIEncoderException e) {
        log.error("setConfiguration", e);
      }

      // determine whether or not publication of new alarm descriptor will be
      // required
      boolean updated = true;
      // A different descriptor retires the old one first. An equal one with the same type, path
      // and name skips republishing. An equal one that differs in those fields is only swapped in.
      if (virtualAlarm.getAlarmDescriptor() == null || !virtualAlarm.getAlarmDescriptor().equals(newDescriptor)) {
        virtualAlarm.retire();
        virtualAlarm.setAlarmDescriptor(newDescriptor);
      }
      else if (virtualAlarm.getAlarmDescriptor().getType() == newDescriptor.getType()
          && Arrays.equals(virtualAlarm.getAlarmDescriptor().getPath(), newDescriptor.getPath()) && virtualAlarm.getAlarmDescriptor().getFriendlyName(null).equals(newDescriptor.getFriendlyName(null)))
        updated = false;
      else
        virtualAlarm.setAlarmDescriptor(newDescriptor);

      // init meta data including custom info
      this.initMetadata(config.metaDataValues);
      // Metadata is pushed on every configuration, whether or not the descriptor is republished.
      pushMetaDataToLogPlugin();

      // publish if anything has changed.
      if (updated)
        virtualAlarm.publish();

      // add / modify new alarms
      byte[] contributions = new byte[config.subAlarms.size()];
      AlarmDescriptor[] descriptors = new AlarmDescriptor[contributions.length];
      Iterator<AlarmDescriptor> iter = config.subAlarms.keySet().iterator();
      for (int i = 0; iter.hasNext(); i++) {
        descriptors[i] = iter.next();
        // Contributions are narrowed to a byte, e.g. 255 becomes -1. A contribution of -1 skips
        // the cycle check.
        contributions[i] = (byte) config.subAlarms.get(descriptors[i]).intValue();
        if (CHECK_CYCLE && contributions[i] != -1) {
          checkCycle(descriptors[i], newDescriptor, key);
        }
      }
      // Both arrays are filled in one pass, so descriptors[i] always pairs with contributions[i].
      virtualAlarm.addSubAlarms(descriptors, contributions);
      // A pending decoration is applied once, with the mode part of its current states and a fresh
      // timestamp, and then cleared.
      if (decorationValue != null) {
        byte mode = OpMode.modePart(decorationValue.getCurrentStates());
        Alarm changedAlarm = new AlarmImpl(decorationValue.getDescriptor(), decorationValue.getPreviousStates(), OpMode.encodeModeStatus(mode), decorationValue.getPrincipal(), System.currentTimeMillis());
        decorationValue = null;
        virtualAlarm.changeMode(changedAlarm);
      }
    }

    if (config.createTemplate) {
      log.warn("setConfiguration - TODO: Create template: " + config.templateName);
    }

    // activate every configured sub alarm
    Iterator<AlarmDescriptor> iter = config.subAlarms.keySet().iterator();
    while (iter.hasNext()) {
      OverallAlarmCreatorPlugin.getInstance().daqActivateSubAlarm(iter.next());
    }

    // save if needed
    if (key != "FROM STARTUP" && key != NO_SAVE)
      gsm.requestSave(this);

  }

  /**
   * Writes the current definition under uuid: updates it if it exists, creates it otherwise. Any
   * failure is logged, not thrown.
   */
  public synchronized void save(XMLResource persistentData) {

    try {

      BeanDAO<VirtualAlarmBean> beanDAO = (BeanDAO<VirtualAlarmBean>) DAOManager.getFactory().getBeanDAO(BeanClassEnum.VIRTUAL_ALARM);

      AlarmDescriptor myDescriptor = virtualAlarm.getAlarmDescriptor();

      // Nothing is stored before a configuration has produced a descriptor.
      if (myDescriptor == null) {
        log.warn("save - No alarm descriptor for " + virtualAlarm + ", skipping");
        return;
      }

      boolean noLog = AlarmHelper.isLogDisabled(myDescriptor);

      // Map alarm data to bean
      VirtualAlarmBean virtualAlarmBean = new VirtualAlarmBean();
      virtualAlarmBean.setMetaDataLabel(virtualAlarm.getMetadata().getLabel());
      virtualAlarmBean.setMetaDataShortLabel(virtualAlarm.getMetadata().getShortLabel());
      virtualAlarmBean.setMetaDataSource(virtualAlarm.getMetadata().getSource());
      virtualAlarmBean.setMetaDataComments(virtualAlarm.getMetadata().getComments());
      virtualAlarmBean.setMetaDataFrame(virtualAlarm.getMetadata().getFrame());
      virtualAlarmBean.setMetaDataRack(virtualAlarm.getMetadata().getRack());
      virtualAlarmBean.setMetaDataSlot(virtualAlarm.getMetadata().getSlot());
      virtualAlarmBean.setMetaDataCustomInfo(virtualAlarm.getMetadata().getCustomInfo());
      // The stored path drops the system name and root folder; getConfiguration adds them back.
      String[] beanPath = VirtualAlarmURIEncoder.getValidPath(myDescriptor.getPath(), false);
      virtualAlarmBean.setPath(beanPath);
      virtualAlarmBean.setIncidentTemplate(forIncident);
      virtualAlarmBean.setNoLog(noLog);
      virtualAlarmBean.setFriendlyName(myDescriptor.getFriendlyName(null));

      // valueOf throws for an unknown status logic, which ends the save through the outer catch.
      virtualAlarmBean.setStatusLogic(VirtualAlarmBean.StatusLogic.valueOf(virtualAlarm.statusLogic));
      // Any text logic other than "null" and "errors" is stored as concatenation.
      if ("null".equals(virtualAlarm.textLogic)) {
        virtualAlarmBean.setTextLogic(VirtualAlarmBean.TextLogic.NONE);
      }
      else if ("errors".equals(virtualAlarm.textLogic)) {
        virtualAlarmBean.setTextLogic(VirtualAlarmBean.TextLogic.LIST_ERRORS);
      }
      else {
        virtualAlarmBean.setTextLogic(VirtualAlarmBean.TextLogic.CONCATENATE_TEXT);
      }

      Map<AlarmDescriptor, VirtualAlarm.SubAlarm> subAlarms = virtualAlarm.getSubAlarms();
      synchronized (subAlarms) {
        Iterator<AlarmDescriptor> iter = subAlarms.keySet().iterator();
        while (iter.hasNext()) {
          AlarmDescriptor desc = iter.next();
          VirtualAlarm.SubAlarm subAlarm = subAlarms.get(desc);

          SubAlarmBean subAlarmBean = new SubAlarmBean();

          URINode unresolvedUri = uriResolver.getUnresolvedURI(desc.getURI());
          subAlarmBean.setUri(unresolvedUri.getURIString());

          Integer contribution = (int) subAlarm.getContributedStatus();
          subAlarmBean.setContribution(SubAlarmBean.Contribution.get(contribution));
          virtualAlarmBean.addSubAlarm(subAlarmBean);
        }
      }

      virtualAlarmBean.setUUID(uuid);

      // Store virtual alarm to database
      try {
        // retrieve throws NotFoundException for an unknown uuid, and that selects the create
        // branch.
        VirtualAlarmBean existingAlarm = beanDAO.retrieve(uuid);
        log.warn("Overwriting existing virtual alarm with new definition : " + virtualAlarmBean.getPath() + "/" + virtualAlarmBean.getFriendlyName());
        // Keep the global alarm flag of the stored definition
        virtualAlarmBean.setGlobalAlarm(existingAlarm.isGlobalAlarm());

        beanDAO.update(virtualAlarmBean);
      }
      catch (NotFoundException e) {
        log.warn("Saving new virtual alarm into database : " + virtualAlarmBean.getPath() + "/" + virtualAlarmBean.getFriendlyName());

        // A newly created definition is never a global alarm.
        virtualAlarmBean.setGlobalAlarm(false);
        beanDAO.create(virtualAlarmBean);
      }
    }
    catch (Exception e) {
      log.error("save", e);
    }
  }

  /**
   * Deactivates every configured sub alarm, then deletes the stored definition and its URI
   * mapping.
   */
  public void destroy(XMLResource persistentData) {
    log.info("destroy - " + this);
    Set<AlarmDescriptor> subAlarms = (Set<AlarmDescriptor>) getConfiguration("subAlarms");
    unregisterAlarms();

    Iterator<AlarmDescriptor> iter = subAlarms.iterator();
    while (iter.hasNext()) {
      AlarmDescriptor subAlarm = iter.next();
      OverallAlarmCreatorPlugin.getInstance().daqDeactivateSubAlarm(subAlarm);
    }
    // The stored bean is deleted only when not running on the database listener thread, nor
    // destroyed by the overall alarm creator itself, and only after a descriptor was set.
    if ((Thread.currentThread().getClass() != PostgresqXmlBeanListener.class) && !OverallAlarmCreatorPlugin.getInstance().isDestroyingAlarm()
        && (this.virtualAlarm.getAlarmDescriptor() != null)) {
      BeanDAO<VirtualAlarmBean> beanDAO = (BeanDAO<VirtualAlarmBean>) DAOManager.getFactory().getBeanDAO(BeanClassEnum.VIRTUAL_ALARM);

      if (beanDAO.exists(uuid)) {
        log.warn("Deleting : " + virtualAlarm.getAlarmDescriptor().getURI());
        try {
          beanDAO.delete(uuid);
          // The mapping is removed only after the delete succeeds.
          KxVirtualAlarmURIMapping.getInstance().removeMapping(uuid);
          
        }
        catch (Exception e) {
          log.error("Could not delete : " + uuid, e);
        }
      }
    }
  }
}

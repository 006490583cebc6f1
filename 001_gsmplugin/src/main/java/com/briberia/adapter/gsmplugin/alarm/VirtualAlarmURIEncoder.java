/*
 * Turns legacy virtualAlarm URIs that carry only a bean UUID into alarm descriptors with a
 * hierarchical URI, and builds that URI for client views. getAlarmDescriptor looks the bean up
 * through the DAO, splits its stored path on '/', and passes the path and friendly name to
 * encodeGsmURI. encodeGsmURI takes its scheme from the bean URI encoder, uses the frame IP as
 * host, and appends the path cleaned by getValidPath and then the name, each URL-encoded.
 * getValidPath works out the system name and uses it to strip, or add, the leading system and root
 * folder segments.
 */
package com.briberia.adapter.gsmplugin.alarm;

import com.briberia.adapter.gsmplugin.daq.util.AlarmPathProvider;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.Cluster;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.BeanURIEncoder;
import com.briberia.monako.data.bean.BeanURIEncoderException;
import com.briberia.monako.data.bean.BeanURIEncoderManager;
import com.briberia.monako.data.bean.alarm.VirtualAlarmBean;
import com.briberia.monako.data.descriptor.DataDescriptor;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

//This class resolves legacy virtualAlarm:// uris and encodes the uri of a virtual alarm for gsm client views.
public class VirtualAlarmURIEncoder {

  private static final Logger log = Logger.getLogger(VirtualAlarmURIEncoder.class);

  /**
   * Root folder names that getValidPath matches exactly when it adds or strips leading segments.
   */
  public static final String GLOBARLALARM_ROOT_FOLDER = "Global alarms (auto generated)";
  public static final String VIRTUAL_ALARM_ROOT_FOLDER = "Virtual alarms";

  public static AlarmDescriptor getAlarmDescriptor(URI uri) {

    if (VirtualAlarmURIEncoder.isLegacyVirtualAlarmUri(uri)) {
      String uriStr = uri.toString();

      // What follows the scheme prefix is the bean UUID; isLegacyVirtualAlarmUri has already made
      // sure it holds no '/'.
      String uuid = uriStr.replaceFirst("virtualAlarm://", "");

      BeanDAO<VirtualAlarmBean> dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.VIRTUAL_ALARM);

      try {
        VirtualAlarmBean bean = (VirtualAlarmBean) dao.retrieve(uuid);
        // StringUtils.split drops empty tokens, so a stored path of /a//b gives [a, b].
        String[] path = StringUtils.split(bean.getPath(), "/");
        URI virtualURI = VirtualAlarmURIEncoder.encodeGsmURI(path, bean.getFriendlyName());

        return new AlarmDescriptorImpl(virtualURI, bean.getFriendlyName(), path, "Virtual alarm", virtualURI);
      }
      catch (DAOException ex) {
        log.warn("Could not obatin virtual alarm: " + uuid, ex);
      }
      catch (NotFoundException ex) {
        log.warn("Could not find virtual alarm: " + uuid, ex);
      }
      catch (BeanURIEncoderException ex) {
        log.warn("Could not update virtual alarm uri", ex);
      }

      // Every lookup or encoding failure is logged and ends here with null.
      return null;
    }

    return null;
  }

  /**
   * Returns desc unchanged for any non-legacy URI or failed lookup, so every descriptor can be
   * passed through.
   */
  public static AlarmDescriptor getAlarmDescriptor(AlarmDescriptor desc) {
    AlarmDescriptor newDesc = VirtualAlarmURIEncoder.getAlarmDescriptor(desc.getURI());
    if (newDesc == null) {
      return desc;
    }
    else {
      return newDesc;
    }
  }

  //check if the URI uses virtual GSM vs database legacy Virtual.
  public static boolean isLegacyVirtualAlarmUri(URI uri) {
    String scheme = uri.getScheme();
    if (scheme != null && scheme.equals("virtualAlarm")) {
      String uriStr = uri.toString();

      String uuid = uriStr.replaceFirst("virtualAlarm://", "");
      if(uuid.indexOf("/")!=-1) {
        return false;
      }
      
      return true;
    }
    return false;
  }

  //strips the system name and the root folders from the path and, if asked, prefixes the path
  //with the system name and the matching root folder
  public static String[] getValidPath(String[] currentPath, boolean addPathPrefix) {
    List<String> validPath = new ArrayList<String>();
    try {
      String friendlyName = "";
      DAQBridge daq = DAQManager.getDAQFactory().getDAQBridge();

      //use the cluster's first path segment, or else the equipment name, as friendly name
      Cluster cluster = daq.getEquipmentData().getCluster();

      // With no cluster, the equipment friendly name is the system name; with one, the first
      // segment of the cluster's alarm path is used, and an empty path leaves friendlyName empty.
      if (cluster == null) {
        friendlyName = daq.getEquipmentData().getFriendlyName();
      }
      else {
        URINode clusterUri = cluster.getURI();
        DataDescriptor descr = daq.getDataDescriptor(clusterUri);
        List<String> pathList = AlarmPathProvider.getInstance().getPathArray(descr).getPathList();
        if (pathList.size() == 0) {
          log.warn("System friendly could not be found");
        }
        else {
          if (pathList.size() > 1) {
            log.warn("System friendly name more then one segment: " + pathList.toString());
          }
          friendlyName = pathList.get(0);
        }
      }

      if (addPathPrefix) {
        //amend project name to path
        validPath.add(friendlyName);

        //add the global alarms root folder if the path contains it, otherwise the virtual alarms root folder
        boolean mustAddVirtualAlarmRootFolder = true;
        // The global alarms folder is used if it appears anywhere in the current path; otherwise
        // the virtual alarms folder is used.
        if (currentPath != null) {
          for (String pathElem : currentPath) {
            if (pathElem.compareTo(VirtualAlarmURIEncoder.GLOBARLALARM_ROOT_FOLDER) == 0) {
              validPath.add(VirtualAlarmURIEncoder.GLOBARLALARM_ROOT_FOLDER);
              mustAddVirtualAlarmRootFolder = false;
              break;
            }
          }
        }
        if (mustAddVirtualAlarmRootFolder) {
          validPath.add(VirtualAlarmURIEncoder.VIRTUAL_ALARM_ROOT_FOLDER);
        }

      }

      //clean path
      if (currentPath != null) {
        for (int i = 0; i < currentPath.length; i++) {
          // Drops the first segment if it is the system name or either root folder, and drops the
          // second only when the first is the system name and the second is a root folder. Example
          // with system S: [S, Virtual alarms, A, x] becomes [A, x], [Virtual alarms, A] becomes
          // [A], and [A, Virtual alarms] is kept as is.
          if ((i == 0 && (currentPath[0].equals(friendlyName) || currentPath[0].equals(VirtualAlarmURIEncoder.VIRTUAL_ALARM_ROOT_FOLDER) || currentPath[0].equals(VirtualAlarmURIEncoder.GLOBARLALARM_ROOT_FOLDER))) || (i == 1 && currentPath[0].equals(friendlyName) && (currentPath[1].equals(VirtualAlarmURIEncoder.VIRTUAL_ALARM_ROOT_FOLDER) || currentPath[1].equals(VirtualAlarmURIEncoder.GLOBARLALARM_ROOT_FOLDER)))) {
            //exclude those
          }
          else {
            validPath.add(currentPath[i]);
          }
        }
      }

    }
    catch (DAQException e) {
      // DAQ failures are logged, and the segments collected so far are returned, possibly none.
      log.error("Could not get equipment", e);
    }
    catch (DAQFactoryException e) {
      log.error("Could not get DAQBridge", e);
    }

    return validPath.toArray(new String[0]);
  }

  public static URI encodeGsmURI(String[] alarmPath, String friendlyName) throws BeanURIEncoderException {
    BeanURIEncoder encoder = BeanURIEncoderManager.getURIEncoder();
    String scheme = encoder.getScheme(BeanClassEnum.VIRTUAL_ALARM);

    //the frame ip address is the host part of the alarm URI
    String name = "";
    try {
      // Host and segments are encoded with URLEncoder, so a space becomes '+', for example Virtual
      // alarms becomes Virtual+alarms.
      name = scheme + "://" + URLEncoder.encode(NativeInfo.getFrameIPAddress(), "UTF-8");
      // No prefix is added here, so a stored system name and root folder are stripped from the URI
      // path.
      String[] validAlarmPath = VirtualAlarmURIEncoder.getValidPath(alarmPath, false);
      for (String split : validAlarmPath) {
        name += "/" + URLEncoder.encode(split, "UTF-8");
      }
      name += "/" + URLEncoder.encode(friendlyName, "UTF-8");

    }
    catch (UnsupportedEncodingException e) {
      // If encoding fails, name keeps the part built up to that point.
      log.warn("Could not encode virtual alarm path and name into URL", e);
    }

    try {
      return new URI(name);
    }
    catch (URISyntaxException e) {
      log.error("Could not create URI for " + name, e);
    }

    // A string that cannot be parsed as a URI is logged and yields null.
    return null;
  }

}

/*
 * Process-wide singleton that maps a uuid in a virtual alarm URI to a target URI and back. It also
 * remembers, per consumer, which substituted descriptor it handed out, so that deactivation
 * reaches the same target that activation used. The two URI maps are guarded together by the
 * uriMapping lock, and the per-consumer cache by its own lock. updateVirtualAlarmUri takes the
 * uriMapping lock first and the cache lock second, so any new code that needs both locks must take
 * them in that order.
 */
package com.briberia.adapter.gsmservice.core;

import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A singleton which handles the virtual alarm : by making a mapping between the virtual alarm
 * adapter user friendly URI (virtualAlarm://<uuid>) and the produced URI which wraps others during
 * the activation process : iControl:/<server>/adapterGsm/types/<AlarmDevice>/<conf>
 * 
 */
public class KxVirtualAlarmURIMapping {

   private static final Log log = LogFactory.getLog(KxVirtualAlarmURIMapping.class);

   /**
    * An instance field, reached through getInstance().
    */
   public final String VIRTUAL_ALARM_PREFIX = "virtualAlarm://";

   /**
    * Eagerly created, so getInstance needs no locking.
    */
   private static final KxVirtualAlarmURIMapping instance = new KxVirtualAlarmURIMapping();

   // Holds the mapping for the uuid and the user friendly URI
   private final Map<String, URI> uriMapping;

   // Holds the mapping for a user friendly URI and the uuid
   private final Map<URI, String> reverseMapping;

   // Holds, per consumer, the updated descriptors keyed by their virtual alarm URI
   private final Map<AlarmConsumer, Map<String, AlarmDescriptor>> cachedUpdatedDescriptors;

   private KxVirtualAlarmURIMapping() {
      this.uriMapping = new HashMap<String, URI>();

      this.reverseMapping = new HashMap<URI, String>();

      this.cachedUpdatedDescriptors = new HashMap<AlarmConsumer, Map<String, AlarmDescriptor>>();
   }

   public static KxVirtualAlarmURIMapping getInstance() {
      return instance;
   }

   /**
    * Add a new mapping between a uuid and the corresponding URI
    * 
    * @param uuid
    * @param userFriendlyUri
    */
   public void add(String uuid, URI userFriendlyUri) {
      // Both maps change under one lock, so readers never see one updated without the other;
      // adding an existing uuid replaces its URI.
      synchronized (uriMapping) {
         uriMapping.put(uuid, userFriendlyUri);
         reverseMapping.put(userFriendlyUri, uuid);
      }
   }

   /**
    * Returns the URI corresponding to the given mapping. This can be used in order to replace the
    * virtual alarm generated URI on a subscribed adapter location path.
    */
   public URI getUserFirendlyURI(String uuid) {
      synchronized (uriMapping) {
         return uriMapping.get(uuid);
      }
   }

   /**
    * Remove the mapping for the given uuid
    */
   public void removeMapping(String uuid) {
      synchronized (uriMapping) {
         // If the uuid is unknown, uri is null and the reverse removal does nothing.
         URI uri = uriMapping.remove(uuid);
         reverseMapping.remove(uri);
      }
   }

   /**
    * Removes all the registered associations
    */
   public void clear() {
      synchronized (uriMapping) {
         this.uriMapping.clear();
         this.reverseMapping.clear();
      }
   }

   /**
    * Update the URI of the AlarmDescriptor in case the given uri corresponds to the
    * {@link #VIRTUAL_ALARM_PREFIX} format and a mapping exists for its uuid.
    * 
    * @param desc
    * @param uriStr
    * @return a new AlarmDescriptorImpl instance with an updated URI target path.
    */
   public AlarmDescriptor updateVirtualAlarmUri(AlarmDescriptor desc, String uriStr, AlarmConsumer consumer) {
      // Check a virtual alarm uri
      if (uriStr.startsWith(VIRTUAL_ALARM_PREFIX)) {
         // Get the uuid part
         String uuid = uriStr.replaceFirst(VIRTUAL_ALARM_PREFIX, "");

         // Normal URI
         if (uuid.indexOf("/") == -1) {
            synchronized (uriMapping) {
               // Retrieve the URI for this uuid
               URI uri = uriMapping.get(uuid);
               // Returning the input descriptor also means nothing is cached, so the matching
               // deactivation falls back to the input descriptor as well.
               if (uri == null) {
                  // No mapping, return the initial URI
                  return desc;
               }

               // Create an updated descriptor which will be used during activation
               AlarmDescriptor updatedDescriptor = new AlarmDescriptorImpl(uri, desc.getFriendlyName(""), desc
                     .getPath(), desc.getDeviceClass(), desc.getDeviceURI(), desc.getType());
               if (log.isDebugEnabled()) {
                  log.debug("updateVirtualAlarmUri - updated descriptor " + uriStr + " to " + updatedDescriptor
                        + " for consumer [" + consumer + "]");
               }

               // Cache all updated descriptors for the given consumer so they can be retrieved
               // during the deactivation process.
               synchronized (cachedUpdatedDescriptors) {
                  // The inner map is created on first use and dropped by
                  // retrieveVirtualAlarmDescriptor once it is empty.
                  Map<String, AlarmDescriptor> updatedDescriptors = cachedUpdatedDescriptors.get(consumer);
                  if (updatedDescriptors == null) {
                     updatedDescriptors = new HashMap<String, AlarmDescriptor>(1);
                     cachedUpdatedDescriptors.put(consumer, updatedDescriptors);
                  }
                  // Keyed by the full virtual URI string, so activating the same URI twice for one
                  // consumer keeps only the latest descriptor.
                  updatedDescriptors.put(uriStr, updatedDescriptor);
               }
               // The return happens while both locks are still held, so the cache entry is already
               // in place when the caller sees the descriptor.
               return updatedDescriptor;
            }
         }
      }
      // Non-virtual URIs pass through unchanged, and nothing is cached for them.
      return desc;
   }

   /**
    * Retrieve the given descriptor. If the uriStr corresponds to the {@link #VIRTUAL_ALARM_PREFIX}
    * format, retrieve the descriptor cached during activation for the given consumer.
    * 
    * @param desc
    *           the descriptor to resolve
    * @param uriStr
    *           the URI to test against
    * @return a resolved updated descriptor if necessary
    */
   public AlarmDescriptor retrieveVirtualAlarmDescriptor(AlarmDescriptor desc, String uriStr, AlarmConsumer consumer) {
      // Unlike activation, this does not check for a slash; any prefixed URI is looked up in the
      // cache.
      if (uriStr.startsWith(VIRTUAL_ALARM_PREFIX)) {
         // Retrieve the updated descriptor
         synchronized (cachedUpdatedDescriptors) {
            // Only the cache lock is taken, so the uuid mapping may have changed since activation
            // without affecting this lookup.
            Map<String, AlarmDescriptor> updatedDescriptors = cachedUpdatedDescriptors.get(consumer);
            if (updatedDescriptors == null) {
               return desc;
            }

            // Removal makes each cached descriptor usable for one deactivation only.
            AlarmDescriptor updatedDescriptor = updatedDescriptors.remove(uriStr);
            if (log.isDebugEnabled()) {
               log.debug("retrieveVirtualAlarmDexcriptor - retrieved updated descriptor " + updatedDescriptor
                     + " for uri " + uriStr + " and consumer [" + consumer + "]");
            }

            // Dropping empty inner maps keeps consumers that have no active virtual alarms out of
            // the cache.
            if (updatedDescriptors.isEmpty()) {
               cachedUpdatedDescriptors.remove(consumer);
            }

            // Nothing cached for this uri, keep the initial descriptor
            if (updatedDescriptor == null) {
               return desc;
            }

            return updatedDescriptor;
         }
      }
      return desc;
   }

   /**
    * Get the UUID for the given URI
    * 
    * @param uri
    */
   public String getReverseMapping(URI uri) {
      // Reads under the same lock as add, so it always agrees with the forward map.
      synchronized (uriMapping) {
         return reverseMapping.get(uri);
      }
   }
}

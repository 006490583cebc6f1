/*
 * Wraps MultiGSMWrapper so that descriptors with virtual alarm URIs are swapped for mapped
 * descriptors, using the KxVirtualAlarmURIMapping singleton, before the superclass activates or
 * deactivates them. Activation stores each swapped descriptor per consumer; deactivation takes it
 * back out. For that reason each consumer must deactivate with the same URI strings it activated
 * with.
 */
package com.briberia.adapter.gsmservice.core;

import com.briberia.commons.util.URITreeNode;
import com.briberia.icontrol.gsm.common.AlarmConsumer;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmProducer;
import com.briberia.icontrol.gsm.common.Schedule;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.core.MultiGSMWrapper;

/**
 * Replaces virtual alarm URIs of the given descriptors by their mapped URIs before activating and
 * deactivating alarms.
 * 
 */
public class KxMultiGSMWrapper extends MultiGSMWrapper {

   public KxMultiGSMWrapper(GSMServer localGsm) {
      super(localGsm);
   }

   /**
    * @see com.briberia.icontrol.gsm.server.core.MultiGSMWrapper#activateAlarms(com.briberia.icontrol.gsm.common.AlarmConsumer,
    *      com.briberia.icontrol.gsm.common.AlarmDescriptor[], com.briberia.icontrol.gsm.common.Schedule)
    */
   @Override
   public AlarmProducer.SubscriptionResult activateAlarms(AlarmConsumer consumer, AlarmDescriptor[] sd, Schedule schedule) {
      // A null input array is passed on to the superclass as null.
      AlarmDescriptor[] updatedDescriptors = null;

      if (sd != null) {
         updatedDescriptors = new AlarmDescriptor[sd.length];

         int i = 0;
         for (AlarmDescriptor alarmDescriptor : sd) {
            // Each URI is normalised through URITreeNode before lookup; that string becomes the
            // cache key that deactivation must reproduce.
            AlarmDescriptor updatedDescriptor = KxVirtualAlarmURIMapping.getInstance().updateVirtualAlarmUri(
                  alarmDescriptor, URITreeNode.create(alarmDescriptor.getURI()).toString(), consumer);
            updatedDescriptors[i++] = updatedDescriptor;
         }
      }

      // Activate the alarms on updated descriptors
      AlarmProducer.SubscriptionResult subResult = super.activateAlarms(consumer, updatedDescriptors, schedule);
      // The result comes from activating the substituted descriptors, not the ones the caller
      // passed in.
      return subResult;
   }

   /**
    * @see com.briberia.icontrol.gsm.server.core.MultiGSMWrapper#deactivateAlarms(com.briberia.icontrol.gsm.common.AlarmConsumer,
    *      com.briberia.icontrol.gsm.common.AlarmDescriptor[])
    */
   @Override
   public void deactivateAlarms(AlarmConsumer consumer, AlarmDescriptor[] sd) {
      AlarmDescriptor[] updatedDescriptors = null;
      if (sd != null) {
         updatedDescriptors = new AlarmDescriptor[sd.length];

         int i = 0;
         for (AlarmDescriptor alarmDescriptor : sd) {
            // Removes the cached descriptor for this consumer and URI, so deactivating a second
            // time falls back to the original descriptor.
            AlarmDescriptor updatedDescriptor = KxVirtualAlarmURIMapping.getInstance().retrieveVirtualAlarmDescriptor(
                  alarmDescriptor, URITreeNode.create(alarmDescriptor.getURI()).toString(), consumer);
            updatedDescriptors[i++] = updatedDescriptor;
         }
      }
      // Output order matches the input, one descriptor per slot.
      super.deactivateAlarms(consumer, updatedDescriptors);
   }
}

/*
 * Keeps the GSM schedule in sync with an XML document in the shared database. On save, the live
 * entries are cloned, their alarm URIs are turned back to unresolved form, and the clones are
 * written with XMLEncoder; only the master node stores the result. On load, the XML is decoded,
 * URIs are resolved, and the entries are handed to the inherited manager. A nested DAO observer
 * sets a flag when the schedule bean (or the whole store) changes. A background thread polls that
 * flag every three seconds and reloads only when the decoded entries differ from the ones already
 * in the manager.
 */
package com.briberia.adapter.gsmservice.core;

import com.briberia.adapters.generic.UriResolver;
import com.briberia.commons.net.NetInfo;
import com.briberia.commons.util.URINode;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.server.core.GSMSchedulerDelegate;
import com.briberia.icontrol.gsm.server.core.GSMServer;
import com.briberia.icontrol.gsm.server.scheduling.ScheduleOpModeAction;
import com.briberia.icontrol.scheduling.ScheduleEntry;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.icontrol.IcontrolXmlResourceBean;
import com.briberia.store.hibernatedb.event.DatabaseEvent;
import com.briberia.store.hibernatedb.event.DatabaseEventTypeEnum;

import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.xmldb.api.base.XMLDBException;

public class KxGSMSchedulerDelegate extends GSMSchedulerDelegate {

   static Logger log = Logger.getLogger(KxGSMSchedulerDelegate.class);
   /**
    * Created lazily by updateEntryUris and then shared by every load and save.
    */
   private UriResolver uriResolver;
   /**
    * Constructing it starts the background reload thread, so polling begins during this
    * constructor.
    */
   private DAOScheduleListener daoListener;

   public KxGSMSchedulerDelegate(GSMServer gsm, String dbPath) {
      super(gsm);

      // Register ourself for any bean update listening, we'll use this to update schedules when
      // a remote instance saves a file in the db.
      BeanDAO<IcontrolXmlResourceBean> dao = (BeanDAO<IcontrolXmlResourceBean>) DAOManager.getFactory()
            .getBeanDAO(BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN);
      // The listener must exist before it is bound, because DAO notifications can start arriving
      // as soon as bindDAOListener returns.
      daoListener = new DAOScheduleListener();
      dao.bindDAOListener(daoListener);
   }

   /**
    * @see com.briberia.icontrol.gsm.server.core.GSMSchedulerDelegate#saveSchedules()
    */
   protected void saveSchedules() {

      // The XML is built on every node, but only the master writes it, so a slave's in-memory
      // changes never reach the store from here.
      String content = getEntriesAsXml();
      if (NetInfo.isMaster()) {
         try {
            persister.store(content);
         } catch (XMLDBException x) {
            log.error("saveSchedules - ", x);
         }
      }
   }

   /**
    * @see com.briberia.icontrol.gsm.server.core.GSMSchedulerDelegate#loadDataStore()
    */
   protected void loadDataStore() {
      // The initial load passes false, so entries are handed to the manager even when they are
      // null or unchanged.
      loadDataStore(false);
   }

   /**
    * A reload compares the decoded entries with the manager's current set and replaces them only
    * on a difference, so the three-second poll does not rebuild an unchanged schedule.
    */
   protected void loadDataStore(boolean isReload) {
      ArrayList<ScheduleEntry> entries = null;
      try {
         String content = persister.load();
         // If load throws, entries stays null: an initial load then passes null to the manager,
         // and a reload treats it as zero entries.
         entries = loadEntries(content);
      } catch (XMLDBException x) {
         log.error("loadDataStore", x);
      }
      if (!isReload || scheduleConfigChanged(entries)) {
         if (isReload) {
            log.info("Schedule configuration has changed, reloading.");
         } else {
            log.info("Loading initial schedule configuration.");
         }
         // The same path serves both the first load and later reloads; only the log message
         // differs.
         manager.loadEntries(entries, false);
      }
   }

   /**
    * Compare the list of entries in the schedule with the new list. If one of the entries changed
    * return true.
    * 
    * @param entries
    * @return
    */
   private boolean scheduleConfigChanged(ArrayList<ScheduleEntry> entries) {
      // Returns false if any exception is thrown below, so a failing comparison never triggers a
      // reload.
      boolean scheduleConfigChanged = false;
      try {
         Set<ScheduleEntry> entrySet = manager.getEntries();
         int oldEntriesCount = entrySet != null ? entrySet.size() : 0;
         int newEntriesCount = entries != null ? entries.size() : 0;
         if (log.isDebugEnabled()) {
            log.debug("Schedule: oldCount=" + oldEntriesCount + " newCount=" + newEntriesCount);
         }
         // Example: 3 entries in the manager and 4 decoded means changed, with no per-entry
         // comparison.
         if (oldEntriesCount != newEntriesCount) {
            scheduleConfigChanged = true;
         } else if (oldEntriesCount != 0 || newEntriesCount != 0) {
            // Counts are equal and nonzero here, so entries is not null; a removed entry paired
            // with an added one shows up as an id the manager does not know.
            Iterator entryIterator = entries.iterator();
            while (entryIterator.hasNext()) {
               ScheduleEntry newEntry = (ScheduleEntry) entryIterator.next();
               // Entries are matched by id, not by position, so reordering in the XML alone never
               // counts as a change.
               ScheduleEntry oldEntry = manager.getEntry(newEntry.getId());
               if (oldEntry == null) {
                  if (log.isDebugEnabled()) {
                     log.debug("Entry was added : " + newEntry.getName());
                  }
                  scheduleConfigChanged = true;
                  break;
               } else {
                  // Stops at the first entry that differs; later entries are not examined.
                  scheduleConfigChanged = !entriesAreEqual(oldEntry, newEntry);
               }

               if (scheduleConfigChanged) {
                  break;
               }
            }
         } else {
            scheduleConfigChanged = false;
         }

      } catch (Exception e) {
         // Any failure, such as a ClassCastException in entriesAreEqual, leaves the result at its
         // last value.
         log.error("Error in scheduleHasChanged", e);
      }
      return scheduleConfigChanged;
   }

   /**
    * Compares field by field instead of calling equals, and logs every field's outcome at debug
    * level when something differs.
    */
   private boolean entriesAreEqual(ScheduleEntry oldEntry, ScheduleEntry newEntry) {

      boolean nameEquals = StringUtils.equals(oldEntry.getName(), newEntry.getName());

      // Both actions are cast to ScheduleOpModeAction, so an entry with any other action type
      // throws here.
      ScheduleOpModeAction oldAction = (ScheduleOpModeAction) oldEntry.getAction();
      ScheduleOpModeAction newAction = (ScheduleOpModeAction) newEntry.getAction();

      boolean modeEquals = oldAction.getMode() == newAction.getMode();
      boolean selectedEquals = oldAction.isSelected() == newAction.isSelected();
      boolean stateAlteringEquals = oldAction.isStateAltering() == newAction.isStateAltering();

      List<AlarmDescriptor> oldDescriptors = Arrays.asList(oldAction.getAlarmDescriptors());
      List<AlarmDescriptor> newDescriptors = Arrays.asList(newAction.getAlarmDescriptors());

      // Descriptors are compared as multisets: order is ignored, but counts matter, so [a, a, b]
      // differs from [a, b, b].
      boolean descriptorsEquals = CollectionUtils.isEqualCollection(oldDescriptors, newDescriptors);

      // Days are compared through their string form, so the same days in a different order count
      // as a change.
      String oldDays = Arrays.toString(oldEntry.getDays());
      String newDays = Arrays.toString(newEntry.getDays());

      boolean daysEquals = StringUtils.equals(oldDays, newDays);

      boolean recurrentEquals = oldEntry.isRecurrent() == newEntry.isRecurrent();
      boolean durationBasedEquals = oldEntry.isDurationBased() == newEntry.isDurationBased();
      boolean dualActionEquals = oldEntry.isDualAction() == newEntry.isDualAction();
      // Despite the variable name, this compares isDurationFinite on both sides.
      boolean durationInfiniteEquals = oldEntry.isDurationFinite() == newEntry.isDurationFinite();
      boolean durationEquals = oldEntry.getDuration() == newEntry.getDuration();

      Date oldDate = oldEntry.getStartDate();
      Date newDate = newEntry.getStartDate();

      boolean startDateEquals;

      // Two null start dates are equal; one null and one set differ; otherwise the dates must
      // share the same millisecond instant.
      if (oldDate == null && newDate == null) {
         startDateEquals = true;
      } else if (oldDate == null || newDate == null) {
         startDateEquals = false;
      } else {
         startDateEquals = DateUtils.isSameInstant(oldDate, newDate);
      }

      // Applies the same null rule as the start date, written with a default of true.
      boolean recurrenceEndEquals = true;
      if (oldEntry.getRecurrenceEnd() == null || newEntry.getRecurrenceEnd() == null) {
         if (oldEntry.getRecurrenceEnd() == null && newEntry.getRecurrenceEnd() != null
               || oldEntry.getRecurrenceEnd() != null && newEntry.getRecurrenceEnd() == null) {
            recurrenceEndEquals = false;
         }
      } else {
         recurrenceEndEquals = DateUtils.isSameInstant(oldEntry.getRecurrenceEnd(), newEntry.getRecurrenceEnd());
      }

      // All thirteen checks must hold for the entries to be considered equal.
      boolean scheduleEntriesAreEquals = nameEquals && modeEquals && selectedEquals && stateAlteringEquals
            && descriptorsEquals && daysEquals && recurrentEquals && durationBasedEquals && dualActionEquals
            && durationInfiniteEquals && durationEquals && startDateEquals && recurrenceEndEquals;

      if (!scheduleEntriesAreEquals && log.isDebugEnabled()) {
         log.debug("--------------- ScheduleEntry changed -----------------");
         log.debug("Name changed=" + nameEquals + " (" + oldEntry.getName() + ", " + newEntry.getName() + ")");
         log.debug("Mode changed=" + modeEquals + " (" + oldAction.getMode() + ", " + newAction.getMode() + ")");
         log.debug("Selected changed=" + selectedEquals + " (" + oldAction.isSelected() + ", " + newAction.isSelected()
               + ")");
         log.debug("State altering changed=" + stateAlteringEquals + " (" + oldAction.isStateAltering() + ", "
               + newAction.isStateAltering() + ")");
         log.debug("Descriptors changed=" + descriptorsEquals);
         log.debug("Days changed=" + daysEquals + " (" + oldDays + ", " + newDays + ")");
         log.debug("Recurrent changed=" + recurrentEquals + " (" + oldEntry.isRecurrent() + ", " + newEntry.isRecurrent()
               + ")");
         log.debug("Duration based changed=" + durationBasedEquals + " (" + oldEntry.isDurationBased() + ", "
               + newEntry.isDurationBased() + ")");
         log.debug("DualAction changed=" + dualActionEquals + " (" + oldEntry.isDualAction() + ", "
               + newEntry.isDualAction() + ")");
         log.debug("Duration infinite changed=" + durationInfiniteEquals + " (" + oldEntry.isDurationFinite() + ", "
               + newEntry.isDurationFinite() + ")");
         log.debug("Duration changed=" + durationEquals + " (" + oldEntry.getDuration() + ", " + newEntry.getDuration()
               + ")");
         log.debug("StartDate changed=" + startDateEquals + " (" + oldEntry.getStartDate() + ", "
               + newEntry.getStartDate() + ")");
         log.debug("RecurrenceEnd changed=" + recurrenceEndEquals + " (" + oldEntry.getRecurrenceEnd() + ", "
               + newEntry.getRecurrenceEnd() + ")");
      }

      return scheduleEntriesAreEquals;
   }

   /**
    * @see com.briberia.icontrol.gsm.server.core.GSMSchedulerDelegate#loadEntries(java.lang.String)
    */
   protected ArrayList<ScheduleEntry> loadEntries(String content) {
      // Null content, for example from an empty store, yields null rather than an empty list.
      if (content == null) {
         return null;
      }
      ArrayList<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();
      // Decoded with the platform default charset, which matches stream.toString in
      // getEntriesAsXml.
      ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes());
      XMLDecoder xml = new XMLDecoder(stream);

      try {
         Object obj = null;
         do {
            try {
               // XMLDecoder throws ArrayIndexOutOfBoundsException once no objects remain; mapping
               // that to null ends the loop.
               obj = xml.readObject();
            } catch (ArrayIndexOutOfBoundsException x) {
               obj = null;
            }

            // Objects of other types are skipped without ending the loop; only a null object stops
            // it.
            if (obj instanceof ScheduleEntry) {
               ScheduleEntry entry = (ScheduleEntry) obj;
               // Stored URIs are unresolved, so each entry's URIs are resolved before it reaches
               // the manager.
               updateEntryUris(entry, true);

               entries.add(entry);
            }
         } while (obj != null);
      } finally {
         // Closes the decoder even when readObject throws something other than the out-of-bounds
         // exception.
         xml.close();
      }
      return entries;
   }

   /**
    * @see com.briberia.icontrol.gsm.server.core.GSMSchedulerDelegate#getEntriesAsXml()
    */
   protected String getEntriesAsXml() {

      // Builds the XML that saveSchedules stores and that loadEntries reads back.
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      XMLEncoder xml = new XMLEncoder(stream);

      // Every persistence delegate in the inherited persistenceMap is registered before any object
      // is written, so those classes are encoded the way the delegates define.
      Set<Class<?>> keySet = persistenceMap.keySet();
      for (Class<?> c : keySet) {
         xml.setPersistenceDelegate(c, persistenceMap.get(c));
      }
      // These are the live entries, whose URIs are resolved, which is why each one is cloned
      // first.
      Set<ScheduleEntry> entries = manager.getEntries();
      for (ScheduleEntry e : entries) {
         // Clone current entry
         ScheduleEntry clonedEntry = (ScheduleEntry) SerializationUtils.clone(e);
         // And update its URIs, we don't want to persist a resolved URI.
         updateEntryUris(clonedEntry, false);
         xml.writeObject(clonedEntry);
      }
      // Closing flushes the encoder and finishes the XML document; reading the stream earlier
      // would give incomplete XML.
      xml.close();

      String content = stream.toString();
      return content;
   }

   /**
    * Resolves or unresolves the URIs of the alarm descriptors of the entry's action, its subjects
    * and the alarm descriptors of its peer action.
    * 
    * @param entry
    * @param resolveUri
    *           if set to true, the uris will be resolved, otherwise they are unresolved.
    */
   protected void updateEntryUris(ScheduleEntry entry, boolean resolveUri) {
      // Update descriptors (active action)
      if (uriResolver == null) {
         // Lazy creation lets the first loadEntries call, made before any save, still find a
         // resolver.
         uriResolver = new UriResolver();
      }
      // The entry is changed in place, which is why getEntriesAsXml passes a clone.
      ScheduleOpModeAction action = (ScheduleOpModeAction) entry.getAction();
      // updateURIs always builds an AlarmDescriptor array, so casting the returned Object[]
      // succeeds.
      AlarmDescriptor[] updatedDescriptors = (AlarmDescriptor[]) updateURIs(action.getAlarmDescriptors(), resolveUri);
      action.setAlarmDescriptors(updatedDescriptors);

      // Update subjects
      Object[] updatedSubjects = updateURIs(entry.getSubjects(), resolveUri);
      // Subjects go through the same conversion, so each subject must be an AlarmDescriptor or
      // updateURIs throws ClassCastException.
      entry.setSubjects(updatedSubjects);

      // Both the active action and the peer action are converted; the peer action must be present
      // and must be a ScheduleOpModeAction.
      ScheduleOpModeAction peerAction = (ScheduleOpModeAction) entry.getPeerAction();

      // Update descriptors (peer action)
      updatedDescriptors = (AlarmDescriptor[]) updateURIs(peerAction.getAlarmDescriptors(), resolveUri);
      peerAction.setAlarmDescriptors(updatedDescriptors);

   }

   /**
    * Resolve the URIs of the given descriptors list
    * 
    * @param obj
    * @param resolveUri
    * @return
    */
   protected Object[] updateURIs(Object[] obj, boolean resolveUri) {
      // Returns a new array of the same length; the input array and its descriptors are left
      // unchanged.
      AlarmDescriptor[] updatedDescriptors = new AlarmDescriptor[obj.length];
      for (int i = 0; i < obj.length; i++) {
         AlarmDescriptor descriptor = (AlarmDescriptor) obj[i];
         try {
            URINode updatedUri;
            if (resolveUri) {
               // Resolving is used when loading from the store, and unresolving when writing to
               // it.
               updatedUri = uriResolver.getResolvedURI(descriptor.getURI());
            } else {
               updatedUri = uriResolver.getUnresolvedURI(descriptor.getURI());
            }

            // Only the URI changes; name, path, device class, device URI and type are copied onto
            // a new AlarmDescriptorImpl.
            AlarmDescriptor updatedDescriptor = new AlarmDescriptorImpl(updatedUri.toURI(), descriptor.getFriendlyName(null), descriptor.getPath(),
                  descriptor.getDeviceClass(), descriptor.getDeviceURI(), descriptor.getType());
            updatedDescriptors[i] = updatedDescriptor;
         } catch (URISyntaxException e) {
            log.error("Could not resolve URI : " + descriptor.getURI(), e);
         }
      }
      return updatedDescriptors;
   }

   /**
    * Listens to update schedule XML file events. If another virtual adapter writes to the file,
    * reload the schedules
    * 
    * @pre this listener is bounded somewhere to the XML:DB store.
    * 
    */
   private class DAOScheduleListener implements Observer {
      /**
       * Volatile because update runs on the notifying thread while the poller runs on its own
       * thread; several notifications within one three-second window collapse into a single
       * reload.
       */
      private volatile boolean shouldReload = false;
      /**
       * Started once in the constructor, and the loop never exits.
       */
      private Thread reloadScheduleThread;

      private DAOScheduleListener() {
         Runnable r = new Runnable() {

            @Override
            public void run() {
               // Exceptions, including interruption, are logged and polling continues.
               while (true) {
                  try {
                     // Check every 3 seconds whether the schedule has been updated from another
                     // adapter or not.
                     Thread.sleep(3000);
                     if (shouldReload) {
                        // The flag is cleared before loading, so a notification that arrives
                        // during the reload sets it again and causes one more pass.
                        shouldReload = false;
                        loadDataStore(true);
                     }
                  } catch (Exception e) {
                     log.error("Error while reloading schedule after an UPDATEALL notification.", e);
                  }
               }
            }
         };
         reloadScheduleThread = new Thread(r, "Reload schedule thread");
         reloadScheduleThread.start();

      }

      private void reloadSchedules() {
         // Only sets the flag; the actual reload runs on the polling thread.
         shouldReload = true;
      }

      /**
       * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
       * @pre arg is a non empty list of {@link DatabaseEvent}
       */
      public void update(Observable o, Object arg) {
         // Arguments that are not a Collection are ignored, and elements are assumed to be
         // DatabaseEvent.
         if (arg instanceof Collection) {
            Collection<DatabaseEvent> events = (Collection<DatabaseEvent>) arg;

            for (DatabaseEvent e : events) {
               // If the whole store has been updated then it is necessary to reload the whole
               // schedule. On an add, update or delete, reload only if the changed bean is the
               // schedule XML file.
               if (e.getOptype() == DatabaseEventTypeEnum.UPDATEALL) {
                  // A store-wide update triggers a reload on both master and slave, and the
                  // remaining events are not examined.
                  reloadSchedules();
                  break;

               } else if ((e.getOptype() == DatabaseEventTypeEnum.ADD
                     || e.getOptype() == DatabaseEventTypeEnum.UPDATE
                     || e.getOptype() == DatabaseEventTypeEnum.DELETE)) {
                  // This notification is received by both master and slave,
                  // do not reload if it is master as the file has been written by this adapter
                  if (!NetInfo.isMaster()) {
                     String uuid = e.getUuid();
                     try {
                        BeanDAO<IcontrolXmlResourceBean> dao = (BeanDAO<IcontrolXmlResourceBean>) DAOManager
                              .getFactory().getBeanDAO(BeanClassEnum.ICONTROL_XML_RESOURCE_BEAN);
                        // Each ADD, UPDATE or DELETE event costs one DAO lookup by uuid; if the
                        // lookup throws, the error is logged and the next event is checked.
                        IcontrolXmlResourceBean bean = dao.retrieve(uuid);

                        // Only the bean stored at the schedule path triggers a reload; changes to
                        // other XML resources are ignored.
                        if (bean.getPath().equals("/iControl:/db/briberia/gsm/schedules")) {
                           reloadSchedules();
                           break;
                        }
                     } catch (Exception e1) {
                        log.error("Could not retrieve bean with uuid : " + uuid, e1);
                     }
                  }
               }
            }
         }
      }
   }

}

/*
 * Works out which alarm descriptors a configuration change adds and which it removes, comparing an
 * old and a new array that the constructor clones. The comparison runs lazily and only once,
 * inside the synchronized check(), on the first call to any accessor. It cancels out descriptors
 * found in both arrays by equals(). The getters then return the remaining old-only and new-only
 * descriptors, and canActivate/canDeactivate tell whether each side has anything left.
 */
package com.briberia.adapter.gsmplugin.snmp;

import com.briberia.icontrol.gsm.common.AlarmDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

class AlarmConfigurationChange {

	private static final Logger log = Logger.getLogger(AlarmConfigurationChange.class);

	private AlarmDescriptor alarms_cfg_old[] = null;
	private AlarmDescriptor alarms_cfg_new[] = null;
	private boolean checked = false;
	private boolean activate = true;
	private boolean deactivate = true;;
	
	AlarmConfigurationChange(AlarmDescriptor old[], AlarmDescriptor neu[]) {
		if(old!=null) alarms_cfg_old = old.clone();
		if(neu!=null) alarms_cfg_new = neu.clone();
	}
	
	private synchronized void check() {
		if(checked==false) {
			if((alarms_cfg_new != null) && (alarms_cfg_old != null)) {
				List toRemove = new ArrayList(Arrays.asList(alarms_cfg_old));
				List toAdd= new ArrayList(Arrays.asList(alarms_cfg_new));
				Iterator it = toAdd.iterator();
				while(it.hasNext()) {
					AlarmDescriptor toAdd_ = (AlarmDescriptor)it.next();
					try {
						// Each match removes one occurrence from both lists, so duplicates pair
						// off one to one: old {A,B} and new {B,C} leave toAdd {C} and toRemove
						// {A}.
						if(toRemove.contains(toAdd_)) {
							it.remove();
							// removed from toAdd
							toRemove.remove(toAdd_);
						}
					} catch(Exception ex) {
						log.error("check (toAdd="+toAdd_+" ) - ",ex);
					}
				}
				// now both List "toAdd" and "toRemove" are adjusted
				if(toAdd.size()==0) {
					activate = false;
				} else {
					alarms_cfg_new = (AlarmDescriptor[])toAdd.toArray(new AlarmDescriptor[0]);
				}
				if(toRemove.size()==0) {
					deactivate = false;
				} else {
					alarms_cfg_old = (AlarmDescriptor[])toRemove.toArray(new AlarmDescriptor[0]);
				}
			} else if((alarms_cfg_new == null) && (alarms_cfg_old == null)) {
				activate = false;
				deactivate = false;
			}
			checked = true;
		}
	}
	
	boolean canDeactivate() { check(); return deactivate; }
	
	boolean canActivate() { check(); return activate; }
	
	AlarmDescriptor[] getAlarmsToRemove() { check(); return alarms_cfg_old; }	
	
	AlarmDescriptor[] getAlarmsToAdd() { check(); return alarms_cfg_new; }	
	
}

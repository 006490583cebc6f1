package com.briberia.icontrol.gsm.client;

import com.briberia.icontrol.gsm.common.Alarm;
import com.briberia.icontrol.gsm.common.AlarmDescriptor;
import com.briberia.icontrol.gsm.common.AlarmDescriptorImpl;
import com.briberia.icontrol.gsm.common.AlarmFolder;
import com.briberia.icontrol.gsm.common.AlarmImpl;
import com.briberia.icontrol.gsm.common.GSMAggregator;
import com.briberia.icontrol.gsm.common.OpMode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Alarm helpers of the clients: descriptor flags and operation mode changes.
 */
public class AlarmHelper {
	private static final Logger log = Logger.getLogger(AlarmHelper.class);

	/** descriptor type flag: the alarm's events are not logged */
	private static final int TYPE_NO_LOG = 0x10;

	/** URI scheme of the descriptors that stand for a folder of the alarm tree */
	private static final String FOLDER_SCHEME = "folder";

	private AlarmHelper() {
	}

	/**
	 * @return whether the events of the alarm are not logged
	 */
	public static boolean isLogDisabled(AlarmDescriptor descriptor) {
		return (descriptor.getType() & TYPE_NO_LOG) != 0;
	}

	/**
	 * @param mode an operation mode
	 * @param set true to put the alarm in that mode, false to take it back to the normal mode (0)
	 * @return the states of an alarm that carries the mode change alone
	 */
	public static int encodeModeChange(byte mode, boolean set) {
		return OpMode.encodeModeStatus(set ? mode : 0);
	}

	/**
	 * Sends a mode change for the alarm (or the folder, see {@link #getFolderAlarmDescriptor}) to
	 * the alarm servers, from a thread of its own, so that the caller does not wait.
	 * 
	 * @param change the states made by {@link #encodeModeChange}
	 */
	public static void dispatchChangeThread(final AlarmDescriptor descriptor, final int change) {
		Thread thread = new Thread("Alarm mode change " + descriptor.getURI()) {
			public void run() {
				try {
					Alarm alarm = new AlarmImpl(descriptor, 0, change, null, System.currentTimeMillis());
					GSMAggregator.getInstance().dispatchAlarms(new Alarm[] { alarm });
				} catch (Exception e) {
					log.error("dispatchChangeThread - " + descriptor, e);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * @return the descriptor that stands for the folder: URI folder:/the/path, the folder's name,
	 *         the parent folder's path
	 */
	public static AlarmDescriptor getFolderAlarmDescriptor(AlarmFolder folder) {
		String[] path = folder.getPath();
		StringBuilder uriPath = new StringBuilder();
		for (String element : path) {
			uriPath.append('/').append(element);
		}
		URI uri;
		try {
			uri = new URI(FOLDER_SCHEME, null, uriPath.length() == 0 ? "/" : uriPath.toString(), null);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("folder " + Arrays.toString(path), e);
		}
		String[] parent = path.length == 0 ? path : Arrays.copyOf(path, path.length - 1);
		return new AlarmDescriptorImpl(uri, folder.getFriendlyName(null), parent, FOLDER_SCHEME, null);
	}
}

package com.briberia.adapter.gsmplugin.daq.util;

import com.briberia.commons.util.URINode;
import com.briberia.commons.util.URITreeNode;
import com.briberia.monako.daq.spi.DAQBridge;
import com.briberia.monako.daq.spi.DAQException;
import com.briberia.monako.daq.spi.DAQFactoryException;
import com.briberia.monako.daq.spi.DAQManager;
import com.briberia.monako.data.DataClassEnum;
import com.briberia.monako.data.Equipment;
import com.briberia.monako.data.descriptor.DataDescriptor;

import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Provides the display path for an input alarm or for a URI string.
 * The status and event path is made of the following elements:
 * equipment/frame/card-slot/CCRs@order/Ids@order/source@order
 * 
 * This implementation extracts the path information from the SAM Model information.
 * The SAM Model path information is obtained through the DataDescriptor.getSamContext method
 * that returns the com.briberia.monako.sam.Model entry. If not available, this method will fail.
 * 
 */
public class AlarmPathProvider
{
	private static final Logger log = Logger.getLogger(AlarmPathProvider.class);

	/**
	 * Created eagerly. If the DAQ or equipment cannot be obtained, daq and equipment stay null and
	 * every later lookup depends on them.
	 */
	private static AlarmPathProvider instance = new AlarmPathProvider();
	private PathProvider pathProvider = new KxPathProvider();
	private DAQBridge daq;
	private Equipment equipment;
	
	private AlarmPathProvider()
	{
		try {
			daq = DAQManager.getDAQFactory().getDAQBridge();
			equipment = daq.getEquipmentData();
		} catch (DAQFactoryException e) {
			log.fatal("Could not obtain a reference to the DAQ",e);
		} catch (DAQException e) {
			log.fatal("Could not obtain equiopment from DAQ",e);
		}
	}
	
	public static AlarmPathProvider getInstance()
	{
		return instance ;
	}
	
	/**
	 * Returns the path of the status or the event of an alarm
	 * @param uri in input
	 * @return the path list
	 */
	public List<String> getPathList(String uri)
	{
		try {
			URINode uriNode = URITreeNode.create(uri);
			DataDescriptor dataDesc = daq.getDataDescriptor(uriNode);
			if (dataDesc == null)
			{
				log.error("Data descriptor not found for URI: " + uri);
				// Returns null for a missing descriptor or any exception. An empty path gives an
				// empty list instead.
				return null;
			}
			PathObject path = getPathArray(dataDesc);
			if (path == null)
				return null;
			return path.pathList;
		}
		catch(Exception e) {
			log.error("Unable to resolve path array.", e);
		}
		return null;
	}
	
	/**
	 * Return the path array of a DataDescriptor
	 * @param desc, the Data Descriptor used to evaluate the path
	 * @return the array is the format Friendly Name and corresponding sort keys
	 */
	public PathObject getPathArray(DataDescriptor desc) {
		return getPathArray(pathProvider,desc);
	}
	
	/**
	 * Generic method used to provide the path information of a DataDescriptor. This method
	 * may be used also for testing purposed to bypass the pathProvider internal object.
	 * @param desc, the Data Descriptor used to evaluate the path
	 * @return the array is the format Friendly Name and corresponding sort keys
	 */
	public PathObject getPathArray(PathProvider provider, DataDescriptor desc) {

		PathObject finalPath = new PathObject();
		String path = provider.getPath(desc,null);

		if (!StringUtils.isEmpty(path)) {
			DataDescriptor parent = desc.getParent();

			DataDescriptor slot = null;
			DataDescriptor card = null;
			DataDescriptor frame = null;
			// Walks up to the first FRAME ancestor. SLOT and CARD keep the last match seen, i.e.
			// the one nearest the frame.
			while (parent != null) {
				if (parent.getDataClass().equals(DataClassEnum.SLOT))
					slot = parent;
				else if (parent.getDataClass().equals(DataClassEnum.CARD))
					card = parent;
				else
					if (parent.getDataClass().equals(DataClassEnum.FRAME)) {
						frame = parent;
						break;
					}	
				parent = parent.getParent();
			}

			// Follow path format
			if (path.startsWith("///")) {
				//  If path format contains ///, use only the path tokens. 
				path = path.substring(3);
			}
			else if (path.startsWith("//")) {
				// If path format contains  //, prepend the device name
				// to the path tokens.
				path = path.substring(2);
				finalPath.add(equipment.getFriendlyName(),equipment.getFriendlyName());
			}
			else if (path.startsWith("/")) {
				// A single leading "/" needs frame (only on clusters of more than one frame), slot
				// and card to have been found above.
				path = path.substring(1);
				finalPath.add(equipment.getFriendlyName(),equipment.getFriendlyName());

				// Check if the equipment is a cluster or not.
				if (equipment.getCluster().getFrameArray().length > 1)
					finalPath.add(frame.getFriendlyName(),frame.getFriendlyName());

				// This is a standard KxStack configuration.
				String slotAndCard = slot.getFriendlyName() + " - " + card.getFriendlyName();
				finalPath.add(slotAndCard,slotAndCard);
			}

			// A backslash at the end of an element escapes the slash. "In\/B@2" splits into "In\"
			// and "B@2", which rejoin to "In/B@2": name "In/B", order "2".
			String[] pathElements = path.split("/");
			for(int x = 0; x < pathElements.length; x++)
			{
				String nodeName;
				String nodeOrder;
				String pathelement = pathElements[x];

				if (pathelement.endsWith("\\"))
				{
					++x;
					pathelement = StringUtils.chop(pathelement) + "/" + pathElements[x];
				}

				String[] elementComponents = pathelement.split("@");
				// "@" separates the display name from its sort key. "\@" is literal, so "In\@1"
				// gives name and key "In@1". Text after a second "@" is dropped.
				if ((elementComponents.length > 1) && !elementComponents[0].endsWith("\\"))
				{
					nodeName = elementComponents[0];
					nodeOrder = elementComponents[1];
				}
				else
				{
					// Without a sort key, the name doubles as its own key.
					nodeOrder = nodeName = pathelement.replace("\\@", "@");
				}
				finalPath.add(nodeName,nodeOrder);
			}	
		}
		return finalPath;
	}
	

	/**
	 * Sets an alternative path provider
	 * @param pathProvider
	 */
	public void setPathProvider(PathProvider pathProvider) {
		this.pathProvider = pathProvider;
	}

	/**
	 * Internal object used to store the path information based on its compose entries
	 */
	public static class PathObject {

		/**
		 * Both lists grow together, so index i of each describes the same path element.
		 */
		private final List<String> pathList = new Vector<String>();
		private final List<String> sortKeyList = new Vector<String>();
		
		/**
		 * Add the path component information.
		 * @param name
		 * @param sortKey
		 */
		public void add(String name, String sortKey) {
			pathList.add(name);
			sortKeyList.add(sortKey);
		}
		
		/**
		 * @return the path list of the friendly names
		 */
		public List<String> getPathList() {
			return pathList;
		}
		
		/**
		 * @return the path list of the sort keys
		 */
		public List<String> getSortKeyList() {
			return sortKeyList;
		}
	}
}

package com.briberia.adapter.vroom.server.mbeans;

import com.briberia.adapter.vroom.proxy.mbeans.WallControlServiceMBean;
import com.briberia.commons.lang.NativeInfo;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.commons.management.MBeanUtils;
import com.briberia.executive.NativeSupport;

import java.lang.management.RuntimeMXBean;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalXAdmin extends XAdmin
{
    private static final Log log = LogFactory.getLog(LocalXAdmin.class);

    /**
     * Runs once when the class loads. It reads the "com.briberia.monako.konnector.FrameModelId"
     * system property from the JVM behind local JMX port 8086 and stores it in NativeInfo. Any
     * failure, including a missing property, is only logged, so the class still loads.
     */
    static
    {
        try
        {
            JMXServiceURL url = MBeanUtils.getURL("127.0.0.1", "8086");
            RuntimeMXBean runtime = JmxConnectionManager.getInstance().getMBeanProxy(url, "java.lang:type=Runtime",
                    RuntimeMXBean.class, 2000);
            TabularData sysProps = (TabularData) runtime.getSystemProperties();
            CompositeData key = sysProps.get(new Object[]
            { "com.briberia.monako.konnector.FrameModelId" });

            NativeInfo.setFrameModelId((String) key.get("value"));
        }
        catch (Exception e)
        {
            log.warn("Error updating remote config", e);
        }
    }

    /*
     * Do nothing for LOCAL CLIENT
     */
    @Override
    public void saveConfigToHW()
    {

    }

    /**
     * Apply System Configuration to VROOM Server
     * <p>
     * Sends the system config string and invokes KYAGB.
     */
    @Override
    public void apply()
    {
        int hardSlot = NativeSupport.getOurSlotId();

        // Whether our slot is in frame A decides which config string is built.
        boolean frameA = isSlotInFrameA(hardSlot);

        // Build String with System Config Parameters
        String config = buildConfigString(frameA);

        // Connect to VRooms JMX on 127.0.0.1:8086
        // and set the system config string
        try
        {
            // The config is sent before kyagb is called; if the first call throws, kyagb is
            // skipped and the error is only logged.
            JMXServiceURL url = MBeanUtils.getURL("127.0.0.1", "8086");
            WallControlServiceMBean wallControl = JmxConnectionManager.getInstance().getMBeanProxy(url,
                    WallControlServiceMBean.MBEAN_NAME, WallControlServiceMBean.class, 2000);
            wallControl.updateSystemConfig(config);
            // Mark that system config has been applied; after a failure it stays changed
            if (machineConfig.isChanged()) machineConfig.resetChanged();
            wallControl.kyagb("pepper");
        }
        catch (Exception e)
        {
            log.warn("Error updating remote config", e);
        }
    }
}

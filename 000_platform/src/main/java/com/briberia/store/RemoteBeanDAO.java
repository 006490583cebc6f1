package com.briberia.store;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;

/**
 * A {@link BeanDAO} of another frame's store: each call goes over JMX to that frame's
 * {@link StoreMBean}, at the address made from the setting {@value #JMX_URL_PROTOTYPE_PROPERTY}
 * (the frame's JMX URL with <code>@</code> for the host). Observers cannot be bound remotely.
 */
public final class RemoteBeanDAO implements InvocationHandler {

	public static final String JMX_URL_PROTOTYPE_PROPERTY = "com.briberia.executive.jmxurlprototype";
	private static final String DEFAULT_JMX_URL_PROTOTYPE = "service:jmx:rmi:///jndi/rmi://@:8086/jmxrmi";
	private static final String[] SIGNATURE = { BeanClassEnum.class.getName(), String.class.getName(),
			Class[].class.getName(), Object[].class.getName() };

	private final BeanClassEnum<?> type;
	private final String host;

	private RemoteBeanDAO(BeanClassEnum<?> type, String host) {
		this.type = type;
		this.host = host;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Bean> BeanDAO<T> create(BeanClassEnum<T> type, String host) {
		return (BeanDAO<T>) Proxy.newProxyInstance(RemoteBeanDAO.class.getClassLoader(), new Class<?>[] { BeanDAO.class },
				new RemoteBeanDAO(type, host));
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		if (method.getName().endsWith("DAOListener")) {
			throw new DAOException("Observers can be bound to the local store only");
		}
		String url = System.getProperty(JMX_URL_PROTOTYPE_PROPERTY, DEFAULT_JMX_URL_PROTOTYPE).replace("@", host);
		try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url))) {
			return connector.getMBeanServerConnection().invoke(new ObjectName(Store.OBJECT_NAME), "invoke",
					new Object[] { type, method.getName(), method.getParameterTypes(), args }, SIGNATURE);
		} catch (MBeanException e) {
			Exception target = e.getTargetException();
			for (Class<?> declared : method.getExceptionTypes()) {
				if (declared.isInstance(target)) {
					throw target;
				}
			}
			throw new DAOException("Store of " + host + " failed", target);
		} catch (RuntimeMBeanException e) {
			throw e.getTargetException();
		} catch (IOException | JMException e) {
			throw new DAOException("Cannot reach the store of " + host + " at " + url, e);
		}
	}

	@Override
	public String toString() {
		return "RemoteBeanDAO[" + type + "@" + host + "]";
	}
}

package com.briberia.store;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.briberia.monako.dao.DAOException;
import com.briberia.monako.data.bean.Bean;

/**
 * Writes and reads beans in the java.beans XML form, the form of the store's files.
 */
public final class XmlBeanCodec {

	private XmlBeanCodec() {
	}

	public static byte[] write(List<? extends Bean> beans) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Failure failure = new Failure();
		XMLEncoder encoder = new XMLEncoder(out);
		encoder.setExceptionListener(failure);
		encoder.writeObject(new ArrayList<Bean>(beans));
		encoder.close();
		failure.check("write");
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public static List<Bean> read(InputStream in) {
		Failure failure = new Failure();
		XMLDecoder decoder = new XMLDecoder(in, null, failure, XmlBeanCodec.class.getClassLoader());
		try {
			List<Bean> beans = (List<Bean>) decoder.readObject();
			failure.check("read");
			return beans;
		} catch (RuntimeException e) {
			throw new DAOException("Cannot read beans", e);
		} finally {
			decoder.close();
		}
	}

	/** @return a deep copy of the bean, made through its XML form */
	@SuppressWarnings("unchecked")
	public static <T extends Bean> T copy(T bean) {
		List<Bean> one = new ArrayList<Bean>();
		one.add(bean);
		return (T) read(new ByteArrayInputStream(write(one))).get(0);
	}

	/** Keeps the first problem that the encoder or decoder reports and would otherwise swallow. */
	private static final class Failure implements ExceptionListener {

		private Exception first;

		public void exceptionThrown(Exception e) {
			if (first == null) {
				first = e;
			}
		}

		void check(String what) {
			if (first != null) {
				throw new DAOException("Cannot " + what + " beans", first);
			}
		}
	}
}

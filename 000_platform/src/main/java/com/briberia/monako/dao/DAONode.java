package com.briberia.monako.dao;

import java.io.Serializable;

/**
 * A node of the tree a DAO shows: the root (no UUID) has one child per stored bean.
 */
public class DAONode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String uuid;
	private final DAONode[] children;

	public DAONode(String uuid, DAONode[] children) {
		this.uuid = uuid;
		this.children = children;
	}

	public String getUUID() {
		return uuid;
	}

	public DAONode[] getChildren() {
		return children;
	}
}

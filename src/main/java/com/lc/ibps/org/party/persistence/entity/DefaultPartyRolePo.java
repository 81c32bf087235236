/*
 * Role record holding only an id; ContextUtil stores a list of these as the current roles.
 */
package com.lc.ibps.org.party.persistence.entity;

/**
 * 角色
 *
 */
public class DefaultPartyRolePo {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}

/*
 * Organisation record holding only an id; ContextUtil stores one as the current organisation.
 */
package com.lc.ibps.org.party.persistence.entity;

/**
 * 组织
 *
 */
public class PartyOrgPo {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}

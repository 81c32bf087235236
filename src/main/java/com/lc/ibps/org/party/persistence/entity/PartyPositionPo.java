/*
 * Position record holding only an id; ContextUtil stores one as the current position.
 */
package com.lc.ibps.org.party.persistence.entity;

/**
 * 岗位
 *
 */
public class PartyPositionPo {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}

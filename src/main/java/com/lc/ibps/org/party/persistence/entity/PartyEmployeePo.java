/*
 * Plain holder for an employee's email, mobile and wcAccount strings. The setters store values
 * without validation or formatting, so any string, including null, is kept as given.
 */
package com.lc.ibps.org.party.persistence.entity;

/**
 * 员工
 *
 */
public class PartyEmployeePo {

	private String email;
	private String mobile;
	private String wcAccount;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getWcAccount() {
		return wcAccount;
	}

	public void setWcAccount(String wcAccount) {
		this.wcAccount = wcAccount;
	}
}

/*
 * User record that DefaultTokenVerify builds from the token's user claim and ContextUtil keeps as
 * the current user. getCurrentUserAccount returns account, and ContextUtil.isSuper compares
 * isSuper case-sensitively, so y does not count. Every field is a plain string stored without
 * checks.
 */
package com.lc.ibps.org.party.persistence.entity;

/**
 * 用户，isSuper 为 Y 表示超级用户
 *
 */
public class PartyUserPo {

	private String account;
	private String email;
	private String mobile;
	private String wcAccount;
	private String isSuper;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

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

	public String getIsSuper() {
		return isSuper;
	}

	public void setIsSuper(String isSuper) {
		this.isSuper = isSuper;
	}
}

/*
 * Response envelope holding a numeric state, cause text, typed data and named variables. It starts
 * as success with state 200, and isSuccess requires exactly 200, so any other code, even 201,
 * counts as failed. JSON output goes through JacksonUtil, so it also includes success and failed
 * flags. The shared mapper ignores those flags when reading the JSON back.
 */
package com.lc.ibps.cloud.entity;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.JacksonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口返回结果：状态、原因、数据和变量
 *
 */
public class APIResult<T> {

	private int state = StateEnum.SUCCESS.getCode();
	private String cause;
	private T data;
	/**
	 * Final and never replaced. addVariable overwrites a name that already exists, and
	 * getVariables exposes the live map.
	 */
	private final Map<String, Object> variables = new HashMap<>();

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public Object getVariable(String name) {
		return variables.get(name);
	}

	public void addVariable(String name, Object value) {
		variables.put(name, value);
	}

	public boolean isSuccess() {
		return StateEnum.SUCCESS.getCode() == state;
	}

	public boolean isFailed() {
		return !isSuccess();
	}

	public String toJsonString() {
		return JacksonUtil.toJsonString(this);
	}

	@Override
	public String toString() {
		return toJsonString();
	}
}

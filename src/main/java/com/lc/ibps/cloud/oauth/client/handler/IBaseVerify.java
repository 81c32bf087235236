package com.lc.ibps.cloud.oauth.client.handler;

/**
 * 认证处理接口
 *
 */
public interface IBaseVerify {

}

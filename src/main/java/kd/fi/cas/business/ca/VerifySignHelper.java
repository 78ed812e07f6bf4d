/*
 * Static entry points that fetch a VerifySignService from SimpleBeanFactory on every call and pass
 * it the entity and org, to ask whether a dual-signature scheme is configured and whether a given
 * operation is one it covers.
 */
package kd.fi.cas.business.ca;

import kd.fi.cas.helper.SimpleBeanFactory;

public class VerifySignHelper {
	/**
	 * 是否配置了双签名
	 */
	public static boolean isConfigCA(String entityName,Long orgId) {
		VerifySignService verifySignService = (VerifySignService)SimpleBeanFactory.getBean(VerifySignService.class);
		return verifySignService.isConfigCA(entityName,orgId);
	}

	
	/**
	 * 是否配置了双签名且与操作对应
	 */
	public static boolean isVerifySignOpreate(String entityName, String opreate, Long orgId) {
		VerifySignService verifySignService = (VerifySignService)SimpleBeanFactory.getBean(VerifySignService.class);
		return verifySignService.isVerifySignOpreate(entityName,opreate,orgId);
	}
}

/*
 * Both checks look up the signing scheme by the org id's string form and the entity name through
 * SignServiceHelper; when no scheme is found, neither dual signature nor any operation match is
 * reported.
 */
package kd.fi.cas.business.ca;

import kd.bos.entity.ca.SignScheme;
import kd.bos.servicehelper.ca.SignServiceHelper;

public class VerifySignService {
	/**
	 * 是否配置了双签名
	 */
	public boolean isConfigCA(String entityName,Long orgId) {
		//查询签名方案
		SignScheme signScheme = SignServiceHelper.getSignSCheme(String.valueOf(orgId),entityName);
		
		return signScheme!=null;
	}
	
	/**
	 * 是否配置了双签名且与操作对应
	 */
	public boolean isVerifySignOpreate(String entityName,String opreate,Long orgId) {
		//查询签名方案
		SignScheme signScheme = SignServiceHelper.getSignSCheme(String.valueOf(orgId),entityName);
		//按双签名操作方案与业务场景对应的操作符属性过滤
		if(signScheme == null)
			return false;
		String verifyOperateStr = signScheme.getVerifyOperate();
		// The verify operations are a comma-separated list compared by exact equals, so
		// "save,audit" matches "audit" but "save, audit" would not, because of the leading space.
		String[] verifyOperates = verifyOperateStr.split(",");
		for(String op:verifyOperates) {
			if(op.equals(opreate))
				return true;
		}
		
		return false;
	}
}

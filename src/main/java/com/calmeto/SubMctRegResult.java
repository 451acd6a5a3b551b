/*
 * Carries one sub-merchant registration answer as five string fields, each with a plain getter and
 * setter and no checks. The example and AT3ServiceTest read getR2_MctID, and the test treats a
 * null ID as a failed registration.
 */
package com.calmeto;

/*************************************************************
 * 分账商户注册结果
 * r0_Cmd,r1_Code,r2_MerId,errorMsg,hmac
 ************************************************************/
public class SubMctRegResult {
	/*指令类型*/
	private String r0_Cmd;
	/*返回码*/
	private String r1_Code;
	/*分账商户编号*/
	private String r2_MctID;
	/*错误信息*/
	private String errorMsg;
	/*签名*/
	private String hmac;
	
	public String getR0_Cmd() {
		return r0_Cmd;
	}
	public void setR0_Cmd(String r0_Cmd) {
		this.r0_Cmd = r0_Cmd;
	}
	public String getR1_Code() {
		return r1_Code;
	}
	public void setR1_Code(String r1_Code) {
		this.r1_Code = r1_Code;
	}
	public String getR2_MctID() {
		return r2_MctID;
	}
	public void setR2_MctID(String r2_MctID) {
		this.r2_MctID = r2_MctID;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	public String getHmac() {
		return hmac;
	}
	public void setHmac(String hmac) {
		this.hmac = hmac;
	}
}

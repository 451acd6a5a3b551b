/*
 * Builds two signed HTML forms that a browser posts to configured URLs, one for IndirectRegister
 * sign-up and one for IndirectLoad top-up. It also checks the signature on the sign-up callback.
 * Each form's hmac comes from DigestUtil.getHmac over the command, the configured merchantID and
 * the arguments, using keyValue. Arguments are HTML-escaped into hidden fields. Configuration
 * values are read once at class initialisation.
 */
package com.calmeto;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class YBTService {

	private static String merchantID=Configuration.getInstance().getValue("merchantID");
	private static String keyValue=Configuration.getInstance().getValue("keyValue");
	/**
	 * ybtReqURL is read from the key "ybtRegURL" and becomes the sign-up form's action;
	 * topUpReqURL is the top-up form's action.
	 */
	private static String ybtReqURL = Configuration.getInstance().getValue("ybtRegURL");
	private static String topUpReqURL = Configuration.getInstance().getValue("topUpReqURL");
	private static String decodeCharset="GBK";
	private static Log log = LogFactory.getLog(YBTService.class);
	
	private static String signCmd = "IndirectRegister";
	private static String topUpCmd = "IndirectLoad";
	
	/**
	 * 生成签约申请表单
	 */
	public static String signing(String loginName,
			String callbackUrl,
			String isOwenJudgment,
			String isSignYBT,
			String isBandMobile){
		/*获取加密用散列函数*/
		String hmac="";
		// The signed order is signCmd, merchantID, loginName, callbackUrl, isOwenJudgment,
		// isSignYBT, isBandMobile; the last three are sent as pa0_Mode, pa1_Mode and pa2_Mode.
		hmac=DigestUtil.getHmac(new String[]{
											signCmd,
											merchantID,
											loginName,
											callbackUrl,
											isOwenJudgment,
											isSignYBT,
											isBandMobile
											},
								keyValue);
		
		/*form表单组装*/
		StringBuffer form=new StringBuffer("<form name='registerYBTForm' action='"+ybtReqURL+"' target='_blank' method='post'>");		
		// Escaping only affects the HTML text: the browser decodes the entities on submit, so the
		// posted values equal the signed ones.
		form
		.append("<input type='hidden' id='p0_Cmd'   name='p0_Cmd'    value='"+signCmd+"' />") 
		.append("<input type='hidden' id='p1_MerId' name='p1_MerId'  value='"+merchantID+"' />")
		.append("<input type='hidden' id='p2_RemoteLoginName' name='p2_RemoteLoginName' \tvalue='"+escapeHtml(loginName)+"' />")
		.append("<input type='hidden' id='p8_Url'   name='p8_Url' \tvalue='"+escapeHtml(callbackUrl)+"' />")
		.append("<input type='hidden' id='pa0_Mode'   name='pa0_Mode' \tvalue='"+escapeHtml(isOwenJudgment)+"' />")
		.append("<input type='hidden' id='pa1_Mode'   name='pa1_Mode' \tvalue='"+escapeHtml(isSignYBT)+"' />")
		.append("<input type='hidden' id='pa2_Mode'   name='pa2_Mode' \tvalue='"+escapeHtml(isBandMobile)+"' />")
		
		.append("<input type='hidden' id='hmac' name='hmac' value='"+hmac+"' />")
		;
		
		form.append("</form>");
		log.debug("Request form:"+form);
		return form.toString();
		
	}
	/**
	 * 获取登陆账户充值及分账表单
	 */
	public static String getTopUpForm(String orderID,
			String amount,
			String frpID,
			String targetID){
		/*获取加密用散列函数*/
		String hmac="";
		// Signed over topUpCmd, merchantID, orderID, amount, frpID and targetID, which are sent as
		// p0, p1, p2, p3, pd and pe.
		hmac=DigestUtil.getHmac(new String[]{
											topUpCmd,
											merchantID,
											orderID,
											amount,
											frpID,
											targetID},
								keyValue);
		
		/*form表单组装*/
		StringBuffer form=new StringBuffer("<form name='topUpForm' action='"+topUpReqURL+"' target='_blank' method='post'>");		
		form
		.append("<input type='hidden' id='p0_Cmd'   name='p0_Cmd'    value='"+topUpCmd+"' />") 
		.append("<input type='hidden' id='p1_MerId' name='p1_MerId'  value='"+merchantID+"' />")
		.append("<input type='hidden' id='p2_Order' name='p2_Order' \tvalue='"+escapeHtml(orderID)+"' />")
		.append("<input type='hidden' id='p3_Amt'   name='p3_Amt' \tvalue='"+escapeHtml(amount)+"' />")
		.append("<input type='hidden' id='pd_FrpId'   name='pd_FrpId' \tvalue='"+escapeHtml(frpID)+"' />")
		.append("<input type='hidden' id='pe_TargetId'   name='pe_TargetId' \tvalue='"+escapeHtml(targetID)+"' />")
		
		.append("<input type='hidden' id='hmac' name='hmac' value='"+hmac+"' />")
		;
		
		form.append("</form>");
		log.debug("Request form:"+form);
		return form.toString();
		
	}
	
	/**
	 * 验证签约申请回调结果
	 * 返回：boolean 回调结果是否验签通过
	 */
	public static boolean verifySignCallback(String hmac,
			String p1_MerId,
			String r0_Cmd,
			String r1_CodeString,
			String r2_AgentUserName,
			String r3_AgentCustomerNumber){
		
		
		log.debug("Recv payment result:[hmac="+hmac
				+"r0_Cmd="
				+r0_Cmd
				+";r1_CodeString="
				+r1_CodeString
				+";p1_MerId="
				+p1_MerId
				+";r2_AgentUserName="
				+r2_AgentUserName
				+";r3_AgentCustomerNumber="
				+r3_AgentCustomerNumber);
		
		// r1_CodeString only decides whether a success message is logged; the return value depends
		// on the signature alone, so callers must check the code themselves.
		if(r1_CodeString.equals("1")){
			log.debug("注册成功.");
		}
		/*校验回调签名是否正确*/	
		String newHmac="";
		// The expected signature uses the configured merchantID, not the p1_MerId argument, which
		// is only logged; the other inputs follow r0 to r3 order.
		newHmac=DigestUtil.getHmac(new String[]{ merchantID, 
												r0_Cmd, 
												r1_CodeString, 
												r2_AgentUserName, 
												r3_AgentCustomerNumber}, 
												keyValue);
		if(!hmac.equals(newHmac)){
			return false;
		}
		return true;
	}

	/**
	 * Null is returned as null, and & < > " ' become entities, so "x'y" becomes "x&#39;y" and
	 * stays inside a single-quoted attribute.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}

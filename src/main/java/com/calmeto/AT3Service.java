/*
 * Registers a merchant account, confirms a transaction and queries a balance by POSTing signed
 * requests to one configured URL. It also builds the signed HTML form for a Buy payment and checks
 * the signature on that payment's callback. Every outgoing request carries an hmac from
 * DigestUtil.getHmac over its fields and keyValue. Each of the three server calls reads the reply
 * as lines of key=value and URL-decodes each line as GBK. It then requires r1_Code "1" and
 * recomputes the reply hmac, throwing RuntimeException on any failure. Configuration values are
 * read once, when the class is initialised, and are shared by every method.
 */
package com.calmeto;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AT3Service {
	
	private static Log log = LogFactory.getLog(AT3Service.class);
	//指令类型
	private static String registerCmd = "RegistMerchant";
	private static String buyCmd = "Buy";
	private static String thawingCmd="PaymentConfirm";
	private static String queryCmd="QueryBalance";
	//返回信息的编码
	private static String decodeCharset="GBK";
	/**
	 * keyValue signs outgoing requests and is also the key used to check replies and callbacks, so
	 * both sides must use the same value.
	 */
	private static String merchantID=Configuration.getInstance().getValue("merchantID");
	private static String keyValue=Configuration.getInstance().getValue("keyValue");
	private static String reqURL = Configuration.getInstance().getValue("at3ReqURL");
	
	/**
	 * 注册分账商户
	 * 请求参数:p1_MerId,p2_LoginName,p3_Password,p4_RealName,p5_BriefName,p6_Email,p7_Telephone,p8_MobilePhone;
	 * 返回参数:r0_Cmd,r1_Code,r2_MerId,hmac,errorMsg
	 * 入参:登录名,密码,真实姓名,简称,邮件地址,电话,手机
	 * 调用不成功或者结果验签失败时抛出RuntimeException
	 * 返回:分账商户注册结果
	 */
	public static SubMctRegResult register(
			String loginName,
			String password,
			String realName,
			String briefName,
			String email,
			String telePhone,
			String mobilePhone) {
		
		/*获取加密用散列函数*/
		String hmac="";
		// The hmac covers the command, merchantID and the seven arguments in this order, which
		// matches the p0 to p8 fields placed in the request map below.
		hmac=DigestUtil.getHmac(new String[]{registerCmd,
											merchantID,
											loginName,
											password,
											realName,
											briefName,
											email,
											telePhone,
											mobilePhone},
								keyValue);
		
		/*发送请求*/
		Map reqParams = new HashMap();
		reqParams.put("p0_Cmd", registerCmd);
		reqParams.put("p1_MerId", merchantID);
		reqParams.put("p2_LoginName", loginName);
		reqParams.put("p3_Password", password);
		reqParams.put("p4_RealName", realName);
		reqParams.put("p5_BriefName", briefName);
		reqParams.put("p6_Email", email);
		reqParams.put("p7_Telephone", telePhone);
		reqParams.put("p8_MobilePhone", mobilePhone);
		reqParams.put("hmac", hmac);
		List responseStr = null;
		try{
			log.debug("Begin http communications.");
			// The reply comes back as a List whose entries are read below as String lines; any
			// exception here is rethrown as a RuntimeException carrying only its message.
			responseStr = HttpUtils.URLPost(reqURL,reqParams);
			log.debug("End http communications."+"responseStr:"+responseStr);
		}catch(Exception e){
			log.error(e.getMessage());
			throw new RuntimeException(e.getMessage());
		}
		// An empty list counts as a failure, not as an empty result.
		if(responseStr.size()==0){
			//如果没有返回
			log.error("no response");
			throw new RuntimeException("no response");
		}
		
		/*获取返回参数*/
		SubMctRegResult rs=new SubMctRegResult();
		String currentResult;
		for(int t = 0; t < responseStr.size(); t++)
		{
		    currentResult = (String)responseStr.get(t);
		    // Null and empty lines are skipped, so blank lines in the reply do not stop parsing.
		    if(currentResult == null || currentResult.equals(""))
		       continue;
		    try {
		    	// Decoding happens before the split, so an encoded '=' is already decoded when
		    	// indexOf runs; an unsupported charset becomes a RuntimeException.
		    	currentResult = URLDecoder.decode(currentResult, decodeCharset);
			} catch (UnsupportedEncodingException e) {
				log.error(e.getMessage());
				throw new RuntimeException(e.getMessage());
			}
			// Only the first '=' splits the line: "errorMsg=a=b" gives key errorMsg and value
			// "a=b". Lines without '=' and unknown keys are ignored, and a repeated key keeps its
			// last value.
			int i = currentResult.indexOf("=");
			if(i >= 0)
			{
				String sKey = currentResult.substring(0, i);
				String sValue = currentResult.substring(i+1);		
				if(sKey.equals("r0_Cmd"))
					rs.setR0_Cmd(sValue);										
				else if(sKey.equals("r1_Code"))
					rs.setR1_Code(sValue);
				else if(sKey.equals("r2_MerId"))
					rs.setR2_MctID(sValue);
				else if(sKey.equals("errorMsg"))
					rs.setErrorMsg(sValue);
				else if(sKey.equals("hmac"))
					rs.setHmac(sValue);
			}			
		}
		//判断返回结果
		if(!rs.getR1_Code().equals("1")){
			// Any r1_Code other than "1" fails here, before the signature is checked, so an error
			// reply is reported with its code and errorMsg whatever its hmac.
			log.error("errorCode:"+rs.getR1_Code()+";"+"errorMessage:"+rs.getErrorMsg());
			throw new RuntimeException("errorCode:"+rs.getR1_Code()+";"+"errorMessage:"+rs.getErrorMsg());
		}
		
		/*校验返回参数*/
		String newHmac = "";
		// The reply is signed over r0_Cmd, r1_Code, r2_MerId and errorMsg in that order; the
		// comparison is an exact string match, and any difference throws.
		newHmac = DigestUtil.getHmac(new String[]{
				rs.getR0_Cmd(),
				rs.getR1_Code(),
				rs.getR2_MctID(),
				rs.getErrorMsg()
				}, keyValue);
		if(!newHmac.equals(rs.getHmac())){
			log.error("Hmac error");
			throw new RuntimeException("Hmac error");
		}
		log.info("new MctID:"+rs.getR2_MctID());
		return rs;
	}

	
	/**
	 * 获取发送表单内容
	 * 返回信息：发送表单的html格式字符串
	 */
	public static String getRequestForm(
			String orderID,
			String amount,
			String cur,
			String callbackUrl,
			String pid,
			String mp,
			String frpID,
			String details,
			String autoSplit,
			String needResponse
			) {
		
		/*获取加密用散列函数*/
		String hmac="";

		// The signed order is buyCmd, merchantID, orderID, amount, cur, pid, callbackUrl, mp,
		// frpID, details, autoSplit, needResponse. This follows the field numbering p0 to pr, not
		// this method's parameter order, where callbackUrl comes before pid.
		hmac=DigestUtil.getHmac(new String[]{buyCmd,
				merchantID,
				orderID,
				amount,
				cur,
				pid,
				callbackUrl,
				mp,
				frpID,
				details,
				autoSplit, 
				needResponse}, keyValue);
		
		/*form表单组装*/		
		StringBuffer form=new StringBuffer("<form name='payForm' action='"+reqURL+"' target='_blank' method='POST'>");		
		// The hmac is computed over the raw values, and escapeHtml only changes how they are
		// written into the single-quoted attributes. A browser decodes the entities when it
		// submits, so the posted values equal the signed ones. A null argument is concatenated as
		// the text "null".
		form
		.append("<input type='hidden' id='p0_Cmd'   name='p0_Cmd'    value='"+buyCmd+"' />") 
		.append("<input type='hidden' id='p1_MerId' name='p1_MerId'  value='"+merchantID+"' />")
		.append("<input type='hidden' id='p2_Order' name='p2_Order' \tvalue='"+escapeHtml(orderID)+"' />")
		.append("<input type='hidden' id='p3_Amt'   name='p3_Amt' \tvalue='"+escapeHtml(amount)+"' />")
		.append("<input type='hidden' id='p4_Cur'   name='p4_Cur'  \tvalue='"+escapeHtml(cur)+"' />")
		.append("<input type='hidden' id='p5_Pid'   name='p5_Pid'  \tvalue='"+escapeHtml(pid)+"' />")
		.append("<input type='hidden' id='p6_Url'   name='p6_Url' \tvalue='"+escapeHtml(callbackUrl)+"' />")
		.append("<input type='hidden' id='p7_MP'    name='p7_MP' \tvalue='"+escapeHtml(mp)+"'/>")
		.append("<input type='hidden' id='p8_FrpId' name='p8_FrpId' \t\tvalue='"+escapeHtml(frpID)+"' />")
		.append("<input type='hidden' id='pa_Details' name='pa_Details' \t\tvalue='"+escapeHtml(details)+"' />")
		.append("<input type='hidden' id='pc_AutoSplit' name='pc_AutoSplit' \tvalue='"+escapeHtml(autoSplit)+"' />")
		.append("<input type='hidden' id='pr_NeedResponse' name='pr_NeedResponse' \tvalue='"+escapeHtml(needResponse)+"' />")
		.append("<input type='hidden' id='hmac' name='hmac' \t\t\t\t\tvalue='"+hmac+"' />")
		;
		
		form.append("</form>");
		log.debug("Request form:"+form);
		return form.toString();
	}

	
	/**
	 * 验证回调结果
	 * 返回：boolean 回调结果是否验签通过
	 */
	public static boolean verifyCallback(String hmac,
			String sCmd,
			String sErrorCode,
			String sTrxId,
			String amount, 
			String currency,
			String productId,
			String orderId,
			String mp,
			String bType,
			String details,
			String splitStatus){	
		
		
		// Every callback field is logged at debug level before any check, so rejected callbacks
		// are still recorded.
		log.debug("Recv payment result:[r0_Cmd="
				+sCmd
				+";r1_Code="
				+sErrorCode
				+";r2_TrxId="
				+sTrxId
				+";r3_Amt="
				+amount
				+";r4_Cur="
				+currency
				+";r5_Pid="
				+productId
				+";r6_Order="
				+orderId
				+";r8_MP="
				+mp
				+";r9_BType="
				+bType
				+";ra_Details="
				+details
				+";rb_SplitStatus="
				+splitStatus
				+"]");
		
		// bType only chooses a debug message here; values other than "1", "2" and "3" log nothing
		// and are verified the same way.
		if(bType.equals("1")){
			log.debug("分账服务在线支付,浏览器重定向返回.");
		}else if(bType.equals("2")){
			log.debug("分账服务在线支付,服务器点对点通讯返回.");
		}else if(bType.equals("3")){
			log.debug("分账服务电话支付,服务器点对点通讯返回.");
		}
		/*校验回调签名是否正确*/	
		String newHmac="";
		// The expected signature starts with the configured merchantID, which is not a parameter,
		// followed by the callback fields in r0 to rb order including bType; callers must pass
		// them exactly as received.
		newHmac=DigestUtil.getHmac(new String[]{
														merchantID,
														sCmd,
														sErrorCode,
														sTrxId,
														amount,
														currency,
														productId,
														orderId,
														mp,
														bType,
														details,
														splitStatus}, 
														keyValue);
		// A mismatch returns false instead of throwing, so the caller decides how to reject the
		// callback.
		if(!hmac.equals(newHmac)){
			return false;
		}
		return true;
	}
	/**
	 * 分账请求确认
	 * 当AT3请求的分账中的追加分账要素标识是2(在分账接收方帐户未冻结的情况下,在转账时将分账接收方帐户冻结),
	 * 利用此方法,解冻资金
	 * p0_Cmd=PaymentConfirm
	 * p1_MerId
	 * p2_TrxId
	 * r0_Cmd
	 * r1_Code
	 */
	public static void confirm(String trxID) {
		/*获取加密用散列函数*/
		String hmac="";
		// Signed over thawingCmd, merchantID and trxID, the same three values sent as p0, p1 and
		// p2.
		hmac=DigestUtil.getHmac(new String[]{thawingCmd,
											merchantID,
											trxID},
								keyValue);		
		/*发送请求*/
		Map reqParams = new HashMap();
		reqParams.put("p0_Cmd", thawingCmd);
		reqParams.put("p1_MerId", merchantID);
		reqParams.put("p2_TrxId", trxID);
		reqParams.put("hmac", hmac);
		List responseStr = null;
		try{
			log.debug("Thawing trxID:"+trxID);
			responseStr = HttpUtils.URLPost(reqURL,reqParams);
		}catch(Exception e){
			throw new RuntimeException(e.getMessage());
		}
		if(responseStr.size()==0){
			//如果没有返回
			throw new RuntimeException("Call cmd fail.No response.");
		}
		
		/*获取返回参数*/
		String rCmd="";
		// rCmd, rCode and rHmac start as empty strings, so a reply without r1_Code leaves rCode ""
		// and fails below with "Confirm fail,r1_Code:".
		String rCode="";
		String rHmac="";
		String currentResult;
		for(int t = 0; t < responseStr.size(); t++)
		{
		    currentResult = (String)responseStr.get(t);
		    // Each raw line is logged before it is decoded.
		    log.debug("thawing result:"+currentResult);
		    if(currentResult == null || currentResult.equals(""))
		       continue;
		    try {
		    	currentResult = URLDecoder.decode(currentResult, decodeCharset);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage());
			}
			int i = currentResult.indexOf("=");
			if(i >= 0)
			{
				String sKey = currentResult.substring(0, i);
				String sValue = currentResult.substring(i+1);		
				if(sKey.equals("r0_Cmd"))
					rCmd=sValue;										
				else if(sKey.equals("r1_Code"))
					rCode=sValue;
				else if(sKey.equals("hmac"))
					rHmac=sValue;
			}			
		}
		//判断返回结果
		if(!rCode.equals("1")){
			// A code other than "1" throws before the signature is checked. Nothing is returned on
			// success, so returning normally means the reply had code "1" and a matching hmac.
			log.error("Confirm fail,r1_Code:"+rCode);
			throw new RuntimeException("Confirm fail,r1_Code:"+rCode);
		}
		/*验证返回签名*/
		String newHmac="";
		// The reply signature covers only r0_Cmd and r1_Code.
		newHmac=DigestUtil.getHmac(new String[]{
				rCmd,
				rCode
				}, 
				keyValue);
		if(!newHmac.equals(rHmac)){
			log.error("Hmac error.");
			throw new RuntimeException("hmac error.");
		}
	}
	/**
	 * 查询某个商户余额
	 * 
	 * p1_MerId 商户编号
	 * p2_TargetId 查询目标编号
	 * 
	 * r2_Blance 账户余额
	 * r3_Frozen 冻结余额 
	 */
	
	public static MerchantBalances queryBalancesByLoginName(String loginName){
		// mb is created only after a non-empty reply has arrived.
		MerchantBalances mb=null;	
		/*获取散列函数*/
		String hmac="";
		hmac=DigestUtil.getHmac(new String[]{queryCmd,
											merchantID,
											loginName},
								keyValue);		
		/*发送请求*/
		Map reqParams = new HashMap();
		reqParams.put("p0_Cmd", queryCmd);
		reqParams.put("p1_MerId", merchantID);
		// The loginName argument is sent as p2_TargetId, the account whose balances are queried.
		reqParams.put("p2_TargetId", loginName);
		reqParams.put("hmac", hmac);
		List responseStr = null;
		try{	
			responseStr = HttpUtils.URLPost(reqURL,reqParams);
		}catch(Exception e){
			throw new RuntimeException(e.getMessage());
		}
		if(responseStr.size()==0){
			//如果没有返回
			throw new RuntimeException("No response.");
		}
		
		/*获取返回参数*/
		String rCmd="";
		// These have the same empty defaults as in confirm: a reply without r1_Code fails with
		// "Query fail.Error code:".
		String rCode="";
		String rHmac="";
		String currentResult;
		mb=new MerchantBalances();
		for(int t = 0; t < responseStr.size(); t++)
		{
		    currentResult = (String)responseStr.get(t);
		    if(currentResult == null || currentResult.equals(""))
		       continue;
		    try {
		    	currentResult = URLDecoder.decode(currentResult, decodeCharset);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage());
			}
			int i = currentResult.indexOf("=");
			if(i >= 0){
				String sKey = currentResult.substring(0, i);
				String sValue = currentResult.substring(i+1);		
				// "r2_Blance" is the exact key read from the reply; both balances are stored as
				// the strings received, not parsed as numbers.
				if(sKey.equals("r0_Cmd"))
					rCmd=sValue;										
				else if(sKey.equals("r1_Code"))
					rCode=sValue;
				else if(sKey.equals("r2_Blance"))
					mb.setBalances(sValue);
				else if(sKey.equals("r3_Frozen"))
					mb.setFreezeBalances(sValue);
				else if(sKey.equals("hmac"))
					rHmac=sValue;
			}			
		}
		//判断返回结果
		if(!rCode.equals("1")){
			throw new RuntimeException("Query fail.Error code:"+rCode);
		}
		/*验证返回签名*/
		String newHmac="";
		// Signed over r0_Cmd, r1_Code, balance and frozen balance in that order, so the returned
		// object has passed both the code check and the signature check.
		newHmac=DigestUtil.getHmac(new String[]{
				rCmd,
				rCode,
				mb.getBalances(),
				mb.getFreezeBalances()
				}, 
				keyValue);
		if(!newHmac.equals(rHmac)){
			throw new RuntimeException("Hmac error.");
		}
		return mb;
	}

	/**
	 * A null argument returns null. Otherwise & < > " and ' become entities, for example "a<b's"
	 * becomes "a&lt;b&#39;s", so the value fits inside a single-quoted attribute.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return s;
		}
		// The initial capacity is the input length; each entity adds up to five more characters,
		// and the buffer grows as needed.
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

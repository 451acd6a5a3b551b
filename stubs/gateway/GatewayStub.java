/*
 * Balance queries for a registered login name always answer a fixed 0.00 for both balance and
 * frozen amount, and an accepted top-up only gets a plain 200 reply, so no call here ever changes
 * a balance.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.calmeto.Configuration;
import com.calmeto.DigestUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the split-payment gateway, for tests and tries on this machine; not the real
 * gateway. It serves only what the library sends to at3ReqURL, ybtRegURL and topUpReqURL, on
 * 127.0.0.1 at their port, signs and checks with the library's own settings and DigestUtil, and
 * keeps its state in memory. It takes no payment: no payment or top-up is reported as paid.
 */
public class GatewayStub implements HttpHandler {

	private static String charset = "GBK";
	private static String merchantID = Configuration.getInstance().getValue("merchantID");
	private static String keyValue = Configuration.getInstance().getValue("keyValue");
	private static String at3Path;
	private static String ybtRegPath;
	private static String topUpPath;
	private static HttpServer server = null;
	/* login name -> sub-merchant ID */
	private static Map merchants = new HashMap();
	/* transaction IDs of the recorded payments */
	private static Set trxIDs = new HashSet();
	private static int nextID = 10000;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Gateway stand-in listening on " + server.getAddress());
	}

	/**
	 * Starts the server once; later calls return at once.
	 */
	public static void start() throws IOException {
		if (server != null) {
			return;
		}
		URL at3 = new URL(Configuration.getInstance().getValue("at3ReqURL"));
		at3Path = at3.getPath();
		ybtRegPath = new URL(Configuration.getInstance().getValue("ybtRegURL")).getPath();
		topUpPath = new URL(Configuration.getInstance().getValue("topUpReqURL")).getPath();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", at3.getPort()), 0);
		GatewayStub handler = new GatewayStub();
		server.createContext(at3Path, handler);
		server.createContext(ybtRegPath, handler);
		server.createContext(topUpPath, handler);
		server.start();
	}

	public void handle(HttpExchange ex) throws IOException {
		Map p = readForm(ex);
		String path = ex.getRequestURI().getPath();
		String cmd = (String) p.get("p0_Cmd");
		if (path.equals(at3Path) && "RegistMerchant".equals(cmd)) {
			register(ex, p);
		} else if (path.equals(at3Path) && "QueryBalance".equals(cmd)) {
			String code = !signed(p, new String[]{"p0_Cmd", "p1_MerId", "p2_TargetId"}) ? "-1"
					: merchants.containsKey(p.get("p2_TargetId")) ? "1" : "2";
			String amount = code.equals("1") ? "0.00" : null;
			answer(ex, new String[]{"r0_Cmd", "r1_Code", "r2_Blance", "r3_Frozen"},
					new String[]{cmd, code, amount, amount});
		} else if (path.equals(at3Path) && "PaymentConfirm".equals(cmd)) {
			String code = !signed(p, new String[]{"p0_Cmd", "p1_MerId", "p2_TrxId"}) ? "-1"
					: trxIDs.contains(p.get("p2_TrxId")) ? "1" : "2";
			answer(ex, new String[]{"r0_Cmd", "r1_Code"}, new String[]{cmd, code});
		} else if (path.equals(at3Path) && "Buy".equals(cmd)
				&& signed(p, new String[]{"p0_Cmd", "p1_MerId", "p2_Order", "p3_Amt", "p4_Cur", "p5_Pid",
						"p6_Url", "p7_MP", "p8_FrpId", "pa_Details", "pc_AutoSplit", "pr_NeedResponse"})) {
			String trxID = newID();
			trxIDs.add(trxID);
			// r1_Code 0: not paid
			redirect(ex, (String) p.get("p6_Url"), new String[]{"p1_MerId", "r0_Cmd", "r1_Code", "r2_TrxId",
					"r3_Amt", "r4_Cur", "r5_Pid", "r6_Order", "r8_MP", "r9_BType", "ra_Details", "rb_SplitStatus"},
					new String[]{merchantID, cmd, "0", trxID, (String) p.get("p3_Amt"), (String) p.get("p4_Cur"),
					(String) p.get("p5_Pid"), (String) p.get("p2_Order"), (String) p.get("p7_MP"), "1",
					(String) p.get("pa_Details"), "0"}, 1);
		} else if (path.equals(ybtRegPath) && "IndirectRegister".equals(cmd)
				&& signed(p, new String[]{"p0_Cmd", "p1_MerId", "p2_RemoteLoginName", "p8_Url",
						"pa0_Mode", "pa1_Mode", "pa2_Mode"})) {
			redirect(ex, (String) p.get("p8_Url"), new String[]{"p1_MerId", "r0_Cmd", "r1_Code",
					"r2_AgentUserName", "r3_AgentCustomerNumber"},
					new String[]{merchantID, cmd, "1", (String) p.get("p2_RemoteLoginName"), newID()}, 0);
		} else if (path.equals(topUpPath) && "IndirectLoad".equals(cmd)
				&& signed(p, new String[]{"p0_Cmd", "p1_MerId", "p2_Order", "p3_Amt", "pd_FrpId", "pe_TargetId"})) {
			// accepted, credits nothing
			reply(ex, 200, "accepted");
		} else {
			reply(ex, 400, "bad request or hmac error");
		}
	}

	private static void register(HttpExchange ex, Map p) throws IOException {
		String loginName = (String) p.get("p2_LoginName");
		String code = "1";
		String mctID = null;
		String msg = null;
		if (!signed(p, new String[]{"p0_Cmd", "p1_MerId", "p2_LoginName", "p3_Password", "p4_RealName",
				"p5_BriefName", "p6_Email", "p7_Telephone", "p8_MobilePhone"})) {
			code = "-1";
			msg = "hmac error";
		} else if (merchants.containsKey(loginName)) {
			code = "2";
			msg = "login name already registered";
		} else {
			mctID = newID();
			merchants.put(loginName, mctID);
		}
		answer(ex, new String[]{"r0_Cmd", "r1_Code", "r2_MerId", "errorMsg"},
				new String[]{(String) p.get("p0_Cmd"), code, mctID, msg});
	}

	private static String newID() {
		return String.valueOf(nextID++);
	}

	/**
	 * True when the request is this merchant's and its hmac covers the given fields in order.
	 */
	private static boolean signed(Map p, String[] fields) {
		String[] values = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			values[i] = (String) p.get(fields[i]);
		}
		return merchantID.equals(p.get("p1_MerId"))
				&& DigestUtil.getHmac(values, keyValue).equals(p.get("hmac"));
	}

	/**
	 * Answer lines key=value, values percent-encoded and null values left out, then the hmac over
	 * all values.
	 */
	private static void answer(HttpExchange ex, String[] keys, String[] values) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				sb.append(keys[i]).append('=').append(URLEncoder.encode(values[i], charset)).append('\n');
			}
		}
		sb.append("hmac=").append(DigestUtil.getHmac(values, keyValue)).append('\n');
		reply(ex, 200, sb.toString());
	}

	/**
	 * Redirects the browser to the callback URL. The hmac covers every value; the URL carries the
	 * keys from index first on.
	 */
	private static void redirect(HttpExchange ex, String url, String[] keys, String[] values, int first)
			throws IOException {
		StringBuffer sb = new StringBuffer(url).append(url.indexOf('?') < 0 ? '?' : '&');
		for (int i = first; i < keys.length; i++) {
			sb.append(keys[i]).append('=').append(URLEncoder.encode(String.valueOf(values[i]), charset)).append('&');
		}
		sb.append("hmac=").append(DigestUtil.getHmac(values, keyValue));
		ex.getResponseHeaders().set("Location", sb.toString());
		reply(ex, 302, "");
	}

	private static Map readForm(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		Map p = new HashMap();
		String[] pairs = new String(body.toByteArray(), charset).split("&");
		for (int i = 0; i < pairs.length; i++) {
			int j = pairs[i].indexOf('=');
			if (j > 0) {
				p.put(URLDecoder.decode(pairs[i].substring(0, j), charset),
						URLDecoder.decode(pairs[i].substring(j + 1), charset));
			}
		}
		return p;
	}

	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(charset);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

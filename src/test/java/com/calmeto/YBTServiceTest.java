package com.calmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.GatewayStub;

public class YBTServiceTest {

	@BeforeClass
	public static void startGateway() throws IOException {
		GatewayStub.start();
	}

	private static boolean verify(Map cb) {
		return YBTService.verifySignCallback((String) cb.get("hmac"), (String) cb.get("p1_MerId"),
				(String) cb.get("r0_Cmd"), (String) cb.get("r1_Code"), (String) cb.get("r2_AgentUserName"),
				(String) cb.get("r3_AgentCustomerNumber"));
	}

	@Test
	public void testSigningFormIsAcceptedAndItsCallbackVerifies() throws IOException {
		// The '&' in the login name checks that it survives form encoding and the callback URL
		// unchanged, which the equality check below relies on.
		String loginName = "shop&" + System.nanoTime();
		Map cb = Browser.callback(Browser.submit(
				YBTService.signing(loginName, "http://127.0.0.1/shop/signed", "1", "1", "0")));
		assertEquals(loginName, cb.get("r2_AgentUserName"));
		assertTrue(verify(cb));
		// Changing a value the hmac covers must make verification fail.
		cb.put("r3_AgentCustomerNumber", "1");
		assertFalse(verify(cb));
	}

	@Test
	public void testTopUpFormIsAccepted() throws IOException {
		String form = YBTService.getTopUpForm("order" + System.nanoTime(), "10.00", "", "shop1");
		assertEquals(200, Browser.submit(form).getResponseCode());
	}
}

package com.calmeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import gateway.GatewayStub;

public class AT3ServiceTest {

	@BeforeClass
	public static void startGateway() throws IOException {
		GatewayStub.start();
	}

	/**
	 * Registers a fresh login name and returns it; a null ID fails the calling test here.
	 */
	private static String register() {
		String loginName = "shop" + System.nanoTime();
		SubMctRegResult rs = AT3Service.register(loginName, "secret", "Zhang San", "Shop", "shop@example.com",
				"010-12345678", "13800000000");
		assertNotNull(rs.getR2_MctID());
		return loginName;
	}

	@Test
	public void testRegisterOnceOnly() {
		String loginName = register();
		try {
			AT3Service.register(loginName, "secret", "Zhang San", "Shop", "shop@example.com",
					"010-12345678", "13800000000");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("errorCode:2;"));
		}
	}

	@Test
	public void testQueryBalances() {
		MerchantBalances mb = AT3Service.queryBalancesByLoginName(register());
		assertEquals("0.00", mb.getBalances());
		assertEquals("0.00", mb.getFreezeBalances());
		try {
			AT3Service.queryBalancesByLoginName("nobody" + System.nanoTime());
			fail();
		} catch (RuntimeException e) {
			assertEquals("Query fail.Error code:2", e.getMessage());
		}
	}

	/**
	 * Posts the payment form as a browser would and returns the callback's parameters.
	 */
	private static Map pay(String orderID) throws IOException {
		String form = AT3Service.getRequestForm(orderID, "10.00", "CNY", "http://127.0.0.1/shop/callback",
				"product<1>", "mp", "", "details", "1", "1");
		return Browser.callback(Browser.submit(form));
	}

	private static boolean verify(Map cb) {
		return AT3Service.verifyCallback((String) cb.get("hmac"), (String) cb.get("r0_Cmd"),
				(String) cb.get("r1_Code"), (String) cb.get("r2_TrxId"), (String) cb.get("r3_Amt"),
				(String) cb.get("r4_Cur"), (String) cb.get("r5_Pid"), (String) cb.get("r6_Order"),
				(String) cb.get("r8_MP"), (String) cb.get("r9_BType"), (String) cb.get("ra_Details"),
				(String) cb.get("rb_SplitStatus"));
	}

	@Test
	public void testPaymentFormIsAcceptedAndItsCallbackVerifies() throws IOException {
		// The apostrophe in the order ID must survive the single-quoted form attributes and come
		// back unchanged in the callback.
		Map cb = pay("a'b");
		assertEquals("a'b", cb.get("r6_Order"));
		assertTrue(verify(cb));
		// Altering one signed field, here the amount, must make verification fail.
		cb.put("r3_Amt", "0.01");
		assertFalse(verify(cb));
	}

	@Test
	public void testConfirm() throws IOException {
		AT3Service.confirm((String) pay("order" + System.nanoTime()).get("r2_TrxId"));
		try {
			AT3Service.confirm("unknown");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Confirm fail,r1_Code:2", e.getMessage());
		}
	}
}

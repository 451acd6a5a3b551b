/*
 * Checks that getHmac joins its values before hashing, by splitting a known message in two, and
 * that null digests like the text null.
 */
package com.calmeto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DigestUtilTest {

	@Test
	public void testHmacMd5OverJoinedValuesWithNullAsText() {
		// RFC 2104's HMAC-MD5 example, split in two values
		assertEquals("750c783e6ab0b503eaa86e310a5db738",
				DigestUtil.getHmac(new String[]{"what do ya want ", "for nothing?"}, "Jefe"));
		assertEquals(DigestUtil.getHmac(new String[]{"a", "null"}, "k"),
				DigestUtil.getHmac(new String[]{"a", null}, "k"));
	}
}

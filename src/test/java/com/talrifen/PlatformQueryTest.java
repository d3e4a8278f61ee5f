package com.talrifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The engine's platform queries on Talrifen answer with the device's values. */
@RunWith(RobolectricTestRunner.class)
public class PlatformQueryTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.launch();
	}

	private static <T> T query(String method, ClassParameter<?>... parameters)
	{
		return ReflectionHelpers.callInstanceMethod(Talrifen.getInstance(), method, parameters);
	}

	@Test
	public void queriesAnswerWithThePhonesValues()
	{
		assertEquals("US", query("getCountry"));
		assertEquals("en", query("getLanguage"));
		assertArrayEquals(new int[] { 320, 470 }, (int[]) query("getScreenInfo"));
		assertEquals(35, (int) query("getApiLevel"));
		assertFalse((Boolean) query("isTablet"));
		assertTrue((Boolean) query("isPhone"));
		assertEquals("Robolectric device", query("computername"));
		assertTrue((Boolean) query("isInternetConnection"));
		// push is off in the shipped config: no token yet
		assertNull(query("getRegisterationId"));
		assertEquals("", query("getProxyForURI", ClassParameter.from(String.class, "http://example.org/"),
				ClassParameter.from(String.class, "http"), ClassParameter.from(String.class, "example.org"),
				ClassParameter.from(int.class, 80)));
	}

	@Test
	@Config(qualifiers = "ko-rKR-large")
	public void aLargeScreenInKoreaIsATablet()
	{
		assertEquals("KR", query("getCountry"));
		assertEquals("ko", query("getLanguage"));
		assertTrue((Boolean) query("isTablet"));
		assertFalse((Boolean) query("isPhone"));
	}
}

package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalrifenConfigTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
	}

	@Test
	public void talrifenReadsItsConfigResource()
	{
		TalrifenConfig config = Talrifen.createInstance(RuntimeEnvironment.getApplication()).getConfig();

		assertEquals(0, config.getApplicationConfig().getTheme());
		assertFalse(config.enableNotification());
		assertTrue(config.getUpdatorConfig().isCancelable());
		assertFalse(config.getUpdatorConfig().isRestart());
		assertTrue(config.getUpdatorConfig().isErrormsg());
		assertEquals("localhost", config.getPushServerConfig().getHost());
		assertEquals(10001, config.getPushServerConfig().getPort());
		assertEquals(5, config.getLogConfig().getFilecount());
		assertEquals("#FFFFFFFF", config.getSplashConfig().getBackgroundColor());
	}
}

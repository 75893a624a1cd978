package nl.lorvenia.ringring.services.Crossmarx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.portal.PortalServer;

@RunWith(HttpClientTestRunner.class)
public class CrossmarxServiceTest {

	private final PortalServer portal = new PortalServer();

	@Before
	public void setUp() throws Exception {
		portal.start();
	}

	@After
	public void tearDown() {
		portal.stop();
	}

	@Test
	public void switchesSensingPerSession() throws Exception {
		new CrossmarxService.EnableCookieHandler().execute("JSESSIONID=a").get(10, TimeUnit.SECONDS);
		new CrossmarxService.EnableCookieHandler().execute("JSESSIONID=b").get(10, TimeUnit.SECONDS);
		assertEquals(Boolean.TRUE, portal.isSensing("a"));
		new CrossmarxService.DisableCookieHandler().execute("JSESSIONID=a").get(10, TimeUnit.SECONDS);
		assertEquals(Boolean.FALSE, portal.isSensing("a"));
		assertEquals(Boolean.TRUE, portal.isSensing("b"));
	}

	@Test
	public void portalErrorEndsQuietly() throws Exception {
		portal.failWith(500);
		assertNull(new CrossmarxService.EnableCookieHandler().execute("JSESSIONID=c").get(10, TimeUnit.SECONDS));
		assertNull(portal.isSensing("c"));
	}
}

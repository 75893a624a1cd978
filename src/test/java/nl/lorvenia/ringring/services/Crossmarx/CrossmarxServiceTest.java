/*
 * Exercises CrossmarxService's two cookie-handler AsyncTasks against the PortalServer stub, which
 * is started before and stopped after each test. Enabling and disabling sensing must act per
 * JSESSIONID session, and a portal error must stay inside the task.
 */
package nl.lorvenia.ringring.services.Crossmarx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.AsyncTask;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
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
		// get waits up to ten seconds for each task, so the portal's state is settled before it is
		// asserted.
		new CrossmarxService.EnableCookieHandler().execute("JSESSIONID=a").get(10, TimeUnit.SECONDS);
		new CrossmarxService.EnableCookieHandler().execute("JSESSIONID=b").get(10, TimeUnit.SECONDS);
		assertEquals(Boolean.TRUE, portal.isSensing("a"));
		new CrossmarxService.DisableCookieHandler().execute("JSESSIONID=a").get(10, TimeUnit.SECONDS);
		assertEquals(Boolean.FALSE, portal.isSensing("a"));
		assertEquals(Boolean.TRUE, portal.isSensing("b"));
	}

	@Test
	public void portalErrorIsCaughtInsideTheTask() throws Exception {
		portal.failWith(500);
		for (AsyncTask<String, Void, Void> task : Arrays.<AsyncTask<String, Void, Void>> asList(
				new CrossmarxService.EnableCookieHandler(), new CrossmarxService.DisableCookieHandler())) {
			try {
				// An ExecutionException here means the task's background work threw.
				task.execute("JSESSIONID=c").get(10, TimeUnit.SECONDS);
			} catch (ExecutionException e) {
				fail("the portal's error left the task: " + e.getCause());
			}
		}
	}
}

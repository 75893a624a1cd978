/*
 * A Robolectric runner that reuses the default instrumentation configuration and only adds the two
 * org.apache.http exclusions described on the class.
 */
package nl.lorvenia.ringring.services.Crossmarx;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads org.apache.http from httpclient rather than from the old classes inside android-all. The
 * class entry keeps this sandbox apart from the default one, whose key ignores packages.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {

	public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starting from super's configuration keeps every other Robolectric default; the builder
		// only adds the exclusions on top.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.impl.client.DefaultHttpClient").build();
	}
}

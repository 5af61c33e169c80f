package com.taltenix.fbphoto;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Loads Apache HttpClient and the Graph stand-in outside the sandbox: the upload needs the real
 * HttpClient, not android-all's old copy, and the stand-in runs once per JVM.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The trailing dots keep each prefix to that package and its subpackages. Without them,
		// "graph" would also match any package whose name merely starts with those letters.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("graph.")
				.build();
	}
}

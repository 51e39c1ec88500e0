package com.drarara.xdi.designer.core.utils;

import java.util.function.Consumer;
import java.util.function.Function;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Finds services in the OSGi service registry, through the context of the bundle holding this
 * class, from any thread. Without a running framework, or while no service of the class is
 * registered, nothing is found.
 * <p>
 * A service found stays in use by this bundle until the bundle stops, so a service component
 * that delays its activation is not deactivated between two calls.
 */
public final class E4InjectorHelper {

	private E4InjectorHelper() {
	}

	/**
	 * @param serviceClass
	 *            the class under which the service is registered
	 * @return the service of highest ranking, null when there is none
	 */
	public static <T> T getService(Class<T> serviceClass) {
		// getBundle gives null when this class was not loaded by an OSGi bundle, for example in a
		// plain JUnit run.
		Bundle bundle = FrameworkUtil.getBundle(E4InjectorHelper.class);
		// The context is null unless the bundle is starting, active or stopping.
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context == null) {
			return null;
		}
		try {
			ServiceReference<T> reference = context.getServiceReference(serviceClass);
			// No ungetService follows, so the use count stays raised; the class comment relies on
			// this to keep a delayed component active.
			return reference == null ? null : context.getService(reference);
		} catch (IllegalStateException e) {
			// the bundle is stopping: its context is no longer valid
			return null;
		}
	}

	/**
	 * Runs the consumer with the service, or does nothing when there is none.
	 */
	public static <T> void consumeService(Class<T> serviceClass, Consumer<? super T> consumer) {
		T service = getService(serviceClass);
		if (service != null) {
			consumer.accept(service);
		}
	}

	/**
	 * @return the result of the function applied to the service, null when there is no service
	 */
	public static <T, R> R consumeServiceWithResult(Class<T> serviceClass, Function<? super T, ? extends R> function) {
		T service = getService(serviceClass);
		return service == null ? null : function.apply(service);
	}
}

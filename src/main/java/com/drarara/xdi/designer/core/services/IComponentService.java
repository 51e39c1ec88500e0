package com.drarara.xdi.designer.core.services;

import java.util.Optional;

/**
 * Service of the host that knows the licensed product components.
 */
public interface IComponentService {

	/**
	 * @param bundleSymbolicName
	 *            the symbolic name of a bundle
	 * @return the component provided by that bundle, if any
	 */
	Optional<IComponent> getComponentByBundleProvider(String bundleSymbolicName);

	/**
	 * A licensed product component.
	 */
	interface IComponent {
	}
}

/*
 * Stands in for the designer's service of licensed product components, which tells which
 * component a plug-in belongs to.
 */
package com.indy.cross.services;

import java.util.Optional;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.service.component.annotations.Component;

import com.drarara.xdi.designer.core.services.IComponentService;

/**
 * A plug-in belongs to the product component named by its manifest header
 * {@value #COMPONENT_HEADER}; a plug-in without that header belongs to none.
 */
@Component(service = IComponentService.class)
public class ComponentService implements IComponentService {

	/** The manifest header naming the product component of a plug-in. */
	public static final String COMPONENT_HEADER = "Product-Component"; //$NON-NLS-1$

	@Override
	public Optional<IComponent> getComponentByBundleProvider(String bundleSymbolicName) {
		Bundle bundle = Platform.getBundle(bundleSymbolicName);
		String name = bundle == null ? null : bundle.getHeaders("").get(COMPONENT_HEADER); //$NON-NLS-1$
		return name == null ? Optional.empty() : Optional.of(new ProductComponent(name));
	}

	/**
	 * A product component, known by its name.
	 */
	private record ProductComponent(String name) implements IComponent {
	}
}

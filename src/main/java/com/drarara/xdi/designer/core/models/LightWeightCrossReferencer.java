package com.drarara.xdi.designer.core.models;

import java.util.Collection;
import java.util.Map;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Finds the references that leave a set of objects without loading anything: neither the
 * referenced objects nor the contents are resolved, so a reference to another file stays a proxy
 * whose URI tells the file and the element.
 */
public class LightWeightCrossReferencer extends EcoreUtil.ExternalCrossReferencer {

	private static final long serialVersionUID = 1L;

	/**
	 * @param emfObjects
	 *            the objects whose contents are scanned
	 */
	protected LightWeightCrossReferencer(Collection<?> emfObjects) {
		super(emfObjects);
	}

	@Override
	protected boolean resolve() {
		// Proxies are reported as they are; resolving one would load the file it points to.
		return false;
	}

	@Override
	protected TreeIterator<Notifier> newContentsIterator() {
		// The contents walk must not resolve proxies either, or a containment proxy would load
		// another file.
		return new EcoreUtil.ContentTreeIterator<Notifier>(emfObjects) {

			private static final long serialVersionUID = 1L;

			@Override
			protected boolean isResolveProxies() {
				return false;
			}
		};
	}

	/**
	 * Scans the objects.
	 * 
	 * @return this map: each referenced object outside the scanned objects (a proxy for another
	 *         file) with the settings that refer to it
	 */
	@Override
	public Map<EObject, Collection<EStructuralFeature.Setting>> findExternalCrossReferences() {
		return super.findExternalCrossReferences();
	}
}

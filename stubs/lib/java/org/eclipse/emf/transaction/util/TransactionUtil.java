/*
 * Stand-in for EMF Transaction's TransactionUtil, which no registry serves: finds the editing
 * domain of a resource set made by the TransactionalEditingDomain stand-in.
 */
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public final class TransactionUtil {

	private TransactionUtil() {
	}

	/**
	 * @return the editing domain that owns the resource set, or null
	 */
	public static TransactionalEditingDomain getEditingDomain(ResourceSet resourceSet) {
		return resourceSet instanceof TransactionalEditingDomain.DomainResourceSet
				? ((TransactionalEditingDomain.DomainResourceSet) resourceSet).getDomain()
				: null;
	}
}

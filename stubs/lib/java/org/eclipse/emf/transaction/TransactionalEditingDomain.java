/*
 * Stand-in for EMF Transaction's editing domain, which no registry serves. The index runs no
 * transaction: it only uses the domain's resource set and flushes its command stack, so the
 * domain is a resource set with a basic command stack.
 */
package org.eclipse.emf.transaction;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

public class TransactionalEditingDomain {

	/**
	 * Creates the editing domains.
	 */
	public static class Factory {

		public static final Factory INSTANCE = new Factory();

		public TransactionalEditingDomain createEditingDomain() {
			return new TransactionalEditingDomain();
		}
	}

	/**
	 * The resource set of a domain, which knows its domain.
	 */
	public class DomainResourceSet extends ResourceSetImpl {

		public TransactionalEditingDomain getDomain() {
			return TransactionalEditingDomain.this;
		}
	}

	/**
	 * Accepts changes outside any transaction, whereas the library's domain throws
	 * IllegalStateException for them.
	 */
	private final ResourceSet resourceSet = new DomainResourceSet();

	private final CommandStack commandStack = new BasicCommandStack();

	private String id;

	protected TransactionalEditingDomain() {
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public ResourceSet getResourceSet() {
		return resourceSet;
	}

	public CommandStack getCommandStack() {
		return commandStack;
	}

	public void dispose() {
		commandStack.flush();
		for (org.eclipse.emf.ecore.resource.Resource r : resourceSet.getResources()) {
			r.unload();
		}
		resourceSet.getResources().clear();
	}
}

package com.drarara.xdi.designer.core.models;

/**
 * Holder of the {@link IDisposable} contract.
 */
public interface IWithDisposable {

	/**
	 * An object that holds resources until it is disposed.
	 */
	interface IDisposable {

		/**
		 * Releases what the object holds.
		 */
		void dispose();
	}
}

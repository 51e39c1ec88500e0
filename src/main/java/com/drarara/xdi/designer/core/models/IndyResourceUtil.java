package com.drarara.xdi.designer.core.models;

import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * Holder of the {@link IndyResource} contract.
 */
public final class IndyResourceUtil {

	/**
	 * Only holds the nested interface; the private constructor keeps the class from being
	 * instantiated.
	 */
	private IndyResourceUtil() {
	}

	/**
	 * A model resource whose id to object map can be reset before it is loaded again.
	 */
	public interface IndyResource {

		/**
		 * @return the map from intrinsic id to object, or null when the resource keeps none
		 */
		Map<String, EObject> getIntrinsicIDToEObjectMap();

		/**
		 * @param map
		 *            the new map from intrinsic id to object
		 */
		void setIntrinsicIDToEObjectMap(Map<String, EObject> map);
	}
}

package com.drarara.xdi.designer.core.services.registry;

import com.drarara.xdi.designer.core.services.IRegistryService;

/**
 * Registry item of a technology extension (a ".tech_ext" model) that extends a technology.
 */
public class TechExtension implements IRegistryService.RegistryItem {

	private final TechExtensionKey registrationKey;

	/**
	 * @param registrationKey
	 *            the key of the extension
	 */
	public TechExtension(TechExtensionKey registrationKey) {
		this.registrationKey = registrationKey;
	}

	/**
	 * The narrower return type gives callers the extended technology id without a cast.
	 */
	@Override
	public TechExtensionKey getRegistrationKey() {
		return registrationKey;
	}

	/**
	 * The key of a technology extension: the extension model and the technology it extends.
	 */
	public static class TechExtensionKey implements IRegistryService.IRegistryKey {

		/**
		 * There is no equals or hashCode here, so unlike UDF keys, two keys with the same ids are
		 * different objects to any map or set.
		 */
		private final String providerFileID;

		private final String extendedTechId;

		/**
		 * @param providerFileID
		 *            the id of the extension model
		 * @param extendedTechId
		 *            the id of the technology model it extends
		 */
		public TechExtensionKey(String providerFileID, String extendedTechId) {
			this.providerFileID = providerFileID;
			this.extendedTechId = extendedTechId;
		}

		@Override
		public String getProviderFileID() {
			return providerFileID;
		}

		/**
		 * @return the id of the technology model extended
		 */
		public String getExtendedTechId() {
			return extendedTechId;
		}
	}
}

package com.drarara.xdi.designer.core.services.registry;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.eclipse.emf.common.util.URI;

import com.drarara.xdi.designer.core.services.IRegistryService;

/**
 * Registry item of a user defined function, declared by a metadata model and named
 * {@code <prefix>::<name>} in a version. The index keeps every function as an element of the
 * pseudo model {@code UUID_REGISTRY_UDF}, whose element id is {@code <prefix>!<name>!<version>}.
 */
public class UDF implements IRegistryService.RegistryItem {

	/**
	 * Used both as the last path segment of the pseudo model URI and as the fileId in every
	 * function URI.
	 */
	private static final String REGISTRY_SOURCE_ID = "UUID_REGISTRY_UDF"; //$NON-NLS-1$

	/**
	 * URI of the pseudo model that holds the functions in the index.
	 */
	public static final URI UDF_REGISTRY_SOURCE_URI = URI.createURI("udf:/registry/" + REGISTRY_SOURCE_ID); //$NON-NLS-1$

	private final UDFKey registrationKey;

	private final URI mdNodeSourceURI;

	private final List<UDFImplementation> implementations;

	/**
	 * @param registrationKey
	 *            the key of the function
	 * @param mdNodeSourceURI
	 *            the URI of the element that declares the function, its fragment holding the id
	 *            of its model ({@code <element id>?fileId=<model id>?})
	 * @param implementations
	 *            the implementations of the function
	 */
	public UDF(UDFKey registrationKey, URI mdNodeSourceURI, Collection<UDFImplementation> implementations) {
		this.registrationKey = registrationKey;
		this.mdNodeSourceURI = mdNodeSourceURI;
		// Copied into an unmodifiable list; a null collection or a null implementation throws
		// NullPointerException.
		this.implementations = List.copyOf(implementations);
	}

	@Override
	public UDFKey getRegistrationKey() {
		return registrationKey;
	}

	/**
	 * @return the URI of the function in the index:
	 *         {@code udf:/registry/UUID_REGISTRY_UDF#<prefix>!<name>!<version>?fileId=UUID_REGISTRY_UDF?}
	 */
	public URI getURI() {
		// Prefix str, name trim and version 2 give
		// udf:/registry/UUID_REGISTRY_UDF#str!trim!2?fileId=UUID_REGISTRY_UDF?. The fileId is the
		// pseudo model's, not the declaring model's, which mdNodeSourceURI keeps. Prefix and name
		// go in as written, so neither may hold ?, which ends the element id.
		return UDF_REGISTRY_SOURCE_URI.appendFragment(registrationKey.prefix + "!" + registrationKey.name + "!" //$NON-NLS-1$ //$NON-NLS-2$
				+ registrationKey.version + "?fileId=" + REGISTRY_SOURCE_ID + "?"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the URI of the element that declares the function
	 */
	public URI getMdNodeSourceURI() {
		return mdNodeSourceURI;
	}

	/**
	 * @return the implementations of the function
	 */
	public Collection<UDFImplementation> getImplementations() {
		return implementations;
	}

	/**
	 * The key of a function. Two keys are equal when they name the same function in the same
	 * version, whatever model provides it.
	 */
	public static class UDFKey implements IRegistryService.IRegistryKey {

		/**
		 * Left out of equals and hashCode, so one function declared by two models yields equal
		 * keys.
		 */
		private final String providerFileID;

		private final String prefix;

		private final String name;

		private final int version;

		/**
		 * @param providerFileID
		 *            the id of the model that declares the function
		 * @param prefix
		 *            the prefix (name space) of the function
		 * @param name
		 *            the name of the function
		 * @param version
		 *            the version of the function
		 */
		public UDFKey(String providerFileID, String prefix, String name, int version) {
			this.providerFileID = providerFileID;
			this.prefix = prefix;
			this.name = name;
			this.version = version;
		}

		@Override
		public String getProviderFileID() {
			return providerFileID;
		}

		/**
		 * @return the prefix (name space) of the function
		 */
		public String getPrefix() {
			return prefix;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof UDFKey)) {
				return false;
			}
			UDFKey other = (UDFKey) obj;
			return version == other.version && Objects.equals(prefix, other.prefix) && Objects.equals(name, other.name);
		}

		@Override
		public int hashCode() {
			// Hashes the same three fields that equals compares, so equal keys get equal hashes.
			return Objects.hash(prefix, name, Integer.valueOf(version));
		}
	}

	/**
	 * Matches the key of a function given by its qualified name and version.
	 */
	public static class UDFMatcher implements IRegistryService.IRegistryMatcher {

		private final String qualifiedName;

		private final int version;

		/**
		 * @param qualifiedName
		 *            {@code <prefix>::<name>}
		 * @param version
		 *            the version
		 */
		public UDFMatcher(String qualifiedName, Integer version) {
			this.qualifiedName = qualifiedName;
			// Unboxed at once, so a null version fails here with NullPointerException rather than
			// later in match.
			this.version = version.intValue();
		}

		@Override
		public boolean match(Object o) {
			if (!(o instanceof UDFKey)) {
				return false;
			}
			UDFKey key = (UDFKey) o;
			// The provider is not compared: str::trim in version 2 matches that function whatever
			// model declares it.
			return key.version == version && qualifiedName.equals(key.prefix + "::" + key.name); //$NON-NLS-1$
		}
	}

	/**
	 * Matches the keys of the functions declared by one model.
	 */
	public static class UDFProviderMatcher implements IRegistryService.IRegistryMatcher {

		private final String providerFileId;

		/**
		 * @param providerFileId
		 *            the id of the model
		 */
		public UDFProviderMatcher(String providerFileId) {
			this.providerFileId = providerFileId;
		}

		@Override
		public boolean match(Object o) {
			// Any kind of key is accepted, since only the provider id is compared.
			return o instanceof IRegistryService.IRegistryKey
					&& providerFileId.equals(((IRegistryService.IRegistryKey) o).getProviderFileID());
		}
	}
}

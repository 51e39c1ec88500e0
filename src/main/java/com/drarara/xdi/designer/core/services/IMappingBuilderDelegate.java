package com.drarara.xdi.designer.core.services;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Service of the host that compiles mappings into their built files.
 */
public interface IMappingBuilderDelegate {

	/**
	 * @param mappingURI
	 *            the URI of a mapping
	 * @return the ids of every model the mapping needs, directly or not
	 */
	Collection<String> getAllDependancies(URI mappingURI);

	/**
	 * @param mappingURI
	 *            the URI of a mapping
	 * @return the paths of the files built in advance for the mapping
	 * @throws Exception
	 *             when they cannot be listed
	 */
	List<String> getPrebuiltFilesPath(URI mappingURI) throws Exception;

	/**
	 * @param mappingResource
	 *            a loaded mapping
	 * @return true when nothing prevents its build
	 */
	boolean canBeBuilt(Resource mappingResource);

	/**
	 * Builds the files of a mapping in advance.
	 * 
	 * @param mappingResource
	 *            a loaded mapping
	 * @throws Exception
	 *             when the build fails
	 */
	void prebuildMapping(Resource mappingResource) throws Exception;

	/**
	 * Writes the built files of a mapping.
	 * 
	 * @param mappingResource
	 *            a loaded mapping
	 * @throws Exception
	 *             when the build fails
	 */
	void buildMapping(Resource mappingResource) throws Exception;

	/**
	 * Builds mappings on request.
	 */
	interface IMappingBuildManager {

		/**
		 * Builds a mapping now, changed or not, and waits for the end of the build.
		 * 
		 * @param resource
		 *            a loaded mapping
		 * @throws Exception
		 *             when the build fails
		 */
		void forceBuild(Resource resource) throws Exception;

		/**
		 * Schedules the build of these mappings, changed or not.
		 * 
		 * @param filesToBuild
		 *            the URIs of the mappings
		 */
		void triggerBuild(Collection<URI> filesToBuild);
	}
}

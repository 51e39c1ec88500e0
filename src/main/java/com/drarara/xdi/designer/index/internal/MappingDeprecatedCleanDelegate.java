/*
 * Deletes generated files in a job step. Loose artefacts are deleted first, then each mapping's
 * files. After each mapping's files, the last build attempt of its cache source is reset to null.
 * Deletion failures are logged and never stop the run.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.services.IMappingBuildJobFactory;
import com.drarara.xdi.designer.index.model.Source;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.URI;

class MappingDeprecatedCleanDelegate implements IMappingBuildJobFactory.IBuilderDelegate{

	Map<URI,List<File>> toDelete;
	List<File> artefactToDelete;
	MappingBuildHandler buildHandler;
	

	private final Logger logger = LogManager.getLogger(getClass());
	
	public MappingDeprecatedCleanDelegate(MappingBuildHandler buildHandler,Map<URI,List<File>> fileToDeletePerMappingURI, List<File> additionalFilesToDelete) {
		this.toDelete = fileToDeletePerMappingURI;
		this.artefactToDelete =additionalFilesToDelete;
		this.buildHandler= buildHandler;
	}



	@Override
	public IStatus run(IProgressMonitor monitor) {
		logger.trace("Clean Job started"); //$NON-NLS-1$
		try {
			// One progress unit per loose file and per mapping: 3 files and 2 mappings give 5
			// units.
			SubMonitor sub = SubMonitor.convert(monitor, artefactToDelete.size() + toDelete.size());
			for( File f :artefactToDelete ) {
				// A failed deletion is logged and the loop continues.
				try {
					Files.deleteIfExists(f.toPath());
					if(logger.isTraceEnabled()) {
						logger.trace("Deleted " + f); //$NON-NLS-1$
					}
				} catch (Exception ex) {
					logger.error("Failed to delete " + f, ex); //$NON-NLS-1$
				}
				sub.worked(1);
			}
			for(URI u : toDelete.keySet()) {
				for(File f : toDelete.get(u)) {
					try {
						Files.deleteIfExists(f.toPath());	
						if(logger.isTraceEnabled()) {
							logger.trace("Deleted " + f);	 //$NON-NLS-1$
						}
					}catch(Exception ex) {
						logger.error(Messages.MappingBuildHandler_158 +f,ex);
					}
				}
				// Assumes the cache service is a CacheImpl; any other implementation throws
				// ClassCastException here.
				Source s = ((CacheImpl)this.buildHandler.cacheService).getSuper().getSource(u);
				if(s != null) {
					s.setLastBuildAttempt(null);	
				}
				sub.worked(1);
			}
		}finally {
			monitor.done();
		}

		// Returns OK even when some deletions failed.
		return Status.OK_STATUS;
	}

}

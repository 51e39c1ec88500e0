/*
 * Stands in for the designer's handler of index inconsistencies, which tells the user.
 */
package com.indy.cross.services;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IStatus;
import org.osgi.service.component.annotations.Component;

import com.drarara.xdi.designer.core.services.ICacheService;

/**
 * Logs the inconsistencies that the index reports.
 */
@Component(service = ICacheService.ICacheInconsistencyErrorHandler.class)
public class InconsistencyErrorLogger implements ICacheService.ICacheInconsistencyErrorHandler {

	private static final Logger LOGGER = LogManager.getLogger(InconsistencyErrorLogger.class);

	@Override
	public void handleError(IStatus status) {
		LOGGER.error(status.getMessage(), status.getException());
	}
}

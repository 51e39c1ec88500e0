package com.drarara.xdi.designer.core.utils;

import java.util.function.Predicate;

import org.apache.logging.log4j.Logger;
import org.eclipse.emf.common.util.URI;

import com.drarara.xdi.designer.core.services.ICacheService;

/**
 * Decides whether a queued mapping may be built.
 */
public final class MappingBuildablePredicate {

	private MappingBuildablePredicate() {
	}

	/**
	 * The predicate accepts the URI of a mapping (".map") known to the index, synchronized, not a
	 * duplicate, whose requirements are all present. The reason of each refusal is logged.
	 * 
	 * @param cacheService
	 *            the index
	 * @param logger
	 *            the logger of the build
	 * @return the predicate on mapping URIs (null is refused)
	 */
	public static Predicate<URI> of(ICacheService cacheService, Logger logger) {
		// Checks run in this order and stop at the first refusal, so each refused URI logs exactly
		// one reason.
		return uri -> {
			// The literal is compared first because fileExtension is null for a URI without an
			// extension. The match is case sensitive, so "x.MAP" is refused.
			if (uri == null || !"map".equals(uri.fileExtension())) { //$NON-NLS-1$
				logger.info("Not building {}: not a mapping", uri); //$NON-NLS-1$
				return false;
			}
			ICacheService.SourceState state = cacheService.getSourceState(uri);
			// A null state means the index has no entry for the URI.
			if (state == null || !state.sourceExists()) {
				logger.info("Not building {}: unknown to the index", uri); //$NON-NLS-1$
				return false;
			}
			if (!state.isSync()) {
				logger.info("Not building {}: not synchronized", uri); //$NON-NLS-1$
				return false;
			}
			if (state.isDuplicate()) {
				logger.info("Not building {}: duplicate of another mapping", uri); //$NON-NLS-1$
				return false;
			}
			if (!state.mayBeBuilt()) {
				logger.info("Not building {}: requirements missing", uri); //$NON-NLS-1$
				return false;
			}
			return true;
		};
	}
}

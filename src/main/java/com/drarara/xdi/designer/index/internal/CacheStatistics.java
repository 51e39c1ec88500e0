/*
 * Holds a resource count and an element count, set by the constructor, and exposes them through
 * the cache service's Statistics interface.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.services.ICacheService;

class CacheStatistics implements ICacheService.Statistics {

	long rsNumber;
	long eltNumber;

	CacheStatistics(long rsNumber, long eltNumber) {
		this.rsNumber = rsNumber;
		this.eltNumber = eltNumber;
	}

	@Override
	public long getElementNumber() {
		return eltNumber;
	}

	@Override
	public long getResourcesNumber() {
		return rsNumber;
	}

}

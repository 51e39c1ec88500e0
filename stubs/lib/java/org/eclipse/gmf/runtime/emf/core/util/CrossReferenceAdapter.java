/*
 * Stand-in for the GMF runtime's CrossReferenceAdapter, which no registry serves: the index only
 * attaches it to its cache resource set, so it hands everything on to EMF's ECrossReferenceAdapter.
 */
package org.eclipse.gmf.runtime.emf.core.util;

import org.eclipse.emf.ecore.util.ECrossReferenceAdapter;

/**
 * The GMF class also tracks imports and exports between resources; this stub adds nothing to EMF's
 * adapter.
 */
public class CrossReferenceAdapter extends ECrossReferenceAdapter {
}

/*
 * Root object of the cache model, holding lists of Source and Elt objects and an internal version.
 * Its operations add sources by id and URI, and look sources up by string or URI. They also find
 * or create elements, clean and remove entries, analyse problems against a CacheImpl, and report
 * inexistent elements and a cache state.
 */
package com.drarara.xdi.designer.index.model;

import com.drarara.xdi.designer.index.internal.CacheImpl;
import com.drarara.xdi.designer.index.internal.CacheState;

import java.util.Date;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public interface Super extends EObject
{
  EList<Source> getResource();

  EList<Elt> getElt();

  String getInternalVersion();

  void setInternalVersion(String value);

  /**
   * addSource and getOrCreateElt declare checked Exception, so callers must handle it or propagate
   * it.
   */
  Source addSource(String id, URI uri, Date mappingBuildDate) throws Exception;

  Source getSource(String uri);

  Source getSource(URI uri);

  Elt getOrCreateElt(EObject eObject) throws Exception;

  int cleanSource(Source resToRemove);

  Elt findElt(String name, String type);

  int cleanElt(Elt elt);

  void removeElt(Elt elt);

  void removeSource(Source source); 
  
  
  void analyseProblem(CacheImpl cache);

  Set<Elt> getElementInexistent();

  CacheState getCacheState();

}

/*
 * Factory interface for the cache model's objects; its shared eINSTANCE comes from
 * CacheFactoryImpl.init when the interface is initialised.
 */
package com.drarara.xdi.designer.index.model;

import com.drarara.xdi.designer.index.model.impl.CacheFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

public interface CacheFactory extends EFactory
{
  CacheFactory eINSTANCE = CacheFactoryImpl.init();

  DocumentRoot createDocumentRoot();

  Elt createElt();

  Source createSource();

  Super createSuper();

  CachePackage getCachePackage();

}

/*
 * XML document wrapper for the cache model: mixed content, namespace-prefix and schema-location
 * maps, and a single Super object as root.
 */
package com.drarara.xdi.designer.index.model;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

public interface DocumentRoot extends EObject
{
  FeatureMap getMixed();

  EMap<String, String> getXMLNSPrefixMap();

  EMap<String, String> getXSISchemaLocation();

  Super getRoot();

  void setRoot(Super value);

}

/*
 * Element entry in the cache model: an item with an id, name, type and level code that belongs to
 * a Source. It links to other elements it refers to or that use it, and to dependant sources.
 * Besides accessors, it declares printing, id handling against a container URI, lookup of its
 * target object in a ResourceSet, and root and inexistent-reference checks.
 */
package com.drarara.xdi.designer.index.model;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;

public interface Elt extends EObject
{
  EList<Elt> getReference();

  EList<Elt> getUsage();

  Source getSource();

  String getId();

  void setId(String value);

  String getInfo();

  void setInfo(String value);

  XMLGregorianCalendar getLastScan();

  void setLastScan(XMLGregorianCalendar value);

  String getLevelCode();

  void setLevelCode(String value);

  String getName();

  void setName(String value);

  StateType getState();

  void setState(StateType value);

  /**
   * State is unsettable: isSetState tells a state that was never set apart from one explicitly
   * given a value, and unsetState returns it to the unset condition.
   */
  void unsetState();

  boolean isSetState();

  String getType();

  void setType(String value);

  void setSource(Source value);
  
  EList<Source> getDependantSource();
  
  String getContainerUri();

  void setContainerUri(String value);

  String print();
  
  String printUsage();
  String printReference();
  
  String getRealId();
  void setRealId(String refId, String refContainer);
  EObject getTargetObject(ResourceSet rs);
  
  Super getSuper();
  
  boolean isRefToInexistent();

  boolean isRootElt();
  
}

/*
 * Source entry in the cache model: a resource located by a URI string, carrying an id, info,
 * internal version, state, and file-date, scan and build-attempt timestamps. It links to sources
 * it references, that use it or that duplicate it. It holds its Elt list, a remark map,
 * contributed registry strings, a main reference and mandatory elements.
 */
package com.drarara.xdi.designer.index.model;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public interface Source extends EObject
{

  EList<Source> getReference();

  EList<Source> getUsage();

  EList<Elt> getElt();

  EList<Source> getDuplicates();

  EList<String> getContributedRegistry();

  EMap<String, String> getRemark();

  XMLGregorianCalendar getDateFile();

  void setDateFile(XMLGregorianCalendar value);

  String getId();

  void setId(String value);

  String getInfo();

  void setInfo(String value);

  String getInternalVersion();

  void setInternalVersion(String value);

  XMLGregorianCalendar getLastBuildAttempt();

  void setLastBuildAttempt(XMLGregorianCalendar value);

  XMLGregorianCalendar getLastScan();

  void setLastScan(XMLGregorianCalendar value);

  Elt getMainReference();

  void setMainReference(Elt value);

  EList<Elt> getMandatoryElt();

  String getOverridenPluginUri();

  void setOverridenPluginUri(String value);

  StateType getState();

  void setState(StateType value);

  void unsetState();

  boolean isSetState();

  String getUriStr();

  void setUriStr(String value);
  
  /**
   * getURI and setURI work on the URI form alongside the uriStr attribute. equals(URI) overloads
   * rather than overrides Object.equals, so it is chosen only when the argument's static type is
   * URI.
   */
  URI getURI();
  
  boolean equals(URI uri);
  
  boolean hasError();
  
  void setURI(URI uri);

  /**
   * flagAsDisabledBy and unflagAsDisabled are a pair, and both take the other, active source as
   * their argument.
   */
  void updateLastBuildAttempt();
  void flagAsDisabledBy(Source activeSource);
  void unflagAsDisabled(Source activeSource);
  
  /**
   * Outdated, like state, is unsettable, so isSetOutdated distinguishes an unset flag from one set
   * to false.
   */
  boolean isOutdated();
  void setOutdated(boolean value);
  void unsetOutdated();
  boolean isSetOutdated();
  
}

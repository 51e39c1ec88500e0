package com.drarara.xdi.designer.core.models;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;
public class InternalResourceURIConverter extends ExtensibleURIConverterImpl {
  public InternalResourceURIConverter() { this(true); }
  public InternalResourceURIConverter(boolean flag) { }
}

package com.drarara.xdi.designer.core.models;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
public class IndyXMLResource extends XMLResourceImpl implements IndyResourceUtil.IndyResource {
  public String getId() { return null; }
}

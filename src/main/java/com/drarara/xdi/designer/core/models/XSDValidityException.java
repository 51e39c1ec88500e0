package com.drarara.xdi.designer.core.models;
import org.eclipse.emf.ecore.xmi.XMIException;
public class XSDValidityException extends XMIException {
  public XSDValidityException(String message, String location, int line, int column) { super(message, location, line, column); }
}

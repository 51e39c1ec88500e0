package com.drarara.xdi.designer.core.models;
import org.eclipse.emf.ecore.resource.Resource;
public class OutdatedModelDiagnostic implements Resource.Diagnostic {
  private final String message; private final String location;
  public OutdatedModelDiagnostic(String message, String location) { this.message = message; this.location = location; }
  public String getMessage() { return message; }
  public String getLocation() { return location; }
  public int getLine() { return 0; }
  public int getColumn() { return 0; }
}

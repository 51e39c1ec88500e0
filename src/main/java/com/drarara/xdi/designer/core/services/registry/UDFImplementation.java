package com.drarara.xdi.designer.core.services.registry;
public interface UDFImplementation {
  String getExpression();
}

package com.drarara.xdi.designer.core.utils;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
public final class EMFResourceUtil {
  private EMFResourceUtil() {}
  public static EObject getFirstElement(Resource resource) { return null; }
  public static String getFirstId(Resource resource) { return null; }
}

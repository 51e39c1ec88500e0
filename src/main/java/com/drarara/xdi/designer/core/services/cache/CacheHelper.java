package com.drarara.xdi.designer.core.services.cache;
import org.eclipse.emf.ecore.EObject;
public final class CacheHelper {
  private CacheHelper() {}
  public static String getURIFragment(EObject object) { return null; }
  public static String extractEltID(String fragment) { return null; }
  public static String extractEltID(EObject object) { return null; }
  public static String extractFileID(String fragment) { return null; }
  public static String extractFileID(EObject object) { return null; }
  public static String extractEltName(String fragment) { return null; }
  public static String extractEltType(String fragment) { return null; }
  public static String extractEltInfo(String fragment, String key) { return null; }
}

package com.drarara.xdi.designer.core.models;
import java.util.Map;
import org.eclipse.emf.ecore.EObject;
public final class IndyResourceUtil {
  private IndyResourceUtil() {}
  public interface IndyResource {
    Map<String, EObject> getIntrinsicIDToEObjectMap();
    void setIntrinsicIDToEObjectMap(Map<String, EObject> map);
  }
}

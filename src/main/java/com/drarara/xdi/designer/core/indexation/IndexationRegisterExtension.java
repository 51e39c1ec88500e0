package com.drarara.xdi.designer.core.indexation;
import java.util.Map;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
public class IndexationRegisterExtension {
  public static final IndexationRegisterExtension EXTENSION_MANAGER = new IndexationRegisterExtension();
  public Map<String, ?> getExtensionFile() { return null; }
  public boolean isAvailableRelation2(EStructuralFeature feature, EObject owner) { return false; }
  public boolean isIndexable(EObject object) { return false; }
}

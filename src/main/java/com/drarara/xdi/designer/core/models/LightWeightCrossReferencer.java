package com.drarara.xdi.designer.core.models;
import java.util.Collection;
import java.util.Map;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
public class LightWeightCrossReferencer extends EcoreUtil.ExternalCrossReferencer {
  protected LightWeightCrossReferencer(Collection<?> emfObjects) { super(emfObjects); }
  @Override protected boolean resolve() { return false; }
  @Override public Map<EObject, Collection<EStructuralFeature.Setting>> findExternalCrossReferences() { return super.findExternalCrossReferences(); }
}

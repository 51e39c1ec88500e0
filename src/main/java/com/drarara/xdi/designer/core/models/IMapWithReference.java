package com.drarara.xdi.designer.core.models;
import java.util.Map;
import org.eclipse.emf.common.util.URI;
public interface IMapWithReference {
  URI getMapReferenceResourceURI();
  void saveReferenceResource(Map<?, ?> options) throws Exception;
}

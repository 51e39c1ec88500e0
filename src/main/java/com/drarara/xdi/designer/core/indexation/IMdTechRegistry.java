package com.drarara.xdi.designer.core.indexation;
import java.util.List;
import org.eclipse.emf.common.util.URI;
public interface IMdTechRegistry {
  List<URI> getMdUriFor(String levelCode);
  List<URI> getTechUris();
  List<URI> getAllMdURI();
}

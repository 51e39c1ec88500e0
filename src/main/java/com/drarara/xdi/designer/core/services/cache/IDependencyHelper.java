package com.drarara.xdi.designer.core.services.cache;
import java.util.List;
import org.eclipse.emf.common.util.URI;
public interface IDependencyHelper {
  List<URI> getDependancies(URI file);
}

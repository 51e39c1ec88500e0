package com.drarara.xdi.designer.core.utils;
import java.util.Collection;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.util.URI;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
public final class URIUtils {
  private URIUtils() {}
  public static URI getMappingBuiltMdFile(URI mappingURI) { return null; }
  public static URI getMappingBuiltProcFile(URI mappingURI) { return null; }
  public static Collection<URI> getMappingBuiltFiles(URI mappingURI, XDIModelURIResolver resolver, boolean flag) { return null; }
  public static URI convertIPathToEMFURI2(IPath workspacePath) { return null; }
}

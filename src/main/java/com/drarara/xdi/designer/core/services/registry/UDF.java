package com.drarara.xdi.designer.core.services.registry;
import java.util.Collection;
import org.eclipse.emf.common.util.URI;
import com.drarara.xdi.designer.core.services.IRegistryService;
public abstract class UDF implements IRegistryService.RegistryItem {
  public static final URI UDF_REGISTRY_SOURCE_URI = URI.createURI("udf:/registry/UUID_REGISTRY_UDF"); // PLACEHOLDER: scheme "udf" and segment(1)=UUID_REGISTRY_UDF are what the project relies on
  public abstract URI getURI();
  public abstract URI getMdNodeSourceURI();
  public abstract Collection<UDFImplementation> getImplementations();
  public interface UDFKey extends IRegistryService.IRegistryKey {
    String getPrefix();
  }
  public static class UDFMatcher implements IRegistryService.IRegistryMatcher {
    public UDFMatcher(String name, Integer version) { }
    public boolean match(Object o) { return false; }
  }
  public static class UDFProviderMatcher implements IRegistryService.IRegistryMatcher {
    public UDFProviderMatcher(String providerFileId) { }
    public boolean match(Object o) { return false; }
  }
}

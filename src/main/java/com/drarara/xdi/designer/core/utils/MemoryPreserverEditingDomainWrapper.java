package com.drarara.xdi.designer.core.utils;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import com.drarara.xdi.designer.core.models.IMetaDataInformationsProviderFactory;
public class MemoryPreserverEditingDomainWrapper {
  public MemoryPreserverEditingDomainWrapper(IMetaDataInformationsProviderFactory factory, int memoryThresholdPercent) { }
  public TransactionalEditingDomain getEditingDomain() { return null; }
  public Resource loadResource(URI uri) throws Exception { return null; }
  public boolean releaseWhenMemoryIsThin() { return false; }
  public void releaseMemory() { }
  public void dispose() { }
}

package com.drarara.xdi.designer.core.services.cache;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
public interface ICacheServiceInitializationFeedbackProvider {
  void invokeWithFeadback(InitializableWithFeedBack initializable, boolean force, Set<URI> withDuplicate);
  interface InitializableWithFeedBack {
    void doInit(IProgressMonitor monitor, boolean force, Set<URI> withDuplicate);
  }
}

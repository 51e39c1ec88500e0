package com.drarara.xdi.designer.core.services.cache;
import org.eclipse.emf.common.util.URI;
public class CacheDuplicateException extends Exception {
  private static final long serialVersionUID = 1L;
  private final URI existingSourceURI;
  public CacheDuplicateException(String message, URI existingSourceURI) { super(message); this.existingSourceURI = existingSourceURI; }
  public URI getExistingSourceURI() { return existingSourceURI; }
}

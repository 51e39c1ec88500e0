package com.drarara.xdi.designer.core.services.cache;
import org.eclipse.emf.common.util.URI;
public class CacheSourceEvent {
  public enum Event { CREATE, UPDATE, DELETE, MOVE, OVERRIDE, RESTORE, REPLACE, DUPLICATE, DELETE_DUPLICATE }
  private final String sourceId; private final URI currentURI; private final URI previousURI; private final Event type;
  public CacheSourceEvent(String sourceId, URI currentURI, URI previousURI, Event type) { this.sourceId = sourceId; this.currentURI = currentURI; this.previousURI = previousURI; this.type = type; }
  public String getSourceId() { return sourceId; }
  public URI getCurrentURI() { return currentURI; }
  public URI getPreviousURI() { return previousURI; }
  public Event getType() { return type; }
}

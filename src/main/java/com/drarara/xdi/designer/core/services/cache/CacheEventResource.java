package com.drarara.xdi.designer.core.services.cache;
import org.eclipse.emf.common.util.URI;
public class CacheEventResource {
  public enum EventType { UNBUILT, ERROR }
  private final int type; private final EventType eventType; private final URI resourceInfo; private final String sourceID;
  public CacheEventResource(int type, EventType eventType, URI resourceInfo, String sourceID) { this.type = type; this.eventType = eventType; this.resourceInfo = resourceInfo; this.sourceID = sourceID; }
  public int getType() { return type; }
  public EventType getEventType() { return eventType; }
  public URI getResourceInfo() { return resourceInfo; }
  public String getSourceID() { return sourceID; }
}

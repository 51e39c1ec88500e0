package com.drarara.xdi.designer.core.services.cache;
import org.eclipse.emf.common.util.URI;
public class CacheEventURI {
  public enum Type { ADDED, REMOVED, EXISTED, INEXISTED, SYNCHRONIZED, DUPLICATED, OVERRIDEN, MOVED }
  private final String sourceID; private final URI modelURI; private final Type type; private final boolean flag;
  public CacheEventURI(String sourceID, URI modelURI, Type type, boolean flag) { this.sourceID = sourceID; this.modelURI = modelURI; this.type = type; this.flag = flag; }
  public String getSourceID() { return sourceID; }
  public URI getModelURI() { return modelURI; }
  public Type getType() { return type; }
}

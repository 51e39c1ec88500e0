package com.drarara.xdi.designer.core.utils;
import java.util.function.Predicate;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import com.drarara.xdi.designer.core.services.ICacheService;
public final class MappingBuildablePredicate implements Predicate<URI> {
  private MappingBuildablePredicate() {}
  public static Predicate<URI> of(ICacheService cacheService, Logger logger) { return null; }
  public boolean test(URI u) { return false; }
}

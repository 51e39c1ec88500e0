/*
 * Takes a snapshot of one cached source's status at construction. The source's own state, the
 * cache-wide sets of broken, unbuilt, invalid and inexistent-referencing sources, and the file's
 * modification time are evaluated once into fields, and the getters read only those fields. Later
 * changes to the source or to the cache state are not reflected, so a new instance is needed to
 * see them.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.index.model.Source;
import com.drarara.xdi.designer.index.model.StateType;

import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;

/**
 * Implementation class for the source state
 *
 *
 */
public class SourceStateImpl implements ICacheService.SourceState {

   private boolean  exist, canBeBuild, isBuilt, isOverride, invalidXML, isSync;
   private String internalVersion;
   private Map<String , String> remarks = new HashMap<String , String>();
   private boolean hasDuplicates, isDuplicate;
   private String srcId;
   private boolean hasMissingCrossRef, hasBrokenRequirements;
   private XMLGregorianCalendar lastScan, lastBuildAttempt, lastModification;
   private Collection<URI> duplicateURI;

   /**
    * Leaves every flag false and every reference field null except remarks, which is an empty map.
    * getLastModified needs lastModification, which only the other constructor sets.
    */
   SourceStateImpl() {

   }

   @SuppressWarnings("restriction")
   SourceStateImpl(Source s, CacheState cacheState, long lastFileModification) {
   this.srcId = s.getId();
   exist = s.getState() != StateType.INEXISTENT;
   isSync = s.getState() == StateType.SYNCHRO;
   // Both build flags are computed only for sources with a URI, stay false otherwise, and require
   // the map extension. For example, a.map that is in neither the broken-requirement set nor the
   // unbuilt set, and whose source is not in the inexistent-reference set, gives true for both
   // flags, while a.xml gives false for both.
   if (s.getURI() != null) {
      // broken requirement
      canBeBuild = "map".equals(s.getURI().fileExtension()) && !cacheState.getSourceWithBrokenRequirement().contains(s.getURI()) &&
            !cacheState.getSourceWithRefToElementInexistent().contains(s);
      // source not built in workspace
      isBuilt = ( "map".equals(s.getURI().fileExtension()) ? !cacheState.getUnbuiltResources().contains(s.getURI()) : false);
      }
   isOverride = s.getOverridenPluginUri() != null;
   invalidXML = cacheState.getInvalidXMLResources().containsKey(s.getURI());
   internalVersion = s.getInternalVersion();
   // duplicate id object
   duplicateURI = s.getDuplicates().stream().map(d -> d.getURI()).collect(Collectors.toSet());


   // The modification time, in epoch milliseconds, is wrapped in an XML date-time calendar. For
   // example, 0 gives 1970-01-01T00:00:00, and getLastModified returns it again as milliseconds.
   final GregorianCalendar gc = new GregorianCalendar();
   gc.setTime(new Date(lastFileModification));
   lastModification = new XMLCalendar(gc.getTime(), XMLCalendar.DATETIME);

   // duplicate source
   hasDuplicates = !s.getDuplicates().isEmpty();
   // The two duplicate flags differ: hasDuplicates means this source's duplicates list is
   // non-empty, and isDuplicate means the source itself is in the DUPLICATE state.
   isDuplicate = s.getState() == StateType.DUPLICATE;
   // remark
   s.getRemark().keySet().forEach(k -> {
      // Remarks are copied into this instance's own map, so getRemark returns null for a key the
      // source lacked and does not follow later changes to the source's remarks.
      remarks.put(k, s.getRemark().get(k));
   });

   // hasMissingCrossRef tests the Source object itself, while hasBrokenRequirements tests its URI
   // and is false when the URI is null.
   hasMissingCrossRef = cacheState.getSourceWithRefToElementInexistent().contains(s);
   hasBrokenRequirements = s.getURI() != null && cacheState.getSourceWithBrokenRequirement().contains(s.getURI());
   lastScan = s.getLastScan();
   lastBuildAttempt = s.getLastBuildAttempt();

   }

   @Override
   public boolean isSync() {
      return isSync;
   }

   @Override
   public boolean isInvalidXML() {
     return invalidXML;
   }

   @Override
   public String getInternalVersion() {
      return internalVersion;
   }

   /**
    * Source is known by the cache and is not in the inexistent state.
    */
   @Override
   public boolean sourceExists() {
     return exist;
   }

   @Override
   public boolean mayBeBuilt() {
   return canBeBuild;
   }

   @Override
   public boolean isBuilt() {
      return isBuilt;
   }

   @Override
   public boolean isOverridde() {
      return isOverride;
   }

   @Override
   public long getLastModified() {
      return lastModification.toGregorianCalendar().getTime().getTime();
   }

   @Override
   public String getRemark(final String key) {
      return remarks.get(key);
   }

   @Override
   public boolean hasDuplicate() {
      return hasDuplicates;
   }

   @Override
   public boolean isDuplicate(){
      return isDuplicate;
   }

   @Override
   public boolean isMissingCrossReference() {
      return hasMissingCrossRef;
   }

   @Override
   public boolean hasBrokenRequirements() {
      return hasBrokenRequirements;
   }

   @Override
   public String getSourceId() {
      return srcId;
   }

   @Override
   public XMLGregorianCalendar getLastBuildAttempt() {
      return lastBuildAttempt;
   }

   @Override
   public XMLGregorianCalendar getLastScan() {
     return lastScan;
   }

   @Override
   public XMLGregorianCalendar getDateFile() {
     return lastModification;
   }

   @Override
   public Collection<URI> getDuplicates() {
      // Built with Collectors.toSet in the constructor, so a URI shared by several duplicates
      // appears once.
      return duplicateURI;
   }

}

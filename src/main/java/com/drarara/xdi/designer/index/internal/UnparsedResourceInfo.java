/*
 * Describes why a resource could not be parsed. It is built either from the thrown error or from
 * an explicit message, warning flag and marker type. The error constructor copies the message and,
 * for Resource.Diagnostic errors, also their location and line.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.models.ModelWithDuplicateIdException;
import com.drarara.xdi.designer.core.models.XSDValidityException;
import com.drarara.xdi.designer.core.services.cache.ICacheState;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Effective implementation of {@link ICacheState.IUnparsedResourceInfo}
 * 
 *
 */
class UnparsedResourceInfo implements ICacheState.IUnparsedResourceInfo {

   String message;
   String location;
   /**
    * Line defaults to 1 and location to null, which is what the message-only constructor leaves
    * them as.
    */
   int lineNumber = 1;
   boolean warning = false;
   String markerType = null;

   public UnparsedResourceInfo(Throwable t) {
      this.message = t.getMessage();
      if (t instanceof Resource.Diagnostic) {
         this.location = ((Resource.Diagnostic) t).getLocation();
         lineNumber = ((Resource.Diagnostic) t).getLine();
         // An error becomes a warning with a marker type only if it is both a Resource.Diagnostic
         // and one of these two exceptions. Either exception without the Diagnostic interface
         // stays an error with no marker type.
         if (t instanceof XSDValidityException
               || t instanceof ModelWithDuplicateIdException) {
            warning = true;
            if (t instanceof XSDValidityException) {
               markerType = "com.stambia.resource.marker.invalidXML";
            } else if (t instanceof ModelWithDuplicateIdException) {
               markerType = "com.stambia.resource.marker.duplicateid";
            }
         }
      }

   }

   public UnparsedResourceInfo(String message, boolean warning, String markerType) {
      this.message = message;
      this.warning = warning;
      this.markerType = markerType;
   }

   @Override
   public String getMessage() {
      return message;
   }

   @Override
   public String getLocation() {
      return location;
   }

   @Override
   public int getLine() {
      return lineNumber;
   }

   @Override
   public boolean isWarning() {
      return warning;
   }

   @Override
   public String getMarkerType() {
      return markerType;
   }

}

/*
 * Value holder for a missing cross reference: the constructor sets a message, a location and an
 * attribute id once, and the three getters return them unchanged, since there are no setters.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.services.ICacheService;

class MissingCrossRefInfo implements ICacheService.MissingCrossReferenceInfo {

   private String message;
   private String location;
   private String attributeId;

   protected MissingCrossRefInfo(String message, String location,
         String attributeId) {
      this.message = message;
      this.location = location;
      this.attributeId = attributeId;

   }

   @Override
   public String getMessage() {
      return message;
   }

   @Override
   public String getAttributeId() {
      return attributeId;
   }

   @Override
   public String getLocation() {
      return location;
   }

}

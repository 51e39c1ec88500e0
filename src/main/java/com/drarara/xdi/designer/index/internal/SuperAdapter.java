/*
 * Keeps EltImpl's static element registry in step with the Super object's Elt list. When an Elt is
 * added to that feature, it is put into both the id map and the id map cache under its id. When an
 * Elt is removed, it is taken out of both.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.index.model.CachePackage;
import com.drarara.xdi.designer.index.model.Elt;
import com.drarara.xdi.designer.index.model.impl.EltImpl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;

public class SuperAdapter extends AdapterImpl {

   @Override
   public void notifyChanged(Notification notification) {
      // Only single ADD and REMOVE events are handled. ADD_MANY, REMOVE_MANY, SET and events on
      // other features leave the registry untouched, as do elements whose real id is null.
      if (notification.getFeature() == CachePackage.eINSTANCE.getSuper_Elt()) {
         if (notification.getEventType() == Notification.ADD
               && notification.getNewValue() instanceof Elt) {
            Elt elt = (Elt) notification.getNewValue();
            if (elt.getRealId() != null) {
               EltImpl.getEltRegistry().getIdMap().put(elt.getId(), elt);
               EltImpl.getEltRegistry().getIdMapCache().put(elt.getId(), elt);
            }
         } else if (notification.getEventType() == Notification.REMOVE
               && notification.getOldValue() instanceof Elt) {
            Elt elt = (Elt) notification.getOldValue();
            if (elt.getRealId() != null) {
               EltImpl.getEltRegistry().getIdMap().remove(elt.getId());
               EltImpl.getEltRegistry().getIdMapCache().remove(elt.getId());
            }
         }
      }
   }

}

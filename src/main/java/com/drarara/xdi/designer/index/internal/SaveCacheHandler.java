/*
 * Command handler that looks up the ICacheService through E4InjectorHelper on each execution and
 * asks it to save the cache. It returns null as its result.
 */
package com.drarara.xdi.designer.index.internal;

import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class SaveCacheHandler extends AbstractHandler {

   @Override
   public Object execute(ExecutionEvent event) throws ExecutionException {
      ICacheService cache = E4InjectorHelper.getService(ICacheService.class);
      cache.saveCache();
      return null;
   }

}

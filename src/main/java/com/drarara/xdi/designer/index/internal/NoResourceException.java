/*
 * Checked exception that carries only a message, with no cause.
 */
package com.drarara.xdi.designer.index.internal;

public class NoResourceException extends Exception {
   public NoResourceException(String msg) {
      super(msg);

   }
}

package com.drarara.xdi.designer.core.models;
public interface IWithDisposable {
  interface IDisposable { void dispose(); }
}

package com.drarara.xdi.designer.core.services;
public interface IWorkspaceListener {
  void listenWorkspace();
}

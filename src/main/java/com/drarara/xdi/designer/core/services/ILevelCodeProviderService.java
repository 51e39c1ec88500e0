package com.drarara.xdi.designer.core.services;
import org.eclipse.emf.ecore.EObject;
public interface ILevelCodeProviderService {
  String getLevelCode(EObject mdObject) throws Exception;
}

package com.drarara.xdi.designer.core.services;

/**
 * Finds the translation files of the models provided by plug-ins.
 */
public interface IModelTranslationProvider {
}

package com.drarara.xdi.designer.core.services;

/**
 * Knows which workspace files override models provided by plug-ins.
 */
public interface IOverrideService {
}

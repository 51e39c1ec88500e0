package com.drarara.xdi.designer.core.models;

/**
 * Service of the host that gives the metadata information providers the models need while they
 * are built.
 */
public interface IMetaDataInformationsProviderFactory {
}

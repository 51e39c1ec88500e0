package com.drarara.xdi.designer.core.models;
public interface IMetaDataInformationsProviderFactory {
}

/*
 * Stands in for the designer's factory of metadata information providers, which the mapping
 * build waits for.
 */
package com.indy.cross.services;

import org.osgi.service.component.annotations.Component;

import com.drarara.xdi.designer.core.models.IMetaDataInformationsProviderFactory;

/**
 * The factory of metadata information providers (the index calls none of its members).
 */
@Component(service = IMetaDataInformationsProviderFactory.class)
public class MetaDataInformationsProviders implements IMetaDataInformationsProviderFactory {
}

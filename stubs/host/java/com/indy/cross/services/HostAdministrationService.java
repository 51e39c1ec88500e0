/*
 * Stands in for the designer's administration (licence and role) service, which the index waits
 * for before it starts.
 */
package com.indy.cross.services;

import org.osgi.service.component.annotations.Component;

import com.indy.administration.AdministrationService;

/**
 * The administration service; its checks are those of
 * {@link com.indy.administration.AdministrationHelper}, which always refuse.
 */
@Component(service = AdministrationService.class)
public class HostAdministrationService implements AdministrationService {
}

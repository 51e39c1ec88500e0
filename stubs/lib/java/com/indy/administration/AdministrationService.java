/*
 * Stand-in for the host's administration (licence and role) service type, which no registry
 * serves. The index only waits for a service of this type before it activates.
 */
package com.indy.administration;

public interface AdministrationService {
}

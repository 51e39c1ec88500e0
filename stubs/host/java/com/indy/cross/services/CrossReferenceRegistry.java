/*
 * Stands in for the designer's cross-reference registry component, which is declared disabled and
 * which the index enables once it has started.
 */
package com.indy.cross.services;

import org.osgi.service.component.annotations.Component;

/**
 * The cross-reference registry: a disabled component, enabled by the index at start.
 */
@Component(name = "com.indy.cross.registry", enabled = false, immediate = true, service = {})
public class CrossReferenceRegistry {
}

/*
 * Stand-in for the host's licence and role checks, which no registry serves. No licence can be
 * checked here, so every check refuses; role-change listeners are only kept in a list.
 */
package com.indy.administration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.drarara.xdi.designer.core.services.IComponentService;

public final class AdministrationHelper {

	private static final List<AdministrationListener> LISTENERS = new CopyOnWriteArrayList<>();

	private AdministrationHelper() {
	}

	/**
	 * @return always false: no licensed component is authorized
	 */
	public static boolean componentAuthorized(IComponentService.IComponent component) {
		return false;
	}

	/**
	 * @return always false: technology models are not supported from the workspace
	 */
	public static boolean supportTechModelFromWorkspace() {
		return false;
	}

	public static void addListener(AdministrationListener listener) {
		LISTENERS.add(listener);
	}

	public static void removeListener(AdministrationListener listener) {
		LISTENERS.remove(listener);
	}
}

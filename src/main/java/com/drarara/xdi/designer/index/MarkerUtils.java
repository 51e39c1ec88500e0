package com.drarara.xdi.designer.index;

/**
 * All attribute used by the stambia marker.
 * 
 */
public interface MarkerUtils {

    /**
     * Mapping depends on at least one component that requires a role from
     * another component. At least one requirement is not fullfilled.
     */
    public static final String MARKER_ID_BROKEN_REQUIREMENT = "com.stambia.resource.marker.brokenRequirement"; //$NON-NLS-1$

    /**
     * Marker type id for a component that needs a role from another component. Its prefix differs
     * from the other marker ids here, so code that matches ids by prefix will not catch it.
     */
    public static final String MARKER_ID_COMPONENT_ROLE_REQUIRED = "com.drarara.resource.marker.roleRequired"; //$NON-NLS-1$

    /**
     * Marker applied on the <b>duplicate</b> model.
     */
    public static final String MARKER_ID_DUPLICATE = "com.stambia.resource.marker.duplicate"; //$NON-NLS-1$

    /**
     * Marker applied on one of the two <b>duplicated</b> models.
     */
    public static final String MARKER_ID_DUPLICATED = "com.stambia.resource.marker.duplicated"; //$NON-NLS-1$

    /**
     * Marker applied on the <b>duplicate</b> model when an Id is duplicated within the model.
     */
    public static final String MARKER_ID_DUPLICATED_ID_WITHIN_MODEL = "com.stambia.resource.marker.duplicateid"; //$NON-NLS-1$

    /**
     * Marker type id for a referenced feature that cannot be found. Unlike the other ids here it
     * has no description, so its exact use must be read from the code that raises it.
     */
    public static final String MARKER_ID_FEATURE_NOT_FOUND = "com.stambia.resource.marker.featureNotFound"; //$NON-NLS-1$

    /**
     * Marker that validates that the resource is inactive.
     */
    public static final String MARKER_ID_INACTIVE_RESOURCE = "com.stambia.resource.marker.inactive"; //$NON-NLS-1$

    /**
     * Marker that validates if a model is valid but incompatible with the Target editor.
     */
    public static final String MARKER_ID_INVALID_MODEL = "com.stambia.resource.marker.invalidmodel"; //$NON-NLS-1$

    /**
     * Validates that an XML Response is parsable and valid.
     */
    public static final String MARKER_ID_INVALID_XML_MODEL = "com.stambia.resource.marker.invalidXML"; //$NON-NLS-1$

    /**
     * Used to store a request for model traverse & resolve when a marker is not immediately available.
     */
    public static final String MARKER_ID_MAPPING_BUILD_REQUESTED = "com.stambia.resource.marker.invalidbuild"; //$NON-NLS-1$

    /**
     * Marks the fact that is model is outdated for a new technology version.
     */
    public static final String MARKER_ID_OUTDATED_MODEL = "com.stambia.resource.marker.outdatedmodel"; //$NON-NLS-1$

    /**
     * Base id of all stambia marker
     */
    public static final String MARKER_ID_STAMBIA = "com.stambia.marker"; //$NON-NLS-1$

}

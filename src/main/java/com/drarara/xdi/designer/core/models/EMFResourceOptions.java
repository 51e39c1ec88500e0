package com.drarara.xdi.designer.core.models;

/**
 * Keys of the load options (value {@link Boolean#TRUE}) understood by the models' resources.
 */
public interface EMFResourceOptions {

	/**
	 * Do not validate the model after it is loaded.
	 */
	String LOAD_OPTION_NO_BATCH_VALIDATION = "com.drarara.xdi.designer.core.models.noBatchValidation"; //$NON-NLS-1$

	/**
	 * Do not load the translation (externalization) files of the model.
	 */
	String LOAD_OPTION_NO_EXTERNAIZATION_LOADING = "com.drarara.xdi.designer.core.models.noExternalizationLoading"; //$NON-NLS-1$
}

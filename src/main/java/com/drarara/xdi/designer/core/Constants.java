package com.drarara.xdi.designer.core;

/**
 * Names of the folders the designer keeps inside a project.
 */
public final class Constants {

	/**
	 * Folder, right under the project, that receives the files built from the mappings: a mapping
	 * {@code <project>/<dirs>/<name>.map} is built into
	 * {@code <project>/indy.build/<dirs>/<name>.md} and {@code .proc}.
	 */
	public static final String indyWorkBuildDirectoryName = "indy.build"; //$NON-NLS-1$

	/**
	 * Folder holding the diagram files; a model found at any depth below a folder of this name is
	 * not indexed for its references.
	 */
	public static final String indyWorkDiagramDirectoryName = "indy.diagram"; //$NON-NLS-1$

	/**
	 * Holds only constants; the private constructor keeps the class from being instantiated.
	 */
	private Constants() {
	}
}

package com.drarara.xdi.designer.core;
public final class Constants {
  private Constants() {}
  public static final String indyWorkBuildDirectoryName = "indy.build";
  public static final String indyWorkDiagramDirectoryName = "indy.diagram"; // PLACEHOLDER: real value not visible in the project
}

/*
 * Holds localized message texts as public static String fields. The static block fills them once,
 * when the class is first initialized, by calling NLS.initializeMessages with the bundle name.
 * Each field receives the value of the properties key with exactly the same name, so callers read
 * the text directly as a field, with no lookup method. The class keeps no other state and cannot
 * be instantiated.
 */
package com.drarara.xdi.designer.index.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Constantes pour l'internationalisation.
 */
public class Messages extends NLS {
   /**
    * Base name of the properties bundle, resolved as messages.properties inside this package; NLS
    * picks locale-specific variants of it when they are present.
    */
   private static final String BUNDLE_NAME = "com.drarara.xdi.designer.index.internal.messages"; //$NON-NLS-1$

   /**
    * Fields must stay public, static and non-final because NLS assigns them reflectively by field
    * name. Renaming a field without renaming its key leaves the field holding a missing-message
    * placeholder instead of the text.
    */
   public static String SourceImpl_0;
   public static String SuperImpl_1;
   public static String SuperImpl_2;
   public static String CacheState_2;
   public static String CacheState_6;
   public static String DependencyGraphHandler_11;
   public static String DependencyGraphHandler_13;
   public static String DependencyGraphHandler_9;
   public static String MappingBuildHandler_0;

   /**
    * Blank lines and field order carry no meaning, since matching is by name only, so a new key
    * can be declared anywhere in this list.
    */
   public static String MappingBuildHandler_138;
   public static String MappingBuildHandler_139;
   public static String MappingBuildHandler_152;
   public static String MappingBuildHandler_155;
   public static String MappingBuildHandler_158;
   public static String MappingBuildHandler_16;
   public static String MappingBuildHandler_164;
   public static String MappingBuildHandler_3;
   public static String MappingBuildHandler_31;
   public static String MappingBuildHandler_35;
   public static String MappingBuildHandler_36;
   public static String MappingBuildHandler_39;
   public static String MappingBuildHandler_42;
   public static String MappingBuildHandler_48;
   public static String MappingBuildHandler_5;
   public static String MappingBuildHandler_52;
   public static String MappingBuildHandler_61;
   public static String MappingBuildHandler_68;
   public static String MappingBuildHandler_70;
   public static String MappingBuildHandler_75;
   public static String MappingBuildHandler_76;

   public static String MappingBuildHandler_81;
   public static String InternalResourceFolderRegistry_2;
   public static String InternalResourceFolderRegistry_20;
   public static String InternalResourceFolderRegistry_7;
   public static String InternalResourceFolderRegistry_9;
   public static String CacheChangedJob_analyzeProblemsSubtask;

   public static String CacheChangedJob_cleanSubtask;

   public static String CacheChangedJob_jobName;

   public static String CacheChangedJob_taskName;

   public static String CacheComponent_0;

   public static String CacheComponent_crossRefRegistryJobName0;

   public static String CacheComponent_crossRefRegistryStartupFailure;
   public static String CacheContent_1;
   public static String CacheContent_2;
   public static String CacheContent_4;
   public static String CacheContent_6;
   public static String CacheContent_7;
   public static String CacheContent_9;
   /**
    * Numeric suffixes and word suffixes are handled alike: the whole field name is the key and
    * must match it character for character, case included.
    */
   public static String CacheImpl_1;
   public static String CacheImpl_11;
   public static String CacheImpl_12;
   public static String CacheImpl_13;
   public static String CacheImpl_14;
   public static String CacheImpl_17;
   public static String CacheImpl_21;
   public static String CacheImpl_26;
   public static String CacheImpl_29;
   public static String CacheImpl_30;
   public static String CacheImpl_31;
   public static String CacheImpl_32;
   public static String CacheImpl_65;
   public static String CacheImpl_7;
   public static String CacheImpl_72;
   public static String CacheImpl_79;
   public static String CacheImpl_8;
   public static String CacheImpl_85;
   public static String CacheImpl_9;
   public static String CacheImpl_91;
   public static String CacheImpl_create;
   public static String CacheImpl_delete;
   public static String CacheImpl_indexationError;
   public static String CacheImpl_update;
   public static String CacheImpl_refIdMissing;
   public static String EMFAnalyzer_0;
   public static String EMFAnalyzer_1;
   public static String EMFAnalyzer_100;
   public static String EMFAnalyzer_102;
   public static String EMFAnalyzer_104;
   public static String EMFAnalyzer_106;
   public static String EMFAnalyzer_108;
   public static String EMFAnalyzer_109;
   public static String EMFAnalyzer_111;
   public static String EMFAnalyzer_113;
   public static String EMFAnalyzer_115;
   public static String EMFAnalyzer_119;
   public static String EMFAnalyzer_121;
   public static String EMFAnalyzer_124;
   public static String EMFAnalyzer_126;
   public static String EMFAnalyzer_34;
   public static String EMFAnalyzer_4;
   public static String EMFAnalyzer_46;
   public static String EMFAnalyzer_47;
   public static String EMFAnalyzer_49;
   public static String EMFAnalyzer_51;
   public static String EMFAnalyzer_53;
   public static String EMFAnalyzer_55;
   public static String EMFAnalyzer_57;
   public static String EMFAnalyzer_58;
   public static String EMFAnalyzer_59;
   public static String EMFAnalyzer_61;
   public static String EMFAnalyzer_63;
   public static String EMFAnalyzer_65;
   public static String EMFAnalyzer_67;
   public static String EMFAnalyzer_68;
   public static String EMFAnalyzer_70;
   public static String EMFAnalyzer_90;
   public static String EMFAnalyzer_92;
   public static String EMFAnalyzer_94;
   public static String EMFAnalyzer_97;
   public static String EMFAnalyzer_99;
   /**
    * A key that is in the bundle but has no field here cannot be reached through this class;
    * declaring a field is the only way to expose it.
    */
   public static String StaxFastProxyResolver_0;
   public static String StaxFastResourceLoader_3;
   static {
      // initialise les resources associees
      NLS.initializeMessages(BUNDLE_NAME, Messages.class);
   }

   /**
    * Private and empty because no instance state exists. Reading any field from another class
    * triggers class initialization, so the static block has always run before a value is seen.
    */
   private Messages() {
      // cette classe n'a pas a disposer de constructeur public
      // puisqu'elle ne sera pas instanciee
   }
}

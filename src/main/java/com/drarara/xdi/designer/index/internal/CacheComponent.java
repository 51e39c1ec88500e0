/*
 * Publishes the cache implementation as a singleton Declarative Services component offering the
 * override, cache and registry-contribution services. Bind methods store the registry and the
 * model resolver in inherited fields before activation. activate then builds the cache content and
 * registers the workspace synchronizer and the internal resource folder registry as extra
 * services. It also creates the dependency helper, hooks a listener into the
 * RegistrationDescriptor registry, gives the save job a scheduling rule, and schedules a delayed
 * job that enables a cross-reference component in another bundle. deactivate undoes these steps
 * and saves the cache if it was initialised.
 */
package com.drarara.xdi.designer.index.internal;

import com.indy.administration.AdministrationService;
import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.services.IInternalResourceRegistry;
import com.drarara.xdi.designer.core.services.IModelTranslationProvider;
import com.drarara.xdi.designer.core.services.IOverrideService;
import com.drarara.xdi.designer.core.services.IRegistryContributionHelper;
import com.drarara.xdi.designer.core.services.IRegistryService;
import com.drarara.xdi.designer.core.services.XDIModelURIResolver;
import com.drarara.xdi.designer.core.services.cache.IDependencyHelper;
import com.drarara.xdi.designer.core.services.registry.RegistrationDescriptor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ServiceScope;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;

/**
 * {@link CacheComponent} publishes {@link CacheImpl} as an OSGi service
 * component.
 * 
 */
@Component(service = { IOverrideService.class, ICacheService.class, IRegistryContributionHelper.class }, scope = ServiceScope.SINGLETON)
public class CacheComponent extends CacheImpl {

    /**
     * The cross reference registry id
     */
    private final String CROSS_REF_REGISTRY_ID = Messages.CacheComponent_0;

    /**
     * Workspace sync registration
     */
    ServiceRegistration<ICacheService.IWorkspaceSynchronizer> syncRegistration;

    /**
     * Internal resource registry registration
     */
    ServiceRegistration internalResourceRegistration;

    /**
     * A registry listener to register the contributed Technologies in it.
     */
    RegistryItemListener registryItemListener = new RegistryItemListener();

    // Created in activate and set to null in deactivate, so getDependencyHelper returns null
    // outside the active period.
    private IDependencyHelper dependencyHelper;

    // Used by the startup job to look up the cross-reference registry component by bundle and name
    // and enable it.
    @Reference
    private ServiceComponentRuntime scr;

    /**
     * @param registryService
     *            the registryService to set
     */
    @Reference(service = IRegistryService.class)
    public void bindRegistry(IRegistryService registryService) {
        // Stored in an inherited field. Both activate and deactivate read it to reach the
        // RegistrationDescriptor registry.
        this.registryService = registryService;
    }

    // The value is unused, but as a mandatory static reference it keeps the component from
    // activating until an AdministrationService is available.
    @Reference(service = AdministrationService.class)
    public void bindAdmin(AdministrationService adminService) {
    }

    /**
     * The Resource provider service
     * 
     * @param provider
     *            the provider to set
     */
    @Reference(name = "modelProvider", service = XDIModelURIResolver.class)
    public void bind(final XDIModelURIResolver provider) {
        // activate passes this resolver to CacheContent and builds the save job's scheduling rule
        // from it, so it must be bound before activation.
        this.modelProvider = provider;
    }

    // Dynamic multiple reference: DS calls this for each listener service as it appears, without
    // reactivating the component. By naming convention, removeCacheServiceListener is taken as the
    // matching unbind method.
    @Override
    @Reference(service = ICacheService.ICacheServiceListener.class, cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
    public void addCacheServiceListener(ICacheService.ICacheServiceListener l) {
        super.addCacheServiceListener(l);
    }

    @Override
    public void removeCacheServiceListener(ICacheService.ICacheServiceListener l) {
        super.removeCacheServiceListener(l);
    }

    @Activate
    public void activate(BundleContext ctx) {
        // Built here rather than at construction because the model provider is only bound by the
        // time activate runs.
        this.content = new CacheContent(modelProvider);
        // Registered by hand through the bundle context, so deactivate must unregister it
        // explicitly.
        this.syncRegistration = ctx.registerService(ICacheService.IWorkspaceSynchronizer.class,
                this.getWorkspaceSynchronizer(), null);
        // A single shared instance is published under two interface names in one registration.
        this.internalResourceRegistration = ctx.registerService(
                new String[] { IInternalResourceRegistry.class.getName(), IModelTranslationProvider.class.getName() },
                InternalResourceFolderRegistry.INSTANCE, null);
        dependencyHelper = new DependencyHelper(this);
        final IRegistryService.IRegistry<RegistrationDescriptor> techRegistry = this.registryService
                .getRegistry(RegistrationDescriptor.class);
        // The same listener object receives both single-item and batch events from the technology
        // registry.
        techRegistry.addRegistryItemEventListener(registryItemListener);
        techRegistry.addRegistryBatchEventListener(registryItemListener);
        // The save job runs under the model provider's rule, built here with a null argument.
        this.saveJob.setRule(modelProvider.createSchedulingRule(null));

        final Job j = new Job(Messages.CacheComponent_crossRefRegistryJobName0) {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // The bundle symbolic name and the component id from the messages identify which
                // component description to enable.
                final ComponentDescriptionDTO dto = scr.getComponentDescriptionDTO(Platform.getBundle("com.indy.cross"),
                        CROSS_REF_REGISTRY_ID);
                try {
                    scr.enableComponent(dto);
                } catch (Throwable t) {
                    return new Status(Status.WARNING, "com.drarara.xdi.designer.index",
                            String.format(Messages.CacheComponent_crossRefRegistryStartupFailure,
                                    CROSS_REF_REGISTRY_ID),
                            t);
                }
                return Status.OK_STATUS;
            }

        };

        // With a 10 ms delay, activate returns before the cross component is enabled. A failure
        // while enabling becomes a WARNING job status naming the component id, not an exception
        // from activate.
        j.schedule(10);
    }

    @Deactivate
    public void deactivate(BundleContext ctx) {
        // The pending save job is cancelled first; the final save is done below directly through
        // saveCache.
        this.saveJob.cancel();
        this.dependencyHelper = null;
        this.syncRegistration.unregister();
        this.syncRegistration = null;
        this.internalResourceRegistration.unregister();
        this.internalResourceRegistration = null;
        final IRegistryService.IRegistry<RegistrationDescriptor> techRegistry = this.registryService
                .getRegistry(RegistrationDescriptor.class);
        techRegistry.removeRegistryItemEventListener(registryItemListener);
        techRegistry.removeRegistryBatchEventListener(registryItemListener);
        // saveCache is only called for an initialised cache, so deactivating before the cache was
        // initialised skips the save.
        if (this.isInit()) {
            this.saveCache();
        }
    }

    @Override
    public IDependencyHelper getDependencyHelper() {
        return this.dependencyHelper;
    }
}

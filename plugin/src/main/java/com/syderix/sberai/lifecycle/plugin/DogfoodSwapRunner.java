package com.syderix.sberai.lifecycle.plugin;

import com.intellij.ide.plugins.DynamicPlugins;
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl;
import com.intellij.ide.plugins.PluginInstaller;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.NioFiles;
import com.intellij.psi.impl.DebugUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * The unload-then-reload step of a dogfood self-update: unloads the installed build, removes its old
 * directory where that applies, then installs and loads the new build from the downloaded archive.
 * <p>
 * {@link #run()} performs the swap through {@code DebugUtil.performPsiModification(...)} and delivers
 * the result — {@code null} on success, the failure reason otherwise — through the injected
 * {@link CompletableFuture}.
 */
public final class DogfoodSwapRunner implements Runnable, ThrowableComputable<String, RuntimeException> {

    /** The trace passed to {@code performPsiModification}. */
    private static final String PSI_TRACE = "TellaVan dogfood update";

    private static final Logger LOG = Logger.getInstance(DogfoodSwapRunner.class);

    private final IdeaPluginDescriptorImpl installed;
    private final Path zip;
    private final Path targetPath;
    private final CompletableFuture<String> outcome;

    /**
     * @param installed  descriptor of the currently loaded version, unloaded before it is replaced; its
     *                   own {@code isBundled} flag decides whether its directory may be deleted
     * @param zip        downloaded plugin archive to extract and load
     * @param targetPath install directory of the new version
     * @param outcome    receives the step's result: {@code null} on success, the human-readable failure
     *                   reason otherwise
     */
    public DogfoodSwapRunner(
            IdeaPluginDescriptorImpl installed,
            Path zip,
            Path targetPath,
            CompletableFuture<String> outcome
    ) {
        this.installed = installed;
        this.zip = zip;
        this.targetPath = targetPath;
        this.outcome = outcome;
    }

    @Override
    public void run() {
        String failure;
        try {
            // Any failure of the swap itself is turned into a failure reason for the outcome.
            failure = DebugUtil.performPsiModification(PSI_TRACE, this);
        } catch (Throwable t) {
            LOG.warn("Dogfood swap of TellaVan " + installed.getVersion() + " failed", t);
            failure = "TellaVan " + installed.getVersion() + " could not be swapped: " + t;
        }
        // Completed exactly once per run, with null only when compute() returned null.
        outcome.complete(failure);
    }

    @Override
    public String compute() {
        String version = installed.getVersion();
        if (!unload()) {
            return "TellaVan " + version + " failed to unload";
        }
        Path oldPath = installed.getPluginPath();
        // A bundled plugin's directory is kept; only a user directory other than the target is removed.
        if (!installed.isBundled() && !oldPath.equals(targetPath)) {
            try {
                // A failed delete is only logged; the new build is still installed.
                NioFiles.deleteRecursively(oldPath);
            } catch (Exception e) {
                LOG.warn("Failed to delete the previous plugin directory " + oldPath, e);
            }
        }
        // Reached only after a successful unload, so a false result leaves the old build unloaded.
        if (!PluginInstaller.installAndLoadDynamicPlugin(zip, installed)) {
            return "TellaVan " + version + " is unloaded but the new build could not be loaded";
        }
        return null;
    }

    /**
     * Unloads the installed plugin through {@code DynamicPlugins.unloadPlugin(descriptor, UnloadPluginOptions)},
     * looked up by reflection. A runtime exception thrown by the call is rethrown as is; anything else is
     * wrapped in an {@link IllegalStateException}.
     */
    private boolean unload() {
        Method unloadPlugin = null;
        // The first public method matching name, parameter count and options type is taken, so any
        // other unloadPlugin overloads are skipped.
        for (Method method : DynamicPlugins.class.getMethods()) {
            if (method.getName().equals("unloadPlugin")
                    && method.getParameterCount() == 2
                    && method.getParameterTypes()[1] == DynamicPlugins.UnloadPluginOptions.class) {
                unloadPlugin = method;
                break;
            }
        }
        if (unloadPlugin == null) {
            // This is an Error, not a runtime exception; run() still catches it and reports it as
            // the failure reason.
            throw new NoSuchMethodError("DynamicPlugins.unloadPlugin(descriptor, UnloadPluginOptions)");
        }
        try {
            // Invoked on the singleton INSTANCE; a false result stops the swap before any
            // directory is deleted or anything is installed.
            return (boolean) unloadPlugin.invoke(DynamicPlugins.INSTANCE, installed, unloadOptions());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Runtime exceptions keep their own type and message for run()'s report; checked
            // exceptions and errors are wrapped.
            throw cause instanceof RuntimeException re ? re : new IllegalStateException(cause);
        }
    }

    /**
     * Unloads for an update without disabling the plugin and without waiting for its class loader
     * to be released.
     */
    private static DynamicPlugins.UnloadPluginOptions unloadOptions() {
        return new DynamicPlugins.UnloadPluginOptions()
                .withDisable(false)
                .withUpdate(true)
                .withWaitForClassloaderUnload(false);
    }
}

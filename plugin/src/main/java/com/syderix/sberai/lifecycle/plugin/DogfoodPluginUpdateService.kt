/*
 * Exposes a POST endpoint on the IDE's built-in HTTP server. In dev mode, for loopback callers
 * that name an open project, it replaces the installed plugin with a zip archive located inside
 * that project. execute validates the request in a fixed order and answers early with plain-text
 * errors. Valid updates run on the application executor, where updateSafely turns every outcome,
 * including thrown exceptions and linkage errors, into an UpdateResult that respond writes back.
 * The plugin is swapped on the EDT by a runner loaded in a separate classloader; it falls back to
 * installing for the next start when the plugin is disabled, cannot be unloaded or the swap fails.
 */
package com.syderix.sberai.lifecycle.plugin

import com.intellij.ide.plugins.DynamicPlugins
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginInstaller
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiInvalidElementAccessException
import com.intellij.util.concurrency.AppExecutorUtil
import com.syderix.sberai.service.settings.provider.DevModeProvider
import com.syderix.sberai.util.openapi.PluginUtils
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.net.InetSocketAddress
import java.net.URLClassLoader
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import org.jetbrains.ide.RestService
import org.jetbrains.io.send

class DogfoodPluginUpdateService : RestService() {

    /**
     * RestService serves the endpoint under its api prefix followed by SERVICE_NAME.
     */
    override fun getServiceName(): String = SERVICE_NAME

    override fun isMethodSupported(method: HttpMethod): Boolean = method == HttpMethod.POST

    override fun getReportErrorsAsPlainText(): Boolean = true

    /**
     * Requests carrying neither Origin nor Referer are trusted outright; any request with either
     * header must also pass the platform's own host check.
     */
    override fun isHostTrusted(request: FullHttpRequest, urlDecoder: QueryStringDecoder): Boolean {
        val headers = request.headers()
        return (headers.get(HttpHeaderNames.ORIGIN) == null && headers.get(HttpHeaderNames.REFERER) == null) ||
            super.isHostTrusted(request, urlDecoder)
    }

    override fun execute(
        urlDecoder: QueryStringDecoder,
        request: FullHttpRequest,
        context: ChannelHandlerContext,
    ): String? {
        // The remote address is checked first. An address that is not an InetSocketAddress yields
        // null and is refused like any non-loopback caller, with a bare 403 and no body.
        val remote = (context.channel().remoteAddress() as? InetSocketAddress)?.address
        if (remote == null || !remote.isLoopbackAddress) {
            sendStatus(HttpResponseStatus.FORBIDDEN, false, context.channel())
            return null
        }
        if (!DevModeProvider.isDevMode()) {
            return DEV_MODE_OFF_MESSAGE.asBadRequest().respond(request, context)
        }
        // Each validation failure returns the result of respond, which has already written the
        // response and yields null.
        val projectPath = getStringParameter(PROJECT_PARAMETER, urlDecoder)
            ?: return parameterMissedErrorMessage(PROJECT_PARAMETER).asBadRequest().respond(request, context)
        val resolvedProject = resolvePath(projectPath)
            ?: return "Not a valid project path: $projectPath".asBadRequest().respond(request, context)
        // A valid path whose project is not open in this IDE gets a bare 409 instead of a 400 with
        // text.
        if (!isProjectOpen(resolvedProject)) {
            sendStatus(HttpResponseStatus.CONFLICT, false, context.channel())
            return null
        }
        // Only the presence of probe matters and its value is ignored; a probe needs no zip and
        // changes nothing.
        if (getStringParameter(PROBE_PARAMETER, urlDecoder) != null) {
            return UpdateResult(HttpResponseStatus.OK, ideDescription()).respond(request, context)
        }
        val zipPath = getStringParameter(ZIP_PARAMETER, urlDecoder)
            ?: return parameterMissedErrorMessage(ZIP_PARAMETER).asBadRequest().respond(request, context)
        val resolvedZip = resolvePath(zipPath)
            ?: return "Not a valid archive path: $zipPath".asBadRequest().respond(request, context)
        // Path.startsWith compares whole name components of the resolved paths. With project
        // /work/app, /work/app/build/p.zip passes, while /work/app2/p.zip and an existing symlink
        // resolving outside the project fail.
        if (!resolvedZip.startsWith(resolvedProject)) {
            return "The plugin archive must be located inside the project: $resolvedZip".asBadRequest()
                .respond(request, context)
        }
        if (!Files.isRegularFile(resolvedZip)) {
            return "Plugin archive not found: $resolvedZip".asBadRequest().respond(request, context)
        }
        // The update runs off the request thread; the request is kept alive until the response is sent
        request.retain()
        // execute returns null at once, and this executor task sends the response later.
        AppExecutorUtil.getAppExecutorService().execute {
            try {
                updateSafely(resolvedZip).respond(request, context)
            } finally {
                request.release()
            }
        }
        return null
    }

    private fun String.asBadRequest(): UpdateResult = UpdateResult(HttpResponseStatus.BAD_REQUEST, this)

    /**
     * Logs the message at info for 200 and at warn otherwise, then writes it as a UTF-8 text/plain
     * body. It always returns null, so execute can return its result directly.
     */
    private fun UpdateResult.respond(
        request: FullHttpRequest,
        context: ChannelHandlerContext,
    ): String? {
        if (status == HttpResponseStatus.OK) log.info(message) else log.warn(message)
        val response = DefaultFullHttpResponse(
            HttpVersion.HTTP_1_1,
            status,
            Unpooled.copiedBuffer(message, StandardCharsets.UTF_8),
        )
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=utf-8")
        response.send(context.channel(), request)
        return null
    }

    /**
     * Builds the probe reply from the full application name, the build number and the plugin
     * version, using <unknown> when the version is not available.
     */
    private fun ideDescription(): String {
        val appInfo = ApplicationInfo.getInstance()
        val app = appInfo.fullApplicationName
        val build = appInfo.build.asString()
        val tellavan = PluginUtils.tellaVanPluginVersion ?: "<unknown>"
        return "$app ($build), TellaVan $tellavan"
    }

    /**
     * Base paths go through the same resolvePath as the request, so symlinked and unnormalized
     * forms compare equal; projects without a base path never match.
     */
    private fun isProjectOpen(projectPath: Path): Boolean = ProjectManager.getInstance().openProjects.any { project ->
        project.basePath?.let { resolvePath(it) } == projectPath
    }

    /**
     * Returns null only for a syntactically invalid path. A path that does not exist keeps its
     * normalized absolute form because toRealPath fails on it, for example /work/app/../app/x.zip
     * becomes /work/app/x.zip.
     */
    private fun resolvePath(value: String): Path? = try {
        // Symlinks are resolved so that the IDE path and the archive path compare equal
        val path = Path.of(value).toAbsolutePath().normalize()
        runCatching { path.toRealPath() }.getOrDefault(path)
    } catch (e: InvalidPathException) {
        log.warn("Not a valid path: $value", e)
        null
    }

    /**
     * Any Exception or LinkageError becomes a 400 result carrying the exception text, so the
     * executor task still has a reply to send.
     */
    private fun updateSafely(zip: Path): UpdateResult = try {
        updatePlugin(zip)
    } catch (e: LinkageError) {
        // A platform build with a different internal API fails with LinkageError rather than any kind of Exception
        log.warn("Dogfood update is not supported in this IDE build", e)
        UpdateResult(
            HttpResponseStatus.BAD_REQUEST,
            "This IDE build is not supported by the dogfood endpoint (internal platform API mismatch): $e",
        )
    } catch (e: Exception) {
        log.warn("Dogfood update failed", e)
        UpdateResult(HttpResponseStatus.BAD_REQUEST, "Dogfood update failed: $e")
    }

    /**
     * A missing plugin gets 400. A disabled plugin, or one the platform cannot unload dynamically,
     * is installed for after restart with 202. Only the remaining case reaches
     * replaceInstalledPlugin.
     */
    private fun updatePlugin(zip: Path): UpdateResult {
        val pluginId = PluginId.getId("com.syderix.sberai.jarvis")
        val installed = PluginManagerCore.findPlugin(pluginId)
            ?: return UpdateResult(
                HttpResponseStatus.BAD_REQUEST,
                "TellaVan is not installed in this IDE, install the build from disk and restart",
            )
        val oldVersion = installed.version
        log.info("Dogfood update of TellaVan $oldVersion requested with $zip")
        if (!installed.isEnabled) {
            return installForNextStart(zip, installed, "TellaVan $oldVersion is disabled in this IDE")
        }
        if (!DynamicPlugins.allowLoadUnloadWithoutRestart(installed)) {
            return installForNextStart(zip, installed, "TellaVan $oldVersion does not support dynamic unloading")
        }
        // The target directory under the plugins path is named after the archive's root entry
        val targetPath = Path.of(PathManager.getPluginsPath()).resolve(PluginInstaller.rootEntryName(zip))
        return replaceInstalledPlugin(zip, installed, targetPath)
    }

    private fun replaceInstalledPlugin(
        zip: Path,
        installed: IdeaPluginDescriptorImpl,
        targetPath: Path,
    ): UpdateResult {
        // The old version is read before the swap so the reply can show both versions.
        val oldVersion = installed.version
        // Scrubbing runs before the swap and never stops it; its failures are only logged.
        scrubPlatformTraces()
        // The swap runs in a classloader that does not belong to the plugin it removes
        val outcome = CompletableFuture<String>()
        val swapper = createSwapRunner(installed, zip, targetPath, outcome) ?: return installForNextStart(
            zip,
            installed,
            "TellaVan $oldVersion cannot be swapped off its own classloader",
        )
        // invokeAndWait blocks this executor thread until the runner finishes on the EDT. getNow
        // then yields whatever the runner completed outcome with: null means success and a string
        // is the failure reason. An uncompleted future gives the default message. The swap
        // classloader is closed afterwards either way.
        val failure = try {
            ApplicationManager.getApplication().invokeAndWait(swapper)
            outcome.getNow("TellaVan $oldVersion was not swapped: the EDT never reported back")
        } finally {
            (swapper::class.java.classLoader as? URLClassLoader)
                ?.runCatching { close() }
                ?.onFailure { log.debug("Failed to close the swap classloader", it) }
        }
        // Any failure, including a never-completed outcome, falls back to installing the archive
        // for the next start.
        if (failure != null) return installForNextStart(zip, installed, failure)
        // The descriptor is looked up again by id after the swap, so the reply shows the newly
        // loaded version.
        val newVersion = PluginManagerCore.getPlugin(installed.pluginId)?.version ?: "<unknown>"
        return UpdateResult(HttpResponseStatus.OK, "TellaVan updated without restart: $oldVersion -> $newVersion")
    }

    private fun createSwapRunner(
        installed: IdeaPluginDescriptorImpl,
        zip: Path,
        targetPath: Path,
        outcome: CompletableFuture<String>,
    ): Runnable? {
        // The runner's code location is the jar or directory its class came from. If that cannot
        // be found or does not exist, null makes the caller install for the next start instead.
        val codePath = try {
            Path.of(PathManager.getJarPathForClass(DogfoodSwapRunner::class.java))
        } catch (e: Exception) {
            log.warn("Cannot locate the code of ${DogfoodSwapRunner::class.java.name}", e)
            return null
        }
        if (!Files.exists(codePath)) {
            log.warn("The code of ${DogfoodSwapRunner::class.java.name} is not at $codePath")
            return null
        }
        // The runner class is loaded anew from its own code location, with the platform's classloader as parent
        val classLoader = URLClassLoader(arrayOf(codePath.toUri().toURL()), PluginManagerCore::class.java.classLoader)
        // The constructor is found reflectively because the newly loaded class is not the
        // DogfoodSwapRunner seen here. Only Runnable and the parameter types, which resolve
        // through the platform parent, are shared between the two loaders.
        return try {
            classLoader.loadClass(
                DogfoodSwapRunner::class.java.name,
            ).getConstructor(
                IdeaPluginDescriptorImpl::class.java,
                Path::class.java,
                Path::class.java,
                CompletableFuture::class.java,
            ).newInstance(
                installed,
                zip,
                targetPath,
                outcome,
            ) as Runnable
        } catch (e: ReflectiveOperationException) {
            // No runner holds this loader, so the caller's finally block cannot reach it; it is
            // closed here instead.
            log.warn("Failed to load the swap runner in a classloader of its own", e)
            classLoader.runCatching { close() }
            null
        }
    }

    /**
     * Overwrites the invalidation and creation traces kept on the platform's NullFile singleton
     * with a fixed marker before the plugin is swapped.
     */
    private fun scrubPlatformTraces() {
        // The class is looked up without initializing it, and its static INSTANCE field is read. A
        // missing class or field, or a value that is not a UserDataHolderBase, ends the scrub;
        // only lookup failures are logged, at debug.
        val nullFile = try {
            Class.forName(NULL_FILE_CLASS, false, PluginManagerCore::class.java.classLoader)
                .getDeclaredField("INSTANCE")
                .apply { isAccessible = true }
                .get(null) as? UserDataHolderBase
        } catch (e: ReflectiveOperationException) {
            log.debug("This IDE build keeps no NullFile singleton to scrub: $e")
            null
        } catch (e: RuntimeException) {
            log.debug("Cannot reach the NullFile singleton: $e")
            null
        } ?: return
        // Each trace is replaced in its own runCatching, so a failure of one does not skip the
        // other.
        runCatching { PsiInvalidElementAccessException.setInvalidationTrace(nullFile, PSI_TRACE) }
            .onFailure { log.debug("Failed to replace the invalidation trace", it) }
        // setCreationTrace is called reflectively, so builds without it fail here at runtime, not
        // with a linkage error.
        runCatching {
            PsiInvalidElementAccessException::class.java
                .getMethod("setCreationTrace", UserDataHolderBase::class.java, Any::class.java)
                .invoke(null, nullFile, PSI_TRACE)
        }.onFailure { e -> log.debug("This IDE build keeps no creation trace to replace: $e") }
    }

    /**
     * Hands the archive to the platform installer for the next start and answers 202 with the
     * reason. Bundled plugins pass null instead of their plugin path. Any Exception from the
     * installer becomes a 400 that keeps the original reason.
     */
    private fun installForNextStart(
        zip: Path,
        installed: IdeaPluginDescriptorImpl,
        reason: String,
    ): UpdateResult = try {
        PluginInstaller.installAfterRestart(
            installed,
            zip,
            if (installed.isBundled) null else installed.pluginPath,
            false,
        )
        UpdateResult(
            HttpResponseStatus.ACCEPTED,
            "$reason. The new build is installed, restart the IDE to apply it",
        )
    } catch (e: Exception) {
        log.warn("Failed to install $zip for the next IDE start", e)
        "$reason, and installing it for the next IDE start failed: $e".asBadRequest()
    }

    /**
     * Status and text that respond sends back as the reply.
     */
    private data class UpdateResult(val status: HttpResponseStatus, val message: String)

    companion object {
        const val SERVICE_NAME = "tellaVanDogfoodUpdate"
        const val PROJECT_PARAMETER = "project"
        const val ZIP_PARAMETER = "zip"
        /**
         * Its presence alone switches a request to a version report; see execute.
         */
        const val PROBE_PARAMETER = "probe"
        /**
         * Fixed marker written over both traces on the NullFile singleton.
         */
        private const val PSI_TRACE = "replaced by the TellaVan dogfood update"
        private const val NULL_FILE_CLASS = "com.intellij.psi.impl.file.impl.NullFile"
        private val log = Logger.getInstance(DogfoodPluginUpdateService::class.java)
        private const val DEV_MODE_OFF_MESSAGE =
            "TellaVan dev mode is off in this IDE: create ~/.config/tellavan-dev-mode " +
                "or start the IDE with -Dtellavan.dev.mode=true"
    }
}

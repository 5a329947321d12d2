/*
 * Connects Eclipse WTP server definitions to a Melvimex deployment service. It accepts only
 * supported web modules from projects with the Melvimex nature. Connection settings are kept as
 * server attributes, while username and password go to Eclipse secure storage under a node named
 * after the server. A single DevPortalService is built on first use and rebuilt whenever the apps
 * URL, certificate setting or credentials change, and every resource accessor goes through it. The
 * companion object finds these adapters among the workspace servers.
 */
package com.melvimex.devtools.eclipse.server

import java.net.URL

import com.melvimex.devtools.deploy.{AppResource, AuthCreds, DevPortalService, VersionResource}
import com.melvimex.devtools.eclipse.MelvimexProject
import com.melvimex.devtools.eclipse.server.MelvimexServer._
import org.eclipse.core.runtime._
import org.eclipse.equinox.security.storage.{EncodingUtils, SecurePreferencesFactory}
import org.eclipse.jst.server.core.internal.J2EEUtil
import org.eclipse.jst.server.core.{FacetUtil, IWebModule}
import org.eclipse.wst.server.core.model.ServerDelegate
import org.eclipse.wst.server.core.{IModule, IServer, ServerCore}

import scala.util.Try

class MelvimexServer extends ServerDelegate {

  private var devPortalService: Option[DevPortalService] = None

  /**
   * Only added modules are checked and the remove list is ignored. The first failing module
   * returns at once: its version is not listed by the runtime for its type id, its project lacks
   * the Melvimex nature, or facet verification gives a non-OK status. A module without a project
   * passes after the version check.
   */
  override def canModifyModules(add: Array[IModule], remove: Array[IModule]): IStatus = {
    if (add != null) {
      for (module <- add) {
        val moduleVer = module.getModuleType.getVersion
        val supportedModuleVersions = getSupportedModuleVersions(module.getModuleType.getId)
        if (supportedModuleVersions.contains(moduleVer)) {
          if (module.getProject != null) {
            val apprProj = MelvimexProject.fromProject(module.getProject)
            if (apprProj.isEmpty) {
              return new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", 0, "Only applications configured with an Melvimex nature are supported", null)
            }
            val status = FacetUtil.verifyFacets(module.getProject, getServer)
            if (status != null && !status.isOK)
              return status
          }
        } else {
          return new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", 0, s"Unsupported web module version $moduleVer", null)
        }
      }
    }
    Status.OK_STATUS
  }

  /**
   * Collects the versions of the runtime's module types whose id matches, so an id the runtime
   * does not list gives an empty array and every such module is rejected.
   */
  def getSupportedModuleVersions(moduleType: String): Array[String] = {
    getServer.getRuntime.getRuntimeType.getModuleTypes.filter(mt => mt.getId == moduleType).map(mt => mt.getVersion)
  }
  /**
   * Only a one-element array holding a jst.web module yields children, taken from its IWebModule
   * adapter. Null input returns null, and every other case returns an empty array.
   */
  override def getChildModules(module: Array[IModule]): Array[IModule] = {
    if (module == null)
      return null
    val mod = module(0)
    val moduleType = mod.getModuleType
    if (module.length == 1 && moduleType != null && "jst.web" == moduleType.getId) {
      val webModule = mod.loadAdapter(classOf[IWebModule], null).asInstanceOf[IWebModule]
      if (webModule == null)
        Array.empty[IModule]
      else
        webModule.getModules
    } else {
      Array.empty[IModule]
    }
  }

  @throws[CoreException]
  override def getRootModules(module: IModule): Array[IModule] = {
    // A web module is its own root only after it passes canModifyModules, and a failing status is
    // thrown as a CoreException. Other modules map to the web modules that contain them.
    if ("jst.web" == module.getModuleType.getId) {
      val status = canModifyModules(Array[IModule](module), null)
      if (status == null || !status.isOK) {
        throw new CoreException(status)
      }
      Array[IModule](module)
    } else {
      J2EEUtil.getWebModules(module, null)
    }
  }

  @throws[CoreException]
  override def modifyModules(add: Array[IModule], remove: Array[IModule], monitor: IProgressMonitor): Unit = {
  }

  def getInstanceId: String = getServer.getName

  def getServerHost: String = getServer.getHost

  def getAppsUrl: String = {
    val host = getServerHost
    val defUrl = if (!host.startsWith("http") && !host.contains("apps.")) s"https://apps.$host" else host
    getAttribute(AppsUrl, defUrl)
  }

  /**
   * The URL attribute is stored even when parsing fails. Hostname is updated only for a URL that
   * parses, and a malformed one comes back as a Failure.
   */
  def setAppsUrl(cloudUrl: String): Try[Unit] = {
    setAttribute(AppsUrl, cloudUrl)
    Try {
      val u = new URL(cloudUrl)
      setAttribute(Hostname, u.getHost)
    }
  }

  def setAuthToken(sessionToken: String): Unit = setAttribute(AuthToken, sessionToken)
  def getAuthToken: String = getAttribute(AuthToken, "")

  def allowSelfSignedSsl(): Boolean = getAttribute(AllowSelfSignedSsl, false)
  def allowSelfSignedSsl(allowed: Boolean): Unit = setAttribute(AllowSelfSignedSsl, allowed)

  def getTenantAlias: String = getAttribute(TenantAlias, "")
  def setTenantAlias(tenantAlias: String): Unit = setAttribute(TenantAlias, tenantAlias)

  def setUsername(username: String): Unit = setSecureAttribute(Username, username)
  def getUsername: String = getSecureAttribute(Username, "")

  def setPassword(password: String): Unit = setSecureAttribute(Password, password)
  def getPassword: String = getSecureAttribute(Password, "")

  /**
   * The node name is the server name with slashes encoded, so the name stays a single node. The
   * true flag asks secure storage to encrypt the value.
   */
  private def setSecureAttribute(attrName: String, value: String): Unit = {
    val securePrefs = SecurePreferencesFactory.getDefault
    securePrefs.node(EncodingUtils.encodeSlashes(getInstanceId)).put(attrName, value, true)
  }

  private def getSecureAttribute(attrName: String, defaultVal: String): String = {
    val securePrefs = SecurePreferencesFactory.getDefault
    securePrefs.node(EncodingUtils.encodeSlashes(getInstanceId)).get(attrName, defaultVal)
  }

  def getAuthCreds: AuthCreds = new AuthCreds(getInstanceId, getUsername, getPassword, getTenantAlias)

  private def initDevPortalService(): DevPortalService = {
    val dpsInstance = new DevPortalService(getAppsUrl, !allowSelfSignedSsl(), getAuthCreds)
    devPortalService = Some(dpsInstance)
    dpsInstance
  }

  /**
   * Each call reads attributes and secure storage again, so changing any setting makes the next
   * request use a fresh service.
   */
  private def getDevPortalService(): DevPortalService = {
    devPortalService match {
      case Some(dpsInstance) =>
        // if the service is using the same URL, certificate setting and credentials, return that, else init a new service and return that
        if (dpsInstance.creds == getAuthCreds && dpsInstance.appsUrl == getAppsUrl && dpsInstance.verifyCertificates == !allowSelfSignedSsl())
          dpsInstance
        else
          initDevPortalService()
      case None =>
        // init a new service
        initDevPortalService()
    }
  }

  def getVersionResource: VersionResource = {
    getDevPortalService().version(getAuthToken)
  }

  /**
   * Passes the server name rather than the stored auth token, unlike getVersionResource.
   */
  def withVersionResource[T](versionWork: VersionResource => T): T = {
    getDevPortalService().withVersion(getInstanceId)(versionWork)
  }

  def getAppResource: AppResource = {
    getDevPortalService().app(getAuthToken)
  }

  def withAppResource[T](appWork: AppResource => T): T = {
    getDevPortalService().withApp(getInstanceId)(appWork)
  }

  def isAuthenticated: Boolean = {
    // do the presence test for immediate feedback
    val authToken = getAuthToken
    authToken != "" && isTokenValid
  }

  /**
   * A token counts as valid when fetching the app resource with it does not throw. Any exception,
   * including a network failure, reads as invalid.
   */
  private def isTokenValid: Boolean = Try (getDevPortalService().app(getAuthToken)).isSuccess
}

object MelvimexServer {
  /**
   * Keys shared by server attributes and secure storage. The apps URL is stored under "cloudUrl".
   */
  final val AuthToken = "authToken"
  final val Username = "username"
  final val TenantAlias = "tenantAlias"
  final val Password = "melvimexPassword"
  final val AllowSelfSignedSsl = "allowSelfSignedSsl"
  final val AppsUrl = "cloudUrl"
  final val Hostname = "hostname"

  /**
   * loadAdapter runs before getAdapter so the adapter can be created if it has not been loaded
   * yet. Servers whose adapter is still null are dropped.
   */
  def listMelvimexInstances(): Array[MelvimexServer] = {
    ServerCore.getServers.filter(server => {
      server.loadAdapter(classOf[MelvimexServer], null)
      server.getAdapter(classOf[MelvimexServer]) != null
    }).map(_.getAdapter(classOf[MelvimexServer]))
  }

  /**
   * Matches cloudId against the server name, the same value getInstanceId returns, and returns the
   * first match.
   */
  def getMelvimexInstance(cloudId: String): Option[MelvimexServer] = listMelvimexInstances().find(_.getServer.getName == cloudId)

  def fromServer(iserver: IServer): Option[MelvimexServer] = {
    Option(iserver.getAdapter(classOf[MelvimexServer]))
  }
}

case class MelvimexInstanceConfig(instanceId: String, url: URL, username: String, password: String, tenantAlias: String, authToken: String, allowSelfSignedSsl: Boolean)

case class MelvimexApp(appAlias: String, versionAlias: String, stageName: String, memento: String)

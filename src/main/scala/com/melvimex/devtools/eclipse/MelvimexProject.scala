/*
 * Keeps a project's Melvimex settings in the Eclipse project-scoped preference node and manages a
 * manifest file in the project's .settings folder. Setters write single keys into that node, and
 * getters read them back with defaults. getConfig and setConfig move all the keys at once as a
 * MelvimexAppConfig. Changes reach disk only when save() flushes the node; save() also writes
 * deploymentConfig to the manifest if no manifest exists yet. isConfigured requires both the
 * manifest and a valid config.
 */
package com.melvimex.devtools.eclipse

import org.eclipse.core.resources.{ProjectScope, IFolder, IFile, IProject}
import com.melvimex.devtools.deploy.DeploymentConfig

class MelvimexProject(val project: IProject){
  import MelvimexProject._

  var deploymentConfig = new DeploymentConfig()

  /**
   * Flushes the preferences first, then writes the manifest only when it is absent, so an existing
   * manifest is never overwritten by deploymentConfig.
   */
  def save(): Unit = {
    prefs.flush()

      def manifest = getManifest.getLocation.toFile
      if(!manifest.exists()) {
        DeploymentConfig.toFile(deploymentConfig, manifest)
      }
  }

  /**
   * Writes the same key as setAlias.
   */
  def setAppAlias(newAppAlias: String) = {
    prefs.put(AppAliasKey, newAppAlias)
  }

  def setVersionAlias(newAppVerAlias: String) = {
    prefs.put(VersionAliasKey, newAppVerAlias)
  }

  def setAlias(newAppAlias: String) = {
    prefs.put(AppAliasKey, newAppAlias)
  }

  def setUseGuestApi(guestApiOrNot: Boolean) = {
    prefs.putBoolean(UseGuestApiKey, guestApiOrNot)
  }

  def setCloudId(newCloudId: String) = {
    prefs.put(CloudIdKey, newCloudId)
  }

  /**
   * Some stores the path and None removes the key, so a later getScriptsDir returns None.
   */
  private def setScriptsDir(scriptsDir: Option[String]) {
    scriptsDir match {
      case Some(dir) => prefs.put(DbScriptsDirKey, dir)
      case None => prefs.remove(DbScriptsDirKey)
    }
  }

  // An empty stored path counts as unset
  private def getScriptsDir(): Option[String] ={
    val path = prefs.get(DbScriptsDirKey, null)
    if(path == null || path == "") {
      None
    }
    else {
      Some(path)
    }
  }

  private def setExternalResourcesDir(externalResourcesDir: Option[String]) {
    externalResourcesDir match {
      case Some(dir) => prefs.put(ExternalResourcesDirKey, dir)
      case None => prefs.remove(ExternalResourcesDirKey)
    }
  }

  /**
   * Applies the same empty-means-unset rule as getScriptsDir.
   */
  private def getExternalResourcesDir(): Option[String] ={
    val path = prefs.get(ExternalResourcesDirKey, null)
    if(path == null || path == "") {
      None
    }
    else {
      Some(path)
    }
  }

  def getManifest(): IFile = {
    val settingsFolder:IFolder = project.getFolder(".settings")
    settingsFolder.getFile(MelvimexProject.ManifestPath)
  }

  def getManifestFile() = getManifest.getLocation.toFile

  /**
   * Each call builds a new ProjectScope over the same project, so all callers read and write the
   * same "MelvimexEclipsePlugIn" node.
   */
  private def prefs() = {
    val projectScope = new ProjectScope(project)
    projectScope.getNode("MelvimexEclipsePlugIn")
   }

  /**
   * An unset cloud id reads as "", which makes getConfig invalid; unset aliases fall back to
   * non-empty placeholders, so they alone never fail isValid.
   */
  def getCloudId: String ={
   prefs.get(CloudIdKey, "")
  }

  def getVersionAlias: String = {
    prefs.get(VersionAliasKey, "[No Name]")
  }

  def getAlias: String = {
    prefs.get(AppAliasKey, "[No Alias]")
  }

  def usesGuestApi: Boolean = {
    prefs.getBoolean(UseGuestApiKey, false)
  }

  def getConfig = MelvimexAppConfig(getCloudId, getAlias, getVersionAlias, usesGuestApi, getScriptsDir, getExternalResourcesDir)

  /**
   * Updates the preference node only; the values reach disk when save() flushes it.
   */
  def setConfig(appConfig: MelvimexAppConfig) {
    setCloudId(appConfig.instanceId)
    setAlias(appConfig.alias)
    setVersionAlias(appConfig.versionAlias)
    setUseGuestApi(appConfig.useGuestApi)
    setScriptsDir(appConfig.dbScriptsDir)
    setExternalResourcesDir(appConfig.externalResourcesDir)
  }

  /**
   * Checks the same .settings manifest path as getManifest. For example, an existing manifest with
   * no stored cloud id still gives false.
   */
  def isConfigured: Boolean = {
    val manifestFound = project.getFolder(".settings").getFile(MelvimexProject.ManifestPath).exists()

    val isValidConfig = getConfig.isValid

    manifestFound && isValidConfig
  }

  override def toString(): String = {
    s"Melvimex Project [project:$project, alias:$getAlias, versionAlias:$getVersionAlias"
  }
}

object MelvimexProject {
  final val ManifestPath = "com.melvimex.devtools.MelvimexManifest.xml"
  final val AppAliasKey = "appAlias"
  final val VersionAliasKey = "versionAlias"
  final val CloudIdKey = "cloudId"
  final val UseGuestApiKey = "useGuestApi"
  final val DbScriptsDirKey = "dbScriptsDir"
  final val ExternalResourcesDirKey = "externalResourcesDir"
  /**
   * getAdapter can return null, and Option turns that into None.
   */
  def fromProject(project: IProject) = Option(project.getAdapter(classOf[MelvimexProject]))
}

case class MelvimexAppConfig(instanceId: String, alias: String, versionAlias: String, useGuestApi: Boolean,
                             dbScriptsDir: Option[String] = None, externalResourcesDir: Option[String] = None) {
  def isValid: Boolean =
    (instanceId != null && !instanceId.isEmpty) && (alias != null && !alias.isEmpty) && (versionAlias != null && !versionAlias.isEmpty)
}

object MelvimexAppConfig {
  /**
   * Its empty strings make Empty fail isValid.
   */
  final val Empty = MelvimexAppConfig("","", "", false)
}

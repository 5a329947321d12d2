package com.melvimex.devtools.eclipse

import java.io.File
import java.nio.file.Files

import scala.reflect.ClassTag

import com.melvimex.devtools.deploy.{AuthCreds, DevPortalService}
import com.melvimex.devtools.eclipse.server.MelvimexServer
import com.melvimex.devtools.eclipse.ui.project.MelvimexNature
import org.eclipse.core.resources.{IProject, ResourcesPlugin}
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.{Button, Composite, Control, Event, Shell}
import org.eclipse.wst.server.core.ServerCore
import standin.Host
import standin.portal.PortalStandIn

/** A portal stand-in for the whole run, and fresh workspaces with a Melvimex server and web projects. */
object Fixture {
  lazy val portal: PortalStandIn = PortalStandIn.start(0, Seq("alice:secret:acme,beta", "nobody:secret:"))
  def url = s"http://127.0.0.1:${portal.port}"
  val creds = AuthCreds("local", "alice", "secret", "acme")
  private var apps = 0

  /** An application alias no other test has used on the portal. */
  def newAppAlias(): String = synchronized { apps += 1; s"shop$apps" }

  def workspace(): File = {
    val dir = Files.createTempDirectory("workspace").toFile
    Host.open(dir)
    dir
  }

  /** The controls of a shell or composite, depth first. */
  def controls(c: Control): Seq[Control] = c +: (c match { case p: Composite => p.getChildren.toSeq.flatMap(controls); case _ => Nil })
  def all[T <: Control: ClassTag](c: Control): Seq[T] = controls(c).collect { case t: T => t }
  def click(c: Control): Unit = c.notifyListeners(SWT.Selection, new Event)

  /** The window's button with that label (mnemonics left out). */
  def button(shell: Shell, text: String): Button = all[Button](shell).find(_.getText.replace("&", "") == text).get

  /** Presses the dialog's button with that id (a JFace dialog keeps the id in the button's data). */
  def press(shell: Shell, id: Int): Unit = click(all[Button](shell).find(_.getData == Integer.valueOf(id)).get)

  def server(name: String = "local", password: String = "secret"): MelvimexServer = {
    val wc = ServerCore.findServerType("com.melvimex.devtools.eclipse.server").createServer(name, null, null, null)
    val server = wc.loadAdapter(classOf[MelvimexServer], null).asInstanceOf[MelvimexServer]
    server.setAppsUrl(url)
    server.setUsername("alice")
    server.setPassword(password)
    server.setTenantAlias("acme")
    wc.save(true, null)
    server
  }

  def webProject(name: String): IProject = {
    val project = ResourcesPlugin.getWorkspace.getRoot.getProject(name)
    val web = project.getFolder("WebContent").getLocation.toFile
    web.mkdirs()
    Files.write(new File(web, "index.html").toPath, "<html>shop</html>".getBytes)
    project
  }

  /** A web project with the nature and settings naming the server, a new application and its v1. */
  def configuredProject(name: String = "shop", cloudId: String = "local"): MelvimexProject = {
    val alias = newAppAlias()
    new DevPortalService(url, true, creds).withApp("fixture")(_.create(alias, alias, None))
    val project = MelvimexNature.addMelvimexNature(webProject(name))
    val apprProj = MelvimexProject.fromProject(project).get
    apprProj.setConfig(MelvimexAppConfig(cloudId, alias, "v1", useGuestApi = false))
    apprProj.save()
    apprProj
  }

  def versionOf(apprProj: MelvimexProject) =
    new DevPortalService(url, true, creds).withVersion("fixture")(_.get(apprProj.getAlias, apprProj.getVersionAlias)).get
}

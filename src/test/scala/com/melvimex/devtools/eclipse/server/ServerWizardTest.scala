/*
 * Drives the new-server wizard through its fields, tenant listing and Finish. The test then checks
 * the saved server file and the server's URL, user, tenant and token. It also checks the errors
 * for a wrong password, a non-http URL, a malformed URL and an unknown host. Widgets here only
 * finds contributions to the WTP server extension points.
 */
package com.melvimex.devtools.eclipse.server

import java.io.File

import com.melvimex.devtools.eclipse.Fixture._
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.{Button, Combo, Composite, Control, Event, Shell, Text}
import org.junit.Assert._
import org.junit.Test
import standin.{Host, ServerScreens, Ui}


/** Finds and drives the widgets of a window, as its user would. */
object Widgets {
  /**
   * Prefixes the point, so "ui.wizardFragments" becomes
   * "org.eclipse.wst.server.ui.wizardFragments"; .get throws when no contribution matches.
   */
  def contribution(point: String, tag: String, id: String) = Host.contribution(s"org.eclipse.wst.server.$point", tag, id).get
}

class ServerWizardTest {
  import Widgets._
  private def wizard(name: String) = {
    val dialog = ServerScreens.newServerWizard(contribution("ui.wizardFragments", "fragment", "com.melvimex.devtools.eclipse.serverWizard"), name, "127.0.0.1")
    // The page must hold exactly three Text fields, in the order URL, user, password, or the
    // pattern fails.
    val Seq(appsUrl, user, password) = all[Text](dialog.getCurrentPage.getControl)
    (dialog, appsUrl, user, password, all[Combo](dialog.getShell).head)
  }

  @Test def finishSavesUrlUserTenantAndAValidToken(): Unit = {
    val ws = workspace()
    val (dialog, appsUrl, user, password, tenants) = wizard("cloud")
    appsUrl.setText(url); user.setText("alice"); password.setText("secret")
    click(button(dialog.getShell, "List Tenants"))
    // The tenant combo stays disabled until a listing succeeds.
    assertTrue(Ui.spinUntil()(tenants.isEnabled))
    assertEquals(List("acme", "beta"), tenants.getItems.toList)
    tenants.select(1)
    click(tenants)
    click(button(dialog.getShell, "Finish"))
    // Finish closes the wizard at once, so no spinning is needed before this check.
    assertTrue(dialog.getShell == null)
    assertTrue(new File(ws, ".metadata/servers/cloud.properties").isFile)
    val server = MelvimexServer.getMelvimexInstance("cloud").get
    assertEquals((url, "alice", "beta"), (server.getAppsUrl, server.getUsername, server.getTenantAlias))
    assertTrue(server.isAuthenticated)
  }

  @Test def refusesAWrongPasswordAndBadUrls(): Unit = {
    workspace()
    val (dialog, appsUrl, user, password, tenants) = wizard("cloud")
    def message = dialog.getCurrentPage.getErrorMessage
    appsUrl.setText(url); user.setText("alice"); password.setText("wrong")
    click(button(dialog.getShell, "List Tenants"))
    // A refused login puts the credentials error on the page and leaves the tenant combo disabled.
    assertTrue(Ui.spinUntil()(message == "The provided credentials are invalid."))
    assertFalse(tenants.isEnabled)
    appsUrl.setText("ftp://127.0.0.1")
    // The scheme check runs as the text changes, so its message is there without waiting.
    assertEquals("The Melvimex URL has to be an http or an https URL", message)
    appsUrl.setText("127.0.0.1")
    assertTrue(message.startsWith("Invalid URL"))
    appsUrl.setText("http://no-such-host.invalid")
    // The host is looked up in the background: right after the change there is no message yet, and
    // "Invalid host" arrives within 5000 ms.
    assertNull(message)
    assertTrue(Ui.spinUntil(5000)(message != null && message.startsWith("Invalid host")))
    // While the page shows an error, Finish stays disabled.
    assertFalse(button(dialog.getShell, "Finish").isEnabled)
    dialog.close()
  }
}

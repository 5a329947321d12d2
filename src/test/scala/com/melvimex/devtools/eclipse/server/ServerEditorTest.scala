/*
 * Drives the server editor's sections for the "local" server. The cloud credentials section lists
 * tenants, validates and saves the credentials, writes the server file on Save and reverts on
 * Undo. The same section is also checked for a user who has no tenants. The applications page
 * shows the portal's applications in a table. Tenant lists and the table load in the background,
 * so every check waits with Ui.spinUntil.
 */
package com.melvimex.devtools.eclipse.server

import java.io.File
import java.nio.file.Files

import com.melvimex.devtools.deploy.DevPortalService
import com.melvimex.devtools.eclipse.Fixture._
import org.eclipse.swt.widgets.{Combo, Table}
import org.junit.Assert._
import org.junit.Test
import standin.{Host, ServerScreens, Ui}

class ServerEditorTest {
  import Widgets._

  @Test def listsTenantsValidatesSavesAndUndoes(): Unit = {
    val ws = workspace()
    val melvimex = server()
    val shell = ServerScreens.serverEditor(contribution("ui.editorPageSections", "section", "com.melvimex.devtools.eclipse.cloudCredentials"), "local")
    val tenants = all[Combo](shell).head
    click(button(shell, "List Tenants"))
    // Tenants load in the background; the test user has two, and the second one is chosen.
    assertTrue(Ui.spinUntil()(tenants.getItemCount == 2))
    tenants.select(1)
    click(button(shell, "Validate and Save Credentials"))
    // Validation happens in the background as well; this waits until the server reports the chosen
    // tenant.
    assertTrue(Ui.spinUntil()(melvimex.getTenantAlias == "beta"))
    assertTrue(melvimex.isAuthenticated)
    click(button(shell, "Save"))
    // Save writes the server's properties under the workspace metadata as "<server>.properties".
    val saved = new String(Files.readAllBytes(new File(ws, ".metadata/servers/local.properties").toPath))
    assertTrue(saved.contains("tenantAlias=beta"))
    click(button(shell, "Undo"))
    // Undo brings back the tenant alias "acme" and an empty token, the values the server had
    // before this edit.
    assertEquals(("acme", ""), (melvimex.getTenantAlias, melvimex.getAuthToken))
    assertEquals("acme", tenants.getText)
    shell.close()
  }

  @Test def aUserWithoutTenantsCanListAndValidateAgain(): Unit = {
    workspace()
    val melvimex = server()
    melvimex.setUsername("nobody")
    val shell = ServerScreens.serverEditor(contribution("ui.editorPageSections", "section", "com.melvimex.devtools.eclipse.cloudCredentials"), "local")
    val (tenants, listTenants) = (all[Combo](shell).head, button(shell, "List Tenants"))
    click(listTenants)
    // A user with no tenants leaves the combo empty, but the button comes back enabled.
    assertTrue(Ui.spinUntil()(tenants.getItemCount == 0 && listTenants.isEnabled))
    // A second listing and a validation must each re-enable the button again.
    click(listTenants)
    assertTrue(Ui.spinUntil()(listTenants.isEnabled))
    click(button(shell, "Validate and Save Credentials"))
    assertTrue(Ui.spinUntil()(listTenants.isEnabled))
    // Validating without a tenant stores no token.
    assertEquals("", melvimex.getAuthToken)
    shell.close()
  }

  @Test def loadsTheApplicationsTable(): Unit = {
    workspace()
    val melvimex = server()
    // The token is set and the working copy saved before the editor opens, so the applications
    // page can reach the portal.
    melvimex.setAuthToken(new DevPortalService(url, true, creds).login(creds).get)
    melvimex.getServer.createWorkingCopy().save(true, null)
    val shop = configuredProject()
    val shell = ServerScreens.serverEditor(contribution("ui.editorPages", "page", "com.melvimex.devtools.eclipse.serverApplications"), "local")
    val table = all[Table](shell).head
    assertTrue(Ui.spinUntil()(table.getItems.exists(_.getText(0) == shop.getAlias)))
    val row = table.getItems.find(_.getText(0) == shop.getAlias).get
    // The columns are alias, version and stage; a project that was never deployed shows v1 in
    // Definition.
    assertEquals(List("v1", "Definition"), List(row.getText(1), row.getText(2)))
    shell.close()
  }
}

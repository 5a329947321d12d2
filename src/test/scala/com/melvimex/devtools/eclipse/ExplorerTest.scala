/*
 * Opens the Cloud Explorer view on a fresh workspace with one Melvimex server. It checks that
 * expanding the server lists the new application and that selecting the application prints its
 * values.
 */
package com.melvimex.devtools.eclipse

import java.io.ByteArrayOutputStream

import com.melvimex.devtools.eclipse.explorer.CloudExplorer
import com.melvimex.devtools.eclipse.server.MelvimexServer
import com.melvimex.devtools.messages.App
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.{Event, Shell, TreeItem}
import org.junit.Assert._
import org.junit.{After, Test}
import standin.{ExplorerScreens, Host}

class ExplorerTest {
  import Fixture._
  private var shell: Shell = _
  @After def close(): Unit = if (shell != null) shell.dispose()

  /** Opens the Cloud Explorer as the launcher does and expands its one server: the server's item. */
  private def expandedServer(): TreeItem = {
    val (window, part) = ExplorerScreens.openView(Host.contribution("org.eclipse.ui.views", "view", CloudExplorer.ID).get)
    shell = window
    val tree = part.asInstanceOf[CloudExplorer].viewer.getTree
    val server = tree.getItem(0)
    val expand = new Event
    expand.item = server
    // Fires the Expand listeners by hand, as a click on the item would, before marking the item
    // expanded.
    tree.notifyListeners(SWT.Expand, expand)
    server.setExpanded(true)
    server
  }

  private def appItem(server: TreeItem, alias: String) =
    // Picks the child whose data is an App with that alias; children holding other data are passed
    // over.
    server.getItems.find(_.getData match { case a: App => a.alias == alias; case _ => false })

  @Test def expandsTheServerToItsApplications(): Unit = {
    workspace(); server()
    val alias = configuredProject().getAlias
    val serverItem = expandedServer()
    assertEquals(1, serverItem.getParent.getItemCount)
    assertTrue(serverItem.getData.isInstanceOf[MelvimexServer])
    assertTrue(appItem(serverItem, alias).isDefined)
  }

  @Test def propertiesViewPrintsTheValuesOfTheSelectedApplication(): Unit = {
    workspace(); server()
    val alias = configuredProject().getAlias
    val item = appItem(expandedServer(), alias).get
    val out = new ByteArrayOutputStream
    // Console.withOut captures what the selection prints, which the asserts below read.
    Console.withOut(out) {
      item.getParent.setSelection(item)
      val select = new Event
      select.item = item
      item.getParent.notifyListeners(SWT.Selection, select)
    }
    val printed = out.toString
    // configuredProject creates the application with its alias as its name too, so both lines show
    // the alias.
    assertTrue(printed, printed.contains(s"  Name: $alias\n  Alias: $alias\n"))
    assertTrue(printed, printed.contains("  Current Version: AppVersion(v1,Definition,"))
  }
}

/*
 * Checks four things: opening a workspace starts the plugin, a later open keeps the same instance,
 * findConsole gives one console per name, and stopping clears the plugin until the next workspace
 * starts it again.
 */
package com.melvimex.devtools.eclipse

import org.junit.Assert._
import org.junit.Test
import standin.Host

class ActivatorTest {
  @Test def startsOnceStopsAndKeepsOneConsolePerName(): Unit = {
    Fixture.workspace()
    val plugin = MelvimexPlugin.getDefault
    assertNotNull(plugin)
    Fixture.workspace()
    assertSame(plugin, MelvimexPlugin.getDefault)
    val console = MelvimexPlugin.findConsole("Melvimex Deployment")
    assertSame(console, MelvimexPlugin.findConsole("Melvimex Deployment"))
    assertNotSame(console, MelvimexPlugin.findConsole("Other"))
    Host.stopPlugin()
    assertNull(MelvimexPlugin.getDefault)
    Fixture.workspace()
    assertNotNull(MelvimexPlugin.getDefault)
  }
}

package com.melvimex.devtools.eclipse

import org.eclipse.ui.{IStartup, PlatformUI}
import org.eclipse.ui.commands.ICommandService

/**
 * A startup listener that registers the refresh project command listener.
 */
class StartupListener extends IStartup {
  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.IStartup#earlyStartup()
   */
  def earlyStartup() {
    val commandService = PlatformUI.getWorkbench.getAdapter(classOf[ICommandService])
    // getAdapter can return null when no command service is available, so the refresh listener is
    // then simply not registered.
    if (commandService != null) {
      commandService.addExecutionListener(new RefreshProjectCommandListener)
    }
  }
}

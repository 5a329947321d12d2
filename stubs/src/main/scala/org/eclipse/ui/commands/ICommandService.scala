// Stand-in for the Eclipse IDE (not the real product): the command service that StartupListener asks for.
package org.eclipse.ui.commands

import org.eclipse.core.commands.IExecutionListener

trait ICommandService { def addExecutionListener(listener: IExecutionListener): Unit }

// Stand-in for the Eclipse IDE (not the real product): the help system; a control keeps its help context id.
package org.eclipse.ui.help

import org.eclipse.swt.widgets.Control

trait IWorkbenchHelpSystem { def setHelp(control: Control, contextId: String): Unit }

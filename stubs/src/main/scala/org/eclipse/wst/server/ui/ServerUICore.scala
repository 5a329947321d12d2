// Stand-in for the Eclipse IDE (not the real product): WTP's label provider for servers and modules.
package org.eclipse.wst.server.ui

import org.eclipse.jface.viewers.{ILabelProvider, LabelProvider}
import org.eclipse.wst.server.core.{IModule, IServerAttributes}

object ServerUICore {
  def getLabelProvider(): ILabelProvider = new LabelProvider {
    override def getText(element: Any): String = element match {
      case s: IServerAttributes => s.getName
      case m: IModule => m.getName
      case other => super.getText(other)
    }
  }
}

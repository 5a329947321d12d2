// Stand-in for the Eclipse IDE (not the real product): the view part base and the drill-down adapter.
package org.eclipse.ui.part

import org.eclipse.jface.action.{Action, IContributionManager, IMenuManager, IToolBarManager}
import org.eclipse.jface.viewers.{IStructuredSelection, TreeViewer}
import org.eclipse.swt.widgets.Composite
import org.eclipse.ui.{IViewPart, IViewSite, IWorkbenchPartSite}

abstract class ViewPart extends IViewPart {
  private var site: IViewSite = _
  def init(site: IViewSite): Unit = this.site = site
  def getViewSite(): IViewSite = site
  def getSite(): IWorkbenchPartSite = site
  def createPartControl(parent: Composite): Unit
  def setFocus(): Unit
  def dispose(): Unit = ()
}

/** Lets a tree viewer show one element's subtree ("Go Into") and come back ("Go Home", "Go Back"). */
class DrillDownAdapter(viewer: TreeViewer) {
  private var history: List[AnyRef] = Nil

  private def action(text: String)(body: => Unit) = new Action(text) { override def run(): Unit = body }

  private def goInto(): Unit = viewer.getSelection match {
    case s: IStructuredSelection if !s.isEmpty => history ::= viewer.getInput; viewer.setInput(s.getFirstElement)
    case _ =>
  }
  private def goBack(): Unit = history match {
    case previous :: rest => history = rest; viewer.setInput(previous)
    case Nil =>
  }
  private def goHome(): Unit = { history.lastOption.foreach(viewer.setInput); history = Nil }

  private def addTo(manager: IContributionManager): Unit = {
    manager.add(action("Go Home")(goHome()))
    manager.add(action("Go Back")(goBack()))
    manager.add(action("Go Into")(goInto()))
  }
  def addNavigationActions(manager: IMenuManager): Unit = addTo(manager)
  def addNavigationActions(manager: IToolBarManager): Unit = addTo(manager)
}

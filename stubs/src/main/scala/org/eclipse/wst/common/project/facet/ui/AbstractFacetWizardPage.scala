// Stand-in for the Eclipse IDE (not the real product): the base of a facet action's wizard page.
package org.eclipse.wst.common.project.facet.ui

import org.eclipse.jface.wizard.WizardPage

abstract class AbstractFacetWizardPage(name: String) extends WizardPage(name) {
  def setConfig(config: AnyRef): Unit
  def transferStateToConfig(): Unit
}

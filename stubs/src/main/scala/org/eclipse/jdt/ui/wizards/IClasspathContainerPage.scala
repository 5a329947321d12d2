// Stand-in for the Eclipse IDE (not the real product): the page that picks a classpath container.
package org.eclipse.jdt.ui.wizards

import org.eclipse.jdt.core.IClasspathEntry
import org.eclipse.jface.wizard.IWizardPage

trait IClasspathContainerPage extends IWizardPage {
  def finish(): Boolean
  def getSelection(): IClasspathEntry
  def setSelection(containerEntry: IClasspathEntry): Unit
}

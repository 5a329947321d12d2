// Stand-in for the Eclipse IDE (not the real product): the property page base and the tree
// selection dialog.
package org.eclipse.ui.dialogs

import org.eclipse.core.runtime.IAdaptable
import org.eclipse.jface.dialogs.Dialog
import org.eclipse.jface.preference.PreferencePage
import org.eclipse.jface.viewers.{ILabelProvider, ITreeContentProvider, IStructuredSelection, StructuredSelection, TreeViewer, ViewerFilter}
import org.eclipse.swt.SWT
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.widgets.{Composite, Control, Label, Shell}

abstract class PropertyPage extends PreferencePage {
  private var element: IAdaptable = _
  def getElement(): IAdaptable = element
  def setElement(element: IAdaptable): Unit = this.element = element
}

/** A dialog showing a tree of elements; OK answers the selected ones. */
class ElementTreeSelectionDialog(parent: Shell, labelProvider: ILabelProvider, contentProvider: ITreeContentProvider) extends Dialog(parent) {
  private var title = ""
  private var message = ""
  private var input: AnyRef = _
  private var initialSelections: Seq[AnyRef] = Nil
  private var filters: List[ViewerFilter] = Nil
  private var result: Array[AnyRef] = null
  private var viewer: TreeViewer = _

  def setTitle(title: String): Unit = this.title = title
  def setMessage(message: String): Unit = this.message = message
  def setInput(input: AnyRef): Unit = this.input = input
  def setInitialSelections(selectedElements: AnyRef*): Unit = initialSelections = selectedElements
  def addFilter(filter: ViewerFilter): Unit = filters :+= filter
  def getResult(): Array[AnyRef] = result
  def getTreeViewer(): TreeViewer = viewer

  override protected def configureShell(shell: Shell): Unit = { super.configureShell(shell); shell.setText(title) }

  override protected def createDialogArea(parent: Composite): Control = {
    val area = super.createDialogArea(parent).asInstanceOf[Composite]
    new Label(area, SWT.NONE).setText(message)
    // The tree allows only a single selection here, whereas the real dialog allows several unless
    // setAllowMultiple(false) is called.
    viewer = new TreeViewer(area, SWT.BORDER | SWT.SINGLE)
    viewer.setContentProvider(contentProvider)
    viewer.setLabelProvider(labelProvider)
    viewer.setFilters(filters: _*)
    viewer.setInput(input)
    viewer.setSelection(new StructuredSelection(initialSelections.toArray), true)
    viewer.getControl.setLayoutData(new GridData(400, 300))
    area
  }

  override protected def okPressed(): Unit = {
    result = viewer.getSelection.asInstanceOf[IStructuredSelection].toArray.asInstanceOf[Array[AnyRef]]
    super.okPressed()
  }
}

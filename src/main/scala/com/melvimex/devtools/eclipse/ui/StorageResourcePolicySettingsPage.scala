/*
 * Builds a resource property page whose content is an empty composite, laid out by a single-column
 * grid.
 */
package com.melvimex.devtools.eclipse.ui

import org.eclipse.ui.dialogs.PropertyPage
import org.eclipse.swt.widgets.{Control, Composite}
import org.eclipse.swt.SWT
import org.eclipse.swt.layout.{GridData, GridLayout}

/**
 * Class for the Storage resource policy setting page of the resource property.
 */
class StorageResourcePolicySettingsPage extends PropertyPage {

  override def createContents(parent: Composite): Control = {
    val composite: Composite = new Composite(parent, SWT.NONE)
    val layout: GridLayout = new GridLayout
    composite.setLayout(layout)

    val data: GridData = new GridData(SWT.FILL, SWT.FILL, false, false)
    // Fills its cell both ways, but only horizontal grabbing is set, so it takes extra page width.
    data.grabExcessHorizontalSpace = true
    composite.setLayoutData(data)

    // The returned composite becomes the page's content area.
    composite
  }
}

/*
 * Wizard page for adding the guest-app library container to a project. It shows a default panel
 * and always returns one fixed container entry, whatever selection it is handed.
 */
package com.melvimex.devtools.eclipse.ui

import org.eclipse.jdt.ui.wizards.IClasspathContainerPage
import org.eclipse.jdt.core.IClasspathEntry
import org.eclipse.jdt.core.JavaCore
import org.eclipse.jdt.internal.ui.JavaPluginImages
import org.eclipse.swt.widgets.Composite
import org.eclipse.jface.wizard.WizardPage
import org.eclipse.core.runtime.Path

class MelvimexClasspathContainerPage() extends WizardPage("Melvimex SDK Library") with IClasspathContainerPage {
   
    setTitle("Melvimex Guest App Classpath")
    setDescription("Add Melvimex guest application dependencies to your application")
    setImageDescriptor(JavaPluginImages.DESC_WIZBAN_ADD_LIBRARY)

    /**
     * Built once per page, so every getSelection call returns this same unexported entry.
     */
    val containerEntry = JavaCore.newContainerEntry(new Path("com.melvimex.devtools.eclipse.classpath.library/guestapp"), false)
   
    override def createControl(parent: Composite) = {
        val ctl = SwtWidgets.createDefaultContentPanel(parent)
        super.setControl(ctl)
    }

    /**
     * The page has nothing to validate, so finishing always succeeds.
     */
    override def finish = true
    override def getSelection = containerEntry
    /**
     * An existing entry is ignored, because the page only ever offers the fixed one.
     */
    override def setSelection(cp: IClasspathEntry) = {}
}

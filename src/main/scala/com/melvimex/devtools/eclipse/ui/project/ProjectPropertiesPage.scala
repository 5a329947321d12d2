package com.melvimex.devtools.eclipse.ui.project

/**
 * Property page that shows the general Melvimex settings of an
 * [[org.eclipse.core.resources.IProject]].
 */
import com.melvimex.devtools.eclipse.MelvimexProject
import org.eclipse.core.resources.IProject
import org.eclipse.swt.widgets.{Control, Composite}
import org.eclipse.ui.dialogs.PropertyPage

class ProjectPropertiesPage extends PropertyPage {
    private var project: MelvimexProject = _
    private var generalPrefsPanel: GeneralProjectPrefsPanel = _

    override def createContents(parent: Composite): Control = {
        // The page's element must be an IProject that MelvimexProject accepts, or get throws.
        project = MelvimexProject.fromProject(this.getElement.asInstanceOf[IProject]).get
        generalPrefsPanel = new GeneralProjectPrefsPanel(parent, project.getConfig)
        generalPrefsPanel.loadFromProject(project)
        generalPrefsPanel
    }

    override def performDefaults(): Unit = {
        super.performDefaults()
        // Reloads the project's stored values, so unsaved edits in the panel are discarded.
        generalPrefsPanel.loadFromProject(project)
    }

    override def performOk(): Boolean = {
        // The returned Boolean decides whether the dialog may close.
        generalPrefsPanel.storeToProject(project)
    }
}

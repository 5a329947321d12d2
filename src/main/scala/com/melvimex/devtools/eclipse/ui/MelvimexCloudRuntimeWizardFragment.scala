/*
 * Wizard page for the server runtime. createComposite builds the composite, enter hands it the
 * server working copy from the task model, and exit saves its settings only when it is valid.
 */
package com.melvimex.devtools.eclipse.ui

import org.eclipse.swt.widgets.Composite
import org.eclipse.wst.server.ui.wizard.{IWizardHandle, WizardFragment}
import org.eclipse.wst.server.core.{IServerWorkingCopy, TaskModel}

class MelvimexCloudRuntimeWizardFragment extends WizardFragment {
  var comp : MelvimexRuntimeComposite = _

  override def createComposite(parent: Composite, wizard: IWizardHandle) = {
    comp = new MelvimexRuntimeComposite(parent, wizard)
    comp 
  }

  override def hasComposite = true

  /**
   * The page stays incomplete until the composite exists and reports itself valid.
   */
  override def isComplete = Option(comp).map(_.isValid()).getOrElse(false)

  override def enter() : Unit = Option(comp) map { c =>
    val server = getTaskModel.getObject(TaskModel.TASK_SERVER).asInstanceOf[IServerWorkingCopy]
    c.setServer(server)
  }

  override def exit() : Unit = Option(comp) map {c => 
    if (c.isValid()) {
      c.saveSettings()
    }
  }

}

/*
 * Builds the single wizard page where the user picks a zip file to export a project into as a
 * Melvimex archive. The page shows the project name, a text field for the output path and a Browse
 * button that opens a save dialog. The page becomes complete only when the dialog returns a path
 * and a project is present. The wizard reads the chosen path through getArchivePath when it
 * finishes.
 */
package com.melvimex.devtools.eclipse.ui.project

import org.eclipse.core.resources.IProject
import org.eclipse.jface.wizard.WizardPage
import org.eclipse.swt.SWT
import org.eclipse.swt.events.{SelectionEvent, SelectionAdapter}
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.widgets.{Button, Text, Label, Composite}
import com.melvimex.devtools.eclipse.ui.SwtWidgets

class MelvimexArchiveExportPage(val project: IProject) extends WizardPage("Export Melvimex Archive") {

  /**
   * Assigned only in createControl, so getArchivePath needs the control to have been created
   * first.
   */
  var outputFilePath: Text = _

  setDescription("Export and Melvimex Archive suitable for manual upload")

  override def createControl(parent: Composite): Unit = {
    // Three columns: label, field and button, with the project name spanning the last two.
    val panel = SwtWidgets.createGridContentPanel(parent, 3)

    val projNameLabel = new Label(panel, SWT.NONE)
    projNameLabel.setText("Project Name")

    val projNameValueLabel = new Label(panel, SWT.NONE)
    // Without a selected project the name stays empty and the page never completes.
    projNameValueLabel.setText(Option(project).map(_.getName).getOrElse(""))
    val gd1 = new GridData(SWT.FILL, SWT.FILL, true, false)
    gd1.horizontalSpan = 2
    projNameValueLabel.setLayoutData(gd1)

    val outputFileName = new Label(panel, SWT.NONE)
    outputFileName.setText("Output File")
    outputFilePath = new Text(panel, SWT.SINGLE | SWT.BORDER)
    val gd2 = new GridData(SWT.FILL, SWT.FILL, true, false)
    gd2.grabExcessHorizontalSpace = true
    outputFilePath.setLayoutData(gd2)

    val browseBtn = new Button(panel, SWT.NONE)
    browseBtn.setText("Browse...")
    browseBtn.addSelectionListener(new SelectionAdapter {
      override def widgetSelected(e: SelectionEvent): Unit = {

        // A save dialog, so that a new archive file can be named.
        val fileOpenDialog = new org.eclipse.swt.widgets.FileDialog(panel.getShell, SWT.SAVE)
        fileOpenDialog.setText("Select")
        fileOpenDialog.setFilterExtensions(Array("*.zip"))
        val archivePath = fileOpenDialog.open

        // A cancelled dialog returns null and marks the page incomplete, even if an earlier path
        // is still in the field.
        if (archivePath == null) {
          setPageComplete(false)
        } else {
          outputFilePath.setText(archivePath)
          setPageComplete(project != null)
        }
      }
    })

    setControl(panel)
    // The page starts incomplete, and typing into the field never changes that, because only the
    // Browse handler calls setPageComplete.
    setPageComplete(false)
  }

  /**
   * Returns whatever the field holds, including text typed after browsing.
   */
  def getArchivePath = outputFilePath.getText
}

/*
 * Collects a name, alias and description for a new application tied to the given server, and shows
 * that server's name as fixed text. createControl builds the labels and fields inside a panel from
 * SwtWidgets, makes that panel the page control and tracks completeness from the alias field.
 * Callers read the entered values through the getters once the page has been created.
 */
package com.melvimex.devtools.eclipse.ui.project

import com.melvimex.devtools.eclipse.server.MelvimexServer
import com.melvimex.devtools.eclipse.ui.SwtWidgets
import org.eclipse.jface.wizard.WizardPage
import org.eclipse.swt.SWT
import org.eclipse.swt.events.{ModifyEvent, ModifyListener}
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.widgets.{Text, Label, Composite}

class AppGeneralInfoPage(val melvimexServer: MelvimexServer) extends WizardPage("New Melvimex Application") {

  setTitle("New Melvimex App")
  setDescription("Create a new Melvimex Application")

  private var contentPanel: Composite = _
  private var nameText: Text = _
  private var aliasText: Text = _
  private var descText: Text  = _

  override def createControl(parent: Composite): Unit = {
    contentPanel = SwtWidgets.createDefaultContentPanel(parent)

    val cloudLabel = new Label(contentPanel, SWT.NONE)
    cloudLabel.setText("Melvimex Instance")
    val cloudName = new Label(contentPanel, SWT.NONE)
    // The server name is read once, when the control is built, so the label does not follow later
    // changes to it.
    cloudName.setText(melvimexServer.getServer.getName)
    cloudName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false))

    val nameLabel = new Label(contentPanel, SWT.NONE)
    nameLabel.setText("Name")
    nameText = new Text(contentPanel, SWT.SINGLE | SWT.BORDER)
    nameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false))

    val aliasLabel = new Label(contentPanel, SWT.NONE)
    aliasLabel.setText("Alias")
    aliasText = new Text(contentPanel, SWT.SINGLE | SWT.BORDER)
    aliasText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false))

    // The page is complete only when the alias has non-blank text; name and description are never
    // required.
    aliasText.addModifyListener(new ModifyListener {
      override def modifyText(e: ModifyEvent): Unit = {
        // Trimming makes whitespace-only input such as "   " count as empty; because this runs on
        // every edit, clearing the alias makes the page incomplete again.
        if (aliasText.getText != null && aliasText.getText.trim != "") {
          setPageComplete(true)
        } else {
          setPageComplete(false)
        }
      }
    })

    val descLabel = new Label(contentPanel, SWT.NONE)
    descLabel.setText("Description")
    descLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false))
    descText = new Text(contentPanel, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER)
    // FILL_BOTH lets the multi-line description field take the leftover space both ways, so it
    // grows with the dialog.
    descText.setLayoutData(new GridData(GridData.FILL_BOTH))

    setControl(contentPanel)
    // Starts incomplete so the wizard cannot advance or finish until an alias is typed.
    setPageComplete(false)
  }

  /**
   * Returns null until createControl has run.
   */
  def getContentPanel(): Composite = contentPanel

  /**
   * These getters read widgets created in createControl and fail if called before it.
   */
  def getAppName: String = nameText.getText
  def getAppAlias: String = aliasText.getText
  def getAppDesc: String = descText.getText
}

/*
 * Provides a server editor page that lists the applications on a Melvimex server in a three-column
 * table, with a button to reload them. init resolves the server adapter, and createPartControl
 * builds the form, table and button and then does the first load. loadApplicationsTable uses the
 * adapter, table and button fields, so it can only run after both of those methods. The load runs
 * as a long job through SwtWidgets.runLongJob, and the job's callbacks fill the rows and re-enable
 * the button.
 */
package com.melvimex.devtools.eclipse.ui

import com.melvimex.devtools.eclipse.server.MelvimexServer
import com.melvimex.devtools.messages.App
import org.eclipse.jface.viewers._
import org.eclipse.swt.SWT
import org.eclipse.swt.events.{SelectionEvent, SelectionAdapter}
import org.eclipse.swt.layout.{GridData, GridLayout}
import org.eclipse.swt.widgets.{TableItem, TableColumn, Table, Composite}
import org.eclipse.ui.IEditorInput
import org.eclipse.ui.forms.widgets.ExpandableComposite
import org.eclipse.wst.server.ui.editor.ServerEditorPart

class ServerWebModulesEditorPart extends ServerEditorPart {
  private var webAppTable: Table = _
  private var refreshTable: org.eclipse.swt.widgets.Button = _
  private var melvimexServer: MelvimexServer = _

  override def init (site: org.eclipse.ui.IEditorSite, input: IEditorInput): Unit = {
    super.init(site, input)
    // The adapter is resolved once here, before createPartControl runs, so the first table load
    // already has a server to query.
    melvimexServer = server.loadAdapter(classOf[MelvimexServer], null).asInstanceOf[MelvimexServer]
  }

  override def setFocus(): Unit = ()

  override def createPartControl (parent: Composite): Unit = {
    val toolkit = getFormToolkit(parent.getDisplay)
    val form = toolkit.createScrolledForm(parent)
    toolkit.decorateFormHeading(form.getForm)
    form.setText("Applications")
    var layout = new GridLayout()
    layout.marginTop = 6
    layout.marginLeft = 6
    form.getBody.setLayout(layout)

    val section = toolkit.createSection(form.getBody, ExpandableComposite.TITLE_BAR)
    section.setText("Applications deployed to this Melvimex cloud")
    section.setLayoutData(new GridData(GridData.FILL_BOTH))

    layout = new GridLayout
    layout.numColumns = 2
    layout.marginHeight = 5
    layout.marginWidth = 10
    layout.verticalSpacing = 15
    layout.horizontalSpacing = 15
    val composite = toolkit.createComposite(section)
    composite.setLayout(layout)
    composite.setLayoutData(new GridData(GridData.FILL_BOTH))
    toolkit.paintBordersFor(composite)
    section.setClient(composite)

    // SINGLE with FULL_SELECTION means one whole row is selected at a time, not a single cell.
    webAppTable = toolkit.createTable(composite, SWT.FULL_SELECTION | SWT.SINGLE | SWT.V_SCROLL)
    webAppTable.setHeaderVisible(true)
    webAppTable.setLinesVisible(true)

    // Each of the three columns gets weight 1, so they split the width equally; at the 450 px
    // width hint that is about 150 px each.
    val tableLayout = new TableLayout
    val col = new TableColumn(webAppTable, SWT.NONE)
    col.setText("Application Alias")
    var colData = new ColumnWeightData(1)
    tableLayout.addColumnData(colData)

    val col2 = new TableColumn(webAppTable, SWT.NONE)
    col2.setText("Version Alias")
    colData = new ColumnWeightData(1)
    tableLayout.addColumnData(colData)

    val col3 = new TableColumn(webAppTable, SWT.NONE)
    col3.setText("Deployment Stage")
    colData = new ColumnWeightData(1)
    tableLayout.addColumnData(colData)

    webAppTable.setLayout(tableLayout)

    var data = new GridData(GridData.FILL_HORIZONTAL)
    data.widthHint = 450
    data.heightHint = 300
    webAppTable.setLayoutData(data)

    refreshTable = toolkit.createButton(composite, "Refresh Applications", SWT.PUSH)
    data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING)
    refreshTable.setLayoutData(data)
    // Refresh reruns the same load path as the initial fill.
    refreshTable.addSelectionListener(new SelectionAdapter () {
      override def widgetSelected (e: SelectionEvent): Unit = {
        loadApplicationsTable()
      }
    })

    form.setContent(section)
    form.reflow(true)

    // This call comes last because the load needs the table and button to exist.
    loadApplicationsTable()

  }

  private def selectWebApp() {
  }

  /**
   * Does nothing unless the server is authenticated and the table exists. Otherwise it disables
   * the button and clears the old rows and error message, then lists apps in the job.
   */
  private def loadApplicationsTable() = {
    if(melvimexServer.isAuthenticated) {
      Option(webAppTable) map { table =>
        refreshTable.setEnabled(false)
        table.removeAll()
        setErrorMessage(null)
        // The refresh button is re-enabled once the job has either finished or failed
        SwtWidgets.runLongJob(webAppTable, "Loading applications for server")(melvimexServer.withAppResource(_.list),
          (appList: Iterable[App]) => {
            // Each App becomes one row, with its texts in column order: alias, current version
            // alias, stage.
            appList foreach {(app) =>
              val item = new TableItem(webAppTable, SWT.NONE)
              item.setText(Array[String](app.alias,  app.currentVersion.alias, app.currentVersion.stage.toString))
            }
            refreshTable.setEnabled(true)
          }, onRunFailure = (t) => {
            refreshTable.setEnabled(true)
          }, errorOnFailure = true)
      }
    }
  }
}

/*
 * Builds an SWT preference panel that edits one Melvimex application configuration: the cloud
 * instance, the application and version aliases, a guest-API flag and two project-relative
 * folders. The constructor lays out the widgets and fills them from a copy of the initial config.
 * The cloud and application choices also start background jobs that refill the next combo from the
 * server. loadFromProject later attaches an Eclipse project, which shows the two folder rows and
 * gives the folder dialog something to browse. storeToProject writes the current config into the
 * project and saves it.
 */
package com.melvimex.devtools.eclipse.ui.project

import com.melvimex.LogWriter
import org.eclipse.swt.widgets.{Text, Button, Shell, Label, Combo, Composite}
import org.eclipse.swt.SWT
import com.melvimex.devtools.eclipse.ui.SwtWidgets
import org.eclipse.swt.layout.{GridData, GridLayout}
import com.melvimex.devtools.eclipse.server.MelvimexServer
import org.eclipse.swt.events.{SelectionEvent, SelectionAdapter}
import org.eclipse.jdt.core.{IJavaProject, JavaCore, IPackageFragmentRoot}
import com.melvimex.devtools.eclipse.{MelvimexProject, MelvimexAppConfig}
import com.melvimex.devtools.messages.{App, AppVersion}
import org.eclipse.core.resources.{IFolder, IProject}
import org.eclipse.ui.model.{BaseWorkbenchContentProvider, WorkbenchLabelProvider}
import org.eclipse.jface.viewers.{ViewerFilter, Viewer}
import org.eclipse.jface.window.Window
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog
import com.melvimex.devtools.util.PropertyChanges

/**
 * Preference panel for an Melvimex application's settings. Every edit replaces appCfg and fires
 * PROP_APP_CONFIG with the old and new value.
 */
class GeneralProjectPrefsPanel(parent:Composite, initialCfg:MelvimexAppConfig) extends Composite(parent,SWT.NONE) with LogWriter with PropertyChanges {
  import GeneralProjectPrefsPanel.PROP_APP_CONFIG

  /**
   * Widget fields start null and are assigned while createApplicationSettingsPanel runs in the
   * constructor; the handlers and setSelectedConfig need all of them to exist by then.
   */
  private var appAliasCmb:Combo = _
  private var verAliasCmb:Combo = _
  private var cloudIdCmb:Combo = _
  private var dbScriptsDir:Text = _
  private var externalResourcesDir : Text = _

  private var createNewAppBtn:Button = _
  private var createNewVerBtn:Button = _
  private var useGuestAppApiChk:Button = _
  private var browseScriptsBtn:Button = _
  private var browseExternalResourcesBtn : Button = _
  private var scriptsDirLabel:Label = _
  private var externalResourcesLabel : Label = _

  /**
   * Working copy that the handlers replace; the panel never assigns to initialCfg. It must be
   * initialised above the two constructor calls below, because loadData reads it during
   * construction.
   */
  private var appCfg = initialCfg.copy()
  /**
   * Stays None until loadFromProject sets it; while it is None the folder rows are hidden and the
   * folder dialog gets no input.
   */
  private var project:Option[IProject] = None
  configureLayout()
  createApplicationSettingsPanel()

  /**
   * Single-column grid holding the settings panel; the fill and grab flags make this composite
   * take all the space its parent gives it.
   */
  private def configureLayout() {
    val layout = new GridLayout()
    layout.numColumns = 1
    this.setLayout(layout)

    val gridData = new GridData()
    gridData.verticalAlignment = GridData.FILL
    gridData.horizontalAlignment = GridData.FILL
    gridData.grabExcessHorizontalSpace = true
    gridData.grabExcessVerticalSpace = true
    this.setLayoutData(gridData)
  }

  private def createApplicationSettingsPanel() {

    // Each row is a label, the editing control, then a third cell for a button; the cloud row
    // fills that cell with an empty label so the alias row starts on a new line.
    val panel = SwtWidgets.createGridContentPanel(this,3)

    var gd = new GridData()

    val cloudLabel = new Label(panel, SWT.NONE)
    cloudLabel.setText("Melvimex Cloud")
    cloudIdCmb = new Combo(panel, SWT.READ_ONLY)
    cloudIdCmb.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false))
    new Label(panel,SWT.NONE) // spacer
    cloudIdCmb.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e:SelectionEvent) {
        val selectedCloudId = cloudIdCmb.getText()
        val oldAppCfg = appCfg
        // Only the instance id changes here; alias and version stay as they were until the user
        // picks again.
        appCfg = appCfg.copy(instanceId = selectedCloudId)
        firePropertyChange(PROP_APP_CONFIG,oldAppCfg,appCfg)
        // If no Melvimex instance has the selected id, nothing is loaded and the alias list keeps
        // its old items.
        for(apprServer <- MelvimexServer.getMelvimexInstance(selectedCloudId)) {
          SwtWidgets.runLongJob(panel,"Loading applications for server")({
            apprServer.withAppResource { _.list() }
          },{ (apps: Iterable[App]) =>
            // Replaces the single-item list that setSelectedConfig put there with every alias the
            // server returned, e.g. two applications give two entries.
            appAliasCmb.setItems( apps.map(_.alias).toArray: _* )
          },{
            SwtWidgets.declareControlState(panel, true)
          }, { (exc) =>
            SwtWidgets.declareControlState(panel, true)
          })
          // The handler returns at once; the application list loads in the job, and both its
          // outcomes re-enable the panel's controls.
        }

      }
    })

    val aliasLabel = new Label(panel, SWT.NONE)
    aliasLabel.setText("Application Alias")
    appAliasCmb = new Combo(panel, SWT.READ_ONLY)
    appAliasCmb.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false))

    appAliasCmb.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(evt:SelectionEvent) {
        // The cloud combo is read again so that versions are fetched from the server currently
        // selected there.
        val selectedCloudId = cloudIdCmb.getText()
        val selectedAppAlias = appAliasCmb.getText()
        val oldAppCfg = appCfg
        // A version belongs to one application, so none is chosen until the user picks one of
        // the new application's versions.
        appCfg = appCfg.copy(alias = selectedAppAlias, versionAlias = "")
        firePropertyChange(PROP_APP_CONFIG,oldAppCfg,appCfg)
        for(apprCloud <- MelvimexServer.getMelvimexInstance(selectedCloudId)) {
          SwtWidgets.runLongJob(panel,"Loading applications for server")({
            // list(selectedAppAlias) asks the server only for that application's versions.
            apprCloud.withVersionResource{ _.list(selectedAppAlias) }
          },{ (versions: Iterable[AppVersion]) =>
            verAliasCmb.setItems(versions.map(_.alias).toArray: _*)
          },{ SwtWidgets.declareControlState(panel,true) },
          {(exc) => SwtWidgets.declareControlState(panel,true)})
          // Loads the version list in the job the same way the cloud handler loads applications.
        }
      }
    })

    createNewAppBtn = new Button(panel,SWT.PUSH)
    createNewAppBtn.setText("New Application...")
    createNewAppBtn.setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,false))
    createNewAppBtn.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e:SelectionEvent) {
        val selectedCloudId = cloudIdCmb.getText()
        for(apprServer <- MelvimexServer.getMelvimexInstance(selectedCloudId)) {
          // The wizard uses the server chosen in the cloud combo; nothing opens when no instance
          // has that id.
          val wiz = new NewAppWizard(apprServer)
          val wizardDialog = new org.eclipse.jface.wizard.WizardDialog(panel.getShell(),wiz)
          // A cancelled wizard changes nothing.
          if(wizardDialog.open() == Window.OK) {
            for(app <- wiz.getApp) {
              val oldAppCfg = appCfg
              // Takes the new application's current version, and setSelectedConfig shows both
              // aliases as single-item lists before listeners hear of the change.
              appCfg = appCfg.copy(alias = app.alias, versionAlias = app.currentVersion.alias)
              setSelectedConfig(appCfg)
              firePropertyChange(PROP_APP_CONFIG,oldAppCfg,appCfg)
            }
          }
        }

      }
    })

    val versionAliasLabel = new Label(panel,SWT.NONE)
    versionAliasLabel.setText("Version Alias")
    verAliasCmb = new Combo(panel,SWT.READ_ONLY)
    verAliasCmb.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false))

    verAliasCmb.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(evt:SelectionEvent) {
        val selectedVerAlias = verAliasCmb.getText()
        val oldAppCfg = appCfg
        appCfg = appCfg.copy(versionAlias=selectedVerAlias)
        firePropertyChange(PROP_APP_CONFIG,oldAppCfg,appCfg)
      }
    })

    useGuestAppApiChk = new Button(panel,SWT.CHECK)
    gd = new GridData(SWT.FILL,SWT.FILL,true,false)
    gd.horizontalSpan=3
    useGuestAppApiChk.setLayoutData(gd)
    useGuestAppApiChk.setText("Use Guest App API")
    useGuestAppApiChk.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(evt:SelectionEvent) {
        val guestApiAllowed : Boolean = useGuestAppApiChk.getSelection()
        val oldAppCfg = appCfg
        // The flag mirrors the checkbox state at the moment of the click.
        appCfg = appCfg.copy(useGuestApi = guestApiAllowed)
        firePropertyChange(PROP_APP_CONFIG,oldAppCfg,appCfg)
      }
    })

    scriptsDirLabel = new Label(panel,SWT.NONE)
    scriptsDirLabel.setText("Database Scripts Directory")
    dbScriptsDir = new Text(panel,SWT.SINGLE | SWT.BORDER)
    dbScriptsDir.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false))
    browseScriptsBtn = new Button(panel,SWT.NONE)
    browseScriptsBtn.setText("Browse...")
    browseScriptsBtn.setLayoutData(new GridData(SWT.FILL,SWT.FILL,false,false))
    browseScriptsBtn.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(evt:SelectionEvent) {
        val promptResult = promptUserForDirectory(panel.getShell(),"Melvimex Provisioning Scripts","Select the folder containing the Melvimex provisioning scripts")
        // Cancelling, or picking anything but one existing folder, clears the field and sets the
        // config entry to None, so any earlier choice is dropped.
        val dbScriptsDirOpt = promptResult match {
          case None =>
            dbScriptsDir.setText("")
            None
          case Some(folder) =>
            // The portable form uses forward slashes whatever the OS, e.g. a folder db/scripts
            // under the project root is stored as "db/scripts".
            val scriptsPath = folder.getProjectRelativePath.toPortableString()
            dbScriptsDir.setText(scriptsPath)
            Some(scriptsPath)
        }

        val oldAppCfg = appCfg
        appCfg = appCfg.copy(dbScriptsDir = dbScriptsDirOpt)
        firePropertyChange(PROP_APP_CONFIG,oldAppCfg,appCfg)
      }
    })

    externalResourcesLabel = new Label(panel,SWT.NONE)
    externalResourcesLabel.setText("External Resources Directory")
    externalResourcesDir = new Text(panel, SWT.SINGLE | SWT.BORDER)
    externalResourcesDir.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false))
    browseExternalResourcesBtn = new Button(panel, SWT.NONE)
    browseExternalResourcesBtn.setText("Browse...")
    browseExternalResourcesBtn.setLayoutData(new GridData(SWT.FILL,SWT.FILL,false, false))
    browseExternalResourcesBtn.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(evt:SelectionEvent) {
        val promptResult = promptUserForDirectory(panel.getShell(),"External Resources Directory",
          "Select the folder containing external resources that should be placed alongside the war")
        // Handled like the scripts browser: None clears both the field and the config entry, and a
        // folder is stored as its project-relative portable path.
        val externalResourcesDirPath = promptResult match {
          case None =>
            externalResourcesDir.setText("")
            None
          case Some(folder) =>
            val folderPath = folder.getProjectRelativePath.toPortableString
            externalResourcesDir.setText(folderPath)
            Some(folderPath)
        }

        val oldAppCfg = appCfg
        appCfg = appCfg.copy(externalResourcesDir = externalResourcesDirPath)
        firePropertyChange(PROP_APP_CONFIG, oldAppCfg, appCfg)
      }

    })

    // Fills the controls only after every widget exists, since setSelectedConfig touches all of
    // them.
    loadData()
  }

  private def loadData() {
    // Runs from the constructor and again from loadFromProject, so the cloud list is rebuilt from
    // the servers known at each call.
    val melvimexClouds = MelvimexServer.listMelvimexInstances()
    val cloudIds : Array[String] = melvimexClouds.map { (apprServer) =>
      apprServer.getServer.getName
    }.toArray

    // Combo items are server names; setSelectedConfig matches the config's instanceId against
    // them.
    cloudIdCmb.setItems(cloudIds: _*)

    setSelectedConfig(appCfg)
    // setVisible alone keeps the grid cells, so hidden folder rows still take up blank space until
    // a project is attached.
    toggleDbScriptsVisibility(project.isDefined)
    toggleExternalResourcesVisibility(project.isDefined)
  }

  private def toggleDbScriptsVisibility(visible:Boolean) {
    scriptsDirLabel.setVisible(visible)
    dbScriptsDir.setVisible(visible)
    browseScriptsBtn.setVisible(visible)
  }

  private def toggleExternalResourcesVisibility(visible:Boolean) {
    externalResourcesDir.setVisible(visible)
    externalResourcesLabel.setVisible(visible)
    browseExternalResourcesBtn.setVisible(visible)
  }

  /**
   * Shows the panel's appCfg in the controls. If instanceId is not among the combo items, indexOf
   * gives -1, which Combo.select ignores, so the earlier selection stays.
   */
  private def setSelectedConfig(appConfig:MelvimexAppConfig) {
    cloudIdCmb.select(cloudIdCmb.getItems().indexOf(appCfg.instanceId))

    // The alias and version combos get just the stored value as their only item, e.g. alias "shop"
    // shows one entry "shop", and an empty versionAlias shows one empty entry. The full lists only
    // arrive when the user picks a cloud or an application.
    appAliasCmb.setItems(appCfg.alias)
    appAliasCmb.select(0)
    verAliasCmb.setItems(appCfg.versionAlias)
    verAliasCmb.select(0)
    useGuestAppApiChk.setSelection(appCfg.useGuestApi)
    // A None folder leaves the text field as it is rather than clearing it.
    appCfg.dbScriptsDir.foreach { scriptsDir =>
      dbScriptsDir.setText(scriptsDir)
    }
    appCfg.externalResourcesDir.foreach { externalResourcesDirPath =>
      externalResourcesDir.setText(externalResourcesDirPath)
    }
  }

  /**
   * Opens a modal tree of the project's folders and returns the single folder chosen.
   */
  private def promptUserForDirectory(shell:Shell, title:String, message:String) : Option[IFolder] = {
    val csd = new ElementTreeSelectionDialog(shell,new WorkbenchLabelProvider,new BaseWorkbenchContentProvider)
    csd.setMessage(message)
    // Without a project, the dialog gets no input and no initial selection.
    for(project <- project) {
      csd.setInitialSelections(project)
      csd.setInput(project)
    }

    csd.setTitle(title)
    csd.setBlockOnOpen(true)
    // Only IFolder elements pass the filter, so files are hidden and cannot be selected.
    csd.addFilter(new ViewerFilter() {
      def select(viewer:Viewer, parentElement:AnyRef, element:AnyRef) = {
        element match {
          case folder:IFolder => true
          case x => false
        }
      }
    })

    // setBlockOnOpen(true) makes open return only after the dialog closes, so the result read
    // below is final.
    csd.open()
    val result = csd.getResult
    // A single existing folder becomes Some. A folder that no longer exists gives None, and any
    // other result, such as several elements or none after cancelling, is logged at debug level
    // and also gives None.
    result match {

      case Array(folder:IFolder) => if(folder != null && folder.exists()) Some(folder) else None
      case x =>
        logger.debug("Received selection that was not a single element array containing a folder : " + x)
        None
    }
  }

  /**
   * Attaches the project and re-runs loadData so the folder rows appear and the dialog can browse
   * it. The Java project's package fragment roots are only logged, which changes nothing.
   */
  def loadFromProject(apprProj:MelvimexProject) {
    project=Option(apprProj.project)
    loadData()
    val javaProject : IJavaProject = JavaCore.create(apprProj.project)
    javaProject.getAllPackageFragmentRoots.foreach { (pfr:IPackageFragmentRoot) =>
      logger.info("Found package frament root kind" + pfr.getKind + " path " + pfr.getPath)

    }
  }

  /**
   * Writes the working config into the project before saving, so the save includes it; the result
   * is always true.
   */
  def storeToProject(apprProj:MelvimexProject) : Boolean = {
    apprProj.setConfig(appCfg)

    apprProj.save();
    true
  }
  
  /**
   * Returns a copy, so callers get the current config without sharing the panel's instance.
   */
  def getAppConfig = appCfg.copy()
}

object GeneralProjectPrefsPanel {
  /**
   * Property name under which every config change is fired, with the old and new config as values.
   */
  final val PROP_APP_CONFIG = "appConfig"
}

/*
 * An Eclipse server-wizard page that collects a Melvimex URL, username, password,
 * self-signed-certificate choice and tenant, then writes them to the server adapter. The List
 * Tenants button builds a DevPortalService from the typed values and fills the tenant combo in a
 * background job; the host validator and isValid decide when the page is complete. saveSettings
 * needs setServer to have run and a tenant fetch to have set dps, because it writes through
 * melvimexServer and logs in through dps.
 */
package com.melvimex.devtools.eclipse.ui

import java.util.Timer
import javax.net.ssl.SSLHandshakeException

import com.melvimex.devtools.deploy.{AuthCreds, DevPortalService, InvalidCredentialsException}
import com.melvimex.devtools.eclipse.server.MelvimexServer
import org.eclipse.jface.dialogs.IMessageProvider
import org.eclipse.swt.SWT
import org.eclipse.swt.events._
import org.eclipse.swt.layout.{GridData, GridLayout}
import org.eclipse.swt.widgets._
import org.eclipse.wst.server.core.IServerWorkingCopy
import org.eclipse.wst.server.ui.wizard.IWizardHandle

class MelvimexRuntimeComposite(parent: Composite, wizard: IWizardHandle) extends Composite(parent, SWT.NONE) {
  /**
   * server and melvimexServer stay null until setServer is called, so saveSettings must not run
   * before it.
   */
  private var server: IServerWorkingCopy = null
  private var melvimexServer: MelvimexServer = _
  /**
   * dps is assigned only inside the List Tenants job and is replaced on each fetch, so the login
   * in saveSettings uses the most recently fetched service.
   */
  private var dps: DevPortalService = _
  private var appsUrlText : Text = _
  private var usernameText : Text = _
  private var passwordText : Text = _
  private var allowSelfSignedCert : Button = _
  private var tenantList : Combo = _

  private val hostValidationTimer = new Timer("host validation")
  // Cancelling the timer when the page is disposed stops its thread from outliving the page.
  addDisposeListener(_ => hostValidationTimer.cancel())
  /**
   * hasErrors on this validator is one of the conditions in isValid, and WizardErrors receives
   * this page's wizard handle.
   */
  val hostValidator = new HostInputValidator(hostValidationTimer, 2000) with WizardErrors {
    override val wizard: IWizardHandle = MelvimexRuntimeComposite.this.wizard
  }

  wizard.setTitle("Melvimex Server")
  wizard.setDescription("Specify Melvimex configuration")
  // This must come after hostValidator is initialised, because createControl registers it as a
  // modify listener on the URL field.
  createControl()

  def setServer(server: IServerWorkingCopy): Unit = {
    this.server = server
    this.melvimexServer = server.getAdapter(classOf[MelvimexServer])
  }

  def createControl(): Unit = {
    val layout = new GridLayout
    // Each label spans both columns, so it sits on its own row above its input.
    layout.numColumns = 2
    this.setLayout(layout)
    this.setLayoutData(new GridData(GridData.FILL_BOTH))

    val appsUrlLabel = new Label(this, SWT.NONE)
    appsUrlLabel.setText("Melvimex URL:")
    var data = new GridData
    data.horizontalSpan = 2
    appsUrlLabel.setLayoutData(data)

    appsUrlText = new Text(this, SWT.BORDER)
    data = new GridData(GridData.FILL_HORIZONTAL)
    appsUrlText.setLayoutData(data)

    appsUrlText.addModifyListener(hostValidator)

    allowSelfSignedCert = new Button(this, SWT.CHECK)
    allowSelfSignedCert.setText("Allow Self Signed SSL Certificates")
    data = new GridData
    data.horizontalSpan = 2
    allowSelfSignedCert.setLayoutData(data)

    var label = new Label(this, SWT.NONE)
    label.setText("Username:")
    data = new GridData
    data.horizontalSpan = 2
    label.setLayoutData(data)

    usernameText = new Text(this, SWT.BORDER)
    data = new GridData(GridData.FILL_HORIZONTAL)
    usernameText.setLayoutData(data)
    usernameText.addModifyListener(new ModifyListener {
      def modifyText(e: ModifyEvent): Unit = {
        // Asks the wizard to refresh on every keystroke, so completeness is rechecked as the user
        // types.
        wizard.update()
      }
    })

    label = new Label(this, SWT.NONE)
    label.setText("Password:")
    data = new GridData
    data.horizontalSpan = 2
    label.setLayoutData(data)

    passwordText = new Text(this, SWT.BORDER|SWT.PASSWORD)
    data = new GridData(GridData.FILL_HORIZONTAL)
    passwordText.setLayoutData(data)
    passwordText.addModifyListener(new ModifyListener {
      def modifyText(e: ModifyEvent): Unit = {
        wizard.update()
      }
    })

    // actions for tenant list

    label = new Label(this, SWT.NONE)
    label.setText("Tenant")
    data = new GridData
    data.horizontalSpan = 2
    label.setLayoutData(data)

    tenantList = new Combo(this, SWT.READ_ONLY)
    // The combo stays disabled until a fetch returns at least one tenant.
    tenantList.setEnabled(false)
    val buttonLayout = new GridData
    buttonLayout.horizontalAlignment = SWT.FILL
    buttonLayout.grabExcessHorizontalSpace = true
    tenantList.setLayoutData(buttonLayout)
    tenantList.addSelectionListener(new SelectionAdapter {
      override def widgetSelected(e: SelectionEvent): Unit = {
        wizard.update()
      }
    })

    // end actions for tenant list

    // actions for list tenants

    val listTenantsBtn = new Button(this, SWT.PUSH)
    listTenantsBtn.setText("List Tenants")

    data = new GridData
    data.horizontalAlignment = GridData.END
    listTenantsBtn.setLayoutData(data)

    val comp = this
    listTenantsBtn.addSelectionListener(new SelectionAdapter {
      override def widgetSelected(e: SelectionEvent): Unit = {
        // todo: disable fields while fetching
        val (appsUrl, username, password, allowSelfSignedCerts) =
          (appsUrlText.getText(), usernameText.getText(), passwordText.getText(), allowSelfSignedCert.getSelection)

        tenantList.setEnabled(false)
        SwtWidgets.runLongJob[Iterable[String], Unit](comp, "Fetching Tenants")(
        {
          val creds = new AuthCreds("tempServer", username, password, "")
          // Certificate checking is strict unless the box is ticked, which is why the flag is
          // negated.
          dps = new DevPortalService(appsUrl, !allowSelfSignedCerts, creds)
          dps.listTenants(creds)
        },
        { tenants =>
          if (tenants.nonEmpty) {
            tenantList.setItems(tenants.toArray: _*)
            tenantList.setEnabled(true)
          } else {
            // An empty result clears the combo and leaves it disabled from the step above, so
            // isValid stays false.
            tenantList.removeAll()
          }
        },
        SwtWidgets.declareControlState(comp, enabled = true),
        {
          // A handshake failure gets this message only when self-signed certificates are
          // disallowed; with the box ticked it falls through to the generic case below.
          case ex: SSLHandshakeException if !allowSelfSignedCerts =>
            SwtWidgets.declareControlState(comp, enabled = true)
            wizard.setMessage("SSL Validation failed and self-signed certificates are not allowed.", IMessageProvider.ERROR)
          case authEx: InvalidCredentialsException =>
            SwtWidgets.declareControlState(comp, enabled = true)
            wizard.setMessage("The provided credentials are invalid.", IMessageProvider.ERROR)
          case x =>
            SwtWidgets.declareControlState(comp, enabled = true)
            wizard.setMessage(s"Unknown Error: ${x.getMessage}", IMessageProvider.ERROR)
        })
      }
    })
    // end actions for list tenants

    appsUrlText.forceFocus()
  }

  def isValid(): Boolean = {
    // do some light validation here
    val requiredFields = scala.List(
      appsUrlText.getText,
      usernameText.getText,
      passwordText.getText,
      // no selection counts as an empty tenant
      if (tenantList.getSelectionIndex >= 0) tenantList.getItem(tenantList.getSelectionIndex) else ""
    )
    // As an example, with no tenant chosen the selection index is -1, giving "" and therefore
    // false, even if the other fields are filled and the host is valid.
    requiredFields.forall(f => f != "") && !hostValidator.hasErrors
  }

  def saveSettings() = {
    // persist the settings here
    val (appsUrl, username, password, tenantAlias) =
      (appsUrlText.getText, usernameText.getText, passwordText.getText, tenantList.getItem(tenantList.getSelectionIndex))
    melvimexServer.setAppsUrl(appsUrl)
    melvimexServer.setUsername(username)
    melvimexServer.setPassword(password)
    melvimexServer.setTenantAlias(tenantAlias)
    // log in to store (override) the authentication token
    dps.login(new AuthCreds(server.getHost(), username, password, tenantAlias)).map { nt =>
      melvimexServer.setAuthToken(nt)
    }
  }
}

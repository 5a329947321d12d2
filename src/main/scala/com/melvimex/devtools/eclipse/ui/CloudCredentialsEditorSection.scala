package com.melvimex.devtools.eclipse.ui

import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import java.net.URL
import java.util.Timer
import javax.net.ssl.SSLHandshakeException

import com.melvimex.LogWriter
import com.melvimex.devtools.deploy.{AuthCreds, DevPortalService }
import com.melvimex.devtools.eclipse.server.{SaveServerAuthInfoCommand, MelvimexServer, MelvimexInstanceConfig}
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.jface.resource.{ImageDescriptor, JFaceResources, ImageRegistry, LocalResourceManager}
import org.eclipse.swt.SWT
import org.eclipse.swt.events.{SelectionEvent, SelectionAdapter }
import org.eclipse.swt.graphics.Image
import org.eclipse.swt.layout.{GridData, GridLayout}
import org.eclipse.swt.widgets.{Button, Combo, Composite, Control, Label, Text}
import org.eclipse.ui.IEditorInput
import org.eclipse.ui.forms.IMessageManager
import org.eclipse.ui.forms.widgets.{ExpandableComposite, Section}
import org.eclipse.wst.server.ui.editor.ServerEditorSection

import scala.util.control.NonFatal

class CloudCredentialsEditorSection extends ServerEditorSection with LogWriter {
	// Image store.
	val imageRegistry = new ImageRegistry(new LocalResourceManager(JFaceResources.getResources))

	// Server being edited
	var melvimexServer: MelvimexServer = _

	// UI elements
	var appsUrlLabel: Label = _
	var appsUrlText: Text = _
	var authUsernameLabel: Label = _
	var authUsernameText: Text = _
	var authPwdLabel: Label = _
	var authPwdText: Text = _
	var allowSelfSignedSslChk: Button = _
	var logInBtn: Button = _
	private var listTenantsBtn: Button = _
	private var tenantsList: Combo = _
	private var sessionTokenValue: Label = _
	private var sessionTokenLabel: Label = _

	private var listener: PropertyChangeListener = _

	private var updating = false

	override def createSection(parent: Composite): Unit = {
		super.createSection(parent)
		// register the ok and not ok images to the image registry
		imageRegistry.put("check", ImageDescriptor.createFromURL(this.getClass.getResource("/icons/check_green_16x16.png")))
		imageRegistry.put("x", ImageDescriptor.createFromURL(this.getClass.getResource("/icons/demote_16x16.png")))

		val toolkit = super.getFormToolkit(parent.getDisplay)
		val section = toolkit.createSection(parent, ExpandableComposite.TWISTIE |
			ExpandableComposite.FOCUS_TITLE |
			ExpandableComposite.EXPANDED |
			ExpandableComposite.TITLE_BAR | Section.DESCRIPTION)
		section.setText("Cloud Configuration")
		section.setDescription("Configuration for connecting to the Melvimex cloud")
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL))

		val composite = toolkit.createComposite(section)
		val layout = new GridLayout()
		// Every row must fill three cells: a label plus a field spanning two, or one control
		// spanning all three.
		layout.numColumns = 3
		layout.marginHeight = 5
		layout.marginWidth = 10
		layout.verticalSpacing = 5
		layout.horizontalSpacing = 15
		// bind it all together
		composite.setLayout(layout)
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL))
		toolkit.paintBordersFor(composite)
		section.setClient(composite)

		val msgMgr = getManagedForm.getForm.getMessageManager

		// the Apps URL input box + label
		appsUrlLabel = createLabel(toolkit, composite, "Melvimex URL")
		var gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false)
		appsUrlLabel.setLayoutData(gd)
		// the editable text box
		appsUrlText = toolkit.createText(composite, null, SWT.SINGLE)
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false)
		gd.widthHint = 75
		// span it across two columns so that it stretches
		gd.horizontalSpan = 2
		appsUrlText.setLayoutData(gd)
		val hostValidationTimer = new Timer("host validation")
		composite.addDisposeListener(_ => hostValidationTimer.cancel())
		val hostValidator = new HostInputValidator(hostValidationTimer, 2000) with MessageManagerErrors {
			override val messageManager: IMessageManager = msgMgr
		}
		appsUrlText.addModifyListener(hostValidator)

		// new row
		allowSelfSignedSslChk = toolkit.createButton(composite, "Allow Self Signed SSL Certificates", SWT.CHECK)
		gd = new GridData(SWT.FILL, SWT.LEFT, true, false)
		gd.widthHint = 75
		// span it across all three columns so that it stretches
		gd.horizontalSpan = 3
		allowSelfSignedSslChk.setLayoutData(gd)

		// new row
		// the Username input box + label
		authUsernameLabel = createLabel(toolkit, composite, "Username")
		var data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false)
		authUsernameLabel.setLayoutData(data)
		// the editable text box
		authUsernameText = toolkit.createText(composite, null, SWT.SINGLE)
		data = new GridData(SWT.FILL, SWT.CENTER, true, false)
		data.widthHint = 75
		data.horizontalSpan = 2
		authUsernameText.setLayoutData(data)

		// new row
		// the Password input box + label
		authPwdLabel = createLabel(toolkit, composite, "Password")
		data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false)
		authPwdLabel.setLayoutData(data)
		// the editable text box
		authPwdText = toolkit.createText(composite, null, SWT.PASSWORD)
		data = new GridData(SWT.FILL, SWT.CENTER, true, false)
		data.widthHint = 75
		data.horizontalSpan = 2
		authPwdText.setLayoutData(data)

		// new row
		// the Tenant input box + label
		val tenantLabel = createLabel(toolkit, composite, "Tenant")
		// Read-only, so the tenant can only come from a listing or the saved alias.
		tenantsList = new Combo(composite, SWT.READ_ONLY)
		val buttonLayout = new GridData()
		buttonLayout.horizontalAlignment = SWT.FILL
		buttonLayout.grabExcessHorizontalSpace = true
		tenantsList.setLayoutData(buttonLayout)
		this.listTenantsBtn = toolkit.createButton(composite, "List Tenants", SWT.PUSH)
		data = new GridData()
		data.horizontalAlignment = GridData.END
		listTenantsBtn.setLayoutData(data)

		listTenantsBtn.addSelectionListener(new SelectionAdapter() {
			override def widgetSelected(e: SelectionEvent): Unit = {
				// Widget values are read here on the UI thread, because SWT widgets may not be
				// touched from the background job. The failure handler uses these copies.
				val (username, pwd, allowSelfSigned, appsUrl) = (authUsernameText.getText, authPwdText.getText, allowSelfSignedSslChk.getSelection, appsUrlText.getText)
				val dps = getUIConfiguredDevPortalService()

				SwtWidgets.runLongJob(composite, "Fetching Tenants...")(
					workInThread = dps.listTenants(new AuthCreds("tempServer", username, pwd, "unknownTenant")),
					workInUI = (tenants: Iterable[String]) => {
						// An empty result clears the combo instead of selecting index 0 of
						// nothing.
						if (tenants.isEmpty) tenantsList.removeAll() else {
							tenantsList.setItems(tenants.toArray: _*)
							tenantsList.select(0)
						}
						assignControlStateOnAuthSuccess(composite)
						msgMgr.removeMessages(tenantsList)
						// This clears the same "selfSignedError" key that the failure handler
						// sets.
						msgMgr.removeMessage("selfSignedError", allowSelfSignedSslChk)
					},
					inTheEnd = {},
					onRunFailure = (exc: Throwable) => {
						assignControlStateOnAuthFailure(composite)

						exc match {
							// An SSL handshake failure is flagged against the checkbox only when
							// self-signed certificates are off. Every other non-fatal error is
							// just logged.
							case sslErr: SSLHandshakeException if !allowSelfSigned =>
								msgMgr.addMessage("selfSignedError", "Failed SSL validation, allow self signed certificates disabled ", appsUrl, org.eclipse.jface.dialogs.IMessageProvider.ERROR, allowSelfSignedSslChk)
							case NonFatal(e) => logger.warn("Received exception: " + e.getMessage)
						}
					}
				)
			}
		})

		// new row
		logInBtn = toolkit.createButton(composite, "Validate and Save Credentials", SWT.PUSH)
		data = new GridData()
		data.horizontalAlignment = GridData.END
		data.horizontalSpan = 3
		logInBtn.setLayoutData(data)
		// Stays disabled until a tenant listing succeeds.
		logInBtn.setEnabled(false)

		// new row
		// add a label to contain the session token retrieval result
		this.sessionTokenLabel = createLabel(toolkit, composite, "Credentials saved?")
		this.sessionTokenValue = createLabel(toolkit, composite, "")
		// determine which image we're going to display by default (e.g. we may have a token already)
		val img = if (melvimexServer.isAuthenticated) imageRegistry.get("check") else null
		specifyAuthenticationTokenInfo(img, melvimexServer.getAuthToken)
		data = new GridData()
		data.grabExcessHorizontalSpace = true
		data.horizontalSpan = 2
		data.horizontalIndent = 1
		sessionTokenValue.setLayoutData(data)


		// add required listeners
		logInBtn.addSelectionListener(new SelectionAdapter() {
			override def widgetSelected(e: SelectionEvent): Unit = {
				val (username, pwd, tenantAlias, allowSelfSignedSsl, appsUrl) = (
					authUsernameText.getText,
					authPwdText.getText,
					tenantsList.getText,
					allowSelfSignedSslChk.getSelection,
					appsUrlText.getText)

				val dps = getUIConfiguredDevPortalService()
				SwtWidgets.runLongJob(composite,
					"Retrieving security token")(
					dps.login(new AuthCreds("tempServerId", username, pwd, tenantAlias)),
					(sessionTokenOpt: Option[String]) => {
						// update the UI
						sessionTokenOpt.foreach(sessionToken => {
							// change the decoration to our pretty little green checkmark
							val img = if (sessionToken != null) imageRegistry.get("check") else null

							specifyAuthenticationTokenInfo(img, sessionToken)

							// While the save command executes, updating stays true, so any nested
							// save attempt made during execute is skipped rather than saving
							// again; it is reset even when the save fails.
							if (!updating) try {
								//then update the model with all the required data from the editor
								updating = true
								// The model is updated through the editor's command execution rather
								// than by setting fields on melvimexServer directly.
								execute(new SaveServerAuthInfoCommand(melvimexServer,
									new MelvimexInstanceConfig(
										melvimexServer.getInstanceId,
										new URL(appsUrl),
										username,
										pwd,
										tenantAlias,
										sessionToken,
										allowSelfSignedSsl)))
							} finally updating = false
						})
						assignControlStateOnAuthSuccess(composite)
					},
					inTheEnd = {},
					onRunFailure = (exc: Throwable) => {
						assignControlStateOnAuthFailure(composite)
					})
			}
		})
		initialize()
	}

	private def getUIConfiguredDevPortalService(): DevPortalService = {
		// The read-only combo's text is the selected tenant, or empty when none is selected.
		val tempCreds = new AuthCreds("tempServer", authUsernameText.getText, authPwdText.getText, tenantsList.getText)
		// The service gets the negation of the checkbox. Keep the saved-server variant below
		// negated the same way.
		new DevPortalService(appsUrlText.getText, !allowSelfSignedSslChk.getSelection, tempCreds)
	}

	private def getSavedServerDevPortalService(allowSelfSigned: Boolean): DevPortalService = {
		new DevPortalService(melvimexServer.getAppsUrl, !melvimexServer.allowSelfSignedSsl, melvimexServer.getAuthCreds)
	}

	override def init(site: org.eclipse.ui.IEditorSite, input: IEditorInput): Unit = {
		super.init(site, input)

		if (server != null) {
			// loadAdapter returns null when the server does not adapt to MelvimexServer.
			melvimexServer = server.loadAdapter(classOf[MelvimexServer], null).asInstanceOf[MelvimexServer]

			listener = new PropertyChangeListener() {
				def propertyChange(ev: PropertyChangeEvent) {
					ev.getPropertyName match {
						case "username" => authUsernameText.setText(ev.getNewValue.asInstanceOf[String])
						case "tenantAlias" => setSelectedTenant(ev.getNewValue.asInstanceOf[String])
						case "cloudUrl" => appsUrlText.setText(ev.getNewValue.asInstanceOf[String])
						case "authToken" => {
							val img = if (ev.getNewValue != null) imageRegistry.get("check") else null
							specifyAuthenticationTokenInfo(img, ev.getNewValue.asInstanceOf[String])
						}
						case another => logger.debug(s"Received another property name: $another")
					}
				}
			}
			server.addPropertyChangeListener(listener)
		}
	}

	override def doSave(monitor: IProgressMonitor): Unit = {
		// this method is called when the overall server editor's save button is pressed

		//write the server settings to the server so that future launches will have
		//access to them
		melvimexServer.setUsername(authUsernameText.getText)
		// The fields are copied into the server before super.doSave so that the save includes
		// them.
		melvimexServer.setPassword(authPwdText.getText)

		super.doSave(monitor)
	}

	private def createLabel(toolkit: org.eclipse.ui.forms.widgets.FormToolkit, parent: Composite, text: String): Label = {
		val label = toolkit.createLabel(parent, text)
		label.setForeground(toolkit.getColors.getColor("org.eclipse.ui.forms.TITLE"))
		label
	}

	def validate(): Unit = {
		logger.debug("Validating credentials section")
	}

	def initialize(): Unit = {
		// fill the fields from the server's saved values
		authUsernameText.setText(melvimexServer.getUsername)
		authPwdText.setText(melvimexServer.getPassword)
		if (melvimexServer.getAppsUrl == "") {
			// indicates the tentant has never been configured before, so we're gonna try something here
			val h = melvimexServer.getServer.getHost
			val guessedAppsUrl = s"https://apps.$h"
			appsUrlText.setText(guessedAppsUrl)
		} else {
			appsUrlText.setText(melvimexServer.getAppsUrl)
		}
		// A server that is already authenticated keeps its connection fields read-only until a
		// failed listing re-enables them.
		if (melvimexServer.isAuthenticated) {
			authUsernameText.setEnabled(false)
			authPwdText.setEnabled(false)
			allowSelfSignedSslChk.setEnabled(false)
			appsUrlText.setEnabled(false)
		}
		setSelectedTenant(melvimexServer.getTenantAlias)

		val img = if (melvimexServer.isAuthenticated) imageRegistry.get("check") else null
		specifyAuthenticationTokenInfo(img, melvimexServer.getAuthToken)
		allowSelfSignedSslChk.setSelection(melvimexServer.allowSelfSignedSsl)
	}

	private def setSelectedTenant(tenantAlias: String) {
		// Property changes can arrive before createSection has built the combo.
		if (tenantsList != null) {
			// This replaces all items with just this alias, so the combo holds one entry until
			// tenants are listed again.
			tenantsList.setItems(tenantAlias)
			tenantsList.select(0)
		}
	}

	override def dispose(): Unit = {
		if (server != null)
			// This removes the listener registered in init, under the same null check.
			server.removePropertyChangeListener(listener)
		imageRegistry.dispose()
	}

	/**
	 * Disables all children of the given control and then enables the controls that are relevant once authenticated.
	 * If the control is not a composite, it is disabled itself.
	 *
	 * @param ctrl the control whose children get their enabled state assigned
	 */
	def assignControlStateOnAuthSuccess(ctrl: Control): Unit = {
		// these are the controls that get enabled once authenticated
		val authSuccessArtifactStateSet: Set[Control] = Set(listTenantsBtn, tenantsList, logInBtn, sessionTokenLabel, sessionTokenValue)
		// Everything is disabled except the tenant, login and token controls. This locks the
		// connection fields once credentials work.
		assignControlState(ctrl, false, authSuccessArtifactStateSet)
	}

	def assignControlStateOnAuthFailure(ctrl: Control): Unit = {
		val authFailureArtifactStateSet: Set[Control] = Set(logInBtn)
		// The inverse of success: everything is enabled again except logInBtn, so saving needs a
		// fresh successful tenant listing.
		assignControlState(ctrl, true, authFailureArtifactStateSet)
	}

	/**
	 * Each child gets defaultEnabledState, then every control in controlStateSet gets the
	 * opposite. The set pass runs inside the child loop, so set members end opposite no matter
	 * where they sit. A composite with no children leaves everything untouched, and a
	 * non-composite ctrl ignores the set.
	 */
	def assignControlState(ctrl: Control, defaultEnabledState: Boolean, controlStateSet: Set[Control]): Unit = {
		val nonDefaultEnabledState = !defaultEnabledState
		ctrl match {
			case composite: Composite =>
				// each child gets the default state, the controls of the set get the opposite one
				composite.getChildren.foreach(child => {
					child.setEnabled(defaultEnabledState)
					controlStateSet.foreach((authArtifact: Control) => {
						authArtifact.setEnabled(nonDefaultEnabledState)
					})
				})
			case _ => ctrl.setEnabled(defaultEnabledState)
		}
	}

	/**
	 * Updates the token image to indicate whether or not there is an authentication token
	 *
	 * @param img the image to show
	 * @param tokenString the token
	 */
	private def specifyAuthenticationTokenInfo(img: Image, tokenString: String) {
		sessionTokenValue.setImage(img)
		// Resizes the label to the new image. A null image leaves it blank.
		sessionTokenValue.pack
	}
}

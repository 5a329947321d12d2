/*
 * Wizard page in the facet install flow that lets the user edit a Melvimex app config and hands
 * the result back through a shared holder. The factory supplies a ConfigHolder that starts from
 * the empty config. setConfig unpacks that holder, and createControl builds the prefs panel on the
 * config and ties page completion to its validity. transferStateToConfig then writes the panel's
 * config back into the same holder.
 */
package com.melvimex.devtools.eclipse.ui.project

import java.beans.{PropertyChangeEvent, PropertyChangeListener}

import com.melvimex.devtools.eclipse.MelvimexAppConfig
import org.eclipse.core.runtime.CoreException
import org.eclipse.swt.widgets.Composite
import org.eclipse.wst.common.project.facet.core.IActionConfigFactory
import org.eclipse.wst.common.project.facet.ui.AbstractFacetWizardPage

class CoreFacetInstallPage extends AbstractFacetWizardPage("Melvimex Core Configuration") {
  private var contentPanel:GeneralProjectPrefsPanel = _
  private var configHolder:ConfigHolder = _
  private var config: MelvimexAppConfig = _
  setTitle("Configure Melvimex App")
  setDescription("Configure new Melvimex Application")

  def createControl(parent: Composite): Unit = {
    // The panel is built from whatever config holds at this moment, which is null unless setConfig
    // ran first.
    this.contentPanel = new GeneralProjectPrefsPanel(parent, config)
    this.contentPanel.addPropertyChangeListener("appConfig", new PropertyChangeListener {
      override def propertyChange(evt: PropertyChangeEvent): Unit = {
        val propertyName = evt.getPropertyName
        propertyName match {
          case "appConfig" ⇒
            val appCfg = evt.getNewValue.asInstanceOf[MelvimexAppConfig]
            setPageComplete(appCfg.isValid)
        }
      }
    })
    setControl(contentPanel)
    // The page starts incomplete, so Finish stays blocked until the panel fires a valid appConfig.
    setPageComplete(false)
  }

  override def setConfig(config: AnyRef): Unit = {
    this.configHolder = config.asInstanceOf[ConfigHolder]
    this.config = configHolder.config
  }

  override def transferStateToConfig(): Unit = {
    // populate the config via the object passed to setConfig
    val newCfg = contentPanel.getAppConfig.copy()
    this.configHolder.config = newCfg
  }
}

class CoreFacetConfigFactory extends IActionConfigFactory {
  @throws(classOf[CoreException])
  override def create(): AnyRef = new ConfigHolder(MelvimexAppConfig.Empty)
}

// merely a container for config changes in the facet installation wizard
class ConfigHolder(var config:MelvimexAppConfig)

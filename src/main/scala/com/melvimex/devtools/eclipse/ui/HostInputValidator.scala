/*
 * Checks a URL typed into an SWT Text on each edit. A malformed or non-http(s) URL is reported at
 * once, while a well-formed one gets a delayed host lookup on the shared Timer. The lookup result
 * goes back to the UI thread, where the invalid.host error is cleared or added. Reporting is left
 * abstract: MessageManagerErrors sends it to a forms IMessageManager, and WizardErrors shows it
 * through a wizard handle.
 */
package com.melvimex.devtools.eclipse.ui

import org.eclipse.swt.events.{ModifyEvent, ModifyListener}
import org.eclipse.swt.widgets._
import java.net.{InetAddress, UnknownHostException, MalformedURLException, URL}
import java.util.{TimerTask, Timer}
import org.eclipse.jface.dialogs.IMessageProvider
import org.eclipse.ui.forms.IMessageManager
import org.eclipse.wst.server.ui.wizard.IWizardHandle

/**
 * Validates the URL typed into a text field; the host is resolved in the
 * background after validationDelay milliseconds without further edits.
 */
abstract class HostInputValidator(timer: Timer, val validationDelay : Int = 2000) extends ModifyListener {
  /**
   * Volatile because it is written from both the UI thread and the timer thread; it holds the
   * lookup that is still waiting to run, if any.
   */
  @volatile
  var validationTask : Option[TimerTask] = None

  override def modifyText(e: ModifyEvent): Unit = {
    val appsUrlText = e.getSource.asInstanceOf[Text]
    val display = appsUrlText.getDisplay()
    // Every message for this control is dropped first, so only errors about the current text
    // remain.
    clearErrors(appsUrlText)
    // Cancelling the pending lookup means only the last edit within validationDelay gets
    // resolved, and none when the text is no longer an http(s) URL; purge removes cancelled
    // tasks from the timer queue.
    validationTask.foreach(_.cancel())
    timer.purge()
    val urlStr = appsUrlText.getText
    try {
      val url = new URL(urlStr)
      if (url.getProtocol != "http" && url.getProtocol != "https") {
        addError("missing.protocol", "The Melvimex URL has to be an http or an https URL", urlStr, appsUrlText)
      } else {
        val task = new TimerTask {
          def run(): Unit = {
            try {
              // This DNS lookup blocks, so it runs on the timer thread and not the UI thread; only
              // UnknownHostException becomes an error.
              InetAddress.getByName(url.getHost())
              // SWT widgets may only be touched on their display's thread, so both outcomes are
              // posted through asyncExec.
              display.asyncExec(new Runnable() {
                override def run() {
                  clearErrors("invalid.host", appsUrlText)
                }
              })
            } catch {
              case uhe: UnknownHostException => {
                display.asyncExec(new Runnable() {
                  override def run() {
                    addError("invalid.host", "Invalid host : " + uhe.getMessage, urlStr, appsUrlText)
                  }
                })
              }
            }
            validationTask = None
          }
        }
        validationTask = Some(task)
        timer.schedule(task, validationDelay)

      }
    } catch {
      case ex: MalformedURLException => {
        addError("invalid.url", "Invalid URL : " + ex.getMessage, urlStr, appsUrlText)
      }
    }
  }

  def clearErrors(control: Control): Unit

  def clearErrors(key: String, control: Control): Unit

  def addError(key: String, message: String, value: String, control: Control): Unit
}

trait MessageManagerErrors {
  val messageManager: IMessageManager

  def clearErrors(control: Control) {
    messageManager.removeMessages(control)
  }

  def clearErrors(key: String, control: Control) {
    messageManager.removeMessage(key, control);
  }

  def addError(key: String, message: String, value: String, control: Control) {
    messageManager.addMessage(key, message, value, IMessageProvider.ERROR, control)
  }
}

trait WizardErrors {
  val wizard : IWizardHandle
  /**
   * Messages are kept by control, then by key; for example, adding invalid.url and invalid.host to
   * one Text shows both lines joined by a newline.
   */
  var errors: Map[Control, Map[String, String]] = Map()

  def clearErrors(control: Control) {
    errors -= control
    updateWizardErrors()
  }

  def clearErrors(key: String, control: Control) {
    val ctlErrors = errors.getOrElse(control, Map())
    // An empty inner map may stay behind, but allMessages flattens it away, so it adds no message.
    errors += (control -> (ctlErrors - key))
    updateWizardErrors()
  }

  def addError(key: String, message: String, value: String, control: Control) {
    val ctlErrors = errors.getOrElse(control, Map())
    errors += (control -> (ctlErrors + (key -> message)))
    updateWizardErrors()
  }

  private def allMessages = errors.values.flatMap(_.values)

  private def updateWizardErrors() {
    wizard.setMessage(allMessages.mkString("\n"), IMessageProvider.ERROR)
    wizard.update()
  }

  /**
   * True while any control still holds at least one message.
   */
  def hasErrors = allMessages.nonEmpty
}

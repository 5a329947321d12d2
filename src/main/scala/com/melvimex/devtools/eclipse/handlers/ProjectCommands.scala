/*
 * Runs deploy, version and debug-mode operations for one project against a remote version service.
 * Progress is reported through Eclipse SubMonitors, and report-card messages are printed to a
 * console stream. fullDeploy chains exportProject, then createNewAppVer if needed, then patch
 * through right-biased Either, so the first Left status ends the chain. Each single operation goes
 * through doTask, which checks cancellation and runs the step, by default in a future raced
 * against a cancel watchdog, before marking one unit of work. Every remote call reads the
 * project's current version alias, and createNewAppVer changes that alias, so the order of calls
 * decides which version later calls touch.
 */
package com.melvimex.devtools.eclipse.handlers

import java.io.File

import com.melvimex.LogWriter
import com.melvimex.devtools.deploy.VersionResource
import com.melvimex.devtools.eclipse.{MelvimexProject, EclipseProjectExporter}
import com.melvimex.devtools.messages.{ReportCard, VersionStage, StatusMessage}
import org.eclipse.core.runtime.{IStatus, SubMonitor, Status}
import org.eclipse.ui.console.MessageConsoleStream
import scala.concurrent.Await
import scala.concurrent.Future
import scala.concurrent.future
import scala.concurrent.promise
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.Failure
import scala.util.Success
import scala.concurrent.duration.Duration

/**
 * apprProj is read again on every call, so alias changes made by createNewAppVer show up at once
 * in msg and in later remote calls. msgs receives the printed report-card messages.
 * versionResource performs all remote operations.
 */
class ProjectCommands(val apprProj : MelvimexProject, val msgs:MessageConsoleStream, val versionResource: VersionResource) extends LogWriter {

  /**
   * Fetches the current version and picks a path by its stage. A Right report card becomes
   * OK_STATUS, and a Left status is logged and returned. If the version can't be fetched, an error
   * status is returned and no work is done.
   */
  def fullDeploy(monitor: SubMonitor): IStatus = {
    logger.debug(s"Performing a full deployment of melvimex project $apprProj")
    // Four units in total: one for fetching the version, and the rest for the chosen stage path.
    val subMon = SubMonitor.convert(monitor, 4)
    subMon.subTask(msg("Retrieving current application version"))
    versionResource.get(apprProj.getAlias, apprProj.getVersionAlias) match {
      case Some(appVersion) =>
        subMon.worked(1)
        val changeStageResult = appVersion.stage match {
          case VersionStage.Definition | VersionStage.Sandbox =>
            // Editable stages need only export and patch, so the remaining work is cut to two
            // units.
            subMon.setWorkRemaining(2)
            for {
              apprArchive <- exportProject(subMon.newChild(1)).right
              // finally deletes the temporary archive whether patch returns or throws. An archive
              // from a failed export has already been deleted inside exportProject.
              patchResult <- (try patch(subMon.newChild(1), apprArchive, VersionStage.Sandbox) finally apprArchive.delete()).right
            } yield patchResult

          case VersionStage.Published | VersionStage.Archived =>
            for {
              // Published or Archived versions are not patched directly. A new version is created
              // first, and because that switches apprProj to the new alias, the export and patch
              // below target the new version.
              newAppVersion <- createNewAppVer(subMon.newChild(1)).right
              apprArchive <- exportProject(subMon.newChild(1)).right
              patchResult <- (try patch(subMon, apprArchive, VersionStage.Sandbox) finally apprArchive.delete()).right
            } yield patchResult

          // A version in the middle of promotion is rejected without exporting or contacting the
          // service again.
          case VersionStage.Promoting =>
            Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
              msg("The application is currently being promoted, wait for the process to complete and try again")))

          // Any other stage is refused, and the message names it.
          case unhandledStage =>
            Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
              msg(s"Cannot deploy application version that is in a ${appVersion.stage} stage")))

        }
        changeStageResult match {
          case Right(reportCard) =>
            logger.debug(s"Full deployment of melvimex project $apprProj succeeded")
            Status.OK_STATUS

          case Left(errorStatus) =>
            // Statuses built in this class carry no exception, so only those from elsewhere add a
            // stack trace here.
            logger.error("Failed full deployment to melvimex", errorStatus.getException)
            errorStatus
        }
      case None =>
        new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
          msg("Failed to retrieve application version"))
    }
  }

  /**
   * Runs on the calling thread (runAsync = false), so no watchdog is used. On Right the caller
   * owns the temporary zip and must delete it. Every Left, including cancellation, deletes it
   * through the left.map below.
   */
  def exportProject(monitor: SubMonitor) : Either[IStatus, File] = {
    logger.debug(s"Performing melvimex project export $apprProj")
    val subMon = SubMonitor.convert(monitor, 1)
    // File.createTempFile rejects prefixes shorter than three characters. The file is created
    // before the cancellation check, and deleted when the export fails or is cancelled.
    val melvimexArchive = File.createTempFile(s"${apprProj.getAlias}_${apprProj.getVersionAlias}", ".zip")

    doTask(subMon, msg("Exporting Melvimex Archive"), runAsync = false) {
      val projectExporter = new EclipseProjectExporter(apprProj.project)
      // export reports success as a Boolean. A false result becomes an error status and does not
      // throw.
      if(projectExporter.export(melvimexArchive,null)) {
        logger.debug(s"Project export for $apprProj succeeded")
        Right(melvimexArchive)
      } else {
        logger.warn(s"Project export for failed for project $apprProj")
        Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
          msg("Failed export  application archive")))
      }
    }.left.map { status => melvimexArchive.delete(); status }
  }

  /**
   * Derives the next alias by adding one to the trailing digits. For example, "v3" becomes "v4",
   * "release9" becomes "release10", and "v007" becomes "v8" because toInt drops leading zeros. The
   * whole alias must match non-digits followed by digits. An alias such as "12" or "v1a" throws
   * MatchError, and digits beyond Int range throw NumberFormatException, and doTask rethrows both.
   */
  def createNewAppVer(monitor: SubMonitor): Either[IStatus, com.melvimex.devtools.messages.AppVersion] = {
    logger.debug(s"Creating new application version for project $apprProj")
    // Three units: two worked(1) calls inside the step, and the one doTask adds afterward.
    val subMon = SubMonitor.convert(monitor, 3)
    doTask(subMon, msg("Creating new application version Melvimex")) {
      val APP_VER_REGEX = "(\\D+)(\\d+)".r
      val APP_VER_REGEX(verName, verNum) = apprProj.getVersionAlias
      val newVerAlias = s"$verName${verNum.toInt + 1}"
      // fromVersion makes the new version a copy of the current one on the service side.
      val newVerCreated = versionResource.create(
        appAlias = apprProj.getAlias,
        appVerAlias = newVerAlias,
        appVerName = newVerAlias,
        fromVersion = Some(apprProj.getVersionAlias))
      subMon.worked(1)
      if (newVerCreated) {
        logger.debug(s"New version created, refreshing project $apprProj")
        subMon.subTask("Refreshing new version")
        val newVer = versionResource.get(apprProj.getAlias, newVerAlias)
        subMon.worked(1)
        newVer.map{ ver =>
          // The project switches to the new alias and is saved only after the new version is
          // fetched. If that fetch returns None, the version exists remotely but the project still
          // points at the old alias.
          apprProj.setVersionAlias(newVerAlias)
          apprProj.save()
          logger.debug(s"Successfully refreshed application version for project $apprProj")
          Right(ver)
        }.getOrElse{
          logger.debug(s"Failed to retrieve updated application version for project $apprProj")
          Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
            msg("Application version created but could not retrieve the new version")))
        }
      }
      else {
        logger.debug(s"Failed to create new application version project $apprProj")
        Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
          msg("Failed to create application version")))
      }
    }
  }

  /**
   * Sends the archive as the given stage. A service-level Left becomes an error status. A report
   * card that is not successful prints every section's messages and returns an error. A successful
   * card prints them and returns a copy with success = true.
   */
  def patch(monitor: SubMonitor, melvimexArchive: File, stage: VersionStage): Either[IStatus, ReportCard] ={
    logger.debug(s"Patching application version for project $apprProj")
    val subMon = SubMonitor.convert(monitor, 1)
    doTask(subMon, msg("Patching melvimex application")) {
      versionResource.patch(apprProj.getAlias, apprProj.getVersionAlias, melvimexArchive, stage) match {
        case Left(StatusMessage(typ, error)) =>
          Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
            msg(s"Failed to patch application version : $error")))

        case Right(reportCard@ReportCard(success, sections)) => {
          if (!reportCard.success) {
            printMessages(msg("Failed to patch application version"), msgs, sections flatMap (_.messages))
            Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
              msg("Failed to upload application version")))
          } else {
            printMessages(msg("Successfully uploaded archive "), msgs, sections flatMap (_.messages))
            Right(ReportCard(success = true, sections))
          }
        }
      }
    }
  }

  /**
   * Same shape as patch, but it calls uploadArchive, which takes no stage argument.
   */
  def upload(monitor: SubMonitor, melvimexArchive: File): Either[IStatus, ReportCard] = {
    logger.debug(s"Uploading file to version for project $apprProj")
    val subMon = SubMonitor.convert(monitor, 1)
    doTask(subMon, msg("Uploading archive to Melvimex")) {
      versionResource.uploadArchive(apprProj.getAlias, apprProj.getVersionAlias, melvimexArchive) match {
        case Left(StatusMessage(typ, errorMsg)) =>
          Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
            msg(s"Failed to upload application version : $errorMsg")))

        case Right(reportCard@ReportCard(success, sections)) =>
          if(!reportCard.success) {
            printMessages(msg("Failed to upload archive "), msgs, sections flatMap(_.messages))
            Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn", msg("Failed to upload application version " )))
          } else {
            printMessages(msg("Successfully uploaded archive "), msgs, sections flatMap(_.messages))
            Right(ReportCard(success = true, sections))
          }
      }
    }
  }

  /**
   * Unlike patch and upload, a failed promotion prints only the messages from sections whose own
   * success flag is false. A success prints all sections.
   */
  def promote(monitor: SubMonitor): Either[IStatus, ReportCard] = {
    logger.debug(s"Promoting application version for project $apprProj")
    val subMon = SubMonitor.convert(monitor, 1)
    doTask(subMon, msg("Promoting application ")) {
      versionResource.promote(apprProj.getAlias, apprProj.getVersionAlias) match {
        case Left(StatusMessage(typ, errorMsg)) =>
          Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
            msg(s"Failed to promote application version : $errorMsg")))

        case Right(reportCard @ReportCard(success, sections)) => {
          if (!reportCard.success) {
            printMessages(msg("Failed to promote application"), msgs, sections.filter(s => !s.success) flatMap (_.messages))
            Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
              msg("Failed to promote application version ")))
          } else {
            printMessages(msg("Successfully promoted application"), msgs, sections flatMap (_.messages))
            Right(ReportCard(success = true, sections))
          }
        }
      }
    }
  }

  /**
   * Mirrors promote, calling demote: failures print only the failing sections, and success prints
   * all of them.
   */
  def demote(monitor: SubMonitor): Either[IStatus, ReportCard] = {
    logger.debug(s"Demoting application version for project $apprProj")
    val subMon = SubMonitor.convert(monitor, 1)
    doTask(subMon, msg("Demoting application")) {
      versionResource.demote(apprProj.getAlias, apprProj.getVersionAlias) match {
        case Left(StatusMessage(typ, errorMsg)) =>
          Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
            msg(s"Failed to demote application version: $errorMsg")))

        case Right(reportCard@ReportCard(success, sections)) =>
          if (!reportCard.success) {
            printMessages(msg("Failed to demote application"), msgs, sections.filter(s => !s.success) flatMap (_.messages))
            Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
              msg("Failed to demote application version ")))
          } else {
            printMessages(msg("Successfully demoted application"), msgs, sections flatMap (_.messages))
            Right(ReportCard(success = true, sections))
          }
      }
    }
  }

  /**
   * Mirrors promote, calling startDebugMode on the service for the current alias and version
   * alias.
   */
  def startDebugMode(monitor: SubMonitor): Either[IStatus, ReportCard] = {
    logger.debug(s"startDebugMode application version for project $apprProj")
    val subMon = SubMonitor.convert(monitor, 1)
    doTask(subMon, msg("Debugging application")) {
      versionResource.startDebugMode(apprProj.getAlias, apprProj.getVersionAlias) match {
        case Left(StatusMessage(typ, errorMsg)) =>
          Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
            msg(s"Failed to startDebugMode application version: $errorMsg")))

        case Right(reportCard@ReportCard(success, sections)) =>
          if (!reportCard.success) {
            printMessages(msg("Failed to debug application"), msgs, sections.filter(s => !s.success) flatMap (_.messages))
            Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
              msg("Failed to startDebugMode application version ")))
          } else {
            printMessages(msg("Successfully started application in debug mode for"), msgs, sections flatMap (_.messages))
            Right(ReportCard(success = true, sections))
          }
      }
    }
  }

  /**
   * Mirrors startDebugMode, calling stopDebugMode instead.
   */
  def stopDebugMode(monitor: SubMonitor): Either[IStatus, ReportCard] = {
    logger.debug(s"stopDebugMode application version for project $apprProj")
    val subMon = SubMonitor.convert(monitor, 1)
    doTask(subMon, msg("Undebugging application")) {
      versionResource.stopDebugMode(apprProj.getAlias, apprProj.getVersionAlias) match {
        case Left(StatusMessage(typ, errorMsg)) =>
          Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
            msg(s"Failed to stopDebugMode application version: $errorMsg")))

        case Right(reportCard@ReportCard(success, sections)) =>
          if (!reportCard.success) {
            printMessages(msg("Failed to undebug application"), msgs, sections.filter(s => !s.success) flatMap (_.messages))
            Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
              msg("Failed to stopDebugMode application version ")))
          } else {
            printMessages(msg("Successfully stopped debug mode for"), msgs, sections flatMap (_.messages))
            Right(ReportCard(success = true, sections))
          }
      }
    }
  }

  /**
   * Returns the version as the service reports it. None becomes an error status, and nothing on
   * apprProj is changed.
   */
  def refresh(monitor: SubMonitor): Either[IStatus, com.melvimex.devtools.messages.AppVersion] ={
    logger.debug(s"Refreshing application version for project $apprProj")
    val subMon = SubMonitor.convert(monitor, 1)
    doTask(subMon, msg("Refreshing application")) {
      versionResource.refresh(apprProj.getAlias, apprProj.getVersionAlias) match {

        case Some(appVer) =>
          Right(appVer)

        case None =>
          Left(new Status(IStatus.ERROR, "MelvimexEclipsePlugIn",
            msg("Failed to refresh application version")))
      }
    }
  }

  /**
   * Appends the project's current target to a message. For example, "Patching melvimex
   * application" with alias "shop" and version alias "v2" gives "Patching melvimex application
   * shop/v2".
   */
  private def msg(msg: String) : String = s"$msg ${apprProj.getAlias}/${apprProj.getVersionAlias}"

  private def printMessages(title: String, msgs: MessageConsoleStream, messages: List[StatusMessage]) : Unit = {
    msgs.println(s"\n\n============================= $title =============================")
    // A null list prints only the title and the closing rule.
    if(messages != null) messages.foreach(m => msgs.println(s" * ${m.severity} : ${m.message} "))
    msgs.println(s"------------------------------------------------------------\n\n")
  }

  /**
   * Runs one step with cancellation support and marks one unit of work when it returns. An
   * exception from the step is rethrown, and then no work is marked.
   */
  private def doTask[T](monitor: SubMonitor, taskName: String, runAsync: Boolean = true)(projectStep: => Either[IStatus, T]) : Either[IStatus, T] = {
    monitor.subTask(taskName)
    monitor match {
      // If the monitor is already cancelled, the step never runs and no work is marked.
      case c if c.isCanceled =>
        Left(Status.CANCEL_STATUS)

      case _ =>
        val result =
          if(runAsync) {
            // Wrap the actual work in a future
            val work = future {
              projectStep
            }

            // Volatile because the watchdog thread reads it while the calling thread sets it after
            // the wait.
            @volatile var workFinished = false

            // Setup cancel watchdog
            val cancelListener = future {
              // Polls the monitor every CancelWatchdogWaitTimeMillis. Cancellation is noticed up
              // to about five seconds late, and the watchdog can keep sleeping up to five seconds
              // after the work ends.
              while (!monitor.isCanceled && !workFinished) {
                logger.debug("Sleeping cancel watch dog for 5 seconds..")
                Thread.sleep(ProjectCommands.CancelWatchdogWaitTimeMillis) //wait approximately 5 seconds
              }
              // Only the thrown exception matters to first. The Left returned here when the work
              // finished is never forwarded.
              if (monitor.isCanceled && !workFinished) {
                throw new Exception(s"Work cancelled while waiting for $taskName to complete")
              } else {
                Left(new Status(IStatus.OK, "MelvimexEclipsePlugIn",
                  msg("Work completed outside of cancel watchdog")))
              }
            }

            // The combined future completes with whichever comes first: the work's outcome or the
            // watchdog's failure.
            val combinedFuture = first(work, cancelListener)
            // Blocks the calling thread with no time limit until the combined future completes.
            val res = Await.ready(combinedFuture, Duration.Inf)
            // Tells the watchdog loop to stop. After a cancellation the work future keeps running,
            // and its later result is dropped.
            workFinished = true
            res.value match {
              case Some(Success(workResult)) =>
                workResult
              case Some(Failure(ex)) =>
                // The watchdog fails only when the monitor was cancelled; any other failure is the
                // step's own and is thrown on, as a step run on the calling thread would throw it.
                if (monitor.isCanceled) Left(Status.CANCEL_STATUS) else throw ex
              case None =>
                Left(new Status(IStatus.WARNING, "MelvimexEclipsePlugIn",
                  msg(s"Timed out waiting for $taskName to complete or be canceled")))
            }
          }
          else {
            projectStep
          }
        // Marked after any Left or Right result, including error statuses and the cancel status
        // from the watchdog.
        monitor.worked(1)
        result
    }
  }

  // Completes with the work's result or failure, or with the watchdog's failure, whichever comes first
  private def first[T](work: Future[T], watchDog: Future[T]): Future[T] = {
    // tryComplete and tryFailure are used because both futures may complete; only the first
    // completion takes effect.
    val p = promise[T]()
    work onComplete { p tryComplete _ }
    // onFailure ignores a successful watchdog result, so the watchdog can only end the wait by
    // throwing after a cancel.
    watchDog onFailure { case e => p tryFailure e }
    p.future
  }
}

object ProjectCommands {
  /**
   * Poll interval in milliseconds for the cancel watchdog in doTask.
   */
  final val CancelWatchdogWaitTimeMillis = 5000
}

/*
 * Wraps the portal's version endpoints for one token. Reads go through get, list and inDebugMode.
 * Every lifecycle call goes through report or sendArchive into answer, which turns status 200 into
 * a parsed ReportCard and anything else into an ERROR StatusMessage. path builds every version
 * URL, encoding both aliases with segment.
 */
package com.melvimex.devtools.deploy

import java.io.File
import java.net.http.HttpRequest

import com.melvimex.devtools.messages.{AppVersion, ReportCard, StatusMessage, VersionStage}
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.native.JsonMethods._

/**
 * The application versions of the tenant that token was issued for. The lifecycle calls give Left
 * when the portal refuses the request (unknown app or version, bad token) and Right with the
 * portal's report otherwise, a failed report included.
 */
class VersionResource(service: DevPortalService, token: String) {
  import DevPortalService._

  def get(app: String, ver: String): Option[AppVersion] = {
    val (status, body) = service.call("GET", path(app, ver), Some(token))
    if (status == 200) Some(appVersion(parse(body))) else None
  }

  def list(app: String): List[AppVersion] = {
    val (status, body) = service.call("GET", s"/api/apps/${segment(app)}/versions", Some(token))
    status match {
      case 200 => parse(body).children.map(appVersion)
      // A 404 means an unknown application and reads as no versions instead of an error.
      case 404 => Nil
      case _ => throw new DevPortalException(s"Failed to list versions of $app ($status): ${errorMessage(body)}")
    }
  }

  def create(appAlias: String, appVerAlias: String, appVerName: String, fromVersion: Option[String]): Boolean = {
    val (status, _) = service.call("POST", s"/api/apps/${segment(appAlias)}/versions", Some(token),
      ("alias" -> appVerAlias) ~ ("name" -> appVerName) ~ ("fromVersion" -> fromVersion))
    // Any 2xx counts as created; the body is ignored.
    status / 100 == 2
  }

  def patch(app: String, ver: String, archive: File, stage: VersionStage): Either[StatusMessage, ReportCard] =
    // The stage's toString is its name, such as Sandbox, and it is sent as the stage query
    // parameter.
    sendArchive(s"${path(app, ver)}/patch?stage=${segment(stage.toString)}", archive)

  def uploadArchive(app: String, ver: String, archive: File): Either[StatusMessage, ReportCard] =
    sendArchive(s"${path(app, ver)}/archive", archive)

  def promote(app: String, ver: String): Either[StatusMessage, ReportCard] = report(s"${path(app, ver)}/promote")

  def demote(app: String, ver: String): Either[StatusMessage, ReportCard] = report(s"${path(app, ver)}/demote")

  def startDebugMode(app: String, ver: String): Either[StatusMessage, ReportCard] = report(s"${path(app, ver)}/debug/start")

  def stopDebugMode(app: String, ver: String): Either[StatusMessage, ReportCard] = report(s"${path(app, ver)}/debug/stop")

  /**
   * Reads the version again from the portal.
   */
  def refresh(app: String, ver: String): Option[AppVersion] = get(app, ver)

  def inDebugMode(app: String, ver: String): Option[Boolean] = {
    val (status, body) = service.call("GET", s"${path(app, ver)}/debug", Some(token))
    // A 200 body must hold a boolean debug field; any other status gives None.
    if (status == 200) Some((parse(body) \ "debug").extract[Boolean]) else None
  }

  private def path(app: String, ver: String): String = s"/api/apps/${segment(app)}/versions/${segment(ver)}"

  private def sendArchive(path: String, archive: File): Either[StatusMessage, ReportCard] =
    // The archive is streamed from disk as the request body with the zip content type, in place of
    // JSON.
    answer(service.call("POST", path, Some(token), publisher = Some(HttpRequest.BodyPublishers.ofFile(archive.toPath)),
      contentType = "application/zip"))

  private def report(path: String): Either[StatusMessage, ReportCard] = answer(service.call("POST", path, Some(token)))

  private def answer(response: (Int, String)): Either[StatusMessage, ReportCard] = response match {
    // Only 200 is Right, so a 201 or 204 would come back Left; a 5xx never gets here because call
    // throws first.
    case (200, body) => Right(reportCard(parse(body)))
    case (_, body) => Left(StatusMessage("ERROR", errorMessage(body)))
  }
}

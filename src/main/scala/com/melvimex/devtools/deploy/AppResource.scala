/*
 * Wraps the portal's application endpoints for one session token. Each request goes through
 * DevPortalService.call, and the companion's parsers turn the JSON answers into App values;
 * nothing is cached between calls.
 */
package com.melvimex.devtools.deploy

import com.melvimex.devtools.messages.{App, StatusMessage}
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.native.JsonMethods._

/**
 * The applications of the tenant that token was issued for.
 */
class AppResource(service: DevPortalService, token: String) {
  import DevPortalService._

  def list(): List[App] = {
    val (status, body) = service.call("GET", "/api/apps", Some(token))
    // Any non-200 answer throws here; a 5xx never arrives because call has already thrown.
    if (status != 200) throw new DevPortalException(s"Failed to list applications ($status): ${errorMessage(body)}")
    parse(body).children.map(DevPortalService.app)
  }

  def get(alias: String): Option[App] = {
    val (status, body) = service.call("GET", s"/api/apps/${segment(alias)}", Some(token))
    // Any other status, whether 404 or a refused token, reads as no such application.
    if (status == 200) Some(DevPortalService.app(parse(body))) else None
  }

  /**
   * Right(HTTP status) when created, Left with the portal's message when refused.
   */
  def create(name: String, alias: String, description: Option[String]): Either[StatusMessage, Int] = {
    // A None description becomes JNothing, so the description field is left out of the JSON sent.
    val (status, body) = service.call("POST", "/api/apps", Some(token),
      ("name" -> name) ~ ("alias" -> alias) ~ ("description" -> description))
    if (status / 100 == 2) Right(status) else Left(StatusMessage("ERROR", errorMessage(body)))
  }
}

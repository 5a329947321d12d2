// A stand-in for the Melvimex developer portal, a server we cannot have: a small HTTP+JSON server on
// 127.0.0.1 with its state in memory, speaking the API that com.melvimex.devtools.deploy.DevPortalService calls.
package standin.portal

import java.io.ByteArrayInputStream
import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.native.JsonMethods._
import org.xml.sax.helpers.DefaultHandler

import scala.collection.mutable
import scala.util.Try

class PortalStandIn private (server: HttpServer, users: Map[String, (String, List[String])]) {
  import PortalStandIn._

  val port: Int = server.getAddress.getPort

  private implicit val formats: Formats = DefaultFormats

  private class Version(val alias: String, val name: String, var stage: String = "Definition", var url: String = "",
                        var archive: Option[Array[Byte]] = None, var debug: Boolean = false)
  private class AppEntry(val name: String, val alias: String, val description: String) {
    val versions = mutable.LinkedHashMap[String, Version]()
  }
  private case class Reply(status: Int, body: String, contentType: String = "application/json")

  // token -> (user, tenant); tenant -> app alias -> app. The server's one dispatcher thread is the
  // only one that touches them.
  private val sessions = mutable.Map[String, (String, String)]()
  private val apps = mutable.Map[String, mutable.LinkedHashMap[String, AppEntry]]()

  server.createContext("/", (ex: HttpExchange) => handle(ex))

  def stop(): Unit = server.stop(0)

  private def handle(ex: HttpExchange): Unit = {
    val segments = ex.getRequestURI.getRawPath.split("/").toList.filter(_.nonEmpty).map(URLDecoder.decode(_, "UTF-8"))
    val query = Option(ex.getRequestURI.getRawQuery).toList.flatMap(_.split("&")).map(_.split("=", 2))
      .collect { case Array(k, v) => URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v, "UTF-8") }.toMap
    val token = Option(ex.getRequestHeaders.getFirst("Authorization")).map(_.stripPrefix("Bearer ").trim)
    val body = ex.getRequestBody.readAllBytes()
    val reply = try route(ex.getRequestMethod, segments, query, token, body) catch {
      case e: Exception => error(500, e.toString)
    }
    val bytes = reply.body.getBytes(StandardCharsets.UTF_8)
    ex.getResponseHeaders.set("Content-Type", reply.contentType)
    ex.sendResponseHeaders(reply.status, if (bytes.isEmpty) -1 else bytes.length)
    ex.getResponseBody.write(bytes)
    ex.close()
  }

  private def route(method: String, path: List[String], query: Map[String, String], token: Option[String],
                    body: Array[Byte]): Reply = (method, path) match {
    case ("POST", List("api", "tenants")) =>
      val json = jsonOf(body)
      checkUser(json) match {
        case Some((_, tenants)) => ok(tenants)
        case None => error(401, "Invalid user name or password")
      }
    case ("POST", List("api", "login")) =>
      val json = jsonOf(body)
      val tenant = (json \ "tenant").extractOpt[String].getOrElse("")
      checkUser(json) match {
        case Some((user, tenants)) if tenants.contains(tenant) =>
          val newToken = UUID.randomUUID().toString
          sessions(newToken) = (user, tenant)
          ok("token" -> newToken)
        case Some((user, _)) => error(401, s"User $user has no tenant '$tenant'")
        case None => error(401, "Invalid user name or password")
      }
    case ("GET", List("apps", tenant, app, ver)) =>
      apps.get(tenant).flatMap(_.get(app)).flatMap(a => a.versions.get(ver).map(a -> _)) match {
        case Some((a, v)) if v.url.nonEmpty =>
          Reply(200, s"Melvimex application ${a.name} ($app), version $ver, stage ${v.stage}\n", "text/plain; charset=utf-8")
        case _ => Reply(404, "Not deployed\n", "text/plain; charset=utf-8")
      }
    case (_, "api" :: rest) =>
      token.flatMap(sessions.get) match {
        case Some((user, tenant)) => api(method, rest, query, user, tenant, body)
        case None => error(401, "Unknown session token")
      }
    case _ => error(404, s"No such resource: $method /${path.mkString("/")}")
  }

  private def api(method: String, path: List[String], query: Map[String, String], user: String, tenant: String,
                  body: Array[Byte]): Reply = {
    val tenantApps = apps.getOrElseUpdate(tenant, mutable.LinkedHashMap())
    lazy val json = jsonOf(body)
    (method, path) match {
      case ("GET", List("session")) => ok(("username" -> user) ~ ("tenant" -> tenant))
      case ("GET", List("apps")) => ok(JArray(tenantApps.values.toList.map(appJson(tenant, _))))
      case ("POST", List("apps")) =>
        val name = (json \ "name").extractOpt[String].getOrElse("")
        val alias = (json \ "alias").extractOpt[String].getOrElse("")
        if (name.isEmpty || alias.isEmpty) error(400, "An application needs a name and an alias")
        else if (tenantApps.contains(alias)) error(409, s"An application with alias '$alias' already exists")
        else {
          val app = new AppEntry(name, alias, (json \ "description").extractOpt[String].getOrElse(""))
          app.versions("v1") = new Version("v1", "v1")
          tenantApps(alias) = app
          Reply(201, compact(render(appJson(tenant, app))))
        }
      case (_, "apps" :: alias :: rest) =>
        tenantApps.get(alias) match {
          case None => error(404, s"No application '$alias'")
          case Some(app) => (method, rest) match {
            case ("GET", Nil) => ok(appJson(tenant, app))
            case ("GET", List("versions")) => ok(JArray(app.versions.values.toList.map(versionJson(app, _))))
            case ("POST", List("versions")) => createVersion(app, json)
            case (_, "versions" :: ver :: action) =>
              app.versions.get(ver) match {
                case None => error(404, s"No version '$ver' in application '$alias'")
                case Some(v) => versionAction(method, action, query, tenant, app, v, body)
              }
            case _ => error(404, s"No such resource: $method /api/${path.mkString("/")}")
          }
        }
      case _ => error(404, s"No such resource: $method /api/${path.mkString("/")}")
    }
  }

  private def createVersion(app: AppEntry, json: JValue): Reply = {
    val alias = (json \ "alias").extractOpt[String].getOrElse("")
    val from = (json \ "fromVersion").extractOpt[String]
    if (alias.isEmpty) error(400, "A version needs an alias")
    else if (app.versions.contains(alias)) error(409, s"Version '$alias' already exists in application '${app.alias}'")
    else if (from.exists(f => !app.versions.contains(f))) error(404, s"No version '${from.get}' in application '${app.alias}' to create '$alias' from")
    else {
      val v = new Version(alias, (json \ "name").extractOpt[String].getOrElse(alias))
      v.archive = from.flatMap(app.versions(_).archive)
      app.versions(alias) = v
      Reply(201, compact(render(versionJson(app, v))))
    }
  }

  private def versionAction(method: String, action: List[String], query: Map[String, String], tenant: String,
                            app: AppEntry, v: Version, body: Array[Byte]): Reply = {
    def url = s"http://127.0.0.1:$port/apps/$tenant/${app.alias}/${v.alias}/"
    (method, action) match {
      case ("GET", Nil) => ok(versionJson(app, v))
      case ("GET", List("debug")) => ok("debug" -> v.debug)
      case ("POST", List("archive")) =>
        val sections = checkArchive(body)
        if (sections.forall(_._2)) v.archive = Some(body)
        report(sections)
      case ("POST", List("patch")) =>
        query.get("stage").filter(Stages.contains) match {
          case None => error(400, s"Unknown stage '${query.getOrElse("stage", "")}'")
          case Some(stage) =>
            val sections = checkArchive(body)
            if (!sections.forall(_._2)) report(sections)
            else {
              v.archive = Some(body)
              v.stage = stage
              v.url = url
              report(sections :+ (("Deployment", true, s"Version ${v.alias} is now in stage $stage at ${v.url}")))
            }
        }
      case ("POST", List("promote")) =>
        if ((v.stage == "Definition" || v.stage == "Sandbox") && v.archive.isDefined) {
          val from = v.stage
          v.stage = "Published"
          v.url = url
          report(List(("Promote", true, s"Version ${v.alias} promoted from stage $from to stage Published")))
        } else if (v.archive.isEmpty) refused("Promote", s"Version ${v.alias} in stage ${v.stage} has no archive to promote")
        else refused("Promote", s"Cannot promote version ${v.alias} from stage ${v.stage}")
      case ("POST", List("demote")) =>
        v.stage match {
          case "Published" =>
            v.stage = "Sandbox"
            report(List(("Demote", true, s"Version ${v.alias} demoted from stage Published to stage Sandbox")))
          case "Sandbox" =>
            v.stage = "Definition"
            v.url = ""
            v.debug = false
            report(List(("Demote", true, s"Version ${v.alias} demoted from stage Sandbox to stage Definition")))
          case other => refused("Demote", s"Cannot demote version ${v.alias} from stage $other")
        }
      case ("POST", List("debug", "start")) =>
        if (v.stage == "Sandbox" || v.stage == "Published") {
          v.debug = true
          report(List(("Debug", true, s"Version ${v.alias} in stage ${v.stage} is now in debug mode")))
        } else refused("Debug", s"Cannot debug version ${v.alias} in stage ${v.stage}")
      case ("POST", List("debug", "stop")) =>
        if (v.debug) {
          v.debug = false
          report(List(("Debug", true, s"Version ${v.alias} in stage ${v.stage} is no longer in debug mode")))
        } else refused("Debug", s"Version ${v.alias} in stage ${v.stage} is not in debug mode")
      case _ => error(404, s"No such resource: $method ${action.mkString("/")} on version ${v.alias}")
    }
  }

  /**
   * The archive's checks as (section, success, message): readable zip, manifest, war.
   */
  private def checkArchive(archive: Array[Byte]): List[(String, Boolean, String)] = {
    readZip(archive) match {
      case None => List(("Archive", false, "The archive is not a readable zip file"))
      case Some(entries) =>
        val manifest = entries.find { case (name, _) => name.endsWith(".xml") && !name.contains("/") } match {
          case None => ("Manifest", false, "The archive has no manifest (.xml entry)")
          case Some((name, bytes)) =>
            if (Try(xmlParser().parse(new ByteArrayInputStream(bytes))).isSuccess)
              ("Manifest", true, s"Manifest $name is well-formed XML")
            else ("Manifest", false, s"Manifest $name is not well-formed XML")
        }
        val war = entries.find(_._1.endsWith(".war")) match {
          case None => ("War", false, "The archive has no .war entry")
          case Some((name, bytes)) =>
            if (readZip(bytes).isDefined) ("War", true, s"War $name is readable")
            else ("War", false, s"War $name is not a readable zip file")
        }
        List(("Archive", true, s"The archive holds ${entries.size} entries"), manifest, war)
    }
  }

  // A parser that throws on malformed XML without printing it on standard error.
  private def xmlParser() = {
    val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    builder.setErrorHandler(new DefaultHandler)
    builder
  }

  // The entries (name, content) of a zip, or None when it is not a zip with at least one entry.
  private def readZip(bytes: Array[Byte]): Option[List[(String, Array[Byte])]] = Try {
    val in = new ZipInputStream(new ByteArrayInputStream(bytes))
    try Iterator.continually(in.getNextEntry).takeWhile(_ != null).map(e => e.getName -> in.readAllBytes()).toList
    finally in.close()
  }.toOption.filter(_.nonEmpty)

  private def appJson(tenant: String, app: AppEntry): JValue =
    ("name" -> app.name) ~ ("alias" -> app.alias) ~ ("description" -> app.description) ~ ("tenant" -> tenant) ~
      ("databaseModelType" -> "None") ~ ("userInterfaceType" -> "Web") ~ ("pipelineMode" -> "Manual") ~
      ("applicationServices" -> JArray(Nil)) ~ ("currentVersion" -> versionJson(app, app.versions.values.last))

  private def versionJson(app: AppEntry, v: Version): JValue =
    ("alias" -> v.alias) ~ ("name" -> v.name) ~ ("stage" -> v.stage) ~ ("url" -> v.url) ~
      ("applicationRef" -> app.alias) ~ ("debug" -> v.debug) ~ ("hasArchive" -> v.archive.isDefined)

  private def report(sections: List[(String, Boolean, String)]): Reply = ok(
    ("success" -> sections.forall(_._2)) ~ ("sections" -> JArray(sections.map { case (name, success, message) =>
      ("name" -> name) ~ ("success" -> success) ~
        ("messages" -> JArray(List(("severity" -> (if (success) "INFO" else "ERROR")) ~ ("message" -> message))))
    })))

  private def refused(section: String, message: String): Reply = report(List((section, false, message)))

  private def checkUser(json: JValue): Option[(String, List[String])] = {
    val name = (json \ "username").extractOpt[String].getOrElse("")
    val password = (json \ "password").extractOpt[String].getOrElse("")
    users.get(name).collect { case (pw, tenants) if pw == password => (name, tenants) }
  }

  private def jsonOf(body: Array[Byte]): JValue = parse(new String(body, StandardCharsets.UTF_8))

  private def ok(json: JValue): Reply = Reply(200, compact(render(json)))

  private def error(status: Int, message: String): Reply = Reply(status, compact(render("message" -> message)))
}

object PortalStandIn {
  private val Stages = Set("Definition", "Sandbox", "Published", "Archived", "Promoting")

  /**
   * Starts the stand-in on 127.0.0.1:port (0 picks a free port) with users given as
   * name:password:tenant[,tenant].
   */
  def start(port: Int, users: Seq[String]): PortalStandIn = {
    val userMap = users.map { u =>
      val Array(name, password, tenants) = u.split(":", 3)
      name -> ((password, tenants.split(",").toList.filter(_.nonEmpty)))
    }.toMap
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    val standIn = new PortalStandIn(server, userMap)
    server.start()
    println(s"Melvimex portal stand-in listening on http://127.0.0.1:${standIn.port}")
    standIn
  }

  def main(args: Array[String]): Unit = {
    if (args.isEmpty) {
      System.err.println("usage: PortalStandIn <port> <name:password:tenant[,tenant]> ...")
      sys.exit(2)
    }
    start(args(0).toInt, args.tail)
  }
}

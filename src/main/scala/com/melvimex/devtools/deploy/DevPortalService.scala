/*
 * Talks to the developer portal through one HttpClient built at construction, and every request
 * passes through call. call returns the status and the body, and turns transport errors and 5xx
 * answers into exceptions. login trades credentials for a token. withApp and withVersion get a
 * token per instance id through tokenFor, keep it in a shared TrieMap and hand the work a resource
 * bound to it. The companion holds the JSON formats and the parsers and path helpers that those
 * resources import.
 */
package com.melvimex.devtools.deploy

import java.io.IOException
import java.net.{Socket, URI, URLEncoder}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.security.cert.X509Certificate
import java.time.Duration
import javax.net.ssl.{SSLContext, SSLEngine, SSLHandshakeException, TrustManager, X509ExtendedTrustManager}

import com.melvimex.LogWriter
import com.melvimex.devtools.messages._
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.native.JsonMethods._

import scala.collection.concurrent.TrieMap
import scala.util.Try

/**
 * HTTP+JSON client of the Melvimex developer portal at appsUrl. Calls carry the session token in an
 * "Authorization: Bearer" header. A call that cannot be made, or that the portal answers with a 5xx,
 * throws DevPortalException; an SSL handshake failure is thrown as it is, so callers can tell it apart.
 */
class DevPortalService(val appsUrl: String, val verifyCertificates: Boolean, val creds: AuthCreds) extends LogWriter {
  import DevPortalService._

  private val http: HttpClient = {
    val builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(30))
    // The trust-all context is installed only when verification is off; otherwise the client keeps
    // its default SSL setup.
    if (!verifyCertificates) builder.sslContext(trustAllContext())
    builder.build()
  }

  // Session tokens by instance id, from the logins made by withApp and withVersion.
  private val tokens = TrieMap[String, String]()

  def listTenants(creds: AuthCreds): List[String] = {
    // The creds parameter shadows the service's own creds here and in login, so these calls can
    // try credentials other than the ones tokenFor uses.
    val (status, body) = call("POST", "/api/tenants", None, ("username" -> creds.username) ~ ("password" -> creds.password))
    status match {
      case 200 => parse(body).extract[List[String]]
      // 401 and 403 get their own exception so callers can ask for credentials again; 5xx has
      // already thrown inside call.
      case 401 | 403 => throw new InvalidCredentialsException(errorMessage(body))
      case _ => throw new DevPortalException(s"Failed to list tenants ($status): ${errorMessage(body)}")
    }
  }

  def login(creds: AuthCreds): Option[String] = {
    val (status, body) = call("POST", "/api/login", None,
      ("username" -> creds.username) ~ ("password" -> creds.password) ~ ("tenant" -> creds.tenantAlias))
    if (status == 200) Some((parse(body) \ "token").extract[String])
    else {
      logger.debug(s"Login of ${creds.username} to ${creds.tenantAlias} refused ($status): ${errorMessage(body)}")
      None
    }
  }

  def app(token: String): AppResource = {
    // A dead token fails here, before any app call; version builds its resource without this
    // check.
    val (status, body) = call("GET", "/api/session", Some(token))
    if (status != 200) throw new DevPortalException(s"Invalid session token: ${errorMessage(body)}")
    new AppResource(this, token)
  }

  def version(token: String): VersionResource = new VersionResource(this, token)

  def withApp[T](instanceId: String)(work: AppResource => T): T = work(new AppResource(this, tokenFor(instanceId)))

  def withVersion[T](instanceId: String)(work: VersionResource => T): T = work(new VersionResource(this, tokenFor(instanceId)))

  /**
   * The login runs only when no token is stored under instanceId. A refused login throws before
   * anything is stored, so a later call tries again. A stored token is reused for the life of the
   * service, and the login always uses the service's own creds, whatever the id.
   */
  private def tokenFor(instanceId: String): String = tokens.getOrElseUpdate(instanceId,
    login(creds).getOrElse(throw new InvalidCredentialsException(s"The portal refused the login of ${creds.username} to ${creds.tenantAlias}")))

  /**
   * Sends one request and gives back the status code and the body; path is appended to appsUrl.
   */
  private[deploy] def call(method: String, path: String, token: Option[String], json: JValue = JNothing,
                           publisher: Option[HttpRequest.BodyPublisher] = None,
                           contentType: String = "application/json"): (Int, String) = {
    // A publisher wins over json; with neither, the request goes without a body, as the GET calls
    // do.
    val body = publisher.getOrElse(
      if (json == JNothing) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(compact(render(json))))
    val request = HttpRequest.newBuilder(URI.create(appsUrl.stripSuffix("/") + path))
      .method(method, body).header("Content-Type", contentType)
    token.foreach(t => request.header("Authorization", s"Bearer $t"))
    val response = try http.send(request.build(), HttpResponse.BodyHandlers.ofString()) catch {
      // SSLHandshakeException is itself an IOException, so this case must stay first or it would
      // be wrapped like any other network failure.
      case e: SSLHandshakeException => throw e
      case e: IOException => throw new DevPortalException(s"Cannot reach the portal at $appsUrl: $e", e)
    }
    // Only 5xx throws; 4xx answers come back so that each caller decides what its refusals mean.
    if (response.statusCode >= 500)
      throw new DevPortalException(s"The portal failed on $method $path (${response.statusCode}): ${errorMessage(response.body)}")
    (response.statusCode, response.body)
  }
}

object DevPortalService {
  private[deploy] implicit val formats: Formats = DefaultFormats

  /**
   * URLEncoder encodes for forms, where a space becomes a plus sign. A literal plus is already
   * encoded as %2B, so the replace only affects spaces: a+b c becomes a%2Bb+c, then a%2Bb%20c.
   */
  private[deploy] def segment(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

  /**
   * An empty or non-JSON body, or one without a string message field, is returned as it is.
   */
  private[deploy] def errorMessage(body: String): String = Try((parse(body) \ "message").extract[String]).getOrElse(body)

  /**
   * The stage must match a VersionStage name exactly or fromName throws; a missing field makes
   * extract throw.
   */
  private[deploy] def appVersion(j: JValue): AppVersion = AppVersion((j \ "alias").extract[String],
    VersionStage.fromName((j \ "stage").extract[String]), (j \ "url").extract[String], (j \ "applicationRef").extract[String])

  private[deploy] def app(j: JValue): App = App((j \ "name").extract[String], (j \ "alias").extract[String],
    (j \ "description").extract[String], (j \ "databaseModelType").extract[String],
    (j \ "userInterfaceType").extract[String], (j \ "pipelineMode").extract[String],
    (j \ "applicationServices").extract[List[String]], appVersion(j \ "currentVersion"))

  private[deploy] def reportCard(j: JValue): ReportCard = j.extract[ReportCard]

  // Trusts every certificate and skips the host name check, for portals with self-signed certificates.
  private def trustAllContext(): SSLContext = {
    val trustAll = new X509ExtendedTrustManager {
      def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
      def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
      def checkClientTrusted(chain: Array[X509Certificate], authType: String, socket: Socket): Unit = ()
      def checkServerTrusted(chain: Array[X509Certificate], authType: String, socket: Socket): Unit = ()
      def checkClientTrusted(chain: Array[X509Certificate], authType: String, engine: SSLEngine): Unit = ()
      def checkServerTrusted(chain: Array[X509Certificate], authType: String, engine: SSLEngine): Unit = ()
      def getAcceptedIssuers: Array[X509Certificate] = Array.empty
    }
    val context = SSLContext.getInstance("TLS")
    context.init(null, Array[TrustManager](trustAll), null)
    context
  }
}

// Stand-in for the Eclipse IDE (not the real product): the part of the host that reads the
// plug-in's META-INF/MANIFEST.MF and plugin.xml, keeps the workspace folder, starts the activator
// once and creates the contributed classes, as the Eclipse runtime would.
package standin

import java.io.{File, FileInputStream, FileOutputStream}
import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.net.URL
import java.util.Properties
import java.util.jar.Manifest
import javax.xml.parsers.DocumentBuilderFactory

import org.eclipse.core.internal.runtime.AdapterManager
import org.eclipse.core.runtime.IAdapterFactory
import org.osgi.framework.{Bundle, BundleContext}
import org.w3c.dom.Element

object Host {
  final val PluginId = "melvimex-eclipse-plugin"

  @volatile private var workspace: File = _
  private var activator: AnyRef = _
  private var listenersOfOpen: List[() => Unit] = Nil

  /** The workspace folder (-data). */
  def workspaceDir: File = {
    if (workspace == null) open(new File(sys.props.getOrElse("melvimex.workspace", "workspace")))
    workspace
  }

  def metadataDir: File = { val d = new File(workspaceDir, ".metadata"); d.mkdirs(); d }

  /** Parts of the host that cache workspace state register here, to be reset when another workspace opens. */
  def onOpen(reset: () => Unit): Unit = synchronized { listenersOfOpen ::= reset }

  /** Opens a workspace folder and starts the plug-in (once per process). */
  def open(dir: File): Unit = synchronized {
    workspace = dir.getAbsoluteFile
    workspace.mkdirs()
    listenersOfOpen.foreach(_())
    startPlugin()
  }

  /** Adapter factories are registered once, before the activator starts; startup classes run once, after it. */
  private lazy val adapterFactories: Unit =
    for (f <- extensions("org.eclipse.core.runtime.adapters"); factory <- children(f, "factory")) {
      val instance = create[IAdapterFactory](factory.getAttribute("class"))
      AdapterManager.getDefault.registerAdapters(instance, Class.forName(factory.getAttribute("adaptableType")))
    }
  private lazy val startups: Unit =
    for (e <- extensions("org.eclipse.ui.startup"); s <- children(e, "startup"))
      create[org.eclipse.ui.IStartup](s.getAttribute("class")).earlyStartup()

  private def startPlugin(): Unit = if (activator == null) {
    adapterFactories
    activator = create[AnyRef](manifest.getMainAttributes.getValue("Bundle-Activator"))
    activator.getClass.getMethod("start", classOf[BundleContext]).invoke(activator, bundleContext)
    startups
  }

  def stopPlugin(): Unit = synchronized {
    if (activator != null) {
      activator.getClass.getMethod("stop", classOf[BundleContext]).invoke(activator, bundleContext)
      activator = null
    }
  }

  // --- the plug-in's bundle: its manifest and plugin.xml, found beside each other on the class path

  private lazy val manifestUrl: URL = {
    import scala.collection.JavaConverters._
    Host.getClass.getClassLoader.getResources("META-INF/MANIFEST.MF").asScala.find { u =>
      val in = u.openStream()
      try Option(new Manifest(in).getMainAttributes.getValue("Bundle-SymbolicName")).exists(_.startsWith(PluginId))
      finally in.close()
    }.getOrElse(sys.error(s"No bundle $PluginId on the class path"))
  }

  lazy val manifest: Manifest = { val in = manifestUrl.openStream(); try new Manifest(in) finally in.close() }

  /** The bundle's root, the folder or jar holding META-INF/MANIFEST.MF. */
  lazy val bundleRoot: String = manifestUrl.toString.stripSuffix("META-INF/MANIFEST.MF")

  lazy val pluginXml: Element = {
    val in = new URL(bundleRoot + "plugin.xml").openStream()
    try DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement
    finally in.close()
  }

  def extensions(point: String): Seq[Element] =
    children(pluginXml, "extension").filter(_.getAttribute("point") == point)

  def children(e: Element, name: String): Seq[Element] = {
    val nodes = e.getChildNodes
    (0 until nodes.getLength).map(nodes.item).collect { case c: Element if c.getTagName == name => c }
  }

  /** Every element below the extensions of a point, at any depth, with the given tag. */
  def elements(point: String, tag: String): Seq[Element] = extensions(point).flatMap(byTag(_, tag))

  private def byTag(e: Element, tag: String): Seq[Element] = {
    val nodes = e.getElementsByTagName(tag)
    (0 until nodes.getLength).map(nodes.item(_).asInstanceOf[Element])
  }

  /** The elements with the tag in an XML file; none when there is no file yet. */
  def elementsIn(file: File, tag: String): Seq[Element] =
    if (!file.isFile) Nil else byTag(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement, tag)

  /** The element of a point whose attribute `id` (or another) has the value. */
  def contribution(point: String, tag: String, value: String, attr: String = "id"): Option[Element] =
    elements(point, tag).find(_.getAttribute(attr) == value)

  /** The properties kept in a file; none when there is no file yet. */
  def loadProperties(file: File): Properties = {
    val props = new Properties()
    if (file.isFile) { val in = new FileInputStream(file); try props.load(in) finally in.close() }
    props
  }

  def storeProperties(props: Properties, file: File, comment: String): Unit = {
    file.getParentFile.mkdirs()
    val out = new FileOutputStream(file)
    try props.store(out, comment) finally out.close()
  }

  def create[T](className: String): T =
    Class.forName(className).getDeclaredConstructor().newInstance().asInstanceOf[T]

  // --- OSGi objects, answering the members the plug-in and the host call

  private def proxy[T](cls: Class[T])(answer: PartialFunction[(String, Array[AnyRef]), AnyRef]): T =
    Proxy.newProxyInstance(getClass.getClassLoader, Array[Class[_]](cls), new InvocationHandler {
      def invoke(p: Any, m: Method, args: Array[AnyRef]): AnyRef = {
        val a = Option(args).getOrElse(Array.empty[AnyRef])
        m.getName match {
          case "toString" => s"${cls.getSimpleName} stand-in"
          case "hashCode" => Integer.valueOf(System.identityHashCode(p))
          case "equals" => java.lang.Boolean.valueOf(p.asInstanceOf[AnyRef] eq a(0))
          case name if answer.isDefinedAt((name, a)) => answer((name, a))
          case name => throw new UnsupportedOperationException(s"${cls.getSimpleName}.$name is not in the stand-in")
        }
      }
    }).asInstanceOf[T]

  /** A bundle whose root is a folder or jar URL, with its manifest's headers. */
  def bundle(symbolicName: String, root: String, headers: Manifest): Bundle = proxy(classOf[Bundle]) {
    case ("getSymbolicName", _) => symbolicName
    case ("getLocation", _) => root
    case ("getHeaders", _) =>
      val d = new java.util.Hashtable[String, String]()
      headers.getMainAttributes.forEach((k, v) => d.put(k.toString, v.toString))
      d
    case ("getEntry", Array(path: String)) =>
      val u = new URL(root + path.stripPrefix("/"))
      if (root.startsWith("file:") && !new File(u.toURI).exists()) null else u
    case ("getState", _) => Integer.valueOf(Bundle.ACTIVE)
  }

  lazy val pluginBundle: Bundle = bundle(PluginId, bundleRoot, manifest)

  lazy val bundleContext: BundleContext = proxy(classOf[BundleContext]) {
    case ("getBundle", Array()) => pluginBundle
    case ("getProperty", Array(key: String)) => System.getProperty(key)
  }
}

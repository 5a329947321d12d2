/*
 * Builds the cloud tree. createPartControl sets up a TreeViewer with the nested content, label and
 * sorter classes, fills an image registry, and then wires up the menus, toolbar and double-click
 * handling. The content provider loads the server list the first time the viewer asks for the view
 * site's elements. After that, it asks each server for its applications through withAppResource.
 * The label provider reads its icons from the registry, which is filled before setInput so the
 * first rendering can find them. The menu, toolbar and double-click actions only open information
 * dialogs.
 */
package com.melvimex.devtools.eclipse.explorer

import org.eclipse.jface.action._
import org.eclipse.jface.dialogs.MessageDialog
import org.eclipse.jface.resource.ImageDescriptor
import org.eclipse.jface.viewers._
import org.eclipse.swt._
import org.eclipse.swt.widgets.Composite
import org.eclipse.ui._
import org.eclipse.ui.part.DrillDownAdapter
import org.eclipse.ui.part.ViewPart

import com.melvimex.devtools.eclipse.server._
import com.melvimex.LogWriter
import com.melvimex.devtools.messages.App
import com.melvimex.devtools.messages.AppVersion

/**
 * Workbench view that shows the known Melvimex clouds and
 * the applications deployed to them as a tree.
 */
class CloudExplorer extends ViewPart with LogWriter {

  /**
   * All of these fields stay null until createPartControl runs, and setFocus and the nested
   * providers assume it already has.
   */
  var viewer: TreeViewer = _
  var drillDownAdapter: DrillDownAdapter = _
  var action1: Action = _
  var action2: Action = _
  var doubleClickAction: Action = _
  var imageRegistry: org.eclipse.jface.resource.ImageRegistry = _

  override def createPartControl(parent: Composite) {
    logger.info("Creating cloud explorer content")
    // Multiple selection is enabled, but the double-click action reports only the first selected
    // element.
    viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
    drillDownAdapter = new DrillDownAdapter(viewer);
    viewer.setContentProvider(new CloudContentProvider());
    viewer.setLabelProvider(new ViewLabelProvider());
    viewer.setSorter(new NameSorter());
    
    val rm = org.eclipse.jface.resource.JFaceResources.getResources()
    // The local manager is tied to parent, so images created through it are disposed together with
    // that composite.
    val lrm = new org.eclipse.jface.resource.LocalResourceManager(rm, parent)
    imageRegistry = new org.eclipse.jface.resource.ImageRegistry(lrm)
    
    // These keys must match the names that ViewLabelProvider looks up.
    imageRegistry.put("cloud", ImageDescriptor.createFromURL(getClass().getResource("/icons/melvimex_16x16.png")))
    imageRegistry.put("application", ImageDescriptor.createFromURL(getClass().getResource("/icons/application_16x16.png")))
    imageRegistry.put("version-sandbox", ImageDescriptor.createFromURL(getClass().getResource("/icons/stage_sandbox_16x16.png")))
    imageRegistry.put("version-published", ImageDescriptor.createFromURL(getClass().getResource("/icons/stage_published_16x16.png")))
      
    // The view site itself is the input, and CloudContentProvider.getElements treats exactly this
    // object as the tree root.
    viewer.setInput(getViewSite());

    // Registering the viewer lets other workbench parts see the tree selection.
    getSite().setSelectionProvider(viewer)
    // Create the help context id for the viewer's control
    PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(), "melvimex-eclipse-plugin.viewer");
    // makeActions must run first, because the fill methods add action1 and action2, which are null
    // until it runs.
    makeActions();
    hookContextMenu();
    hookDoubleClickAction();
    contributeToActionBars();
  }

  def hookContextMenu() {
    val menuMgr = new MenuManager("#PopupMenu");
    // The menu is emptied each time it is shown, so fillContextMenu rebuilds it on every open.
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(new IMenuListener {
      def menuAboutToShow(manager: IMenuManager) {
        CloudExplorer.this.fillContextMenu(manager);
      }
    });
    val menu = menuMgr.createContextMenu(viewer.getControl());
    viewer.getControl().setMenu(menu);
    // Registration lets other plug-ins contribute entries to this menu, where they land at the
    // "additions" separator.
    getSite().registerContextMenu(menuMgr, viewer);
  }

  def contributeToActionBars() {
    val bars = getViewSite().getActionBars();
    fillLocalPullDown(bars.getMenuManager());
    fillLocalToolBar(bars.getToolBarManager());
  }

  def fillLocalPullDown(manager: IMenuManager) {
    manager.add(action1);
    manager.add(new Separator());
    manager.add(action2);
  }

  def fillContextMenu(manager: IMenuManager) {
    manager.add(action1);
    manager.add(action2);
    manager.add(new Separator());
    drillDownAdapter.addNavigationActions(manager);
    // Other plug-ins can contribute their actions here
    manager.add(new Separator("additions"));
  }

  def fillLocalToolBar(manager: IToolBarManager) {
    manager.add(action1);
    manager.add(action2);
    manager.add(new Separator());
    drillDownAdapter.addNavigationActions(manager);
  }

  def makeActions() {
    action1 = new Action() {
      override def run() {
        showMessage("Action 1 executed");
      }
    };
    action1.setText("Action 1");
    action1.setToolTipText("Action 1 tooltip");
    action1.setImageDescriptor(PlatformUI.getWorkbench().
      getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));

    action2 = new Action() {
      override def run() {
        showMessage("Action 2 executed");
      }
    };
    action2.setText("Action 2");
    action2.setToolTipText("Action 2 tooltip");
    action2.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
      getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));
    doubleClickAction = new Action() {
      override def run() {
        val selection = viewer.getSelection();
        // With multiple rows selected, only the first element reaches the message.
        val obj = selection.asInstanceOf[IStructuredSelection].getFirstElement();
        showMessage("Double-click detected on " + obj.toString());
      }
    };
  }

  def hookDoubleClickAction() {
    viewer.addDoubleClickListener(new IDoubleClickListener() {
      def doubleClick(event: DoubleClickEvent) {
        doubleClickAction.run();
      }
    });
  }
  def showMessage(message: String) {
    MessageDialog.openInformation(
      viewer.getControl().getShell(),
      "Cloud Explorer",
      message);
  }

  /**
   * Passing the focus request to the viewer's control.
   */
  def setFocus() {
    viewer.getControl().setFocus();
  }

  /**
   * Because nothing is overridden, ordering uses ViewerSorter's default comparison of the label
   * texts.
   */
  class NameSorter extends ViewerSorter {
  }

  class ViewLabelProvider extends LabelProvider {
    override def getText(obj: AnyRef): String =
    obj.toString()
    /**
     * A server gets the cloud icon, and a MelvimexApp whose stageName is exactly "Published" gets
     * the published icon. Any other MelvimexApp, for example one with stage "Sandbox", gets the
     * sandbox icon, and all other objects get no icon.
     */
    override def getImage(obj: AnyRef):  org.eclipse.swt.graphics.Image = {
      obj match {
        case _:MelvimexServer => imageRegistry.get("cloud")
        case a: MelvimexApp => 
          if (a.stageName == "Published") 
            imageRegistry.get("version-published") 
          else
            imageRegistry.get("version-sandbox")
        case _ => null
      }
    }
  }
  
  class CloudContentProvider extends IStructuredContentProvider with ITreeContentProvider {
    /**
     * The root stays null until the first getElements call for the view site. This class never
     * reloads it after that.
     */
    var invisibleRoot: Array[MelvimexServer] = _

    override def inputChanged(viewer: Viewer, oldInput: Any, newInput: Any) {
    }
    override def dispose() {
    }
    /**
     * For the view site, getChildren of the cached server array returns that array unchanged, so
     * the servers become the top-level nodes.
     */
    def getElements(parent: Any): Array[AnyRef] = {
      if (parent.equals(getViewSite())) {
        if (invisibleRoot == null) initialize();
        getChildren(invisibleRoot).toArray
      } 
      else 
        getChildren(parent).toArray
    }
    def getChildren(child: Any): Array[Object] = {
      // Only servers, arrays and applications are handled here; any other element raises a
      // MatchError.
      child match {
        case s: MelvimexServer =>
          // Each call asks the server for its application list again, and no results are cached.
          s.withAppResource { _.list.toArray[Object] }
        case a: Array[Object] => a
        // Applications are leaves, so the tree never expands below them.
        case _: MelvimexApp | _: App => Array.empty[Object]
      }
    }
    def getParent(child: Any): Object = {
      child match {
        // Versions point back to their application; applications and servers are top level, and
        // other types raise a MatchError.
        case a: AppVersion => a.applicationRef
        case _: App | _: MelvimexServer => null
      }
    }
    def hasChildren(parent: Any): Boolean =
      parent match {
        case a: Array[Object] => !a.isEmpty
        // This asks the server for its list a second time, separately from getChildren.
        case s: MelvimexServer => !s.withAppResource { _.list.isEmpty }
        case _: MelvimexApp | _: App => false
      }
    
    private def initialize() {
      // This is called only while the root is null, so the server list is fetched once per content
      // provider.
      invisibleRoot = MelvimexServer.listMelvimexInstances
    }
  }
}

object CloudExplorer {
  /**
   * The value equals this class's fully qualified name.
   */
  val ID = "com.melvimex.devtools.eclipse.explorer.CloudExplorer"
}

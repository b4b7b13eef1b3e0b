package icons;

import com.intellij.openapi.util.IconLoader;
import com.valsadex.javascript.RuntimeTypeTag;
import com.valsadex.javascript.RuntimeTypeMarker;

import javax.swing.Icon;

@RuntimeTypeMarker
@RuntimeTypeTag
public class ValsadexIcons {
  /**
   * Icons load once when the class initializes and are shared as constants.
   */
  public static final Icon Main = loadIcon("/icons/valsadex.png");
  public static final Icon Main13x13 = loadIcon("/icons/valsadex13x13.png");
  public static final Icon Profile = loadIcon("/icons/profile.svg");

  private static Icon loadIcon(String path) {
    // Passing ValsadexIcons.class makes IconLoader resolve the path against this class's loader, so
    // paths must start with "/" from the resource root.
    return IconLoader.getIcon(path, ValsadexIcons.class);
  }
}

// Stand-in for the IDE's plug-in loader: reads META-INF/plugin.xml from the class path and does what the IDE does
// with the parts that the plug-in uses: project components (created with the project, initComponent, then
// projectOpened), project services, tool windows (filled by their factory), actions (registered by id with
// their text), editor line painters and colour settings pages.
package standin.ide;

import com.intellij.mock.MockProject;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.editor.EditorLinePainter;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

final class PluginXml {
    static final List<ProjectComponent> components = new ArrayList<>();
    static final List<EditorLinePainter> linePainters = new ArrayList<>();
    static final List<ColorSettingsPage> colorPages = new ArrayList<>();

    private PluginXml() {
    }

    static void load(MockProject project) throws Exception {
        Element root;
        try (InputStream in = PluginXml.class.getResourceAsStream("/META-INF/plugin.xml")) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        for (Element e : elements(root, "implementation-class")) {
            Class<?> type = Class.forName(e.getTextContent().trim());
            ProjectComponent component = (ProjectComponent) create(type, project);
            project.addComponent((Class<Object>) type, component);
            components.add(component);
        }
        // Each service is built here at load, whereas the IDE creates a project service only when
        // it is first requested.
        for (Element e : elements(root, "projectService")) {
            Class<?> impl = Class.forName(e.getAttribute("serviceImplementation"));
            String api = e.getAttribute("serviceInterface");
            project.registerService((Class<Object>) (api.isEmpty() ? impl : Class.forName(api)), create(impl, project));
        }
        for (ProjectComponent component : components) component.initComponent();
        for (Element e : elements(root, "action")) {
            AnAction action = (AnAction) create(Class.forName(e.getAttribute("class")), project);
            if (!e.getAttribute("text").isEmpty()) action.getTemplatePresentation().setText(e.getAttribute("text"));
            ActionManager.getInstance().registerAction(e.getAttribute("id"), action);
        }
        for (Element e : elements(root, "editor.linePainter")) {
            linePainters.add((EditorLinePainter) create(Class.forName(e.getAttribute("implementation")), project));
        }
        for (Element e : elements(root, "colorSettingsPage")) {
            colorPages.add((ColorSettingsPage) create(Class.forName(e.getAttribute("implementation")), project));
        }
        for (ProjectComponent component : components) component.projectOpened();
        for (Element e : elements(root, "toolWindow")) {
            Services.Window window = new Services.Window();
            Services.toolWindows.put(e.getAttribute("id"), window);
            ((ToolWindowFactory) create(Class.forName(e.getAttribute("factoryClass")), project)).createToolWindowContent(project, window);
        }
    }

    private static List<Element> elements(Element root, String tag) {
        NodeList nodes = root.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) result.add((Element) nodes.item(i));
        return result;
    }

    /** As the IDE does: the constructor taking the Project when there is one, else the one without parameters. */
    private static Object create(Class<?> type, Project project) throws Exception {
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == Project.class) {
                c.setAccessible(true);
                return c.newInstance(project);
            }
        }
        Constructor<?> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }
}

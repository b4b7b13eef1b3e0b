package com.valsadex.javascript.session;

import com.intellij.openapi.util.text.StringUtil;
import com.valsadex.javascript.RuntimeTypeTag;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Session configuration message; every field may be absent, so each getter supplies a default.
 */
@RuntimeTypeTag
public class ConfigChange {
    /**
     * Node.js version
     */
    private String nodeVersion;

    @RuntimeTypeTag
    private class Version {
        private String version;
    }

    /**
     * TypeScript version details
     */
    private Version ts;

    /**
     * Babel version details
     */
    private Version babel;

    /**
     * User plugins
     */
    private String[] plugins;

    /**
     * Built-in plugins
     */
    private String[] builtInPlugins;

    private String showValueOnSelection;
    private String autoLog;

    private Boolean profiling;
    private Boolean enabled;
    private Boolean pro;

    /**
     * @return whether user want to see the value on selection or not
     */
    public boolean isShowValueOnSelection() {
        // Enabled unless the value is exactly "false", so null or any other text counts as
        // enabled.
        return showValueOnSelection == null || !"false".equals(showValueOnSelection);
    }

    /**
     * Returns true only if showing the value on selection is explicitly enabled.
     *
     * @return is showing the value on selection explicitly enabled
     */
    public boolean isShowValueOnSelectionEnabled() {
        // Stricter than isShowValueOnSelection: only the exact value "true" counts, null does not.
        return showValueOnSelection != null && "true".equals(showValueOnSelection);
    }

    @NotNull
    public String getNodeVersion() {
        return StringUtil.notNullize(nodeVersion);
    }

    @NotNull
    public String getBabelVersion() {
        return babel == null ? "" : StringUtil.notNullize(babel.version);
    }

    @NotNull
    public String getTypeScriptVersion() {
        return ts == null ? "" : StringUtil.notNullize(ts.version);
    }

    @NotNull
    public String getPlugins() {
        // Returns an empty string rather than null when neither plugin list is present.
        if (plugins == null && builtInPlugins == null) return "";

        List<String> list = new ArrayList<>();
        if (plugins != null) for (String plugin : plugins) list.add(plugin);
        if (builtInPlugins != null) for (String plugin : builtInPlugins) list.add(plugin);
        // User and built-in plugins are merged and sorted together, e.g. ["b"] and ["a"] give "a,
        // b"; duplicates are kept.
        list.sort(String::compareTo);
        return StringUtil.join(list, ", ");
    }

    public boolean isProfiling() {
        // A missing value counts as false.
        return profiling != null && profiling;
    }

    public boolean isEnabled() {
        // A missing value counts as true, as the session starts enabled.
        return enabled == null || enabled;
    }

    public boolean isAutoLogEnabled() {
        // Only the exact value "true" counts; auto log starts off.
        return "true".equals(autoLog);
    }

    public boolean isPro() {
        // A missing value counts as false.
        return pro != null && pro;
    }
}

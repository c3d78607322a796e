// View binding without the Android Gradle plugin: run by Maven (generate-sources) as
//   java tools/ViewBindingGen.java <layout dir> <output dir>
// For each layout/<name>.xml it writes net.callevex.cine.video.databinding.<Name>Binding with a
// field per view that has an android:id (my_view -> myView), getRoot(), inflate(...) and bind(View).
import java.nio.file.*;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class ViewBindingGen {
    static final String PKG = "net.callevex.cine.video";
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";

    public static void main(String[] args) throws Exception {
        // The output directory follows the package name, so for an output dir "gen" the classes
        // land in gen/net/callevex/cine/video/databinding.
        Path in = Path.of(args[0]), out = Path.of(args[1], PKG.replace('.', '/'), "databinding");
        Files.createDirectories(out);
        // The output directory is created before this check, so it exists even when the layout
        // directory is absent and nothing is generated.
        if (!Files.isDirectory(in)) return;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getAttributeNS lookups on the android and tools
        // namespaces to match prefixed attributes.
        f.setNamespaceAware(true);
        List<Path> layouts;
        // Sorting keeps the order in which files are written the same from run to run.
        try (var s = Files.list(in)) { layouts = s.filter(p -> p.toString().endsWith(".xml")).sorted().toList(); }
        for (Path p : layouts) {
            Element root = f.newDocumentBuilder().parse(p.toFile()).getDocumentElement();
            // A root marked tools:viewBindingIgnore="true" gets no binding class.
            if ("true".equals(root.getAttributeNS(TOOLS, "viewBindingIgnore"))) continue;
            String layout = p.getFileName().toString().replace(".xml", "");
            // For example, activity_main.xml becomes ActivityMainBinding.
            String cls = camel(layout, true) + "Binding";
            Files.writeString(out.resolve(cls + ".java"), generate(layout, cls, root));
        }
    }

    static String generate(String layout, String cls, Element root) {
        // A merge root has no view of its own, so the binding is rooted at the parent it is
        // inflated into, typed as plain View.
        boolean merge = root.getTagName().equals("merge");
        String rootType = merge ? "View" : type(root);
        StringBuilder fields = new StringBuilder(), binds = new StringBuilder();
        Set<String> seen = new HashSet<>();
        // The root comes first, then its descendants in document order, so the root's own id is
        // bound too.
        List<Element> all = new ArrayList<>(List.of(root));
        NodeList nodes = root.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) all.add((Element) nodes.item(i));
        for (Element e : all) {
            // Strips "@+id/" or "@id/", leaving bare names; references in another form, such as
            // framework ids, still start with "@" and are skipped next.
            String id = e.getAttributeNS(ANDROID, "id").replaceFirst("^@\\+?id/", "");
            // When an id repeats, only its first element in document order gets a field.
            if (id.isEmpty() || id.startsWith("@") || !seen.add(id)) continue;
            String field = camel(id, false), find = "need(v, R.id." + id + ", \"" + id + "\")", t;
            // An include is bound through the included layout's binding class, for example
            // layout="@layout/player_bar" gives PlayerBarBinding.bind(need(...)).
            if (e.getTagName().equals("include")) {
                t = camel(e.getAttribute("layout").replace("@layout/", ""), true) + "Binding";
                find = t + ".bind(" + find + ")";
            } else t = type(e);
            fields.append("    @NonNull public final ").append(t).append(' ').append(field).append(";\n");
            binds.append("        ").append(field).append(" = ").append(find).append(";\n");
        }
        // For a merge layout, inflate requires a parent, inflates straight into it and binds the
        // parent. Otherwise it inflates without attaching, adds the view itself when
        // attachToParent is true, and binds the new view.
        String inflate = merge
            ? "    public static " + cls + " inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {\n"
              + "        inflater.inflate(R.layout." + layout + ", parent);\n        return bind(parent);\n    }\n"
            : "    public static " + cls + " inflate(@NonNull LayoutInflater inflater) {\n"
              + "        return inflate(inflater, null, false);\n    }\n\n"
              + "    public static " + cls + " inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {\n"
              + "        View v = inflater.inflate(R.layout." + layout + ", parent, false);\n"
              + "        if (attachToParent) parent.addView(v);\n        return bind(v);\n    }\n";
        // Every field is assigned in the constructor through need, so bind throws a
        // NullPointerException naming the first missing id.
        return "package " + PKG + ".databinding;\n\n"
            + "import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n"
            + "import androidx.annotation.NonNull;\nimport androidx.annotation.Nullable;\nimport " + PKG + ".R;\n\n"
            + "public final class " + cls + " {\n    @NonNull private final " + rootType + " rootView;\n" + fields + "\n"
            + "    private " + cls + "(View v) {\n        rootView = (" + rootType + ") v;\n" + binds + "    }\n\n"
            + "    @NonNull public " + rootType + " getRoot() {\n        return rootView;\n    }\n\n" + inflate + "\n"
            + "    @NonNull public static " + cls + " bind(@NonNull View v) {\n        return new " + cls + "(v);\n    }\n\n"
            + "    private static <T extends View> T need(View root, int id, String name) {\n"
            + "        T v = root.findViewById(id);\n"
            + "        if (v == null) throw new NullPointerException(\"Missing required view with ID: \" + name);\n"
            + "        return v;\n    }\n}\n";
    }

    /** The Java type of a view element, as the view binding plugin types it. */
    static String type(Element e) {
        // A tools:viewBindingType value overrides the tag. A generic <view> element takes its type
        // from its class attribute.
        String t = e.getAttributeNS(TOOLS, "viewBindingType");
        if (t.isEmpty()) t = e.getTagName().equals("view") ? e.getAttribute("class") : e.getTagName();
        // Names with a dot are treated as fully qualified and used unchanged.
        if (t.contains(".")) return t;
        switch (t) {
            case "fragment": case "include": case "merge": case "View": case "ViewStub":
            // Names starting with a capital keep their name in android.view, so SurfaceView
            // becomes android.view.SurfaceView. Lowercase fragment, include and merge become
            // android.view.View.
            case "SurfaceView": case "TextureView": return "android.view." + (Character.isUpperCase(t.charAt(0)) ? t : "View");
            case "WebView": return "android.webkit.WebView";
            default: return "android.widget." + t;
        }
    }

    /** my_view -> myView (first part kept as written), or MyView for class names. */
    static String camel(String s, boolean upperFirst) {
        StringBuilder b = new StringBuilder();
        for (String part : s.split("_")) {
            if (part.isEmpty()) continue;
            // Empty parts from doubled or edge underscores are skipped, so "my__view" gives
            // "myView". Only the first letter of each later part is capitalised, and the rest
            // keeps its case.
            b.append(b.length() == 0 && !upperFirst ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return b.toString();
    }
}

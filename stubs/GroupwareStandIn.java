/*
 * Stand-in for the groupware server's SOAP 1.2 API, which can't be had here. It is not the
 * server: a small working replacement on this machine's loopback, answering only the actions the
 * tools send, each answer computed from its data file (stubs/data.xml) and the request.
 * Files and topics it receives are kept under a folder given at start.
 *
 * Start: java stubs/GroupwareStandIn.java stubs/data.xml 18080 target/kept
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GroupwareStandIn {
    private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";

    private final Element data;
    private final Path keep;
    private final AtomicInteger ids = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Integer.parseInt(args[1]), Paths.get(args[2]));
        System.out.println("stand-in listening on http://localhost:" + args[1]);
    }

    /** Starts the stand-in on the loopback address; port 0 takes a free port. */
    public static HttpServer start(Path dataFile, int port, Path keep) throws Exception {
        GroupwareStandIn standIn = new GroupwareStandIn(parse(Files.readAllBytes(dataFile)), keep);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private GroupwareStandIn(Element data, Path keep) {
        this.data = data;
        this.keep = keep;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Element envelope = parse(exchange.getRequestBody().readAllBytes());
            Element request = firstElement(only(envelope, "Body"));
            String action = request.getLocalName();
            Element user = login(only(envelope, "Header"));
            // the API is the action name's first word: CabinetAddFile is served on /cabinet/api
            String api = action.split("(?=[A-Z])")[0].toLowerCase();
            if (!exchange.getRequestURI().getPath().equals("/" + api + "/api")) {
                throw new IllegalArgumentException(action + " is not served on " + exchange.getRequestURI().getPath());
            }
            Element parameters = only(request, "parameters");
            body = "<" + action + "Response><returns>" + answer(action, parameters, user) + "</returns></" + action + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason>"
                    + "<soap:Text xml:lang=\"en\">" + esc(String.valueOf(e.getMessage())) + "</soap:Text></soap:Reason></soap:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The user whose login name and password the header's UsernameToken carries. */
    private Element login(Element header) {
        String username = text(header, "Username");
        String password = text(header, "Password");
        for (Element user : all(data, "user")) {
            if (user.getAttribute("login").equals(username) && user.getAttribute("password").equals(password)) {
                return user;
            }
        }
        throw new IllegalArgumentException("Authentication failed for " + username);
    }

    private String answer(String action, Element p, Element user) throws IOException {
        StringBuilder out = new StringBuilder();
        switch (action) {
        case "CabinetGetFolderInfo":
            for (Element folder : children(only(data, "folders"), "folder")) {
                folderTree(folder, out);
            }
            return out.toString();
        case "CabinetAddFile": {
            Element folder = byAttr("folder", "id", p.getAttribute("hid"));
            Properties info = new Properties();
            for (String key : Arrays.asList("name", "title", "version", "description")) {
                if (p.hasAttribute(key)) {
                    info.setProperty(key, p.getAttribute(key));
                }
            }
            String name = p.getAttribute("name");
            keep(keep.resolve("cabinet").resolve(folder.getAttribute("id")), name, text(p, "content"), info);
            return tag("file", "", "id", String.valueOf(ids.incrementAndGet()), "folder_id", folder.getAttribute("id"), "name", name);
        }
        case "WorkflowGetRequests": {
            Element param = only(p, "manage_request_parameter");
            Element form = byAttr("form", "id", param.getAttribute("request_form_id"));
            LocalDateTime start = LocalDateTime.parse(param.getAttribute("start_approval_date"));
            for (Element request : children(form, "request")) {
                LocalDateTime approved = LocalDateTime.parse(request.getAttribute("approved"));
                boolean inRange = !approved.isBefore(start) && (!param.hasAttribute("end_approval_date")
                        || !approved.isAfter(LocalDateTime.parse(param.getAttribute("end_approval_date"))));
                boolean filtered = !param.hasAttribute("filter") || param.getAttribute("filter").equals(request.getAttribute("status"));
                if (inRange && filtered) {
                    out.append(tag("request", "", "pid", request.getAttribute("id"), "last_approver", request.getAttribute("last_approver")));
                }
            }
            return tag("category", tag("manage_request_form", out.toString(), "id", form.getAttribute("id"),
                    "name", form.getAttribute("name")), "id", "1");
        }
        case "WorkflowGetRequestById": {
            Element request = byAttr("request", "id", text(p, "request_id"));
            Element applicant = byAttr("user", "id", request.getAttribute("applicant"));
            for (Element item : children(request, "item")) {
                out.append(tag("item", "", "name", item.getAttribute("name"), "value", item.getAttribute("value")));
            }
            StringBuilder files = new StringBuilder();
            for (Element file : children(request, "file")) {
                files.append(tag("file", "", "file_id", file.getAttribute("id"), "name", file.getAttribute("name")));
            }
            out.append(tag("files_item", files.toString(), "name", "添付ファイル"));
            return tag("application", tag("applicant", "", "id", applicant.getAttribute("id"), "name", applicant.getAttribute("name"))
                    + tag("items", out.toString()), "id", request.getAttribute("id"), "number", request.getAttribute("number"),
                    "status", request.getAttribute("status"));
        }
        case "WorkflowFileDownload": {
            Element file = byAttr("file", "id", p.getAttribute("file_id"));
            return tag("file", tag("content", esc(file.getTextContent().replaceAll("\\s", ""))), "file_id", file.getAttribute("id"),
                    "name", file.getAttribute("name"));
        }
        case "BaseGetUsersById":
            for (Element id : children(p, "user_id")) {
                for (Element found : all(data, "user")) {
                    if (found.getAttribute("id").equals(id.getTextContent().trim())) {
                        out.append(tag("user", "", "key", found.getAttribute("id"), "name", found.getAttribute("name")));
                    }
                }
            }
            return out.toString();
        case "ScheduleGetModifyAllowFacilities": {
            String userId = user.getAttribute("id");
            for (Element facility : all(data, "facility")) {
                if (Arrays.asList(facility.getAttribute("modifiers").split("\\s+")).contains(userId)) {
                    out.append(tag("facility_id", esc(facility.getAttribute("id"))));
                }
            }
            return out.toString();
        }
        case "ScheduleGetFacilitiesById":
            for (Element id : children(p, "facility_id")) {
                Element facility = byAttr("facility", "id", id.getTextContent().trim());
                out.append(tag("facility", "", "key", facility.getAttribute("id"), "facility_code", facility.getAttribute("code"),
                        "name", facility.getAttribute("name")));
            }
            return out.toString();
        case "BulletinCreateTopics": {
            Element createTopic = only(p, "create_topic");
            Element topic = only(createTopic, "topic");
            Element category = byAttr("category", "id", topic.getAttribute("category_id"));
            String topicId = String.valueOf(ids.incrementAndGet());
            Properties info = new Properties();
            info.setProperty("subject", topic.getAttribute("subject"));
            info.setProperty("body", only(topic, "content").getAttribute("body"));
            if (topic.hasAttribute("period")) {
                info.setProperty("period", topic.getAttribute("period"));
            }
            Path dir = keep.resolve("bulletin").resolve(category.getAttribute("id"));
            for (Element file : children(only(topic, "content"), "file")) {
                info.setProperty("file", file.getAttribute("name"));
                for (Element content : children(createTopic, "file")) {
                    if (content.getAttribute("id").equals(file.getAttribute("id"))) {
                        keep(dir, file.getAttribute("name"), text(content, "content"), null);
                    }
                }
            }
            keep(dir, "topic" + topicId, null, info);
            return tag("topic", "", "id", topicId, "category_id", category.getAttribute("id"), "subject", topic.getAttribute("subject"));
        }
        default:
            throw new IllegalArgumentException("Unknown action " + action);
        }
    }

    private static void folderTree(Element folder, StringBuilder out) {
        out.append("<folder id=\"").append(esc(folder.getAttribute("id"))).append("\" code=\"").append(esc(folder.getAttribute("code")))
                .append("\">").append(tag("title", esc(folder.getAttribute("title"))));
        for (Element child : children(folder, "folder")) {
            folderTree(child, out);
        }
        out.append("</folder>");
    }

    /** Writes the Base64 content decoded to dir/name, and the info beside it as name.properties. */
    private static void keep(Path dir, String name, String base64, Properties info) throws IOException {
        Files.createDirectories(dir);
        if (base64 != null) {
            Files.write(dir.resolve(name), Base64.getMimeDecoder().decode(base64));
        }
        if (info != null) {
            try (Writer writer = Files.newBufferedWriter(dir.resolve(name + ".properties"), StandardCharsets.UTF_8)) {
                info.store(writer, null);
            }
        }
    }

    private Element byAttr(String name, String attr, String value) {
        for (Element e : all(data, name)) {
            if (e.getAttribute(attr).equals(value)) {
                return e;
            }
        }
        throw new IllegalArgumentException("No " + name + " with " + attr + " " + value);
    }

    private static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        return document.getDocumentElement();
    }

    private static List<Element> all(Element root, String localName) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = root.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element only(Element parent, String localName) {
        List<Element> list = all(parent, localName);
        if (list.isEmpty()) {
            throw new IllegalArgumentException("No " + localName + " in " + parent.getLocalName());
        }
        return list.get(0);
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("Empty " + parent.getLocalName());
    }

    private static String text(Element parent, String localName) {
        return only(parent, localName).getTextContent();
    }

    private static String tag(String name, String inner, String... attrs) {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (int i = 0; i < attrs.length; i += 2) {
            sb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
        }
        return sb.append('>').append(inner).append("</").append(name).append('>').toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\r", "&#13;").replace("\n", "&#10;");
    }
}

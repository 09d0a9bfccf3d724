/*
 * Stand-in for the platform maker's interface uploader, which forbids a schema the Oracle packages that the
 * application server doesn't support (neither it nor an Oracle server can be had here).
 * java -jar interface-uploader.jar SCHEMA GLOBAL_SETTINGS finds the schema in GlobalSettings.xml and reports
 * the upload to its connection; exits 1 when the schema isn't there.
 */
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InterfaceUploader {

    public static void main(String[] args) throws Exception {
        NodeList schemas = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[1])).getElementsByTagName("schema");
        for (int i = 0; i < schemas.getLength(); i++) {
            Element schema = (Element) schemas.item(i);
            if (schema.getAttribute("name").equals(args[0])) {
                NodeList user = schema.getElementsByTagName("user");
                System.out.println("Interface uploaded to schema " + args[0] + " (user " + (user.getLength() > 0 ? user.item(0).getTextContent() : "") + ")");
                return;
            }
        }
        System.out.println("Schema " + args[0] + " is not in " + args[1]);
        System.exit(1);
    }
}

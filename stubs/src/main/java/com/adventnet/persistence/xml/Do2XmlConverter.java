// Stands in for the host's data-object-to-XML writer: one element per row, named after its table, with the
// row's non-null values as attributes (lower-case names when asked).
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Do2XmlConverter {

    public static void transform(DataObject data, OutputStream out, String rootTagName, boolean lowerCaseNames) throws Do2XmlConverterException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(rootTagName);
            doc.appendChild(root);
            for (Object table : data.getTableNames()) {
                Iterator rows = data.getRows((String) table);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    Element e = doc.createElement(row.getTableName());
                    for (String col : row.getColumns()) {
                        Object v = row.get(col);
                        if (v != null) {
                            e.setAttribute(lowerCaseNames ? col.toLowerCase() : col, String.valueOf(v));
                        }
                    }
                    root.appendChild(e);
                }
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception e) {
            throw new Do2XmlConverterException("Cannot write the data object as XML", e);
        }
    }
}

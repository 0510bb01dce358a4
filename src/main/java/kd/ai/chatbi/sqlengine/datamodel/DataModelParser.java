/*
 * Turns data model XML, given as a string or a stream, into a DataModel object. The input is first
 * parsed into a DOM document with DOCTYPE declarations disallowed, and JAXB then unmarshals that
 * document, so the restriction applies before binding.
 */
package kd.ai.chatbi.sqlengine.datamodel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.ai.chatbi.sqlengine.exceptions.SqlEngineException;

import org.w3c.dom.Document;

public class DataModelParser {

    public static DataModel parseXml(String xml) {
        // The string is encoded as UTF-8 bytes before parsing.
        InputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        return parseXml(inputStream);
    }

    public static DataModel parseXml(InputStream inputStream) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // 禁止DOCTYPE声明，防止XXE
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document document = db.parse(inputStream);

            JAXBContext jaxbContext = JAXBContext.newInstance(DataModel.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            return (DataModel) jaxbUnmarshaller.unmarshal(document);
        } catch (Exception e) {
            // Any failure, from malformed XML to a rejected DOCTYPE or a binding error, surfaces
            // as SqlEngineException with the cause kept.
            throw new SqlEngineException("parse xml error", e);
        }
    }

}

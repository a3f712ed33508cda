/*
 * Evaluates an XPath expression against a DOM document and returns its boolean result, for
 * checking test path expectations.
 */
package com.dalbelix.BloxTestDriver;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class XPathUtils {

    public static boolean evaluate(Document doc, String expr) {
        try {
            XPathFactory factory = XPathFactory.newInstance();                                                       
            XPath xpath = factory.newXPath();
            // Asking for BOOLEAN applies XPath's boolean() conversion, so a non-empty node-set is
            // true; any failure is rethrown unchecked with the expression.
            Boolean b = (Boolean) xpath.evaluate(expr, doc, XPathConstants.BOOLEAN);
            return b.booleanValue();
            
        }   
        catch(Exception exc) {
            throw new RuntimeException("exception while evaluating expression "+expr, exc);
        }
    }    
}

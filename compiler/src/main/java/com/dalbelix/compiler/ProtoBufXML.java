/*
 * Converts a protobuf Message into a DOM document by reflecting over its set fields, and
 * serializes a document to a stream. convert creates a Converter whose document has the given root
 * element, then recursively turns each set field into a child element. Field and enum names are
 * lower-cased, with underscores changed to hyphens. Repeated fields produce one element per value.
 * Two message shapes are flattened instead of nested: a two-field "kind plus payload" message, and
 * a message whose only set field is an enum named kind.
 */
package com.dalbelix.compiler;

import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ProtoBufXML {
    /**
     * Uses a transformer created without a stylesheet, which copies the DOM to the stream
     * unchanged; any failure is rethrown unchecked.
     */
    public static void print(Document doc, OutputStream stream) {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer id = factory.newTransformer();
            id.transform(new DOMSource(doc), new StreamResult(stream));
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }

    }

    /**
     * Each call uses a fresh Converter, so documents are never shared between calls.
     */
    public static Document convert(Message message, String rootElement) {
        Converter converter = new Converter(rootElement);
        converter.append(message);
        return converter.getDocument();
    }

    private static class Converter {
        private Document _doc;

        public Converter(String rootElement) {
            try {
                DocumentBuilderFactory factory =
                        DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                DOMImplementation impl = builder.getDOMImplementation();
                // Creates the document with no namespace and no doctype; the root element it
                // creates becomes the parent for the message's top-level fields.
                _doc = impl.createDocument(null, rootElement, null);
            } catch (Exception exc) {
                throw new RuntimeException(exc);
            }
        }

        public Document getDocument() {
            return _doc;
        }

        public void append(Message message) {
            Node rootElement = _doc.getDocumentElement();
            convert(rootElement, message);
        }


        public void convert(Node parent, Message message) {
            for (Map.Entry<FieldDescriptor, Object> field :
                    message.getAllFields().entrySet()) {
                FieldDescriptor desc = field.getKey();
                Object value = field.getValue();
                if (desc.isRepeated()) {
                    // For a repeated field, getAllFields supplies the value as a list, and each
                    // element is emitted as its own sibling element with the field's name.
                    for (Object o : (List<Object>) value) {
                        convertField(parent, desc, o);
                    }
                } else {
                    convertField(parent, desc, value);
                }
            }
        }

        /**
         * Returns the entry that follows a field named kind, but only when exactly two fields are
         * set. For example, set fields {kind, body} yield the body entry. {body, kind} yields
         * null, because kind is seen last, and any other field count also yields null.
         */
        private Map.Entry<FieldDescriptor, Object> isUnion(Message m) {
            Map<FieldDescriptor, Object> fields = m.getAllFields();
            if (fields.keySet().size() == 2) {
                boolean union = false;
                for (Map.Entry<FieldDescriptor, Object> field :
                        fields.entrySet()) {
                    // This check comes before the name test, so the loop returns the entry after
                    // kind rather than kind itself.
                    if (union) {
                        return field;
                    }
                    if (field.getKey().getName().equals("kind")) {
                        union = true;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the value of a set field named kind only when it is enum-typed; otherwise
         * returns null.
         */
        private EnumValueDescriptor getKind(Message m) {
            Map<FieldDescriptor, Object> fields = m.getAllFields();
            for (Map.Entry<FieldDescriptor, Object> field :
                    fields.entrySet()) {
                FieldDescriptor desc = field.getKey();
                if (desc.getName().equals("kind") &&
                    desc.getType() == FieldDescriptor.Type.ENUM) {
                    return (EnumValueDescriptor)field.getValue();
                }
            }
            return null;
        }

        /**
         * A message counts as a simple union when kind is its only set field; the enum value
         * itself is returned so the caller can name an element after it.
         */
        private EnumValueDescriptor isSimpleUnion(Message m) {
            Map<FieldDescriptor, Object> fields = m.getAllFields();
            if (fields.keySet().size() == 1) {
                return getKind(m);
            }
            return null;
        }

        /**
         * For example, "BINARY_OP" becomes "binary-op".
         */
        private String convertName(String name) {
            return name.replace('_','-').toLowerCase();
        }

        private void convertField(Node parent, FieldDescriptor desc,
                Object value) {
            if (desc.getType() == FieldDescriptor.Type.MESSAGE) {
                Message m = (Message)value;
                Map.Entry<FieldDescriptor, Object> newField = isUnion(m);
                if (newField != null) {
                    // Union output keeps the field's element, adds a kind child holding the enum
                    // value name as text, then converts the payload field beside kind. For
                    // example, kind=BINARY_OP with payload field binary gives
                    // <field><kind>binary-op</kind><binary>…</binary></field>.
                    Node node = _doc.createElement(convertName(desc.getName()));
                    parent.appendChild(node);
                    Node kindNode = _doc.createElement("kind");
                    node.appendChild(kindNode);
                    kindNode.setTextContent(convertName(getKind(m).getName()));
                    convertField(node, newField.getKey(), newField.getValue());
                    return;
                }
                EnumValueDescriptor enumDesc = isSimpleUnion(m);
                if (enumDesc != null) {
                    // Simple union output drops the field's own name: a field op whose message
                    // sets only kind=PLUS becomes an empty <plus/> element.
                    Node node = _doc.createElement(convertName(enumDesc.getName()));
                    parent.appendChild(node);
                    return;
                }
            }
            // Every other field, including messages of neither union shape, becomes an element
            // named after the field, with its value converted inside.
            Node node = _doc.createElement(convertName(desc.getName()));
            parent.appendChild(node);
            convertFieldValue(node, desc, value);
        }

        private void convertFieldValue(Node parent, FieldDescriptor desc,
                Object value) {
            switch (desc.getType()) {
            case DOUBLE:
            case FLOAT:
            case INT64:
            case INT32:
            case FIXED32:
            case BOOL:
            case STRING:
            case SINT32:
            case SINT64:
            case SFIXED32:
            case SFIXED64:
            case UINT32:
                {
                    // Scalar values are written as text using their Java toString form.
                    Node node = _doc.createTextNode(value.toString());
                    parent.appendChild(node);
                }
                break;
            case FIXED64:
            case UINT64:
                {
                    // Print unsigned 64-bit values without the sign bit interpretation
                    long lval = (Long)value;
                    String str;
                    // Non-negative values print directly; negative longs stand for values of 2^63
                    // and above.
                    if (lval >= 0) {
                        str = Long.toString(lval);
                    } else {
                        // Masking clears the sign bit and setBit(63) restores it as a magnitude,
                        // e.g. -1L becomes 0x7FFF…FFFF plus 2^63, printed as 18446744073709551615.
                        str = BigInteger.valueOf((Long)value & 0x7FFFFFFFFFFFFFFFL)
                                .setBit(63).toString();
                    }
                    Node node = _doc.createTextNode(str);
                    parent.appendChild(node);
                }
                break;
            case BYTES:
                // Bytes and group fields abort the whole conversion with an unchecked exception
                // rather than being skipped.
                throw new RuntimeException("bytes are not supported");
            case ENUM:
                {
                    // Enum values become an empty element named after the value, not a text node,
                    // e.g. RED_BLUE gives <red-blue/>.
                    Node node = _doc.createElement(
                            convertName(((EnumValueDescriptor)value).getName()));
                    parent.appendChild(node);
                }
                break;
            case GROUP:
                throw new RuntimeException("groups are not supported");
            case MESSAGE:
                // Nested messages recurse into convert with this field's element as the parent, so
                // their fields appear as its children.
                convert(parent, (Message)value);
                break;
            default:
                break;
            }
        }

    }

}

/*
 * Registers "xml_to_dict", which turns an XML string into nested objects. callFunction handles
 * null and empty input, parseXml owns the stream reader, processDocument walks the pull-parser
 * events with a stack of Frames, and frameToValue turns each closed element into a value.
 * Attributes become "@name" fields, repeated child tags become arrays, and text beside structure
 * goes under "#text". The result is a one-key object named after the root element, and a single
 * shared factory creates every reader.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlToMapFunction extends BaseFunction {

    private static final Logger LOG = LoggerFactory.getLogger(XmlToMapFunction.class);

    /**
     * Built once when the class loads and shared by all calls; it is only used to create readers.
     */
    private static final XMLInputFactory INPUT_FACTORY = newSecureFactory();

    public XmlToMapFunction() {
        super("xml_to_dict", ArgumentConstraints.typeOf(JmesPathType.STRING, JmesPathType.NULL));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        final T arg = arguments.get(0).value();
        if (adapter.typeOf(arg) == JmesPathType.NULL) {
            return adapter.createNull();
        }

        String xmlString = adapter.toString(arg);
        if (xmlString.isEmpty()) {
            // Empty input returns an empty string instead of an object, since there is no root
            // element to wrap.
            return adapter.createString("");
        }

        return parseXml(adapter, xmlString);
    }

    // ------------- core parsing -------------

    private <T> T parseXml(Adapter<T> adapter, String xmlString) {
        XMLStreamReader reader = null;
        try {
            reader = INPUT_FACTORY.createXMLStreamReader(new StringReader(xmlString));
            return processDocument(adapter, reader);
        } catch (XMLStreamException e) {
            // Any parse error becomes an IllegalArgumentException whose message carries the full
            // input text.
            throw new IllegalArgumentException("Invalid XML string: " + xmlString, e);
        } finally {
            // Closing in finally releases the reader on both success and failure; a failed close
            // is only logged, so it cannot replace the result or the first exception.
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException e) {
                    LOG.warn("Failed to close XMLStreamReader", e);
                }
            }
        }
    }

    private <T> T processDocument(Adapter<T> adapter, XMLStreamReader reader)
            throws XMLStreamException {
        // Each open element has a Frame on the stack, and the top one, the innermost open element,
        // receives text and finished children.
        Deque<Frame<T>> stack = new ArrayDeque<>();
        String rootTag = null;
        T rootValue = null;

        while (reader.hasNext()) {
            final int event = reader.next();
            switch (event) {
                case XMLStreamConstants.START_ELEMENT -> {
                    Frame<T> frame = createFrameWithAttributes(adapter, reader);
                    stack.push(frame);
                }
                case XMLStreamConstants.END_ELEMENT -> {
                    Frame<T> completed = stack.pop();
                    T value = frameToValue(adapter, completed);
                    // An empty stack after the pop means the root has just closed, so its tag and
                    // value become the result.
                    if (stack.isEmpty()) {
                        rootTag = completed.tag;
                        rootValue = value;
                    } else {
                        stack.peek().addChild(completed.tag, value);
                    }
                }
                // CDATA and whitespace are collected like other text; text outside any element,
                // when the stack is empty, is dropped.
                case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA, XMLStreamConstants.SPACE -> {
                    if (!stack.isEmpty()) {
                        stack.peek().text.append(reader.getText());
                    }
                }
                default -> {
                    // Ignored
                }
            }
        }

        // Wrapping keeps the root tag, e.g. <a><b>1</b></a> becomes {"a": {"b": "1"}}.
        final Map<T, T> wrapper = new LinkedHashMap<>();
        wrapper.put(adapter.createString(rootTag), rootValue);
        return adapter.createObject(wrapper);
    }

    private <T> Frame<T> createFrameWithAttributes(Adapter<T> adapter, XMLStreamReader reader) {
        Frame<T> frame = new Frame<>(reader.getLocalName());
        int attributeCount = reader.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            // Only local names are used, so prefixes are dropped; e.g. id="7" becomes "@id": "7".
            T key = adapter.createString("@" + reader.getAttributeLocalName(i));
            T value = adapter.createString(reader.getAttributeValue(i));
            frame.fields.put(key, value);
        }
        return frame;
    }

    private <T> T frameToValue(Adapter<T> adapter, Frame<T> frame) {
        // An element with no attributes and no children collapses to its trimmed text, or to null
        // when blank, e.g. <b> 1 </b> gives "1" and <b/> gives null.
        boolean hasNoStructure = frame.fields.isEmpty() && frame.childrenByTag.isEmpty();
        if (hasNoStructure) {
            String trimmed = frame.text.toString().trim();
            return trimmed.isEmpty() ? adapter.createNull() : adapter.createString(trimmed);
        }

        // A tag seen once maps to its single value; two or more children with one tag become an
        // array in document order, e.g. two <item> children give {"item": ["1","2"]}.
        for (Map.Entry<String, List<T>> entry : frame.childrenByTag.entrySet()) {
            T key = adapter.createString(entry.getKey());
            List<T> values = entry.getValue();
            frame.fields.put(key,
                    values.size() == 1
                            ? values.get(0)
                            : adapter.createArray(values));
        }

        // Text is kept only when not blank, placed after attributes and children; text split
        // around child elements is joined, e.g. <p>a<b/>c</p> gives {"b": null, "#text": "ac"}.
        String trimmedText = frame.text.toString().trim();
        if (!trimmedText.isEmpty()) {
            frame.fields.put(adapter.createString("#text"), adapter.createString(trimmedText));
        }

        return adapter.createObject(frame.fields);
    }

    private static XMLInputFactory newSecureFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // These two settings turn off DTD processing and external entity resolution for every
        // reader this factory creates.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        return factory;
    }

    // ------------- helper structure -------------

    private static class Frame<T> {
        final String tag;
        final Map<T, T> fields = new LinkedHashMap<>();
        final Map<String, List<T>> childrenByTag = new LinkedHashMap<>();
        final StringBuilder text = new StringBuilder();

        Frame(String tag) {
            this.tag = tag;
        }

        /**
         * Grouping by tag lets frameToValue choose between a single value and an array only once
         * every child is known.
         */
        void addChild(String childTag, T childValue) {
            childrenByTag.computeIfAbsent(childTag, k -> new ArrayList<>()).add(childValue);
        }
    }
}

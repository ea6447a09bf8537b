/*
 * Builds a TrsDataImpl from a parsed Transact hook XML document. populateMaps reads every
 * Characteristic element and copies its attributes and text into a Characteristic object. It then
 * sorts each one into the input map or the output map by its mapping attribute, keyed by
 * TrsCritId. populateTrsData adds all input characteristics to a TransactData, followed by all
 * output ones. It pairs that data with the document's XML version and encoding, using 1.0 and
 * UTF-16LE when the document declares none.
 */
package com.zalmeto.utils.cx

import com.zalmeto.eda.enterprise.transact.TrsDataImpl
import com.zalmeto.eda.enterprise.transact.ws.Characteristic
import com.zalmeto.eda.enterprise.transact.ws.TransactData
import groovy.transform.CompileStatic

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

@CompileStatic
class TransactHookXmlStringPreProcessor {

    private final static String DEFAULT_ENCODING = "UTF-16LE"
    private final static String DEFAULT_XML_VERSION = "1.0"

    public static TrsDataImpl populateTrsData(Document doc) throws Exception {
        // LinkedHashMap keeps document order. A repeated TrsCritId replaces the earlier entry's
        // value but keeps its first position.
        final LinkedHashMap<String, Characteristic> inputMap = new LinkedHashMap<>()
        final LinkedHashMap<String, Characteristic> outputMap = new LinkedHashMap<>()

        populateMaps(doc, inputMap, outputMap)

        final TransactData transactData = new TransactData()

        // Inputs are added before outputs, whatever order the two kinds have in the document.
        transactData.getCharacteristic().addAll(inputMap.values())
        transactData.getCharacteristic().addAll(outputMap.values())

        def String xmlVersion = doc.getXmlVersion()
        if (xmlVersion == null) {
            xmlVersion = DEFAULT_XML_VERSION
        }

        def String encoding = doc.getXmlEncoding()
        if (encoding == null) {
            encoding = DEFAULT_ENCODING
        }

        return new TrsDataImpl(transactData, xmlVersion, encoding)
    }

    protected static void populateMaps(Document doc,
                                    Map<String, Characteristic> inputMap,
                                    Map<String, Characteristic> outputMap) throws Exception {

        final NodeList characteristics = doc.getElementsByTagName("Characteristic")

        if (characteristics == null) {
            throw new Exception ("Incorrect Transact XML Hook Mapping received")
        }

        final int nbCharacteristics = characteristics.getLength()

        for (int i = 0; i < nbCharacteristics; ++i) {
            // The cast holds because a tag-name lookup returns only elements.
            final Element characNode  = (Element) characteristics.item(i)
            final Characteristic charac = new Characteristic()

            charac.setTrsCritId(characNode.getAttribute("TrsCritId"))
            charac.setLength(characNode.getAttribute("length"))
            charac.setFormat(characNode.getAttribute("format"))
            charac.setName(characNode.getAttribute("name"))
            charac.setType(characNode.getAttribute("type"))
            charac.setMapping(characNode.getAttribute("mapping"))
            charac.setValue(characNode.getTextContent())

            // The match ignores case. A characteristic whose mapping is neither "output" nor
            // "input" is left out of both maps.
            if (charac.getMapping().equalsIgnoreCase("output")) {
                outputMap.put(charac.getTrsCritId(), charac)
            } else if (charac.getMapping().equalsIgnoreCase("input")) {
                inputMap.put(charac.getTrsCritId(), charac)
            }
        }
    }
}

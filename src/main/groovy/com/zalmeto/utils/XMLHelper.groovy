/*
 * Converts text between plain characters and XML-escaped form, and parses XML strings into DOM
 * documents. escape measures the output in one pass and builds it in a second, turning
 * markup-significant characters into entity references and dropping control characters other than
 * CR, LF, tab and form feed. unescape walks the string from one ampersand to the next and decodes
 * each "&name;" or "&#digits;" it can resolve, using the static entity table filled once when the
 * class loads. stringToDom wraps the string in a reader and hands it to a builder from
 * newDocumentBuilder, which turns off external entity and external DTD loading before parsing.
 * Beyond that read-only table, the methods share no state.
 */
package com.zalmeto.utils

import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.xml.sax.InputSource

class XMLHelper {

    // HTML entity names mapped to their character codes
    private static Map<String,Integer> htmlEntities
    static {
        // A plain HashMap is enough because nothing writes to it after class initialization; the
        // order of the put calls has no effect on lookups.
        htmlEntities = new HashMap<String,Integer>()
        htmlEntities.put("nbsp",   160) // no-break space
        htmlEntities.put("iexcl",  161) // inverted exclamation mark
        htmlEntities.put("cent",   162) // cent sign
        htmlEntities.put("pound",  163) // pound sign
        htmlEntities.put("curren", 164) // currency sign
        htmlEntities.put("yen",    165) // yen sign
        htmlEntities.put("brvbar", 166) // broken bar
        htmlEntities.put("sect",   167) // section sign
        htmlEntities.put("uml",    168) // diaeresis
        htmlEntities.put("copy",   169) // copyright sign
        htmlEntities.put("ordf",   170) // feminine ordinal indicator
        htmlEntities.put("laquo",  171) // left-pointing double angle quotation mark
        htmlEntities.put("not",    172) // not sign
        htmlEntities.put("shy",    173) // soft hyphen
        htmlEntities.put("reg",    174) // registered sign
        htmlEntities.put("macr",   175) // macron
        htmlEntities.put("deg",    176) // degree sign
        htmlEntities.put("plusmn", 177) // plus-minus sign
        htmlEntities.put("sup2",   178) // superscript two
        htmlEntities.put("sup3",   179) // superscript three
        htmlEntities.put("acute",  180) // acute accent
        htmlEntities.put("micro",  181) // micro sign
        htmlEntities.put("para",   182) // pilcrow sign
        htmlEntities.put("middot", 183) // middle dot
        htmlEntities.put("cedil",  184) // cedilla
        htmlEntities.put("sup1",   185) // superscript one
        htmlEntities.put("ordm",   186) // masculine ordinal indicator
        htmlEntities.put("raquo",  187) // right-pointing double angle quotation mark
        htmlEntities.put("frac14", 188) // vulgar fraction one quarter
        htmlEntities.put("frac12", 189) // vulgar fraction one half
        htmlEntities.put("frac34", 190) // vulgar fraction three quarters
        htmlEntities.put("iquest", 191) // inverted question mark
        htmlEntities.put("Agrave", 192) // latin capital letter A with grave
        htmlEntities.put("Aacute", 193) // latin capital letter A with acute
        htmlEntities.put("Acirc",  194) // latin capital letter A with circumflex
        htmlEntities.put("Atilde", 195) // latin capital letter A with tilde
        htmlEntities.put("Auml",   196) // latin capital letter A with diaeresis
        htmlEntities.put("Aring",  197) // latin capital letter A with ring above
        htmlEntities.put("AElig",  198) // latin capital letter AE
        htmlEntities.put("Ccedil", 199) // latin capital letter C with cedilla
        htmlEntities.put("Egrave", 200) // latin capital letter E with grave
        htmlEntities.put("Eacute", 201) // latin capital letter E with acute
        htmlEntities.put("Ecirc",  202) // latin capital letter E with circumflex
        htmlEntities.put("Euml",   203) // latin capital letter E with diaeresis
        htmlEntities.put("Igrave", 204) // latin capital letter I with grave
        htmlEntities.put("Iacute", 205) // latin capital letter I with acute
        htmlEntities.put("Icirc",  206) // latin capital letter I with circumflex
        htmlEntities.put("Iuml",   207) // latin capital letter I with diaeresis
        htmlEntities.put("ETH",    208) // latin capital letter ETH
        htmlEntities.put("Ntilde", 209) // latin capital letter N with tilde
        htmlEntities.put("Ograve", 210) // latin capital letter O with grave
        htmlEntities.put("Oacute", 211) // latin capital letter O with acute
        htmlEntities.put("Ocirc",  212) // latin capital letter O with circumflex
        htmlEntities.put("Otilde", 213) // latin capital letter O with tilde
        htmlEntities.put("Ouml",   214) // latin capital letter O with diaeresis
        htmlEntities.put("times",  215) // multiplication sign
        htmlEntities.put("Oslash", 216) // latin capital letter O with stroke
        htmlEntities.put("Ugrave", 217) // latin capital letter U with grave
        htmlEntities.put("Uacute", 218) // latin capital letter U with acute
        htmlEntities.put("Ucirc",  219) // latin capital letter U with circumflex
        htmlEntities.put("Uuml",   220) // latin capital letter U with diaeresis
        htmlEntities.put("Yacute", 221) // latin capital letter Y with acute
        htmlEntities.put("THORN",  222) // latin capital letter THORN
        htmlEntities.put("szlig",  223) // latin small letter sharp s
        htmlEntities.put("agrave", 224) // latin small letter a with grave
        htmlEntities.put("aacute", 225) // latin small letter a with acute
        htmlEntities.put("acirc",  226) // latin small letter a with circumflex
        htmlEntities.put("atilde", 227) // latin small letter a with tilde
        htmlEntities.put("auml",   228) // latin small letter a with diaeresis
        htmlEntities.put("aring",  229) // latin small letter a with ring above
        htmlEntities.put("aelig",  230) // latin small letter ae
        htmlEntities.put("ccedil", 231) // latin small letter c with cedilla
        htmlEntities.put("egrave", 232) // latin small letter e with grave
        htmlEntities.put("eacute", 233) // latin small letter e with acute
        htmlEntities.put("ecirc",  234) // latin small letter e with circumflex
        htmlEntities.put("euml",   235) // latin small letter e with diaeresis
        htmlEntities.put("igrave", 236) // latin small letter i with grave
        htmlEntities.put("iacute", 237) // latin small letter i with acute
        htmlEntities.put("icirc",  238) // latin small letter i with circumflex
        htmlEntities.put("iuml",   239) // latin small letter i with diaeresis
        htmlEntities.put("eth",    240) // latin small letter eth
        htmlEntities.put("ntilde", 241) // latin small letter n with tilde
        htmlEntities.put("ograve", 242) // latin small letter o with grave
        htmlEntities.put("oacute", 243) // latin small letter o with acute
        htmlEntities.put("ocirc",  244) // latin small letter o with circumflex
        htmlEntities.put("otilde", 245) // latin small letter o with tilde
        htmlEntities.put("ouml",   246) // latin small letter o with diaeresis
        htmlEntities.put("divide", 247) // division sign
        htmlEntities.put("oslash", 248) // latin small letter o with stroke
        htmlEntities.put("ugrave", 249) // latin small letter u with grave
        htmlEntities.put("uacute", 250) // latin small letter u with acute
        htmlEntities.put("ucirc",  251) // latin small letter u with circumflex
        htmlEntities.put("uuml",   252) // latin small letter u with diaeresis
        htmlEntities.put("yacute", 253) // latin small letter y with acute
        htmlEntities.put("thorn",  254) // latin small letter thorn
        htmlEntities.put("yuml",   255) // latin small letter y with diaeresis
        htmlEntities.put("fnof",   402) // latin small f with hook  function  = florin
        // Greek
        htmlEntities.put("Alpha",  913) // greek capital letter alpha
        htmlEntities.put("Beta",   914) // greek capital letter beta
        htmlEntities.put("Gamma",  915) // greek capital letter gamma
        htmlEntities.put("Delta",  916) // greek capital letter delta
        htmlEntities.put("Epsilon",917) // greek capital letter epsilon
        htmlEntities.put("Zeta",   918) // greek capital letter zeta
        htmlEntities.put("Eta",    919) // greek capital letter eta
        htmlEntities.put("Theta",  920) // greek capital letter theta
        htmlEntities.put("Iota",   921) // greek capital letter iota
        htmlEntities.put("Kappa",  922) // greek capital letter kappa
        htmlEntities.put("Lambda", 923) // greek capital letter lambda
        htmlEntities.put("Mu",     924) // greek capital letter mu
        htmlEntities.put("Nu",     925) // greek capital letter nu
        htmlEntities.put("Xi",     926) // greek capital letter xi
        htmlEntities.put("Omicron",927) // greek capital letter omicron
        htmlEntities.put("Pi",     928) // greek capital letter pi
        htmlEntities.put("Rho",    929) // greek capital letter rho
        htmlEntities.put("Sigma",  931) // greek capital letter sigma
        htmlEntities.put("Tau",    932) // greek capital letter tau
        htmlEntities.put("Upsilon",933) // greek capital letter upsilon
        htmlEntities.put("Phi",    934) // greek capital letter phi
        htmlEntities.put("Chi",    935) // greek capital letter chi
        htmlEntities.put("Psi",    936) // greek capital letter psi
        htmlEntities.put("Omega",  937) // greek capital letter omega
        htmlEntities.put("alpha",  945) // greek small letter alpha
        htmlEntities.put("beta",   946) // greek small letter beta
        htmlEntities.put("gamma",  947) // greek small letter gamma
        htmlEntities.put("delta",  948) // greek small letter delta
        htmlEntities.put("epsilon",949) // greek small letter epsilon
        htmlEntities.put("zeta",   950) // greek small letter zeta
        htmlEntities.put("eta",    951) // greek small letter eta
        htmlEntities.put("theta",  952) // greek small letter theta
        htmlEntities.put("iota",   953) // greek small letter iota
        htmlEntities.put("kappa",  954) // greek small letter kappa
        htmlEntities.put("lambda", 955) // greek small letter lambda
        htmlEntities.put("mu",     956) // greek small letter mu
        htmlEntities.put("nu",     957) // greek small letter nu
        htmlEntities.put("xi",     958) // greek small letter xi
        htmlEntities.put("omicron",959) // greek small letter omicron
        htmlEntities.put("pi",     960) // greek small letter pi
        htmlEntities.put("rho",    961) // greek small letter rho
        htmlEntities.put("sigmaf", 962) // greek small letter final sigma
        htmlEntities.put("sigma",  963) // greek small letter sigma
        htmlEntities.put("tau",    964) // greek small letter tau
        htmlEntities.put("upsilon",965) // greek small letter upsilon
        htmlEntities.put("phi",    966) // greek small letter phi
        htmlEntities.put("chi",    967) // greek small letter chi
        htmlEntities.put("psi",    968) // greek small letter psi
        htmlEntities.put("omega",  969) // greek small letter omega
        htmlEntities.put("thetasym",977) // greek small letter theta symbol
        htmlEntities.put("upsih",  978) // greek upsilon with hook symbol
        htmlEntities.put("piv",    982) // greek pi symbol
        htmlEntities.put("bull",  8226) // bullet = black small circle
        htmlEntities.put("hellip",8230) // horizontal ellipsis
        htmlEntities.put("prime", 8242) // prime = minutes = feet
        htmlEntities.put("Prime", 8243) // double prime = seconds = inches
        htmlEntities.put("oline", 8254) // overline = spacing overscore
        htmlEntities.put("frasl", 8260) // fraction slash
        // Letterlike Symbols
        htmlEntities.put("weierp",8472) // script capital P = power set
        htmlEntities.put("image", 8465) // blackletter capital I = imaginary part
        htmlEntities.put("real",  8476) // blackletter capital R = real part symbol
        htmlEntities.put("trade", 8482) // trade mark sign
        htmlEntities.put("alefsym",8501) // alef symbol = first transfinite cardinal
        // Arrows
        htmlEntities.put("larr",  8592) // leftwards arrow
        htmlEntities.put("uarr",  8593) // upwards arrow
        htmlEntities.put("rarr",  8594) // rightwards arrow
        htmlEntities.put("darr",  8595) // downwards arrow
        htmlEntities.put("harr",  8596) // left right arrow
        htmlEntities.put("crarr", 8629) // downwards arrow with corner leftwards = carriage return
        htmlEntities.put("lArr",  8656) // leftwards double arrow
        htmlEntities.put("uArr",  8657) // upwards double arrow
        htmlEntities.put("rArr",  8658) // rightwards double arrow
        htmlEntities.put("dArr",  8659) // downwards double arrow
        htmlEntities.put("hArr",  8660) // left right double arrow
        // Mathematical Operators
        htmlEntities.put("forall",8704) // for all
        htmlEntities.put("part",  8706) // partial differential
        htmlEntities.put("exist", 8707) // there exists
        htmlEntities.put("empty", 8709) // empty set = null set = diameter
        htmlEntities.put("nabla", 8711) // nabla = backward difference
        htmlEntities.put("isin",  8712) // element of
        htmlEntities.put("notin", 8713) // not an element of
        htmlEntities.put("ni",    8715) // contains as member
        htmlEntities.put("prod",  8719) // n-ary product = product sign
        htmlEntities.put("sum",   8721) // n-ary summation
        htmlEntities.put("minus", 8722) // minus sign
        htmlEntities.put("lowast",8727) // asterisk operator
        htmlEntities.put("radic", 8730) // square root = radical sign
        htmlEntities.put("prop",  8733) // proportional to
        htmlEntities.put("infin", 8734) // infinity
        htmlEntities.put("ang",   8736) // angle
        htmlEntities.put("and",   8743) // logical and = wedge
        htmlEntities.put("or",    8744) // logical or = vee
        htmlEntities.put("cap",   8745) // intersection = cap
        htmlEntities.put("cup",   8746) // union = cup
        htmlEntities.put("int",   8747) // integral
        htmlEntities.put("there4",8756) // therefore
        htmlEntities.put("sim",   8764) // tilde operator = varies with = similar to
        htmlEntities.put("cong",  8773) // approximately equal to
        htmlEntities.put("asymp", 8776) // almost equal to = asymptotic to
        htmlEntities.put("ne",    8800) // not equal to
        htmlEntities.put("equiv", 8801) // identical to
        htmlEntities.put("le",    8804) // less-than or equal to
        htmlEntities.put("ge",    8805) // greater-than or equal to
        htmlEntities.put("sub",   8834) // subset of
        htmlEntities.put("sup",   8835) // superset of
        htmlEntities.put("nsub",  8836) // not a subset of
        htmlEntities.put("sube",  8838) // subset of or equal to
        htmlEntities.put("supe",  8839) // superset of or equal to
        htmlEntities.put("oplus", 8853) // circled plus = direct sum
        htmlEntities.put("otimes",8855) // circled times = vector product
        htmlEntities.put("perp",  8869) // up tack = orthogonal to = perpendicular
        htmlEntities.put("sdot",  8901) // dot operator
        // Miscellaneous Technical
        htmlEntities.put("lceil", 8968) // left ceiling = apl upstile
        htmlEntities.put("rceil", 8969) // right ceiling
        htmlEntities.put("lfloor",8970) // left floor = apl downstile
        htmlEntities.put("rfloor",8971) // right floor
        htmlEntities.put("lang",  9001) // left-pointing angle bracket = bra
        htmlEntities.put("rang",  9002) // right-pointing angle bracket = ket
        // Geometric Shapes
        htmlEntities.put("loz",   9674) // lozenge
        // Miscellaneous Symbols
        htmlEntities.put("spades",9824) // black spade suit
        htmlEntities.put("clubs", 9827) // black club suit = shamrock
        htmlEntities.put("hearts",9829) // black heart suit = valentine
        htmlEntities.put("diams", 9830) // black diamond suit
        
        // Basic XML entities
        htmlEntities.put("quot",  34)   // quotation mark
        htmlEntities.put("amp",   38)   // ampersand
        htmlEntities.put("lt",    60)   // less-than sign
        htmlEntities.put("gt",    62)   // greater-than sign
        
        // Latin Extended-A
        htmlEntities.put("OElig", 338)  // latin capital ligature oe
        htmlEntities.put("oelig", 339)  // latin small ligature oe
        htmlEntities.put("Scaron",352)  // latin capital letter s with caron
        htmlEntities.put("scaron",353)  // latin small letter s with caron
        htmlEntities.put("Yuml",  376)  // latin capital letter y with diaeresis
        // Spacing Modifier Letters
        htmlEntities.put("circ",  710)  // modifier letter circumflex accent
        htmlEntities.put("tilde", 732)  // small tilde
        // General Punctuation
        htmlEntities.put("ensp",  8194) // en space
        htmlEntities.put("emsp",  8195) // em space
        htmlEntities.put("thinsp",8201) // thin space
        htmlEntities.put("zwnj",  8204) // zero width non-joiner
        htmlEntities.put("zwj",   8205) // zero width joiner
        htmlEntities.put("lrm",   8206) // left-to-right mark
        htmlEntities.put("rlm",   8207) // right-to-left mark
        htmlEntities.put("ndash", 8211) // en dash
        htmlEntities.put("mdash", 8212) // em dash
        htmlEntities.put("lsquo", 8216) // left single quotation mark
        htmlEntities.put("rsquo", 8217) // right single quotation mark
        htmlEntities.put("sbquo", 8218) // single low-9 quotation mark
        htmlEntities.put("ldquo", 8220) // left double quotation mark
        htmlEntities.put("rdquo", 8221) // right double quotation mark
        htmlEntities.put("bdquo", 8222) // double low-9 quotation mark
        htmlEntities.put("dagger",8224) // dagger
        htmlEntities.put("Dagger",8225) // double dagger
        htmlEntities.put("permil",8240) // per mille sign
        htmlEntities.put("lsaquo",8249) // single left-pointing angle quotation mark
        htmlEntities.put("rsaquo",8250) // single right-pointing angle quotation mark
        htmlEntities.put("euro",  8364) // euro sign
    }
    
    /**
     * Returns s itself when nothing needs escaping. Otherwise it returns a new string in which < >
     * & ' " become entity references and control characters below 32, other than CR, LF, tab and
     * form feed, are removed. Example: "a<b" gives "a&lt;b".
     */
    public static String escape(String s) {
        // Null and empty input come back as the same reference, so callers get null back for null.
        if (s == null || s.length() == 0) {
            return s
        }

        int length = s.length()
        int newLength = length
        // Set for dropped control characters as well as escaped ones, so a string whose only
        // change is a removed control character still takes the rebuilding path.
        boolean someCharacterEscaped = false
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i)
            // Masking yields the code unit as an unsigned value in 0..65535, so the comparison
            // below tests only the C0 control range.
            int cint = 0xffff & c
            if (cint < 32) {
                switch (c) {
                    case '\r':
                    case '\n':
                    case '\t':
                    case '\f':
                        break
                    default:
                        // Any other control character is dropped in the second pass, so it shrinks
                        // the output by one.
                        newLength--
                        someCharacterEscaped = true
                }
            } else {
                switch (c) {
                    case '<':
                    case '>':
                        // Both &lt; and &gt; are four characters replacing one, hence 3 for
                        // either.
                        newLength += 3 // replace < by &lt;
                        someCharacterEscaped = true
                        break
                    case '&':
                        newLength += 4 // replace & by &amp;
                        someCharacterEscaped = true
                        break
                    case '\'':
                        newLength += 4 // replace ' by &#39;
                        someCharacterEscaped = true
                        break
                    case '"':
                        newLength += 5 // replace " by &quot;
                        someCharacterEscaped = true
                        break
                }
            }
        }
        // Returning the original string avoids allocating a copy in the common case where the
        // input has no special characters.
        if (!someCharacterEscaped) {
            // Nothing was escaped
            return s
        }

        // Sized to the length computed above, which the second loop matches character for
        // character.
        StringBuffer sb = new StringBuffer(newLength)
        // This loop must apply the same cases as the counting loop. If the two loops disagree,
        // only the buffer's starting capacity is off; the returned text still follows this loop.
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i)
            int cint = 0xffff & c
            if (cint < 32) {
                switch (c) {
                    case '\r':
                    case '\n':
                    case '\t':
                    case '\f':
                        sb.append(c)
                        break
                    default:
                        // Skip it
                        break
                }
            } else {
                switch (c) {
                    case '<':
                        sb.append("&lt;")
                        break
                    case '>':
                        sb.append("&gt;")
                        break
                    case '&':
                        sb.append("&amp;")
                        break
                    case '\'':
                        // Decimal form for the apostrophe, which unescape decodes through its
                        // numeric branch. Escape followed by unescape therefore restores the text,
                        // apart from the dropped control characters.
                        sb.append("&#39;")
                        break
                    case '"':
                        sb.append("&quot;")
                        break
                    default:
                        sb.append(c)
                }
            }
        }
        return sb.toString()
    }
    
    /**
     * Decodes "&name;" from the entity table and decimal "&#n;" references up to 65535 into single
     * characters. Anything else is copied through unchanged, including hex forms like "&#x41;"
     * whose digits fail the decimal parse, unknown names and values over 65535. Example: "A &amp;
     * B &x" becomes "A & B &x".
     */
    public static String unescape(String s) {
        // As in escape, null and empty strings are returned as they are.
        if (s == null || s.length() == 0) {
            return s
        }
        
        // Decoding only shortens text, so the input length is an upper bound on the output.
        StringBuffer result = new StringBuffer(s.length())
        
        // ampInd is the ampersand being examined; the loop ends when no later ampersand remains.
        int ampInd = s.indexOf('&')
        // lastEnd marks the first input character not yet copied. Text between references is
        // copied lazily from here, so skipped ampersands are kept without special handling.
        int lastEnd = 0
        while(ampInd >= 0) {
            int nextAmp = s.indexOf('&', ampInd + 1)
            int nextSemi = s.indexOf(';', ampInd + 1)
            
            // A reference ends at the first semicolon only if no other ampersand comes first. In
            // "&a&b;" the semicolon at index 4 lies past the ampersand at index 2, so the first &
            // is skipped. The scan retries from the second one, where "b" is an unknown name and
            // stays literal.
            if(nextSemi == -1 || (nextAmp != -1 && nextSemi >= nextAmp)) {
                // This & has no matching ;
                ampInd = nextAmp
                continue
            }
            
            int value = -1
            // The text strictly between & and ;. It is empty for "&;" and then matches nothing.
            String escape = s.substring(ampInd+1, nextSemi)
            try {
                if(escape.startsWith("#")) {
                    // Decimal only. A parse failure leaves value at -1 through the catch below. A
                    // leading minus sign parses but fails the range check, so both cases fall
                    // through to the literal copy.
                    value = Integer.parseInt(escape.substring(1), 10)
                } else if(htmlEntities.containsKey(escape)) {
                    value = htmlEntities.get(escape).intValue()
                }
            } catch (NumberFormatException ignored) {}
            
            // Copies the plain text between the previous reference, or the start, and this
            // ampersand.
            result.append(s.substring(lastEnd, ampInd))
            // Moved past the semicolon whether or not the reference decodes, because the else
            // branch re-emits the whole reference itself.
            lastEnd = nextSemi+1
            // A value fits one UTF-16 code unit only up to 65535, so larger code points such as
            // "&#128512;" are kept as text rather than truncated by the cast.
            if(value >= 0 && value <= 65535) {
                result.append((char)value)
            } else {
                // Rebuilds the original "&escape;" text exactly, so unknown or out-of-range
                // references pass through unchanged.
                result.append('&').append(escape).append(';')
            }
            
            // nextAmp was found in the input before decoding, so an ampersand produced by decoding
            // "&amp;" is never rescanned: "&amp;lt;" yields "&lt;", not "<".
            ampInd = nextAmp
        }
        
        // Copies everything after the last consumed semicolon, including any trailing ampersands
        // that had no terminator.
        result.append(s.substring(lastEnd))
        
        return(result.toString())
    }
    
    /**
     * 
     * Parse the XML content string into valid DOM "Document"
     * 
     * @param xmlContent An <code>String</code> object, containing the well-formed XML content
     * @return An <code>Document</code> object containing the XML content in DOM model
     * @throws Exception if XML is not in well-formed-format
     */
    static Document stringToDom(String xmlContent) {
        // Stays null only if parsing throws, and then the method throws instead of returning it.
        Document document = null
        // Declared outside the try so the finally block can reach it; it is still null if building
        // the DocumentBuilder fails.
        StringReader reader = null
        try {
            // A fresh builder per call, so separate calls never share a parser instance.
            DocumentBuilder builder = newDocumentBuilder()
            
            reader = new StringReader(xmlContent)
            // Parsing from a character stream takes the string as already-decoded text, so the
            // reader supplies characters rather than bytes.
            document = builder.parse(new InputSource(reader))
          } catch ( Exception e ) {
              // Every failure is rewrapped as a plain Exception carrying only the message text.
              // This covers malformed XML, parser configuration errors from newDocumentBuilder,
              // and a null xmlContent, which makes the StringReader constructor throw before
              // parsing.
              throw new Exception( "Unable to parse XML content into DOM model, Error : \"" +
                  e.getMessage() + "\"")
          } finally {
              // The ?. operator lets this run on both paths and skip the null reader left when the
              // failure happened before the reader was created.
              reader?.close()
          }
        return document
    }
    
    /**
     * Builds a namespace-aware, non-validating builder. Secure processing is on, and external
     * general entities, external parameter entities, external DTD loading and XInclude are all
     * off, so the parser does not fetch external entities or DTDs while reading the string.
     */
    private static DocumentBuilder newDocumentBuilder() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance()
        // With namespace awareness the resulting DOM reports namespace URIs and local names for
        // prefixed elements.
        factory.setNamespaceAware(true)
        // No DTD or schema validation takes place, so a document that is well-formed but breaks
        // its declared DTD still parses.
        factory.setValidating(false)
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        // This feature name belongs to Apache Xerces-based parsers, such as the JDK default. A
        // factory that does not recognize a feature makes setFeature throw
        // ParserConfigurationException, which stringToDom rewraps as its generic exception.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.setXIncludeAware(false)
        // Each call returns a new builder from a new factory, so no configuration carries over
        // between calls.
        return factory.newDocumentBuilder()
    }
    
}

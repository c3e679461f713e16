/*
 * Parses small XML strings and records each DocHandler call as text: brackets for the document,
 * tags with the attribute table as Hashtable prints it, and quoted text. One string then checks
 * the whole order of events.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.junit.Test;

public class QDParserTest {
  static String parse(String xml) throws Exception {
    final StringBuffer events = new StringBuffer();
    new QDParser().parse(new DocHandler() {
      public void startDocument() {
        events.append("[");
      }

      public void endDocument() {
        events.append("]");
      }

      public void startElement(String name, Hashtable htAtts) {
        events.append("<" + name + (htAtts.isEmpty() ? "" : " " + htAtts) + ">");
      }

      public void endElement(String name) {
        events.append("</" + name + ">");
      }

      public void text(String str) {
        events.append("'" + str + "'");
      }
    }, new ByteArrayInputStream(xml.getBytes("UTF-8")));
    return events.toString();
  }

  @Test
  public void skipsDeclarationAndCommentsAndDecodesEntities() throws Exception {
    // The declaration and the comment holding '>' leave no events, and all five entities decode.
    assertEquals("[<chat><message>'ann>a<b & \"c\" 'd''</message></chat>]",
        parse("<?xml version=\"1.0\"?><!-- a > b --><chat><message>ann&gt;a&lt;b &amp; &quot;c&quot; &apos;d&apos;</message></chat>"));
  }

  @Test
  public void readsAttributesAndEmptyElements() throws Exception {
    // The self-closing user gets its end right away, the single-quoted value reads, and a lone
    // newline is reported as text.
    assertEquals("[<user {nick=a>b}></user><x {v=1}>'\n'</x>]",
        parse("<user nick=\"a&gt;b\"/><x v='1'>\n</x>"));
  }
}

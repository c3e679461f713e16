/*
 * Reads UTF-8 XML one character at a time and reports it to a DocHandler in document order,
 * between startDocument and endDocument. Text is gathered until the next '<'. readTag then returns
 * everything up to the next '>', and the tag's first characters decide whether it is a comment, an
 * end tag, a skipped declaration or a start tag.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * A small XML parser: hands elements, their attributes and the text between tags to a
 * DocHandler. Declarations, processing instructions and comments are skipped.
 */
public class QDParser {

  public void parse(DocHandler doc, InputStream is) throws IOException {
    Reader r = new InputStreamReader(is, "UTF-8");
    StringBuffer text = new StringBuffer();
    doc.startDocument();
    int c;
    while ((c = r.read()) != -1) {
      if (c != '<') {
        text.append((char) c);
        continue;
      }
      if (text.length() > 0) {
        doc.text(decode(text.toString()));
        text.setLength(0);
      }
      String tag = readTag(r);
      if (tag.startsWith("!--")) {
        // A comment may itself hold '>', so pieces are joined back with that '>' until the comment
        // ends with '--'; "!-- a > b --" needs two reads.
        while (!tag.endsWith("--")) {
          tag = tag + ">" + readTag(r);
        }
      } else if (tag.startsWith("/")) {
        doc.endElement(tag.substring(1).trim());
      } else if (!tag.startsWith("?") && !tag.startsWith("!")) {
        boolean empty = tag.endsWith("/");
        if (empty) {
          tag = tag.substring(0, tag.length() - 1);
        }
        String name = tag.trim();
        Hashtable htAtts = new Hashtable();
        int sp = 0;
        // The name runs to the first character at or below a space, and the rest holds the
        // attributes.
        while (sp < name.length() && name.charAt(sp) > ' ') {
          sp++;
        }
        String atts = name.substring(sp);
        name = name.substring(0, sp);
        int eq;
        while ((eq = atts.indexOf('=')) != -1) {
          String key = atts.substring(0, eq).trim();
          atts = atts.substring(eq + 1).trim();
          // The value's first character is its quote, single or double; "x v='1'" gives key v,
          // quote ', end 2 and value 1.
          char q = atts.charAt(0);
          int end = atts.indexOf(q, 1);
          htAtts.put(key, decode(atts.substring(1, end)));
          atts = atts.substring(end + 1);
        }
        doc.startElement(name, htAtts);
        // A self-closing tag gets its end event right after its start.
        if (empty) {
          doc.endElement(name);
        }
      }
    }
    if (text.length() > 0) {
      doc.text(decode(text.toString()));
    }
    doc.endDocument();
  }

  // everything up to the next '>'
  private String readTag(Reader r) throws IOException {
    StringBuffer sb = new StringBuffer();
    int c;
    while ((c = r.read()) != '>') {
      if (c == -1) {
        throw new IOException("unclosed tag <" + sb);
      }
      sb.append((char) c);
    }
    return sb.toString();
  }

  private String decode(String s) {
    StringBuffer sb = new StringBuffer();
    int amp;
    while ((amp = s.indexOf('&')) != -1) {
      int semi = s.indexOf(';', amp);
      String entity = s.substring(amp + 1, semi);
      sb.append(s.substring(0, amp));
      // Only the five predefined entities are replaced, and any other is copied back unchanged;
      // "a&gt;b" gives amp 1, semi 4, entity gt and "a>b".
      if (entity.equals("lt")) sb.append('<');
      else if (entity.equals("gt")) sb.append('>');
      else if (entity.equals("amp")) sb.append('&');
      else if (entity.equals("quot")) sb.append('"');
      else if (entity.equals("apos")) sb.append('\'');
      else sb.append('&').append(entity).append(';');
      s = s.substring(semi + 1);
    }
    return sb.append(s).toString();
  }
}

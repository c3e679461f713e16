import java.util.Hashtable;

/**
 * Callbacks of QDParser, in document order.
 */
public interface DocHandler {
  public void startDocument();

  public void endDocument();

  public void startElement(String name, Hashtable htAtts);

  public void endElement(String name);

  public void text(String str);
}

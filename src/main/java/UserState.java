/**
 * Holds one chat user's name, x, y and zoom level as strings.
 */
public class UserState {
  String name;
  String x;
  String y;
  String zl;

  public UserState(String _name, String _x, String _y, String _zl) {
    name = _name;
    x    = _x;
    y    = _y;
    zl   = _zl;
  }
}

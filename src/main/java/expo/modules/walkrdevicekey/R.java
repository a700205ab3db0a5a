package expo.modules.walkrdevicekey;

public final class R {
  private R() {}
}

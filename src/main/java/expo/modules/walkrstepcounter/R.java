package expo.modules.walkrstepcounter;

public final class R {
  private R() {}
}

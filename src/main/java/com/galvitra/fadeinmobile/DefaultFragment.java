package com.galvitra.fadeinmobile;

public class DefaultFragment extends com.a.a.f {
  /**
   * A public no-argument constructor lets the class be instantiated reflectively.
   */
  public DefaultFragment() {
  }
}

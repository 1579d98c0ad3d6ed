package org.a;

import java.io.File;
import java.io.IOException;

import org.a.a.b;
import org.a.c.f;
import org.a.d.g;

/**
 * Static entry points that forward their arguments to other classes.
 */
public class a_2 {
  public static f a(File file, String encoding, String fileName) throws IOException {
    return b.a(file, encoding, fileName);
  }

  public static f a(String str) {
    return g.b(str, "");
  }
}

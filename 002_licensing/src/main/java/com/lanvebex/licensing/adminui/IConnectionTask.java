/*
 * A single connection action that may throw IOException, usable as a lambda.
 */
package com.lanvebex.licensing.adminui;

import java.io.IOException;

@FunctionalInterface
public interface IConnectionTask {
  void run() throws IOException;
}

/*
 * After each object is marshalled, looks that object up in identMap and passes the result to the
 * writer as its pending comment.
 */
package com.lanvebex.licensing.authorization.schema;

import java.util.Map;

import javax.xml.bind.Marshaller;

class CommentGenerator extends Marshaller.Listener {
  private final CommentBufferedWriter out;
  private final Map<Object, String> identMap;
  CommentGenerator(CommentBufferedWriter out, Map<Object, String> identMap) {
    this.out = out;
    this.identMap = identMap;
  }
  @Override
  public void afterMarshal(Object source) {
    super.afterMarshal(source);
    // An object missing from the map gives null, which clears any comment not yet written.
    out.setComment(identMap.get(source));
  }
}

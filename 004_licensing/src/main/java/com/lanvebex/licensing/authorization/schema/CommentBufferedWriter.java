/*
 * Buffers written text and can append a pending note as an XML comment after a closing "/>".
 */
package com.lanvebex.licensing.authorization.schema;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

class CommentBufferedWriter extends BufferedWriter {
  private String comment;
  CommentBufferedWriter(Writer out) {
    super(out);
  }
  @Override
  public void write(String str, int off, int len) throws IOException {
    super.write(str, off, len);
    // Only a write of exactly "/>" triggers the comment, and clearing it afterward emits each note
    // once.
    if (comment != null && "/>".equals(str)) {
      super.write(" <!-- ", 0, 6);
      super.write(comment, 0, comment.length());
      super.write(" -->", 0, 4);
      comment = null;
    }
  }
  void setComment(String comment) {
    this.comment = comment;
  }
}
